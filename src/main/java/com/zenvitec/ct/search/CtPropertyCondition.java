/*
 * Immutable condition on one tag property. getResolvedValue gives the operand to compare with, so
 * a relative date is fixed only when it is called and gives a different Date on a different day.
 */
package com.zenvitec.ct.search;

import com.zenvitec.ct.property.CtPropertyType;

import java.util.Calendar;
import java.util.Date;

/**
 * タグプロパティの条件 (名前, 型, 演算子, 値)。
 * A date condition may take a CtDateValue, which is resolved against the current time.
 */
public class CtPropertyCondition {

	/**
	 * 演算子
	 */
	public enum Operator {
		CT_OPERATOR_EQ,
		CT_OPERATOR_NOT_EQ,
		CT_OPERATOR_LT,
		CT_OPERATOR_LTE,
		CT_OPERATOR_GT,
		CT_OPERATOR_GTE,
		CT_OPERATOR_STARTS_WITH,
		CT_OPERATOR_ENDS_WITH,
		CT_OPERATOR_CONTAINS,
		CT_OPERATOR_NOT_CONTAINS
	}

	private final String name;
	private final CtPropertyType type;
	private final Operator operator;
	private final Object value;

	public CtPropertyCondition(String name, CtPropertyType type, Operator operator, Object value) {
		this.name = name;
		this.type = type;
		this.operator = operator;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public CtPropertyType getType() {
		return type;
	}

	public Operator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The value to compare with: a CtDateValue becomes its Date (relative ones counted from the
	 * start of the current day, week, month or year); any other value is returned as it is.
	 */
	public Object getResolvedValue() {
		// Any value that is not a CtDateValue, null included, passes through unchanged.
		if (!(value instanceof CtDateValue)) {
			return value;
		}
		CtDateValue dateValue = (CtDateValue) value;
		if (dateValue.getType() == CtDateValue.ValueType.CT_VALUE_TYPE_ABSOLUTE) {
			return dateValue.getValue();
		}
		// Relative types need a Number here, and intValue drops any fraction, so 1.9 counts as 1.
		int amount = ((Number) dateValue.getValue()).intValue();
		Calendar calendar = Calendar.getInstance();
		// The time of day is cleared first, so every relative result falls at midnight in the
		// default time zone.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		switch (dateValue.getType()) {
		case CT_VALUE_TYPE_RELATIVE_DAY:
			calendar.add(Calendar.DAY_OF_MONTH, amount);
			break;
		case CT_VALUE_TYPE_RELATIVE_WEEK:
			// Moves to the locale's first weekday within the current week, so amount 0 gives the
			// start of this week and -1 the start of last week.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			calendar.add(Calendar.WEEK_OF_YEAR, amount);
			break;
		case CT_VALUE_TYPE_RELATIVE_MONTH:
			// Setting day 1 before adding keeps the result on a month start. Run on the 31st with
			// amount 1, it gives the 1st of next month rather than a clamped day.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, amount);
			break;
		case CT_VALUE_TYPE_RELATIVE_YEAR:
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.YEAR, amount);
			break;
		default:
			break;
		}
		return new Date(calendar.getTimeInMillis());
	}
}
