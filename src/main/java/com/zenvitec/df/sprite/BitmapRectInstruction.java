/*
 * Draws the sourceRect part of a bitmap stretched into destinationRect, and uses destinationRect
 * for both bounds and hit testing. Both rects must be set before paint or getBounds is called.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

class BitmapRectInstruction implements GraphicsInstruction {
	public BitmapRectInstruction(Bitmap bm) {
		this.bm = bm;
	}
	private Bitmap bm;
	/**
	 * Filtering and anti-aliasing smooth the bitmap when the source rect is scaled to a
	 * destination of a different size.
	 */
	private android.graphics.Paint apaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
	
	// ソースのRECT
	private Rect sourceRect;
	public Rect getSourceRect() { return sourceRect; }
	public void setSourceRect(Rect sourceRect) { this.sourceRect = sourceRect; }
	
	// 移動先のRECT
	private RectF destinationRect;
	public RectF getDestinationRect() { return destinationRect; }
	public void setDestinationRect(RectF destinationRect) { this.destinationRect = destinationRect; }
	
	@Override
	public void paint(Context ctx) {
		ctx.drawBitmap(bm, sourceRect, destinationRect, apaint);
	}

	@Override
	public RectF getBounds() {
		// The stored RectF is returned as is, so a caller that changes it also moves where the
		// bitmap is drawn.
		return destinationRect;
	}

	@Override
	public boolean containsPoint(PointF p) {
		return getBounds().contains(p.x, p.y);
	}
	
	@Override
	public GraphicsInstruction clone() {
		BitmapRectInstruction d = new BitmapRectInstruction(bm);
		// The copy refers to the same Rect and RectF objects, so a change made through one
		// instance's rect is seen by the other.
		d.sourceRect = sourceRect;
		d.destinationRect = destinationRect;
		return d;
	}
	
	@Override
	public String toString() {
		String s = "";
		s += " bounds=" + Geometry.toString(getBounds());
		return "{Br" + s + "}";
	}
}
