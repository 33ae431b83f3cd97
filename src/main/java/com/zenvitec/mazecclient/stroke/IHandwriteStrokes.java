/*
 * A serializable, iterable collection of HandwriteStroke objects with indexed access, combined
 * bounds, top and base lines, and a call that applies a style to its strokes under overwrite
 * flags.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.RectF;

import com.zenvitec.cm.ISerializable;

import java.util.EnumSet;

public interface IHandwriteStrokes extends ISerializable,Iterable<HandwriteStroke> {

    RectF getBounds();

    int getCountOfStroke();

    /** 手書きストロークの中から指定indexのストロークを取得し interface IHandwriteStroke を返します. */
    IHandwriteStroke getStrokeAt(int index);
    
    void applyStyle(IStrokeStyle style, EnumSet<StrokeStyleOverwriteFlag> flags);
    
    float getTopLine();
    float getBaseLine();
}
