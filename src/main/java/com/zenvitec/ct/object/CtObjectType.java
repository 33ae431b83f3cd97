/*
 * Lists the kinds of taggable object with their stored integer codes, 0 to 5, and maps a code back
 * to its constant through a SparseArray built once when the enum loads.
 */
package com.zenvitec.ct.object;

import android.util.SparseArray;

import java.util.Locale;

/**
 * タグ付け対象オブジェクトの種類を定義する。
 * The value is stored in the object_type column and, as two decimal digits, at the head of each
 * object key.
 */
public enum CtObjectType {
	/**
	 * 未定義
	 */
	CT_OBJTYPE_UNKNOWN(0),

	/**
	 * ページ
	 */
	CT_OBJTYPE_PAGE(1),

	/**
	 * ユニット
	 */
	CT_OBJTYPE_UNIT(2),

	/**
	 * エレメント
	 */
	CT_OBJTYPE_ELEM(3),

	/**
	 * グループ
	 */
	CT_OBJTYPE_GROUP(4),

	/**
	 * ボイス
	 */
	CT_OBJTYPE_VOICE(5)
	;

	/**
	 * Maps stored integer codes back to constants for enumOf.
	 */
	private static final SparseArray<CtObjectType> TYPE_MAP = new SparseArray<CtObjectType>() {
		{
			// A static field is initialized after the constants, so values() is complete here; the
			// codes ascend from 0 to 5, the order SparseArray.append handles fastest.
			for (CtObjectType type : CtObjectType.values()) {
				this.append(type.getValue(), type);
			}
		}
	};

	CtObjectType(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	private int value;

	/**
	 * Throws IllegalArgumentException for a code with no constant.
	 */
	public static CtObjectType enumOf(int value) {
		CtObjectType ret = TYPE_MAP.get(value);
		// An unknown code such as 6 throws instead of returning null, so callers reading stored
		// values get an exception for bad data.
		if (ret == null) {
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return ret;
	}
}
