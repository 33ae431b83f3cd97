/*
 * Base for ORMLite SQLite helpers that open either a named file under the private data directory
 * with the application context, or an explicit path with a caller-supplied context.
 */
package com.zenvitec.dm.fw;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.zenvitec.cm.CmUtils;

public abstract class DmDatabaseHelper extends OrmLiteSqliteOpenHelper  {

	protected DmDatabaseHelper(String dbFileName, int dbVersion) {
		super(CmUtils.getApplicationContext(), CmUtils.getPrivateDataDirectory()+"/"+dbFileName, null, dbVersion);
	}
	
	protected DmDatabaseHelper(Context ctx, String dbPath, int dbVersion) {
		super(ctx, dbPath, null, dbVersion);
	}
}
