/*
 * Turns a stream of pen points into fountain-pen style stroke paths on top of a reducer that turns
 * points into bezier points and pen attributes. Setters store style parameters, clamping most
 * negative values to 0.0, and these are copied into a FountainFactory. A stroke starts with
 * beginFountainerAtPoint, which records the start time, resets the path state and builds the
 * stroke's factory. Each addPoint then feeds the reducer and redraws a window of the newest bezier
 * points into m_bezierPaths. updateBezierPaths instead builds one path over all points with a
 * fresh factory, and createInferentialPath builds a provisional path over the last four segments
 * without storing it.
 */
package com.zenvitec.un.draw2.library.utility.fountainer;

import android.graphics.PointF;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtFountainReducer;

import java.util.ArrayList;
import java.util.Calendar;

public class DrUtFountainer extends DrUtFountainReducer {
	
	private double m_penWidth                = 0.0;
	/**
	 * Passed to the factory as strongCouplingDistance; this setter and wcDist's do not clamp
	 * negative values.
	 */
	private double m_scDist;
	private double m_wcDist;
	/**
	 * The factory gets the reciprocal of this, so its default of 0.0 yields positive infinity in
	 * double division.
	 */
	private double m_trans;
	/**
	 * The begin, end and tail stay/run triples are copied to the factory's mu/mu0, omega/omega0
	 * and nu/nu0 fields, each with its Rate and Delta.
	 */
	private double m_beginStay;
	private double m_beginStayRate;
	private double m_beginStayDelta;
	private double m_beginRun;
	private double m_beginRunRate;
	private double m_beginRunDelta;
	private double m_endStay;
	private double m_endStayRate;
	private double m_endStayDelta;
	private double m_endRun;
	private double m_endRunRate;
	private double m_endRunDelta;
	private double m_tailStay;
	private double m_tailStayRate;
	private double m_tailStayDelta;
	private double m_tailRun;
	private double m_tailRunRate;
	private double m_tailRunDelta;
	/**
	 * Null until beginFountainerAtPoint or updateBezierPaths creates a list, and null again after
	 * clear.
	 */
	private ArrayList<Path> m_bezierPaths;
	/**
	 * Built once per stroke by beginFountainerAtPoint and reused by addPoint and
	 * createInferentialPath; null after clear.
	 */
	private FountainFactory m_fountainFactory;
	/**
	 * Reset to 0 at stroke start; addPoint sets it to 1 whenever it appends a path, so it never
	 * exceeds 1.
	 */
	private int m_addedBezierPathCount;
	/**
	 * Gates the drawing part of addPoint; cleared by clear, by the last point of a stroke, or by a
	 * failed path build.
	 */
	private boolean m_fountainerBegan;
	/**
	 * Epoch milliseconds at stroke start, used by the two-argument addPoint to compute elapsed
	 * input time.
	 */
	private long m_startTime;
	/**
	 * Bezier point count seen at the previous redraw, used to decide whether to redraw and where
	 * the redraw window starts.
	 */
	private int m_bezierCount;
	
	@Override
	public void addPoint(PointF point, boolean isLast) {
		// Elapsed milliseconds since stroke start; if no stroke has begun, m_startTime is 0 and
		// the interval is the absolute epoch time.
		Calendar nowCal = java.util.Calendar.getInstance();
		long nowMilliSceonds = nowCal.getTimeInMillis();
		long interval = nowMilliSceonds - m_startTime;
		addPoint(point, interval, isLast);
	}
	
	@Override
	public void clear() {
		// After this the drawing part of addPoint stops until beginFountainerAtPoint runs again,
		// though points still reach the reducer.
		m_bezierPaths = null;
		m_fountainFactory = null;
		m_addedBezierPathCount = 0;
		m_fountainerBegan = false;
		super.clear();
	}
	
	public double penWidth() {
		return m_penWidth;
	}
	
	public void setPenWidth(double penWidth) {
		//penWidth < 0.0　ならpenWidth = 0.0　に吸着させる。
		m_penWidth = penWidth < 0.0 ? 0.0 : penWidth;
		return;
	}
	
	public double scDist() {
		return m_scDist;
	}
	
	public void setScDist(double scDist) {
		m_scDist = scDist;
	}
	
