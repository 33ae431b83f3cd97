/*
 * Ordinary Android View that displays a Layer. It keeps its size in objects updated in place by
 * onSizeChanged, and turns redraw requests into postInvalidate calls, which may be made from any
 * thread. On each draw it sets up a reused CanvasContext whose dirty rect is the canvas clip
 * rounded outward and limited to the surface, and hands it to the layer. After drawing a
 * non-overlay layer it fires the viewport's repaint callback. Event, tick and monitor hooks are
 * empty.
 */
package com.zenvitec.df.sprite;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class LayerViewOrdinaryView extends android.view.View
    implements LayerView
{
    private Point surfaceSize = new Point();
    private RectF surfaceRect = new RectF();
    private Layer layer;
    /**
     * Reused on every draw to avoid allocating a context per frame.
     */
    private CanvasContext ctx = new CanvasContext();
    private Rect work = new Rect();
    
    public LayerViewOrdinaryView(android.content.Context context)
    {
        super(context);
        setup();
    }
    public LayerViewOrdinaryView(android.content.Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }
    public LayerViewOrdinaryView(android.content.Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup();
    }
    
    /**
     * Rounds outward to whole pixels so partly covered pixels are included: (0.4, 1.6, 2.2, 3.9)
     * becomes (0, 1, 3, 4).
     */
    private void roundOutTo(RectF outV, RectF inF)
    {
        inF.roundOut(work);
        outV.set(work);
    }
    
    private void setup()
    {
    }
    
    Rect workR = new Rect();
    RectF workRF = new RectF();
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // getClipBounds returns false for an empty clip, so nothing is painted then, though the
        // repaint callback below still fires.
        if (canvas.getClipBounds(workR)) {
            workRF.set(workR);
            paint(canvas, workRF);
        }
        if (layer != null && !layer.isOverlay()) {
            layer.getViewport().fireRepaintCallback();
        }
    }
    
    public void setNeedsDisplay(RectF rect)
    {
        // skip empty (sub-pixel) rectangles
        if (rect.width() < 1e-6 && rect.height() < 1e-6) {
            return ;
        }
        // Rounding outward keeps fractional edges inside the invalidated region.
        rect.roundOut(workR);
        postInvalidate(workR.left, workR.top, workR.right, workR.bottom);
    }
    
    public void setNeedsDisplay()
    {
        postInvalidate();
    }
    
    public Point getSurfaceSize()
    {
        return surfaceSize;
    }
    public RectF getSurfaceRect()
    {
        return surfaceRect;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The existing objects are updated in place, so references from getSurfaceRect and
        // getSurfaceSize see the new size.
        surfaceRect.set(0, 0, w, h);
        surfaceSize.set(w, h);
    }
    
    public Layer getLayer()
    {
        return layer;
    }
    
    public void setLayer(Layer layer)
    {
        this.layer = layer;
    }
    
    public void eventStart()
    {
    }
    public void eventStop()
    {
    }
    
    public void dispose()
    {
        // With no layer, later draws paint nothing and fire no repaint callback.
        layer = null;
    }
    
    public boolean tick()
    {
        // This view has no animation of its own, so a tick never reports work.
        return false;
    }
    public void updateFromMonitor()
    {
    }
    
    private void paint(Canvas g, RectF rect)
    {
        if (layer != null) {
            ctx.setSize(surfaceSize.x, surfaceSize.y);
            ctx.setCanvas(g);

            roundOutTo(ctx.getDirtyRect(), rect);
            // The dirty rect is restricted to the view's surface so the layer is not asked to
            // paint outside it.
            ctx.getDirtyRect().intersect(surfaceRect);
            
            // Passes the layer's detail flag into the context for this draw.
            ctx.setDetailWindow(layer.isDetail());

            layer.paint(ctx);
        }
    }
    
    @Override
    public View asView()
    {
        return this;
    }
}
