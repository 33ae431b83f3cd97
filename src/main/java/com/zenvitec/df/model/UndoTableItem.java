/*
 * Declares a fixed layout built on a byte array and offset, with one signed 32-bit little-endian
 * member, dataModel. SIZE is the builder's offset after it.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class UndoTableItem extends Structured
{
	// ---------------------------------------
	// static
	
	public static final SInt32LEMember dataModel;
	
	public static final int SIZE;

	static
	{
		MemberBuilder builder = new MemberBuilder();

		dataModel = builder.sint32LE();
		SIZE = builder.offset();
	}

	// ---------------------------------------
	// instance
	
	public UndoTableItem(byte[] data, int offset)
	{
		super(data, offset);
	}
}
