/*
 * Lists the kinds of direction, each with a fixed integer code that intValue returns instead of
 * the ordinal, so NONE is -1 and the rest run from 0 to 15.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Defines types of direction.
 */
public enum DrDirectionType implements EnumUtil.UnordinalEnum {

    NONE(-1),
    ADD_REMOVE(0),
    GROUP(1),
    SELECT(2),
    DESELECT(3),
    TRANSLATE(4),
    RESIZE(5),
    SCALE(6),
    ROTATE(7),
    SET_VARIATION(8),
    SET_EXTRA_HANDLE_VARIATION(9),
    ERASE(10),
    CHANGE_STYLE(11),
    CHANGE_ORDER(12),
    APPLY_VARIATION(13),
    EDIT_EXTRA_HANDLE(14),
    SET_CONTENT_PROPERTIES(15);

    /**
     * Because the codes are explicit, reordering the constants leaves intValue unchanged.
     */
    private final int _value;
    DrDirectionType(int val) { _value = val; }
    public int intValue() { return _value; }
};
