package com.zenvitec.df.sprite;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Represents a path instruction holding line or/and fill paint.
 *<p>
 * TODO
 * <li>Comberge lazy instantiation mode and eager instantiation mode
 */
public class Path implements GraphicsInstruction {

	// Cache invalidate bit
	private static final int ENABLED_AND_FILL_PAINT	= 0x08;
	/**
	 * These bits mark which cached values are current. A cleared bit forces a rebuild on the next
	 * paint, hit test or bounds query.
	 */
	private static final int ENABLED_AND_LINE_PAINT	= 0x04;
	private static final int ENABLED_BOUNDS			= 0x02;

	/**
	 * Holds the ENABLED_* bits. It is only changed through the SET_ helpers, and the clear helpers
	 * lock on this.
	 */
	private int flags;

	// Concrete path instance
	private com.zenvitec.cm.share.Path path;

	// Line paint
	private float		lineWidth;
	private LineCap		lineCap;
	private LineJoin	lineJoin;
	private float[]		lineDash;
	private Paint 		linePaint;
	private float		lineAlpha;

	// Fill paint
	private Paint	fillPaint;
	private float	fillAlpha;

	// Line and Fill paint (TODO separate them)
	private android.graphics.Paint   andLinePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
	private android.graphics.Paint   andFillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	// Cached path bounds
	private RectF	bounds = new RectF();

	/**
	 * Creates this.
	 */
	public Path()
	{
		// The no-arg constructor starts from a fresh share path, so reset() can set its fill type.
		this( com.zenvitec.cm.share.Path.create() );
	}

	/**
	 * Creates this.
	 * @param path the path generator
	 */
	@Deprecated
	public Path(android.graphics.Path path)
	{
		this.path = new com.zenvitec.cm.share.Path.Direct(path); // wrap it
        reset();
	}

	/**
	 * Creates this.
	 * @param path the path generator
	 */
	public Path( com.zenvitec.cm.share.Path path )
	{
		this.path = path;
		reset();
	}

	/**
	 * Creates this (for clone).
	 * @param path the path generator
	 */
	private Path( com.zenvitec.cm.share.Path path, Path src )
	{
		// The clone constructor copies style fields but leaves flags at zero. The clone therefore
		// rebuilds its own Android paints and bounds on first use. lineDash and the Paint objects
		// are shared by reference.
		this.path = path;
		lineWidth = src.lineWidth;
		lineCap   = src.lineCap;
		lineJoin  = src.lineJoin;
		lineDash  = src.lineDash;
		linePaint = src.linePaint;
		lineAlpha = src.lineAlpha;
		fillPaint = src.fillPaint;
		fillAlpha = src.fillAlpha;
	}

	private boolean IS_ENABLED_BOUNDS()
		{ return ( flags & ENABLED_BOUNDS ) != 0; }
	private int SET_ENABLED_BOUNDS(boolean x)
		{ return (flags = x ? flags | ENABLED_BOUNDS : flags & ~ENABLED_BOUNDS); }

	private boolean IS_ENABLED_AND_LINE_PAINT()
		{ return ( flags & ENABLED_AND_LINE_PAINT ) != 0; }
	private int SET_ENABLED_AND_LINE_PAINT(boolean x)
		{ return (flags = x ? flags | ENABLED_AND_LINE_PAINT : flags & ~ENABLED_AND_LINE_PAINT); }

	private boolean IS_ENABLED_AND_FILL_PAINT()
		{ return ( flags & ENABLED_AND_FILL_PAINT ) != 0; }
	private int SET_ENABLED_AND_FILL_PAINT(boolean x)
		{ return (flags = x ? flags | ENABLED_AND_FILL_PAINT : flags & ~ENABLED_AND_FILL_PAINT); }

	private void clearLinePaintCache()
		{ synchronized(this) { SET_ENABLED_AND_LINE_PAINT(false); } }

	private void clearFillPaintCache()
		{ synchronized(this) { SET_ENABLED_AND_FILL_PAINT(false); } }

	private void clearCacheBounds()
		{ synchronized(this) { SET_ENABLED_BOUNDS(false); } }

