/*
 * Ink kinds, each with the 16-bit code used when an ink is archived; valueOf(short) scans values()
 * linearly and returns null for an unknown code, overloading Enum.valueOf(String).
 */
package com.zenvitec.mazecclient.stroke;

/**
 * MazecClientLib用のインクの種類を表す列挙型
 */
public enum StrokeInkType {
	NONE( (short) 0 ),					// 未設定
	PLAIN( (short) 1 ), 				// 平坦
	GRADIATION( (short) 2 ),    		// ２色グラデーション
	CUBIC2SURFACE( (short) 3 );   		// キュービック
	
	private short value;

	private StrokeInkType(short i) {
		value = i;
	}

	public short getInt16Value() {
		return value;
	}
	
	/// インクの種類を表す整数値に対応する値を返します。なければnullです
	public static StrokeInkType valueOf(short value) {
		for ( StrokeInkType t : values() ) {
			if ( t.getInt16Value() == value) {
				return t;
			}
		}
		return null; // error
	}
}
