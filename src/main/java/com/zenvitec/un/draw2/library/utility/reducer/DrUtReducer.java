/*
 * Reduces a polyline of input points to a shorter point list with per-segment bytes, and from
 * those builds Bezier points, using a LineReducer and a CurveInterpolator set up from delta, zoom
 * and DrUtReducerSettings. Batch use is reducePoints on points() followed by updateBezierPoints.
 * Streaming use is beginReducerAtPoint, then addPoint until a call has isLast true; each streamed
 * point is also appended to points() when that array is set. After each addPoint, the two added
 * counts give how many reduced and Bezier points that call appended. clear() drops all arrays, but
 * keeps delta and zoom.
 */
package com.zenvitec.un.draw2.library.utility.reducer;

import android.graphics.PointF;

import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

public class DrUtReducer
{
	public float delta() { return m_delta; }
	/**
	 * Negative values are logged and ignored, keeping the old delta; zero is accepted.
	 */
	public void setDelta( float v ){
		if ( v < 0 ) DrUtLogger.error( 0, null );
		else m_delta = v;
	}
	
	public float zoom() { return m_zoom; }
	/**
	 * Zoom must be positive; zero or a negative value is logged and ignored.
	 */
	public void setZoom( float v ){
		if ( v <= 0 ) DrUtLogger.error( 0, null );
		else m_zoom = v;
	}
	
	public PointArray points() { return m_points; }
	/**
	 * Null always clears the field; a non-null array that fails DrAcPointArray.checkPointArray is
	 * logged and the old value kept. The reduced and Bezier setters follow the same rule.
	 */
	public void setPoints( PointArray v ){
		if ( v == null ) m_points = null;
		else if ( !DrAcPointArray.checkPointArray( v ) ) DrUtLogger.error( 0, null );
		else m_points = v;
	}
	
	public PointArray reducedPoints() { return m_reducedPoints; }
	public void setReducedPoints( PointArray v ){
		if ( v == null ) m_reducedPoints = null;
		else if ( !DrAcPointArray.checkPointArray( v ) ) DrUtLogger.error( 0, null );
		else m_reducedPoints = v;
	}
	
	public List<Byte> segmentData() { return m_segmentData; }
	/**
	 * Not checked: any list, including null, is stored as given.
	 */
	public void setSegmentData( List<Byte> v ){ m_segmentData = v; }
	
	public PointArray bezierPoints() { return m_bezierPoints; }
	public void setBezierPoints( PointArray v ){
		if ( v == null ) m_bezierPoints = null;
		else if ( !DrAcPointArray.checkPointArray( v ) ) DrUtLogger.error( 0, null );
		else m_bezierPoints = v;
	}
	
	/**
	 * Fails with a logged error on a null or empty input. New reduced and segment objects replace
	 * the old ones, so references taken before the call still hold the earlier result.
	 */
	public boolean reducePoints(){
		if ( m_points == null || ( DrAcPointArray.count( m_points ) == 0 ) ){
			DrUtLogger.error( 0, null );
			return false;
		}
		m_reducedPoints = DrAcPointArray.newPointArray();
		m_segmentData = new ArrayList<Byte>();
		LineReducer reducer = createLineReducer();
		reducer.reducedPoints = m_reducedPoints.getBackingStoreList();
		reducer.segmentAttr = m_segmentData;
		reducer.reducePoints( m_points.getBackingStoreList() );
		return true;
	}
	
	/**
	 * Needs a prior reduce. The Bezier array is emptied and reused when present, and a fresh
	 * interpolator takes the whole reduced list in one update marked final.
	 */
	public boolean updateBezierPoints(){
		if ( m_reducedPoints == null || ( DrAcPointArray.count( m_reducedPoints ) == 0 ) || m_segmentData == null ){
			DrUtLogger.error( 0, null );
			return false;
		}
		if ( m_bezierPoints != null ) DrAcPointArray.removeAllPoints( m_bezierPoints );
		else m_bezierPoints = DrAcPointArray.newPointArray();
		CurveInterpolator interpolator = createCurveInterpolator();
		interpolator.bezierPoints = m_bezierPoints.getBackingStoreList();
		interpolator.init( m_reducedPoints.getBackingStoreList(), m_segmentData );
		interpolator.update( true );
		return true;
	}
	
	/**
	 * Starts a stroke with new reduced and segment lists and a sequential LineReducer bound to
	 * them; with Bezier updating on, a CurveInterpolator is also bound to the reduced list,
	 * segment data and Bezier array.
	 */
	public void beginReducerAtPoint( PointF p, boolean updateBezierPoints ){
		m_reducerBegan = true;
		m_updateBezierPoints = updateBezierPoints;
		m_reducedPoints = DrAcPointArray.newPointArray();
		m_segmentData = new ArrayList<Byte>();
		m_addedReducedPointCount = 0;
		m_lineReducer = createLineReducer();
		m_lineReducer.reducedPoints = m_reducedPoints.getBackingStoreList();
		m_lineReducer.segmentAttr = m_segmentData;
		m_lineReducer.initSequential();
		if ( updateBezierPoints ){
			if ( m_bezierPoints != null ) DrAcPointArray.removeAllPoints( m_bezierPoints );
			else m_bezierPoints = DrAcPointArray.newPointArray();
			m_addedBezierPointCount = 0;
			m_curveInterpolator = createCurveInterpolator();
			m_curveInterpolator.bezierPoints = m_bezierPoints.getBackingStoreList();
			m_curveInterpolator.init( m_reducedPoints.getBackingStoreList(), m_segmentData );
		}
		// The first point is never marked last, so a stroke always needs at least one addPoint
		// with isLast true to end.
		m_lineReducer.addPoint( p, false );
		if ( m_points != null ) DrAcPointArray.addPoint( p, m_points );
	}
	
