/*
 * Provides one path API with two backings: a Direct form that forwards each call to a wrapped
 * android.graphics.Path, and an Indirect form that records each call as a Segment object and
 * replays them into a new platform path whenever resolve() is called. A static factory chosen by
 * setDirect decides which form create() returns, so code that builds paths through create() never
 * names a concrete class. Only the recorded form can be walked through size()/get() or a
 * Segment.Visitor and transformed segment by segment. Fill and stroke hit tests both go through
 * pathContainsPoint, which draws the platform path into a one-pixel region.
 */
package com.zenvitec.cm.share;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

public abstract class Path {
    /**
     * Hook that lets the static switch below choose which subclass create() builds.
     */
    abstract static class Factory {
        abstract Path create();
    };

    /**
     * Stateless singletons; isDirect() detects the current mode by comparing the active factory
     * against DIRECT_FACTORY.
     */
    static final Factory DIRECT_FACTORY = new Factory() {
        @Override
        Path create() {
            return new Direct();
        }
    };

    static final Factory INDIRECT_FACTORY = new Factory() {
        @Override
        Path create() {
            return new Indirect();
        }
    };

    /**
     * Process-wide setting that starts in direct mode; changing it affects only paths created
     * afterwards, while existing objects keep their class.
     */
    private static Factory factory = DIRECT_FACTORY;

    public static boolean isDirect() {
        return factory == DIRECT_FACTORY;
    }

    public static void setDirect(boolean direct) {
        factory = direct ? DIRECT_FACTORY : INDIRECT_FACTORY;
    }

    /**
     * Callers that need segment access must either switch to indirect mode first or check
     * isDirect(), because Direct paths refuse accept() and get().
     */
    public static Path create() {
        return factory.create();
    }

    /**
     * Returns false for any point outside the path's bounding box. Inside the box, the path is
     * scaled up and Region.setPath clips it to the single pixel at the scaled point, returning
     * true when that clipped region is non-empty. Worked example: bounds (0,0)-(100,50) give
     * upper_bound 100 and s = floor(32768/100) = 327, and point (10.5, 20.2) maps to pixel (3433,
     * 6605). Scaling first makes that pixel a tiny area of the original shape, so points close to
     * an edge are judged finely.
     */
    public static boolean pathContainsPoint(android.graphics.Path path, PointF p) {
        boolean b = false;
        RectF r = new RectF();
        path.computeBounds(r, false);
        // Scale the path so its largest extent is near 32768, then test the one-pixel region at the point.
        if (r.contains(p.x, p.y)) {
            float s2i = 32768;
            // upper_bound is the largest distance of any bound from the origin on either axis, so
            // negative coordinates count too; bounds (-200,-10)-(50,40) give 200 and s = 163.
            float upper_bound = Math.max(Math.max(Math.max(r.right, r.bottom), -r.left), -r.top);
            float s = (float) Math.floor(s2i / upper_bound);
            Matrix m = new Matrix();
            m.setScale(s, s);
            android.graphics.Path apath2 = new android.graphics.Path();
            path.transform(m, apath2);
            // Flooring picks the integer cell that contains the scaled point, which is the same
            // cell the one-pixel clip below covers.
            int x = (int) Math.floor(p.x*s);
            int y = (int) Math.floor(p.y*s);
            Region clip = new Region(x, y, x+1, y+1);
            Region rgn = new Region();
            b = rgn.setPath(apath2, clip);
        }
        return b;
    }

