/*
 * Base for overlay graphics, each owning one sprite for visibility and an optional drop shadow.
 * Shadow offset and blur are stored in unscaled units and multiplied by the current scale whenever
 * the shadow or the scale is set; subclasses extend setScale and update to redraw their content.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.PointF;

import com.zenvitec.df.sprite.DropShadow;
import com.zenvitec.df.sprite.Sprite;

abstract class DrOvGraphicObject
{
    float m_offsetX;
    float m_offsetY;
    /**
     * Starts at 0, so shadow offset and blur stay at 0 until setScale gives a scale.
     */
    float m_scale = 0.0f;
    float m_blur;
    final Sprite m_sprite = new Sprite();
    
    boolean visible()
    {
        return m_sprite.isVisible();
    } 
    void setVisible(final boolean visible)
    {
        m_sprite.setVisible(visible);
    }
    
    float scale()
    {
        return m_scale;
    }
    void setScale(final float scale)
    {
        m_scale = scale;
        final DropShadow ds = m_sprite.getDropShadow();
        // Only an existing shadow is rescaled; with none set, the stored offset and blur wait for
        // setShadowColor.
        if (ds != null) {
        	ds.x = m_offsetX * m_scale;
        	ds.y = m_offsetY * m_scale;
        	ds.blur = m_blur * m_scale;
        }
    }
    
    void setShadowColor(final Integer color, final float alpha, final PointF offset, final float blur)
    {
    	// A null color removes the shadow; otherwise offset and blur are saved unscaled so later
    	// setScale calls can rescale them, e.g. offset x 2 at scale 3 gives ds.x 6.
    	if (color != null) {
        	m_offsetX = offset.x;
        	m_offsetY = offset.y;
        	m_blur = blur;
    		DropShadow ds = new DropShadow();
    		ds.color = color;
    		ds.alpha = alpha;
    		ds.x = m_offsetX * m_scale;
    		ds.y = m_offsetY * m_scale;
    		ds.blur = m_blur * m_scale;
    		m_sprite.setDropShadow(ds);
    	}
    	else {
    	    m_sprite.setDropShadow(null);
    	}
    }
    
    Sprite sprite()
    {
        return m_sprite;
    }
    
    void update()
    {
    }
}
