/*
 * Opens the local ID database at the path formed from the metadata directory and file name, at
 * schema version 1, and hands out one shared helper through getSharedInstance. Both the create and
 * upgrade hooks are empty, so nothing in this class creates or migrates tables.
 */
package com.zenvitec.cm;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.dm.fw.DmDatabaseHelper;

public class CmLocalIdDatabaseHelper extends DmDatabaseHelper {

	private static final String METADATA_DIR = "/.metadata";
	private static final String DATABASE_NAME  ="/MMJCmLocalIdManager.db";
	private static final int DATABASE_VERSION  = 1;


	public CmLocalIdDatabaseHelper() {
		super(METADATA_DIR + DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {

	}

	private static CmLocalIdDatabaseHelper _sharedInstance = null;
	private static final Object _lockObj = new Object();


	public static CmLocalIdDatabaseHelper getSharedInstance()
	{
		// Holding the lock across the null check and the creation makes them one step, so
		// concurrent first callers all get the same instance.
		synchronized(_lockObj)
		{
			if(null == _sharedInstance)
			{
				_sharedInstance = new CmLocalIdDatabaseHelper();
			}
			return _sharedInstance;
		}
	}


}
