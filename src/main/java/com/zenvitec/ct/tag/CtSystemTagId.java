/*
 * Identifies the built-in system tags by the integer stored in a tag model's "tagId" property,
 * with CT_TAGID_UNKNOWN (0) marking an ordinary tag.
 */
package com.zenvitec.ct.tag;

import android.util.SparseArray;

import java.util.Locale;

/**
 * CtTagのシステムタグであることを示す型を定義する。
 *
 */
public enum CtSystemTagId {
	/**
	 * 未定義タグID
	 */
	CT_TAGID_UNKNOWN(0),

	/**
	 * ボイスタグID
	 */
	CT_TAGID_VOICE(1),

	/**
	 * イベントタグID。
	 */
	CT_TAGID_EVENT(2),

	/**
	 * ビデオタグID。
	 */
	CT_TAGID_VIDEO(3),

	/**
	 * イベントに関連タグID。
	 */
	CT_TAGID_REL_EVENT(4),

	/**
	 * 日付に関連するタグID。
	 */
	CT_TAGID_REL_DATE(5)
	;

	/**
	 * Built once at class load from values(); ids 0 to 5 are contiguous, so any other stored
	 * integer makes enumOf throw IllegalArgumentException.
	 */
	private static final SparseArray<CtSystemTagId> TYPE_MAP = new SparseArray<CtSystemTagId>() {
		{
			for (CtSystemTagId point : CtSystemTagId.values()) {
				this.append(point.getValue(), point);
			}
		}
	};


	CtSystemTagId(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	private int value;

	public static CtSystemTagId enumOf(int value) {
		CtSystemTagId ret = TYPE_MAP.get(value);
		if (ret == null) {
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return ret;
	}
}
