/*
 * Reads rows from the prepared statement it was created for, passing every call to native code
 * with that statement's database and statement handles. next advances the statement one row and
 * reports whether a row is available, and the getters read columns of that row. close ends the
 * cycle started by executeQuery. In auto-commit mode it commits the transaction, then it resets
 * the statement so the statement can run again.
 */
package com.zenvitec.sqldb;

import java.util.Date;

class SqlResultSetImpl implements SqlResultSet {

	// フィールド
	private SqlPreparedStatementImpl preparedStatement;

	/**
	 * Each call fetches the handle from the statement, so closing the statement first leaves this
	 * result set passing a zero handle.
	 */
	SqlResultSetImpl (SqlPreparedStatementImpl preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#next()
	 */
	@Override
	public boolean next () throws SqlDatabaseException {
		// Each true result makes a new current row available to the getters. Because executeQuery
		// does not step, next must be called before any getter.
		return step_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt());
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#close()
	 */
	@Override
	public void close () throws SqlDatabaseException {
		if (preparedStatement != null) {
			try {
				// The commit comes before the reset and happens only when the calling thread is in
				// auto-commit mode. Otherwise any transaction begun by executeQuery stays open.
				SqlThreadContext threadContext = preparedStatement.getDatabase().getThreadContext();
				if (threadContext.isAutoCommit()) {
					preparedStatement.getDatabase().commit();
				}
				preparedStatement.reset();
			} finally {
				// The field is cleared even when commit or reset throws, so a second close does
				// nothing. Every other method then throws NullPointerException on the null field.
				preparedStatement = null;
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#count()
	 */
	@Override
	public int count () throws SqlDatabaseException {
		return count_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt());
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#type(int)
	 */
	@Override
	public SqlColumnType type (int columnIndex) throws SqlDatabaseException {
		return type_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getBlob(int)
	 */
	@Override
	public byte[] getBlob (int columnIndex) throws SqlDatabaseException {
		return getBlob_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getDate(int)
	 */
	@Override
	public Date getDate (int columnIndex) throws SqlDatabaseException {
		// The native side supplies a long, which the Date constructor takes as milliseconds since
		// the epoch. bindParameters writes a Date as its getTime() value carried as a double.
		long longValue = getDate_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
		return new Date(longValue);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getBoolean(int)
	 */
	@Override
	public boolean getBoolean (int columnIndex) throws SqlDatabaseException {
		// Like the other getters, this reads the row made current by the last next call that
		// returned true.
		return getBoolean_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getChar(int)
	 */
	@Override
	public char getChar (int columnIndex) throws SqlDatabaseException {
		return getChar_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getShort(int)
	 */
	@Override
	public short getShort (int columnIndex) throws SqlDatabaseException {
		// Each width has its own native that returns that type, so no cast or range check happens
		// on the Java side.
		return getShort_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getInt(int)
	 */
	@Override
	public int getInt (int columnIndex) throws SqlDatabaseException {
		return getInt_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getLong(int)
	 */
	@Override
	public long getLong (int columnIndex) throws SqlDatabaseException {
		return getLong_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getFloat(int)
	 */
	@Override
	public float getFloat (int columnIndex) throws SqlDatabaseException {
		return getFloat_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getDouble(int)
	 */
	@Override
	public double getDouble (int columnIndex) throws SqlDatabaseException {
		return getDouble_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.zenvitec.sqldb.SqlResultSet#getString(int)
	 */
	@Override
	public String getString (int columnIndex) throws SqlDatabaseException {
		return getString_(preparedStatement.getDatabase().getSqlite3(),
				preparedStatement.getSqlite3Stmt(), columnIndex);
	}

	/**
	 * Each native takes the database handle first and the statement handle second, the same order
	 * the statement class uses for its own natives.
	 */
	private native int count_ (long sqlite3, long stmt)
			throws SqlDatabaseException;

	private native byte[] getBlob_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native long getDate_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native boolean getBoolean_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native char getChar_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native short getShort_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native int getInt_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native long getLong_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native float getFloat_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native double getDouble_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	private native String getString_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

	/**
	 * Unlike the statement class's step_, this one returns whether a row was produced.
	 */
	private native boolean step_ (long sqlite3, long stmt)
			throws SqlDatabaseException;

	private native SqlColumnType type_ (long sqlite3, long stmt, int columnIndex)
			throws SqlDatabaseException;

}
