/*
 * Static geometry helpers for Android graphics types. They cover tolerance-based comparison of
 * floats, points, sizes, rects, matrices and point arrays, finiteness checks, and bounding boxes.
 * They also handle angle conversion and wrapping, clamping, affine transform construction and
 * vector angles, and fitting points and radii to ellipses. Most tolerant comparisons reduce to
 * checkEquality(float, float, int), whose tolerance comes from s_epsilon indexed by a
 * significant-digit count. Several methods borrow one per-thread scratch float array for
 * Matrix.getValues and mapPoints; a caller must read what it needs before calling another method
 * that reuses that array.
 */
package com.zenvitec.un.draw2.library.utility.math;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

public class DrUtMathUtility {

	/**
	 * Per-thread scratch buffer, created lazily on first get() in each thread, so concurrent
	 * threads never share it; within one thread every borrower sees the same array, so contents do
	 * not survive a nested call that also borrows it.
	 */
	private static ThreadLocal<float[]> TLSFloatArray = new ThreadLocal<float[]>() {
		protected float[] initialValue() {
			return new float[TEMP_FLOAT_ARRAY_SIZE];
		}
	};

	/**
	 * Sixteen floats cover the nine entries Matrix.getValues writes and the eight coordinates of
	 * four corner points.
	 */
	public static final int TEMP_FLOAT_ARRAY_SIZE = 16;

	/**
	 * Tolerance table indexed by significant-digit count: index n holds 10^(1-n) for n >= 1, so 4
	 * gives 0.001; index 0 holds Float.MAX_VALUE, which makes any two finite values compare equal.
	 */
	private static final float[] s_epsilon = { Float.MAX_VALUE, 1.0f, 0.1f, 0.01f, 0.001f, 0.0001f, 0.00001f, 0.000001f, 0.0000001f };

	static final float M_PI      = (float) Math.PI;
	static final float M_PI_2    = (float) (Math.PI / 2.0);

	/**
	 * Cosine threshold for checkAcutenessOfAngle: an angle counts as sharp only when its cosine
	 * exceeds this value.
	 */
	static final float CURVE_COSINE_CRITERION = 0.9961947f;

	public static boolean checkFinitePoint(PointF point) {
		return IOSUtil.isfinite(point.x) && IOSUtil.isfinite(point.y);
	}

	public static boolean checkFiniteSize(SizeF size) {
		return IOSUtil.isfinite(size.width) && IOSUtil.isfinite(size.height);
	}

	public static boolean checkFiniteRect(RectF rect) {
		return IOSUtil.isfinite(rect.left) && IOSUtil.isfinite(rect.top) && IOSUtil.isfinite(rect.right) && IOSUtil.isfinite(rect.bottom);
	}

	public static boolean checkFiniteRect(RectEx rect) {
		return IOSUtil.isfinite(rect.x) && IOSUtil.isfinite(rect.y) && IOSUtil.isfinite(rect.width) && IOSUtil.isfinite(rect.height);
	}

	public static boolean checkValidFloat(float floatValue) {
		// Besides being finite, the magnitude must stay below Integer.MAX_VALUE (about 2.1e9 as a
		// float), so e.g. 3e9f is rejected.
		return IOSUtil.isfinite(floatValue) && Math.abs(floatValue) < Integer.MAX_VALUE;
	}

	public static boolean checkValidPoint(PointF point) {
		return checkValidFloat(point.x) && checkValidFloat(point.y);
	}

	public static boolean checkValidSize(SizeF size) {
		return checkValidFloat(size.width) && checkValidFloat(size.height);
	}

	public static boolean checkValidRect(RectEx rect) {
		return checkValidFloat(rect.x) && checkValidFloat(rect.y) && checkValidFloat(rect.width) && checkValidFloat(rect.height);
	}

	/**
	 * Exactly equal values, including equal infinities, return true at once. Otherwise finite
	 * pairs use a relative tolerance when the larger magnitude exceeds 1, else an absolute one.
	 * Example with significantDigit 4 (epsilon 0.001): 1000 vs 1000.5 gives limit 1.0005 > 0.5, so
	 * true; 0.5 vs 0.5009 gives difference 0.0009 < 0.001, so true.
	 */
	public static boolean checkEquality(float float1, float float2, int significantDigit) {
		boolean result = true;

		// The assert runs only with assertions enabled; otherwise an out-of-range digit count
		// fails at the table lookup below, and only when the two values differ and both are
		// finite.
		assert significantDigit >= 0 && significantDigit < s_epsilon.length : "そんな精度での比較はムリ";

		if (float1 != float2) {
			if (IOSUtil.isfinite(float1) && IOSUtil.isfinite(float2)) {
				float epsilon = s_epsilon[significantDigit];
				float comparsionMax = Math.max(Math.abs(float1), Math.abs(float2));
				if (comparsionMax > 1.0f) {
					result = Math.abs(float1 - float2) < epsilon * comparsionMax;
				}
				else {
					result = Math.abs(float1 - float2) < epsilon;
				}
			}
			else if (float1 != float2) {
				result = false;
			}
		}

		return result;
	}

	public static boolean checkEquality(PointF point1, PointF point2, int significantDigit) {
		return checkEquality(point1.x, point2.x, significantDigit) && checkEquality(point1.y, point2.y, significantDigit);
	}

	public static boolean checkEquality(SizeF size1, SizeF size2, int significantDigit) {
		return checkEquality(size1.width, size2.width, significantDigit) && checkEquality(size1.height, size2.height, significantDigit);
	}

