/*
 * Implements the drawing Context by writing PDF content operators into the PrintPDFDocument's
 * content stream instead of drawing pixels. A current transform (ctm) starts as a y-flip so
 * callers draw with a top-left origin, is changed by concat and setMatrix, and is written before
 * every filled or stroked path; the path's segments are then forwarded through the Psv visitor.
 * save and restore keep ctm and the device-space clip on a stack and emit a matching
 * beginItem/endItem pair, so the calls must nest. Alpha and drop shadow are applied to the
 * caller's Paint through formula before each draw.
 */
package com.zenvitec.df.sprite.printpdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.df.sprite.DropShadow;
import com.zenvitec.df.sprite.pdf.PDFPage;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

class PDFContext implements Context {

	/**
	 * Owning document; every PDF operator goes to its content stream through contents().
	 */
	private PrintPDFDocument ppd;

	/** アルファ値 */
	private float alpha = 1.0f;

	/** ドロップ・シャドウ:null可 */
	private DropShadow dropShadow;
	
	/**
	 * Kept as this context's own instance: setDirtyRect copies values in, while getDirtyRect hands
	 * out this same object, so changing the returned rect changes the context.
	 */
	private RectF dirtyRect = new RectF();
	private Point size = new Point();
	private Matrix ctm = new Matrix();		// CTM (current transform matrix)
	/**
	 * Starts empty, so getClipBounds returns an empty rect until clipRect is first called.
	 */
	private RectF clipRect = new RectF();	// デバイス座標系 (ctm で変換済み)
	/**
	 * One entry for each save that has not yet been restored.
	 */
	private Stack<State> stack = new Stack<State>();

	/**
	 * 8x8 off-screen bitmap behind getCanvas and getBitmap; anything drawn on it stays in this
	 * bitmap and never reaches the PDF.
	 */
	private Bitmap dummy_bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	private Canvas dummy_canvas = new Canvas(dummy_bitmap);
	
	/**
	 * The dirty rect and size cover the whole page, with size truncated by the int cast. The
	 * y-flip maps user (x, y) to (x, height - y); with height 100 the point (10, 10) lands at (10,
	 * 90), putting the user origin at the top-left of the PDF page.
	 */
	PDFContext(PrintPDFDocument ppd, float width, float height) {
		this.ppd = ppd;
		// update DirtyRect
		setDirtyRect(new RectF(0, 0, width, height));
		// update Size
		setSize((int)width, (int)height);
		// Set CTM
		setTransform(1, 0, 0, -1, 0, height);
	}

	// CTM
	private void setTransform(float m11, float m12, float m21, float m22, float m31, float m32)
	{
		// Laid out in Android Matrix row-major order, where row one is scaleX, skewX, transX, so
		// m31 and m32 become the translation and m11 and m22 the scale.
		float[] values = {
				m11, m12, m31,
				m21, m22, m32,
				0.0f, 0.0f, 1.0f
		};
		ctm.setValues(values);
	}

	private int mul(float alpha)
	{
		// Combines the context alpha with the per-draw alpha into the 0-255 Paint range,
		// truncating: context 0.5 and draw alpha 0.5 give 255 * 0.25 = 63.75, stored as 63.
		return (int)(255 * this.alpha * alpha);
	}

	/**
	 * Mutates and returns the same Paint that was passed in, so the caller's Paint keeps the new
	 * alpha and shadow after the draw; when dropShadow is null, any earlier shadow layer is
	 * cleared.
	 */
	private Paint formula(float alpha, Paint paint)
	{
		paint.setAlpha(mul(alpha));
		if (dropShadow != null) {
			// shadowを付与する
			paint.setShadowLayer(dropShadow.blur, dropShadow.x, dropShadow.y, dropShadow.getARGB());
		} else {
			// shadow なし
			paint.clearShadowLayer();
		}
		return paint;
	}

	@Override
	public Canvas getCanvas() {
		return dummy_canvas; // for text
	}

	@Override
	public Bitmap getBitmap() {
		return dummy_bitmap;
	}

	@Override
	public boolean isDetailWindow() {
		return false;
	}

	@Override
	public boolean isPDF() {
		return true;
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
		size.set(width, height);
	}
	
