/*
 * Callback that converts data for a model against a given database. SqlModel registers one per
 * data version.
 */
package com.zenvitec.sqldb;

public interface SqlDatabaseConverter {
	void convert(SqlModel sqlModel, SqlDatabase sqlDatabase) throws SqlDatabaseException;
}
