/*
 * Fills a rectangle with copies of a bitmap, each scaled by scaleX and scaleY, stepping from the
 * top-left corner across each row and then down. Each tile is snapped to whole pixels and drawn
 * through one reused matrix. The rect also gives the bounds and the hit-test area.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

class BitmapTiledInstruction implements GraphicsInstruction {
	
	private Bitmap bm;
	private RectF rect;
	private float scaleX;
	private float scaleY;
	private android.graphics.Paint apaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reset for each tile in drawBitmap rather than allocated per tile.
	 */
	private Matrix matrix = new Matrix();
	
	BitmapTiledInstruction(Bitmap bm, RectF rect, float scaleX, float scaleY) {
		this.bm = bm;
		this.rect = rect;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	@Override
	public void paint(Context ctx) {
		float bw = bm.getWidth() * scaleX;
		float bh = bm.getHeight() * scaleY;
		// Tiles start at rect.left and rect.top; the last tile in a row or column can reach past
		// rect.right or rect.bottom.
		for (float y = rect.top; y < rect.bottom; y = y + bh) {
			for (float x = rect.left; x < rect.right; x = x + bw) {
				drawBitmap(ctx, x, y, x + bw, y + bh, apaint);
			}
		}
	}
	
	private void drawBitmap(Context ctx, float left, float top, float right, float bottom, android.graphics.Paint paint) {
		// Snapping outward to whole pixels and adding one pixel makes neighbouring tiles overlap,
		// so no gap shows between them; a tile from 10.4 to 42.4 is drawn from 10 to 44.
		float x0 = (float)Math.floor(left);
		float y0 = (float)Math.floor(top);
		float x1 = (float)Math.ceil(right) + 1;
		float y1 = (float)Math.ceil(bottom) + 1;
		// This local scale replaces the field's scale for this tile: it stretches the bitmap
		// across the snapped width, 34 px for the tile above.
		float scaleX = (x1 - x0) / bm.getWidth();
		float scaleY = (y1 - y0) / bm.getHeight();
		matrix.setTranslate(x0, y0);
		matrix.preScale(scaleX, scaleY);
		ctx.drawBitmap(bm, matrix, paint);
	}
	
	@Override
	public RectF getBounds() {
		return rect;
	}

	@Override
	public boolean containsPoint(PointF p) {
		return rect.contains(p.x, p.y);
	}

	@Override
	public GraphicsInstruction clone() {
		// The copy shares the same RectF object as this instance.
		return new BitmapTiledInstruction(bm, rect, scaleX, scaleY);
	}

	@Override
	public String toString() {
		String s = "";
		s += " rect=" + Geometry.toString(rect);
		return "{Bt" + s + "}";
	}
}
