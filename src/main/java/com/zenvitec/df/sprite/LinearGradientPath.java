package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints a path with a linear gradient.
 */
public class LinearGradientPath implements GraphicsInstruction {

    /** The path list. */
    private List<com.zenvitec.cm.share.Path> pathList;

    /** The fill color. */
    private int fillColor;

    /** The fill alpha. */
    private float fillAlpha = 1.0f;

    /** The alter fill color. */
    private int alterFillColor;

    /** The alter fill alpha. */
    private float alterFillAlpha = 1.0f;

    /** The start point. */
    private PointF startPoint;

    /** The end point. */
    private PointF endPoint;

    /** The bounds. */
    private RectF bounds;

    /** The paint. */
    private android.graphics.Paint paint;

    /**
     * Gets the paths.
     *
     * @return the paths
     */
    public List<com.zenvitec.cm.share.Path> getPathList() {
        return pathList;
    }

    /**
     * Sets the paths.
     *
     * @param list the paths to set
     */
    public void setPathList(List<com.zenvitec.cm.share.Path> list) {
        pathList = list;
    }

    /**
     * Gets the a path.
     *
     * @return the aPath
     */
    @Deprecated
    public android.graphics.Path getAPath() {
        // Legacy single-path view: only the first path is returned, or null when the list is null
        // or empty.
        if (pathList != null && pathList.size() > 0) {
            return pathList.get(0).resolve();
        } else {
            return null;
        }
    }

    /**
     * Sets the a path.
     *
     * @param a the new aPath
     */
    @Deprecated
    public void setAPath(android.graphics.Path a) {
        // Replaces the whole list with one path; null clears the list.
        if (a != null) {
            List<com.zenvitec.cm.share.Path> ary =
                new ArrayList<com.zenvitec.cm.share.Path>();
            ary.add(new com.zenvitec.cm.share.Path.Direct(a));
            this.setPathList(ary);
        } else
            this.setPathList(null);
    }

    /**
     * Gets the path array.
     *
     * @return the path array
     */
    public List<Path> getPathArray() {
        // Wraps each shared path in a new Path on every call, so the returned list is fresh while
        // the wrapped paths are shared.
        if (pathList != null) {
            List<Path> ary =
                new ArrayList<Path>();
            for (int i = 0, n = pathList.size(); i < n; i++) {
                com.zenvitec.cm.share.Path path = pathList.get(i);
                ary.add(new Path(path));
            }
            return ary;
        } else {
            return null;
        }
    }

    /**
     * Sets the path array.
     *
     * @param ary the ary
     */
    public void setPathArray(List<Path> ary) {
        // Unwraps each Path into the shared list; null clears the list, and an empty list stays
        // empty rather than null.
        if (ary != null) {
            List<com.zenvitec.cm.share.Path> list =
                new ArrayList<com.zenvitec.cm.share.Path>();
            for (int i = 0, n = ary.size(); i < n; i++) {
                Path path = ary.get(i);
                list.add(path.getPath());
            }
            this.setPathList(list);
        } else
            this.setPathList(null);
    }

    /**
     * Like getAPath, only the first path is exposed.
     */
    public Path getPath() {
        if (pathList != null && pathList.size() > 0) {
            com.zenvitec.cm.share.Path path = pathList.get(0);
            return new Path(path);
        } else {
            return null;
        }
    }

    public void setPath(Path path) {
        if (path != null) {
            List<com.zenvitec.cm.share.Path> list =
                new ArrayList<com.zenvitec.cm.share.Path>();
            list.add(path.getPath());
            this.setPathList(list);
        } else
            this.setPathList(null);
    }

    /**
     * Gets the fill color.
     *
     * @return the fillColor
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Sets the fill color.
     *
     * @param fillColor the fillColor to set
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Gets the fill alpha.
     *
     * @return the fillAlpha
     */
    public float getFillAlpha() {
        return fillAlpha;
    }

