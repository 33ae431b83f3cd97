package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

class PathInstruction implements GraphicsInstruction {

	private com.zenvitec.cm.share.Path	path;
	private android.graphics.Paint	linePaint;
	private float	lineAlpha;
	private android.graphics.Paint	fillPaint;
	private float	fillAlpha;

	private RectF	bounds;

	/**
	 * Creates this.
	 *
	 * @param path the path
	 */
	PathInstruction(com.zenvitec.cm.share.Path path)
	{
		this.path = path;
	}

	/**
	 * Answers the line paint. (null if it doesn't need painting)
	 *
	 * @return the line paint
	 */
	public android.graphics.Paint getLinePaint()
	{
		return linePaint;
	}

	/**
	 * Sets the line paint. (null if it doesn't need painting)
	 *
	 * @param paint the line paint
	 */
	public void setLinePaint(android.graphics.Paint paint)
	{
		linePaint = paint;
	}

	/**
	 * Answers the fill paint. (null if it doesn't need painting)
	 *
	 * @return the fill paint
	 */
	public android.graphics.Paint getFillPaint()
	{
		return fillPaint;
	}

	/**
	 * Sets the fill paint. (null if it doesn't need painting)
	 *
	 * @param paint the fill paint
	 */
	public void setFillPaint(android.graphics.Paint paint)
	{
		fillPaint = paint;
	}

	/**
	 * Answers the line alpha.
	 *
	 * @return the line alpha
	 */
	public float getLineAlpha()
	{
		return lineAlpha;
	}

	/**
	 * Sets the line alpha.
	 *
	 * @param lineAlpha the line alpha
	 */
	public void setLineAlpha(float lineAlpha)
	{
		this.lineAlpha = lineAlpha;
	}

	/**
	 * Answers the fill alpha.
	 *
	 * @return the fill alpha
	 */
	public float getFillAlpha()
	{
		return fillAlpha;
	}

	/**
	 * Sets fill alpha
	 *
	 * @param fillAlpha the fill alpha
	 */
	public void setFillAlpha(float fillAlpha)
	{
		this.fillAlpha = fillAlpha;
	}

	/*
	 * Creates the bounds.
	 */
	private RectF createBounds()
	{
		RectF r = new RectF();

		path.computeBounds(r);

		// With a null line paint, the stroke adds no margin.
		float d = (linePaint != null ? linePaint.getStrokeWidth() : 0) / 2;
		r.left		-= d;
		r.top		-= d;
		r.right		+= d;
		r.bottom	+= d;
		return r;
	}

	@Override
	public void paint(Context ctx)
	{
		ctx.drawPath(path, fillAlpha, fillPaint, lineAlpha, linePaint);
	}

	@Override
	public RectF getBounds()
	{
		// The bounds are computed once and never invalidated. Changing the stroke paint or the
		// path afterwards leaves them stale.
		if( bounds == null )
			bounds = createBounds();

		return bounds;
	}

	@Override
	public boolean containsPoint(PointF p)
	{
		// Hit testing uses only the bounding rectangle, not the path shape.
		return getBounds().contains(p.x, p.y);
	}

	@Override
	public GraphicsInstruction clone()
	{
		// The clone shares the same path and paint objects with the original and computes its own
		// bounds.
		PathInstruction d = new PathInstruction(path);
		d.linePaint		= this.linePaint;
		d.lineAlpha		= this.lineAlpha;
		d.fillPaint		= this.fillPaint;
		d.fillAlpha		= this.fillAlpha;
		return d;
	}

	public String toString() {
		String s = "";
		s += " bounds=" + Geometry.toString(getBounds());
		return "{Pi" + s + "}";
	}
}
