/*
 * Static helpers for points, sizes, rectangles, affine transforms and paths, built on Android's
 * PointF, RectF and Matrix and on RectEx, SizeF and Path. A RectEx with an infinite x or y counts
 * as null. Union and intersection treat a null rectangle as the empty operand or result, and a
 * null rectangle counts as contained in every rectangle. Rectangles may carry a negative width or
 * height, so each rectangle helper first orders the two edges of each axis into min and max. A
 * null Matrix stands for the identity, and the transform helpers accept it. Several helpers take
 * an output object so callers can reuse an instance instead of allocating.
 */
package com.zenvitec.un.draw2.library.utility;

import android.graphics.Matrix;
import android.graphics.Path.FillType;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

public class IOSUtil {
	
	
	public final static float NAN = Float.NaN;
	public final static float HUGE_VALF = Float.POSITIVE_INFINITY;
	public final static float INFINITY = Float.POSITIVE_INFINITY;
	public final static float MAXFLOAT = Float.MAX_VALUE;
	
	private IOSUtil() {}
	
	public static boolean isnan(float f) {return Float.isNaN(f);}
	/**
	 * Both infinities and NaN count as not finite.
	 */
	public static boolean isfinite(float f) {return !Float.isInfinite(f) && !Float.isNaN(f);}
	
	public final static PointF CGPointZero = new PointF(0f, 0f);
	public static final SizeF CGSizeZero = new SizeF(0f, 0f);
	
	/**
	 * Affine transform as six public floats: a point maps to (a*x + c*y + tx, b*x + d*y + ty),
	 * using the slots Android's Matrix keeps them in. The no-argument constructor gives the
	 * identity.
	 */
	public static class CGAffineTransform
	{
		public float a;
		public float b;
		public float c;
		public float d;
		public float tx;
		public float ty;
		
		public CGAffineTransform() {
			a = 1.0f;
			b = c = 0.0f;
			d = 1.0f;
			tx = ty = 0.0f;
		}

		public CGAffineTransform(float a, float b, float c, float d, float tx,
				float ty) {
			super();
			this.a = a;
			this.b = b;
			this.c = c;
			this.d = d;
			this.tx = tx;
			this.ty = ty;
		}
		public CGAffineTransform(Matrix mat) {
			super();
			this.set(mat);
		}
		public Matrix matrix()
		{
			return CGAffineTransformMake(a, b, c, d, tx, ty);
		}
		public void set(CGAffineTransform t)
		{
			a = t.a;
			b = t.b;
			c = t.c;
			d = t.d;
			tx = t.tx;
			ty = t.ty;
		}
		/**
		 * Reads only the six affine slots, so any perspective values in mat are dropped.
		 */
		public void set(Matrix mat)
		{
			// getValues fills nine entries, so the scratch array from DrUtMathUtility must hold at
			// least nine.
			float[] m = DrUtMathUtility.tempFloatArray();
			mat.getValues(m);
			a = m[Matrix.MSCALE_X];
			b = m[Matrix.MSKEW_Y];
			c = m[Matrix.MSKEW_X];
			d = m[Matrix.MSCALE_Y];
			tx = m[Matrix.MTRANS_X];
			ty = m[Matrix.MTRANS_Y];
		}
		public void setTo(Matrix mat)
		{
			float[] m = DrUtMathUtility.tempFloatArray();
			m[Matrix.MSCALE_X] = a;
			m[Matrix.MSKEW_Y] = b;
			m[Matrix.MSKEW_X] = c;
			m[Matrix.MSCALE_Y] = d;
			m[Matrix.MTRANS_X] = tx;
			m[Matrix.MTRANS_Y] = ty;
			// All nine slots are written, so nothing left in the scratch array reaches setValues;
			// the last row is fixed to 0, 0, 1 to keep the matrix affine.
			m[Matrix.MPERSP_0] = 0.0f;
			m[Matrix.MPERSP_1] = 0.0f;
			m[Matrix.MPERSP_2] = 1.0f;
			mat.setValues(m);
		}
	}
	
