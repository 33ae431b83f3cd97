/*
 * Package-private value holder pairing a column name with its SqlColumnType, both fixed at
 * construction and returned unchanged.
 */
package com.zenvitec.sqldb;

/* package */ class SqlColumnInfoImpl implements SqlColumnInfo
{
	private final String name;
	private final SqlColumnType type;
	
	SqlColumnInfoImpl(String name, SqlColumnType type) {
		this.name = name;
		this.type = type;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public SqlColumnType getType() {
		return type;
	}
}
