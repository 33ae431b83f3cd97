/*
 * Connects a Stage to an Android view through a Viewport and chooses which renderer paints it.
 * Construction links the stage and builds a vector renderer plus a live-bitmap renderer wrapped
 * around it. The static flag picks the default renderer and also whether the lazily created view
 * is texture-backed or ordinary. paint runs the main renderer, then the optional over renderer on
 * top. A screenshot temporarily replaces the main renderer with a frozen copy of the offscreen
 * bitmap until endScreenShot restores the default. Stage-space invalidations are mapped into
 * viewport coordinates before the view is asked to redraw.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

public class Layer
{
    private Stage stage;
    private Viewport viewport;
    private LayerView view;
    
    /**
     * Bit field: OVERLAY is bit 1 and DETAIL is bit 2.
     */
    private int flags;
    private static final int OVERLAY = 1;
    private boolean IS_OVERLAY() { return (flags & OVERLAY) != 0; }
    private int SET_OVERLAY(boolean x)
    {
        if (x) {
            flags |= OVERLAY;
        } else {
            flags &= ~OVERLAY;
        }
        return flags;
    }
    private static final int DETAIL = 2;
    private boolean IS_DETAIL() { return (flags & DETAIL) != 0; }
    private int SET_DETAIL(boolean x)
    {
        if (x) {
            flags |= DETAIL;
        } else {
            flags &= ~DETAIL;
        }
        return flags;
    }
    
    private RenderAsVector     renderAsVector;
    private RenderAsLiveBitmap renderAsBitmap;
    private Renderer defaultRenderer;
    private Renderer mainRenderer;
    private Renderer overRenderer;
    private RenderAsFreezedBitmap renderAsScreenShot;
    
    public Layer(Stage stage)
    {
        // The stage is linked before the renderers exist; no view exists yet, so the invalidate
        // inside setStage has no effect here.
        setStage(stage);

        renderAsVector = new RenderAsVector();
        renderAsVector.setOwner(this);

        renderAsBitmap = new RenderAsLiveBitmap(renderAsVector);
        renderAsBitmap.setOwner(this);

        // The flag is read once per layer, so changing it later does not affect an existing
        // layer's default renderer.
        defaultRenderer = LAYER_VIEW_IS_A_TEXTURE_VIEW ? renderAsBitmap : renderAsVector;
        mainRenderer = defaultRenderer;
    }
    
    public Viewport getViewport()
    {
        return viewport;
    }
    
    public void setViewport(Viewport viewport)
    {
        this.viewport = viewport;
    }
    
    public Stage getStage()
    {
        return stage;
    }

    /**
     * Same stage is a no-op; otherwise the old stage is detached first so it no longer points at
     * this layer, then the new one is attached and a full redraw is requested.
     */
    public void setStage(Stage stage)
    {
        if (this.stage != stage) {
            if (this.stage != null) {
                this.stage.setLayer(null);
            }
            this.stage = stage;
            if (this.stage != null) {
                this.stage.setLayer(this);
            }
            invalidate();
        }
    }

    
    Renderer getOverRenderer()
    {
        return overRenderer;
    }
    /**
     * Ownership moves with the renderer: the outgoing one gets a null owner and the incoming one
     * is owned by this layer.
     */
    void setOverRenderer(Renderer overRenderer)
    {
        if (this.overRenderer != null) {
            this.overRenderer.setOwner(null);
        }
        this.overRenderer = overRenderer;
        if (this.overRenderer != null) {
            this.overRenderer.setOwner(this);
        }
    }

    boolean isOverlay()
    {
        return IS_OVERLAY();
    }
    
    /**
     * Turning overlay on forces the vector renderer; turning it off leaves the current main
     * renderer unchanged.
     */
    void setOverlay(boolean overlay)
    {
        SET_OVERLAY(overlay);
        if (overlay) {
            mainRenderer = renderAsVector;
        }
    }
    
    boolean isDetail()
    {
        return IS_DETAIL();
    }

    void setDetail(boolean detail)
    {
        SET_DETAIL(detail);
    }

    void invalidate()
    {
        if (view != null) {
            view.setNeedsDisplay();
        }
    }

    void invalidateStageRect(RectF r)
    {
        // Nothing happens for a null rect or before a viewport and view exist; the stage rect is
        // converted into a pooled scratch rect that is returned to the pool after the redraw
        // request.
        if (r != null && viewport != null && view != null) {
            RectF tmp = Geometry.rectPool.withdraw();
            view.setNeedsDisplay(viewport.stageToViewport(tmp, r));
            Geometry.rectPool.deposit(tmp);
        }
    }
    
    /**
     * Main renderer first, so the over renderer draws on top of it.
     */
    public void paint(CanvasContext ctx)
    {
        if (mainRenderer != null) {
            mainRenderer.paint(ctx);
        }
        if (overRenderer != null) {
            overRenderer.paint(ctx);
        }
    }
    
    public void beginScreenShot()
    {
        // Calls while a screenshot is active do nothing; the frozen renderer uses the live-bitmap
        // renderer's current offscreen bitmap sized to the root sprite.
        if (renderAsScreenShot == null) {
            Bitmap bitmap = renderAsBitmap.getOffscreenBitmap();
            Sprite root = stage.getSprite();
            float width = root.getWidth();
            float height = root.getHeight();
            renderAsScreenShot = new RenderAsFreezedBitmap(viewport, bitmap, width, height);
            renderAsScreenShot.setOwner(this);
            mainRenderer = renderAsScreenShot;
        }
    }
    
    /**
     * Restores the default renderer rather than whatever was main before the screenshot, then
     * requests a full redraw to replace the frozen image.
     */
    public void endScreenShot()
    {
        if (renderAsScreenShot != null) {
            renderAsScreenShot.setOwner(null);
            renderAsScreenShot = null;
            mainRenderer = defaultRenderer;
            view.setNeedsDisplay();
        }
    }
    
    public android.view.View getView()
    {
        if (view == null) {
            // The view is created lazily and only once a viewport exists; without one there is
            // none (a layer removed before its posted add runs).
            view = createView();
        }
        return (view != null) ? view.asView() : null;
    }

    public android.view.View getViewNoCreate()
    {
        return (view != null) ? view.asView() : null;
    }
    
    LayerView getLayerView()
    {
        return view;
    }
    
    /**
     * Returns null without a viewport; the flag picks a texture-backed or ordinary view, both
     * bound back to this layer.
     */
    private LayerView createView()
    {
        LayerView view = null;
        if (viewport != null) {
            view =
                (LayerView)(LAYER_VIEW_IS_A_TEXTURE_VIEW ?
                            new LayerViewTextureView(viewport.getContext()) :
                            new LayerViewOrdinaryView(viewport.getContext()));
            view.setLayer(this);
        }
        return view;
    }
    
    /**
     * Without a view there is nothing to advance, so false is returned.
     */
    boolean tick()
    {
        return (view != null) ? view.tick() : false;
    }
    
    RectF getBounds()
    {
        return view.getSurfaceRect();
    }
    
    Point getSize()
    {
        return view.getSurfaceSize();
    }
    
    void eventStart()
    {
        if (view != null) {
            view.eventStart();
        }
    }
    void eventStop()
    {
        if (view != null) {
            view.eventStop();
        }
    }
    
    void dispose()
    {
        // The viewport is dropped first; the stage is disposed and released, while the view is
        // disposed but its reference is kept.
        viewport = null;
        if (stage != null) {
            stage.dispose();
            stage = null;
        }
        if (view != null) {
            view.dispose();
        }
    }
    
    public void setVisible(boolean f)
    {
        // Showing may create the view, whereas hiding never does; INVISIBLE keeps the view's
        // layout space.
        if (f) {
            View v = getView();
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            View v = getViewNoCreate();
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * monitor
     */
    
    void updateFromMonitor()
    {
        if (view != null) {
            view.updateFromMonitor();
        }
    }
    
    void monitorNotify()
    {
        if (viewport != null) {
            viewport.monitorNotify();
        }
    }
    
    /**
     * utility
     */
    
    void forceUpdate(Canvas canvas)
    {
        // Draws the live-bitmap renderer's offscreen bitmap at the canvas origin, or nothing if it
        // has none.
        Bitmap bitmap = renderAsBitmap.getOffscreenBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("{Layer");
        if (IS_OVERLAY()) buf.append(" overlay=true");
        if (IS_DETAIL())  buf.append(" detail=true");
        buf.append(" stage=" + stage);
        buf.append("}");
        return buf.toString();
    }

    /**
     * Mutable and shared by all layers; it is read in the constructor and in createView, so a
     * change applies only to layers and views created afterwards.
     */
    public static boolean LAYER_VIEW_IS_A_TEXTURE_VIEW = true; 
}
