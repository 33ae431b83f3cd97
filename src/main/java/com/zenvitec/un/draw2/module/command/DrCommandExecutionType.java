/*
 * Lists the command execution modes, each with its own integer code from intValue rather than its
 * ordinal.
 */
package com.zenvitec.un.draw2.module.command;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrCommandExecutionType implements EnumUtil.UnordinalEnum
{
	/**
	 * Codes run from -1 for NONE to 4 for REDO, so each code is one less than its ordinal; NORMAL,
	 * for example, has ordinal 1 and code 0.
	 */
	NONE(-1),
	NORMAL(0),
	REVERSE(1),
	REGISTER(2),
	UNDO(3),
	REDO(4);

	private final int _value;

	private DrCommandExecutionType(int value)
	{
		_value = value;
	}

	public int intValue()
	{
		return _value;
	}
}
