/*
 * Immutable holder of a tag id and the CtPropertyCondition list for that tag's properties. The
 * list is stored without copying.
 */
package com.zenvitec.ct.search;

import java.util.List;

/**
 * 検索条件のうち一つのタグに関する条件。
 * Conditions on the same property name must all hold; each named property must be matched.
 */
public class CtTagCondition {
	private final String tagId;
	private final List<CtPropertyCondition> propertyConditions;

	public CtTagCondition(String tagId, List<CtPropertyCondition> propertyConditions) {
		this.tagId = tagId;
		this.propertyConditions = propertyConditions;
	}

	public String getTagId() {
		return tagId;
	}

	public List<CtPropertyCondition> getPropertyConditions() {
		return propertyConditions;
	}
}
