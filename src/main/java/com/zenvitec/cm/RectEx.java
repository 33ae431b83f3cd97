/*
 * Holds a float rectangle as origin plus size and converts it to and from Android RectF (edges)
 * and integer Rect. Instance methods build a fresh RectF through newRectF and delegate containment
 * and intersection to it. Integer conversion comes rounded (newRect), shrunk to whole pixels
 * inside the float area (newInRect) or grown to cover it (newOutRect).
 */
package com.zenvitec.cm;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectEx {
	public float x;
	public float y;
	public float width;
	public float height;
	
	public RectEx() {
		x = y = width = height = 0.0f;
	}
	public RectEx(float _x, float _y, float _w, float _h) {
		x = _x;
		y = _y;
		width = _w;
		height = _h;
	}
	/**
	 * Size is the corner difference, so corners given in the wrong order yield a negative width or
	 * height instead of a normalised rectangle.
	 */
	public RectEx(PointF aPtLT, PointF aPtRB) {
		x = aPtLT.x;
		y = aPtLT.y;
		width = aPtRB.x - aPtLT.x;
		height = aPtRB.y - aPtLT.y;
	}
	public RectEx(PointF aPtLT, SizeF aSize) {
		x = aPtLT.x;
		y = aPtLT.y;
		width = aSize.width;
		height = aSize.height;
	}
	public RectEx(RectEx aRect) {
		x = aRect.x;
		y = aRect.y;
		width = aRect.width;
		height = aRect.height;
	}
	/**
	 * A RectF from (1,2) to (4,6) becomes x=1, y=2, width=3, height=4.
	 */
	public RectEx(RectF aRect) {
		x = aRect.left;
		y = aRect.top;
		width = aRect.width();
		height = aRect.height();
	}
	public void set(RectEx aRect) {
		x = aRect.x;
		y = aRect.y;
		width = aRect.width;
		height = aRect.height;
	}
	public void set(RectF aRect) {
		x = aRect.left;
		y = aRect.top;
		width = aRect.width();
		height = aRect.height();
	}
	public void set(float l, float t, float w, float h) {
		x = l;
		y = t;
		width = w;
		height = h;
	}
	public RectF getRectF() {
		return RectEx.newRectF(x, y, width, height);
	}
	public Rect getRect() {
		return RectEx.newRect(x, y, width, height);
	}
	public Rect getOutRect() {
		return RectEx.newOutRect(x, y, width, height);
	}
	public Rect getInRect() {
		return RectEx.newInRect(x, y, width, height);
	}
	public void offset(float dx, float dy) {
		x += dx;
		y += dy;
	}
	/**
	 * Android RectF.contains is half-open and rejects empty rectangles, so a point on the right or
	 * bottom edge, or any point in a zero-width box, is outside.
	 */
	public boolean contains(PointF pt) {
		RectF r = getRectF();
		return r.contains(pt.x, pt.y);
	}
	public static void setWidth(RectF dst, float w) {
		dst.right = dst.left + w;
	}
	public static void setHeight(RectF dst, float h) {
		dst.bottom = dst.top + h;
	}
	public static RectF newRectF(float x, float y, float w, float h) {
		return new RectF(x, y, x + w, y + h);
	}
	public static RectF newRectF(PointF aPtLT, SizeF aSize) {
		return new RectF(aPtLT.x, aPtLT.y, aPtLT.x + aSize.width, aPtLT.y + aSize.height);
	}
	public static RectF newRectF(PointF aPtLT, PointF aPtRB) {
		return new RectF(aPtLT.x, aPtLT.y, aPtRB.x, aPtRB.y);
	}
	public static Rect newRect(int x, int y, int w, int h) {
		return new Rect(x, y, x + w, y + h);
	}
	/**
	 * Rounds each edge on its own rather than origin and size, so x=0.4, w=1.2 gives left 0, right
	 * round(1.6)=2, a width of 2, not round(1.2)=1.
	 */
	public static Rect newRect(float x, float y, float w, float h) {
		return new Rect(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h));
	}
	public static void setRect(Rect dst, float x, float y, float w, float h) {
		dst.left 	= Math.round(x);
		dst.top 	= Math.round(y);
		dst.right 	= Math.round(x + w);
		dst.bottom 	= Math.round(y + h);
	}
	/**
	 * Shrinks to whole pixels inside the float area: x=1.2, w=3.5 gives left ceil(1.2)=2, right
	 * floor(4.7)=4; spans under a pixel can end with left past right, e.g. x=1.2, w=0.3 gives 2
	 * and 1.
	 */
	public static Rect newInRect(float x, float y, float w, float h) {
		return new Rect((int)Math.ceil(x), (int)Math.ceil(y), (int)Math.floor(x + w), (int)Math.floor(y + h));
	}
	/**
	 * Grows to whole pixels covering the float area: x=1.2, w=3.5 gives left floor(1.2)=1, right
	 * ceil(4.7)=5.
	 */
	public static Rect newOutRect(float x, float y, float w, float h) {
		return new Rect((int)Math.floor(x), (int)Math.floor(y), (int)Math.ceil(x + w), (int)Math.ceil(y + h));
	}
	public static Rect newRect(Point ptLT, Size size) {
		return newRect(ptLT.x, ptLT.y, size.width, size.height);
	}
	public static Rect newRect(PointF ptLT, SizeF size) {
		return newRect(ptLT.x, ptLT.y, size.width, size.height);
	}
	public static Rect newInRect(PointF ptLT, SizeF size) {
		return newInRect(ptLT.x, ptLT.y, size.width, size.height);
	}
	public static Rect newOutRect(PointF ptLT, SizeF size) {
		return newOutRect(ptLT.x, ptLT.y, size.width, size.height);
	}
	public static Rect newRect(Point ptLT, Point ptRB) {
		return new Rect(ptLT.x, ptLT.y, ptRB.x, ptRB.y);
	}
	public static Rect newRect(PointF ptLT, PointF ptRB) {
		return new Rect(Math.round(ptLT.x), Math.round(ptLT.y), Math.round(ptRB.x), Math.round(ptRB.y));
	}
	public static Rect newInRect(PointF ptLT, PointF ptRB) {
		return new Rect((int)Math.ceil(ptLT.x), (int)Math.ceil(ptLT.y), (int)Math.floor(ptRB.x), (int)Math.floor(ptRB.y));
	}
	public static Rect newOutRect(PointF ptLT, PointF ptRB) {
		return new Rect((int)Math.floor(ptLT.x), (int)Math.floor(ptLT.y), (int)Math.ceil(ptRB.x), (int)Math.ceil(ptRB.y));
	}
	public static Rect newRect(RectF rectf) {
		return new Rect(Math.round(rectf.left), Math.round(rectf.top), Math.round(rectf.right), Math.round(rectf.bottom));
	}
	public static Rect newInRect(RectF rectf) {
		return new Rect((int)Math.ceil(rectf.left), (int)Math.ceil(rectf.top), (int)Math.floor(rectf.right), (int)Math.floor(rectf.bottom));
	}
	public static Rect newOutRect(RectF rectf) {
		return new Rect((int)Math.floor(rectf.left), (int)Math.floor(rectf.top), (int)Math.ceil(rectf.right), (int)Math.ceil(rectf.bottom));
	}
	/**
	 * intersect mutates r0, but r0 is a fresh copy, so a and b stay unchanged; rectangles that
	 * only share an edge do not count as intersecting.
	 */
	public static boolean Intersects(RectEx a, RectEx b) {
		RectF r0 = a.getRectF();
		RectF r1 = b.getRectF();
		return r0.intersect(r1);
	}
	public static RectEx Intersection(RectEx a, RectEx b) {
		RectF r0 = a.getRectF();
		RectF r1 = b.getRectF();
		// On success intersect has already shrunk r0 to the overlap, which is copied into a new
		// RectEx; no overlap gives null.
		if (r0.intersect(r1) == false) return null;
		else return new RectEx(r0);
	}
	/**
	 * Compares raw floats with !=, so 0.0f equals -0.0f and two distinct instances holding NaN are
	 * never equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		RectEx rectEx = (RectEx) obj;

		if (rectEx.x != x) return false;
		if (rectEx.y != y) return false;
		if (rectEx.width != width) return false;
		if (rectEx.height != height) return false;

		return true;
	}

	/**
	 * Maps both signed zeros to hash 0, keeping it in step with equals, which treats them as
	 * equal.
	 */
	public int hashCode() {
		int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
		result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
		return result;
	}
	public String toString() {
		return "RectEx"
				+ "(" + x
				+ ", " + y
				+ ", " + width
				+ ", " + height
				+ ")";
	}
}
