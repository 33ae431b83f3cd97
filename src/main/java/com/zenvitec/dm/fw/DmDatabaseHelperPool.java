/*
 * Keeps one database helper per type key (metadata, contents or caches), created on first request
 * and reused, together with its connection source and a read-write connection opened when the
 * helper is created. Callers obtain a helper through getDatabaseHelper, then look up its source or
 * connection using that helper as the key. removeAndReleaseDatabaseHelper drops all three entries
 * and closes the helper, so the next request for that type builds a fresh one.
 */
package com.zenvitec.dm.fw;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.contents.DmCacheDatabaseHelper;
import com.zenvitec.dm.fw.contents.DmContentsDatabaseHelper;
import com.zenvitec.dm.fw.metadata.DmMetadataDatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;

public class DmDatabaseHelperPool {

	private static final String TAG 		= DmDatabaseHelperPool.class.getSimpleName();
	/**
	 * Keyed by type string; the two maps below are keyed by the helper instances stored here.
	 */
	private static final HashMap<String, DmDatabaseHelper> _pool			= new HashMap<String, DmDatabaseHelper>();
	private static final HashMap<DmDatabaseHelper, DatabaseConnection> _conPool		= new HashMap<DmDatabaseHelper, DatabaseConnection>();
	private static final HashMap<DmDatabaseHelper, ConnectionSource> _conSrcPool	= new HashMap<DmDatabaseHelper, ConnectionSource>();

	public static final String DB_HELPER_FOR_METADATA	= "metadata";
	public static final String DB_HELPER_FOR_CONTENTS	= "contents";
	public static final String DB_HELPER_FOR_CACHES		= "caches";

	public static DmDatabaseHelper getDatabaseHelper(String type) {
		
		synchronized(_pool) {
		
			DmDatabaseHelper dbHelper = _pool.get(type);
			if (dbHelper == null) {
				if (type.equals(DB_HELPER_FOR_METADATA)) {
					dbHelper = new DmMetadataDatabaseHelper();
				} else if (type.equals(DB_HELPER_FOR_CONTENTS)) {
					dbHelper = new DmContentsDatabaseHelper();
				} else if (type.equals(DB_HELPER_FOR_CACHES)) {
					dbHelper = new DmCacheDatabaseHelper();
				} else {
					// Unknown types are logged and return null without adding anything to the
					// maps.
					CmLog.error(TAG, "Unable to create database helper for %s", type);
					return null;
				}

				_pool.put(type, dbHelper);

				ConnectionSource conSrc = dbHelper.getConnectionSource();

				DatabaseConnection con = null;
				try {
					// If this throws, the helper is still registered with a null connection, so
					// getDatabaseConnection can return null for a helper that exists.
					con = conSrc.getReadWriteConnection();
				} catch (SQLException e) {
					// 取得に失敗した場合はconをnullのまま登録する
				}

				_conSrcPool.put(dbHelper, conSrc);
				_conPool.put(dbHelper, con);
			}
			
			return dbHelper;
		}
	}

	/**
	 * Reads without taking the _pool lock; returns null for a helper that was never registered or
	 * has been removed.
	 */
	public static ConnectionSource getConnectionSource(DmDatabaseHelper dbHelper) {
		return _conSrcPool.get(dbHelper);
	}
	
	public static DatabaseConnection getDatabaseConnection(DmDatabaseHelper dbHelper) {
		return _conPool.get(dbHelper);
	}

	public static void removeAndReleaseDatabaseHelper(String type) {
		synchronized(_pool) {
			DmDatabaseHelper dbHelper = _pool.get(type);
			if (dbHelper != null) {
				// All entries are removed before close, so later lookups with the old helper
				// return null.
				_pool.remove(type);
				_conSrcPool.remove(dbHelper);
				_conPool.remove(dbHelper);
				dbHelper.close();
			}
		}
	}

}
