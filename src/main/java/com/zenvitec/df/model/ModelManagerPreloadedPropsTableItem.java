/*
 * Layout of one preloaded property entry: a 16-bit type index into the model type dictionary, two
 * 8-bit flag fields and a 16-bit version. The compactor treats a type index of 0xffff as no type,
 * and pairs entries with model table items by index.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelManagerPreloadedPropsTableItem extends Structured
{
	//
	static public final UInt16LEMember typeIndex;
	static public final UInt8LEMember flagsS1;
	static public final UInt8LEMember flagsV1;
    static public final UInt16LEMember version;
	static public final int SIZE;
	static
	{
		Structured.MemberBuilder b = new Structured.MemberBuilder();
		typeIndex = b.uint16LE();
		flagsS1 = b.uint8LE();
		flagsV1 = b.uint8LE();
        version = b.uint16LE();
		SIZE = b.offset();
	}
	//
	public ModelManagerPreloadedPropsTableItem(byte[] data, int startOffset)
	{
		super(data, startOffset);
	}
}