	@Override
	public void save() {
		// ctm を保存
		State state = new State();
		state.ctm.set(this.ctm);
		state.clipRect.set(this.clipRect);
		stack.push(state);
		try {
			ppd.contents().beginItem(); // the printed clip lasts until the matching restore
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * Stack.pop throws EmptyStackException when restore has no matching save, before any endItem
	 * is written.
	 */
	@Override
	public void restore() {
		// ctm を復元
		State state = stack.pop();
		this.ctm.set(state.ctm);
		this.clipRect.set(state.clipRect);
		try {
			ppd.contents().endItem();
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * preConcat means points pass through m first and then through the old ctm, so a scale given
	 * here acts in current user units.
	 */
	@Override
	public void concat(Matrix m) {
		// 新しくセットされた行列をもとの ctm と合成する。これはユーザー座標系の設定。
		ctm.preConcat(m);
		// clipRect do not change by change transform matrix (we do not update clipRect)
	}
	
	// 現在のユーザ座標系変換行列を取得
	@Override
	public void getMatrix(Matrix m) {
		m.set(ctm);
	}
	
	// ユーザ座標系変換行列に新しい変換行列をセット(getMatrix()と一対の関数なのでこのメソッドの利用は限定的）
	// 取得されたMatrix のmをセットで使うのならばMatrix の保存復帰に相当するが、それ以外での用途、たとえば取得した行列から
	// 単位行列的な用法で自分で変形を加えたものをセットするなどは座標系の復帰ではないので注意すること。
	@Override
	public void setMatrix(Matrix m)
	{
		ctm.set(m); // それまでセットされていたCTMを上書きする。
	}

	/**
	*
	* 現在のユーザー座標系上でのカレントの clipRect を得る。
	* CTM が単位行列のときは Canvas 上で getClipBounds() と同じ値が得られる。
	*
	*/
	@Override
	public Rect getClipBounds() {
		// Maps the stored device-space clip back through the inverse ctm; with only the initial
		// flip at height 100, device clip (0, 0, 50, 40) becomes (0, 60, 50, 100). If ctm cannot
		// be inverted, Matrix.invert leaves invm as identity and the device rect comes back
		// unchanged; round() rounds each edge to the nearest int.
		RectF r = new RectF();
		r.set(clipRect);
		Matrix invm = new Matrix();
		ctm.invert(invm);
		invm.mapRect(r);
		Rect rr = new Rect();
		r.round(rr);
		return rr;
	}

	@Override
	public void clipRect(RectF r) {
		clipRect.set(r);
		// The rectangle is taken in current user space and replaces the previous clip here; the
		// printed clip is intersected with it.
		ctm.mapRect(clipRect);
		// clipRect now holds the device-space rect, and that is what goes to the content stream as
		// left, top, width, height.
		try {
			ppd.contents().clipRect(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	@Override
	public void clipRect(float x, float y, float width, float height) {
		// Converts origin plus size to edges: (10, 20, 30, 40) becomes left 10, top 20, right 40,
		// bottom 60.
		clipRect(new RectF(x, y, x+width, y+height));
	}
	
	@Override
	public void clipPath(Path clippingPath) {
	}
	
	@Override
	public void drawBitmap(Bitmap bm, float x, float y, Paint paint) {
		formula(1.0f, paint);
	}

	@Override
	public void drawBitmap(Bitmap bm, Matrix m, Paint paint) {
		formula(1.0f, paint);
	}

	@Override
	public void drawBitmap(Bitmap bm, Rect sourceRect, RectF destinationRect,
			Paint paint) {
		formula(1.0f, paint);
	}

	@Override
	public void drawPath(Path path, Paint paint) {
		Paint paint1= formula(1.0f, paint);
		// Only STROKE strokes; FILL and FILL_AND_STROKE both take the fill branch.
		if (paint1.getStyle() == Paint.Style.STROKE) {
			strokePath(path, 1.0f, paint1);
		} else {
			fillPath(path, 1.0f, paint1);
		}				
	}

	@Override
	public void drawPathList(List<Path> list, Paint paint) {
		// The paint is adjusted once and shared by every path in the list; an empty list writes
		// nothing.
		Paint paint1 = formula(1.0f, paint);
		for (int i = 0, n = list.size(); i < n; ++i) {
			Path path = list.get(i);
			if (paint1.getStyle() == Paint.Style.STROKE) {
				strokePath(path, 1.0f, paint1);
			} else {
				fillPath(path, 1.0f, paint1);
			}				
		}
	}
	
	@Override
	public void drawPath(Path path, float fillAlpha, Paint fillPaint, float lineAlpha, Paint linePaint) {
		// Fill is written before stroke so the outline lands on top; a null paint skips its part.
		if (fillPaint != null) {
			fillPath(path, fillAlpha, formula(fillAlpha, fillPaint));
		}
		if (linePaint != null) {
			strokePath(path, lineAlpha, formula(lineAlpha, linePaint));
		}
	}

	@Override
	public void drawText(String text, float x, float y, float alpha, Paint paint) {
		formula(alpha, paint);
	}
	
	// PDFページ
	@Override
	public void drawPDFPage(PDFPage page, RectF destinationRect) {
	}

	/**
	 * Writes the fill colour, opens an item, sets the ctm, emits each segment through a fresh Psv,
	 * then fills and closes the item; the path stays in user coordinates because the ctm goes out
	 * with it.
	 */
	private void fillPath(Path path, float alpha, Paint paint)
	{
		beginFill(paint);
		{
			Psv psv = new Psv();
			path.accept(psv);
		}
		endFill();
	}
	
	private void strokePath(Path path, float alpha, Paint paint)
	{
		beginStroke(paint);
		{
			Psv psv = new Psv();
			path.accept(psv);
		}
		endStroke();
	}

	/**
	 * Returns the PDF line-cap codes (0 butt, 1 round, 2 projecting square); a null Cap makes the
	 * switch throw NullPointerException.
	 */
	private static int cap(Paint.Cap v)
	{
		int ret = 0;
		switch (v) {
		case BUTT:
			ret = 0;
			break;
		case ROUND:
			ret = 1;
			break;
		case SQUARE:
			ret = 2;
			break;
		}
		return ret;
	}

	private static int join(Paint.Join v)
	{
		// 2 is the fallback and also the PDF bevel join code; MITER and ROUND map to PDF codes 0
		// and 1.
		int ret = 2;
		switch (v) {
		case MITER:
			ret = 0;
			break;
		case ROUND:
			ret = 1;
			break;
		case BEVEL:
			ret = 2;
			break;
		}
		return ret;
	}
	
	// PDF 出力コード
	private void beginStroke(Paint paint)
	{
		// Every stroke re-sends width, cap, join, dash and colour, so no line setting depends on
		// an earlier stroke; the ctm follows beginItem, inside the item that endStroke closes.
		try {
			// 線の太さ、端点、交点、点線、色を設定する
			ppd.contents()
				.lineWidth(paint.getStrokeWidth())
				.lineCap(cap(paint.getStrokeCap()))
				.lineJoin(join(paint.getStrokeJoin()))
				.dashStyle(0.0f, 0, 0)
				.strokeColor(paint.getColor())
				.beginItem()
				.matrix(ctm);
		} catch (IOException e) {
			throw new Error(e);
		}
	}
	
	private void endStroke()
	{
		try {
			ppd.contents()
				.stroke()
				.endItem();
		} catch (IOException e) {
			throw new Error(e);
		}
	}
	
	private void beginFill(Paint paint)
	{
		try {
			ppd.contents()
				.fillColor(paint.getColor())
				.beginItem()
				.matrix(ctm);
		} catch (IOException e) {
			throw new Error(e);
		}
	}
	
	private void endFill()
	{
		try {
			ppd.contents()
				.fill()
				.endItem();
		} catch (IOException e) {
			throw new Error(e);
		}
	}
	
	/**
	 * Copy of the parts of context state that save and restore bring back; alpha, drop shadow and
	 * dirty rect are not in it.
	 */
	private static class State {
        Matrix ctm = new Matrix();
        RectF clipRect = new RectF();
	}
	
	/**
	 * Forwards each path segment, still in user coordinates, to the matching content-stream call;
	 * each IOException becomes an Error, as in the rest of this class.
	 */
	private class Psv implements Path.Segment.Visitor {
	    @Override
		public void visitMoveTo(float x, float y) {
	    	try {
	    		ppd.contents().moveTo(x, y);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}
		
		@Override
		public void visitLineTo(float x, float y) {
	    	try {
	    		ppd.contents().lineTo(x, y);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}
		
		@Override
		public void visitCubicTo(float x1, float y1, float x2, float y2,
				float x, float y) {
	    	try {
	    		ppd.contents().curveTo(x1, y1, x2, y2, x, y);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}
		
		@Override
		public void visitQuadTo(float x1, float y1, float x, float y) {
	    	try {
	    		ppd.contents().quadTo(x1, y1, x, y);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}

		@Override
		public void visitClose() {
	    	try {
	    		ppd.contents().close();
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}

		@Override
		public void visitRoundRect(RectF rect, float rx, float ry,
				android.graphics.Path.Direction dir) {
	    	try {
	    		ppd.contents().addRoundRect(rect, rx, ry);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}

		@Override
		public void visitCircle(float cx, float cy, float r,
				android.graphics.Path.Direction dir) {
	    	try {
	    		ppd.contents().addCircle(cx, cy, r);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}

		@Override
		public void visitRect(RectF rect, android.graphics.Path.Direction dir) {
	    	try {
	    		ppd.contents().addRect(rect);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}

		@Override
		public void visitOval(RectF rect, android.graphics.Path.Direction dir) {
	    	try {
	    		ppd.contents().addOval(rect);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}

		@Override
		public void visitArc(RectF rect, float startAngle, float sweepAngle) {
	    	try {
	    		ppd.contents().addArc(rect, startAngle, sweepAngle);
	    	} catch (IOException e) {
	    		throw new Error(e);
	    	}
		}
	}
}
