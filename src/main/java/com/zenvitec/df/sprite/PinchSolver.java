package com.zenvitec.df.sprite;

import android.graphics.PointF;

/**
 * Represents a scaling/translating solver for a pair of pinch events.
 *<p>
 * PinchSolver analyzes a pair of pinch events and figures out
 * a transformation parameters for the hierarchy of display object.
 */
abstract class PinchSolver {

	static class ScaleTranslate {
		public float scale;
		public float tx;
		public float ty;
	}

	/**
	 * The singleton is created lazily without a lock, so two threads could each build one. Both
	 * instances carry no state.
	 */
	private static PinchSolver singleton;

	static PinchSolver getInstance()
	{
		if( singleton == null )
		{
			singleton = new NaivePinchSolver();
		}
		return singleton;
	}

	abstract void solve(ScaleTranslate out, PointF pa, PointF pb, PointF ppa, PointF ppb, ScaleTranslate prevst);

	/**
	 * Detects the multiple touch is pinching or not
	 * based on vector analyzing.
	 *
	 * @param pa a pnit a
	 * @param pb an another pnit b
	 * @param ppa previous point a
	 * @param ppb previous point b
	 * @return A negative value if the pair of touches is pinching,
	 * otherwise a postive value.
	 */
	float detect(PointF pa, PointF pb, PointF ppa, PointF ppb)
	{
		float dd;

		float vax = pa.x - ppa.x;
		float vay = pa.y - ppa.y;
		float vbx = pb.x - ppb.x;
		float vby = pb.y - ppb.y;

		float len_a = (float)Math.sqrt((vax * vax) + (vay * vay));
		float len_b = (float)Math.sqrt((vbx * vbx) + (vby * vby));

		// When either touch did not move, the result is -1, which counts as a pinch.
		if( len_a == 0 || len_b == 0 )
			dd = -1;
		else
		{
			float ux = vax / len_a;
			float uy = vay / len_a;
			float vx = vbx / len_b;
			float vy = vby / len_b;

			// This is the cosine of the angle between the two movement vectors, ranging from -1 to
			// 1. Opposite motions give about -1, which means a pinch, and parallel motions give 1.
			dd = ux * vx + uy * vy;
		}
		return dd;
	}

	/**
	 * Represents an naive pinch solver.
	 */
	static class NaivePinchSolver extends PinchSolver {

		@Override
		void solve(ScaleTranslate out, PointF pa, PointF pb, PointF ppa, PointF ppb, ScaleTranslate prevst)
		{

			// scaling
			float dx = pa.x - pb.x;
			float dy = pa.y - pb.y;
			float len = (float)Math.sqrt((dx * dx) + (dy * dy));

			float pdx = ppa.x - ppb.x;
			float pdy = ppa.y - ppb.y;
			float plen = (float)Math.sqrt((pdx * pdx) + (pdy * pdy));

			// This is the ratio of the new finger distance to the old one. For example, 200/100
			// gives k=2. If plen is 0, the result is Infinity or NaN.
			float k = len / plen;

			out.scale = prevst.scale * k;
			
			// translating
			float mx = (pa.x + pb.x) / 2;
			float my = (pa.y + pb.y) / 2;

			// The midpoint between the fingers is kept fixed on screen. With mx=100, prev tx=0 and
			// k=2, tx becomes -100.
			out.tx = mx - ( (mx-prevst.tx)*k );
			out.ty = my - ( (my-prevst.ty)*k );

		}
	}
}
