/*
 * Declares a fixed layout built on a byte array and offset, with one signed 32-bit little-endian
 * member, currentUndoIndex. SIZE is the builder's offset after that member.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class UndoTableHeader extends Structured
{
	// ---------------------------------------
	// static
	
	public static final SInt32LEMember currentUndoIndex;

	public static final int SIZE;

	static
	{
		MemberBuilder builder = new MemberBuilder();

		currentUndoIndex = builder.sint32LE();
		SIZE = builder.offset();
	}

	// ---------------------------------------
	// instance
	
	public UndoTableHeader(byte[] data, int offset)
	{
		super(data, offset);
	}
}
