/*
 * Declares the stroke smoothing protocol: begin at a point, feed moves, end at a point, then read
 * the built-up result or the provisional guide line, or clear.
 */
package com.zenvitec.un.draw2.library.utility.smoother;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;

public interface DrUtSmoother {
	
	public PointArray resultPoints();
	
	// 平滑化開始
	public int beginAtPoint(PointF beganPoint);
	
	// 次の点追加
	public int moveAtPoint(PointF point);

	// 終点追加
	public int endAtPoint(PointF point);

	//	クリア
	public void clear();

	// 現時点の線の補正線取得（平滑化で「引き戻し」されてしまう部分）
	public PointArray inferentialPoints();
}
