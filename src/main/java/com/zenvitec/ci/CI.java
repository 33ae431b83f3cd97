/*
 * Holds constants and static helpers for pen stroke data: bit fields for segment and pen
 * attributes, hidden-point record ids with their byte sizes, and PointF geometry for quadratic
 * Bézier curves. The record predicates sort an id by head or tail, points1 or points2, and old or
 * new, and hiddenRecordSize picks a length from the old/new test. The geometry helpers are built
 * on add, mul and sub. The list form of bezier maps one parameter onto chained sections, and
 * nearestParamOnBezier searches a single section by bisection.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

class CI {
	static final int SEGMENT_ATTR_SIZE = 0x2;
	static final int SEGMENT_ATTR_MASK = 0x3;
	static final int SEGMENT_ATTR_LINEAR = 0x0;
	static final int SEGMENT_ATTR_REDUCED = 0x1;
	static final int SEGMENT_ATTR_NONREDUCED = 0x2;
	static final byte PEN_ATTR_VER = (byte)0xf0;
	static final byte PEN_ATTR_STOP_EDGE_TYPE = 0x1;
	static final byte PEN_ATTR_GO_EDGE_TYPE = 0x0;
	static final int PEN_ATTR_TAIL_EDGE_OFF = 0x2;
	static final int PEN_ATTR_HEAD_EDGE_OFF = 0x1;
	static final int PEN_ATTR_REDUCE_COUNT_MAX = 0xf;
	static final int PEN_ATTR_REDUCE_COUNT_OFF = 0x3;
	static final int PEN_ATTR_REDUCE_COUNT_BITOFF = 0x2;
	static final byte PEN_ATTR_DENSITY_RECORD = 0x0;
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS1_OLD_RECORD = 0x1;
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD = 0x2;
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS1_OLD_RECORD = 0x3;
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD = 0x4;
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS1_RECORD = 0x5;
	static final byte PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD = 0x6;
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS1_RECORD = 0x7;
	static final byte PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD = 0x8;

	static final int PEN_ATTR_HIDDEN_OLD_RECORD_SIZE = 21;

	static final int PEN_ATTR_HIDDEN_RECORD_SIZE = 25;

	/**
	 * True for the four head ids, old and new, points1 and points2 alike.
	 */
	static boolean isHiddenHeadRecord(byte record_id)
	{
		return (record_id == PEN_ATTR_HIDDEN_HEAD_POINTS1_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_HEAD_POINTS1_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD);
	}
	static boolean isHiddenTailRecord(byte record_id)
	{
		return (record_id == PEN_ATTR_HIDDEN_TAIL_POINTS1_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS1_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD);
	}
	static boolean isHiddenPoint2Record(byte record_id)
	{
		return (record_id == PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD);
	}
	static boolean isHiddenOldRecord(byte record_id)
	{
		return (record_id == PEN_ATTR_HIDDEN_HEAD_POINTS1_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_HEAD_POINTS2_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS1_OLD_RECORD ||
		    record_id == PEN_ATTR_HIDDEN_TAIL_POINTS2_OLD_RECORD);
	}
	/**
	 * Any id outside the four old ids gets the new size 25, including ids that are not hidden
	 * records, such as the density record.
	 */
	static int hiddenRecordSize(byte record_id)
	{
		return isHiddenOldRecord(record_id) ? PEN_ATTR_HIDDEN_OLD_RECORD_SIZE : PEN_ATTR_HIDDEN_RECORD_SIZE;
	}

	static PointF add(PointF p, PointF q) {
		return new PointF(p.x + q.x, p.y + q.y);
	};

	static PointF mul(PointF p, float f) {
		return new PointF(p.x * f, p.y * f);
	};

	static PointF sub(PointF p, PointF q) {
		return new PointF(p.x - q.x, p.y - q.y);
	};

	/**
	 * Linear interpolation: pos 0 gives p, 1 gives q, and 0.5 gives the midpoint.
	 */
	static PointF im(PointF p, PointF q, float pos) {
		return add(p, mul(sub(q, p), pos));
	};

	/**
	 * Signed turn in degrees from direction pp→qp to qp→rp. The size comes from acos of the
	 * normalized dot product and the sign from the cross product. For example, (0,0), (1,0), (1,1)
	 * gives cross 1 and dot 0, so the result is 90. If two consecutive points coincide, d is zero
	 * and the result is NaN.
	 */
	static double angle(PointF pp, PointF qp, PointF rp) {
		double vx = qp.x - pp.x;
		double vy = qp.y - pp.y;
		double ux = rp.x - qp.x;
		double uy = rp.y - qp.y;

		double d = Math.sqrt(vx * vx + vy * vy) * Math.sqrt(ux * ux + uy * uy);
		double cross = (vx * uy - ux * vy) / d;
		double sin_angle = Math.asin(cross) * 180 / Math.PI;
		double dot = (vx * ux + vy * uy) / d;
		double cos_angle = Math.acos(dot) * 180 / Math.PI;

		// asin is used only for its sign, because acos alone cannot tell a left turn from a right
		// turn.
		if (sin_angle < 0.0) {
			cos_angle *= -1.0;
		}
		return cos_angle;	// angle
	};

	static double dist(PointF p, PointF q) {
		double dx = (double)(p.x - q.x);
		double dy = (double)(p.y - q.y);
		return Math.sqrt(dx * dx + dy * dy);
	};

	/**
	 * Interpolates st→ct and ct→en, then interpolates between those two points; p 0 gives st and p
	 * 1 gives en.
	 */
	static PointF bezier(PointF st, PointF ct, PointF en, float p) {
		float p1x = st.x + (ct.x - st.x) * p;
		float p1y = st.y + (ct.y - st.y) * p;
		float p2x = ct.x + (en.x - ct.x) * p;
		float p2y = ct.y + (en.y - ct.y) * p;
		return new PointF(p1x + (p2x - p1x) * p, p1y + (p2y - p1y) * p);
	};

	/**
	 * Points run start, control, end, control, end…, with sections sharing endpoints, so n
	 * sections need 2n+1 points. The integer part of p picks the section and the fraction is the
	 * local parameter.
	 */
	static PointF bezier(List<PointF> bezierPoints, float p) {
		int sec = (int)p;
		// At p equal to the section count, sec would point past the last section, so it steps back
		// and uses local parameter 1. For example, 5 points give 2 sections, and p 2.0 becomes sec
		// 1 at 1.0.
		if (sec == (bezierPoints.size() - 1) / 2) {
			sec--;
		}

		PointF st = bezierPoints.get(sec*2);
		PointF ct = bezierPoints.get(sec*2 + 1);
		PointF en = bezierPoints.get(sec*2 + 2);
		return bezier(st, ct, en, p - sec);
	};

	static float nearestParamOnBezier(PointF pt, PointF st, PointF ct, PointF en) {
		float lo = 0;
		float hi = 1;
		PointF lop = bezier(st, ct, en, lo);
		double lod = dist(pt, lop);
		PointF hip = bezier(st, ct, en, hi);
		double hid = dist(pt, hip);

		while (dist(lop, hip) > .5) {
			float m = (lo + hi) / 2;
			// The end farther from pt moves to the midpoint. The loop stops once the two end
			// points on the curve are within 0.5 units, and the midpoint parameter is returned.
			if (lod > hid) {
				lo = m;
				lop = bezier(st, ct, en, lo);
				lod = dist(pt, lop);
			} else {
				hi = m;
				hip = bezier(st, ct, en, hi);
				hid = dist(pt, hip);
			}
		}
		return (lo + hi) / 2;
	};
}
