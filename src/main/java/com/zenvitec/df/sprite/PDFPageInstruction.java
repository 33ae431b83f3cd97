/*
 * Draws one PDF page inside a destination rectangle that starts at the origin with the page's
 * size. paint() picks one of three ways: drawing straight into a PDF context, rendering into a
 * temporary bitmap when the context has its own bitmap, or else reusing a cached bitmap. Each
 * cached bitmap is re-rendered only when the scale or translation of the current matrix changes.
 * Detail and main windows keep separate caches, because they draw the page under different
 * transforms.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.df.sprite.pdf.PDFPage;

/**
 * Targets a PDF context to display a PDF page.
 */
public class PDFPageInstruction implements GraphicsInstruction {

    /** The page. */
    private PDFPage page;

    /** The width. */
    private float width;

    /** The height. */
    private float height;

    /** The destination rect. */
    private RectF destinationRect;

    /** The paint. */
    private android.graphics.Paint apaint;

    /**
     * One cache per window kind, chosen by Context.isDetailWindow(). Each is created lazily on
     * first paint.
     */
    private Cache main, detail;

    /**
     * Instantiates a new page instruction.
     *
     * @param page the page
     */
    public PDFPageInstruction(PDFPage page) {
        this.destinationRect = new RectF();
        this.apaint = new android.graphics.Paint();
        this.page = page;
        this.width = page.getWidth();
        this.height = page.getHeight();
        // The page size is read once here; setX/setY keep this size when moving the rect.
        destinationRect.set(0, 0, width, height);
    }

    Cache getCache(Context ctx) {
        return ctx.isDetailWindow() ? detail : main;
    }

    void setCache(Context ctx, Cache cache) {
        if (ctx.isDetailWindow()) {
            detail = cache;
        } else {
            main = cache;
        }
    }

    /**
     * Returns the x position of the page.
     *
     * @return the x position
     */
    public float getX() {
        return destinationRect.left;
    }

    /**
     * Moves the page to the given x position, keeping its size.
     *
     * @param x the x position
     */
    public void setX(float x) {
        float y = destinationRect.top;
        // With width 100 and top 20, setX(50) gives (50, 20, 150, 20 + height).
        destinationRect.set(x, y, x + width, y + height);
    }

    /**
     * Returns the y position of the page.
     *
     * @return the y position
     */
    public float getY() {
        return destinationRect.top;
    }

    /**
     * Moves the page to the given y position, keeping its size.
     *
     * @param y the y position
     */
    public void setY(float y) {
        float x = destinationRect.left;
        destinationRect.set(x, y, x + width, y + height);
    }

    private void paintAsBitmap(Context ctx, Bitmap bm) {
        ctx.save();
        // The clip uses the current matrix, then the identity matrix is set because the bitmap was
        // rendered in device pixels starting at 0,0.
        ctx.clipRect(destinationRect);
        ctx.setMatrix(new Matrix());
        ctx.drawBitmap(bm, 0, 0, apaint);
        ctx.restore();
    }

    private Bitmap updatedBitmap(Context ctx, Cache cache) {
        Bitmap bm = cache.getBitmap(ctx);
        if (bm != null) {
            Matrix ctm = Geometry.matrixPool.withdraw();
            ctx.getMatrix(ctm);
            // Maps the page origin onto the destination rect's top-left in device space.
            ctm.preTranslate(destinationRect.left, destinationRect.top);

            // re-render only when scale or translation changed
            float[] values = new float[9];
            ctm.getValues(values);
            // Only X scale and the two translations are compared, so a change in any other matrix
            // entry alone does not trigger a re-render.
            if (cache.needsUpdate(values)) {
                // White background, because the page is rendered onto whatever the bitmap already
                // holds.
                bm.eraseColor(Color.WHITE);
                page.renderToBitmap(bm, 0, ctm);
                cache.doneUpdate(values);
            }

            // The pooled matrix is returned only when a bitmap exists, since it is withdrawn only
            // in that case.
            Geometry.matrixPool.deposit(ctm);
        }
        return bm;
    }

    private void paintCooked(Context ctx) {
        Cache cache = this.getCache(ctx);
        if (cache == null) {
            cache = new Cache();
            this.setCache(ctx, cache);
        }
        Bitmap bm = updatedBitmap(ctx, cache);
        if (bm != null) {
            paintAsBitmap(ctx, bm);
        }
    }

