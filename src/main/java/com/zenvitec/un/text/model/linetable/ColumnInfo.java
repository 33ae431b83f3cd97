/*
 * Plain holder for one column's placement in a line: origin, size and baseline, with unit and
 * combine counts that both start at 1.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.PointF;

import com.zenvitec.cm.SizeF;

public class ColumnInfo {
	public PointF origin;
	public SizeF size;
	public float baseline;
	// Columnが単位に使った文字数
	public int unitNum;
	// Columnの合成数 1= 合成しない
	public int combineColumnInfoNum;

	public ColumnInfo() {
		super();
		origin = new PointF(0.0f,0.0f);
		size = new SizeF(0.0f,0.0f);
		unitNum = 1;
		combineColumnInfoNum = 1;
	}
}
