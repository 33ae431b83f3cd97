/*
 * Column storage kinds, each tagged with a fixed integer code, plus a reverse lookup from code to
 * constant that rejects unknown codes.
 */
package com.zenvitec.sqldb;

import android.util.SparseArray;

import java.util.Locale;

public enum SqlColumnType 
{
	SQL_COLUMN_TYPE_NULL(0),
	SQL_COLUMN_TYPE_INTEGER(1),
	SQL_COLUMN_TYPE_REAL(2),
	SQL_COLUMN_TYPE_TEXT(3),
	SQL_COLUMN_TYPE_BLOB(4),
	SQL_COLUMN_TYPE_ANY(5)
	;
	
	private final int value;

	private SqlColumnType(int value) {
		this.value = value;
	}

	public int getValue() {
		return (value);
	}
	
	/**
	 * Built once when the class loads, by walking values() in declaration order. That order gives
	 * append the keys 0 to 5 in ascending order.
	 */
	private static final SparseArray<SqlColumnType> TYPE_MAP = new SparseArray<SqlColumnType>() {{
		for(SqlColumnType sqlColumnType : SqlColumnType.values()) {
			append(sqlColumnType.getValue(), sqlColumnType);
		}
	}};
	
	public static SqlColumnType enumOf(int value) 
	{
		SqlColumnType sqlColumnType = TYPE_MAP.get(value);
		if(sqlColumnType == null) {
			// For example, enumOf(3) returns SQL_COLUMN_TYPE_TEXT, while enumOf(6) or enumOf(-1)
			// throws.
			throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
		}
		return (sqlColumnType);
	}
}
