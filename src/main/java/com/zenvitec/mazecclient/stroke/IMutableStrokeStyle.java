/*
 * Adds setters to IStrokeStyle for ink, pen type, color, width ratio, dash pattern, calligraphy
 * angle, rate and paint mode, and fountain properties. It also adds applyProperties, which takes
 * values from another style as chosen by overwrite flags.
 */
package com.zenvitec.mazecclient.stroke;

import java.util.EnumSet;
import java.util.List;

public interface IMutableStrokeStyle extends IStrokeStyle {
	/// stroke-ink.
	void setInk(IStrokeInk ink);
	
	/// ペンタイプ.
	void setPenType(StrokePenType value);

	/// インク色.
	void setLineColor(int value);

	/// LineWidthRatio.
	void setLineWidthRatio(float value);


	/// LineDash.
	void setLineDash(List<Float> value);



	/// キャリグラフィのインク傾斜角.
	void setCalliAngle(float value);

	/// キャリグラフィrate.
	void setCalliRate(float value);

    void setCalliPaintType(CalligraphyPaintType value);



	/// FountainProperties.
    void setFountainProperties(IFountainProperties value);
    
    /// 参照先から書き換え
    void applyProperties(IStrokeStyle other, EnumSet<StrokeStyleOverwriteFlag> overwriteFlags);
}
