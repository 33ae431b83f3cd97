/*
 * Declares the callback used to select tagged objects, together with the CtObject kinds passed to
 * it. Each kind carries a fixed integer. enumOf maps integers back through a lookup table that is
 * built once when the enum class loads.
 */
package com.zenvitec.ct;

import android.util.SparseArray;

import java.util.Locale;

public interface CtTaggedObjectFilter {
	/**
	 * CtTaggedObjectFilter 用のオブジェクト種別
	 */
	public enum CtObject {
		CT_OBJECT_UNKNOWN(0),
		CT_OBJECT_ELEM(1),
		CT_OBJECT_STROKE(2),
		CT_OBJECT_SHAPE(3),
		CT_OBJECT_UNIT(4),
		CT_OBJECT_GROUP(5),
		CT_OBJECT_MAXIMUM_GROUP(6),
		CT_OBJECT_GROUP_MEMBER_ELEM(7),
		CT_OBJECT_GROUP_MEMBER_STROKE(8),
		CT_OBJECT_GROUP_MEMBER_SHAPE(9),
		CT_OBJECT_GROUP_MEMBER_UNIT(10),
		CT_OBJECT_PARAGRAPH(11);
		
		/**
		 * Filled from values() in declaration order; the keys run from 0 to 11.
		 */
		private static final SparseArray<CtObject> TYPE_MAP = new SparseArray<CtObject>() {
		    { for (CtObject type : values()) append(type.getValue(), type); }
		};

		private int value;
		
		private CtObject(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}

		public static CtObject enumOf(int value) {
			CtObject type = TYPE_MAP.get(value);
			if (type == null) {
				// Unknown numbers such as 12 or -1 throw instead of mapping to CT_OBJECT_UNKNOWN.
				throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
			}
			return type;
		}
	}

	/**
	 * オブジェクト情報をもとに該当するオブジェクトを選択します。
	 * @param objType オブジェクトの種類
	 * @param objKey オブジェクトの識別文字列
	 * @param ownerId 所有Unit ID
	 */
	public boolean select(CtObject objType, String objKey, String ownerId);
}
