/*
 * Wraps one pooled database helper for a caller and holds a reference on it from construction
 * until close. Work passed to performBlock runs under the lock object shared by all contexts of
 * the same database file. callInTransaction runs a callable inside an Android SQLite transaction
 * on the helper's read-write connection.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class SdManagedObjectContext implements Closeable {
	
	protected SdDatabaseHelper m_helper = null;
	protected Object m_lockObject = null;
	
	public SdManagedObjectContext(SdDatabaseHelper helper, Object lockObject) {
		m_helper = helper;
		m_helper.addReference();
		m_lockObject = lockObject;
	}
	
	public Object performBlock(SdBlock<?> block) throws Exception {
		synchronized(m_lockObject) {
			return block.call();
		}
	}
	
	public <D extends Dao<T,?>,T> D getDao(Class<T> clazz) throws SQLException {
		return m_helper.getDao(clazz);
	}
	
	public Object callInTransaction(Callable<?> callable) throws SQLException {
		ConnectionSource connectionSource = m_helper.getConnectionSource();
		DatabaseConnection connection = connectionSource.getReadWriteConnection();
		
		SQLiteDatabase db = null;
		try {
			// Reads the private db field of the ORMLite connection by reflection to reach the
			// underlying SQLiteDatabase, which the non-exclusive transaction calls below need.
			Field field = connection.getClass().getDeclaredField("db");
			field.setAccessible(true);
			db = (SQLiteDatabase) field.get(connection);
		} catch (Exception ex) {
			SqlExceptionUtil.create("Can not get database from database connection", ex);
		}
		
		try {
			boolean transaction = false;
			boolean saved = connectionSource.saveSpecialConnection(connection);
			// A transaction is opened only when this call saved the connection as the special one,
			// so a nested call on an already saved connection runs inside the outer transaction.
			if (saved) {
				db.beginTransactionNonExclusive();
				transaction = true;
			}
			try {
				Object result = callable.call();
				if (transaction) {
					db.setTransactionSuccessful();
					db.endTransaction();
				}
				return result;
			} catch (SQLException ex) {
				if (transaction) {
					db.endTransaction();
				}
				throw ex;
			} catch (Exception ex) {
				if (transaction) {
					db.endTransaction();
				}
				throw SqlExceptionUtil.create("Operation in transaction threw non-SQL exception", ex);
			}
		} finally {
			connectionSource.clearSpecialConnection(connection);
			connectionSource.releaseConnection(connection);
		}
	}
	
	@Override
	public void close() {
		// Setting the helper to null makes a second close a no-op.
		if (m_helper != null) {
			m_helper.releaseReference();
			m_helper = null;
		}
	}
	
}