	public double wcDist() {
		return m_wcDist;
	}
	
	public void setWcDist(double wcDist) {
		m_wcDist = wcDist;
	}
	
	public double trans() {
		return m_trans;
	}
	
	public void setTrans(double trans) {
		//(trans < 0.0)　ならtrans = 0.0　に吸着させる。
		m_trans = (trans < 0.0) ? 0.0 : trans;
	}
	
	public double beginStay() {
		return m_beginStay;
	}
	
	public void setBeginStay(double beginStay) {
		//(beginStay < 0.0)　ならbeginStay = 0.0　に吸着させる。
		m_beginStay = (beginStay < 0.0) ? 0.0 : beginStay;
	}
	public double beginStayRate() {
		return m_beginStayRate;
	}
	
	public void setBeginStayRate(double beginStayRate) {
		//(beginStayRate < 0.0 )　ならbeginStayRate = 0.0　に吸着させる。
		m_beginStayRate = (beginStayRate < 0.0 ) ? 0.0  : beginStayRate;
	}
	
	public double beginStayDelta() {
		return m_beginStayDelta;
	}
	
	public void setBeginStayDelta(double beginStayDelta) {
		//(beginStayDelta < 0.0)　ならbeginStayDelta = 0.0　に吸着させる。
		m_beginStayDelta = (beginStayDelta < 0.0) ? 0.0 : beginStayDelta;
	}
	
	public double beginRun() {
		return m_beginRun;
	}
	
	public void setBeginRun(double beginRun) {
		//(beginRun < 0.0)　ならbeginRun = 0.0　に吸着させる。
		m_beginRun = (beginRun < 0.0) ? 0.0 : beginRun;
	}
	
	public double beginRunRate() {
		return m_beginRunRate;
	}
	
	public void setBeginRunRate(double beginRunRate) {
		//(beginRunRate < 0.0)　ならbeginRunRate = 0.0　に吸着させる。
		m_beginRunRate = (beginRunRate < 0.0) ? 0.0 : beginRunRate;
	}
	
	public double beginRunDelta() {
		return m_beginRunDelta;
	}
	
	public void setBeginRunDelta(double beginRunDelta) {
		//(beginRunDelta < 0.0)　ならbeginRunDelta = 0.0　に吸着させる。
		m_beginRunDelta = (beginRunDelta < 0.0) ? 0.0 : beginRunDelta;
	}
	
	public double endStay() {
		return m_endStay;
	}
	
	public void setEndStay(double endStay) {
		//(endStay < 0.0)　ならendStay = 0.0　に吸着させる。
		m_endStay = (endStay < 0.0) ? 0.0 : endStay;
	}
	
	public double endStayRate() {
		return m_endStayRate;
	}
	
	public void setEndStayRate(double endStayRate) {
		//(endStayRate < 0.0)　ならendStayRate = 0.0　に吸着させる。
		m_endStayRate = (endStayRate < 0.0) ? 0.0  : endStayRate;
	}
	
	public double endStayDelta() {
		return m_endStayDelta;
	}
	
	public void setEndStayDelta(double endStayDelta) {
		//(endStayDelta < 0.0)　ならendStayDelta = 0.0　に吸着させる。
		m_endStayDelta = (endStayDelta < 0.0) ? 0.0  : endStayDelta;
	}
	
	public double endRun() {
		return m_endRun;
	}
	
	public void setEndRun(double endRun) {
		//(endRun < 0.0)　ならendRun = 0.0　に吸着させる。
		m_endRun = (endRun < 0.0) ? 0.0  : endRun;
	}
	
	public double endRunRate() {
		return m_endRunRate;
	}
	
	public void setEndRunRate(double endRunRate) {
		//(endRunRate < 0.0)　ならendRunRate = 0.0　に吸着させる。
		m_endRunRate = (endRunRate < 0.0) ? 0.0 : endRunRate;
	}
	
	public double endRunDelta() {
		return m_endRunDelta;
	}
	
	public void setEndRunDelta(double endRunDelta) {
		//(endRunDelta < 0.0)　ならendRunDelta = 0.0　に吸着させる。
		m_endRunDelta = (endRunDelta < 0.0) ? 0.0  : endRunDelta;
	}
	
