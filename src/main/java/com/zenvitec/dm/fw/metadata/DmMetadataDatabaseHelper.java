/*
 * Opens the metadata SQLite database at schema version 2 and exposes one lazily created shared
 * instance guarded by a lock. No tables are built in onCreate. DmSqlAccessManager creates each
 * entity table when it is constructed. Upgrades replay one step per version crossed.
 */
package com.zenvitec.dm.fw.metadata;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;

import java.sql.SQLException;

public class DmMetadataDatabaseHelper extends DmDatabaseHelper {
	private static final String METADATA_DIR = "/.metadata";
	private static final String DATABASE_NAME = "/MMJDmStorageManager.db";
	private static final int DATABASE_VERSION = 2;

	private static DmMetadataDatabaseHelper _sharedInstance = null;
	private static final Object _lockObj = new Object();

	public DmMetadataDatabaseHelper() {
		super(METADATA_DIR + DATABASE_NAME, DATABASE_VERSION);
	}

	public static DmMetadataDatabaseHelper getSharedInstance() {

		synchronized (_lockObj) {
			if (_sharedInstance == null) {
				_sharedInstance = new DmMetadataDatabaseHelper();
			}
			return _sharedInstance;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	/**
	 * Runs each step from oldVersion+1 through newVersion; for example, 1 to 2 runs step 2. An
	 * SQLException is logged and stops the remaining steps.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				upgrade(db, connectionSource, i);
			}
		} catch (SQLException sqlException) {
			CmLog.error(sqlException, "Failed to upgrade");
		}
	}

	/**
	 * Step 2 adds the mimeType column to the document metadata table; versions without a case
	 * change nothing.
	 */
	private void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int versionFrom) throws SQLException {

		switch (versionFrom) {
		case 2:
			Dao<DmDocumentMetaData, Integer> dao = getDao(DmDocumentMetaData.class);
			dao.executeRaw("ALTER TABLE `DmDocumentMetaData` ADD `mimeType` VARCHAR;");
			break;
		}
	}

}
