/*
 * Holds one tag property, made of a name, a type and a value, and converts it to and from a model
 * of type PROP. Reading a model picks the getter by type code; writing stores the value as it is,
 * except dates, which become milliseconds as a double. compareTo orders by value alone, while
 * equals and hashCode use name, type and value, so compareTo can return 0 for properties that
 * equals tells apart, such as equal values under different names.
 */
package com.zenvitec.ct.property;

import com.zenvitec.ct.CtUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.Date;

/**
 * タグのプロパティ (名前, 型, 値)。
 * Values: BOOL Boolean, NUMBER Double, INTEGER Integer, STRING String, DATE and DATETIME Date.
 * In a model, "name", "type" (the type code) and "value" (dates as milliseconds) are kept.
 */
public class CtProperty implements Comparable<CtProperty> {
	private static final String MODEL_TYPE = "PROP";
	private static final String KEY_NAME = "name";
	private static final String KEY_TYPE = "type";
	private static final String KEY_VALUE = "value";

	private final String name;
	private final CtPropertyType type;
	private final Object value;

	public CtProperty(String name, CtPropertyType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * 文字列プロパティ
	 */
	public CtProperty(String name, String value) {
		this(name, CtPropertyType.CT_PROPTYPE_STRING, value);
	}

	public CtProperty(IModel model) {
		this.name = model.getPropertyAsString(KEY_NAME);
		// A missing type code reads as the string type; an unknown code makes enumOf throw
		// IllegalArgumentException from this constructor.
		this.type = CtPropertyType.enumOf(model.getPropertyAsInt(KEY_TYPE, CtPropertyType.CT_PROPTYPE_STRING.getValue()));
		Object modelValue = null;
		// Without a value key the value stays null rather than taking the getter defaults below.
		if (model.hasProperty(KEY_VALUE)) {
			switch (this.type) {
			case CT_PROPTYPE_BOOL:
				modelValue = model.getPropertyAsBool(KEY_VALUE, false);
				break;
			case CT_PROPTYPE_NUMBER:
				modelValue = model.getPropertyAsDouble(KEY_VALUE, 0.0);
				break;
			case CT_PROPTYPE_INTEGER:
				modelValue = model.getPropertyAsInt(KEY_VALUE, 0);
				break;
			case CT_PROPTYPE_DATE:
			case CT_PROPTYPE_DATETIME:
				// Milliseconds are stored as a double and cast back to long, so 1.5E12 becomes a
				// Date at 1500000000000 ms.
				modelValue = new Date((long) model.getPropertyAsDouble(KEY_VALUE, 0.0));
				break;
			default:
				modelValue = model.getPropertyAsString(KEY_VALUE);
				break;
			}
		}
		this.value = modelValue;
	}

	public String getName() {
		return name;
	}

	public CtPropertyType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public String getStringValue() {
		return (value != null) ? String.valueOf(value) : null;
	}

	public IModel getModel(IModelManager modelManager) {
		IModel model = modelManager.newModel(MODEL_TYPE);
		// Version 1 is set on every model written; the reading constructor does not check it.
		model.setVersion(1);
		model.setProperty(KEY_NAME, name);
		model.setProperty(KEY_TYPE, type.getValue());
		// Dates become milliseconds as a double; a null value writes no value key, which the
		// reading constructor turns back into null.
		if (value instanceof Date) {
			model.setProperty(KEY_VALUE, (double) ((Date) value).getTime());
		} else if (value != null) {
			model.setPropertyWithObject(KEY_VALUE, value);
		}
		return model;
	}

	/**
	 * Orders by value (numbers, dates, flags and text each in their own order); a missing value
	 * comes first, and values of different types are ordered by type.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(CtProperty other) {
		Object v1 = this.value;
		Object v2 = other.value;
		if (v1 == null || v2 == null) {
			// Nulls sort first: null against a value gives 0 - 1 = -1, a value against null gives
			// 1, and two nulls give 0.
			return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			// Mixed number classes compare numerically: an Integer 3 against a Double 2.5 gives
			// Double.compare(3.0, 2.5) = 1.
			return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		}
		if (v1.getClass() == v2.getClass() && v1 instanceof Comparable) {
			return ((Comparable) v1).compareTo(v2);
		}
		// Other mixes fall back to the declaration order of CtPropertyType, not its codes: a
		// Boolean sorts before a String because BOOL is declared before STRING.
		return this.type.compareTo(other.type);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CtProperty)) {
			return false;
		}
		CtProperty other = (CtProperty) obj;
		return CtUtils.objectEquals(this.name, other.name)
				&& CtUtils.objectEquals(this.type, other.type)
				&& CtUtils.objectEquals(this.value, other.value);
	}

	@Override
	public int hashCode() {
		return CtUtils.objectHashCode(this.name, this.type, this.value);
	}
}