	/**
	 * Reset all parameters.
	 */
	private void reset()
	{
		lineWidth	= 1;
		lineCap 	= LineCap.BUTT;
		lineJoin	= LineJoin.BEVEL;
		lineDash	= null;
		linePaint	= PaintSolid.BLACK;
		lineAlpha	= 1;
		fillPaint	= null;
		fillAlpha	= 1;

		// This must come after the path is assigned, because the fill rule is stored on the path
		// itself and not in a field here.
		setFillRule(FillRule.WINDING); // Windnig is default in Android Graphics

		clearLinePaintCache();
		clearFillPaintCache();
		clearCacheBounds();
	}

	/**
	 * Answers the path generator.
	 *
	 * @return the path
	 */
	public com.zenvitec.cm.share.Path getPath()
	{
		return path;
	}

	/**
	 * Sets the path generator.
	 *
	 * @param path the path generator
	 */
	public void setPath( com.zenvitec.cm.share.Path path )
	{
		this.path = path;
		clearCacheBounds();
	}

	/**
	 * Answers the line width.
	 *
	 * @return the line width
	 */
	public float getLineWidth()
	{
		return lineWidth;
	}

	/**
	 * Sets the line width.
	 *
	 * @param lineWidth the line width
	 */
	public void setLineWidth(float lineWidth)
	{
		// When the value is equal, the cached stroke paint stays valid, so no rebuild happens.
		if( this.lineWidth != lineWidth )
		{
			this.lineWidth	= lineWidth;
			clearLinePaintCache();
			clearCacheBounds();
		}
	}

	/**
	 * Answers the line cap.
	 *
	 * @return the line cap
	 */
	public LineCap getLineCap()
	{
		return lineCap;
	}

	/**
	 * Sets the line cap.
	 *
	 * @param lineCap the line cap
	 */
	public void setLineCap(LineCap lineCap)
	{
		if( this.lineCap != lineCap )
		{
			this.lineCap	= lineCap;
			clearLinePaintCache();
		}
	}

	/**
	 * Answers the line join.
	 *
	 * @return the line join
	 */
	public LineJoin getLineJoin()
	{
		return lineJoin;
	}

	/**
	 * Sets the line join.
	 *
	 * @param lineJoin the line join
	 */
	public void setLineJoin(LineJoin lineJoin)
	{
		if( this.lineJoin != lineJoin )
		{
			this.lineJoin	= lineJoin;
			clearLinePaintCache();
		}
	}

	/**
	 * Answers the dash pattern.
	 *
	 * @return the dash pattern
	 */
	public float[] getLineDash()
	{
		return lineDash;
	}

	/**
	 * Sets the dash pattern.
	 *
	 * @param lineDash the dash pattern
	 */
	public void setLineDash(float[] lineDash)
	{
		// The arrays are compared by content, so passing an equal new array keeps the cache.
		// Because the array is kept by reference, changing it in place afterwards does not clear
		// the cache.
		if( !eq(this.lineDash, lineDash) )
		{
			this.lineDash	= lineDash;
			clearLinePaintCache();
		}
	}