    private void paintRaw(Context ctx) {
        Bitmap bm = ctx.getBitmap();
        int w = bm.getWidth();
        int h = bm.getHeight();
        // A new bitmap the size of the context bitmap is rendered on every call and recycled at
        // the end; nothing is cached on this path.
        Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tmp.eraseColor(Color.WHITE);
        Matrix m = Geometry.matrixPool.withdraw();
        ctx.getMatrix(m);
        m.preTranslate(destinationRect.left, destinationRect.top);
        page.renderToBitmap(tmp, 0, m);
        ctx.save();
        ctx.clipRect(destinationRect);
        // The pooled matrix is reused as the identity, so the bitmap is drawn in device pixels.
        m.reset();
        ctx.setMatrix(m);
        ctx.drawBitmap(tmp, 0, 0, apaint);
        ctx.restore();
        tmp.recycle();
        Geometry.matrixPool.deposit(m);
    }

    private void paintPdf(Context ctx) {
        ctx.drawPDFPage(page, this.destinationRect);
    }

    /**
     * {@inheritDoc}
     *
     */
    public void paint(Context ctx) {
        // The PDF check comes first, so a PDF context is drawn as vectors even if it also has a
        // bitmap.
        if (ctx.isPDF()) {
            paintPdf(ctx);
        } else if (ctx.getBitmap() != null) {
            paintRaw(ctx);
        } else {
            paintCooked(ctx);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public RectF getBounds() {
        return destinationRect;
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean containsPoint(PointF p) {
        return getBounds().contains(p.x, p.y);
    }

    /**
     * {@inheritDoc}
     *
     */
    public GraphicsInstruction clone() {
        // The clone shares the page but starts with no caches, so it renders its own bitmaps.
        PDFPageInstruction d = new PDFPageInstruction(page);
        d.width = this.width;
        d.height = this.height;
        d.destinationRect.set(this.destinationRect);
        return d;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String toString() {
        String s = " page=" + page;
        s += " destinationRect=" + Geometry.toString(destinationRect);
        return "{Pp" + s + "}";
    }

    /**
     * Holds the bitmap for one window and the scale and translation it was last rendered with.
     */
    static class Cache {

        /**
         * Starting at zero, so the first check sees a change unless the matrix itself has scale 0
         * and no translation.
         */
        private float scale = 0;
        private float tx = 0;
        private float ty = 0;
        private Bitmap bm;

        Bitmap getBitmap(Context ctx) {
            // A new bitmap is made when none exists or when it is smaller than the view in either
            // dimension. With an 800x600 bitmap and a 1024x600 view, a 1024x600 one replaces it; a
            // larger bitmap is kept.
            if (needsCreate(ctx)) {
                int w = ctx.getSize().x;
                int h = ctx.getSize().y;
                Bitmap bm = Bitmap.createBitmap(w, h,
                        Bitmap.Config.ARGB_8888);
                setBitmap(bm);
            }
            return bm;
        }

        private void setBitmap(Bitmap bm) {
            if (this.bm != null) {
                this.bm.recycle();
                this.bm = null;
                // Resetting the recorded transform makes the replacement bitmap count as needing a
                // render.
                scale = 0;
                tx = 0;
                ty = 0;
            }
            this.bm = bm;
        }

        private boolean needsCreate(Context ctx) {
            if (bm != null) {
                int bw = bm.getWidth();
                int bh = bm.getHeight();
                int vw = ctx.getSize().x;
                int vh = ctx.getSize().y;
                return (bw < vw || bh < vh) ? true : false;
            }
            return true;
        }

        boolean needsUpdate(float[] values) {
            float scale = values[Matrix.MSCALE_X];
            float tx = values[Matrix.MTRANS_X];
            float ty = values[Matrix.MTRANS_Y];
            return (scale != this.scale || tx != this.tx || ty != this.ty);
        }

        void doneUpdate(float[] values) {
            // Called after rendering, so the next paint with the same transform reuses the bitmap.
            scale = values[Matrix.MSCALE_X];
            tx = values[Matrix.MTRANS_X];
            ty = values[Matrix.MTRANS_Y];
        }

    }

}
