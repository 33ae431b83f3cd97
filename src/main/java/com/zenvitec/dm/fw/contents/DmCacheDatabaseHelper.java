/*
 * Database helper for the cache key-value store, with its database file under the application's
 * cache directory and one lazily created shared instance. The create and upgrade hooks are empty,
 * so no schema work happens at either point.
 */
package com.zenvitec.dm.fw.contents;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmDatabaseHelper;

import java.io.File;

public class DmCacheDatabaseHelper extends DmDatabaseHelper {
	private static final String DATABASE_NAME = "/MMJDmCacheManager.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_DIR = "com.zenvitec.dm.cache";
	private static DmCacheDatabaseHelper _sharedInstance = null;
	private static final Object _lockObj = new Object();
	
	public DmCacheDatabaseHelper() {
		// Path is the cache dir plus "com.zenvitec.dm.cache/MMJDmCacheManager.db", giving an
		// absolute path rather than a bare name.
		super(CmUtils.getApplicationContext(),new File(CmUtils.getApplicationContext().getCacheDir(),DATABASE_DIR+DATABASE_NAME).getAbsolutePath(), DATABASE_VERSION);
	}
	
	/**
	 * The lock makes concurrent first calls share a single instance instead of each constructing
	 * its own.
	 */
	public static DmCacheDatabaseHelper getSharedInstance() {
		synchronized(_lockObj) {
			if (_sharedInstance == null) {
				_sharedInstance  = new DmCacheDatabaseHelper();
			}
			return _sharedInstance;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}	
	
}