	public final static PointF CGPointZero()
	{
		return new PointF(0f, 0f);
	}
	public static PointF copy(PointF src)
	{
		return new PointF(src.x, src.y);
	}
	public static PointF CGPointMake(float x, float y)
	{
		return new PointF(x, y);
	}
	public static boolean CGPointEqualToPoint(PointF lhs, PointF rhs)
	{
		// Exact float comparison; a null on either side, even on both, gives false.
		return lhs != null && rhs != null && lhs.x == rhs.x && lhs.y == rhs.y;
	}
	public static PointF CGPointApplyAffineTransform(PointF p, Matrix transform)
	{
		return CGPointApplyAffineTransform(p, transform, new PointF());
	}
	/**
	 * out may be p itself, because p is read into the scratch array before out is written.
	 */
	public static PointF CGPointApplyAffineTransform(PointF p, Matrix transform, PointF out)
	{
		float[] m = DrUtMathUtility.tempFloatArray();
		m[0] = p.x;
		m[1] = p.y;
		// A null transform acts as the identity, so the point passes through unchanged.
		if (transform != null) transform.mapPoints(m, 0, m, 0, 1);
		out.set(m[0], m[1]);
		return out;
	}
	
	public static SizeF CGSizeMake(float width, float height)
	{
		return new SizeF(width, height);
	}
	public static boolean CGSizeEqualToSize(SizeF lhs, SizeF rhs)
	{
		return lhs != null && rhs != null && lhs.width == rhs.width && lhs.height == rhs.height;
	}
	