	/**
	 * Checks the equality of two arrays.
	 *
	 * @param a 1st array
	 * @param b 2nd array
	 * @return true if two arrays are equal
	 */
	private static boolean eq(float[] a, float[] b)
	{
		boolean result = true;

		// Two nulls count as equal. A null and a non-null array never do.
		if( a == null && b == null )
			;
		else if( a == null && b != null )
			result = false;
		else if( a != null && b == null )
			result = false;
		else if( a.length != b.length )
			result = false;
		else
		{
			for( int i = 0; i < a.length; i++ )
			{
				if( a[i] != b[i] )
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Answers the line paint.
	 *
	 * @return the line paint
	 */
	public Paint getLinePaint()
	{
		return linePaint;
	}

	/**
	 * Sets the line paint.
	 *
	 * @param linePaint the line paint (if null, line is not stroked)
	 */
	public void setLinePaint(Paint linePaint)
	{
		if( this.linePaint != linePaint )
		{
			this.linePaint	= linePaint;
			clearLinePaintCache();
		}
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
		// Alpha is passed straight to drawPath on each paint and is not part of the cached paint,
		// so no cache clear is needed here.
		this.lineAlpha = lineAlpha;
	}

	/**
	 * Answers the fill paint.
	 *
	 * @return the fill paint
	 */
	public Paint getFillPaint()
	{
		return fillPaint;
	}

	/**
	 * Sets the fill paint.
	 *
	 * @param fillPaint the fill paint (if null, path is not filed)
	 */
	public void setFillPaint(Paint fillPaint)
	{
		if( this.fillPaint != fillPaint )
		{
			this.fillPaint	= fillPaint;
			clearFillPaintCache();
		}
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
	 * Sets fill alpha.
	 *
	 * @param fillAlpha the fill alpha
	 */
	public void setFillAlpha(float fillAlpha)
	{
		this.fillAlpha = fillAlpha;
	}

	/**
	 * Answers the fill rule.
	 *
	 * @return the fiell rule
	 */
	public FillRule getFillRule()
	{
		return FillRule.valueOf(path.getFillType());
	}

	/**
	 * Sets the fill rule.
	 *
	 * @param fillRule the fill rule
	 */
	public void setFillRule( FillRule fillRule )
	{
		path.setFillType( fillRule.toType() );
	}

	/**
	 * Builds cache bounds.
	 *
	 * @param bounds the destination rectangle
	 */
	private void buildBounds(RectF bounds)
	{
		// The bounds are grown by half the stroke width on every side. For example, lineWidth 4 on
		// a 10x10 shape gives bounds of -2..12. The cache is cleared by path edits and by
		// setLineWidth.
		path.computeBounds(bounds);

		float d = lineWidth / 2;
		bounds.left		-= d;
		bounds.top		-= d;
		bounds.right	+= d;
		bounds.bottom	+= d;
	}

	/**
	 * Ensures paint all. (multi-thread safe)
	 */
	private void ensure()
	{
		// 排他的に処理します.
		// リファクタリングすれば粒度を細かくすることが可能と考えます.
		synchronized(this)
		{
			// Building the paints and setting the flag bits happen under one lock, so another
			// thread never sees a set flag on a half-built paint.
			internalEnsure();
		}
	}

	/**
	 * Ensures paint all.
	 */
	private void internalEnsure()
	{
		// Line and fill (尚 Fillを生成してから Lineを生成すること.)
		if( !IS_ENABLED_AND_FILL_PAINT() && fillPaint != null )
		{
			// Fill must be resolved before the line. resolve may return a different Paint
			// instance, so its result is what gets stored. When fillPaint is null the bit stays
			// clear and paint() passes a null fill.
			andFillPaint = fillPaint.resolve(andFillPaint);
			andFillPaint.setStyle(android.graphics.Paint.Style.FILL);
			SET_ENABLED_AND_FILL_PAINT(true);
		}

		// A zero or negative width, or a null linePaint, leaves the bit clear, so no stroke is
		// drawn and strokeContainsPoint returns false.
		if( !IS_ENABLED_AND_LINE_PAINT() && lineWidth > 0 && linePaint != null  )
		{
			andLinePaint = linePaint.resolve(andLinePaint);
			andLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
			andLinePaint.setStrokeWidth(lineWidth);
			andLinePaint.setStrokeCap(lineCap.toCap());
			andLinePaint.setStrokeJoin(lineJoin.toJoin());
			if( lineDash != null )
				andLinePaint.setPathEffect( new DashPathEffect(lineDash, 0) );
			else
				andLinePaint.setPathEffect( null ); 			// ★重要★
			SET_ENABLED_AND_LINE_PAINT(true);
		}
	}

	@Override
	public void paint( Context ctx )
	{
		ensure();
		// The flags are read again outside the lock. A setter that runs between ensure() and this
		// read may cause a null paint to be passed.
		ctx.drawPath( path,
					  fillAlpha,
					  IS_ENABLED_AND_FILL_PAINT() ? andFillPaint : null,
					  lineAlpha,
					  IS_ENABLED_AND_LINE_PAINT() ? andLinePaint : null );
	}

	@Override
	public RectF getBounds()
	{
		synchronized(this)
		{
			// The shared bounds instance is returned, so callers must not modify it.
			return internalGetBounds();
		}
	}
	private RectF internalGetBounds()
	{
		if( !IS_ENABLED_BOUNDS() )
		{
			buildBounds(bounds);
			SET_ENABLED_BOUNDS(true);
		}
		return bounds;
	}

	@Override
	public boolean containsPoint(PointF p)
	{
		// Hit testing for this instruction looks only at the stroke. A filled path with no stroke
		// never contains a point.
		return strokeContainsPoint(p);
	}

	/**
	 * Tests if the stroke contains the specified point or not.
	 *
	 * @param p a point
	 * @return true if the stroked path contains the point
	 */
	public boolean strokeContainsPoint(PointF p)
	{
		ensure();
		return IS_ENABLED_AND_LINE_PAINT() ? path.strokeContainsPoint(andLinePaint, p) : false;
	}

	/**
	 * Tests if the fill contains the specified point or not.
	 *
	 * @param p a point
	 * @return true if the fill path contains the point
	 */
	public boolean fillContainsPoint( PointF p )
	{
		return path.fillContainsPoint(p);
	}

	@Override
	public GraphicsInstruction clone()
	{
		return transform( new Matrix() ); // its own copy of the path, so edits to either leave the other alone
	}

	/**
	 * Clears all.
	 */
	public void clear()
	{
		path.reset();
		reset();
	}

	/**
	 * Moves to the specified location.
	 *
	 * @param x a x coordinate
	 * @param y a y coordinate
	 */
	public void moveTo(float x, float y)
	{
		path.moveTo(x, y);
		clearCacheBounds();
	}

	/**
	 * Add the line to the specified location.
	 *
	 * @param x a x coordinate
	 * @param y a y coordinate
	 */
	public void lineTo(float x, float y)
	{
		path.lineTo(x, y);
		clearCacheBounds();
	}

	/**
	 * Add the curve to the location (x,y) with the control point (x1, y1) and control point (x2, y2).
	 *
	 * @param x a x coordinate
	 * @param y a y coordinate
	 * @param x1 a x coordinate of the control point 1
	 * @param y1 a y coordinate of the control point 1
	 * @param x2 a x coordinate of the control point 2
	 * @param y2 a y coordinate of the control point 2
	 */
	public void curveTo(float x, float y, float x1, float y1, float x2, float y2)
	{
		path.cubicTo(x1, y1, x2, y2, x, y);
		clearCacheBounds();
	}

	/**
	 * Add the qualdratic curve to the location (x,y) with the quadratic curve point (x1, y1).
	 *
	 * @param x a x coordinate
	 * @param y a y coordinate
	 * @param x1 a x coordinate of quadratic curve point
	 * @param y1 a y coordinate of quadratic curve point
	 */
	public void quadTo(float x, float y, float x1, float y1)
	{
		path.quadTo(x1, y1, x, y);
		clearCacheBounds();
	}

	/**
	 * Closes the path as a shape.
	 */
	public void close()
	{
		// No bounds clear is done here, since closing adds no new points.
		path.close();
	}

	/**
	 * TODO Revoke
	 */
	public void draw()
	{
	}

	/**
	 * Adds the path.
	 *
	 * @param subpath that path
	 */
	public void addPath( Path subpath )
	{
		path.addPath(subpath.path);
		clearCacheBounds();
	}

	/**
	 * Answers a transfromed path.
	 * (Transformed path designates copied one and operates it.)
	 *
	 * @param m the matrix for the transform
	 * @return the transfromed path
	 */
	public Path transform( Matrix m )
	{
		 com.zenvitec.cm.share.Path d = com.zenvitec.cm.share.Path.create();
		 path.transform(m, d);
		 return new Path(d, this);
	}

	/**
	 * Applies the transfromation to this path in place.
	 *
	 * @param m the matrix for the transform
	 */
	public void apply(Matrix m)
	{
		path.transform(m);
		clearCacheBounds();
	}

	public String toString() {
		String s = "";
		// Calling this builds and caches the bounds as a side effect.
		s += " bounds=" + Geometry.toString(getBounds());
		return "{Ph" + s + "}";
	}
}
