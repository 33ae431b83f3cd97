/*
 * Describes a gradient fill for a stroke as a type plus lists of points and colors, and applies it
 * to a Paint as a linear gradient shader. The constructor keeps the given lists themselves, and
 * the linear getters read their first two entries.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;

import com.zenvitec.cm.PointUtils;

import java.util.ArrayList;
import java.util.List;

public class StrokeGradationParams {
    StrokeGradationType type_;
    List<PointF> points_;
    List<Integer> colors_;

    public StrokeGradationParams(StrokeGradationType type, List<PointF> points, List<Integer> colors) {
        type_ = type;
        points_ = points;
        colors_ = colors;
    }
    
    /**
     * Builds two-element lists, start then end, for both points and colors.
     */
    public static StrokeGradationParams linearGradation(final PointF start, final PointF end, final int startColor, final int endColor) {
        List<PointF> points = new ArrayList<PointF>() {{ add(start); add(end); }};
        List<Integer> colors = new ArrayList<Integer>() {{ add(startColor); add(endColor); }};
        return new StrokeGradationParams(StrokeGradationType.Linear, points, colors);
    }
    
    public PointF getLinearGradationStartPoint() {
        // Null when fewer than two points are stored; otherwise a PointF made by PointUtils.PointF
        // from the stored point.
        return points_.size() < 2 ? null : PointUtils.PointF(points_.get(0));
    }

    public PointF getLinearGradationEndPoint() {
        return points_.size() < 2 ? null : PointUtils.PointF(points_.get(1));
    }

    public Integer getLinearGradationStartColor() {
        return colors_.size() < 2 ? null : colors_.get(0);
    }

    public Integer getLinearGradationEndColor() {
        return colors_.size() < 2 ? null : colors_.get(1);
    }

    public void applyDrawAttribute(Paint paint) {
        PointF sp = getLinearGradationStartPoint();
        PointF ep = getLinearGradationEndPoint();
        int sc = getLinearGradationStartColor();
        int ec = getLinearGradationEndColor();
        // CLAMP extends the end colors beyond the start and end points.
        paint.setShader(new LinearGradient(sp.x, sp.y, ep.x, ep.y, sc, ec, Shader.TileMode.CLAMP));
    }
}
