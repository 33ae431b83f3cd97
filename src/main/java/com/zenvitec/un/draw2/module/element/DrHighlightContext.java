/*
 * Holds the state of one highlight operation: which DrHighlightProcess step is running, the
 * overlay layer and edit context it works with, and a snapshot sprite with the accumulated
 * rectangle it covers. The bounds start as IOSUtil.CGRectNull and grow through addSnapShotBounds
 * until cleared, and destroy returns every field to the state the constructor leaves.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

public class DrHighlightContext
{
    private DrHighlightProcess m_process;
    private DrOvGraphicsLayer m_layer;
    private DrEditContext m_editContext;
    
    private Sprite m_snapShot;
    /**
     * This field is final and returned directly by snapShotBounds(), so callers hold the live
     * rectangle that later unions and clears change.
     */
    private final RectEx m_snapShotBounds = new RectEx();

    public DrHighlightContext()
    {
        this.setProcess(DrHighlightProcess.NONE);
        this.m_snapShotBounds.set(IOSUtil.CGRectNull);
    }

    public DrHighlightProcess process()
    {
        return this.m_process;
    }

    public void setProcess(DrHighlightProcess process)
    {
        this.m_process = process;
    }

    public DrOvGraphicsLayer layer()
    {
        return this.m_layer;
    }

    public void setLayer(DrOvGraphicsLayer layer)
    {
        this.m_layer = layer;
    }

    public DrEditContext editContext()
    {
        return this.m_editContext;
    }

    public void setEditContext(DrEditContext editContext)
    {
        this.m_editContext = editContext;
    }

    public Sprite snapShot()
    {
        return this.m_snapShot;
    }

    public void setSnapShot(Sprite snapShot)
    {
        this.m_snapShot = snapShot;
    }

    public RectEx snapShotBounds()
    {
        return this.m_snapShotBounds;
    }

    public void addSnapShotBounds(RectEx rect)
    {
        // Unions rect into the stored bounds, writing the result back into the same object.
        IOSUtil.CGRectUnion(this.m_snapShotBounds, rect, this.m_snapShotBounds);
    }
    
    public void clearSnapShotBounds()
    {
        this.m_snapShotBounds.set(IOSUtil.CGRectNull);
    }
    
    public void destroy()
    {
        this.setProcess(DrHighlightProcess.NONE);
        this.setLayer(null);
        this.setEditContext(null);
        this.setSnapShot(null);
        this.m_snapShotBounds.set(IOSUtil.CGRectNull);
    }
}
