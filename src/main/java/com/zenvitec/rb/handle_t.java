package com.zenvitec.rb;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Plain mutable record of one handle's Activity, points, margin, radii and bitmap, with every
 * field starting null or zero.
 */
final class handle_t
{
    public RbConstants.Activity type;
    public PointF relative;
    public float margin;
    public PointF pivot;
    public PointF offset;
    public float radius;
    public float hitRadius2;
    public PointF center;
    public Bitmap image;
}
