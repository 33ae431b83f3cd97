/*
 * Static helpers that build and reshape Android RectF and Rect values from doubles, points and
 * SizeF sizes. Builders narrow doubles to float and return new objects; setters mutate the passed
 * rectangle in place, keeping left and top as the anchor; inset, offset, intersection and union
 * work on a copy, so their inputs are left alone.
 */
package com.zenvitec.cm;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {
	/**
	 * All edges start at 0; final fixes only the reference, so the edges of this shared instance
	 * stay writable.
	 */
	final public static RectF Empty = new RectF();

	public static SizeF Size(double w, double h) {
		return new SizeF((float) w, (float) h);
	}
	public static PointF Point(double x, double y) {
		return new PointF((float) x, (float) y);
	}
	public static RectF Rect(double l, double t, double r, double b) {
		return new RectF((float) l, (float) t, (float) r, (float) b);
	}
	/**
	 * Turns size into far edges before narrowing: x=10, w=5 gives right 15.
	 */
	public static RectF RectBySize(double x, double y, double w, double h) {
		return Rect(x, y, x+w, y+h);
	}
	public static RectF Rect(PointF lt, PointF rb) {
		return new RectF(lt.x, lt.y, rb.x, rb.y);
	}
	public static RectF Rect(PointF lt, SizeF sz) {
		return new RectF(lt.x, lt.y, lt.x + sz.width, lt.y + sz.height);
	}
	public static SizeF RectSize(RectF rc) {
		return new SizeF( rc.width(), rc.height() );
	}
	public static PointF LeftTop(RectF rc) {
		return new PointF(rc.left, rc.top);
	}
	public static PointF RightBottom(RectF rc) {
		return new PointF(rc.right, rc.bottom);
	}
	public static PointF getOrigin(RectF src) {
		return new PointF(src.left, src.top);
	}
	public static SizeF getSize(RectF src) {
		return new SizeF( src.width(), src.height() );
	}
	public static void setWidth(RectF dst, float width) {
		dst.right = dst.left + width;
	}
	public static void setHeight(RectF dst, float height) {
		dst.bottom = dst.top + height;
	}
	/**
	 * offsetTo moves both edges, so width and height are kept; setOriginSize instead rewrites all
	 * four edges.
	 */
	public static void setOrigin(RectF dst, PointF origin) {
		dst.offsetTo(origin.x, origin.y);
	}
	public static void setOrigin(RectF dst, float x, float y) {
		dst.offsetTo(x, y);
	}
	public static void setSize(RectF dst, SizeF size) {
		dst.right 	= dst.left + size.width;
		dst.bottom 	= dst.top  + size.height;
	}
	public static void setSize(RectF dst, float width, float height) {
		dst.right 	= dst.left + width;
		dst.bottom 	= dst.top  + height;
	}
	public static void setSize(Rect dst, int width, int height) {
		dst.right 	= dst.left + width;
		dst.bottom 	= dst.top  + height;
	}
	public static void setOriginSize(RectF dst, float x, float y, float width, float height) {
		dst.left 	= x;
		dst.top 	= y;
		dst.right 	= dst.left + width;
		dst.bottom 	= dst.top  + height;
	}
	public static void setOriginSize(Rect dst, int x, int y, int width, int height) {
		dst.left 	= x;
		dst.top 	= y;
		dst.right 	= dst.left + width;
		dst.bottom 	= dst.top  + height;
	}
	public static void setOriginSize(RectF dst, PointF origin, SizeF size) {
		dst.left 	= origin.x;
		dst.top 	= origin.y;
		dst.right 	= dst.left + size.width;
		dst.bottom 	= dst.top  + size.height;
	}	
	/**
	 * Positive dx shrinks both sides, so width 10 with dx=2 becomes 6; negative values grow it.
	 */
	public static RectF inset(RectF rect, float dx, float dy) {
		RectF ret = new RectF(rect);
		ret.inset(dx, dy);
		return ret;
	}
	public static RectF offset(RectF rect, float dx, float dy) {
		RectF ret = new RectF(rect);
		ret.offset(dx, dy);
		return ret;
	}
	public static boolean isSameSize(Rect r1, Rect r2) {
		return ((r1.width() == r2.width()) && (r1.height() == r2.height()));
	}
	public static boolean isSameSize(RectF r1, RectF r2) {
		return ((r1.width() == r2.width()) && (r1.height() == r2.height()));
	}
	/**
	 * setIntersect leaves ret untouched when r1 and r2 do not overlap, so the result is then an
	 * all-zero RectF, and its boolean result is not passed on.
	 */
	public static RectF intersection(RectF r1, RectF r2) {
		RectF ret = new RectF();
		ret.setIntersect(r1, r2);
		return ret;
	}
	/**
	 * RectF.union skips an empty r2, so the result is then a copy of r1.
	 */
	public static RectF union(RectF r1, RectF r2) {
		RectF ret = new RectF(r1);
		ret.union(r2);
		return ret;
	}
	// dstをworld内に収める
	public static void clipRect(Rect dst, Rect world) {
		// Clamps each edge on its own: dst 0..5 against world 10..20 ends with left 10 and right
		// 5.
		if (dst.left   < world.left)   dst.left    = world.left;
		if (dst.right  > world.right)  dst.right   = world.right;
		if (dst.top    < world.top)    dst.top     = world.top;
		if (dst.bottom > world.bottom) dst.bottom  = world.bottom;
	}
}
