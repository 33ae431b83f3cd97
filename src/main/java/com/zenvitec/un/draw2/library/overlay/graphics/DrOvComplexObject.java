/*
 * Groups several graphic objects under one sprite, so that alpha, scale and update apply to all of
 * them together, with each child's sprite attached as a child of the group sprite.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import java.util.ArrayList;

class DrOvComplexObject extends DrOvGraphicObject
{
    private final ArrayList<DrOvGraphicObject> m_objects = new ArrayList<DrOvGraphicObject>();
    
    float alpha()
    {
        return m_sprite.getAlpha();
    } 
    void setAlpha(final float alpha)
    {
        m_sprite.setAlpha(alpha);
    }
    
    void addObject(final DrOvGraphicObject object)
    {
        // A new child takes the group's current scale before being attached, so it draws at the
        // same scale as its siblings.
        object.setScale(m_scale);
        m_objects.add(object);
        m_sprite.addChild(object.sprite());
    }
    
    void clear()
    {
        m_sprite.removeChildren();
        m_objects.clear();
    }
    
    @Override
    void setScale(final float scale)
    {
        super.setScale(scale);
        for (DrOvGraphicObject i : m_objects)
            i.setScale(scale);
    }
    
    @Override
    void update()
    {
        for (DrOvGraphicObject i : m_objects)
            i.update();
    }
}
