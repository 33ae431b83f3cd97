/*
 * Immutable pair. The list is stored as given, not copied, and its element type is left open, so
 * callers cast the references themselves.
 */
package com.zenvitec.ct.search;

import java.util.List;

/**
 * 検索結果: the object references found, in sorted order, with the condition that found them.
 */
public class CtSearchResult {
	private final List<?> objectReferences;
	private final CtSearchCondition searchCondition;

	public CtSearchResult(List<?> objectReferences, CtSearchCondition searchCondition) {
		this.objectReferences = objectReferences;
		this.searchCondition = searchCondition;
	}

	public List<?> getObjectReferences() {
		return objectReferences;
	}

	public CtSearchCondition getSearchCondition() {
		return searchCondition;
	}
}
