/*
 * Supplies the fixed colors for selection and editing overlays. Each item has separate R, G and B
 * getters and an alpha getter. Its color method combines the channels at full opacity. The ARGB
 * variants, where present, fold the alpha in by scaling it to 0–255.
 */
package com.zenvitec.cm;

import android.graphics.Color;

/**
 * ユーティリティクラス（ＵＩの色など）
 */
public class UIUtils
{
	/**
	 * This ignores lassoLineAlpha. The lasso has no ARGB variant, so any translucency must come
	 * from applying the alpha separately.
	 */
	public static int lassoLineColor() {
		return Color.argb(255, lassoLineColorR(),lassoLineColorG(),lassoLineColorB()); 
	}
	/**
	 * The lasso line uses the same RGB as the rubber-band frame line.
	 */
	public static int lassoLineColorR() { return 122; }		// 投げ縄(Lasso)
	public static int lassoLineColorG() { return 207; }
	public static int lassoLineColorB() { return 235; }
	public static double lassoLineAlpha() {	return .8; }
	
	public static int lassoFillColor() {
		return Color.argb(255, lassoFillColorR(),lassoFillColorG(),lassoFillColorB());		
	}
	public static int lassoFillColorR() { return 0xdd; }
	public static int lassoFillColorG() { return 0xf7; }
	public static int lassoFillColorB() { return 0xff; }
	
	/**
	 * The float literal .5f widens to exactly 0.5 as a double.
	 */
	public static double lassoFillAlpha() { return .5f; }

	public static int rubberBandFrameLineColor() { 
		return Color.argb(255, rubberBandFrameLineColorR(),rubberBandFrameLineColorG(),rubberBandFrameLineColorB());
	}
	public static int rubberBandFrameLineColorR() {	return 122; }		// 枠線
	public static int rubberBandFrameLineColorG() {	return 207; }
	public static int rubberBandFrameLineColorB() {	return 235; }
	public static double rubberBandFrameLineAlpha() { return .8; }
	
	public static int rubberBandFrameLineColorARGB() {
		// 0.8 × 255 = 204, so the result is 204 alpha over RGB 122, 207, 235.
		return Color.argb((int)Math.round(rubberBandFrameLineAlpha()*255), rubberBandFrameLineColorR(), rubberBandFrameLineColorG(), rubberBandFrameLineColorB());
	}
	
	public static int groupFrameLineColor() {
		return Color.argb(255, groupFrameLineColorR(),groupFrameLineColorG(),groupFrameLineColorB());				
	}
	public static int groupFrameLineColorR() { return 0x0A; }		// グループ
	public static int groupFrameLineColorG() { return 0xA4; }
	public static int groupFrameLineColorB() { return 0xF4; }
	public static double groupFrameLineAlpha() { return .8; }
	
	public static int groupFrameLineColorARGB() {
		// With 0.8 alpha this gives alpha 204 over RGB 0x0A, 0xA4, 0xF4.
		return Color.argb((int)Math.round(groupFrameLineAlpha()*255), groupFrameLineColorR(), groupFrameLineColorG(), groupFrameLineColorB());
	}
		
	
	/* Unit Frame */
	
	public static int unitFrameLineColor() { 
		return Color.argb(255, unitFrameLineColorR(),unitFrameLineColorG(),unitFrameLineColorB());		
	}
	public static int unitFrameLineColorR() { return 0x3D; }		// 単位選択枠線
	public static int unitFrameLineColorG() { return 0xB2; }
	public static int unitFrameLineColorB() { return 0xCB; }
	public static double unitFrameLineAlpha() { return .8;  }
	
	public static int unitFrameLineColorARGB() {
		return Color.argb((int)Math.round(unitFrameLineAlpha()*255), unitFrameLineColorR(), unitFrameLineColorG(), unitFrameLineColorB());
	}
	
	public static int unitFrameFillColor() { 
		return Color.argb(255, unitFrameFillColorR(),unitFrameFillColorG(),unitFrameFillColorB());				
	}
	public static int unitFrameFillColorR() { return 0xFF; }		// 単位枠
	public static int unitFrameFillColorG() { return 0; }
	public static int unitFrameFillColorB() { return 0x0; }
	public static double unitFrameFillAlpha() { return .08; }
	
	public static int unitFrameFillColorARGB() {
		// 0.08 × 255 = 20.4 rounds to 20, so the red fill is nearly transparent.
		return Color.argb((int)Math.round(unitFrameFillAlpha()*255), unitFrameFillColorR(), unitFrameFillColorG(), unitFrameFillColorB());				
	}
	
	/* Unit Frame End */
			
	public static int eraserLineColor() {
		// The eraser has no ARGB variant, so its 0.8 alpha has to be applied by the caller.
		return Color.argb(255, eraserLineColorR(),eraserLineColorG(),eraserLineColorB());		
	}
	public static int eraserLineColorR() { return 0xBB; }
	public static int eraserLineColorG() { return 0xBB; }
	public static int eraserLineColorB() { return 0xC4; }
	public static double eraserLineAlpha() {return .8; }
	
}
