/*
 * Pen kinds with fixed integer codes, read from the pen type model property; NONE (-1) is the
 * fallback.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrStPenType implements EnumUtil.UnordinalEnum
{
    NONE(-1),

    SIMPLE(0),
    CALLIGRAPHIC(1),
    FOUNTAIN(2),
    ARROW(3),
    ;

    private final int _value;

    DrStPenType(int value)
    {
        _value = value;
    }

    @Override
    public int intValue()
    {
        return _value;
    }
}
