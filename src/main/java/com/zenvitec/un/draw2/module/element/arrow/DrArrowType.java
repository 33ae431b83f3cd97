package com.zenvitec.un.draw2.module.element.arrow;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * 矢印の型です。
 */
public enum DrArrowType implements EnumUtil.UnordinalEnum
{
    /**
     * The values are fixed integers read through intValue(), not the ordinal, so reordering the
     * constants does not change what is stored; only NONE and UNKNOWN are negative.
     */
    UNKNOWN (-2),	// 不明
    NONE    (-1),	// 無し
    LINE    (0),	// 線矢
    ;

    private final int _value;

    private DrArrowType(int value)
    {
        this._value = value;
    }

    @Override
    public int intValue() {
        return _value;
    }
}
