/*
 * Collaboration targets, each carrying a fixed int from intValue that does not depend on
 * declaration order; NONE is -1.
 */
package com.zenvitec.un.draw2.module.collaboration;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrCollaborationTarget implements EnumUtil.UnordinalEnum
{
    NONE(-1),
    OTHERS(0),
    EVERYONE(1);

    private final int _value;
    private DrCollaborationTarget(final int value) {
        _value = value;
    }

	@Override
	public int intValue() {
		return _value;
	}
}
