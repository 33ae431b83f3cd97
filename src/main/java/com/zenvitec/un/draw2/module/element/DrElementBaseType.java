/*
 * Base geometry kinds for an element: none, points or rect. Each carries its own int code through
 * intValue, and NONE has code -1.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * 要素ベースタイプ
 */
public enum DrElementBaseType implements EnumUtil.UnordinalEnum {
    // メンバ
    NONE(-1),
    POINTS(0),
    RECT(1);

    // メンバ変数
    private final int _value;

    // コンストラクタ
    DrElementBaseType(final int s){ _value = s; }

    // UnordinalEnum(public)
    @Override public int intValue() { return _value; }
}
