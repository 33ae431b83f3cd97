/*
 * Renders a sprite hierarchy into an ARGB_8888 bitmap that is created on first paint at the
 * configured size. Each paint places the sprite's own position at a given bitmap point with a
 * given scale and draws over what is already there; the bitmap is kept until clear().
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Represents a rasterizer which converts hierarchy of display object to bitmap.
 */
public class Rasterizer
{

	private int width, height;

	private Bitmap bitmap;
	private Canvas canvas;

	public Rasterizer()
	{
		this(0, 0);
	}

	public Rasterizer(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public Bitmap getImage()
	{
		return bitmap;
	}

	public void clear()
	{
		bitmap = null;
		canvas = null;
	}

	/**
	 * Creates the bitmap and canvas only once, so width or height changed after the first paint
	 * take effect only after clear().
	 */
	private Canvas ensure()
	{
		if (bitmap == null)
		{
			// With the default size of 0x0, Android's createBitmap throws, so setWidth and
			// setHeight must be given positive values before painting.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
		return canvas;
	}

	public void paint(Sprite sprite, float x, float y, float scalex, float scaley)
	{
		Canvas canvas = ensure();

		// 座標変換
		float tx = x - (sprite.getX() * scalex);
		float ty = y - (sprite.getY() * scaley);

		canvas.save();

		Matrix m = new Matrix();
		// Pre-translate then pre-scale maps a sprite point p to t + s*p. Example: sprite x 10,
		// scalex 2, target x 100 gives tx 80, and 80 + 2*10 = 100.
		m.preTranslate(tx, ty);
		m.preScale(scalex, scaley);
		canvas.concat(m);

		// 描画可能領域を計算して、Dirty rect とする
		RectF r = new RectF(0, 0, width, height);
		// The whole bitmap area, mapped back through the inverse matrix, gives the sprite-space
		// region the bitmap covers, which becomes the context's dirty rect.
		r = Geometry.transform(Geometry.invert(m), r);

		// 描画
		CanvasContext ctx = new CanvasContext();
		ctx.setCanvas(canvas);
		ctx.setSize(width, height);
		ctx.setBitmap(bitmap);
		ctx.setDirtyRect(r);
		sprite.paint(ctx);

		// 座標戻す
		canvas.restore();
	}
}
