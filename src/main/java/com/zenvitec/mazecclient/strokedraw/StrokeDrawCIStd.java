/*
 * Draws a standard-pen stroke: the held control points and segment types go through a
 * CurveInterpolator, whose Bezier point list becomes one chain of quadratic Bezier segments
 * stroked with the style's line attributes. The constructor runs init, applies the optional
 * interpolation step and stores points and segment types, all before draw can be called. The
 * static drawer method picks the drawer class from the style's pen type.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Paint;
import android.graphics.PointF;

import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokePenType;

import java.util.ArrayList;
import java.util.List;

//================================================================
/// @brief	ストロークを描画するオブジェクトの実装.
///         カーブインタポレーションで補間した曲線を描画する.
//================================================================
public class StrokeDrawCIStd extends StrokeDraw
{
    //------------------------------------------------------------------------
    // protected properties
    //------------------------------------------------------------------------
    private final static float CURVEINTERPOLATOR_DELTA_MIN = 0.75f;
    
	/**
	 * Segment types handed to the interpolator along with the points; set by setPoints and held by
	 * reference.
	 */
	protected List<Byte> segmentAttr_;  ///< セグメントタイプの配列.
    CurveInterpolator curveInterpolator_;   ///< カーブインタポレータ

	//================================================================
	/// @brief	初期化
	///			インスタンスの初期化.
	///	@param	strokeStyle 描画属性.
	//----------------------------------------------------------------
	protected
	void
    initialize(IStrokeStyle strokeStyle)
	{
		// A fresh interpolator with an empty Bezier list and the minimum step;
		// setCurveInterpolatorDelta may raise the step later.
		curveInterpolator_ = new CurveInterpolator();
        curveInterpolator_.bezierPoints = new ArrayList<PointF>();
        curveInterpolator_.deltaOfInputTime = CURVEINTERPOLATOR_DELTA_MIN;
        // The stored style is the result of cloneImmutable, not the caller's object.
        strokeStyle_ = strokeStyle.cloneImmutable();
	}
    //
    protected
    void
    init(LineReducer reducedStroke,
        IStrokeStyle strokeStyle)
    {
        initialize(strokeStyle);
        
        StrokePenType t = strokeStyle.getPenType();
        // Other pen types only produce a log warning; initialisation still completes.
        if (t != StrokePenType.STANDARD && t != StrokePenType.CALLIGRAPHY) {
            CmLog.warn("Warning! MMJStrokeDrawCIStd is a drawer for stroke the pen type of which is starndard or calligraphy.");
        }
    }
	//================================================================


    //
    protected StrokeDrawCIStd(List<PointF> reducedStroke, List<Byte> segmentAttr, IStrokeStyle strokeStyle, StrokeCIParams ciParams)
    {
        // init is virtual, so a subclass override such as the calligraphy one runs here, before
        // that subclass's constructor body; the reducer argument is null.
        init(null, strokeStyle);
        // Without ciParams the step stays at the 0.75 minimum.
        if (ciParams != null) {
            setCurveInterpolatorDelta(ciParams.getDelta());
        }
        setPoints(reducedStroke, segmentAttr);
    }
    //----------------------------------------------------------------
    // @brief	制御点列から Quadratic Bezier パスへの変換
    //----------------------------------------------------------------
    protected List<Path> pathesForPoints(List<PointF> pts)
	{
        final List<Path> bzs;
        
        // Null or empty points, or an interpolator that yields no Bezier points, give null.
        if (pts == null || pts.size() == 0) {
            bzs = null;
        }
        else {
            curveInterpolator_.init(pts, segmentAttr_);
            curveInterpolator_.solve();

            List<PointF> bze = curveInterpolator_.bezierPoints;
            if (bze == null || bze.size() == 0) {
                bzs = null;
            }
            else {
                final Path bz = Path.create();
                PointF basePoint = bze.get(0);
                bz.moveTo(basePoint.x, basePoint.y);
                // bze is read as a start point followed by control and end pairs. With 5 points
                // bfc is 4: i=1 draws quadTo(p1,p2), i=3 draws quadTo(p3,p4), then i=5 stops. With
                // 4 points only p1 and p2 are used and p3 is dropped; with 1 or 2 points the path
                // holds only the moveTo.
                int bfc = bze.size()-1;
                PointF pt0;
                PointF pt1;
                int i = 1;
                while (i < bfc) {
                    pt0 = bze.get(i++);
                    pt1 = bze.get(i++);
                    bz.quadTo(pt0.x, pt0.y,
                        pt1.x, pt1.y
                        );
                }
                bzs = new ArrayList<Path>() {{
                    add(bz);
                }};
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
            Path bz = bzs.get(0);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The paint comes from applyDrawAttribute: a round-capped stroke in the line color and
            // width.
            applyDrawAttribute(paint);
            ctx.getCanvas().drawPath(bz.resolve(), paint);
        }

	}

    //----------------------------------------------------------------
    /// @brief	setPoints
    ///         保持している点列を points で置き換え, セグメントタイプを設定する.
    /// @param	points 粗点列
    /// @param  segmentTypes セグメントタイプ
    //----------------------------------------------------------------
    protected void setPoints(List<PointF> points, List<Byte> segmentTypes)
    {
        // Replaces rather than appends: existing points are cleared first.
        clearPoints();
        addPoints(points);
        segmentAttr_ = segmentTypes;
    }
    
    @Override
    public List<PointF> getPoints()
    {
        return super.getPoints();
    }
    
    //--------------------------------------------------------
    // public methods
    //--------------------------------------------------------
    public static IStrokeDraw drawer(List<PointF> reducedStroke, List<Byte> segmentAttr, IStrokeStyle strokeStyle, StrokeCIParams ciParams)
    {
        // Returns null for any pen type other than STANDARD, CALLIGRAPHY or FOUNTAIN; the fountain
        // drawer is built from the style alone, without the points, segment types or ciParams.
        StrokePenType t = strokeStyle.getPenType();
        IStrokeDraw drawer = null;
        if (t == StrokePenType.STANDARD) {
            drawer = new StrokeDrawCIStd(reducedStroke, segmentAttr, strokeStyle, ciParams);
        } else if (t == StrokePenType.CALLIGRAPHY) {
            drawer = new StrokeDrawCICalligraphy(reducedStroke, segmentAttr, strokeStyle, ciParams);
        } else if (t == StrokePenType.FOUNTAIN) {
        	drawer = new StrokeDrawFountain(strokeStyle);
        }
        return drawer;
    }

    protected void setCurveInterpolatorDelta(double delta)
    {
        if (curveInterpolator_ != null) {
            // Values below the minimum are raised to it: 0.3 becomes 0.75, while 1.5 is kept.
            // Nothing happens if the interpolator does not exist yet.
            double dlt = delta < CURVEINTERPOLATOR_DELTA_MIN ? CURVEINTERPOLATOR_DELTA_MIN : delta;
            curveInterpolator_.deltaOfInputTime = dlt;
        }
    }

}
