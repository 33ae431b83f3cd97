/*
 * Mutable float width/height pair with value equality, copy constructors and in-place setters.
 */
package com.zenvitec.cm;

public class SizeF {
	public float width;
	public float height;
	
	public SizeF() {
		width = height = 0.0f;
	}
	
	public SizeF(float w, float h) {
		width = w;
		height = h;
	}
	
	public SizeF(SizeF src) {
		width = src.width;
		height = src.height;
	}
	
	public SizeF(Size src) {
		width = src.width;
		height = src.height;
	}
	
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		SizeF sizeF = (SizeF) o;
		
		// Float.compare tells 0.0f from -0.0f and counts NaN equal to NaN, so sizes of 0 and -0
		// differ here.
		if (Float.compare(sizeF.height, height) != 0) return false;
		if (Float.compare(sizeF.width, width) != 0) return false;
		
		return true;
	}
	
	public int hashCode() {
		int result;
		result = (width != +0.0f ? Float.floatToIntBits(width) : 0);
		return result * 31 + (height != +0.0f ? Float.floatToIntBits(height) : 0);
	}
	
	public String toString() {
		return "SizeF{"
				+ "width=" + width
				+ ", height=" + height
				+ '}';
	}
	
	public void set(SizeF size) {
		width = size.width;
		height = size.height;
	}
	
	public void set(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	public boolean isEmpty() {
		// True only when both sides are exactly zero; (0, 5) or negative sizes are not empty.
		return (width == 0.0f && height == 0.0f);
	}
}