	public double tailStay() {
		return m_tailStay;
	}
	
	public void setTailStay(double tailStay) {
		//(tailStay < 0.0)　ならtailStay = 0.0　に吸着させる。
		m_tailStay = (tailStay < 0.0) ? 0.0 : tailStay;
	}
	
	public double tailStayRate() {
		return m_tailStayRate;
	}
	
	public void setTailStayRate(double tailStayRate) {
		//(tailStayRate < 0.0)　ならtailStayRate = 0.0　に吸着させる。
		m_tailStayRate = (tailStayRate < 0.0) ? 0.0 : tailStayRate;
	}
	
	public double tailStayDelta() {
		return m_tailStayDelta;
	}
	
	public void setTailStayDelta(double tailStayDelta) {
		//(tailStayDelta < 0.0)　ならtailStayDelta = 0.0　に吸着させる。
		m_tailStayDelta = (tailStayDelta < 0.0) ? 0.0 : tailStayDelta;
	}
	
	public double tailRun() {
		return m_tailRun;
	}
	
	public void setTailRun(double tailRun) {
		//(tailRun < 0.0)　ならtailRun = 0.0　に吸着させる。
		m_tailRun = (tailRun < 0.0) ? 0.0  : tailRun;
	}
	
	public double tailRunRate() {
		return m_tailRunRate;
	}
	
	public void setTailRunRate(double tailRunRate) {
		//(tailRunRate < 0.0)　ならtailRunRate = 0.0　に吸着させる。
		m_tailRunRate = (tailRunRate < 0.0) ? 0.0 : tailRunRate;
	}
	
	public double tailRunDelta() {
		return m_tailRunDelta;
	}
	
	public void setTailRunDelta(double tailRunDelta) {
		//(tailRunDelta < 0.0)　ならtailRunDelta = 0.0　に吸着させる。
		m_tailRunDelta = (tailRunDelta < 0.0) ? 0.0 : tailRunDelta;
	}
	
	public ArrayList<Path> bezierPaths() {
		return m_bezierPaths;
	}
	
	/**
	 * Returns false if updateBezierPoints fails, leaving the old list in place, or if path
	 * creation fails, leaving a new empty list; on success m_bezierPaths holds exactly one path.
	 */
	public boolean updateBezierPaths() {
		boolean isOK;
		boolean sucsess;
		
		isOK = true;
		// The do-while(false) lets each failure break straight to the single return.
		do {
			sucsess = updateBezierPoints();
			if (!sucsess) {
				DrUtLogger.error(0, null);
				isOK = false;
				break;
			}
			
			FountainFactory fountainFactory;
			Path path;
			
			m_bezierPaths = new ArrayList<Path>();
			
			// A separate factory is built here, so the stroke's own m_fountainFactory is left
			// untouched.
			fountainFactory = createFountainFactory(
					m_penWidth, 
					delta(), 
					zoom(), 
					m_scDist, 
					m_wcDist, 
					m_trans, 
					m_beginStay, 
					m_beginStayRate, 
					m_beginStayDelta, 
					m_beginRun, 
					m_beginRunRate, 
					m_beginRunDelta, 
					m_endStay, 
					m_endStayRate, 
					m_endStayDelta, 
					m_endRun, 
					m_endRunRate, 
					m_endRunDelta, 
					m_tailStay, 
					m_tailStayRate, 
					m_tailStayDelta, 
					m_tailRun, 
					m_tailRunRate, 
					m_tailRunDelta
			);
			fountainFactory.bezierPoints = bezierPoints().getBackingStoreList();
			fountainFactory.penAttrArray = penAttrArray();
		
			path = createPathFromFountainFactory(fountainFactory);
			if (path == null) {
				DrUtLogger.error(1, null);
				isOK = false;
				break;
			}
			m_bezierPaths.add(path);
			
		} while (false);
		
		return isOK;
	}
	
	public int addedBezierPathCount() {
		return m_addedBezierPathCount;
	}
	
