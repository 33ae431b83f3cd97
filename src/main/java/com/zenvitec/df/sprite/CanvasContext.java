/*
 * Implements Context by forwarding matrix, clip and draw calls to a held Android Canvas, while
 * keeping layer state that callers set between draws: accumulated alpha, drop shadow, dirty
 * rectangle and size. Every draw passes its Paint through formula, which writes the combined alpha
 * and the current shadow into that Paint first. setCanvas must be called before any wrapper
 * method, since each one dereferences the canvas field.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.pdf.PDFPage;

import java.util.List;

/**
 * Context backed by an Android Canvas.
 */
public class CanvasContext implements Context {
	
	private Canvas canvas;
	private float alpha = 1.0f;
	private DropShadow dropShadow;
	/**
	 * Owned by this object: setDirtyRect copies values into it, and getDirtyRect returns this same
	 * live instance.
	 */
	private RectF dirtyRect = new RectF();
	private Point size = new Point();
	private Bitmap bitmap;
	private boolean detailWindow;

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public void setDetailWindow(boolean detailWindow) {
		this.detailWindow = detailWindow;
	}
	
	/**
	 *  multiply alpha and a
	 */
	private int mul(float a) {
		// Scales 255 by the accumulated alpha and the per-call factor, truncating toward zero;
		// alpha 0.5 with a 0.5 gives (int)63.75 = 63.
		return (int)(0xFF*alpha*a);
	}
	
	/**
	 *  apply formula for paint
	 */
	private android.graphics.Paint formula(float a, android.graphics.Paint paint) {
		// The caller's Paint is changed in place. Any alpha set on it is overwritten, and its
		// shadow layer is either set or cleared, so a shadow from an earlier draw does not carry
		// over once dropShadow is null.
		paint.setAlpha(mul(a));
		if (dropShadow != null) {
			paint.setShadowLayer(dropShadow.blur, dropShadow.x, dropShadow.y, dropShadow.getARGB());
		} else {
			paint.clearShadowLayer();
		}
		return paint;
	}
	
	@Override
	public Canvas getCanvas() {
		return canvas;
	}
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}
	@Override
	public boolean isDetailWindow() {
		return detailWindow;
	}
	@Override
	public boolean isPDF() {
		return false;
	}
	@Override
	public float getAlpha() {
		return alpha;
	}
	@Override
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	@Override
	public DropShadow getDropShadow() {
		return dropShadow;
	}
	@Override
	public void setDropShadow(DropShadow dropShadow) {
		this.dropShadow = dropShadow;
	}
	@Override
	public RectF getDirtyRect() {
		return dirtyRect;
	}
	@Override
	public void setDirtyRect(RectF dirtyRect) {
		this.dirtyRect.set(dirtyRect);
	}
	@Override
	public Point getSize() {
		return size;
	}
	@Override
	public void setSize(int width, int height) {
		size.set(width,height);
	}
	
	//
	// implement wrapper of Canvas
	//
	
	@Override
	public void save() {
		canvas.save();
	}

	@Override
	public void restore() {
		canvas.restore();
	}

	@Override
	public void concat(Matrix m) {
		canvas.concat(m);
	}

	@Override
	public void getMatrix(Matrix m) {
		canvas.getMatrix(m);
	}

	@Override
	public void setMatrix(Matrix m) {
		canvas.setMatrix(m);
	}

	@Override
	public Rect getClipBounds() {
		return canvas.getClipBounds();
	}

	@Override
	public void clipRect(RectF r) {
		canvas.clipRect(r);
	}

	@Override
	public void clipRect(float l, float t, float r, float b) {
		canvas.clipRect(l,t,r,b);
	}

	@Override
	public void clipPath(Path clippingPath) {
		canvas.clipPath(clippingPath.resolve());
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, android.graphics.Paint aPaint) {
		canvas.drawBitmap(bitmap, left, top, formula(1.0f,aPaint));
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Matrix mat, android.graphics.Paint aPaint) {
		canvas.drawBitmap(bitmap, mat, formula(1.0f,aPaint));
	}
	
	@Override
	public void drawBitmap (Bitmap bitmap, Rect src, RectF dst, android.graphics.Paint aPaint) {
		canvas.drawBitmap(bitmap, src, dst,formula(1.0f, aPaint));
	}

	@Override
	public void drawPath(Path path, android.graphics.Paint aPaint) {
		canvas.drawPath(path.resolve(), formula(1.0f,aPaint));
	}
	
	@Override
	public void drawPathList(List<Path> pathList, android.graphics.Paint aPaint) {
		// The paint is prepared once before the loop, since alpha and shadow are the same for
		// every path in the list.
		android.graphics.Paint pnt = formula(1.0f,aPaint);
		for (int i=0,n = pathList.size();i<n;i++) {
			Path path = pathList.get(i);
			android.graphics.Path apath = path.resolve();
			canvas.drawPath(apath, pnt);
		}
	}	

	@Override
	public void drawPath(Path path, float fillAlpha, android.graphics.Paint aFillPaint, float lineAlpha, android.graphics.Paint aLinePaint) {
		// Resolved once and reused for both passes. Fill is drawn before the outline so the stroke
		// sits on top; either paint may be null to skip its pass.
		android.graphics.Path apath = path.resolve();
		if (aFillPaint != null) {
			canvas.drawPath(apath, formula(fillAlpha, aFillPaint));
		}
		if (aLinePaint != null) {
			canvas.drawPath(apath, formula(lineAlpha, aLinePaint));
		}
	}

	@Override
	public void drawText(String text, float left, float top, float a, android.graphics.Paint aPaint) {
		android.graphics.Paint.FontMetrics fm = aPaint.getFontMetrics();
		// top is the top of the text box, but Canvas.drawText takes a baseline, so the negated
		// ascent is added; ascent -12 with top 10 puts the baseline at 22.
		float h = - fm.ascent;
		canvas.drawText(text, left, top+h, formula(a,aPaint));
	}
		
	@Override
	public void drawPDFPage(PDFPage page, RectF destinationRect) {
		// Every call throws; isPDF returning false marks this context as unable to draw PDF pages.
		throw new Error("N/A");
	}
	
	public String toString() {
		return "{CanvasContext"+
				" canvas="+canvas+
				" alpha="+alpha+
				" dropShadow="+dropShadow+"}";
	}


}
