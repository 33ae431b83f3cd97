/*
 * Layout of the model table's leading header, two signed 32-bit indices for the tree root and the
 * boneyard top. Model table items follow right after SIZE bytes, as the compactor assumes.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelTableHeader extends Structured
{
    //
    static public final SInt32LEMember treeRootIndex;
    static public final SInt32LEMember boneyardTopIndex;
    static public final int SIZE;
    static
    {
        Structured.MemberBuilder b = new Structured.MemberBuilder();
        treeRootIndex = b.sint32LE();
        boneyardTopIndex = b.sint32LE();
        SIZE = b.offset();
    }
    
    //
    public ModelTableHeader(byte[] data, int startOffset)
    {
        super(data, startOffset);
    }
}
