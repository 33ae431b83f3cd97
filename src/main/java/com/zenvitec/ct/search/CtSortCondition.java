/*
 * Wraps the given list of CtSortKey without copying it.
 */
package com.zenvitec.ct.search;

import java.util.List;

/**
 * 一つのタグの下での並び順: property names compared in turn.
 */
public class CtSortCondition {
	private final List<CtSortKey> sortKeys;

	public CtSortCondition(List<CtSortKey> sortKeys) {
		this.sortKeys = sortKeys;
	}

	public List<CtSortKey> getSortKeys() {
		return sortKeys;
	}
}
