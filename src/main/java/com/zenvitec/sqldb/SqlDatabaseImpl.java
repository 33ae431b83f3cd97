/*
 * A SQLite database reached through native calls, using a handle stored as a long. open creates
 * the parent directory, opens the handle, prepares reusable begin, commit and rollback statements,
 * and turns on foreign keys. close releases those statements and then the handle. Transaction
 * state lives in a static context object shared by every instance. begin and beginImmediate mark a
 * transaction as started, commit and rollback run the matching statement and clear that state, and
 * a commit whose context shows an update notifies the delegate.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cm.CmLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/* package */ class SqlDatabaseImpl implements SqlDatabase
{
	static { new SqlJniCallHarness(); }

	/**
	 * The path given at construction. open creates its parent directory.
	 */
	private String databaseFilePath;
	/**
	 * The native connection handle. It is 0 before open and after close, and close checks for 0 so
	 * it never closes the handle twice.
	 */
	private long sqlite3;

	private SqlDatabaseDelegate delegate;
	
	/**
	 * These transaction statements are created in open and released in close. begin, commit and
	 * rollback use them, so open must run before any of those.
	 */
	private SqlPreparedStatement beginTransactionStatement;
	private SqlPreparedStatement commitTransactionStatement;
	private SqlPreparedStatement rollbackTransactionStatement;
	private SqlPreparedStatement beginImmediateTransactionStatement;
	
	/**
	 * Static, so every SqlDatabaseImpl in the process shares the same transaction bookkeeping.
	 */
	private static final SqlThreadContext THREAD_CONTEXT = new SqlThreadContext();
	
	SqlDatabaseImpl(String databaseFilePath) {
		this.databaseFilePath = databaseFilePath;
	}

	@Override
	public void setDelegate(SqlDatabaseDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void open() throws SqlDatabaseException 
	{
		// ファイルが存在しない場合でもオープン処理を継続できるように、親ディレクトリーを作っておきます。
		new File(databaseFilePath).getParentFile().mkdirs();
		
		// If the native open throws, the handle field is not assigned and no statements have been
		// created yet.
		sqlite3 = open_(databaseFilePath);

		// トランザクション用の PreparedStatement は close() で破棄します。
		beginTransactionStatement           = SqlFactory.instance().createPreparedStatement(this, "BEGIN DEFERRED TRANSACTION");
		commitTransactionStatement          = SqlFactory.instance().createPreparedStatement(this, "COMMIT TRANSACTION");
		rollbackTransactionStatement        = SqlFactory.instance().createPreparedStatement(this, "ROLLBACK TRANSACTION");
		beginImmediateTransactionStatement  = SqlFactory.instance().createPreparedStatement(this, "BEGIN IMMEDIATE TRANSACTION");

		//外部キー制約を有効にするために"PRAGMA foreign_keys=ON"を実行
		SqlPreparedStatement stmt = SqlFactory.instance().createPreparedStatement(this, "PRAGMA foreign_keys=ON");
		try {
			stmt.executeUpdateForTransaction();
		}finally{
			stmt.close();
		}
	}

	@Override
	public void close() throws SqlDatabaseException 
	{
		// Each statement is set to null after it is closed, so calling close again, or calling it
		// after a failed open, skips statements that are already gone.
		if (beginTransactionStatement != null) {
			beginTransactionStatement.close();
			beginTransactionStatement = null;
		}
		
		if (commitTransactionStatement != null) {
			commitTransactionStatement.close();
			commitTransactionStatement = null;
		}
		
		if (rollbackTransactionStatement != null) {
			rollbackTransactionStatement.close();
			rollbackTransactionStatement = null;
		}
		
		if (beginImmediateTransactionStatement != null) {
			beginImmediateTransactionStatement.close();
			beginImmediateTransactionStatement = null;
		}
		
		// The statements are released before the handle they were created against.
		if (sqlite3 != 0) {
			close_(sqlite3);
			sqlite3 = 0;
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
		// Stored in the shared context, not on this instance. begin and beginImmediate set a
		// default of true only when no value is stored yet.
		THREAD_CONTEXT.setAutoCommit(autoCommit);
	}

	@Override
	public void commit() throws SqlDatabaseException 
	{
		// With no transaction started, commit only clears the context and never notifies the
		// delegate.
		if (!THREAD_CONTEXT.isBegunTransaction()) {
			THREAD_CONTEXT.clear();
		}else{
			// If the commit statement throws, the context is not cleared and the delegate is not
			// notified.
			commitTransactionStatement.executeUpdateForTransaction();

			// Read before clear() so the flag can still decide whether to notify after the reset.
			boolean isBegunUpdate = THREAD_CONTEXT.isBegunUpdate();
			THREAD_CONTEXT.clear();

			// The delegate runs after the context is cleared, so any work it does sees no open
			// transaction.
			if (isBegunUpdate && this.delegate != null) {
				delegate.databaseDidChange(this);
			}
		}
	}

	@Override
	public void rollback() throws SqlDatabaseException 
	{
		// Rollback never notifies the delegate, whether or not a transaction was open.
		if (!THREAD_CONTEXT.isBegunTransaction()) {
			THREAD_CONTEXT.clear();
		}else{
			rollbackTransactionStatement.executeUpdateForTransaction();
	
			THREAD_CONTEXT.clear();
		}
	}

	@Override
	public void lock() throws SqlDatabaseException {
		// In SQLite an immediate transaction takes the write lock at BEGIN rather than at the
		// first write.
		beginImmediate();
	}

	@Override
	public List<SqlColumnInfo> getColumnInfos(String tableName) throws SqlDatabaseException 
	{
		List<SqlColumnInfo> columnInfos = new ArrayList<SqlColumnInfo>();

		// The table name is put into the SQL text as given, without quoting.
		String sqlPragmaTableInfo = String.format(Locale.US, "PRAGMA table_info(%s)", tableName);
		
		SqlPreparedStatement pragmaTableInfo = null;
		SqlResultSet resultSet = null;
		
		try {
			pragmaTableInfo = SqlFactory.instance().createPreparedStatement(this, sqlPragmaTableInfo);
			resultSet = pragmaTableInfo.executeQuery();
			while(resultSet.next()) 
			{
				String name = resultSet.getString(2);  // cid, NAME, TYPE, ...
				
				// This default is always overwritten by the branches below.
				SqlColumnType type = SqlColumnType.SQL_COLUMN_TYPE_ANY;
				String typeString = resultSet.getString(3);   // cid, name, TYPE, ...
				if (typeString != null) {
					typeString = typeString.toLowerCase(Locale.ENGLISH);
				}else{
					// A column declared with no type gives null here, which maps to ANY.
					typeString = "";
				}
				// The checks look for substrings in this order, and the first match wins. For
				// example, "INTEGER PRIMARY KEY" gives INTEGER, while "VARCHAR(20)" matches none
				// of them and gives ANY.
				if (typeString.indexOf("integer") >= 0) {
					type = SqlColumnType.SQL_COLUMN_TYPE_INTEGER;
				}else if (typeString.indexOf("real") >= 0) {
					type = SqlColumnType.SQL_COLUMN_TYPE_REAL;
				}else if (typeString.indexOf("text") >= 0) {
					type = SqlColumnType.SQL_COLUMN_TYPE_TEXT;
				}else if (typeString.indexOf("blob") >= 0) {
					type = SqlColumnType.SQL_COLUMN_TYPE_BLOB;
				}else{
					type = SqlColumnType.SQL_COLUMN_TYPE_ANY;
				}

				SqlColumnInfo columnInfo = SqlFactory.instance().createColumnInfo(name, type);
				columnInfos.add(columnInfo);
			}
		}finally{
			// The result set is closed before its statement, and both are closed even if reading a
			// row throws.
			if (resultSet != null) {
				resultSet.close();
			}
			if (pragmaTableInfo != null) {
				pragmaTableInfo.close();
			}
		}
		return (columnInfos);
	}

	@Override
	public SqlPreparedStatement prepareStatement(String sql) throws SqlDatabaseException 
	{
		// The caller owns the returned statement and must close it.
		return SqlFactory.instance().createPreparedStatement(this, sql);
	}

	@Override
	public SqlResultSet executeQuery(String sql) throws SqlDatabaseException 
	{
		// Unlike in executeUpdate, the statement is not closed here. The caller receives only the
		// result set.
		SqlPreparedStatement stmt = SqlFactory.instance().createPreparedStatement(this, sql);
		SqlResultSet resultSet = stmt.executeQuery();

		return (resultSet);
	}

	@Override
	public SqlResultSet executeQuery(String sql, Object ... parameters) throws SqlDatabaseException 
	{
		SqlPreparedStatement stmt = SqlFactory.instance().createPreparedStatement(this, sql);
		SqlResultSet resultSet = stmt.executeQuery(parameters);
		
		return (resultSet);
	}

	@Override
	public void executeUpdate(String sql) throws SqlDatabaseException 
	{
		SqlPreparedStatement stmt = null;
		
		try {
			stmt = SqlFactory.instance().createPreparedStatement(this, sql);
			stmt.executeUpdate();
		}finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public void executeUpdate(String sql, Object ... parameters) throws SqlDatabaseException 
	{
		SqlPreparedStatement stmt = null;
		
		try {
			stmt = SqlFactory.instance().createPreparedStatement(this, sql);
			stmt.executeUpdate(parameters);
		}finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public void vacuum() throws SqlDatabaseException 
	{
		SqlPreparedStatement stmt = null;
		
		try {
			// SQLite refuses to run VACUUM while a transaction is open.
			stmt = SqlFactory.instance().createPreparedStatement(this, "VACUUM");
			stmt.executeUpdateForTransaction();
		}finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	@Override
	public long getLastInsertRowId() throws SqlDatabaseException {
		// Reads from the native handle, so it only makes sense while the database is open.
		return (getLastInsertRowId(sqlite3));
	}

	/**
	 * If a transaction is already open, this logs an error and returns without nesting. The next
	 * commit or rollback then ends the outer transaction.
	 */
	void begin() throws SqlDatabaseException {
		if (THREAD_CONTEXT.isBegunTransaction()) {
			CmLog.error("not supported nested transaction");
			return;
		}
		
		// The context is marked only after the statement succeeds, so a failed begin leaves the
		// context unchanged.
		beginTransactionStatement.executeUpdateForTransaction();

		THREAD_CONTEXT.setBegunTransaction(true);
		// The update flag starts out false for each transaction. Commit notifies the delegate only
		// if it is set to true after this point.
		THREAD_CONTEXT.setBegunUpdate(false);
		
		// Autocommit defaults to true only when the context holds no value, so an earlier
		// setAutoCommit(false) is kept.
		if (!THREAD_CONTEXT.containsKey(SqlDef.SQL_TL_KEY_AUTO_COMMIT)) {
			setAutoCommit(true);
		}
	}

	/**
	 * Same steps as begin, but using the immediate statement. lock calls this.
	 */
	void beginImmediate() throws SqlDatabaseException {
		if (THREAD_CONTEXT.isBegunTransaction()) {
			CmLog.error("not supported nested transaction");
			return;
		}

		beginImmediateTransactionStatement.executeUpdateForTransaction();
		
		THREAD_CONTEXT.setBegunTransaction(true);
		THREAD_CONTEXT.setBegunUpdate(false);
		
		if (!THREAD_CONTEXT.containsKey(SqlDef.SQL_TL_KEY_AUTO_COMMIT)) {
			setAutoCommit(true);
		}
	}

	SqlThreadContext getThreadContext() {
		return (THREAD_CONTEXT);
	}
	
	long getSqlite3() {
		return (sqlite3);
	}

	/* native */ private native long open_(String databaseFilePath) throws SqlDatabaseException;
	/* native */ private native void close_(long sqlite3) throws SqlDatabaseException;
	/* native */ private native long getLastInsertRowId(long sqlite3) throws SqlDatabaseException;
}