    /**
     * Reads only the x scale entry of the 3x3 matrix, e.g. 2 after setScale(2, 3).
     */
    private static float scaleX(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /**
     * One recorded drawing command. to() replays it onto a platform path, accept() dispatches it
     * to the matching Visitor method, and transform() returns a new segment with mapped
     * coordinates, leaving this one unchanged.
     */
    public static interface Segment {

        /**
         * Double-dispatch callback: each segment class calls exactly one of these methods, passing
         * its stored values.
         */
        static interface Visitor {
            void visitMoveTo(float x, float y);
            void visitLineTo(float x, float y);
            void visitCubicTo(float x1, float y1, float x2, float y2, float x3, float y3);
            void visitQuadTo(float x1, float y1, float x2, float y2);
            void visitClose();
            void visitRoundRect(RectF rect, float rx, float ry, android.graphics.Path.Direction dir);
            void visitCircle(float cx, float cy, float radius, android.graphics.Path.Direction dir);
            void visitRect(RectF rect, android.graphics.Path.Direction dir);
            void visitOval(RectF rect, android.graphics.Path.Direction dir);
            void visitArc(RectF oval, float startAngle, float sweepAngle);
        }

        void to(android.graphics.Path apath);
        void accept(Visitor v);
        Segment transform(Matrix m);

        static class MoveTo implements Segment {
            public float x, y;
            MoveTo(float x, float y) {
                this.x = x;
                this.y = y;
            }
            @Override
            public void accept(Visitor v) {
                v.visitMoveTo(x, y);

            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.moveTo(x, y);
            }
            @Override
            public Segment transform(Matrix m) {
                float[] v = new float[2];
                v[0] = x;
                v[1] = y;
                // mapPoints maps the array in place and includes translation, e.g. a translate by
                // (5, 0) turns (1, 2) into (6, 2).
                m.mapPoints(v);
                return new MoveTo(v[0], v[1]);
            }
        }

        static class LineTo implements Segment {
            public float x, y;
            LineTo(float x, float y) {
                this.x = x;
                this.y = y;
            }
            @Override
            public void accept(Visitor v) {
                v.visitLineTo(x, y);

            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.lineTo(x, y);
            }
            @Override
            public Segment transform(Matrix m) {
                float[] v = new float[2];
                v[0] = x;
                v[1] = y;
                m.mapPoints(v);
                return new LineTo(v[0], v[1]);
            }
        }

        static class CubicTo implements Segment {
            public float x1, y1, x2, y2, x, y;
            CubicTo(float x1, float y1, float x2, float y2, float x, float y) {
                this.x1 = x1;
                this.y1 = y1;
                this.x2 = x2;
                this.y2 = y2;
                this.x = x;
                this.y = y;
            }
            @Override
            public void accept(Visitor v) {
                v.visitCubicTo(x1, y1, x2, y2, x, y);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.cubicTo(x1, y1, x2, y2, x, y);
            }
            @Override
            public Segment transform(Matrix m) {
                // The points are packed as x,y pairs so that one mapPoints call maps both control
                // points and the end point together.
                float[] v = new float[6];
                v[0] = x1;
                v[1] = y1;
                v[2] = x2;
                v[3] = y2;
                v[4] = x;
                v[5] = y;
                m.mapPoints(v);
                return new CubicTo(v[0], v[1], v[2], v[3], v[4], v[5]);
            }
        }

        static class QuadTo implements Segment {
            public float x1, y1, x, y;
            QuadTo(float x1, float y1, float x, float y) {
                this.x1 = x1;
                this.y1 = y1;
                this.x = x;
                this.y = y;
            }
            @Override
            public void accept(Visitor v) {
                v.visitQuadTo(x1, y1, x, y);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.quadTo(x1, y1, x, y);
            }
            @Override
            public Segment transform(Matrix m) {
                float[] v = new float[4];
                v[0] = x1;
                v[1] = y1;
                v[2] = x;
                v[3] = y;
                m.mapPoints(v);
                return new QuadTo(v[0], v[1], v[2], v[3]);
            }
        }

        static class Close implements Segment {
            @Override
            public void accept(Visitor v) {
                v.visitClose();
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.close();
            }
            @Override
            public Segment transform(Matrix m) {
                // Close carries no coordinates, so a fresh instance is the whole transformed
                // result.
                return new Close();
            }
        }

        static class RoundRect implements Segment {
            /**
             * The constructor copies the caller's rectangle with set(), so later changes to the
             * caller's RectF do not alter the recorded segment.
             */
            public RectF rect  = new RectF();
            public float rx, ry;
            public android.graphics.Path.Direction dir;
            RoundRect(RectF r, float rx, float ry, android.graphics.Path.Direction dir) {
                this.rect.set(r);
                this.rx = rx;
                this.ry = ry;
                this.dir = dir;
            }
            @Override
            public void accept(Visitor v) {
                // Passes the segment's own RectF rather than a copy, so a visitor that modifies it
                // changes this segment.
                v.visitRoundRect(rect, rx, ry, dir);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.addRoundRect(rect, rx, ry, dir);
            }
            @Override
            public Segment transform(Matrix m) {
                // mapRect replaces the copy with the bounding box of its mapped corners, and both
                // radii are multiplied by the x scale entry; e.g. scale 2 turns rect (0,0,10,10)
                // with radii 3 into (0,0,20,20) with radii 6.
                RectF r2 = new RectF(rect);
                m.mapRect(r2);
                float rx2 = rx * scaleX(m);
                float ry2 = ry * scaleX(m);
                return new Segment.RoundRect(r2, rx2, ry2, dir);
            }
        }

        static class Circle implements Segment {
            public float cx, cy, r;
            public android.graphics.Path.Direction dir;
            Circle(float cx, float cy, float r, android.graphics.Path.Direction dir) {
                this.cx = cx;
                this.cy = cy;
                this.r = r;
                this.dir = dir;
            }
            @Override
            public void accept(Visitor v) {
                v.visitCircle(cx, cy, r, dir);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.addCircle(cx, cy, r, dir);
            }
            @Override
            public Segment transform(Matrix m) {
                throw new Error("not implemented");
            }
        }

        static class Rect implements Segment {
            public RectF rect  = new RectF();
            public android.graphics.Path.Direction dir;
            Rect(RectF r, android.graphics.Path.Direction dir) {
                this.rect.set(r);
                this.dir = dir;
            }
            @Override
            public void accept(Visitor v) {
                v.visitRect(rect, dir);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.addRect(rect, dir);
            }
            @Override
            public Segment transform(Matrix m) {
                // The copy keeps this segment unchanged while mapRect overwrites r2 with the
                // axis-aligned box of the mapped corners, so under a rotation the result is that
                // box rather than a rotated rectangle.
                RectF r2 = new RectF(rect);
                m.mapRect(r2);
                return new Segment.Rect(r2, dir);
            }
        }

        static class Oval implements Segment {
            public RectF rect  = new RectF();
            public android.graphics.Path.Direction dir;
            Oval(RectF r, android.graphics.Path.Direction dir) {
                this.rect.set(r);
                this.dir = dir;
            }
            @Override
            public void accept(Visitor v) {
                v.visitOval(rect, dir);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.addOval(rect, dir);
            }
            @Override
            public Segment transform(Matrix m) {
                throw new Error("not implemented");
            }
        }

        static class Arc implements Segment {
            public RectF rect = new RectF();
            public float startAngle;
            public float sweepAngle;
            Arc(RectF oval, float startAngle, float sweepAngle) {
                this.rect.set(oval);
                this.startAngle = startAngle;
                this.sweepAngle = sweepAngle;
            }
            @Override
            public void accept(Visitor v) {
                v.visitArc(rect, startAngle, sweepAngle);
            }
            @Override
            public void to(android.graphics.Path apath) {
                apath.addArc(rect, startAngle, sweepAngle);
            }
            @Override
            public Segment transform(Matrix m) {
                throw new Error("not implemented");
            }
        }
    }

    /**
     * Records every builder call as a Segment in call order; nothing is drawn until resolve()
     * replays the list.
     */
    public static class Indirect extends Path {
        private ArrayList<Segment> list = new ArrayList<Segment>();
        /**
         * Stored apart from the segments and applied only when a platform path is built, so
         * reset() leaves it unchanged.
         */
        private android.graphics.Path.FillType fillType = android.graphics.Path.FillType.WINDING;
        @Override public void reset() { list.clear(); }
        @Override public void moveTo(float x, float y) { list.add(new Segment.MoveTo(x, y)); }
        @Override public void lineTo(float x, float y) { list.add(new Segment.LineTo(x, y)); }
        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) { list.add(new Segment.CubicTo(x1, y1, x2, y2, x, y)); }
        @Override public void quadTo(float x1, float y1, float x, float y) { list.add(new Segment.QuadTo(x1, y1, x, y)); }
        @Override public void close() { list.add(new Segment.Close()); }
        /**
         * Builds a new platform path on each call by replaying the segments in order and then
         * applying the fill type; the result is separate from this object, so later edits to it
         * are not recorded. An empty list yields an empty path.
         */
        @Override
        public android.graphics.Path resolve() {
            android.graphics.Path apath = new android.graphics.Path();
            final int n = list.size();
            for (int i=0;i<n;i++) {
                Segment seg = list.get(i);
                seg.to(apath);
            }
            apath.setFillType(fillType);
            return apath;
        }
        @Override
        public void accept(Segment.Visitor v) {
            final int n = list.size();
            for (int i=0;i<n;i++) {
                Segment seg = list.get(i);
                seg.accept(v);
            }
        }
        @Override
        public int size() {
            return list.size();
        }
        @Override
        public Segment get(int i) {
            return list.get(i);
        }
        @Override
        public void computeBounds(RectF out) {
            resolve().computeBounds(out, false);
        }
        @Override
        public android.graphics.Path.FillType getFillType() {
            return fillType;
        }
        @Override
        public void setFillType(android.graphics.Path.FillType fillType) {
            this.fillType = fillType;
        }
        @Override
        public void addRoundRect(RectF r, float rx, float ry, android.graphics.Path.Direction dir) {
            list.add(new Segment.RoundRect(r, rx, ry, dir));
        }
        @Override
        public void addCircle(float cx, float cy, float r, android.graphics.Path.Direction dir) {
            list.add(new Segment.Circle(cx, cy, r, dir));
        }
        @Override
        public void addRect(RectF r, android.graphics.Path.Direction dir) {
            list.add(new Segment.Rect(r, dir));
        }
        @Override
        public void addOval(RectF r, android.graphics.Path.Direction dir) {
            list.add(new Segment.Oval(r, dir));
        }
        @Override
        public void addArc(RectF oval, float startAngle, float sweepAngle) {
            list.add(new Segment.Arc(oval, startAngle, sweepAngle));
        }
        @Override
        public void addPath(Path path) {
            if (path instanceof Indirect) {
                list.addAll(((Indirect) path).list);
            }
            else {
                throw new Error("cannot add direct-path to indirect-path");
            }
        }
        @Override
        public boolean strokeContainsPoint(Paint aPaint, PointF p) {
            android.graphics.Path apath = resolve();
            android.graphics.Path strokePath = new android.graphics.Path();
            aPaint.getFillPath(apath, strokePath);
            return pathContainsPoint(strokePath, p);
        }
        @Override
        public boolean fillContainsPoint(PointF p) {
            android.graphics.Path apath = resolve();
            return pathContainsPoint(apath, p);
        }
        @Override
        public void transform(Matrix m, Path out) {
            if (out instanceof Direct) {
                android.graphics.Path apath = resolve();
                apath.transform(m, ((Direct) out).apath);
            }
            else if (out instanceof Indirect) {
                Indirect d = (Indirect) out;
                d.list.clear();
                final int n = list.size();
                for (int i=0;i<n;i++) {
                    Segment seg = list.get(i);
                    d.list.add(seg.transform(m));
                }
            }
            else {
                throw new IllegalArgumentException("type mismatch");
            }
        }
        @Override
        public void transform(Matrix m) {
            ArrayList<Segment> segments = new ArrayList<Segment>();
            final int n = list.size();
            for (int i=0;i<n;i++) {
                Segment seg = list.get(i);
                segments.add(seg.transform(m));
            }
            list = segments;
        }
    }

