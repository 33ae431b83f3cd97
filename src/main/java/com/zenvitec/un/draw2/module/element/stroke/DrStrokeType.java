/*
 * Lists the kinds of stroke body, each with a fixed integer code returned by intValue. Codes do
 * not follow declaration order: NONE is -1 and SIMPLE is 0.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * ストロークの実体のタイプリスト
 * @enum DrStrokeType
 */
public enum DrStrokeType implements EnumUtil.UnordinalEnum {
    /**
     * ストローク無し
     */
    NONE                        (-1),
    /**
     * 通常のストローク
     */
    SIMPLE                      (0),
    REDUCED                     (1),
    /**
     * カリグラフィックペン タイプ
     */
    CALLIGRAPHIC                (2),
    FOUNTAIN                    (3),
    ;

    /**
     * Set once per constant and returned unchanged by intValue.
     */
    private final int _value;

    private DrStrokeType(int value) {
        _value = value;
    }

    @Override
    public int intValue() {
        return _value;
    }
}