	/**
	 * A null calendar means now. The factory is built after beginReducerAtPoint, so it reads
	 * delta(), zoom(), the bezier list and pen attributes after the reducer has started at this
	 * point.
	 */
	public void beginFountainerAtPoint(PointF point, Calendar calendar) {
		Calendar nowCal;
		
		do {
			m_fountainerBegan = true;
			m_bezierCount = 0;
			
			nowCal = calendar == null ? java.util.Calendar.getInstance() : calendar;
			m_startTime = nowCal.getTimeInMillis();
			
			m_bezierPaths = new ArrayList<Path>();
			m_addedBezierPathCount = 0;
			
			beginReducerAtPoint(point, true, 0);
			
			m_fountainFactory = createFountainFactory(
					m_penWidth, 
					delta(), 
					zoom(), 
					m_scDist, 
					m_wcDist, 
					m_trans, 
					m_beginStay, 
					m_beginStayRate, 
					m_beginStayDelta, 
					m_beginRun, 
					m_beginRunRate, 
					m_beginRunDelta, 
					m_endStay, 
					m_endStayRate, 
					m_endStayDelta, 
					m_endRun, 
					m_endRunRate, 
					m_endRunDelta, 
					m_tailStay, 
					m_tailStayRate, 
					m_tailStayDelta, 
					m_tailRun, 
					m_tailRunRate, 
					m_tailRunDelta
			);
			m_fountainFactory.bezierPoints = bezierPoints().getBackingStoreList();
			m_fountainFactory.penAttrArray = penAttrArray();
			
		} while (false);
	}
	
	/**
	 * The reducer always receives the point; a path is drawn only while a stroke is running and
	 * this call produced new bezier points.
	 */
	public void addPoint(PointF newPoint, long timeFromStartOfInputInMillisecond, boolean isLast) {
		super.addPoint(newPoint, isLast, timeFromStartOfInputInMillisecond);
		
		do {
			Path path;
			
			if (!m_fountainerBegan) {
				break;
			}
			
			// No new bezier points means nothing to redraw, but a last point still ends the
			// stroke.
			if (addedBezierPointCount() == 0) {
				if (isLast) {
					m_fountainerBegan = false;
				}
				break;
			}
			
			int nowBZCnt = DrAcPointArray.count(bezierPoints());
			// Redraw only once there are at least three bezier points and the count has changed
			// since the last redraw.
			if (3 <= nowBZCnt && nowBZCnt != m_bezierCount) {
				// 前回のベジエ点数より少し手前から描き直す
				int iS = m_bezierCount - 1 - 6 - 2;
				if (iS < 0) {
					iS = 0;
				}
				int iE = nowBZCnt - 1;
				if (iE < 0) {
					iE = 0;
				}
				// Always 0 here, so the tests below reduce to iE < 4 and iE > 0.
				int remPrePBDnl = 0;
				// With fewer than five bezier points no window is drawn; only the last point
				// triggers a path over everything the factory holds. For example, four points give
				// iE = 3.
				if ((iE-remPrePBDnl) < 4) {
					if (isLast) {
						path = createPathFromFountainFactory(m_fountainFactory);
						if (path == null) {
							DrUtLogger.error(1, null);
							m_fountainerBegan = false;
							break;
						}
						m_bezierPaths.add(path);
						m_addedBezierPathCount = 1;
					}
				} else if (remPrePBDnl < iE) {
					path = createPathFromFountainFactory(m_fountainFactory, iS, (iE-remPrePBDnl), true);
					if (path == null) {
						DrUtLogger.error(0, null);
						if (isLast ){
							m_fountainerBegan = false;
						}
						// Breaking here skips the m_bezierCount update, so the next call compares
						// against the old count and redraws from the same start.
						break;
					}
					m_bezierPaths.add(path);
					m_addedBezierPathCount = 1;
				}
			}
			
			// Recorded even when no path was drawn, so a later call redraws only if the count
			// changes.
			m_bezierCount = nowBZCnt;
			
			// Ending the stroke here means later addPoint calls only feed the reducer.
			if (isLast) {
				m_fountainerBegan = false;
			}
			
		} while (false);
	}
	
