/*
 * Copies PointF coordinates: PointF returns a new object, while both set overloads overwrite dst
 * in place.
 */
package com.zenvitec.cm;

import android.graphics.PointF;

public class PointUtils {
	
	/** コピーを作る. */
	public static PointF PointF(PointF src) {
		return new PointF(src.x, src.y);
	}
	
	public static void set(PointF dst, PointF src) {
		dst.x = src.x;
		dst.y = src.y;
	}
	
	public static void set(PointF dst, float x, float y) {
		dst.x = x;
		dst.y = y;
	}
}
