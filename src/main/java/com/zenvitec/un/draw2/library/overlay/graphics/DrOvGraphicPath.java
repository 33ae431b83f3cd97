/*
 * Holds a path and an unscaled pen style, and redraws the path into its sprite on each update with
 * a copy of the style scaled by the current scale.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

class DrOvGraphicPath extends DrOvGraphicObject
{
    Path m_path;
    DrStSimplePenStyle m_style;

    DrOvGraphicPath(final Path path, final DrStSimplePenStyle style)
    {
        m_path = path;
        m_style = style;
    }
    
    void resetPath(final Path path, final DrStSimplePenStyle style)
    {
        m_path = path;
        // Unlike the constructor, this goes through setStyle, so overrides of setStyle see the new
        // style.
        setStyle(style);
    }
    
    @Override
    void setScale(final float scale)
    {
        super.setScale(scale);
    }
    
    DrStSimplePenStyle style()
    {
        return m_style;
    }
    void setStyle(final DrStSimplePenStyle style)
    {
        m_style = style;
    }
    
    @Override
    void update()
    {
        drawInContext(m_sprite.getGraphics());
    }

    void drawInContext(final Graphics ctx)
    {
        // Clearing first makes each update replace the earlier drawing; the style is cloned with
        // the scale so the stored m_style remains unscaled.
        ctx.clear();
        ((DrStSimplePenStyle)m_style.cloneWithScale(m_scale, null)).applyTo(ctx);
        ctx.drawBezierPath(m_path);
    }
}
