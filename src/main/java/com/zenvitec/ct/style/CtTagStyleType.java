/*
 * Enumerates tag style kinds with the integer values stored in models, and maps a stored integer
 * back to its constant.
 */
package com.zenvitec.ct.style;

import android.util.SparseArray;

import java.util.Locale;

public enum CtTagStyleType {
	CT_STYLE_UNKNOWN(0), CT_STYLE_COLORINDEX(1),
	CT_STYLE_VOICE(4);

	/**
	 * Filled once at class load from values(); keys 2 and 3 are absent, so enumOf throws for them.
	 */
	private static final SparseArray<CtTagStyleType> TYPE_MAP = new SparseArray<CtTagStyleType>() {
		{
			for (CtTagStyleType style : CtTagStyleType.values()) {
				this.append(style.getValue(), style);
			}
		}
	};

	CtTagStyleType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private int value;

	public static CtTagStyleType enumOf(int value) {
		CtTagStyleType ret = TYPE_MAP.get(value);
		if (ret == null) {
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return ret;
	}
}
