/*
 * Gives a table column's name and the SqlColumnType it was mapped to.
 */
package com.zenvitec.sqldb;

public interface SqlColumnInfo {
	String getName();
	SqlColumnType getType();
}
