/*
 * Renders a layer by having the vector renderer paint into an offscreen bitmap the size of the
 * layer view's surface, then copies that bitmap to the target canvas at the origin. getOffscreen
 * allocates the bitmap or adapts it when the surface size changes, and in those cases widens the
 * repaint region to the whole surface. updateOffscreen clears the clipped region and lets the
 * vector renderer repaint it through a context that copies the original's detail-window flag.
 * setOwner must be called before paint.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;

// Viewportの矩形更新を入れ込む必要があります。
class RenderAsLiveBitmap implements Renderer {

	private Layer owner;

	private Renderer renderAsVector;

	private Bitmap offscreenBitmap;
	private Point offscreenSize;
	private CanvasContext offscreenCtx;
	private Canvas canvas;

	/**
	 * Creates this.
	 *
	 * @param renderAsVector vector renderer
	 */
	RenderAsLiveBitmap(RenderAsVector renderAsVector)
	{
		this.offscreenSize = new Point();
		this.offscreenCtx = new CanvasContext();
		this.canvas = new Canvas();
		this.renderAsVector = renderAsVector;
	}

	/**
	 * Answers the offscreen bitmap.
	 * @return the offscreen bitmap
	 */
	public Bitmap getOffscreenBitmap()
	{
		return offscreenBitmap;
	}

	/**
	 * Paints offscreen-bitmap as bitmap.
	 *
	 * @param ctx the graphic system context
	 */
	private void paintAsBitmap(CanvasContext ctx)
	{
		Bitmap bm = getOffscreen(ctx.getDirtyRect(), ctx);
		if( bm != null )
		{
			ctx.getCanvas().drawBitmap( bm, 0, 0, null );
		}
	}

	private Bitmap getOffscreen(RectF r, CanvasContext originalCtx)
	{
		LayerView layerView = owner.getLayerView();
		Point ssize = layerView.getSurfaceSize();
		if( offscreenBitmap == null )
		{
			offscreenBitmap = createBitmap(ssize);
			offscreenSize.x = ssize.x;
			offscreenSize.y = ssize.y;
			// A new bitmap holds nothing yet, so the whole surface is repainted rather than only
			// the dirty rect.
			r = layerView.getSurfaceRect();

		} else if( ssize.x != offscreenSize.x || ssize.y != offscreenSize.y )
		{
			// When the surface shrinks within the current bitmap, the bitmap is erased and reused.
			// It keeps its larger dimensions while offscreenSize records the smaller surface. A
			// surface that grows in either direction gets a new bitmap.
			if( ssize.x <= offscreenBitmap.getWidth() && ssize.y <= offscreenBitmap.getHeight() )
			{
				offscreenBitmap.eraseColor(Color.TRANSPARENT); // 必要?
			}
			else
			{
				offscreenBitmap.recycle();
				offscreenBitmap = createBitmap(ssize);
			}
			offscreenSize.x = ssize.x;
			offscreenSize.y = ssize.y;
			r = layerView.getSurfaceRect();
		}
		// The bitmap is null when the surface has a zero or negative dimension, and then nothing
		// is drawn.
		if( offscreenBitmap != null )
		{
			updateOffscreen(r, originalCtx);
		}
		return offscreenBitmap;
	}

	private void updateOffscreen(RectF r, CanvasContext originalCtx)
	{
		// ビットマップの更新
		// 変更判定を実装してください.
		canvas.setBitmap(offscreenBitmap);
		canvas.save();
		canvas.clipRect(r);
			// CLEAR inside the clip wipes only the dirty region to transparent, so old pixels
			// there do not remain under the new drawing.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		{
			// Context
			offscreenCtx.setSize(offscreenSize.x, offscreenSize.y);
			offscreenCtx.setCanvas(canvas);
			offscreenCtx.setDirtyRect(r);
			offscreenCtx.setDetailWindow(originalCtx.isDetailWindow());

			// Vectorにまかせる（挑戦)
			renderAsVector.paint(offscreenCtx);
		}
		canvas.restore();
	}

	private static Bitmap createBitmap(Point size)
	{
		return size.x > 0 && size.y > 0 ? Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888) : null;
	}

	@Override
	public void setOwner(Layer owner)
	{
		this.owner = owner;
	}

	@Override
	public void paint(CanvasContext ctx)
	{
		paintAsBitmap(ctx);
	}

}
