/*
 * Pairs the tag conditions that select objects with the per-tag sort orders. Both maps are stored
 * as given, not copied, so later changes to them show through the getters.
 */
package com.zenvitec.ct.search;

import java.util.Map;

/**
 * タグ付きオブジェクトの検索条件。
 * An object matches when it (or the page it lies on) carries every tag of the tag conditions with
 * properties that fit them. Both maps are keyed by tag id.
 */
public class CtSearchCondition {
	private final Map<String, CtTagCondition> tagConditions;
	private final Map<String, CtSortCondition> sortConditions;

	public CtSearchCondition(Map<String, CtTagCondition> tagConditions, Map<String, CtSortCondition> sortConditions) {
		this.tagConditions = tagConditions;
		this.sortConditions = sortConditions;
	}

	public Map<String, CtTagCondition> getTagConditions() {
		return tagConditions;
	}

	/**
	 * Sort order of the objects found under each tag id; may be null.
	 */
	public Map<String, CtSortCondition> getSortConditions() {
		return sortConditions;
	}
}
