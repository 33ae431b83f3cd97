/*
 * Turns a stream or a batch of input points into reduced points, segment bytes and per-point pen
 * attribute bytes, and optionally Bezier points plus a pen attribute number list, using a
 * LineReducer and a Q2bInterpolator in place of the base CurveInterpolator. Streaming needs
 * beginReducerAtPoint first, then addPoint calls until one has isLast true. Batch use runs
 * reducePoints and then updateBezierPoints on points(). Both modes hand the interpolator the same
 * reducedPoints, segmentData and pen attribute lists that were given to the line reducer.
 * Timestamps are optional and only used when a times list has been set.
 */
package com.zenvitec.un.draw2.library.utility.reducer;

import android.graphics.PointF;

import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

public class DrUtFountainReducer extends DrUtReducer {
	
	/**
	 * Pen attribute bytes filled beside the reduced points; a new list is made on each begin or
	 * batch reduce, and clear() sets it to null.
	 */
	private List<Byte> m_penAttrData;
	/**
	 * When non-null, each streamed point's time is appended here, and the no-argument reducePoints
	 * passes this list to the line reducer; clear() nulls it, so it must be set again before timed
	 * use.
	 */
	private List<Long> m_times;
	/**
	 * Output list bound to the Q2bInterpolator; recreated by beginReducerAtPoint and by
	 * updateBezierPoints.
	 */
	private List<Number> m_penAttrArray;
	private int m_addedReducedPointCount;
	private int m_addedBezierPointCount;
	private boolean m_updateBezierPoints;
	/**
	 * True from beginReducerAtPoint until an addPoint with isLast true; addPoint refuses to run
	 * while false.
	 */
	private boolean m_reducerBegan;
	private LineReducer m_lineReducer;
	private Q2bInterpolator m_q2bInterpolator;
	
	public List<Byte> penAttrData(){ return m_penAttrData; }
	public void setPenAttrData( List<Byte> v ){ m_penAttrData = v; }
	
	public List<Long> times(){ return m_times; }
	public void setTimes( List<Long> v ){ m_times = v; }
	
	/**
	 * Resets the reduced, segment and pen lists, binds a sequential LineReducer to them, and, when
	 * updateBezierPoints is true, also binds a Q2bInterpolator to them and to the Bezier array.
	 * The first point goes in with isLast false, so the stroke stays open until addPoint gets
	 * isLast true.
	 */
	public void beginReducerAtPoint( PointF p, boolean updateBezierPoints, long time ){
		
		m_reducerBegan = true;
		m_updateBezierPoints = updateBezierPoints;
		
		setReducedPoints( DrAcPointArray.newPointArray() );
		setSegmentData( new ArrayList<Byte>() );
		m_penAttrData = new ArrayList<Byte>();
		m_penAttrArray = new ArrayList<Number>();
		m_addedReducedPointCount = 0;
		
		m_lineReducer = createLineReducer();
		m_lineReducer.reducedPoints = reducedPoints().getBackingStoreList();
		m_lineReducer.segmentAttr = segmentData();
		m_lineReducer.penAttr = m_penAttrData;
		m_lineReducer.initSequential();
		
        if ( updateBezierPoints ){
            // The existing Bezier array object is emptied and reused rather than replaced, so code
            // holding that reference sees the new points.
            if ( bezierPoints() != null ) DrAcPointArray.removeAllPoints( bezierPoints() );
            else setBezierPoints( DrAcPointArray.newPointArray() );
            m_addedBezierPointCount = 0;
            m_q2bInterpolator = createQ2bInterpolator();
            m_q2bInterpolator.reducedPoints = reducedPoints().getBackingStoreList();
            m_q2bInterpolator.segmentAttr = segmentData();
            m_q2bInterpolator.penAttr = m_penAttrData;
            m_q2bInterpolator.bezierPoints = bezierPoints().getBackingStoreList();
            m_q2bInterpolator.penAttrArray = m_penAttrArray;
        }
        
        m_lineReducer.addPoint( p, time, false );
        if( m_times != null ) m_times.add(time);
        
        if ( points() != null ) DrAcPointArray.addPoint( p, points() );
        
	}
	
