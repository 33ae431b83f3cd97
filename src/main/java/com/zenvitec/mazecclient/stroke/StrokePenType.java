/*
 * Pen kinds with their 16-bit codes; code 1 has no member, so valueOf((short) 1) returns null like
 * any other unknown code.
 */
package com.zenvitec.mazecclient.stroke;

/**
 * MazecClientLib用のペンタイプの種類を表す列挙型
 */
public enum StrokePenType {
	NONE( (short) 0 ), // 未設定
	STANDARD( (short) 2 ),
	CALLIGRAPHY( (short) 3 ),
	FOUNTAIN( (short) 4 );
	
	private short value;

	private StrokePenType(short i) {
		value = i;
	}

	public short getInt16Value() {
		return value;
	}
	
	/// ペンの種類を表す整数値に対応する値を返します。なければnullです
	public static StrokePenType valueOf(short value) {
		for ( StrokePenType t : values() ) {
			if ( t.getInt16Value() == value) {
				return t;
			}
		}
		return null; // error
	}
}
