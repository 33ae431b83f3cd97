/*
 * A drawing command that renders a string at (x, y) with a paint and alpha through the Context. It
 * reports a hit-test rectangle built from the paint's measured width and font metrics. The bounds
 * are computed on the first getBounds call and then cached. The setters do not clear that cache,
 * so changes made after the first call are not reflected in bounds or in containsPoint.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * 文字列を描画する命令。
 */
class TextInstruction implements GraphicsInstruction {

	// 描画開始点。
	private float x;
	private float y;
	// 描画文字
	private String text;
	// アルファ値
	private float alpha;
	// ペイント
	private android.graphics.Paint paint;
	private RectF bounds;

	public float getX() {
		return x;
	}
	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}
	public void setY(float y) {
		this.y = y;
	}
	
	

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	
	public float getAlpha() {
		return alpha;
	}
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	
	public android.graphics.Paint getPaint() {
		return paint;
	}
	public void setPaint(android.graphics.Paint paint) {
		this.paint =paint;
	}
	
	
	// 文字列の幅と、フォントのascent/descentから高さを求めて矩形を返す。
	public static RectF rectOfString(String text, android.graphics.Paint paint) {		
		// The height is descent minus ascent; because ascent is negative, an ascent of -12 and a
		// descent of 3 give a height of 15. The rectangle is anchored at the origin.
		float width = paint.measureText(text);
		android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
		float y0 = fm.ascent;
		float y1 = fm.descent;
		return new RectF(0, 0, width, y1 - y0);
	}

	// bounds矩形を構築する。
	private RectF createBounds() {

		// 文字列の存在する領域の矩形を計算
		RectF r = rectOfString(text, paint);
		
		// 描画開始点へオフセットさせる
		r.offset(this.x, this.y);
		return r;
	}

	/**
	 * 文字列をcontextに描画する。
	 */
	@Override
	public void paint(Context ctx) {
		if (text != null && paint != null) {
			ctx.drawText(text, x, y, alpha, paint);
		}
	}
	
	/**
	 * Return instruction's bounds.
	 */
	@Override
	public RectF getBounds() {
		// Built once from the current text, paint and position; later setter calls do not rebuild
		// it.
		if (bounds == null) bounds = createBounds();
		return bounds;
	}
	
	
	/**
	 * hits check(point)
	 */
	@Override
	public boolean containsPoint(PointF p) {
		// Tests against the cached bounds, so a hit covers the whole measured line box.
		return getBounds().contains(p.x, p.y);
	}

	

	@Override
	public GraphicsInstruction clone() {
		// The cached bounds are not copied; the Paint object is shared with
		// the original.
		TextInstruction d = new TextInstruction();
		d.x = this.x;
		d.y = this.y;
		d.text = this.text;
		d.alpha = this.alpha;
		d.paint = this.paint;
		return d;		
	}

	@Override
	public String toString() {
		String s = " bounds=" + Geometry.toString(this.getBounds());
		return "{Ti" + s + "}"; 
	}
	
}
