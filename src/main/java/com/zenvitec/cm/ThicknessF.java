package com.zenvitec.cm;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 平面上の位置を表現するクラス.
 * left,top,right,bottom の4つの値で位置を表現する.
 * 
 * (left,top)は左上の座標を(right,bottom)は右下の座標を表現する.
 */
@SuppressWarnings("serial")
public class ThicknessF extends RectF {
	
	/**
	 * Inherits RectF fields. Here the four values hold per-side amounts rather than corners,
	 * despite the class comment.
	 */
	public ThicknessF() {
		super();
	}
	
	/**
	 * @param left x 座標の左端
	 * @param top y 座標の上端
	 * @param right x 座標の右端
	 * @param bottom y 座標の下端
	 */
	public ThicknessF(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

	public ThicknessF(RectF r) {
		super(r);
	}
	
	public ThicknessF(Rect r) {
		super(r);
	}
}
