/*
 * Shared SQL text helpers for subclasses.
 */
package com.zenvitec.sd;

public class SdManagedObjectManager {

	public SdManagedObjectManager() {
		
	}
	
	/**
	 * Wraps each [, ], * or ? in brackets so that GLOB matches it literally; for example, a*b
	 * becomes a[*]b.
	 */
	protected String sqlGLOBEscape(String str) {
		return str.replaceAll("([\\[\\]\\*\\?])", "[$1]");
	}
	
	/**
	 * A count of 3 gives ?, ?, ?; a count of zero or less gives an empty string.
	 */
	protected String sqlPlaceHolders(int count) {		
		StringBuilder builder = new StringBuilder();
		if (count > 0) {
			builder.append("?");
			for (int ii = 2; ii <= count; ii++) {
				builder.append(", ?");
			}
		}
		return builder.toString();
	}
	
}
