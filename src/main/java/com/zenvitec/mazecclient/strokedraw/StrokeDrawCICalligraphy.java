/*
 * Draws a calligraphy-pen stroke as a filled outline. The inherited curve interpolator turns the
 * control points into Bezier points, a CalligraphyFactory built on the interpolator's Bezier point
 * list turns them into an outline using the style's pen angle and rate and the line width, and
 * draw fills that outline. Only the DEFAULT paint type is painted; CUBIC yields no path at all,
 * and other types get a path that draw leaves unpainted.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Paint;
import android.graphics.PointF;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokePenType;

import java.util.ArrayList;
import java.util.List;

//================================================================
/// @brief	カリグラフィーペンのストロークを描画するオブジェクトの実装.
///         描画は CalligraphyPaintType::DEFAULT のみサポートする.\n
//================================================================
public class StrokeDrawCICalligraphy extends StrokeDrawCIStd
{
    //------------------------------------------------------------------------
    // private properties
    //------------------------------------------------------------------------
    CalligraphyFactory calligraphyFactory_;

    //------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------
	//================================================================
	/// @brief	初期化
	///			インスタンスの初期化. StrokePenType::CALLIGRAPHY しかサポートしていない.
	///	@param	reducedStroke 未使用.
	///	@param	strokeStyle 描画属性.
	//----------------------------------------------------------------
    @Override
	protected void
    init(LineReducer reducedStroke,
		IStrokeStyle strokeStyle
		)
	{
    	// super.init runs initialize, which creates curveInterpolator_ and its bezierPoints list;
    	// the factory below needs that list, so this call must come first. This override is
    	// reached from the StrokeDrawCIStd constructor, so the factory exists before the points
    	// are set.
    	super.init(reducedStroke, strokeStyle);
        StrokePenType t = strokeStyle.getPenType();
        // A non-calligraphy style only logs a warning; construction continues.
        if (t != StrokePenType.CALLIGRAPHY) {
            CmLog.warn("Warning! MMJStrokeDrawCI is a drawer for stroke the pen type of which is calligraphy.");
        }
        // create the calligraphy factory.
        calligraphyFactory_ = new CalligraphyFactory();
        // The factory is initialised with the same list object that curveInterpolator_ holds as
        // bezierPoints.
        calligraphyFactory_.init(curveInterpolator_.bezierPoints);
        calligraphyFactory_.degenerateSurface = true;
	}
	//================================================================


    //
    protected StrokeDrawCICalligraphy(List<PointF> reducedStroke, List<Byte> segmentAttr, IStrokeStyle strokeStyle, StrokeCIParams ciParams)
    {
        super(reducedStroke, segmentAttr, strokeStyle, ciParams);
    }

    private void updateCalligraphyProps()
    {
        // Read each time an outline is built, so a setLineWidth call after construction applies on
        // the next draw.
        calligraphyFactory_.penAngle = strokeStyle_.getCalliAngle();
        calligraphyFactory_.penRate = strokeStyle_.getCalliRate();
        calligraphyFactory_.penWidth = lineWidth_;
    }

    //----------------------------------------------------------------
    /// @brief	制御点列からカリグラフィーの輪郭パスへの変換
    //----------------------------------------------------------------
	@Override
    protected List<Path>
    pathesForPoints(List<PointF> pts)
	{
        List<Path> bzs = null;
        // Null or empty input returns null, and so does an empty Bezier result or a CUBIC paint
        // type; callers must check for null.
        if (pts != null && pts.size() != 0) {
            // Interpolation is redone on every call, using the segment types stored by setPoints.
            curveInterpolator_.init(pts, segmentAttr_);
            curveInterpolator_.solve();

            List<PointF> ptsBz = curveInterpolator_.bezierPoints;
            if (ptsBz != null && ptsBz.size() != 0) {
                // 輪郭線を取得.
                CalligraphyPaintType paintType = strokeStyle_.getCalliPaintType();
                if (paintType != CalligraphyPaintType.CUBIC) {
                    final Path ubz = getDefaultCalligraphyPath();
                    bzs = new ArrayList<Path>() {{ add(ubz); }};
                }
            }
        }
        
		return bzs;
	}


    //----------------------------------------------------------------
    /// @brief	描画
    /// @param	ctx 描画コンテキスト.
    //----------------------------------------------------------------
    @Override
    public void
    draw(Context ctx)
	{

		List<PointF> pts = getPoints();
        List<Path> bzs = pathesForPoints(pts);
        if (bzs != null && bzs.size() != 0) {
            // Only a single-path result is drawn, and only for the DEFAULT paint type; when
            // gradation is set, a shader on a filled paint replaces the plain line color.
            if (bzs.size() == 1) {
                CalligraphyPaintType paintType = strokeStyle_.getCalliPaintType();

                    if (paintType == CalligraphyPaintType.DEFAULT) {
                        Path bz = bzs.get(0);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        if (gradationParams_ != null) {
                            paint.setStyle(Paint.Style.FILL);
                            gradationParams_.applyDrawAttribute(paint);
                        } else {
                            applyDrawAttribute(paint);
                        }
                        ctx.getCanvas().drawPath(bz.resolve(), paint);
                    }
            }
        }

	}

    //----------------------------------------------------------------
    /// @brief	カリグラフィーの輪郭パスを算出する.
    //----------------------------------------------------------------
    private Path getDefaultCalligraphyPath()
    {
        // Pen properties are refreshed before roiReset and solve so the outline uses the current
        // width; the first shape of the result is taken.
        updateCalligraphyProps();

        calligraphyFactory_.roiReset();
        calligraphyFactory_.solve();
        return calligraphyFactory_.shapes.get(0);
    }
    
    //========================================================================
    // override
    //========================================================================
    @Override
    protected void applyDrawAttribute(Paint paint)
    {
        super.applyDrawAttribute(paint);

        int lineColor = strokeStyle_.getLineColor();
        
        // The calligraphy outline is painted as a filled area in the line color; the stroke
        // settings from the base call stay on the paint but draw no outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lineColor);
    }
}
