/*
 * Holds an ink type code and a color array. It compares inks by type and then element by element
 * over the colors, so equal inks collapse into one entry in hash sets.
 */
package com.zenvitec.mazecapi;

import java.util.Arrays;

/**
 * ストロークインク情報<br>
 * インクの色情報などを保持する 
 */    
public class StrokeInk {
	private int _inkType;
	private int[] _colors;
	
	public static final int TYPE_PLAIN       = 1;
	public static final int TYPE_GRADIATION  = 2;
	public static final int TYPE_CUBIC2SURFACE = 3;	
	
	/**
	 * @param type インクタイプ 
	 * @param colors 色情報配列<br>
	 *   length=1: 単色インク<br>
	 *   length=2: ２色グラデーションインク<br>
	 *   length=3 以上: 指定幅つきグラデーションインク<br>
	 */
	public StrokeInk(int type, int[] colors) {
		_inkType = type;
		// Cloning here means later changes to the caller's array cannot alter this ink or its hash
		// code.
		_colors = colors.clone();
	}
	
	/**
	 * インクタイプを返します
	 *
	 * @return インクタイプを返す
	 */
	public int getType() {
		return _inkType;
	}
 
	/**
	 * 色情報を返します
	 * クローンではないので、書き換え禁止です。
	 *
	 * @return 色情報の配列
	 */
	public int[] getColors() {
		return _colors;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof StrokeInk)) { return false; }
		StrokeInk pi = (StrokeInk)o;
		if (_inkType != pi._inkType) { return false; }
		int nColor = _colors.length;
		if (nColor != pi._colors.length) { return false; }
		for (int i = 0; i < nColor; i++) {
			if (_colors[i] != pi._colors[i]) { return false; }
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h0 = _inkType;
		int h1 = Arrays.hashCode(_colors);
		// XORs the type code with the content hash of the colors, so two inks with the same type
		// and equal color arrays get the same value, matching equals.
		return h0 ^ h1;
	}
}
