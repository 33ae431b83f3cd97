/*
 * Layout of a header with a single little-endian 64-bit member, the model type dictionary
 * position; SIZE is the builder's offset after that member.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelManagerPreloadedPropsTableHeaderV1 extends Structured
{
	//
	static public final UInt64LEMember modelTypeDicPosition;
	static public final int SIZE;
	static
	{
		Structured.MemberBuilder b = new Structured.MemberBuilder();
		modelTypeDicPosition = b.uint64LE();
		SIZE = b.offset();
	}
	//
	public ModelManagerPreloadedPropsTableHeaderV1(byte[] data, int startOffset)
	{
		super(data, startOffset);
	}
}
