/*
 * Smooths a stroke point by point by passing each new point through a chain of midpoint averages.
 * m_centerPoints holds smoothness+1 levels: the top level takes the raw input, and each lower
 * level moves to the midpoint between its old value and the new value of the level above. Callers
 * run beginAtPoint, then any number of moveAtPoint calls, then endAtPoint, and the settings
 * setters are refused while a stroke is open. Each step appends to m_resultPoints, which builds up
 * across strokes until clear(), and may rebuild m_inferentialPoints, a guide line kept outside the
 * result. endAtPoint drains the chain by replaying the end point with a shrinking smoothness.
 */
package com.zenvitec.un.draw2.library.utility.smoother;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;

public class DrUtMiddlePointSmoother implements DrUtSmoother{
	
	/**
	 * Working points for moveAtPoint, reused on every call.
	 */
	private PointF m_tmp1 = new PointF();
	private PointF m_tmp2 = new PointF();
	private PointF m_tmp3 = new PointF();
	private PointF m_tmp4 = new PointF();

	/**
	 * Copies the coordinates of the first argument into the second and returns the second, so
	 * callers pass the value first and the scratch target second.
	 */
	private static PointF copy(PointF dst, PointF src) {
		src.set(dst);
		return src;
	}
	
	/**
	 * @brief 平滑化後の点列を取得
	 *
	 */
	public PointArray resultPoints() {
		return m_resultPoints;
	}
	private PointArray m_resultPoints = DrAcPointArray.newPointArray();
	
	/**
	 * @brief 平滑化係数
	 *
	 */
	public int smothness() {
		return m_smoothness;
	}
	
	public void setSmoothness(int smoothness) {
		// m_centerPoints was sized from the smoothness at beginAtPoint, so a change mid-stroke is
		// only logged and ignored.
		if ( m_began ){
			DrUtLogger.error(0, null);
		}
		else{
			m_smoothness = smoothness;
		}
	}
	/**
	 * Number of midpoint passes; with 0 each move appends the previous raw point and the new raw
	 * point unchanged.
	 */
	private int m_smoothness = 0;
	
	/**
	 * @brief 補完線の点列取得
	 * 	補完線 = 次の点へ到達時に予測する線（有効な点列ではない）
	 */
	public PointArray inferentialPoints() {
		return m_inferentialPoints;
	}
	private PointArray m_inferentialPoints = DrAcPointArray.newPointArray();
	
	/**
	 * @brief 補完線制御比（１：スムーザー出力比率）
	 * 	0.0 を指定すると補完線が無くなる。
	 */
	public float inferenceRatio1() {
		return m_inferenceRatio1;
	}
	
	public void setInferenceRatio1(float inferenceRatio1) {
		if ( m_began ){
			DrUtLogger.error(0, null);
		}
		else{
			m_inferenceRatio1 = inferenceRatio1;
		}
	}
	/**
	 * A guide line is built only when both ratios are above 0.
	 */
	private float m_inferenceRatio1 = 0.0f;
	
	/**
	 * @brief 補完線制御比（２：スムーザー出力比率）
	 * 	0.0 を指定すると補完線が無くなる。
	 */
	public float inferenceRatio2() {
		return m_inferenceRatio2;
	}
	
	public void setInferenceRatio2(float inferenceRatio2) {
		if ( m_began ){
			DrUtLogger.error(0, null);
		}
		else{
			m_inferenceRatio2 = inferenceRatio2;
		}
	}
	private float m_inferenceRatio2 = 0.0f;
	
	/**
	 * Index 0 is the most smoothed level and index m_smoothness the latest raw point; this stays
	 * null until the first beginAtPoint.
	 */
	private PointArray m_centerPoints;
	private boolean m_began = false;
	/**
	 * Set by the first moveAtPoint of a stroke; the guide line and the draining in endAtPoint both
	 * need an earlier move.
	 */
	private boolean m_added = false;
	/**
	 * True only while endAtPoint replays the end point, which suppresses the guide line.
	 */
	private boolean m_ending = false;
	
