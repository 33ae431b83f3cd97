/*
 * Ink types for the flat pen, each with an explicit integer code; intValue returns that code, and
 * valueOf(int) maps a code back to its constant through EnumUtil.enumOf.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

// ---------------------------------------------------------------------------
/**
 * フラットペンのインクタイプ。
 */
public enum DrStFountainInkType  implements EnumUtil.UnordinalEnum {

    
    /**
     * 標準。
     */
    STANDARD(0),

    /**
     * グラデーション。
     */
    GRADATION(1),

    /**
     * 2色。
     */
    TWO_COLORS(2);
    
    public int intValue() {
        return this._value;
    }
    public static DrStFountainInkType valueOf(int value) { return EnumUtil.enumOf(value, DrStFountainInkType.class); }
    private final int _value;
    DrStFountainInkType(int value) {
        this._value = value;
    }
}