    /**
     * Thin wrapper that forwards each call to one platform path; it keeps no segment list, so
     * size() reports -1 and accept()/get() throw.
     */
    public static class Direct extends Path {
        private android.graphics.Path apath;

        Direct() {
            this(new android.graphics.Path());
        }

        @Deprecated
        public Direct(android.graphics.Path apath) {
            this.apath = apath;
        }
        @Override public void reset() { apath.reset(); }
        @Override public void moveTo(float x, float y) { apath.moveTo(x, y); }
        @Override public void lineTo(float x, float y) { apath.lineTo(x, y); }
        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) { apath.cubicTo(x1, y1, x2, y2, x, y); }
        @Override public void quadTo(float x1, float y1, float x, float y) { apath.quadTo(x1, y1, x, y); }
        @Override public void close() { apath.close(); }
        @Override
        public android.graphics.Path resolve() {
            return apath;
        }
        @Override
        public void accept(Segment.Visitor v) {
            throw new Error("N/A");
        }
        @Override
        public int size() {
            return -1;
        }
        @Override
        public Segment get(int i) {
            throw new Error("N/A");
        }
        @Override
        public void computeBounds(RectF out) {
            apath.computeBounds(out, false);
        }
        @Override
        public android.graphics.Path.FillType getFillType() {
            return apath.getFillType();
        }
        @Override
        public void setFillType(android.graphics.Path.FillType fillType) {
            apath.setFillType(fillType);
        }
        @Override
        public void addRoundRect(RectF r, float rx, float ry, android.graphics.Path.Direction dir) {
            apath.addRoundRect(r, rx, ry, dir);
        }
        @Override
        public void addCircle(float cx, float cy, float r, android.graphics.Path.Direction dir) {
            apath.addCircle(cx, cy, r, dir);
        }
        @Override
        public void addRect(RectF r, android.graphics.Path.Direction dir) {
            apath.addRect(r, dir);
        }
        @Override
        public void addOval(RectF r, android.graphics.Path.Direction dir) {
            apath.addOval(r, dir);
        }
        @Override
        public void addArc(RectF oval, float startAngle, float sweepAngle) {
            apath.addArc(oval, startAngle, sweepAngle);
        }
        @Override
        public void addPath(Path path) {
            apath.addPath(path.resolve());
        }
        @Override
        public boolean strokeContainsPoint(Paint aPaint, PointF p) {
            android.graphics.Path strokePath = new android.graphics.Path();
            aPaint.getFillPath(apath, strokePath);
            return pathContainsPoint(strokePath, p);
        }
        @Override
        public boolean fillContainsPoint(PointF p) {
            return pathContainsPoint(apath, p);
        }
        @Override
        public void transform(Matrix m, Path out) {
            if (out instanceof Direct) {
                apath.transform(m, ((Direct) out).apath);
            }
            else {
                throw new IllegalArgumentException("type mismatch");
            }
        }
        @Override
        public void transform(Matrix m) {
            apath.transform(m);
        }
    }

    /**
     * Builder calls shared by both subclasses; on a Direct path they take effect on the platform
     * path at once, on an Indirect one they append a segment.
     */
    abstract public void reset();
    abstract public void moveTo(float x, float y);
    abstract public void lineTo(float x, float y);
    abstract public void cubicTo(float x1, float y1, float x2, float y2, float x, float y);
    abstract public void quadTo(float x1, float y1, float x, float y);
    abstract public void close();
    /**
     * Hands out a platform path for drawing or testing; whether it is the live path or a fresh
     * copy depends on the subclass.
     */
    abstract public android.graphics.Path resolve();
    abstract public void accept(Segment.Visitor v);
    abstract public int size();
    abstract public Segment get(int i);
    abstract public void computeBounds(RectF out);
    abstract public android.graphics.Path.FillType getFillType();
    abstract public void setFillType(android.graphics.Path.FillType fillType);
    abstract public void addRoundRect(RectF r, float rx, float ry, android.graphics.Path.Direction dir);
    abstract public void addCircle(float cx, float cy, float r, android.graphics.Path.Direction dir);
    abstract public void addRect(RectF r, android.graphics.Path.Direction dir);
    abstract public void addOval(RectF r, android.graphics.Path.Direction dir);
    abstract public void addArc(RectF oval, float startAngle, float sweepAngle);
    abstract public void addPath(Path path);

    /**
     * Both hit tests go through pathContainsPoint, so points outside the tested path's bounding
     * box always give false.
     */
    abstract public boolean strokeContainsPoint(Paint aPaint, PointF p);
    abstract public boolean fillContainsPoint(PointF p);
    /**
     * The two-argument form writes into out and leaves this path as it is; the one-argument form
     * changes this path itself.
     */
    abstract public void transform(Matrix m, Path out);
    abstract public void transform(Matrix m);
}