	/**
	 * Logs an error and does nothing if no stroke was begun. The added reduced count is the size
	 * change of reducedPoints() across the reducer call, e.g. 5 before and 7 after gives 2. The
	 * interpolator runs only when that count is non-zero and Bezier updating was requested;
	 * otherwise addedBezierPointCount keeps its value from an earlier call.
	 */
	public void addPoint( PointF p, boolean isLast, long time ){
		
		if ( !m_reducerBegan ){
			DrUtLogger.error( 0, null );
			return;
		}
		
		int oldReducedPointCount = DrAcPointArray.count( reducedPoints() );
		m_lineReducer.addPoint( p, time, isLast );
		if( m_times != null ) m_times.add(time);
		int newReducedPointCount = DrAcPointArray.count( reducedPoints() );
		m_addedReducedPointCount = newReducedPointCount - oldReducedPointCount;
		
		if ( points() != null ) DrAcPointArray.addPoint( p, points() );
		
		if ( m_addedReducedPointCount == 0 || !m_updateBezierPoints ){
			// Both exits end the stroke on the last point, so later addPoint calls log an error
			// until beginReducerAtPoint runs again.
			if ( isLast ) m_reducerBegan = false;
			return;
		}
		
		int oldBezierPointCount = DrAcPointArray.count( bezierPoints() );
		m_q2bInterpolator.update( isLast );
		int newBezierPointCount = DrAcPointArray.count( bezierPoints() );
		m_addedBezierPointCount = newBezierPointCount - oldBezierPointCount;
		
		if ( isLast ) m_reducerBegan = false;
		
	}
	
	public List<Number> penAttrArray(){ return m_penAttrArray; }
	
	@Override public boolean reducePoints(){ return reducePoints(m_times); }
	
	/**
	 * Rebuilds reduced points, segment data and pen attributes from points(), using the timed
	 * overload when times is non-null. It leaves Bezier points alone; updateBezierPoints must
	 * follow to refresh them.
	 */
	public boolean reducePoints( List<Long> times ){
		
		if( points() == null || DrAcPointArray.count(points()) == 0 ){
			DrUtLogger.error( 0, null );
			return false;
		}
		
		setReducedPoints( DrAcPointArray.newPointArray() );
		setSegmentData( new ArrayList<Byte>() );
		m_penAttrData = new ArrayList<Byte>();
		
		LineReducer lineReducer = createLineReducer();
		lineReducer.reducedPoints = reducedPoints().getBackingStoreList();
		lineReducer.segmentAttr = segmentData();
		lineReducer.penAttr = m_penAttrData;
		
		if( times != null ) lineReducer.reducePoints( points().getBackingStoreList(), times );
		else lineReducer.reducePoints( points().getBackingStoreList() );
		
		return true;
		
	}
	
	@Override public boolean updateBezierPoints(){
		
		// These fail after clear() or before any reduce, since the lists are then null or empty.
		if( reducedPoints() == null || DrAcPointArray.count(reducedPoints()) == 0 || segmentData() == null || m_penAttrData == null ){
			DrUtLogger.error( 0, null );
			return false;
		}
		
		if ( bezierPoints() != null ) DrAcPointArray.removeAllPoints( bezierPoints() );
		else setBezierPoints( DrAcPointArray.newPointArray() );
		
		// A new list each time, so a list obtained earlier from penAttrArray() keeps the old
		// values.
		m_penAttrArray = new ArrayList<Number>();
		
		Q2bInterpolator q2bInterpolator = createQ2bInterpolator();
		q2bInterpolator.reducedPoints = reducedPoints().getBackingStoreList();
		q2bInterpolator.segmentAttr = segmentData();
		q2bInterpolator.penAttr = m_penAttrData;
		q2bInterpolator.bezierPoints = bezierPoints().getBackingStoreList();
		q2bInterpolator.penAttrArray = m_penAttrArray;
		q2bInterpolator.solve();
		
		return true;
		
	}
	
	@Override public int addedReducedPointCount(){ return m_addedReducedPointCount; }
	@Override public int addedBezierPointCount(){ return m_addedBezierPointCount; }
	
	@Override
	public void clear(){
		m_penAttrData = null;
		m_penAttrArray = null;
		m_q2bInterpolator = null;
		m_lineReducer = null;
		m_addedReducedPointCount = 0;
		m_addedBezierPointCount = 0;
		m_reducerBegan = false;
		m_times = null;
		// Subclass state is dropped first, then the base arrays and counters through
		// super.clear().
		super.clear();
	}
	
	/**
	 * Uses the same time scaling as the line reducer: deltaOfInputTime is delta times zoom, e.g.
	 * delta 2 at zoom 1.5 gives 3.0.
	 */
	protected Q2bInterpolator createQ2bInterpolator(){
		
		Q2bInterpolator interpolator = new Q2bInterpolator();
		interpolator.deltaOfInputTime = delta() * zoom();
		interpolator.scaleOfInputTime = zoom();
		
		return interpolator;
		
	}
	
}
