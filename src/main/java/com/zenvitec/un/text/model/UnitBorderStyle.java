/*
 * Lists unit border styles with their integer codes. valueOf(int) returns null for an unused code
 * such as 8. _plusBonyari is a mutable field on the enum constant itself, so a change to it is
 * seen by every user of that constant.
 */
package com.zenvitec.un.text.model;

/**
 * 囲み線の描画様式を示す値を保持する列挙型です。
 */
public enum UnitBorderStyle {
	/** 枠線なし */
	None(0),
	Style1(1),
	Style2(2),
	Style3(3),
	Style4(4),
	Style5(5),
	Style6(6),
	Style7(7),
	StyleBonyari(1000);
	
	private int value;
	private UnitBorderStyle(int type) {
        this.value = type;
    }
	
	public int getIntValue() {
        return value;
    }
	
	/**
	 * 指定された整数値に対応する値を返します。
	 * 
	 * @param value 整数値
	 * @return 対応する値
	 */
	public static UnitBorderStyle valueOf(int value) {
		UnitBorderStyle bs = null;
		for (UnitBorderStyle r : UnitBorderStyle.values()) {
			if (r.getIntValue() == value) {
				bs = r;
			}
		}
		return bs;
	}

	/** ぼんやり表示を加えるかどうか */
	public boolean _plusBonyari = false;
	
}