	/** 
	 * 平滑化開始
	 * @return
	 * Returns the number of the points added to the result path.
	 */
	public int beginAtPoint(PointF beganPoint) {
		int numberOfPointsInResult = 0;
		if ( m_began ){
			DrUtLogger.error(0, null);
		}
		else{
			m_began = true;
			m_added = false;
			// Every level starts at the begin point, so the early midpoints are pulled toward it.
			int numberOfPoints = m_smoothness + 1;
			m_centerPoints = DrAcPointArray.newPointArrayWithCapacity(numberOfPoints);
			for( int i = 0; i < numberOfPoints; i++ ){
				DrAcPointArray.addPoint(beganPoint, m_centerPoints);
			}
			DrAcPointArray.addPoint(beganPoint, m_resultPoints);
			numberOfPointsInResult = 1;
		}
		return numberOfPointsInResult;
	}
	/**
	 * 次の点追加。
	 * @return
	 * Returns the number of the points added to the result path.
	 */
	public int moveAtPoint(PointF point) {
		int numberOfPointsInResult = 0;
		if ( !m_began ){
			DrUtLogger.error(0, null);
		}
		else{
			// The guide line describes only the latest step, so it is rebuilt from empty.
			DrAcPointArray.removeAllPoints(m_inferentialPoints);

			// second holds the old value of the level being updated and prePoint2 the new value of
			// the level above it; the raw point becomes the new top level.
			PointF second = DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints, m_tmp1);
			PointF prePoint2 = copy(point, m_tmp2);
			PointF prePoint1 = copy(second, m_tmp3);
			DrAcPointArray.replacePointAtIndex(m_smoothness, point, m_centerPoints);
			
			PointF tmp = copy(point, m_tmp4);
			// Walks down from the top, and each level becomes the midpoint of its old value and
			// the new value above it. Example with smoothness 1, begun at (0,0), input (4,0): the
			// top becomes (4,0), level 0 becomes ((0+4)/2, 0) = (2,0), and (0,0) and (2,0) are
			// appended.
			for( int index = m_smoothness; index > 0; index-- ){
				int newIndex = index - 1;
				// On the last pass second still holds the old level-1 value, which starts the
				// appended segment; with smoothness 0 the loop is skipped and prePoint1 stays the
				// old raw point.
				if ( newIndex == 0 ){
					prePoint1.set(second);
				}
				tmp.set((second.x + prePoint2.x)/2, (second.y + prePoint2.y)/2);
				second.set( DrAcPointArray.pointAtIndex(newIndex, m_centerPoints) );
				prePoint2.set(tmp);
				DrAcPointArray.replacePointAtIndex(newIndex, tmp, m_centerPoints);
			}

			// Appends a two-point segment from the previous level-1 position to the new level-0
			// position.
			DrAcPointArray.addPoint(prePoint1, m_resultPoints);
			DrAcPointArray.addPoint(tmp, m_resultPoints);
			// No guide line on the first move of a stroke, while draining, when either ratio is
			// not above 0, or without smoothing.
			if ( !m_ending 
					&& m_added 
					&& m_inferenceRatio1 > 0 
					&& m_inferenceRatio2 > 0
					&& m_smoothness > 0 ){
				prePoint1.set(DrAcPointArray.pointAtIndex(1, m_centerPoints));
				
				second.set( DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints) );
				prePoint2.set( DrAcPointArray.pointAtIndex(m_smoothness-1, m_centerPoints) );
				// Shifts level 1 by the step between the top two levels to extrapolate the
				// heading, then narrows it with getDivisionOfSegment, first against the raw top
				// point with ratio1 and then from level 1 with ratio2.
				tmp.set(prePoint1.x + second.x - prePoint2.x, prePoint1.y + second.y - prePoint2.y);

				tmp.set(DrUtPathUtility.getDivisionOfSegment(tmp, second, m_inferenceRatio1, 1.0f));
				tmp.set(DrUtPathUtility.getDivisionOfSegment(prePoint1, tmp, m_inferenceRatio2, 1.0f));

				DrAcPointArray.addPoint(prePoint1, m_inferentialPoints);
				DrAcPointArray.addPoint(tmp, m_inferentialPoints);
			}

