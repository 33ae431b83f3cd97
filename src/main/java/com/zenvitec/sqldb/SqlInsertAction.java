/*
 * Package-level callback that runs against a native handle and returns an array of values.
 */
package com.zenvitec.sqldb;

interface SqlInsertAction
{
	Object[] doAction(long sqlite3) throws SqlDatabaseException;
}
