/*
 * Base drawer that keeps the state every stroke drawer shares: line width, a drawing style,
 * optional gradation and an appendable point list. Subclasses assign strokeStyle_ and override
 * draw. setGradationParams runs complementGradationParams, and applyDrawAttribute sets up a
 * round-capped stroke paint that subclasses extend.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;

import java.util.ArrayList;
import java.util.List;

//================================================================
/// @brief	ストロークを描画するオブジェクトのデフォルト実装.
//================================================================

public class StrokeDraw implements IStrokeDraw
{
    //------------------------------------------------------------------------
    // protected properties
    //------------------------------------------------------------------------
    protected float lineWidth_; ///< 線の太さ.
    /**
     * Set by subclasses; methods here read it without a null check, so it must be assigned before
     * setGradationParams or applyDrawAttribute runs.
     */
    protected IStrokeStyle strokeStyle_;    ///< 線の描画属性.
    protected StrokeGradationParams gradationParams_;  ///< グラデーションパラメータ
    /**
     * addPoints appends to this list and clearPoints empties it; the list object itself is never
     * replaced.
     */
    protected List<PointF>  points_ = new ArrayList<PointF>(); ///< ストロークを形成する点列.

    //----------------------------------------------------
    // methods
    //----------------------------------------------------
    @Override
	public void setLineWidth(float lineWidth) {
    	lineWidth_ = lineWidth;
	}

    // グラデーション色が未指定ならインクのグラデーション色で補う.
    protected void complementGradationParams()
    {
        // Only parameters whose start color is missing are completed; getLinearGradationStartColor
        // returns null when fewer than two colors are stored. If the ink is null the parameters
        // stay as given.
        if (gradationParams_ != null) {
            if (gradationParams_.getLinearGradationStartColor() == null) {
                IStrokeInk ink = strokeStyle_.getInk();
                if (ink != null) {
                    // Both ink colors are combined with the line color's alpha by
                    // ColorUtils.colorWithAlpha, and the existing start and end points are kept.
                    int alpha = Color.alpha(strokeStyle_.getLineColor());
                    gradationParams_ = StrokeGradationParams.linearGradation(
                        gradationParams_.getLinearGradationStartPoint(),
                        gradationParams_.getLinearGradationEndPoint(),
                        ColorUtils.colorWithAlpha(ink.getGradationStartColor(), alpha),
                        ColorUtils.colorWithAlpha(ink.getGradationEndColor(), alpha)
                        );
                }
            }
        }
    }
    
    @Override
	public void setGradationParams(StrokeGradationParams gradParms) {
        gradationParams_ = gradParms;
        complementGradationParams();
	}

    @Override
    public void draw(Context ctx)
    {
    }
    
    @Override
    public void addPoints(List<PointF> pts)
    {
        points_.addAll(pts);
    }

    @Override
    public void clearPoints() {
        points_.clear();
    }

    @Override
    public List<PointF> getPoints()
    {
        return points_;
    }
    
    //----------------------------------------------------
    // protected methods
    //----------------------------------------------------
    protected void applyDrawAttribute(Paint paint)
    {
        int lineColor = strokeStyle_.getLineColor();

        // Sets a stroked outline with round caps and joins in the line color and width; the
        // fill-based subclasses call this, then switch the style to FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth_);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    //----------------------------------------------------
    // constructor
    //----------------------------------------------------
    protected
    StrokeDraw()
    {
    }
}
