/*
 * Shows one Layer on a TextureView surface and repaints it when asked. The surface listener
 * records the surface size, clears the surface and marks it available. After that, setNeedsDisplay
 * merges requested areas into a pending dirty rect. The pending area is painted by tick(), or, for
 * overlay layers, by updateFromMonitor() after the layer's monitor is notified. Shared state
 * (flags, dirtyRect, eventHandling) is guarded by this, and canvas lock/post by syncCanvas. Where
 * both locks are taken, this is taken first.
 */
package com.zenvitec.df.sprite;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

/**
 * A TextureView-backed LayerView implementation.
 */
class LayerViewTextureView extends TextureView implements LayerView {

    /**
     * デバッグ表示用のメソッドです.
     *
     * @return レイヤー名を表す文字列
     */
    private String name() {
        // Returns "null", "overlay" or "main", used only in log tags.
        if (layer == null) { return "null"; }
        if (layer.isOverlay()) { return "overlay"; }
        return "main";
    }
    private String tag() { return "LayerView(" + name() + ")"; }

    /** The layer. */
    private Layer layer;

    /** The canvas context. */
    private CanvasContext ctx;

    /** The surface size. */
    private Point surfaceSize;

    /** The surface rect. */
    private RectF surfaceRect;

    /**
     * Minimum milliseconds between overlay paints, shared by all instances. With the default 0 the
     * check in paint() can never pass, so no sleep happens.
     */
    static long MIN_PAINT_INTERVAL = 0;
    /**
     * Uptime of the last overlay paint, read by the throttle in paint().
     */
    private long lastPaint = 0;

    /**
     * While true, setNeedsDisplay only records the dirty area and does not notify the monitor;
     * eventStop() sends the notification afterwards.
     */
    private boolean eventHandling;

    /**
     * Bit in flags meaning dirtyRect holds an area not yet painted.
     */
    private static final int ENABLED_DIRTY_RECT = 1;
    private int flags;

    private boolean IS_ENABLED_DIRTY_RECT() {
        return (this.flags & ENABLED_DIRTY_RECT) != 0 ? true : false;
    }

    /**
     * Sets or clears the dirty bit, leaving other bits intact, and returns the new flags value.
     */
    private int SET_ENABLED_DIRTY_RECT(boolean yes) {
        int flags;
        if (yes)
            flags = this.flags | ENABLED_DIRTY_RECT;
        else
            flags = this.flags & ~ENABLED_DIRTY_RECT;
        this.flags = flags;
        return flags;
    }

    /** The dirty rect. */
    private RectF dirtyRect;

    /** The available flag. */
    private boolean available;

    /**
     * Scratch rect reused by roundOutTo on each paint instead of allocating one.
     */
    private Rect work;

    /**
     * Expands to whole pixels: left/top are floored and right/bottom ceiled, so (0.5, 1.2, 10.1,
     * 20.9) becomes (0, 1, 11, 21).
     */
    private void roundOutTo(RectF out, RectF in) {
        in.roundOut(work);
        out.set(work);
    }

    /**
     * Instantiates a new layer view texture view.
     *
     * @param context the context
     */
    public LayerViewTextureView(android.content.Context context) {
        super(context);
        ctx = new CanvasContext();
        surfaceSize = new Point();
        surfaceRect = new RectF();
        dirtyRect = new RectF();
        work = new Rect();
        // setup() must run after the fields above exist, because the listener writes surfaceSize
        // and surfaceRect. The other two constructors follow the same order.
        setup();
    }

