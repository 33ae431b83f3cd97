/*
 * Turns LineReducer-style reducedPoints into a chain of quadratic Bezier control points in
 * bezierPoints: one start point, then control/end pairs per segment. penAttrArray is filled
 * alongside: two edge-type bytes, two zero floats, then one width factor per Bezier segment, taken
 * from penAttr's reduce counts. update can run incrementally, with cursor marking vertices already
 * emitted, and closes the curve when isComplete is set. solve does a full conversion, or hands the
 * lists to Q2bInterpolator2 when penAttr carries hidden-point records. Every list is supplied by
 * the caller; reset only clears them.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Q2bInterpolator {

	
	/*
	 * Conversion to Bezier curve. 
	 */

	// 処理済みのreducedPointsの位置
	
	int cursor;
	
	// out & in
	
	public List<PointF> bezierPoints;
	
	public List<Byte> penAttr;
	public List<Byte> segmentAttr;
	public List<PointF> reducedPoints;
	public List<Number> penAttrArray;
	
	// parameters

	public double scaleOfInputTime = 1;
	public double deltaOfInputTime = 0.95;
	
	public double supplementAngle = 90;
	public double equalitySupplementAngle = 90;

	// private
	
	static final int DENSITY_RECORD_NONE = -2;
	static final int DENSITY_RECORD_UNKNOWN = -1;
	
	/**
	 * penAttr内の密度レコードの位置
	 */
	int densityRecordOff;
	
	/**
	 * penAttrに隠れ点レコード（先頭・末尾）があるか
	 */
	boolean hasHiddenPointRecord;
	

	// methods
	
	public void reset() {
		cursor = 0;
		hasHiddenPointRecord = false;
		bezierPoints.clear();
		penAttrArray.clear();
		densityRecordOff = DENSITY_RECORD_UNKNOWN;	// 判定待ち
	}
	
	/**
	 * 密度レコードの位置を検出する
	 */
	void setDensityRecordOff() {
		// 一度判定したら、以降はdensityRecordOffをそのまま使う
		if (densityRecordOff == DENSITY_RECORD_UNKNOWN) {
			// Located once per reset: a penAttr that is null or lacks CI.PEN_ATTR_VER leaves NONE,
			// and every reduced count then reads as 0.
			densityRecordOff = DENSITY_RECORD_NONE;
			if (penAttr != null) {
				int off = 0;
				if (penAttr.get(off++) == CI.PEN_ATTR_VER) {
					hasHiddenPointRecord = false;
					byte penAnn = penAttr.get(off);
					if (CI.isHiddenHeadRecord(penAnn)) {
						hasHiddenPointRecord = true;
						off += CI.hiddenRecordSize(penAnn);
					}
					penAnn = penAttr.get(off);
					if (CI.isHiddenTailRecord(penAnn)) {
						hasHiddenPointRecord = true;
						off += CI.hiddenRecordSize(penAnn);
					}
					assert(penAttr.get(off) == CI.PEN_ATTR_DENSITY_RECORD);	// assertion
					densityRecordOff = off;					
				}
			}	// ペン属性アリ
		}	// if
	}

	// pos番目のセグメントの縮約された点の数を返す
	
	int reducedCount(int pos) {
		int reducedCount = 0;
		if (densityRecordOff != DENSITY_RECORD_NONE) {
			int ppos = densityRecordOff + CI.PEN_ATTR_REDUCE_COUNT_OFF + pos;
			if (ppos < penAttr.size()) {
				reducedCount = penAttr.get(ppos);
				// The shift and 0x0f mask keep 4 bits and remove any sign extension from the byte.
				reducedCount = (reducedCount >> CI.PEN_ATTR_REDUCE_COUNT_BITOFF) & 0x0f;
			}
		}
		return reducedCount;
	}
	
	void updateGoStop() {
		if (densityRecordOff != DENSITY_RECORD_NONE) {
			penAttrArray.set(0, penAttr.get(densityRecordOff + CI.PEN_ATTR_HEAD_EDGE_OFF));
			penAttrArray.set(1, penAttr.get(densityRecordOff + CI.PEN_ATTR_TAIL_EDGE_OFF));
		}
	}
	
	void addReduceCount(int reducedCount) {
		// Reduce count 4 gives 3.0; corner pieces pass 0 and get 1.0.
		penAttrArray.add(1.0 + (reducedCount / 2.0));
	}

	public void update(boolean isComplete) {

		// depends:reducedPoints, bezierPoints. 

		int rc = reducedPoints.size();
		if (bezierPoints.isEmpty()) {
			if (rc == 0)
				return;		
			// The first call seeds the start point and the four header entries; updateGoStop later
			// overwrites the two bytes.
			bezierPoints.add(reducedPoints.get(0));			// [x]			
			penAttrArray.add(new Byte((byte)0));
			penAttrArray.add(new Byte((byte)0));
			penAttrArray.add(0.0f);
			penAttrArray.add(0.0f);
		}
		
		setDensityRecordOff();
		updateGoStop();
		
		if (isComplete && rc <= 3) {
			// Short complete strokes are special: one point gives a zero-length segment, and three
			// points give three segments through q, with the middle piece counting 0.
			if (rc == 1) {
				bezierPoints.add(reducedPoints.get(0));		// [x]
				addReduceCount(reducedCount(0));
			}
			else if (rc == 2) {
				PointF p = reducedPoints.get(0), q = reducedPoints.get(1);
				bezierPoints.add(CI.im(p, q, 1.0f/2.0f));		// [x]
				addReduceCount(reducedCount(0));
			}
			else {	// == 3
				PointF p = reducedPoints.get(0), q = reducedPoints.get(1), r = reducedPoints.get(2);
				bezierPoints.add(CI.im(p, q, 2.0f/5.0f));		// [x]
				bezierPoints.add(CI.im(p, q, 4.0f/5.0f));		// [x]
				bezierPoints.add(q);									// [x]
				bezierPoints.add(CI.im(q, r, 1.0f/5.0f));		// [x]
				bezierPoints.add(CI.im(q, r, 3.0f/5.0f));		// [x]
				addReduceCount(reducedCount(0));
				addReduceCount(0);
				addReduceCount(reducedCount(1));
			}
			bezierPoints.add(reducedPoints.get(rc-1));			// [x]
		}
		else if (rc > 2) {
			// Cursor starts at 2 because each step needs the two previous vertices; output for
			// vertices below cursor is not redone by later calls.
			if (cursor == 0)
				cursor = 2;
			while (cursor < rc) {
				PointF p = reducedPoints.get(cursor-2), q = reducedPoints.get(cursor-1), r = reducedPoints.get(cursor);
				bezierPoints.add(CI.im(p, q, 1/2.0f));		// [x]
				float pq = (float) CI.dist(p, q);
				float qr = (float) CI.dist(q, r);
				float effLimit = 50.0f;
				double angle = CI.angle(p, q, r); 
				if (angle < 0) angle = -angle;
				// With both angles at their default 90, every turn above 90 takes this branch, and
				// the next one is reached only when supplementAngle is below
				// equalitySupplementAngle. For pq=100, qr=50 the offset is 1, giving points 1 unit
				// either side of q.
				if (angle > equalitySupplementAngle) {					
					// 短い方の線分の1/effLimitの位置でコーナーを補正する
					float effActualDist = (pq > qr ? qr/effLimit : pq/effLimit);
					bezierPoints.add(CI.im(p, q, (pq-effActualDist)/pq));	// see p-q with new q after		[x]				
					bezierPoints.add(q);													// [x]
					bezierPoints.add(CI.im(q, r, (effActualDist/qr)));		// see q-r with new q after		[x]					
					addReduceCount(reducedCount(cursor-2));
					addReduceCount(0);
				}
				else if (angle > supplementAngle) {
					bezierPoints.add(CI.im(p, q, (effLimit - 1.0f)/effLimit));	// [x]			
					bezierPoints.add(q);													// [x]
					bezierPoints.add(CI.im(q, r, 1.0f/effLimit));		// [x]							
					addReduceCount(reducedCount(cursor-2));
					addReduceCount(0);
				}
				else {
					// Smooth joint: the midpoint before it acts as the control, and (p+2q+r)/4 as
					// the end point.
					bezierPoints.add(new PointF((p.x+2*q.x+r.x)/4.0f, (p.y+2*q.y+r.y)/4.0f));	// q-pivot		[x]			
					addReduceCount(reducedCount(cursor-2));
				}
				cursor ++;
			}
			
			if (isComplete) {
				PointF q = reducedPoints.get(rc-2), r = reducedPoints.get(rc-1);
				bezierPoints.add(CI.im(q, r, 1/2.0f));		// [x]
				bezierPoints.add(r);
				addReduceCount(reducedCount(rc-2));
			}
		}
	}
	
	public void solve() {
		reset();
		setDensityRecordOff();
		if (hasHiddenPointRecord) {
			// 隠れ点レコードがある場合はQ2bInterpolator2で処理する
			Q2bInterpolator2 x = new Q2bInterpolator2();
			x.reducedPoints = this.reducedPoints;
			x.penAttr = this.penAttr;
			x.bezierPoints = this.bezierPoints;
			x.penAttrArray = this.penAttrArray;
			x.supplementAngle = this.supplementAngle;
			x.equalitySupplementAngle = this.equalitySupplementAngle;
			x.solve();
		}
		else {
			update(true);
		}
	}
	

	
	/**
	 *	制御点から点列を復元する。点間の長さがおよそdistArgになるように分割する。
	 */
	public List<PointF> getRestoredPoints(double distArg) {
		List<PointF> rsts = new ArrayList<PointF>();
		PointF st, cp, en;
		st = bezierPoints.get(0);
		rsts.add(st);
		for (int i = 1; i < bezierPoints.size(); i+=2) {
			cp = bezierPoints.get(i);
			en = bezierPoints.get(i + 1);
			// Segment length is estimated from two chords through the t=0.5 point. For cd=10 and
			// distArg=3, div is 4, adding t=0.25, 0.5 and 0.75 before the end point.
			PointF mp = CI.bezier(st, cp, en, 0.5f);
			double cd = CI.dist(st, mp) + CI.dist(mp, en);
			int div = (int)(cd / distArg) + 1;
			for (int j = 1; j < div; j++) {
				rsts.add(CI.bezier(st, cp, en, (float)j/div));
			}
			rsts.add(en);
			st = en;
		}
		return rsts;
	}
	
	public float searchNearestParam(PointF pt) {
		float cadet_p = -1, p;
		double d, cadet_d = 0.0;
		// The result is segment index plus local parameter, for example 2.3 for t=0.3 on the third
		// segment; fewer than 3 points returns -1.
		for (int sec = 0; sec < bezierPoints.size()/2; sec++) {
			PointF st = bezierPoints.get(sec*2+0),
				ct = bezierPoints.get(sec*2+1),
				en = bezierPoints.get(sec*2+2);
			p = CI.nearestParamOnBezier(pt, st, ct, en);
			d = CI.dist(pt, CI.bezier(st, ct, en, p));
			if (cadet_p == -1 || d < cadet_d) {
				cadet_p = sec+p;
				cadet_d = d;
			}
		}
		return cadet_p;
	}
	
	public PointF searchNearest(PointF p) {
		return CI.bezier(bezierPoints, searchNearestParam(p));
	}
	
	
} // class
