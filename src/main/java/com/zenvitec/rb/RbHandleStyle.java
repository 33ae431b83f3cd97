/*
 * Per-handle-kind table of bitmap, pivot and hit radius, indexed by HandleType ordinal. The
 * constructor sizes each array to HandleType.count(), sets every radius to 10 and leaves images
 * and centers null.
 */
package com.zenvitec.rb;

import android.graphics.Bitmap;
import android.graphics.PointF;

// ****************************************************************
//
// RbHandleStyle
//
// ================================================================
public class RbHandleStyle
{
    /**
     * Each getter returns the internal array itself, so changes made by callers change this style.
     */
    public Bitmap[] images()   { return _images; }
    public PointF[] center()  { return _center; }
    public float[]  radius()  { return _radius; }

    //--------
    private Bitmap[] _images;
    private PointF[]  _center;
    private float[]   _radius;

    //--------
    public RbHandleStyle()
    {
        int count = RbConstants.HandleType.count();

        _images = new Bitmap[count];
        _center = new PointF[count];
        _radius = new float[count];

        for(int i = 0; i < count; i++){
            _radius[i] = 10f;
        }
    }
    //--------
    public void setImage( Bitmap image_, RbConstants.Activity type_, PointF pivot_, float hitRadius_ )
    {
        for(int i = 0; i < RbConstants.HandleType.count(); i++){
            if(0 != (type_.toValule() & (1<<i))){
                _images[i] = image_;
                _center[i] = pivot_;
                _radius[i] = hitRadius_;
            }
        }
    }
};
