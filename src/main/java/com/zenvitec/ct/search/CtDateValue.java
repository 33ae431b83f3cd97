/*
 * Immutable pair of a ValueType and its value. CtPropertyCondition.getResolvedValue turns it into
 * a Date at the moment it is called, and for relative types it uses only the int part of the
 * Number.
 */
package com.zenvitec.ct.search;

/**
 * 日付条件の値: an absolute Date, or a number of days, weeks, months or years from the day the
 * search runs.
 */
public class CtDateValue {

	public enum ValueType {
		CT_VALUE_TYPE_ABSOLUTE,
		CT_VALUE_TYPE_RELATIVE_DAY,
		CT_VALUE_TYPE_RELATIVE_WEEK,
		CT_VALUE_TYPE_RELATIVE_MONTH,
		CT_VALUE_TYPE_RELATIVE_YEAR
	}

	private final ValueType type;
	private final Object value;

	public CtDateValue(ValueType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public ValueType getType() {
		return type;
	}

	/**
	 * Date for CT_VALUE_TYPE_ABSOLUTE, else a Number.
	 */
	public Object getValue() {
		return value;
	}
}
