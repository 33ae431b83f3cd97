/*
 * One recorded drawing command that Graphics paints, culls by bounds, hit-tests and clones when
 * copying.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

public interface GraphicsInstruction
{
    void paint(Context ctx);
    RectF getBounds();
    boolean containsPoint(PointF p);
    GraphicsInstruction clone();
}
