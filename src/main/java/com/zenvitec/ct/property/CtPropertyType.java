/*
 * Lists the tag property types with their character codes and maps a stored code back to its
 * constant through a SparseArray built when the enum loads; toString gives the code as a decimal
 * number.
 */
package com.zenvitec.ct.property;

import android.util.SparseArray;

import java.util.Locale;

/**
 * タグプロパティの型を定義する。
 * The value is a character code, stored in the prop_type column.
 */
public enum CtPropertyType {
	/**
	 * 真偽値
	 */
	CT_PROPTYPE_BOOL('b'),

	/**
	 * 実数
	 */
	CT_PROPTYPE_NUMBER('n'),

	/**
	 * 整数
	 */
	CT_PROPTYPE_INTEGER('i'),

	/**
	 * 文字列
	 */
	CT_PROPTYPE_STRING('s'),

	/**
	 * 日付
	 */
	CT_PROPTYPE_DATE('d'),

	/**
	 * 日時
	 */
	CT_PROPTYPE_DATETIME('t')
	;

	/**
	 * Maps stored codes back to constants for enumOf.
	 */
	private static final SparseArray<CtPropertyType> TYPE_MAP = new SparseArray<CtPropertyType>() {
		{
			for (CtPropertyType type : CtPropertyType.values()) {
				// The codes are not in ascending order; SparseArray.append still places a smaller
				// key correctly, only more slowly.
				this.append(type.getValue(), type);
			}
		}
	};

	CtPropertyType(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	private int value;

	/**
	 * Throws IllegalArgumentException for a code with no constant.
	 */
	public static CtPropertyType enumOf(int value) {
		// Looks up by the char's numeric code, so enumOf('s') finds CT_PROPTYPE_STRING, and a code
		// with no match throws.
		CtPropertyType ret = TYPE_MAP.get(value);
		if (ret == null) {
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return ret;
	}

	/**
	 * The stored code in decimal: a search binds the type itself as a parameter, and the
	 * prop_type column compares it as that number.
	 */
	@Override
	public String toString() {
		// CT_PROPTYPE_STRING gives "115", the numeric value of 's', not "s" and not the constant
		// name.
		return String.valueOf(value);
	}
}