	/***************************************************************************
	 * 矩形
	 ***************************************************************************/
	public final static RectEx CGRectNull = CGRectNull();
	public static RectEx CGRectNull()
	{
		// Infinite origin and zero size, which CGRectIsNull(RectEx) detects.
		return new RectEx(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 0f, 0f);
	}
	public static RectEx setNull(RectEx obj)
	{
		obj.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 0f, 0f);
		return obj;
	}

	public static RectEx CGRectMake(float x, float y, float width, float height)
	{
		return new RectEx(x, y, width, height);
	}
	public static boolean CGRectIsNull(RectF obj)
	{
		// For a RectF, null means inverted edges; a RectF of zero size is not null.
		return obj == null || obj.left > obj.right || obj.top > obj.bottom;
	}
	public static boolean CGRectIsNull(RectEx obj)
	{
		// Only the origin is checked, so an infinity of either sign marks a rectangle null,
		// whatever its size.
		return obj == null || Float.isInfinite(obj.x) || Float.isInfinite(obj.y);
	}
	public static boolean CGRectIsEmpty(RectEx obj)
	{
		// Zero width or height is empty even when the rectangle is not null; a negative size is
		// not empty.
		return CGRectIsNull(obj) || obj.width == 0 || obj.height == 0;
	}
	public static boolean CGRectEqualToRect(RectEx lhs, RectEx rhs)
	{
		return lhs != null && rhs != null && lhs.equals(rhs);
	}
	public static RectF CGRectInset(RectF rect, float dx, float dy)
	{
		RectF result = new RectF(rect);
		result.inset(dx, dy);
		return result;
	}
	public static RectEx CGRectInset(RectEx rect, float dx, float dy)
	{
		return CGRectInset(rect, dx, dy, new RectEx());
	}
	/**
	 * Moves the origin in by dx and dy and shrinks the size by twice that. For example, x 0, width
	 * 10 and dx 2 give x 2 and width 6; negative insets grow the rectangle. rect is copied first,
	 * so result may be rect itself.
	 */
	public static RectEx CGRectInset(RectEx rect, float dx, float dy, RectEx result)
	{
		result.set(rect);
		result.x += dx;
		result.y += dy;
		result.width -= 2 * dx;
		result.height -= 2 * dy;
		return result;
	}
	public static RectEx CGRectUnion(RectEx rect1, RectEx rect2)
	{
		return CGRectUnion(rect1, rect2, new RectEx());
	}
	/**
	 * If only one input is null, the other is copied. Otherwise the result is normalized to a
	 * non-negative size. For example, x 10 with width -4 spans 6 to 10, and x 0 with width 3 spans
	 * 0 to 3, giving x 0 and width 10.
	 */
	public static RectEx CGRectUnion(RectEx rect1, RectEx rect2, @Nonnull RectEx result)
	{
		boolean isNull1 = CGRectIsNull(rect1);
		boolean isNull2 = CGRectIsNull(rect2);
		if (isNull1 && isNull2)
		{
			setNull(result);
		}
		else if (isNull1)
		{
			result.set(rect2);
		}
		else if (isNull2)
		{
			result.set(rect1);
		}
		else
		{
			float maxX1, minX1;
			if (rect1.width > 0)
			{
				maxX1 = rect1.x + rect1.width;
				minX1 = rect1.x;
			}
			else
			{
				maxX1 = rect1.x;
				minX1 = rect1.x + rect1.width;
			}
			float maxX2, minX2;
			if (rect2.width > 0)
			{
				maxX2 = rect2.x + rect2.width;
				minX2 = rect2.x;
			}
			else
			{
				maxX2 = rect2.x;
				minX2 = rect2.x + rect2.width;
			}
			result.x = Math.min(minX1, minX2);
			result.width = Math.max(maxX1, maxX2) - result.x;
			
			float maxY1, minY1;
			if (rect1.height > 0)
			{
				maxY1 = rect1.y + rect1.height;
				minY1 = rect1.y;
			}
			else
			{
				maxY1 = rect1.y;
				minY1 = rect1.y + rect1.height;
			}
			float maxY2, minY2;
			if (rect2.height > 0)
			{
				maxY2 = rect2.y + rect2.height;
				minY2 = rect2.y;
			}
			else
			{
				maxY2 = rect2.y;
				minY2 = rect2.y + rect2.height;
			}
			result.y = Math.min(minY1, minY2);
			result.height = Math.max(maxY1, maxY2) - result.y;
		}
		
		return result;
	}
	public static RectEx CGRectIntersection(RectEx rect1, RectEx rect2)
	{
		return CGRectIntersection(rect1, rect2, new RectEx());
	}
	public static RectEx CGRectIntersection(RectEx rect1, RectEx rect2, @Nonnull RectEx result)
	{
		if (CGRectIsNull(rect1) || CGRectIsNull(rect2))
		{
			setNull(result);
		}
		else
		{
			float maxX1, minX1;
			if (rect1.width > 0)
			{
				maxX1 = rect1.x + rect1.width;
				minX1 = rect1.x;
			}
			else
			{
				maxX1 = rect1.x;
				minX1 = rect1.x + rect1.width;
			}
			float maxX2, minX2;
			if (rect2.width > 0)
			{
				maxX2 = rect2.x + rect2.width;
				minX2 = rect2.x;
			}
			else
			{
				maxX2 = rect2.x;
				minX2 = rect2.x + rect2.width;
			}
			// Spans that do not overlap on this axis give a null result. Edges that only touch
			// pass and give zero width: spans 0 to 5 and 5 to 8 yield x 5 and width 0.
			if (maxX1 < minX2 || minX1 > maxX2)
			{
				setNull(result);
			}
			else
			{
				result.x = Math.max(minX1, minX2);
				result.width = Math.min(maxX1, maxX2) - result.x;
				
				float maxY1, minY1;
				if (rect1.height > 0)
				{
					maxY1 = rect1.y + rect1.height;
					minY1 = rect1.y;
				}
				else
				{
					maxY1 = rect1.y;
					minY1 = rect1.y + rect1.height;
				}
				float maxY2, minY2;
				if (rect2.height > 0)
				{
					maxY2 = rect2.y + rect2.height;
					minY2 = rect2.y;
				}
				else
				{
					maxY2 = rect2.y;
					minY2 = rect2.y + rect2.height;
				}
				// Same test on y; both axes must overlap for a result that is not null.
				if (maxY1 < minY2 || minY1 > maxY2)
				{
					setNull(result);
				}
				else
				{
					result.y = Math.max(minY1, minY2);
					result.height = Math.min(maxY1, maxY2) - result.y;
				}
			}
		}
		
		return result;
	}
    public static boolean CGRectContainsRect(RectEx rect1, RectEx rect2) // 基準rect1
    {
    	// A null rect2 is contained in any rectangle, even a null rect1, because this check comes
    	// first.
    	if (CGRectIsNull(rect2))
    		return true;
    	if (CGRectIsNull(rect1))
    		return false;
    	
    	float maxX1, minX1;
		if (rect1.width > 0)
		{
			maxX1 = rect1.x + rect1.width;
			minX1 = rect1.x;
		}
		else
		{
			maxX1 = rect1.x;
			minX1 = rect1.x + rect1.width;
		}
		float maxX2, minX2;
		if (rect2.width > 0)
		{
			maxX2 = rect2.x + rect2.width;
			minX2 = rect2.x;
		}
		else
		{
			maxX2 = rect2.x;
			minX2 = rect2.x + rect2.width;
		}
		// The tests are written as negations, so a NaN edge, whose comparisons are all false,
		// fails containment instead of passing.
		if (!(minX1 <= minX2) || !(maxX2 <= maxX1))
		{
			return false;
		}

		float maxY1, minY1;
		if (rect1.height > 0)
		{
			maxY1 = rect1.y + rect1.height;
			minY1 = rect1.y;
		}
		else
		{
			maxY1 = rect1.y;
			minY1 = rect1.y + rect1.height;
		}
		float maxY2, minY2;
		if (rect2.height > 0)
		{
			maxY2 = rect2.y + rect2.height;
			minY2 = rect2.y;
		}
		else
		{
			maxY2 = rect2.y;
			minY2 = rect2.y + rect2.height;
		}
		if (!(minY1 <= minY2) || !(maxY2 <= maxY1))
		{
			return false;
		}
 
		return true;
    }
	public static RectEx CGRectApplyAffineTransform(RectEx rect, Matrix transform)
	{
		// transform is called directly here, so it must not be null. mapRect yields the
		// axis-aligned bounds of the mapped corners, so a rotation enlarges the box.
		RectF v = rect.getRectF();
		transform.mapRect(v);
		return new RectEx(v);
	}
	public static float CGRectGetMinX(RectEx obj)
	{
		// The edge is chosen by the sign of width: x 10 with width -4 gives min 6 and max 10.
		return obj.width > 0 ? obj.x : obj.x + obj.width;
	}
	public static float CGRectGetMaxX(RectEx obj)
	{
		return obj.width > 0 ? obj.x + obj.width : obj.x;
	}
	public static float CGRectGetMinY(RectEx obj)
	{
		return obj.height > 0 ? obj.y : obj.y + obj.height;
	}
	public static float CGRectGetMaxY(RectEx obj)
	{
		return obj.height > 0 ? obj.y + obj.height : obj.y;
	}
	public static float CGRectGetMidX(RectEx obj)
	{
		// No normalization is needed here: x 10 with width -4 gives 8, the middle of the span 6 to
		// 10.
		return obj.x + obj.width / 2.0f;
	}
	public static float CGRectGetMidY(RectEx obj)
	{
		return obj.y + obj.height / 2.0f;
	}
	public static float CGRectGetWidth(RectEx obj)
	{
		// Absolute value, since width may be negative.
		return Math.abs(obj.width);
	}
	public static float CGRectGetHeight(RectEx obj)
	{
		return Math.abs(obj.height);
	}
    public static boolean CGRectContainsPoint(RectF rect, PointF point)
    {
    	// RectF.contains excludes the right and bottom edges and returns false for an empty rect,
    	// unlike the RectEx overload below.
    	return rect != null && rect.contains(point.x, point.y);
    }
    public static boolean CGRectContainsPoint(RectEx rect, PointF point)
    {
    	if (CGRectIsNull(rect))
    	{
    		return false;
    	}
    	else
    	{
			float maxX, minX;
			if (rect.width > 0)
			{
				maxX = rect.x + rect.width;
				minX = rect.x;
			}
			else
			{
				maxX = rect.x;
				minX = rect.x + rect.width;
			}

			float maxY, minY;
			if (rect.height > 0)
			{
				maxY = rect.y + rect.height;
				minY = rect.y;
			}
			else
			{
				maxY = rect.y;
				minY = rect.y + rect.height;
			}

			// The bounds are inclusive on all four sides.
			return (minX <= point.x && point.x <= maxX) && (minY <= point.y && point.y <= maxY);
    	}
    }
	/***************************************************************************
	 * 行列
	 ***************************************************************************/
	public static final Matrix CGAffineTransformIdentity = null;
	/**
	 * Uses the same slot layout as CGAffineTransform.setTo and writes all nine slots of the
	 * scratch array before setValues.
	 */
	public static Matrix CGAffineTransformMake(float a, float b, float c, float d, float tx, float ty)
	{
		float[] m = DrUtMathUtility.tempFloatArray();
		m[Matrix.MSCALE_X] = a;
		m[Matrix.MSKEW_Y] = b;
		m[Matrix.MSKEW_X] = c;
		m[Matrix.MSCALE_Y] = d;
		m[Matrix.MTRANS_X] = tx;
		m[Matrix.MTRANS_Y] = ty;
		m[Matrix.MPERSP_0] = 0.0f;
		m[Matrix.MPERSP_1] = 0.0f;
		m[Matrix.MPERSP_2] = 1.0f;
		Matrix mat = new Matrix();
		mat.setValues(m);
		return mat;
	}
	public static Matrix CGAffineTransformMakeTranslation(float tx, float ty)
	{
		Matrix mat = new Matrix();
		mat.setTranslate(tx, ty);
		return mat;
		
	}
	public static Matrix CGAffineTransformMakeScale(float sx, float sy)
    {
		Matrix mat = new Matrix();
		mat.setScale(sx, sy);
		return mat;
	}
	public static boolean CGAffineTransformIsIdentity(Matrix t)
	{
		// null counts as the identity.
		return t == null || t.isIdentity();
	}
	public static boolean CGAffineTransformEqualToTransform(Matrix t1, Matrix t2)
	{
		// null equals only null, so a Matrix that is the identity but not null does not equal
		// null; otherwise Matrix.equals compares the values.
		return t1 == null ? t2 == null : t1.equals(t2);
	}
	public static Matrix CGAffineTransformConcat(Matrix t1, Matrix t2)
	{
		Matrix mat;
		// postConcat makes the result apply t1 first and then t2. A null operand is skipped, and
		// two nulls give null, the identity.
		if (t1 == null)
		{
			mat = t2 != null ? new Matrix(t2) : null;
		}
		else
		{
			mat = new Matrix(t1);
			if (t2 != null) mat.postConcat(t2);
		}
		return mat;
	}
	public static Matrix CGAffineTransformInvert(Matrix t)
	{
		Matrix inv = new Matrix();
		// If t is null or cannot be inverted, Matrix.invert leaves inv untouched, so the identity
		// is returned.
		if (t != null) t.invert(inv);
		return inv;
	}
	
	/***************************************************************************
	 * パス
	 ***************************************************************************/
	public static RectF CGPathGetPathBoundingBox(Path path)
	{
		RectF rectF = new RectF();
		path.computeBounds(rectF);
		return rectF;
	}
	public static RectEx CGPathGetPathBoundingBox(Path path, RectEx out)
	{
		RectF rectF = new RectF();
		path.computeBounds(rectF);
		out.set(rectF);
		return out;
	}
	public static Path CGPathCreateCopyByTransformingPath(Path path, Matrix transform)
	{
		Path result = Path.create();
		path.transform(transform, result);
		return result;
	}
	public static boolean CGPathContainsPoint(Path path, Matrix m, PointF point, boolean eoFill)
	{
		if (m != null)
		{
			// The mapped point is a new PointF, so the caller's point is not changed.
			point = CGPointApplyAffineTransform(point, m);
		}
		
		FillType ft = eoFill ? FillType.EVEN_ODD : FillType.WINDING;
		FillType cft = path.getFillType();
		// A different fill rule is set on the path only for this test, and the previous rule is
		// put back afterwards, so the path is briefly modified.
		if (cft == ft)
		{
			return path.fillContainsPoint(point);
		}
		else
		{
			path.setFillType(ft);
			boolean f = path.fillContainsPoint(point);
			path.setFillType(cft);
			return f;
		}
	}
	
	/***************************************************************************
	 * 汎用
	 ***************************************************************************/
	/**
	 * パスの複写を取得する。
	 * @param src ソース
	 * @return 複写
	 */
	public static Path copy(Path src)
	{
		Path dst = Path.create();
		dst.addPath(src);
		return dst;
	}
	/**
	 * Listの複写を取得する。
	 * @param src ソース
	 * @return 複写
	 */
	public static <T> List<T> copy(List<T> src)
	{
		// Shallow copy: the list is new but the elements are shared.
		return new ArrayList<T>(src);
	}
	/**
	 * 配列からListを取得する。
	 * @param objects 配列
	 * @return List
	 */
	public static <T> List<T> listWithObjects(T...objects)
	{
		// Arrays.asList gives a fixed-size list backed by objects: add and remove throw, and set
		// writes through to the array.
		return Arrays.asList(objects);
	}
	public static <T> HashSet<T> setWithObjects(T...objects)
	{
		// Duplicates collapse into one entry.
		HashSet<T> set = new HashSet<T>();
		Collections.addAll(set, objects);
		return set;
	}
	/**
	 * List逆順ジェネレータ
	 */
	public static <T> Iterable<T> reversedList(List<T> list)
	{
		// The generator holds list itself, not a copy.
		return ReversedListGenerator.generate(list);
	}
}
