/*
 * Holds a width and height in public fields; the copy constructor copies both values, and nothing
 * checks their range.
 */
package com.zenvitec.cm;

public class Size {
	public int width;
	public int height;
	
	public Size() {
		width = height = 0;
	}
	
	public Size(int w, int h) {
		width = w;
		height = h;
	}
	
	public Size(Size src) {
		width = src.width;
		height = src.height;
	}
	
	public String toString() {
		return "Size{"
				+ "width=" + width
				+ ", height=" + height
				+ '}';
	}
}
