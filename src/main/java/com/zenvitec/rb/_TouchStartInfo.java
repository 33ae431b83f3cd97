/*
 * Snapshot of rubber-band state taken at touch-down: rectangle, outset, position, angle,
 * aspect-ratio flag and scale limits. The constructor allocates every object field, so none of
 * them is null after construction, while x, y and angle start at zero and keepAspectRatio starts
 * false.
 */
package com.zenvitec.rb;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;

// ****************************************************************
//
// _TouchStartInfo
//
// ================================================================
final class _TouchStartInfo
{
    //--------
    public RectEx rect;             // TouchDown 時点での frame 座標系の矩形
    public Insets   outset;           // TouchDown 時点での outset
    public float     x;               // TouchDown 時点での座標
    public float     y;
    public float     angle;           // TouchDown 時点での角度
    public boolean   keepAspectRatio; // TouchDown 時点での縦横比の維持モードか
    public PointF  minScale;        // 最小拡大率
    public PointF  maxScale;        // 最大拡大率

    //--------
    public _TouchStartInfo()
    {
        rect = new RectEx();
        outset = new Insets();
        minScale = new PointF();
        maxScale = new PointF();
    }
}
