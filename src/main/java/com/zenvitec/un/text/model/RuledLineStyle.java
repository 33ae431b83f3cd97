/*
 * Lists ruled-line styles, each with an integer code from 0 for None up to 10.
 */
package com.zenvitec.un.text.model;

/**
 * 罫線の描画様式をあらわす値を保持するクラスです。
 */
public enum RuledLineStyle {
	/** 罫線を描画しない場合 */
	None(0),
	L10(1),
	L11(2),
	L12(3),
	L13(4),
	L14(5),
	L15(6),
	L16(7),
	L17(8),
	L20(9),
	L22(10);
	
	private int value;
	private RuledLineStyle(int value) {
        this.value = value;
    }
	
	public int getIntValue() {
        return value;
    }
	
	/**
	 * Overloads the built-in valueOf(String) by scanning every constant, and returns null for an
	 * unused code such as 11.
	 */
	public static RuledLineStyle valueOf(int value) {
		RuledLineStyle rls = null;
		for (RuledLineStyle r : RuledLineStyle.values()) {
			if (r.getIntValue() == value) {
				rls = r;
			}

		}
		return rls;
	}
	
}
