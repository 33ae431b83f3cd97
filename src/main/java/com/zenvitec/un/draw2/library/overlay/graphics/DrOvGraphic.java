/*
 * Helpers for placing unit-square shapes into a rotated frame.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

class DrOvGraphic
{
    final static RectF UnitSquare = new RectF(-0.5f, -0.5f, 0.5f, 0.5f);
    
    static Matrix FrameTransform(final RectEx frame, final float angle)
    {
        Matrix t = new Matrix();
        // The pre-operations apply scale, then rotation (radians turned into degrees), then
        // translation: a 10×4 frame centered at (20,30) with angle 0 maps the corner (0.5,0.5) to
        // (25,32).
        t.setTranslate(IOSUtil.CGRectGetMidX(frame), IOSUtil.CGRectGetMidY(frame));
        t.preRotate((float)Math.toDegrees(angle));
        t.preScale(frame.width, frame.height);
        return t;
    }
}
