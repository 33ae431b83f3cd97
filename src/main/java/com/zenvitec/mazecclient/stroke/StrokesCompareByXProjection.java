/*
 * Orders HandwriteStrokes by the left edge of their inner bounds, then by the right edge; a tie on
 * both edges returns 0.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.RectF;

import java.util.Comparator;

/**
 * ストロークリストを内側境界のX軸投影範囲（左端、次に右端）で並べるためのコンパレータ
 */
class StrokesCompareByXProjection implements Comparator<HandwriteStrokes> {
	@Override
	public int compare(HandwriteStrokes o1, HandwriteStrokes o2) {
		RectF ib1 = o1.getInnerBounds();
		RectF ib2 = o2.getInnerBounds();
		
		int result = 0;

		if (ib1.left < ib2.left) { 
			result = -1; 
		} else if (ib2.left < ib1.left) {
			result = 1;
		} else if (ib1.right < ib2.right) {
			result = -1;
		} else if (ib2.right < ib1.right) {
			result = 1;
		}
		
		return result;
	}
}
