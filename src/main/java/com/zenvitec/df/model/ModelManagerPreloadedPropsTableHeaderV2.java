/*
 * Layout of two little-endian 64-bit positions, the model type dictionary and the version info;
 * the compactor reads this header from the start of a version 1 or 2 preloaded property table.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelManagerPreloadedPropsTableHeaderV2 extends Structured
{
	//
	static public final UInt64LEMember modelTypeDicPosition;
	static public final UInt64LEMember versionInfoPosition;
	static public final int SIZE;
	static
	{
		Structured.MemberBuilder b = new Structured.MemberBuilder();
		modelTypeDicPosition = b.uint64LE();
		versionInfoPosition = b.uint64LE();
		SIZE = b.offset();
	}
	//
	public ModelManagerPreloadedPropsTableHeaderV2(byte[] data, int startOffset)
	{
		super(data, startOffset);
	}
}
