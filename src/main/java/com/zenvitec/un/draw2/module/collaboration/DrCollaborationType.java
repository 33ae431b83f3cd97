/*
 * Collaboration types with fixed int codes read through intValue, independent of ordinal; NONE is
 * -1, AD_HOC 0, PERMANENT 1.
 */
package com.zenvitec.un.draw2.module.collaboration;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrCollaborationType implements EnumUtil.UnordinalEnum
{
    NONE(-1),
    AD_HOC(0),
    PERMANENT(1);

    private final int _value;
    private DrCollaborationType(final int value) {
        _value = value;
    }

	@Override
	public int intValue() {
		return _value;
	}
}