			m_added = true;
			numberOfPointsInResult = 2;
		}
		
		return numberOfPointsInResult;
	}

	/**
	 * @brief　終点追加
	 * 
	 * @return
	 * Returns the number of the points added to the result path. 
	 */
	public int endAtPoint(PointF point) {
		// The count is taken first, so the return value is the number of points appended whichever
		// branch runs.
		int countPrev = DrAcPointArray.count(m_resultPoints);
		if ( !m_began ){
			DrUtLogger.error(0, null);
		}
		else{
			// With no earlier move, or no smoothing, nothing needs draining, so the segment goes
			// straight from the top level to the end point; a two-point input thus gives first,
			// first, last.
			if ( !m_added || m_smoothness == 0 ){
				DrAcPointArray.addPoint(DrAcPointArray.pointAtIndex(m_smoothness, m_centerPoints), m_resultPoints);
				DrAcPointArray.addPoint(point, m_resultPoints);
			}
			else{
				int numberOfIncludes = m_smoothness;
				PointF pointSave = DrAcPointArray.pointAtIndex(numberOfIncludes, m_centerPoints);
				// Example: with smoothness 2 the end point is replayed at smoothness 2, 1 and 0
				// and appends 6 points, or only at 1 and 0 (4 points) when it equals the last raw
				// point.
				if ( point.equals(pointSave) ){
					m_smoothness--;
				}
				m_ending = true;
				// 平滑化係数を 0 まで下げながら終点を繰り返し追加する
				while( true ){
					moveAtPoint(point);
					if ( m_smoothness == 0 ){
						break;
					}
					m_smoothness--;
				}
				m_ending = false;
				// Restores the setting that the loop counted down.
				m_smoothness = numberOfIncludes;
			}
			// m_resultPoints is kept, so a following stroke appends after it.
			DrAcPointArray.removeAllPoints(m_centerPoints);
			DrAcPointArray.removeAllPoints(m_inferentialPoints);
			m_began = false;
			m_added = false;
		}
		
		return DrAcPointArray.count(m_resultPoints) - countPrev;
	}
	/**
	 * クリア
	 * 
	 */
	public void clear() {
		DrAcPointArray.removeAllPoints(m_resultPoints);
		DrAcPointArray.removeAllPoints(m_inferentialPoints);
		// m_centerPoints is null until the first beginAtPoint.
		if ( m_centerPoints != null ){
			DrAcPointArray.removeAllPoints(m_centerPoints);
		}
		m_began = false;
		m_added = false;
	}

	/**
	 * Runs a whole point list through a fresh smoother. Null input is logged and returns null, and
	 * an empty list is logged and returned as it is.
	 */
	static /*package*/ PointArray smoothPoints(PointArray src_points, int smoothness) {
		PointArray dst_points = null;
		if ( src_points == null ){
			DrUtLogger.error(0, null);
		}
		else{
			int count = DrAcPointArray.count(src_points);
			switch(count){
			case 0:
				DrUtLogger.error(1, null);
				dst_points = src_points;
				break;
			case 1:
				{
					// 座標が一つしかないときは、その座標を複製したデータに差し替え（３つ）
					PointF pt = DrAcPointArray.lastPoint(src_points);
					// Three copies match the size a two-point input produces (first, first, last).
					PointArray pts = DrAcPointArray.newPointArrayWithCapacity(3);
					DrAcPointArray.addPoint(pt, pts);
					DrAcPointArray.addPoint(pt, pts);
					DrAcPointArray.addPoint(pt, pts);
					dst_points = pts;
				}
				break;
			default:
				{
					DrUtMiddlePointSmoother smoo = new DrUtMiddlePointSmoother();
					smoo.setSmoothness(smoothness);
					smoo.beginAtPoint(DrAcPointArray.pointAtIndex(0, src_points));
					// Interior points become moves; the first and last become the begin and end
					// points.
					for( int i = 1; i < count - 1; i++ ){
						smoo.moveAtPoint(DrAcPointArray.pointAtIndex(i, src_points));
					}
					smoo.endAtPoint(DrAcPointArray.pointAtIndex(count-1, src_points));
					// The array belongs to the temporary smoother, so it is shared with no other
					// instance.
					dst_points = smoo.resultPoints();
				}
				break;
			}
		}
		return dst_points;
	}
	
	
}