	public static boolean checkEquality(RectF rect1, RectF rect2, int significantDigit) {
		return checkEquality(rect1.left, rect2.left, significantDigit) && checkEquality(rect1.top, rect2.top, significantDigit) && checkEquality(rect1.right, rect2.right, significantDigit) && checkEquality(rect1.bottom, rect2.bottom, significantDigit);
	}

	public static boolean checkEquality(RectEx rect1, RectEx rect2, int significantDigit) {
		return checkEquality(rect1.x, rect2.x, significantDigit) && checkEquality(rect1.y, rect2.y, significantDigit) && checkEquality(rect1.width, rect2.width, significantDigit) && checkEquality(rect1.height, rect2.height, significantDigit);
	}

	/**
	 * Identical references, including two nulls, compare equal. A null matrix is read as the
	 * identity, and only the six affine entries are compared, so perspective entries are ignored.
	 */
	public static boolean checkEquality(Matrix transform1, Matrix transform2, int signifcantDigit) {
		boolean result = false;

		if (transform1 == transform2) {
			result = true;
		} else {
			// Both matrices are read into the same scratch array, so each one's values are copied
			// into locals before the second getValues overwrites them.
			float[] tempFloatArray = tempFloatArray();
			float t1_a = 1.0f;
			float t1_b = 0.0f;
			float t1_c = 0.0f;
			float t1_d = 1.0f;
			float t1_tx = 0.0f;
			float t1_ty = 0.0f;
			if (transform1 != null) {
				transform1.getValues(tempFloatArray);
				t1_a = tempFloatArray[Matrix.MSCALE_X];
				t1_b = tempFloatArray[Matrix.MSKEW_Y];
				t1_c = tempFloatArray[Matrix.MSKEW_X];
				t1_d = tempFloatArray[Matrix.MSCALE_Y];
				t1_tx = tempFloatArray[Matrix.MTRANS_X];
				t1_ty = tempFloatArray[Matrix.MTRANS_Y];
			}

			float t2_a = 1.0f;
			float t2_b = 0.0f;
			float t2_c = 0.0f;
			float t2_d = 1.0f;
			float t2_tx = 0.0f;
			float t2_ty = 0.0f;
			if (transform2 != null) {
				transform2.getValues(tempFloatArray);
				t2_a = tempFloatArray[Matrix.MSCALE_X];
				t2_b = tempFloatArray[Matrix.MSKEW_Y];
				t2_c = tempFloatArray[Matrix.MSKEW_X];
				t2_d = tempFloatArray[Matrix.MSCALE_Y];
				t2_tx = tempFloatArray[Matrix.MTRANS_X];
				t2_ty = tempFloatArray[Matrix.MTRANS_Y];
			}

			result = (checkEquality(t1_a, t2_a, signifcantDigit) && checkEquality(t1_b, t2_b, signifcantDigit) && checkEquality(t1_c, t2_c, signifcantDigit) && checkEquality(t1_d, t2_d, signifcantDigit) && checkEquality(t1_tx, t2_tx, signifcantDigit) && checkEquality(t1_ty, t2_ty, signifcantDigit));
		}

		return result;
	}

