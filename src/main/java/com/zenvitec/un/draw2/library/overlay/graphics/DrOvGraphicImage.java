/*
 * Draws one bitmap into its sprite, centered on a region's midpoint with the region's rotation and
 * alpha. Negative region sizes are turned into a mirror flip on the sprite, so the bitmap is
 * always drawn into a rectangle of positive size.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

class DrOvGraphicImage extends DrOvGraphicObject
{
    public DrOvGraphicImage(final Bitmap image, final float alpha, final RectEx region, final float angle)
    {
        resetImage(image, alpha, region, angle);
    }

    /**
     * The sprite's graphics are cleared first, so each call replaces the earlier image rather than
     * adding to it.
     */
    public void resetImage(final Bitmap image, final float alpha, final RectEx region, final float angle)
    {
        m_sprite.setAlpha(alpha);
        
        Graphics ctx = m_sprite.getGraphics();
        ctx.clear();
        {
            float w = region.width;
            float h = region.height;
            
            float w_2 = w / 2;
            // A negative width mirrors the sprite instead, e.g. width -8 gives scaleX -1 and w_2
            // 4, so the destination runs from -4 to 4.
            if (w_2 > 0)
                m_sprite.setScaleX(1);
            else {
                m_sprite.setScaleX(-1);
                w_2 = -w_2;
            }
            
            float h_2 = h / 2;
            if (h_2 > 0)
                m_sprite.setScaleY(1);
            else {
                m_sprite.setScaleY(-1);
                h_2 = -h_2;
            }
            
            m_sprite.setX(IOSUtil.CGRectGetMidX(region));
            m_sprite.setY(IOSUtil.CGRectGetMidY(region));
            m_sprite.setRotation(angle);
            
            // The bitmap is drawn centered at the sprite's origin so that the sprite's position
            // and rotation act about the region's center.
            RectF destination = new RectF(-w_2, -h_2, w_2, h_2);
            
            ctx.drawImage(image, null, destination);
        }
    }
}