    /**
     * Sets the fill alpha.
     *
     * @param fillAlpha the fillAlpha to set
     */
    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Gets the alter fill color.
     *
     * @return the alterFillColor
     */
    public int getAlterFillColor() {
        return alterFillColor;
    }

    /**
     * Sets the alter fill color.
     *
     * @param alterFillColor the alterFillColor to set
     */
    public void setAlterFillColor(int alterFillColor) {
        this.alterFillColor = alterFillColor;
    }

    /**
     * Gets the alter fill alpha.
     *
     * @return the alterFillAlpha
     */
    public float getAlterFillAlpha() {
        return alterFillAlpha;
    }

    /**
     * Sets the alter fill alpha.
     *
     * @param alterFillAlpha the alterFillAlpha to set
     */
    public void setAlterFillAlpha(float alterFillAlpha) {
        this.alterFillAlpha = alterFillAlpha;
    }

    /**
     * Gets the start point.
     *
     * @return the startPoint
     */
    public PointF getStartPoint() {
        return startPoint;
    }

    /**
     * Sets the start point.
     *
     * @param startPoint the startPoint to set
     */
    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
    }

    /**
     * Gets the end point.
     *
     * @return the endPoint
     */
    public PointF getEndPoint() {
        return endPoint;
    }

    /**
     * Sets the end point.
     *
     * @param endPoint the endPoint to set
     */
    public void setEndPoint(PointF endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * Creates the paint.
     *
     * @return the paint
     */
    private android.graphics.Paint createPaint() {
        // Two stops: fill color at the start point, alternate color at the end, each with its own
        // alpha.
        PaintLinearGradient grad = new PaintLinearGradient();
        grad.setStart(startPoint);
        grad.setEnd(endPoint);
        grad.addStop(0.0f, fillColor, fillAlpha);
        grad.addStop(1.0f, alterFillColor, alterFillAlpha);
        return grad.resolve(null);
    }

    /**
     * Gets the paint.
     *
     * @return the paint
     */
    private android.graphics.Paint getPaint() {
        // Built once and cached; later changes to colors, alphas or points do not reach an already
        // cached paint.
        if (paint == null) {
            paint = createPaint();
        }
        return paint;
    }

    /**
     * Creates the bounds.
     *
     * @return the rect f
     */
    private RectF createBounds() {
        // Stays null for an empty or null list.
        RectF b = null;
        for (int i = 0, n = pathList == null ? 0 : pathList.size(); i < n; i++) {
            com.zenvitec.cm.share.Path path = pathList.get(i);
            RectF r = new RectF();
            path.computeBounds(r);
            // Geometry.union is given a null b on the first pass.
            b = Geometry.union(b, r);
        }
        return b;
    }

    /**
     * {@inheritDoc}
     *
     */
    public void paint(Context ctx) {
        if (pathList != null) {
            ctx.drawPathList(this.pathList, getPaint());
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public RectF getBounds() {
        // Cached on first use; replacing the paths afterwards leaves the old bounds in place.
        if (bounds == null) {
            bounds = createBounds();
        }
        return bounds;
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean containsPoint(PointF p) {
        // Hit test uses the bounding box, not the path shape.
        RectF b = getBounds();
        return b != null && b.contains(p.x, p.y);
    }

    /**
     * {@inheritDoc}
     *
     */
    public GraphicsInstruction clone() {
        // Path list and points are shared with the copy, not duplicated; cached paint and bounds
        // are rebuilt lazily.
        LinearGradientPath d = new LinearGradientPath();
        d.pathList = this.pathList;
        d.fillColor = this.fillColor;
        d.fillAlpha = this.fillAlpha;
        d.alterFillColor = this.alterFillColor;
        d.alterFillAlpha = this.alterFillAlpha;
        d.startPoint = this.startPoint;
        d.endPoint = this.endPoint;
        return d;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String toString() {
        String s = " bounds=" + Geometry.toString(getBounds());
        return "{Lg" + s + "}";
    }
}
