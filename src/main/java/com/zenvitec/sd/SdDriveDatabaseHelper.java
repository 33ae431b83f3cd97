/*
 * Creates and upgrades the database that holds drive and discarded-drive records. onCreate builds
 * both tables from their entity classes. Existing files go through onUpgrade, which calls
 * upgrade() once for each version above the stored one.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.sql.SQLException;

/**
 * データベースヘルパークラス
 */
public class SdDriveDatabaseHelper extends SdDatabaseHelper
{
    /**
     * At 2, a file still at version 1 runs the version-2 step in upgrade() when it is opened.
     */
    private final static int DATABASE_VERSION = 2;
    
    /*
     * コンストラクタ
     */
    public SdDriveDatabaseHelper(String dbpath)
    {
        super(dbpath, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source)
    {
        try
        {
            // ヘルパーが保持するconnectionSourceを使用する
            TableUtils.createTable(connectionSource, SdMODrive.class);
            TableUtils.createTable(connectionSource, SdMODiscardedDrive.class);
        }
        catch (SQLException ex)
        {
            CmLog.error(ex, "Failed to create db");
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try {
            for (int doingVersion=(oldVersion+1); (doingVersion <= newVersion); doingVersion++) {
                this.upgrade(db, connectionSource, doingVersion);
            }
        }
        catch (SQLException ex)
        {
            // The error is logged and rethrown, so a failed step stops the remaining steps
            // and the caller is told.
            CmLog.error(ex, "Failed to upgrade db");
            throw new RuntimeException(ex);
        }
    }
    
    private void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int versionFrom) throws SQLException {
        switch (versionFrom) {
        // Reached when upgrading to version 2. For example, oldVersion 1 and newVersion 2 give
        // doingVersion 2.
        case 2:
            {
                Dao<SdMODrive, Integer> dao = this.getDao(SdMODrive.class);
                
                // タイプカラム追加
                dao.executeRaw("ALTER TABLE `SdMODrive` ADD `f_type` INTEGER DEFAULT 0;");
            }
            break;
            
        default:
            break;
        }
    }
}
