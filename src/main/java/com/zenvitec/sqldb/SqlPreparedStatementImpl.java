/*
 * Wraps one native prepared statement, compiled from the SQL text in the constructor and held as a
 * long handle until close sets it to zero. Parameters are bound by position from Java objects.
 * executeQuery and executeUpdate open a transaction when the calling thread's context has none.
 * executeUpdate steps, counts changes, resets, then commits or rolls back in auto-commit mode.
 * executeQuery hands the unstepped statement to a result set, which commits and resets when it is
 * closed.
 */
package com.zenvitec.sqldb;

import java.util.Date;

class SqlPreparedStatementImpl implements SqlPreparedStatement {

	// モジュールを初期化します。
	static {
		// Runs once when the class is initialized, so it comes before the first native call made
		// by any constructor.
		new SqlJniCallHarness();
	}

	// フィールド
	private SqlDatabaseImpl database;
	private long sqlite3_stmt;
	private String sql;

	SqlPreparedStatementImpl (SqlDatabaseImpl database, String sql) throws SqlDatabaseException {
		this.database = database;
		this.sql = sql;
		sqlite3_stmt = prepare_(this.database.getSqlite3(), this.sql);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlPreparedStatement#close()
	 */
	@Override
	public void close () throws SqlDatabaseException {
		if (sqlite3_stmt != 0) {
			close_(database.getSqlite3(), sqlite3_stmt);
			// Zeroing the handle makes a second close do nothing.
			sqlite3_stmt = 0;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.zenvitec.sqldb.SqlPreparedStatement#executeQuery(java.lang.Object[])
	 */
	@Override
	public SqlResultSet executeQuery (Object... params) throws SqlDatabaseException {
		// Binding happens before the transaction begins, and nothing is stepped here, so the
		// result set's first next reads the first row.
		bindParameters(params);
		if (!database.getThreadContext().isBegunTransaction()) {
			database.begin();
		}
		return SqlFactory.instance().createResultSet(this);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.zenvitec.sqldb.SqlPreparedStatement#executeUpdate(java.lang.Object[])
	 */
	@Override
	public int executeUpdate (Object... params) throws SqlDatabaseException {
		int rc = 0;
		SqlThreadContext threadContext = database.getThreadContext();
		bindParameters(params);
		if (!threadContext.isBegunTransaction()) {
			database.begin();
		}
		boolean doCommit = false;
		try {
			step_(database.getSqlite3(), sqlite3_stmt);
			rc = changes_(database.getSqlite3());
			// 変更する SQL を実行した場合（SELECT 以外）、フラグを立てる
			threadContext.setBegunUpdate(true);

			// ステートメントをリセットする
			reset_(database.getSqlite3(), sqlite3_stmt);
			// This flag is set only after step, the change count and reset all succeed, so any
			// exception makes the finally block roll back in auto-commit mode.
			doCommit = true;
			return rc;
		} finally {
			// Outside auto-commit the transaction stays open for the caller. The commit runs after
			// the return value is computed, and an exception from it replaces that return.
			if (threadContext.isAutoCommit()) {
				if (doCommit) {
					database.commit();
				}
				else {
					database.rollback();
				}
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.zenvitec.sqldb.SqlPreparedStatement#executeUpdateForTransaction()
	 */
	@Override
	public int executeUpdateForTransaction () throws SqlDatabaseException {
		int rc = 0;
		// Nothing is bound here, so the step uses the bindings left by the last bindParameters
		// call.
		step_(database.getSqlite3(), sqlite3_stmt);
		rc = changes_(database.getSqlite3());
		// database.commit() は行わず外側でcommit[rollback] する.
		// begunUpdate フラグは変更しない.
		// リセットして returnする.
		reset_(database.getSqlite3(), sqlite3_stmt);
		return rc;
	}

	void bindParameters(Object... parameters) throws SqlDatabaseException {
		if (parameters != null) {
			int parametersLength = parameters.length;
			// Positions are one-based: for params ("a", 5), index 1 binds the string and index 2
			// binds 5 as a long. A null array binds nothing.
			for (int index = 1; index <= parametersLength; index++) {
				Object object = parameters[index - 1];
				if (object == null) {
					bindNull_(database.getSqlite3(), sqlite3_stmt, index);
				}
				else if (object instanceof byte[]) {
					byte[] value = (byte[]) object;
					bindBlob_(database.getSqlite3(), sqlite3_stmt, index, value);
				}
				else if (object instanceof Date) {
					// A Date is bound as its millisecond count from getTime(), widened to double.
					Date value = (Date) object;
					bindDouble_(database.getSqlite3(), sqlite3_stmt, index, value.getTime());
				}
				else if (object instanceof Character) {
					// A Character widens to its code, so 'A' binds as 65.
					Character value = (Character) object;
					bindLong_(database.getSqlite3(), sqlite3_stmt, index, value);
				}
				else if (object instanceof Boolean) {
					Boolean value = (Boolean) object;
					bindLong_(database.getSqlite3(), sqlite3_stmt, index, value ? 1 : 0);
				}
				else if (object instanceof Float) {
					Float value = (Float) object;
					bindDouble_(database.getSqlite3(), sqlite3_stmt, index, value);
				}
				else if (object instanceof Double) {
					Double value = (Double) object;
					bindDouble_(database.getSqlite3(), sqlite3_stmt, index, value);
				}
				else if (object instanceof Number) {
					Number value = (Number) object;
					bindLong_(database.getSqlite3(), sqlite3_stmt, index, value.longValue());
				}
				else {
					String stringValue = object.toString();
					if (stringValue == null) {
						bindNull_(database.getSqlite3(), sqlite3_stmt, index);
					}
					else {
						bindString_(database.getSqlite3(), sqlite3_stmt, index,
								stringValue);
					}
				}
			}
		}
	}

	SqlDatabaseImpl getDatabase () {
		return database;
	}

	long getSqlite3Stmt () {
		return sqlite3_stmt;
	}

	void reset () throws SqlDatabaseException {
		reset_(database.getSqlite3(), sqlite3_stmt);
	}

	private native long prepare_ (long sqlite3, String sql)
			throws SqlDatabaseException;

	private native void bindBlob_ (long sqlite3, long stmt, int parameterIndex,
			byte[] blobValue) throws SqlDatabaseException;

	private native void bindDouble_ (long sqlite3, long stmt,
			int parameterIndex, double doubleValue) throws SqlDatabaseException;

	private native void bindLong_ (long sqlite3, long stmt, int parameterIndex,
			long longValue) throws SqlDatabaseException;

	private native void bindNull_ (long sqlite3, long stmt, int parameterIndex)
			throws SqlDatabaseException;

	private native void bindString_ (long sqlite3, long stmt,
			int parameterIndex, String stringValue) throws SqlDatabaseException;

	private native int changes_ (long sqlite3) throws SqlDatabaseException;

	private native void close_ (long sqlite3, long stmt)
			throws SqlDatabaseException;

	private native void reset_ (long sqlite3, long stmt)
			throws SqlDatabaseException;

	private native void step_ (long sqlite3, long stmt) throws SqlDatabaseException;

}
