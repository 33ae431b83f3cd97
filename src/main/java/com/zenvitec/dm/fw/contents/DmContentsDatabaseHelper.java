/*
 * Database helper for the contents key-value store, created lazily as one shared instance under a
 * lock. Unlike the cache helper, it passes no application context and gives the name
 * "/.contents/MMJDmContentsManager.db", leaving that path's resolution to the superclass. Its
 * create and upgrade hooks are empty.
 */
package com.zenvitec.dm.fw.contents;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.dm.fw.DmDatabaseHelper;

public class DmContentsDatabaseHelper extends DmDatabaseHelper {
	private static final String DATABASE_NAME = "/MMJDmContentsManager.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_DIR = "/.contents";
	private static DmContentsDatabaseHelper _sharedInstance = null;
	private static final Object _lockObj = new Object();
	
	public DmContentsDatabaseHelper() {
		super(DATABASE_DIR+DATABASE_NAME, DATABASE_VERSION);
	}
	
	public static DmContentsDatabaseHelper getSharedInstance() {
		synchronized(_lockObj) {
			if (_sharedInstance == null) {
				_sharedInstance  = new DmContentsDatabaseHelper();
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