	/**
	 * Works like the streaming step in the subclass: counts are size differences around each call,
	 * e.g. 3 Bezier points before and 9 after gives 6, and the interpolator is skipped when no
	 * reduced point was added.
	 */
	public void addPoint( PointF p, boolean isLast ){
		
		if ( !m_reducerBegan ){
			DrUtLogger.error( 0, null );
			return;
		}
		
		int oldReducedPointCount = DrAcPointArray.count( m_reducedPoints );
		m_lineReducer.addPoint( p, isLast );
		int newReducedPointCount = DrAcPointArray.count( m_reducedPoints );
		m_addedReducedPointCount = newReducedPointCount - oldReducedPointCount;
		
		if ( m_points != null ) DrAcPointArray.addPoint( p, m_points );
		
		// When skipped, addedBezierPointCount is not reset and still holds the value from an
		// earlier call.
		if ( m_addedReducedPointCount == 0 || !m_updateBezierPoints ){
			if ( isLast ) m_reducerBegan = false;
			return;
		}
		
		int oldBezierPointCount = DrAcPointArray.count( m_bezierPoints );
		m_curveInterpolator.update( isLast );
		int newBezierPointCount = DrAcPointArray.count( m_bezierPoints );
		m_addedBezierPointCount = newBezierPointCount - oldBezierPointCount;
		
		if ( isLast ) m_reducerBegan = false;
		
	}
	
	public int addedReducedPointCount(){ return m_addedReducedPointCount; }
	public int addedBezierPointCount(){ return m_addedBezierPointCount; }
	
	public void clear(){
		m_points = null;
		m_reducedPoints = null;
		m_segmentData = null;
		m_bezierPoints = null;
		m_lineReducer = null;
		m_curveInterpolator = null;
		m_addedReducedPointCount = 0;
		m_addedBezierPointCount = 0;
		m_reducerBegan = false;
	}
	
	//
	// ここからprivate
	//
	
	DrUtReducer self = this;
	/**
	 * Defaults give deltaOfInputTime 0 and scaleOfInputTime 1 until the setters change them.
	 */
	private float m_delta = 0;
	private float m_zoom = 1;
	private PointArray m_points;
	private PointArray m_reducedPoints;
	private List<Byte> m_segmentData;
	private PointArray m_bezierPoints;
	private int m_addedReducedPointCount;
	private int m_addedBezierPointCount;
	private boolean m_updateBezierPoints;
	private boolean m_reducerBegan;
	private LineReducer m_lineReducer;
	private CurveInterpolator m_curveInterpolator;
	
	/**
	 * A new reducer is made for each batch reduce or stroke, so delta or zoom changes apply only
	 * from the next one. Time delta is delta scaled by zoom, e.g. 0.5 at zoom 2 gives 1.0; the
	 * remaining tuning values come from DrUtReducerSettings.
	 */
	LineReducer createLineReducer(){
		LineReducer reducer = new LineReducer();
		reducer.deltaOfInputTime = m_delta * m_zoom;
		reducer.scaleOfInputTime = m_zoom;
		reducer.headingNoiseFactor = DrUtReducerSettings.HEADING_NOISE_FACTOR;
		reducer.continuousNoiseFactor = DrUtReducerSettings.CONTINUOUS_NOISE_FACTOR;
		reducer.tailingNoiseFactor = DrUtReducerSettings.TAILING_NOISE_FACTOR;
		reducer.linearThreshold = DrUtReducerSettings.LINEAR_THRESHOLD;
		reducer.linearCancelThreshold = DrUtReducerSettings.LINEAR_CANCEL_THRESHOLD;
		reducer.curvedLimitAngle = DrUtReducerSettings.CURVED_LIMIT_ANGLE;
		reducer.curvePriority = DrUtReducerSettings.CURVE_PRIORITY;
		reducer.minimumLineLength = DrUtReducerSettings.MINIMUM_LINE_LENGTH;
		return reducer;
	}
	
	/**
	 * Same time scaling as createLineReducer; curve tuning comes from DrUtReducerSettings.
	 */
	CurveInterpolator createCurveInterpolator(){
		CurveInterpolator interpolator = new CurveInterpolator();
		interpolator.deltaOfInputTime = m_delta * m_zoom;
		interpolator.scaleOfInputTime = m_zoom;
		interpolator.curvePriority = DrUtReducerSettings.CURVE_PRIORITY;
		interpolator.theta = DrUtReducerSettings.THETA;
		interpolator.leaveFactor = DrUtReducerSettings.LEAVE_FACTOR;
		interpolator.eccentricity = DrUtReducerSettings.ECCENTRICITY;
		return interpolator;
	}
	
}
