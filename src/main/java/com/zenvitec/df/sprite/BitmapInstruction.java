/*
 * Draws one bitmap placed at (x, y) and scaled by scaleX and scaleY, through a transform matrix
 * that is built on demand and cached. The same position and scale fields give the bounds used for
 * hit testing.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

class BitmapInstruction implements GraphicsInstruction {

	public BitmapInstruction(Bitmap bm) {
		this.bm = bm;
	}
	private Bitmap bm;
	/**
	 * Created once per instance with default flags and reused for every paint.
	 */
	private android.graphics.Paint apaint = new android.graphics.Paint();
	
	// X座標
	private float x;
	public float getX() { return x; }
	public void setX(float x) { this.x = x; matrix = null; }
	
	// Y座標
	private float y;
	public float getY() { return y; }
	public void setY(float y) { this.y = y; matrix = null; }
	
	// X方向のスケール(デフォルト値 1.0)
	private float scaleX = 1.0f; 
	public float getScaleX() { return scaleX; }
	public void setScaleX(float scaleX) { this.scaleX = scaleX; matrix = null; }
	
	// Y方向のスケール(デフォルト値 1.0)
	private float scaleY = 1.0f; 
	public float getScaleY() { return scaleY; }
	public void setScaleY(float scaleY) { this.scaleY = scaleY; matrix = null; }

	private Matrix createMatrix() {
		Matrix m = new Matrix();
		// Applied as translate then pre-scale, so the bitmap is scaled about its top-left corner
		// and then moved to (x, y).
		m.preTranslate(x, y);
		m.preScale(scaleX, scaleY);
		return m;
	}
	private Matrix matrix;
	/**
	 * The matrix is built on demand and cached; setX, setY, setScaleX and setScaleY clear it, so
	 * it is rebuilt from the current fields on the next paint.
	 */
	private Matrix getMatrix() {
		if (matrix == null) {
			matrix = createMatrix();
		}
		return matrix;
	}
	
	@Override
	public void paint(Context ctx) {
		ctx.drawBitmap(bm, getMatrix(), apaint);
	}

	@Override
	public RectF getBounds() {
		// Example: a 100×50 bitmap at (10, 20) with scale 2 gives bounds (10, 20, 210, 120), the
		// same area the matrix draws into.
		float w = bm.getWidth() * scaleX;
		float h = bm.getHeight() * scaleY;
		return new RectF(x, y, x + w, y + h);
	}

	@Override
	public boolean containsPoint(PointF p) {
		return getBounds().contains(p.x, p.y);
	}
	
	@Override
	public GraphicsInstruction clone() {
		// The copy starts with no cached matrix and builds its own on its first paint.
		BitmapInstruction d = new BitmapInstruction(bm);
		d.x = x;
		d.y = y;
		d.scaleX = scaleX;
		d.scaleY = scaleY;
		return d;
	}
	
	@Override
	public String toString() {
		String s = "";
		s += " bounds=" + Geometry.toString(getBounds());
		return "{Bi" + s + "}";
	}
}
