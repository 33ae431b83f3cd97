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
 * Context is wrapper interface for Canvas object. 
 * Context supports PDF rendering.
 */
public interface Context {
	
	/**
	 * Deprecated.  Use wrapper interface of Context instead. */
	@Deprecated
	Canvas getCanvas();

	/**
	 * Bitmap behind the surface, if the implementation has one; CanvasContext returns whatever was
	 * set and may return null.
	 */
	Bitmap getBitmap();

	boolean isDetailWindow();
	
	/**
	 * Return whether underlying surface support PDF rendering if <code>true</code>.
	 */
	boolean isPDF();

	/**
	 * Return accumulated alpha along lifecycle of ancestor layers. */
	public float getAlpha();
	
	/**
	 * Set accumulated alpha along lifecycle of ancestor layers. */
	public void setAlpha(float a);

	/**
	 * Return accumulated drop shadow along lifecycle of ancestor layers. */
	public DropShadow getDropShadow();
	 
	/**
	 * Set accumulated drop shadow along lifecycle of ancestor layers. */
	public void setDropShadow(DropShadow d);
	 
	/**
	 * Return dirty rectangle of this surface. */
	RectF getDirtyRect();

	/**
	 * Set dirty rectangle of this surface. */
	void setDirtyRect(RectF dirtyRect);
	
	/**
	 * Return size of this surface */
	Point getSize();
	
	/**
	 * set size of this surface */
	void setSize(int width, int height);

	//
	// implement wrapper of Canvas
	//
	
	void save();
	/**
	 * Calls must balance with save, as with Canvas save and restore.
	 */
	void restore();
	void concat(Matrix matrix);
	void getMatrix(Matrix matrix);
	void setMatrix(Matrix matrix);
	
	Rect getClipBounds();
	/**
	 * Clip operations intersect with the current clip in the current matrix space.
	 */
	void clipRect(RectF r);
	void clipRect(float l, float t, float r, float b);
	void clipPath(Path clippingPath); 

	void drawBitmap(Bitmap bitmap, float left, float top, android.graphics.Paint aPaint); 
	void drawBitmap(Bitmap bitmap, Matrix mat, android.graphics.Paint aPaint);
	void drawBitmap (Bitmap bitmap, Rect src, RectF dst, android.graphics.Paint aPaint);
	void drawPath(Path path, android.graphics.Paint aPaint);
	void drawPathList(List<Path> pathList, android.graphics.Paint aPaint);
	/**
	 * Each non-null paint is drawn with its own alpha multiplied into the accumulated alpha.
	 */
	void drawPath(Path path, float fillAlpha, android.graphics.Paint aFillPaint, float lineAlpha, android.graphics.Paint aLinePaint);
	/**
	 * x and y give the top-left of the text, not the baseline.
	 */
	void drawText(String text, float x, float y, float a, android.graphics.Paint aPaint);
		
	//
	// implement PDF rendering
	//
	
	void drawPDFPage(PDFPage page, RectF destinationRect);

}