	/**
	 * Exact comparison via IOSUtil.CGPointEqualToPoint. The result is false if either array is
	 * null, fails DrAcPointArray.checkPointArray, or has a different count; two valid empty arrays
	 * are equal.
	 */
	public static boolean checkEquality(PointArray pointArray1, PointArray pointArray2) {
		boolean result = false;

		if (pointArray1 != null && pointArray2 != null) {
			if (DrAcPointArray.checkPointArray(pointArray1) && DrAcPointArray.checkPointArray(pointArray2)) {

				if (DrAcPointArray.count(pointArray1) == DrAcPointArray.count(pointArray2)) {
					result = true;
					for (int i = 0; i < DrAcPointArray.count(pointArray1); i++) {
						if (!IOSUtil.CGPointEqualToPoint(DrAcPointArray.pointAtIndex(i, pointArray1), DrAcPointArray.pointAtIndex(i, pointArray2))) {
							result = false;
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same as the exact overload, but each point pair goes through the tolerant point comparison,
	 * so the same significantDigit applies to every x and y.
	 */
	public static boolean checkEquality(PointArray pointArray1, PointArray pointArray2, int significantDigit) {
		boolean result = false;

		if (pointArray1 != null && pointArray2 != null) {
			if (DrAcPointArray.checkPointArray(pointArray1) && DrAcPointArray.checkPointArray(pointArray2)) {

				if (DrAcPointArray.count(pointArray1) == DrAcPointArray.count(pointArray2)) {
					result = true;
					for (int i = 0; i < DrAcPointArray.count(pointArray1); i++) {
						if (!checkEquality(DrAcPointArray.pointAtIndex(i, pointArray1), DrAcPointArray.pointAtIndex(i, pointArray2), significantDigit)) {
							result = false;
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns null both for an array rejected by checkPointArray, which also logs, and for an
	 * empty array. A single point yields a zero-size rect at that point.
	 */
	public static RectEx boundsOfPoints(PointArray pointArray) {
		RectEx boundingBox = null;

		if (!DrAcPointArray.checkPointArray(pointArray)) {
			DrUtLogger.error(0, null);
		} else {
			int count = DrAcPointArray.count(pointArray);
			if (count != 0) {
				PointF point1st = DrAcPointArray.pointAtIndex(0, pointArray);
				float l = point1st.x;
				float r = l;
				float t = point1st.y;
				float b = t;

				// Example: (3,5), (1,7), (4,2) end with l=1, r=4, t=2, b=7, giving x=1, y=2,
				// width=3, height=5. The else-if is enough because l <= r and t <= b hold
				// throughout.
				for (int i = 1; i < count; ++i) {
					PointF point = DrAcPointArray.pointAtIndex(i, pointArray);
					if (point.x < l)
						l = point.x;
					else if (point.x > r)
						r = point.x;
					if (point.y < t)
						t = point.y;
					else if (point.y > b)
						b = point.y;
				}

				boundingBox = IOSUtil.CGRectMake(l, t, r - l, b - t);
			}
		}
		return boundingBox;
	}

	public static RectEx boundsOfPoints(PointF point1, PointF point2) {
		return boundsOfPoints( point1, point2, new RectEx() );
	}

	/**
	 * Fills and returns the caller's out_rect, so callers can reuse one RectEx instead of
	 * allocating; width and height come out non-negative.
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, RectEx out_rect) {
		float l = point1.x;
		float r = l;
		float v;
		float t = point1.y;
		float b = t;

		v = point2.x;
		if (v < l) l = v;
		else if (v > r) r = v;
		out_rect.x = l;
		out_rect.width = r - l;

		v = point2.y;
		if (v < t) t = v;
		else if (v > b)	b = v;
		out_rect.y = t;
		out_rect.height = b - t;

		return out_rect;
	}

	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3) {
		return boundsOfPoints( point1, point2, point3, new RectEx() );
	}

	/**
	 * Same min/max pattern as the two-point version, extended to three points; x is finished
	 * before y is touched.
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3, RectEx out_rect) {
		float l = point1.x;
		float r = l;
		float t = point1.y;
		float b = t;
		float v;

		v = point2.x;
		if (v < l) l = v;
		else if (v > r) r = v;

		v = point3.x;
		if (v < l) l = v;
		else if (v > r) r = v;
		out_rect.x = l;
		out_rect.width = r - l;

		v = point2.y;
		if (v < t) t = v;
		else if (v > b)	b = v;

		v = point3.y;
		if (v < t) t = v;
		else if (v > b)	b = v;
		out_rect.y = t;
		out_rect.height = b - t;

		return out_rect;
	}

	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3, PointF point4) {
		return boundsOfPoints( point1, point2, point3, point4, new RectEx() );
	}

	/**
	 * Four-point form of the same min/max sweep, writing into out_rect.
	 */
	public static RectEx boundsOfPoints(PointF point1, PointF point2, PointF point3, PointF point4, RectEx out_rect) {
		float l = point1.x;
		float r = l;
		float t = point1.y;
		float b = t;
		float v;

		v = point2.x;
		if (v < l) l = v;
		else if (v > r) r = v;

		v = point3.x;
		if (v < l) l = v;
		else if (v > r) r = v;

		v = point4.x;
		if (v < l) l = v;
		else if (v > r) r = v;
		out_rect.x = l;
		out_rect.width = r - l;

		v = point2.y;
		if (v < t) t = v;
		else if (v > b)	b = v;

		v = point3.y;
		if (v < t) t = v;
		else if (v > b)	b = v;

		v = point4.y;
		if (v < t) t = v;
		else if (v > b)	b = v;
		out_rect.y = t;
		out_rect.height = b - t;

		return out_rect;
	}

	public static PointF centerOfRect(RectF rect) {
		return new PointF( rect.centerX(), rect.centerY() );
	}

	public static PointF centerOfRect(RectEx rect) {
		return new PointF( rect.x + rect.width / 2.0f, rect.y + rect.height / 2.0f );
	}

	/**
	 * Writes into the four caller-supplied points, which must be non-null. For a nonzero angle
	 * each corner is rotated about the rect centre, so the names describe the corners before
	 * rotation.
	 */
	public static void checkCornerOfRectInRadians(RectEx rect, float angleInRadians, PointF leftTop, PointF rightTop, PointF leftBottom, PointF rightBottom) {
		float l = IOSUtil.CGRectGetMinX(rect);
		float r = IOSUtil.CGRectGetMaxX(rect);
		float t = IOSUtil.CGRectGetMinY(rect);
		float b = IOSUtil.CGRectGetMaxY(rect);

		if (angleInRadians != 0.0f) {
			Matrix transform = rotationWithAngleInRadians(angleInRadians, centerOfRect(rect));
			// Corners are packed as x,y pairs in the order leftTop, rightTop, leftBottom,
			// rightBottom, matching the reads after mapping.
			float[] corners = TLSFloatArray.get();
			corners[0] = l;
			corners[1] = t;
			corners[2] = r;
			corners[3] = t;
			corners[4] = l;
			corners[5] = b;
			corners[6] = r;
			corners[7] = b;

			// Maps the four points in place within the scratch array.
			transform.mapPoints(corners, 0, corners, 0, 4);

			leftTop.set(corners[0], corners[1]);
			rightTop.set(corners[2], corners[3]);
			leftBottom.set(corners[4], corners[5]);
			rightBottom.set(corners[6], corners[7]);
		}
		else {
			leftTop.set(l, t);
			rightTop.set(r, t);
			leftBottom.set(l, b);
			rightBottom.set(r, b);
		}
	}


	/**
	 * Returns the axis-aligned box around the rect after rotating it about its centre. Example:
	 * (0,0,4,2) rotated by pi/2 about (2,1) becomes left 1, top -1, right 3, bottom 3.
	 */
	public static RectF boundsOfRect(RectF rect, float angleInRadians) {
		RectF bounds = new RectF(rect);

		Matrix transform = rotationWithAngleInRadians(angleInRadians, centerOfRect(rect));
		transform.mapRect(bounds);
		return bounds;
	}



	public static float radianFromDegree(float degree) {
		return (float)Math.toRadians(degree);
	}

	public static float degreeFromRadian(float radian) {
		double degree = Math.toDegrees(radian);
		// Floors to one decimal rather than rounding, so negative angles move away from zero: -0.5
		// rad is -28.647... degrees and becomes -28.7.
		degree = Math.floor(degree * 10.0) / 10.0;
		return (float)degree;
	}

	public static float adjustDegree(float degree) {
		// Wraps into [0, 360): -30 becomes 330 and 725 becomes 5, because Java's % keeps the sign
		// of the dividend.
		float d = degree % 360.0f;
		if (d < 0.0f) d += 360.0f;
		return d;
	}

	public static float adjustRadian(float radian) {
		float r = (float)(radian % (2.0 * Math.PI));
		// The compound assignment adds in double and casts back to float, so -pi/2 becomes about
		// 3pi/2.
		if (r < 0.0f) r += 2.0 * Math.PI;
		return r;
	}

	/**
	 * Negative sizes are treated as zero first. Without ratio keeping, or when any side is zero,
	 * each side is the smaller of the two. Otherwise the size is scaled to the base by its
	 * limiting side.
	 */
	public static SizeF adjustSize(SizeF size, SizeF baseSize, boolean flagKeepSizeRatio) {
		SizeF result;
		float width = size.width;
		float height = size.height;
		if (width < 0.0f) {
			width = 0.0f;
		}
		if (height < 0.0f) {
			height = 0.0f;
		}

		float baseWidth = baseSize.width;
		float baseHeight = baseSize.height;
		if (baseWidth < 0.0f) {
			baseWidth = 0.0f;
		}
		if (baseHeight < 0.0f) {
			baseHeight = 0.0f;
		}

		if (width == 0.0f || baseWidth == 0.0f || height == 0.0f || baseHeight == 0.0f || !flagKeepSizeRatio) {
			result = new SizeF(Math.min(width, baseWidth), Math.min(height, baseHeight));
		}
		else {
			float ratioWidth = baseWidth / width;
			float ratioHeight = baseHeight / height;
			// Equal ratios return the base size even when that enlarges: 50x50 against base
			// 100x100 gives ratios 2 and 2 and returns 100x100.
			if (ratioWidth == ratioHeight) {
				result = new SizeF(baseWidth, baseHeight);
			}
			else if (ratioWidth >= 1.0f && ratioHeight >= 1.0f) {
				result = size;
			}
			else if (ratioWidth < ratioHeight) {
				float newInitialViewHeight = height * ratioWidth;
				if (newInitialViewHeight > baseHeight) newInitialViewHeight = baseHeight;
				result = new SizeF(baseWidth, newInitialViewHeight);
			}
			else {
				float newInitialViewWidth = width * ratioHeight;
				if (newInitialViewWidth > baseWidth) newInitialViewWidth = baseWidth;
				result = new SizeF(newInitialViewWidth, baseHeight);
			}
		}
		return result;
	}

	/**
	 * Adjusts io_value[0] in place. It returns true when the value was already in range, already
	 * at a bound, or snapped to a bound within tolerance, and false when it was clamped from
	 * outside. A negative significantDigit skips tolerance and only clamps.
	 */
	public static boolean adjustFloatValue(float[] io_value, float in_min, float in_max, int significantDigit) {
		boolean result = false;

		if (io_value[0] == in_min || io_value[0] == in_max) {
			result = true; // nop
		}
		else if (significantDigit < 0) {
			if (io_value[0] < in_min) {
				io_value[0] = in_min;
			}
			else if (io_value[0] > in_max) {
				io_value[0] = in_max;
			}
			else {
				result = true; // nop
			}
		}
		else if (io_value[0] != in_min && checkEquality(io_value[0], in_min, significantDigit)) {
			io_value[0] = in_min;
			result = true;
		}
		else if (io_value[0] != in_max && checkEquality(io_value[0], in_max, significantDigit)) {
			io_value[0] = in_max;
			result = true;
		}
		else if (io_value[0] < in_min) {
			io_value[0] = in_min;
		}
		else if (io_value[0] > in_max) {
			io_value[0] = in_max;
		}
		else {
			result = true; // nop
		}


		return result;
	}

	/**
	 * Snaps or clamps x into the rect's x range and y into its y range. Both axes are always
	 * processed, and the result is false if either axis was clamped from outside.
	 */
	public static boolean adjustPoint(PointF io_point, RectEx in_rect, int significantDigit) {
		boolean result = true;
		float[] buf = tempFloatArray();

		buf[0] = io_point.x;
		if (!adjustFloatValue(buf, IOSUtil.CGRectGetMinX(in_rect), IOSUtil.CGRectGetMaxX(in_rect), significantDigit)) {
			result = false;
		}
		io_point.x = buf[0];

		buf[0] = io_point.y;
		if (!adjustFloatValue(buf, IOSUtil.CGRectGetMinY(in_rect), IOSUtil.CGRectGetMaxY(in_rect), significantDigit)) {
			result = false;
		}
		io_point.y = buf[0];

		return result;
	}

	/**
	 * Open intervals, so exactly 45, 135, 225 and 315 return false. The angle is expected in [0,
	 * 360); a negative value such as -90 returns false.
	 */
	public static boolean checkAxisSwitchingZoneForAngleInDegrees(float angleInDegrees) {

		if ((angleInDegrees > 45.0f && angleInDegrees < 135.0f)
				|| (angleInDegrees > 225.0f && angleInDegrees < 315.0f))	{
			return true;
		}
		return false;
	}

	public static boolean checkAxisSwitchingZoneForAngleInRadians(float angleInRadians) {
		// The conversion floors to 0.1 degree before the range test.
		return checkAxisSwitchingZoneForAngleInDegrees(degreeFromRadian(angleInRadians));
	}

	//loose criterion a point is inner of triangle
	public static boolean checkInnerPoint(PointF point, PointF point1, PointF point2, PointF point3) {

		// Each k is the cross product of one edge, taken in order 1-2, 2-3, 3-1, with the vector
		// from that edge's end to the point.
		float k1 = DrUtMathUtility.crossProductOfVector(	IOSUtil.CGPointMake(point2.x - point1.x, point2.y - point1.y),
				IOSUtil.CGPointMake(point.x - point2.x, point.y - point2.y));
		float k2 = DrUtMathUtility.crossProductOfVector(	IOSUtil.CGPointMake(point3.x - point2.x, point3.y - point2.y),
				IOSUtil.CGPointMake(point.x - point3.x, point.y - point3.y));
		float k3 = DrUtMathUtility.crossProductOfVector(	IOSUtil.CGPointMake(point1.x - point3.x, point1.y - point3.y),
				IOSUtil.CGPointMake(point.x - point1.x, point.y - point1.y));

		// All signs agree for a point inside either winding of the triangle; a zero counts for
		// both signs, so points on an edge or its extension pass.
		if ( (k1 >= 0.0f && k2 >= 0.0f && k3 >= 0.0f) || ( k1 <= 0.0f && k2 <= 0.0f && k3 <= 0.0f) )
			return true;
		return false;
	}

	/**
	 * point2 is the vertex. If it coincides with either end within 5 digits, the result is false;
	 * if the two ends coincide, the angle is zero and the result is true. Otherwise the cosine is
	 * compared with the threshold.
	 */
	public static boolean checkAcutenessOfAngle(PointF point1, PointF point2, PointF point3) {
		boolean isAcute = false;
		if (checkEquality(point1, point2, 5)
				|| checkEquality(point2, point3, 5)) {
			isAcute = false;
		}
		else if (checkEquality(point1, point3, 5)) {
			isAcute = true;
		}
		else {
			float cosine = cosineOfAngle(point1, point2, point3);
			if (cosine > CURVE_COSINE_CRITERION) isAcute = true;
			else isAcute = false;
		}
		return isAcute;
	}


	/**
	 * The result is NaN when either arm has zero length, and any comparison with NaN is false.
	 */
	private static float cosineOfAngle(PointF point1, PointF point2, PointF point3) {

		double v1_x = point1.x - point2.x;
		double v1_y = point1.y - point2.y;
		double v2_x = point3.x - point2.x;
		double v2_y = point3.y - point2.y;

		double abs1 = Math.hypot(v1_x, v1_y);
		double abs2 = Math.hypot(v2_x, v2_y);

		float cosine;
		if (abs1 * abs2 == 0.0) cosine = Float.NaN;
		else cosine = (float)((v1_x * v2_x + v1_y * v2_y) / (abs1 * abs2));

		return cosine;
	}


	////////////////////////////
	//  CGAffineTransform Utils
	////////////////////////////

	public static void checkTransform(Matrix transform, float[] components) {
		// Writes the affine entries in the order a, b, c, d, tx, ty, mapping a to MSCALE_X, b to
		// MSKEW_Y and c to MSKEW_X, so components needs at least six slots.
		float[] tempFloatArray = tempFloatArray();
		transform.getValues(tempFloatArray);
		components[0] = tempFloatArray[Matrix.MSCALE_X];
		components[1] = tempFloatArray[Matrix.MSKEW_Y];
		components[2] = tempFloatArray[Matrix.MSKEW_X];
		components[3] = tempFloatArray[Matrix.MSCALE_Y];
		components[4] = tempFloatArray[Matrix.MTRANS_X];
		components[5] = tempFloatArray[Matrix.MTRANS_Y];
	}

	//this is not strict determinant, returns scale_x * scale_y - skew_x * skew_y
	public static float determinantOfTransform(Matrix transform){
		float ret;
		float[] h = tempFloatArray();
		transform.getValues(h);
		float a = h[Matrix.MSCALE_X];
		float b = h[Matrix.MSKEW_Y];
		float c = h[Matrix.MSKEW_X];
		float d = h[Matrix.MSCALE_Y];
		// The sign of a*d - b*c tells whether the linear part keeps orientation (positive) or
		// mirrors it (negative); zero means it collapses area.
		ret = a * d - b * c;
		return ret;
	}

	public static Matrix scale(float sx, float sy, PointF fixedPoint) {
		Matrix transform = new Matrix();

		transform.setScale( sx, sy, fixedPoint.x, fixedPoint.y );

		return transform;
	}


	public static Matrix rotationWithAngleInDegrees(float angleInDegrees, PointF fixedPoint) {
		Matrix transform = new Matrix();
		transform.setRotate(angleInDegrees, fixedPoint.x, fixedPoint.y);

		return transform;
	}

	public static Matrix rotationWithAngleInRadians(float angleInRadians, PointF fixedPoint) {

		return rotationWithAngleInDegrees((float)Math.toDegrees(angleInRadians), fixedPoint);
	}


	/**
	 * Scales the origin relative to fixedPoint and scales the size directly; negative factors give
	 * negative width or height and are not normalized. Example: (10,10,20,20) with sx=sy=2 about
	 * (0,0) gives (20,20,40,40).
	 */
	public static RectEx applyScaleToRect(RectEx rect, float sx, float sy, PointF fixedPoint) {
		RectEx scaledRect = new RectEx();
		scaledRect.x = (rect.x - fixedPoint.x) * sx + fixedPoint.x;
		scaledRect.y = (rect.y - fixedPoint.y) * sy + fixedPoint.y;
		scaledRect.width = rect.width * sx;
		scaledRect.height = rect.height * sy;
		return scaledRect;
	}

	public static PointF pointOffsetByRotationWithAngleInDegrees(double angleInDegrees, PointF fixedPoint, PointF targetPoint) {
		return pointOffsetByRotationWithAngleInRadians(Math.toRadians(angleInDegrees), fixedPoint, targetPoint);
	}

	/**
	 * Returns the displacement vector, not the new position. Rotating by theta moves a point at
	 * distance r along a chord of length 2r sin(theta/2), perpendicular to the bisecting
	 * direction. Example: target (1,0), fixed (0,0), theta pi/2 gives (-1,1), landing at (0,1).
	 */
	public static PointF pointOffsetByRotationWithAngleInRadians(double angleInRadians, PointF fixedPoint, PointF targetPoint) {
		double coordinateX = targetPoint.x - fixedPoint.x;
		double coordinateY = targetPoint.y - fixedPoint.y;
		double normal = 2.0 * Math.sin(angleInRadians / 2.0) * Math.hypot(coordinateX, coordinateY);
		double angle = Math.atan2(coordinateY, coordinateX) + angleInRadians / 2.0;
		coordinateX = normal * -Math.sin(angle);
		coordinateY = normal * Math.cos(angle);

		return new PointF((float)coordinateX, (float)coordinateY);
	}


	/**
	 * A null rect per IOSUtil.CGRectIsNull gives null. A zero angle returns the same object.
	 * Otherwise the local origin is rotated about the scaled centre, and a new rect is shifted
	 * back by where it lands.
	 */
	public static RectEx centerBaseBoundsFromOriginBaseBoundsInDegrees(RectEx bounds, float angleInDegrees, float resolutionScale) {
		RectEx bnds = bounds;
		if (IOSUtil.CGRectIsNull(bounds)) {
			bnds = null;
		}
		else {
			if ( angleInDegrees != 0.0f ) {

				Matrix transform = new Matrix();
				// Example: width 4, height 2, scale 1, 180 degrees rotates (0,0) about (2,1) to
				// (4,2), so x drops by 4 and y by 2.
				transform.setRotate(angleInDegrees, bnds.width * resolutionScale / 2.0f, bnds.height * resolutionScale / 2.0f);

				float[] corner = tempFloatArray();
				corner[0] = 0.0f;
				corner[1] = 0.0f;

				transform.mapPoints(corner, 0, corner, 0, 1);

				bnds = new RectEx(bnds);
				bnds.x -= corner[0];
				bnds.y -= corner[1];
			}
		}
		return bnds;
	}

	/**
	 * Goes through degreeFromRadian, so the angle is floored to 0.1 degree before rotating.
	 */
	public static RectEx centerBaseBoundsFromOriginBaseBoundsInRadians(RectEx bounds, float angleInRadians, float resolutionScale) {
		return centerBaseBoundsFromOriginBaseBoundsInDegrees(bounds, degreeFromRadian(angleInRadians), resolutionScale);
	}

	/**
	 * Inverse of the centre-base conversion for the same angle and scale: the same corner offset
	 * is added instead of subtracted, and width and height are unchanged.
	 */
	public static RectEx originBaseBoundsFromCenterBaseBoundsInDegrees(RectEx bounds, float angleInDegrees, float resolutionScale) {
		RectEx bnds = bounds;
		if (IOSUtil.CGRectIsNull(bounds)) {
			bnds = null;
		}
		else {
			if ( angleInDegrees != 0.0f ) {

				Matrix transform = new Matrix();
				transform.setRotate(angleInDegrees, bnds.width * resolutionScale / 2.0f, bnds.height * resolutionScale / 2.0f);

				float[] corner = tempFloatArray();
				corner[0] = 0.0f;
				corner[1] = 0.0f;

				transform.mapPoints(corner, 0, corner, 0, 1);

				bnds = new RectEx(bnds);
				bnds.x += corner[0];
				bnds.y += corner[1];
			}
		}
		return bnds;
	}

	public static RectEx originBaseBoundsFromCenterBaseBoundsInRadians(RectEx bounds, float angleInRadians, float resolutionScale) {
		return originBaseBoundsFromCenterBaseBoundsInDegrees(bounds, degreeFromRadian(angleInRadians), resolutionScale);
	}

	/**
	 * Builds the matrix that maps rect1 onto rect2 by matching centres and scaling each axis by
	 * the size ratio. If either rect is null, IOSUtil.CGAffineTransformIdentity is returned.
	 */
	public static Matrix transformFromRect(RectEx rect1, RectEx rect2) {
		Matrix result = null;

		if (IOSUtil.CGRectIsNull(rect1) || IOSUtil.CGRectIsNull(rect2)) {
			result = IOSUtil.CGAffineTransformIdentity;
		}
		else {
			float midX_1 = IOSUtil.CGRectGetMidX(rect1);
			float midY_1 = IOSUtil.CGRectGetMidY(rect1);

			float midX_2 = IOSUtil.CGRectGetMidX(rect2);
			float midY_2 = IOSUtil.CGRectGetMidY(rect2);

			float sizeRatioX;
			// A zero-width source keeps scale 1 on that axis rather than dividing by zero.
			if (rect1.width != 0.0f)
				sizeRatioX = rect2.width / rect1.width;
			else
				sizeRatioX = 1.0f;

			float sizeRatioY;
			if (rect1.height != 0.0f)
				sizeRatioY = rect2.height / rect1.height;
			else
				sizeRatioY = 1.0f;

			result = new Matrix();
			// Equal sizes need only a translation; equal centres leave the new Matrix as identity.
			if (sizeRatioX == 1.0f && sizeRatioY == 1.0f) {
				if (midX_1 != midX_2 || midY_1 != midY_2) {
					result.setTranslate(midX_2 - midX_1, midY_2 - midY_1);
				}
			}
			else {
				// The pre-calls compose so that a point p maps to (p - mid1) * ratio + mid2.
				// Example: rect1 (0,0,10,10) to rect2 (10,10,20,20) gives ratio 2 and mid (5,5) to
				// (20,20), so (0,0) maps to (10,10).
				result.setTranslate(midX_2, midY_2);
				result.preScale(sizeRatioX, sizeRatioY);
				result.preTranslate(-midX_1, -midY_1);
			}
		}
		return result;
	}

	/*
	Utility
	*/

	public static float dotProductOfVector( PointF point1, PointF point2 )
	{
		return point1.x * point2.x + point1.y * point2.y;
	}

	/**
	 * Z component of the 2D cross product; zero for parallel vectors.
	 */
	public static float crossProductOfVector( PointF point1, PointF point2 )
	{
		return point1.x * point2.y - point1.y * point2.x;
	}

	public static float crossProductOfVector( float ax, float ay, float bx, float by )
	{
		return ax * by - ay * bx;
	}

	public static float angleInDegreesMadeByVector( PointF unitVector1,  PointF vector2)
	{
		float angle = angleInRadiansMadeByVector(unitVector1, vector2);

		// Negative angles are converted by magnitude and negated, so the 0.1-degree flooring in
		// degreeFromRadian truncates toward zero on both sides.
		if (angle >= 0.0f) {
			angle = degreeFromRadian(angle);
		}
		else {
			angle = -degreeFromRadian(-angle);
		}
		return angle;
	}


	/**
	 * Signed angle from the first vector to the second in (-pi, pi] as atan2(cross, dot). Scaling
	 * either vector does not change it, so the first need not be unit length. Example: (1,0) to
	 * (0,1) gives pi/2.
	 */
	public static float angleInRadiansMadeByVector( PointF unitVector1,  PointF vector2)
	{
		float angle = 0.0f;
		float 	cross = crossProductOfVector( unitVector1, vector2 );
		float 	dot   = dotProductOfVector(   unitVector1, vector2 );

		// Exact axis cases return the float constants directly; two zero vectors give 0.
		if (cross == 0.0f ) {
			if (dot >= 0.0f) {
				angle = 0.0f;
			}
			else {
				angle = M_PI;
			}
		}
		else if (dot == 0.0f) {
			if (cross >= 0.0f) {
				angle = M_PI_2;
			}
			else {
				angle = -M_PI_2;
			}
		}
		else {
			angle = (float)Math.atan2(cross, dot);
		}

		return angle;
	}



	/**
	 * Angle at centerPoint turning from the point1 arm to the point2 arm, floored to 0.1 degree.
	 */
	public static float angleInDegreesMadeByPoints(PointF point1, PointF centerPoint, PointF point2)
	{
		return angleInDegreesMadeByVector(	IOSUtil.CGPointMake(point1.x - centerPoint.x, point1.y - centerPoint.y),
				IOSUtil.CGPointMake(point2.x - centerPoint.x, point2.y - centerPoint.y));

	}

	public static float angleInRadiansMadeByPoints(PointF point1, PointF centerPoint, PointF point2)
	{
		return angleInRadiansMadeByVector(	IOSUtil.CGPointMake(point1.x - centerPoint.x, point1.y - centerPoint.y),
				IOSUtil.CGPointMake(point2.x - centerPoint.x, point2.y - centerPoint.y));

	}

	public static PointF pointOnCircleWithCenterInDegrees(PointF centerPoint, float radius, double angleInDegrees)
	{
		return pointOnCircleWithCenterInRadians(centerPoint, radius, Math.toRadians(angleInDegrees));
	}

	public static PointF pointOnCircleWithCenterInRadians(PointF centerPoint, float radius, double angleInRadians)
	{
		float x = centerPoint.x + (float)Math.cos(angleInRadians) * radius;
		float y = centerPoint.y + (float)Math.sin(angleInRadians) * radius;

		return IOSUtil.CGPointMake( x, y );
	}

	public static PointF pointOnEllipseWithCenterInDegrees(PointF centerPoint, float radius_x, float radius_y, double angleInDegrees)
	{
		return pointOnEllipseWithCenterInRadians(centerPoint, radius_x, radius_y, Math.toRadians(angleInDegrees));
	}

	/**
	 * angleInRadians is the direction of a ray from the centre. The parametric angle t = atan2(rx
	 * sin, ry cos) places the result on that ray. Example: rx=2, ry=1 at 45 degrees gives t of
	 * about 63.43 degrees and the point (0.894, 0.894) from the centre.
	 */
	public static PointF pointOnEllipseWithCenterInRadians(PointF centerPoint, float radius_x, float radius_y, double angleInRadians)
	{
		double sinus = radius_x * Math.sin(angleInRadians);
		double cosinus = radius_y * Math.cos(angleInRadians);

		double angle = 0.0;

		if (sinus == 0) {
			if (cosinus >= 0) {
				angle = 0.0f;
			}
			else {
				angle = M_PI;
			}
		}
		else if (cosinus == 0) {
			if (sinus >= 0) {
				angle = M_PI_2;
			}
			else {
				angle = -M_PI_2;
			}
		}
		else {
			angle = Math.atan2(sinus, cosinus);
		}


		// With positive radii, the signs of sin t and cos t match those of the input angle, so the
		// quadrant is kept.
		float x = centerPoint.x + (float)Math.cos(angle) * radius_x;
		float y = centerPoint.y + (float)Math.sin(angle) * radius_y;

		return IOSUtil.CGPointMake( x, y );
	}


	/**
	 * Returns new radii as PointF(x, y) such that the touch point, taken relative to centerPoint,
	 * lies on the resulting ellipse.
	 */
	public static PointF checkMorphedEllipseRadiuses(PointF centerPoint, PointF touchPoint, float originalRadius_x, float originalRadius_y, float bagetLength, float bagetWidth)
	{
		float touchPoint_dx = touchPoint.x - centerPoint.x;
		float touchPoint_dy = touchPoint.y - centerPoint.y;

		// The radii move along a line: k=1 reproduces the original radii and k=0 gives
		// (bagetLength, bagetWidth).
		float baget_dx = bagetLength - originalRadius_x;
		float baget_dy = bagetWidth - originalRadius_y;

		float radius_x;
		float radius_y;

		if (baget_dx != 0.0f && baget_dy != 0.0f) {
			// The radiuses are (bagetLength - baget_dx * k, bagetWidth - baget_dy * k).
			// k is taken from the quartic equation for the touch point lying on that ellipse,
			// solved through its resolvent cubic.
			double px = touchPoint_dx / baget_dx;
			double px2 = px * px;
			double qx = bagetLength / baget_dx;
			double py = touchPoint_dy / baget_dy;
			double py2 = py * py;
			double qy = bagetWidth / baget_dy;
			double q = qx - qy;
			double q2 = q * q;

			double B = px2 + py2 + q2 / 2.0;
			double C = (px2 - py2) * q;
			double D = (px2 + py2 - q2 / 4.0) * q2;
			double k = (qx + qy) / 2.0;

			double P = -B / 3.0;
			double Q = P * P - D / 3.0;
			double R = (((P + B) * P + D) * P + B * D - C * C) / 2.0;
			// When R is zero the initial P is kept. Otherwise a positive S gives one real
			// resolvent root by Cardano's form, and a non-positive S uses the trigonometric form
			// with the acos argument clamped to [-1, 1].
			if (R != 0.0) {
				double S = R * R - Q * Q * Q;
				if (S > 0.0) {
					double T = Math.copySign(Math.cbrt(Math.abs(R) + Math.sqrt(S)), R);
					P -= Q / T + T;
				}
				else {
					double U = Math.sqrt(Q);
					P += 2.0 * U * Math.cos(Math.acos(-Math.copySign(Math.min(Math.abs(R / (Q * U)), 1.0), R)) / 3.0);
				}
			}

			double V = B + P;
			double W;
			// Values below 1e-14, including small negatives from rounding, are treated as zero so
			// the square root is never taken of a negative.
			if (V < 1e-14) {
				V = 0.0;
				W = 2.0 * Math.sqrt(P * P + D);
			}
			else {
				V = Math.sqrt(V);
				W = 2.0 * C / V;
			}

			// Y and Z act as discriminants of the two quadratic factors. A negative one means that
			// factor gives no real root and is skipped; otherwise the larger square-root term is
			// subtracted, so the smaller candidate k is kept.
			double X = B - P;
			double Y = X + W;
			double Z = X - W;
			if (Y < 0.0 && Z < 0.0) {
				k -= V / 2.0;
			}
			else if (Y < 0.0) {
				k -= (Math.sqrt(Z) + V) / 2.0;
			}
			else if (Z < 0.0) {
				k -= (Math.sqrt(Y) - V) / 2.0;
			}
			else {
				k -= Math.max(Math.sqrt(Y) - V, Math.sqrt(Z) + V) / 2.0;
			}

			radius_x = (float)(bagetLength - baget_dx * k);
			radius_y = (float)(bagetWidth - baget_dy * k);
		} else {
			// With one side unchanged, the other radius is solved from x^2/rx^2 + y^2/ry^2 = 1
			// using the original radius on the fixed axis. When both differences are zero, both
			// original radii are returned.
			if (baget_dx == 0.0f) {
				radius_x = originalRadius_x;
			}
			else {
				// The square-root argument is zero or negative when |touch dy| >=
				// originalRadius_y, giving infinity or NaN.
				radius_x = Math.abs(touchPoint_dx) / (float)Math.sqrt(1.0 - Math.pow(touchPoint_dy / originalRadius_y, 2.0));
			}
			if (baget_dy == 0.0f) {
				radius_y = originalRadius_y;
			}
			else {
				radius_y = Math.abs(touchPoint_dy) / (float)Math.sqrt(1.0 - Math.pow(touchPoint_dx / originalRadius_x, 2.0));
			}
		}


		return new PointF(radius_x, radius_y);
	}

	/**
	 * Returns the calling thread's shared scratch array, at least TEMP_FLOAT_ARRAY_SIZE long. It
	 * is not cleared between uses and is overwritten by the next borrower in the same thread.
	 */
	public static float[] tempFloatArray() {
		return TLSFloatArray.get();
	}
}
