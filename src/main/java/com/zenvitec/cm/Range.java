/*
 * Holds a location and a length in public fields with no checks; nothing here interprets the -1
 * length, so callers must handle it.
 */
package com.zenvitec.cm;

/**
 * 文字列やリストの範囲 (NSRange 相当).
 * location が先頭位置、length が長さ。length が -1 のときは末尾までを表す。
 */
public class Range {
	public int location;
	public int length;
	
	public Range() {
		location = 0;
		length = 0;
	}
	
	public Range(int location, int length) {
		this.location = location;
		this.length = length;
	}
	
	public Range(Range src) {
		location = src.location;
		length = src.length;
	}
	
	public String toString() {
		return "Range{"
				+ "location=" + location
				+ ", length=" + length
				+ '}';
	}
}