    /**
     * Instantiates a new layer view texture view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public LayerViewTextureView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = new CanvasContext();
        surfaceSize = new Point();
        surfaceRect = new RectF();
        dirtyRect = new RectF();
        work = new Rect();
        setup();
    }

    /**
     * Instantiates a new layer view texture view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public LayerViewTextureView(android.content.Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = new CanvasContext();
        surfaceSize = new Point();
        surfaceRect = new RectF();
        dirtyRect = new RectF();
        work = new Rect();
        setup();
    }

    /**
     * Setup.
     */
    private void setup() {
        // Non-opaque, so pixels cleared to transparent let the views behind show through.
        setOpaque(false);
        setSurfaceTextureListener(new SurfaceTextureListener() {

            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size is set before setNeedsDisplay so the requested area is the full new
                // surface. The clear runs before available is set, so the first visible frame is
                // transparent.
                surfaceSize.set(width, height);
                surfaceRect.set(0, 0, width, height);
                LayerViewTextureView.this.clear();
                available = true;
                setNeedsDisplay();
            }

            // Zeroing the size makes any later setNeedsDisplay() request an empty area. Returning
            // true lets the TextureView release the SurfaceTexture.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                available = false;
                surfaceSize.set(0, 0);
                surfaceRect.set(0, 0, 0, 0);
                return true;
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                surfaceSize.set(width, height);
                surfaceRect.set(0, 0, width, height);
                setNeedsDisplay();
                // Draws the main layer at once, without waiting for the next tick.
                forceUpdate();
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

        });
    }

    /**
     * Serializes lockCanvas/unlockCanvasAndPost against detaching from the window.
     */
    Object syncCanvas = new Object();

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this.syncCanvas) {
            super.onDetachedFromWindow();
        }
    }

    /**
     * Force update.
     */
    private void forceUpdate() {
        // lockCanvas may return null here, in which case nothing is drawn or posted.
        synchronized (this) {
            // Only non-overlay layers are drawn here, through the layer's own forceUpdate on the
            // locked canvas.
            if (layer != null && !layer.isOverlay()) {
                Canvas c = this.lockCanvas();
                if (c != null) {
                    try {
                        layer.forceUpdate(c);
                    } finally {
                        unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    /**
     * Clear.
     */
    private void clear() {
        synchronized (this) {
            internalClear();
        }
    }

    private void internalClear() {
        synchronized (this.syncCanvas) {
            Canvas c = this.lockCanvas();
            if (c != null) {
                try {
                    // Sets every pixel to transparent, whatever was drawn before.
                    c.drawColor(0, PorterDuff.Mode.CLEAR);
                } finally {
                    unlockCanvasAndPost(c);
                }
            }
        }
    }

    private void update(RectF rect) {
        synchronized (this.syncCanvas) {
            // Without a surface there is nothing to lock, and the pending area is dropped by the
            // caller anyway.
            if (available) {
                Canvas c = this.lockCanvas();
                if (c != null) {
                    try {
                        paint(c, rect);
                    }
                    catch (Throwable t) {
                        // A painting error is logged, and finally still posts the canvas so it is
                        // not left locked.
                        Log.e(this.tag(), "update() error.", t);
                    }
                    finally {
                        unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    // Repaints the whole surface; the given rect is not used.
    private void updateRect(RectF rect) {
        synchronized (this.syncCanvas) {
            if (available) {
                Canvas c = this.lockCanvas();
                if (c != null) {
                    try {
                        paint(c, surfaceRect);
                    } finally {
                        unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    /**
     * Update if needed.
     */
    private boolean updateIfNeeded() {
        // Paints the pending area and clears the dirty bit. Returns whether a paint was attempted,
        // which tick() passes on.
        boolean painted = false;
        if(IS_ENABLED_DIRTY_RECT()) {
            update(dirtyRect);
            SET_ENABLED_DIRTY_RECT(false);
            painted = true;
        }
        return painted;
    }

    private void updateIfNeededRect() {
        if(IS_ENABLED_DIRTY_RECT()) {
            // Clears the dirty bit after the whole surface is repainted, whatever area was
            // pending.
            updateRect(dirtyRect);
            SET_ENABLED_DIRTY_RECT(false);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Marks the view as needing update, specifying a rectangular area.
     *
     * @param rect
     *            the rect
     */
    public void setNeedsDisplay(RectF rect) {
        synchronized (this) {
            if(IS_ENABLED_DIRTY_RECT()) {
                // An area is already pending, so the new one is merged into it.
                dirtyRect = Geometry.union(dirtyRect, rect);
            } else {
                // Nothing is pending: the rect is copied in, so later changes to the caller's rect
                // don't affect it.
                dirtyRect.set(rect);
                SET_ENABLED_DIRTY_RECT(true);
            }
        }
        synchronized (this) {
            // During event handling the notification is deferred, so several requests collapse
            // into one repaint.
            if(!this.eventHandling) {
                monitorNotify();
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Marks the view as needing update, specifying the entire view.
     */
    public void setNeedsDisplay() {
        // Before the surface is available surfaceRect is empty, so this requests an empty area.
        setNeedsDisplay(surfaceRect);
    }

    /**
     * {@inheritDoc}
     *
     */
    public Point getSurfaceSize() {
        // The live object that the surface listener updates, not a snapshot.
        return surfaceSize;
    }

    /**
     * {@inheritDoc}
     *
     */
    public RectF getSurfaceRect() {
        return surfaceRect;
    }

    public Layer getLayer() {
        return layer;
    }

    /**
     * {@inheritDoc}
     *
     */
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    private void paint(Canvas canvas, RectF rect) {
        // Overlay paints are spaced at least MIN_PAINT_INTERVAL apart: with 16 and the last paint
        // 10 ms ago, this sleeps 6 ms.
        if (layer != null && layer.isOverlay()) {
            long time = SystemClock.uptimeMillis();
            long delta = time - lastPaint;
            if (delta > 0 && delta < MIN_PAINT_INTERVAL) {
                try {
                    Thread.sleep(MIN_PAINT_INTERVAL - delta);
                } catch (InterruptedException ex) {}
            }
            // The time read before sleeping is stored.
            lastPaint = time;
        }
        // The whole canvas is cleared even when only part of it is dirty, so the layer must redraw
        // everything inside the dirty rect.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (layer != null) {
            ctx.setSize(surfaceSize.x, surfaceSize.y);
            ctx.setCanvas(canvas);
            // Dirty rect (-5, 2.5, 50.2, 30) on a 40-wide surface rounds to (-5, 2, 51, 30), then
            // is cut to (0, 2, 40, 30).
            roundOutTo(ctx.getDirtyRect(), rect);
            ctx.getDirtyRect().intersect(surfaceRect);
            ctx.setDetailWindow(layer.isDetail());
            layer.paint(ctx);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean tick() {
        // Checked before locking, so tick() returns false at once while no surface exists.
        if (!available) { return false; }
        synchronized (this) {
            return updateIfNeeded();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void eventStart() {
        synchronized (this) {
            this.eventHandling = true;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void eventStop() {
        synchronized (this) {
            this.eventHandling = false;
        }
        // Notified outside the lock, so requests deferred during the event are now painted.
        monitorNotify();
    }

    public void updateFromMonitor() {
        synchronized (this) {
            // eventHandling is forced true so setNeedsDisplay calls made during this repaint don't
            // notify the monitor again. The saved value is restored afterwards, even on error.
            boolean save = this.eventHandling;
            try {
                this.eventHandling = true;
                updateIfNeededRect();
            }
            finally {
                this.eventHandling = save;
            }
        }
    }

    private void monitorNotify() {
        // Only overlay layers are driven through a monitor; main layers repaint on tick().
        if (layer != null && layer.isOverlay()) {
            layer.monitorNotify();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void dispose() {
        // Later paints still clear the canvas but draw no layer.
        layer = null;
    }

    /**
     * {@inheritDoc}
     *
     */
    public View asView() { return this; }

}
