/*
 * Ink types for the calligraphic pen, each with an explicit integer code; intValue returns that
 * code, and valueOf(int) maps a code back to its constant through EnumUtil.enumOf.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

// ---------------------------------------------------------------------------
/**
 * カリグラフィペンのインクタイプ。
 */
public enum DrStCalligraphicInkType  implements EnumUtil.UnordinalEnum {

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
    public static DrStCalligraphicInkType valueOf(int value) { return EnumUtil.enumOf(value, DrStCalligraphicInkType.class); }
    public final int _value;
    DrStCalligraphicInkType(int value) {
        this._value = value;
    }
};
