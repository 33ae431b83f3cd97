/*
 * Contract for a database handle: open and close, transaction control through autocommit, commit,
 * rollback and lock, table column lookup, statement execution with or without bound parameters,
 * and the last inserted row id.
 */
package com.zenvitec.sqldb;

import java.util.List;

public interface SqlDatabase {
	void setDelegate(SqlDatabaseDelegate delegate);
	void open() throws SqlDatabaseException;
	void close() throws SqlDatabaseException;
	void setAutoCommit(boolean autoCommit);
	void commit() throws SqlDatabaseException;
	void rollback() throws SqlDatabaseException;
	/**
	 * In SqlDatabaseImpl this starts an immediate transaction, which must then be ended with
	 * commit or rollback.
	 */
	void lock() throws SqlDatabaseException;
	
	List<SqlColumnInfo> getColumnInfos(String tableName) throws SqlDatabaseException;
	SqlPreparedStatement prepareStatement(String sql) throws SqlDatabaseException;
	SqlResultSet executeQuery(String sql) throws SqlDatabaseException;
	SqlResultSet executeQuery(String sql, Object... bindParams) throws SqlDatabaseException;
	void executeUpdate(String sql) throws SqlDatabaseException;
	void executeUpdate(String sql, Object... bindParams) throws SqlDatabaseException;
	void vacuum() throws SqlDatabaseException;
	long getLastInsertRowId() throws SqlDatabaseException;
}
