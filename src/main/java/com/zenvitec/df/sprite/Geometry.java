package com.zenvitec.df.sprite;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * static utility functions of geometry related to Android
 * Canvas and Java.
 */
public class Geometry {

	/**
	 * Shared pools of reusable objects; each object taken with withdraw should be returned with
	 * deposit once it is no longer used.
	 */
	static RectFPool rectPool = new RectFPool(16);
	static MatrixPool matrixPool = new MatrixPool(10);
	
	static public Matrix invert(Matrix m) {
		Matrix inverse = new Matrix();
		// If m is not invertible, invert leaves the result unset, so an identity matrix is
		// returned.
		m.invert(inverse);
		return inverse;
	}

	static public String toString(Matrix m) {
		float v[] = new float[9];
		m.getValues(v);
		// Only the first two rows are printed; the perspective row is omitted.
		return "{{"+v[0]+" ,"+v[1]+" ,"+v[2]+"}, {"+v[3]+" ,"+v[4]+" ,"+v[5]+"}}";
	}

	/**
	 * return string representation of Rect or null with appropriate format */
	static public String toString(Rect r) {
		return (r == null) ? "null" : ("("+r.left+","+r.top+")-("+r.right+","+r.bottom+")");
	}

	/**
	 * return string representation of RectF or null with appropriate format */
	static public String toString(RectF r) {
		return (r == null) ? "null" : ("("+r.left+","+r.top+")-("+r.right+","+r.bottom+")");
	}

	/**
	 * Compute union of <code>a</code> and <code>b</code>, stored into <code>a</code>.
	 * If <code>a</code> is null, a copy of <code>b</code> is returned.
	 * Return null if both are null. */
	static public RectF union(RectF a, RectF b) {
		if (a == null && b == null) {
			a = null;
		}
		else if (a == null && b != null) {
			// This is a new copy, so the returned rectangle is never b itself.
			a = new RectF(b);
		}
		else if (b != null) {
			a.union(b);
		}
		return a;
	}

	/**
	 * Compute union of <code>a</code> and <code>b</code>, stored into <code>a</code>.
	 * If <code>a</code> is null and <code>b</code> is not null, callee copy b to c
	 * and return c.
	 * Return null if both are null. */
	static public RectF union(RectF a, RectF b, RectF c) {
		if (a == null && b == null) {
			a = null;
		}
		else if (a == null && b != null) {
			// c is overwritten and becomes the result, which lets callers avoid an allocation.
			c.set(b);
			a = c;
		}
		else if (b != null) {
			a.union(b);
		}
		return a;
	}

	/**
	 * transform <code>rect</code> to another rectangle by <code>Matrix</code>.
	 * If <code>rect</code> is null, this function return null.  */
	static public RectF transform(Matrix m, RectF rect) {
		RectF r = null;
		if (rect != null) {
			r = new RectF(rect);
			m.mapRect(r);
		}
		return r;
	}

	/**
	 * Return true if <code>a</code> and <code>b</code> intersect. 
	 * @return true if <code>a</code> and <code>b</code> intersect else false */
	static public boolean intersects(RectF a, RectF b) {
		return (a == null || b == null) ? false : RectF.intersects(a, b);
	}

	/**
	 * Compare these two objects are equal. */
	static public boolean equals(RectF a, RectF b) {
		// Exact float comparison; both arguments must be non-null.
		return (a.left == b.left) && (a.top == b.top) && (a.right == b.right) && (a.bottom == b.bottom);
	}

	
	/**
	 * Each side of inset moves the matching edge of dst outward; dst is modified and returned.
	 */
	static public RectF inflate(RectF dst, RectF inset) {
		dst.left -= inset.left;
		dst.top -= inset.top;
		dst.right += inset.right;
		dst.bottom += inset.bottom;
		return dst;
	}

	static public RectF deflate(RectF dst, RectF inset) {
		dst.left += inset.left;
		dst.top += inset.top;
		dst.right -= inset.right;
		dst.bottom -= inset.bottom;
		return dst;
	}
	
	
	
	/**
	 * return string representation of Point or null with appropriate format 
	 */
	static public String toString(Point p) {
		return (p == null) ? "null" : ("("+p.x+","+p.y+")");
	}

	/**
	 * return string representation of PointF or null with appropriate format 
	 */
	static public String toString(PointF p) {
		return (p == null) ? "null" : ("("+p.x+","+p.y+")");
	}
	
	/**
	 * transform <code>point</code> to another pint by <code>Matrix</code>.
	 * If <code>point</code> is null, function return null.  
	 */
	static public PointF transform(Matrix m, PointF point) {
		PointF r = null;
		if (point != null) {
			float[] a = new float[2];
			a[0] = point.x;
			a[1] = point.y;
			m.mapPoints(a);
			r = new PointF(a[0], a[1]);
		}
		return r;
	}
	
	static public PointF normalize(PointF p) {
		// A zero-length vector divides by zero and gives NaN components.
		return div(p, p.length());
	}
	
	static public PointF plus(PointF p, PointF q) {
		return new PointF(p.x+q.x, p.y+q.y);
	}
	
	static public PointF minus(PointF p, PointF q) {
		return new PointF(p.x-q.x, p.y-q.y);
	}

	static public PointF mul(PointF p, float v) {
		return new PointF(p.x*v, p.y*v);
	}
	
	static public PointF div(PointF p, float v) {
		return new PointF(p.x/v, p.y/v);
	}
	
	static public float dot(PointF a, PointF b) {
		return a.x*b.x+a.y*b.y;
	}
	
	/**
	 * object pool of rectangle for optimize */
	static class RectFPool {
		private int count;
		private RectF[] items;
		
		RectFPool(int capability) {
			items = new RectF[capability];
			count = 0;
		}

		RectF withdraw() {
			RectF v = null;
			synchronized (this) {
				// Counts beyond the array track deposits that were dropped because the pool was
				// full, so withdraw only decrements them and allocates a new object.
				if (count > 0 && count <= items.length) {
					v = items[--count];
				}
				else if (items.length < count) {
					count--;
				}
			}
			if (v == null) {
				v = new RectF();
			}
			return v;
		}
		
		void deposit(RectF v) {
			synchronized (this) {
				// When the pool is full the object is discarded but the count still grows, keeping
				// withdraws and deposits balanced.
				if (count >= 0 && count < items.length) {
					items[count++] = v;
				}
				else if (items.length <= count) {
					count++;
				}
			}
		}
	}
	
	/**
	 * object pool of matrix for optimize */
	static class MatrixPool {
		private int count;
		private Matrix[] items;
		
		MatrixPool(int capability) {
			items = new Matrix[capability];
			count = 0;
		}
		
		Matrix withdraw() {
			Matrix v = null;
			synchronized (this) {
				if (count > 0 && count <= items.length) {
					v = items[--count];
				}
				else if (items.length < count) {
					count--;
				}
			}
			if (v == null) {
				v = new Matrix();
			}
			return v;
		}

		void deposit(Matrix v) {
			synchronized (this) {
				if (count >= 0 && count < items.length) {
					items[count++] = v;
				}
				else if (items.length <= count) {
					count++;
				}
			}
		}
	}

}
