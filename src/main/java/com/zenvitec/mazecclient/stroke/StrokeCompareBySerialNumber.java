/*
 * Orders strokes by ascending serial number, comparing the long values directly instead of
 * subtracting them, so large serial numbers cannot overflow the int result.
 */
package com.zenvitec.mazecclient.stroke;

import java.util.Comparator;

/**
 * ストロークをシリアルナンバーで比較するためのコンパレータです
 * シリアルナンバーの大小に従って、-1, 0, 1を返します
 */
class StrokeCompareBySerialNumber implements Comparator<HandwriteStroke> {
	@Override
	public int compare(HandwriteStroke lhs, HandwriteStroke rhs) {
		long snL = lhs.getSerialNumber();
		long snR = rhs.getSerialNumber();
		return snL < snR ? -1 : ( snR < snL ? 1 : 0 );
	}
}
