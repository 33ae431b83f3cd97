/*
 * Records drawing commands for a Sprite as an ordered list of instruction objects, together with
 * the current line, fill and text style used when a command is committed. Paths are built
 * incrementally: moveTo opens a path, lineTo, curveTo and quadTo extend it, and draw turns it into
 * a PathInstruction using the style at that moment. Most other drawing calls first call draw, so a
 * pending path is committed before the new command and list order follows call order. Adding or
 * removing an instruction invalidates its area on the owner and marks the cached bounds stale, and
 * getBounds rebuilds them lazily. The list is guarded by its own monitor, while the bounds-valid
 * bit is guarded by this object.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class Graphics
{
    /**
     * Instructions in paint order, so later entries are drawn over earlier ones; every traversal
     * and mutation in this class except isEmpty holds this list's monitor.
     */
    private List<GraphicsInstruction> list = new ArrayList<GraphicsInstruction>();
    private Sprite owner;
    /**
     * Path under construction; it is non-null only between moveTo (or a shape helper) and the draw
     * or closePath that commits it, and lineTo, curveTo and quadTo throw while it is null.
     */
    private com.zenvitec.cm.share.Path path;
    /**
     * Cached union of all instruction bounds, meaningful only while the ENABLED_BOUNDS bit is set.
     */
    private RectF bounds = new RectF();
    private int flags;
    private static final int ENABLED_BOUNDS = 1;
    private boolean IS_ENABLED_BOUNDS() { return (flags & ENABLED_BOUNDS) != 0; }
    /**
     * Sets or clears the bit and returns the resulting flag word.
     */
    private int SET_ENABLED_BOUNDS(boolean x)
    {
        if (x) {
            flags |= ENABLED_BOUNDS;
        } else {
            flags &= ~ENABLED_BOUNDS;
        }
        return flags;
    }
    
    /**
     * Style state below is read only when a path or string is committed (draw, drawString) or
     * measured (rectOfString), so setters affect later commands, not instructions already in the
     * list.
     */
    private float    lineWidth;
    private LineCap  lineCap;
    private LineJoin lineJoin;
    private float[]  lineDash;
    private Paint    linePaint;
    private float    lineAlpha;
    
    private Paint fillPaint;
    private float fillAlpha;
    private FillRule fillRule;
    
    private Paint textPaint;
    private float textAlpha;
    private String fontName;
    private float fontSize;
    
    Graphics(Sprite owner)
    {
        this.owner = owner;
        reset();
    }
    
    /**
     * Defaults mean a fresh path is stroked 1 unit wide in solid black and not filled, because
     * fillPaint is null; a null fontName keeps whatever typeface the resolved text paint already
     * has.
     */
    private void reset()
    {
        lineWidth   = 1;
        lineCap     = LineCap.BUTT;
        lineJoin    = LineJoin.BEVEL;
        lineDash    = null;
        linePaint   = PaintSolid.BLACK;
        lineAlpha   = 1;
        fillPaint   = null;
        fillAlpha   = 1;
        fillRule    = FillRule.WINDING;
        textAlpha   = 1;
        textPaint   = PaintSolid.BLACK;
        fontName    = null;
        fontSize    = 12;
    }

    
    //
    // utility
    //
    
    private void invalidate(RectF rect)
    {
        // Instructions without bounds cause no invalidation.
        if (rect != null) {
            owner.invalidate(rect);
        }
    }
    
    /**
     * Clears the valid bit under the same lock getBounds uses, so the next getBounds rebuilds from
     * the current list, then tells the owner its bounds changed.
     */
    private void boundsChange()
    {
        synchronized (this) {
            SET_ENABLED_BOUNDS(false);
        }
        owner.boundsChange();
    }

    
    //
    // accessor
    //
    
    public float getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth)
    {
        this.lineWidth = lineWidth;
    }
    
    public LineCap getLineCap()
    {
        return lineCap;
    }
    
    public void setLineCap(LineCap lineCap)
    {
        this.lineCap = lineCap;
    }
    
    public LineJoin getLineJoin()
    {
        return lineJoin;
    }
    public void setLineJoin(LineJoin lineJoin)
    {
        this.lineJoin = lineJoin;
    }

    public float[] getLineDash()
    {
        return lineDash;
    }
    public void setLineDash(float[] lineDash)
    {
        this.lineDash = lineDash;
    }
    
    public Paint getLinePaint()
    {
        return linePaint;
    }
    public void setLinePaint(Paint linePaint)
    {
        this.linePaint = linePaint;
    }
    
    public float getLineAlpha()
    {
        return lineAlpha;
    }
    public void setLineAlpha(float lineAlpha)
    {
        this.lineAlpha = lineAlpha;
    }
    
    
    public Paint getFillPaint()
    {
        return fillPaint;
    }
    public void setFillPaint(Paint fillPaint)
    {
        this.fillPaint = fillPaint;
    }
    
    public float getFillAlpha()
    {
        return fillAlpha;
    }
    public void setFillAlpha(float fillAlpha)
    {
        this.fillAlpha = fillAlpha;
    }
    
    public FillRule getFillRule()
    {
        return fillRule;
    }
    public void setFillRule(FillRule fillRule)
    {
        this.fillRule = fillRule;
    }
    
    
    public Paint getTextPaint()
    {
        return textPaint;
    }
    public void setTextPaint(Paint textPaint)
    {
        this.textPaint = textPaint;
    }
    
    public float getTextAlpha()
    {
        return textAlpha;
    }
    public void setTextAlpha(float textAlpha)
    {
        this.textAlpha = textAlpha;
    }
    
    
    public String getFontName()
    {
        return fontName;
    }
    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }
    
    public float getFontSize()
    {
        return fontSize;
    }
    public void setFontSize(float fontSize)
    {
        this.fontSize = fontSize;
    }
    
    
    //
    // instruction

    public void addInstruction(GraphicsInstruction inst)
    {
        // Invalidating here repaints the area the new instruction will occupy; boundsChange runs
        // after the add so the rebuilt bounds include it.
        invalidate(inst.getBounds());
        synchronized (list) {
            list.add(inst);
        }
        boundsChange();
    }
    
    public void removeInstruction(GraphicsInstruction inst)
    {
        // The instruction's own bounds are invalidated so the area it used to cover is redrawn
        // without it.
        invalidate(inst.getBounds());
        synchronized (list) {
            list.remove(inst);
        }
        boundsChange();
    }
    
    public void paint(Context ctx)
    {
        synchronized (list) {
            int n = list.size();
            for (int i = 0; i < n; ++i) {
                GraphicsInstruction inst = list.get(i);
                // Culls instructions whose bounds miss the context's dirty rect, so only the
                // invalidated area is repainted.
                if (Geometry.intersects(inst.getBounds(), ctx.getDirtyRect())) {
                    inst.paint(ctx);
                }
            }
        }
    }

    
    //
    // geometorical
    //
    
    private boolean buildBounds(RectF out)
    {
        // b starts null and is accumulated through Geometry.union using the pooled scratch rect
        // tmp; the result is copied into out before tmp goes back to the pool, and out is left
        // untouched when no union was produced.
        RectF b = null;
        RectF tmp = Geometry.rectPool.withdraw();
        synchronized (list) {
            int n = list.size();
            for (int i = 0; i < n; ++i) {
                GraphicsInstruction inst = list.get(i);
                b = Geometry.union(b, inst.getBounds(), tmp);
            }
        }
        if (b != null) {
            out.set(b);
        }
        Geometry.rectPool.deposit(tmp);
        return (b != null);
    }
    
    public RectF getBounds()
    {
        synchronized (this) {
            // Rebuilds only when stale; if the rebuild yields nothing the bit stays clear, so the
            // next call tries again and null is returned meanwhile.
            if (!IS_ENABLED_BOUNDS()) {
                if (buildBounds(bounds)) {
                    SET_ENABLED_BOUNDS(true);
                }
            }
            // The cached RectF itself is returned, not a copy, so callers share it with later
            // rebuilds.
            return IS_ENABLED_BOUNDS() ? bounds : null;
        }
    }
    
    public RectF bounds()
    {
        return getBounds();
    }
    
    public boolean containsPoint(PointF p)
    {
        synchronized (list) {
            int n = list.size();
            for (int i = 0; i < n; ++i) {
                GraphicsInstruction inst = list.get(i);
                // Returns on the first instruction that reports a hit, checking in list order.
                if (inst.containsPoint(p)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    
    
    //
    // copy
    //
    
    public void copyTo(Graphics dst)
    {
        // Clones are appended after dst's existing instructions, each through addInstruction so
        // dst invalidates and resets its bounds; the style state is not copied.
        synchronized (list) {
            int n = list.size();
            for (int i = 0; i < n; ++i) {
                GraphicsInstruction inst = list.get(i);
                dst.addInstruction(inst.clone());
            }
        }
    }
    
    
    //
    // clear
    //
    
    public void clear()
    {
        // Bounds are taken before the list is emptied so the whole previously drawn area gets
        // repainted; reset then restores default styles as well.
        invalidate(getBounds());
        synchronized (list) {
            list.clear();
        }
        reset();
        boundsChange();
    }

    
    //
    // path
    //
    
    public void moveTo(float x, float y)
    {
        // Any open path is committed first, so each moveTo starts a separate PathInstruction
        // rather than a new subpath of the same one.
        draw();
        path = com.zenvitec.cm.share.Path.create();
        path.moveTo(x, y);
    }
    
    public void lineTo(float x, float y)
    {
        if (path == null) throw new IllegalStateException("cannot call now");
        path.lineTo(x, y);
    }
    
    public void curveTo(float x, float y, float x1, float y1, float x2, float y2)
    {
        if (path == null) throw new IllegalStateException("cannot call now");
        // The endpoint comes first here but last for cubicTo, so the arguments are reordered:
        // curveTo(10,0, 2,3, 7,8) becomes cubicTo(2,3, 7,8, 10,0).
        path.cubicTo(x1, y1, x2, y2, x, y);
    }
    
    public void quadTo(float x, float y, float x1, float y1)
    {
        if (path == null) throw new IllegalStateException("cannot call now");
        // Same reordering as curveTo: the control point (x1, y1) precedes the endpoint (x, y) in
        // the quadTo call.
        path.quadTo(x1, y1, x, y);
    }
    
    /**
     * Does nothing without an open path; otherwise fill is applied only when fillPaint is set and
     * stroke only when lineWidth is positive and linePaint is set, so with the defaults a path is
     * stroked but not filled, and with both disabled an instruction is still added.
     */
    public void draw()
    {
        if (path != null) {
            PathInstruction inst = new PathInstruction(path);

            path.setFillType(fillRule.toType());
            
            if (fillPaint != null) {
                android.graphics.Paint paint = fillPaint.resolve(null);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                inst.setFillPaint(paint);
                inst.setFillAlpha(fillAlpha);
            }
            if (lineWidth > 0 && linePaint != null) {
                android.graphics.Paint paint = linePaint.resolve(null);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);
                paint.setStrokeCap(lineCap.toCap());
                paint.setStrokeJoin(lineJoin.toJoin());
                if (lineDash != null) {
                    // Phase 0 makes the dash pattern start at the beginning of the path.
                    paint.setPathEffect(new DashPathEffect(lineDash, 0));
                } else {
                    paint.setPathEffect(null);
                }
                inst.setLinePaint(paint);
                inst.setLineAlpha(lineAlpha);
            }
            addInstruction(inst);
            
            // Ends the open path, so lineTo and the curve calls throw until the next moveTo.
            path = null;
        }
    }
    
    public void closePath()
    {
        // Closes the last subpath back to its start before committing; without an open path
        // nothing happens.
        if (path != null) {
            path.close();
            draw();
            path = null;
        }
    }

    public void drawStroke()
    {
        throw new Error("N/A");
    }
    
    /**
     * Unlike the other drawing calls this does not commit an open path first and applies no
     * current style, so a pending path is committed later and lands after this instruction.
     */
    public void drawPath(Path path)
    {
        addInstruction(path);
    }
    
    public void drawPath(LinearGradientPath lgp)
    {
        addInstruction(lgp);
    }
    
    public void erasePath()
    {
        throw new Error("N/A");
    }
    
    @Deprecated
    public void drawBezierPath(android.graphics.Path apath)
    {
        // The first draw commits any pending path; the second commits the wrapped path with the
        // current style.
        draw();
        path = new com.zenvitec.cm.share.Path.Direct(apath);
        draw();
    }

    public void drawBezierPath(com.zenvitec.cm.share.Path path)
    {
        draw();
        // The given path becomes the open path and is committed immediately with the current fill,
        // stroke and fill rule.
        this.path = path;
        draw();
    }

    
    //
    // text
    //
    
    public void drawString(float x, float y, String s)
    {
        // The text paint is resolved with the current font size and, when a font name is set, a
        // normal-style typeface of that name.
        draw();
        TextInstruction inst = new TextInstruction();
        inst.setText(s);
        android.graphics.Paint paint = textPaint.resolve(null);
        paint.setTextSize(fontSize);
        if (fontName != null) {
            paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
        inst.setPaint(paint);
        inst.setX(x);
        inst.setY(y);
        inst.setAlpha(textAlpha);
        addInstruction(inst);
    }
    
    
    //
    // image
    //
    
    public void drawImage(float x, float y, Bitmap bm, float scaleX, float scaleY)
    {
        // Committing any open path first keeps the image above earlier drawing in paint order.
        draw();
        BitmapInstruction inst = new BitmapInstruction(bm);
        inst.setX(x);
        inst.setY(y);
        inst.setScaleX(scaleX);
        inst.setScaleY(scaleY);
        addInstruction(inst);
    }
    
    public void drawImage(Bitmap bm, Rect sourceRect, RectF destinationRect)
    {
        draw();
        BitmapRectInstruction inst = new BitmapRectInstruction(bm);
        inst.setSourceRect(sourceRect);
        inst.setDestinationRect(destinationRect);
        addInstruction(inst);
    }
    
    public void drawTiledImage(RectF rect, Bitmap bm, float scaleX, float scaleY)
    {
        draw();
        BitmapTiledInstruction inst = new BitmapTiledInstruction(bm, rect, scaleX, scaleY);
        addInstruction(inst);
    }
    
    
    //
    // shape
    //
    
    public void drawPolyline(PointF[] points)
    {
        // An empty array adds nothing; a single point yields a path with only a moveTo, which draw
        // still commits.
        boolean started = false;
        for (PointF p : points) {
            if (started) {
                lineTo(p.x, p.y);
            } else {
                moveTo(p.x, p.y);
                started = true;
            }
        }
        if (started) {
            draw();
        }
    }
    
    public void drawPolygon(PointF[] points)
    {
        boolean started = false;
        for (PointF p : points) {
            if (started) {
                lineTo(p.x, p.y);
            } else {
                moveTo(p.x, p.y);
                started = true;
            }
        }
        // closePath joins the last point back to the first before committing, so the outline is
        // closed even if the first point is not repeated.
        if (started) {
            closePath();
        }
    }
    
    public void drawRect(float x, float y, float width, float height)
    {
        draw();
        // Width and height are offsets from the corner: (10, 20, 30, 40) gives left 10, top 20,
        // right 40, bottom 60.
        RectF r = new RectF(x, y, x + width, y + height);
        path = com.zenvitec.cm.share.Path.create();
        path.addRect(r, android.graphics.Path.Direction.CW);
        draw();
    }
    
    public void drawRoundRect(float x, float y, float width, float height, float rx, float ry)
    {
        draw();
        RectF r = new RectF(x, y, x + width, y + height);
        path = com.zenvitec.cm.share.Path.create();
        path.addRoundRect(r, rx, ry, android.graphics.Path.Direction.CW);
        draw();
    }
    
    public void drawCircle(float cx, float cy, float r)
    {
        draw();
        path = com.zenvitec.cm.share.Path.create();
        path.addCircle(cx, cy, r, android.graphics.Path.Direction.CW);
        draw();
    }
    
    public void drawEllipse(float cx, float cy, float rx, float ry)
    {
        draw();
        // The bounding box is built from centre and radii: centre (50, 50) with rx 20 and ry 10
        // gives left 30, top 40, right 70, bottom 60.
        RectF r = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
        path = com.zenvitec.cm.share.Path.create();
        path.addOval(r, android.graphics.Path.Direction.CW);
        draw();
    }

    
    public RectF rectOfString(String s)
    {
        // Uses the same paint setup as drawString so the measured rect matches what drawString
        // would produce, but adds no instruction and leaves any open path as it is.
        android.graphics.Paint paint = textPaint.resolve(null);
        paint.setTextSize(fontSize);
        if (fontName != null) {
            paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
        return TextInstruction.rectOfString(s, paint);
    }
    
    
    //
    // PDF graphics
    //
    
    @SuppressWarnings("unused")
    public void drawPDFPage(float x, float y, Object page)
    {
        throw new Error("TODO:implements");
    }

    
    public void drawPoints()
    {
        throw new Error("N/A");
    }
    
    
    
    //
    // query
    //
    
    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    
    @Override
    public String toString()
    {
        // Instruction strings are concatenated inside braces with no separator.
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        synchronized (list) {
            int n = list.size();
            for (int i = 0; i < n; ++i) {
                GraphicsInstruction inst = list.get(i);
                buf.append(inst);
            }
        }
        buf.append("}");
        return buf.toString();
    }
}
