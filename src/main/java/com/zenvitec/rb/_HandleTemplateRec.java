/*
 * Pairs a handle Activity with a relative position and an offset. The constructor keeps the given
 * PointF references without copying them.
 */
package com.zenvitec.rb;

import android.graphics.PointF;

// ****************************************************************
//
// _HandleTemplateRec
//
// ================================================================
final class _HandleTemplateRec
{
    //--------
    public PointF relativePosition;
    public PointF offset;
    public RbConstants.Activity type;

    //--------
    public _HandleTemplateRec(RbConstants.Activity  type_, PointF   rel_, PointF   offset_)
    {
        type             = type_;
        relativePosition = rel_;
        offset           = offset_;
    }
}
