/*
 * Listener that SqlDatabaseImpl calls after committing a transaction that its context marked as
 * having made an update.
 */
package com.zenvitec.sqldb;

public interface SqlDatabaseDelegate {
	void databaseDidChange(SqlDatabase sqlDatabase);
}
