/*
 * Kinds of edit held by the edit context. Each carries its own int code through intValue, separate
 * from the ordinal, and NONE has code -1.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * 編集タイプ
 */
public enum DrEditType implements EnumUtil.UnordinalEnum {
    NONE(-1),
    TRANSLATE(0),
    RESIZE(1),
    SCALE(2),
    ROTATE(3),
    EDIT_EXTRA_HANDLE(4);

    // メンバ変数
    private final int _value;

    // コンストラクタ
    DrEditType(final int s) { _value = s; }

    // UnordinalEnum(public)
    @Override public int intValue() { return _value; }
}
