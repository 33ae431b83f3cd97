/*
 * Layout of one model table entry: a 64-bit position of the model's data block, then five signed
 * 32-bit indices linking it into the tree (parent, first and last child, next and previous
 * sibling). The compactor rewrites only dataPosition and leaves the links unchanged.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelTableItem extends Structured
{
    //
    static public final UInt64LEMember dataPosition;
    static public final SInt32LEMember parent;
    static public final SInt32LEMember firstChild;
    static public final SInt32LEMember lastChild;
    static public final SInt32LEMember nextSibling;
    static public final SInt32LEMember prevSibling;
    static public final int SIZE;
    static
    {
        Structured.MemberBuilder b = new Structured.MemberBuilder();
        dataPosition = b.uint64LE();
        parent = b.sint32LE();
        firstChild = b.sint32LE();
        lastChild = b.sint32LE();
        nextSibling = b.sint32LE();
        prevSibling = b.sint32LE();
        SIZE = b.offset();
    }
    
    //
    public ModelTableItem(byte[] data, int startOffset)
    {
        super(data, startOffset);
    }    
}