	/**
	 * Returns null if no stroke is running or there are fewer than five bezier points. It neither
	 * stores the path nor changes m_bezierCount; with ten points it covers indices 5 to 9 and is
	 * marked not stable.
	 */
	public Path createInferentialPath() {
		Path path;
		
		path = null;
		do {
			if (!m_fountainerBegan) {
				DrUtLogger.error(0, null);
				break;
			}
			
			int nowBZCnt = DrAcPointArray.count(bezierPoints());
			if (3 <= nowBZCnt) {
				// 末尾の4区間だけを仮の(安定していない)パスとして作る
				int remPrePBDnl = 0;
				int iS = m_bezierCount - 1 - 6 - 2;
				int iE = nowBZCnt - 1;
				if (iE < 0) {
					iE = 0;
				}
				if (4 <= iE && remPrePBDnl < iE) {
					path = createPathFromFountainFactory(m_fountainFactory, iE-remPrePBDnl-4, iE, false);
				}
			}
		} while (false);
		
		return path;
	}

	/**
	 * Copies the parameters into a new factory; the input time delta is scaled by zoom, so delta
	 * 2.0 and zoom 1.5 give deltaOfInputTime 3.0.
	 */
	private static FountainFactory createFountainFactory(
			double penWidth, 
			double delta, 
			double zoom, 
			double scDist, 
			double wcDist,
			double trans, 
			double beginStay, 
			double beginStayRate,
			double beginStayDelta,
			double beginRun, 
			double beginRunRate,
			double beginRunDelta,
			double endStay, 
			double endStayRate,
			double endStayDelta,
			double endRun,
			double endRunRate,
			double endRunDelta,
			double tailStay,
			double tailStayRate,
			double tailStayDelta,
			double tailRun, 
			double tailRunRate,
			double tailRunDelta
	) {
		FountainFactory fountainFactory;
		
		fountainFactory = new FountainFactory();
		fountainFactory.penWidth           = penWidth;
		fountainFactory.strongCouplingDistance = scDist;
		fountainFactory.weakCouplingDistance = wcDist;
		fountainFactory.deltaOfInputTime = delta*zoom;
		fountainFactory.scaleOfInputTime = zoom;
		// A trans of 4.0 gives 0.25.
		fountainFactory.highDensityFatness  = (1.0 / trans);
		fountainFactory.mu                  = beginStay;
		fountainFactory.muRate              = beginStayRate;
		fountainFactory.muDelta             = beginStayDelta;
		fountainFactory.mu0                 = beginRun;
		fountainFactory.mu0Rate             = beginRunRate;
		fountainFactory.mu0Delta            = beginRunDelta;
		fountainFactory.omega               = endStay;
		fountainFactory.omegaRate           = endStayRate;
		fountainFactory.omegaDelta          = endStayDelta;
		fountainFactory.omega0              = endRun;
		fountainFactory.omega0Rate          = endRunRate;
		fountainFactory.omega0Delta         = endRunDelta;
		fountainFactory.nu                  = tailStay;
		fountainFactory.nuRate              = tailStayRate;
		fountainFactory.nuDelta             = tailStayDelta;
		fountainFactory.nu0                 = tailRun;
		fountainFactory.nu0Rate             = tailRunRate;
		fountainFactory.nu0Delta            = tailRunDelta;
		
        return fountainFactory;
	}
	
	/**
	 * Resets the factory before building, since the stroke's factory is reused across calls. It
	 * wraps the result in a sprite Path and returns null if the factory returns none.
	 */
	private static Path createPathFromFountainFactory(FountainFactory fountainFactory) {
		Path path;
		com.zenvitec.cm.share.Path cmP;
		
		path = null;
		do {
			fountainFactory.reset();

			cmP = fountainFactory.createPath();
			if (cmP == null) {
				DrUtLogger.error(0, null);
				break;
			}

			path = new Path(cmP);
		} while (false);

		return path;
	}
	
	/**
	 * Like the overload above but limited to indices roiStart to roiEnd; addPoint passes isStable
	 * true and createInferentialPath false.
	 */
	private static Path createPathFromFountainFactory(FountainFactory fountainFactory, int roiStart, int roiEnd, boolean isStable) {
		Path path;
		com.zenvitec.cm.share.Path cmP;
		
		path = null;
		do {
			fountainFactory.reset();

			cmP = fountainFactory.createPath(roiStart, roiEnd, isStable);
			if (cmP == null) {
				DrUtLogger.error(0, null);
				break;
			}

			path = new Path(cmP);
		} while (false);

		return path;
	}
}
