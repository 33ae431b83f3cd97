/*
 * Immutable pair of a property name and a direction. When ascending is false, the order on that
 * property is descending.
 */
package com.zenvitec.ct.search;

/**
 * ソートキー (プロパティ名, 昇順/降順)
 */
public class CtSortKey {
	private final String key;
	private final boolean ascending;

	public CtSortKey(String key, boolean ascending) {
		this.key = key;
		this.ascending = ascending;
	}

	public String getKey() {
		return key;
	}

	public boolean isAscending() {
		return ascending;
	}
}
