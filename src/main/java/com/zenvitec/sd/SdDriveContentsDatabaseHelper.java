/*
 * Creates and upgrades one drive's contents database. On first creation it builds the seven entity
 * tables and seeds a root tag-order row and a root folder row, both keyed by "/". Upgrades go
 * through upgrade() one version number at a time. An upgrade failure is logged only.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.sql.SQLException;
import java.util.Date;

/**
 * データベースヘルパークラス
 */
public class SdDriveContentsDatabaseHelper extends SdDatabaseHelper
{
    /**
     * Passed to the base helper. Raising it makes onUpgrade run on existing files with the stored
     * version as oldVersion.
     */
    private final static int DATABASE_VERSION = 1;
    
    /*
     * コンストラクタ
     */
    public SdDriveContentsDatabaseHelper(String dbpath)
    {
        super(dbpath, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source)
    {
        try
        {
            // ヘルパーが保持するconnectionSourceを使用する
            TableUtils.createTable(connectionSource, SdMOTag.class);
            TableUtils.createTable(connectionSource, SdMOTagOrder.class);
            TableUtils.createTable(connectionSource, SdMOThumbnailCache.class);
            TableUtils.createTable(connectionSource, SdMOFolder.class);
            TableUtils.createTable(connectionSource, SdMODocument.class);
            TableUtils.createTable(connectionSource, SdMODocumentTag.class);
            TableUtils.createTable(connectionSource, SdMOPoolDocument.class);
            
            // The DAOs are obtained only after the tables exist, because they insert the seed
            // rows.
            Dao<SdMOTagOrder, Integer>  tagOrderDao = getDao(SdMOTagOrder.class);

            Dao<SdMOFolder, Integer>    folderDao = getDao(SdMOFolder.class);
            
            // Both seed rows share one timestamp, so the root tag order and the root folder start
            // with equal update times.
            Date nowDate = new Date();
            
            // ROOTのタグ順序を作成
            SdMOTagOrder moTagOrder = new SdMOTagOrder();
            // The id "/" names the root. It matches the root folder's absolute path set below.
            moTagOrder.setId("/");
            moTagOrder.setUpdate(nowDate);
            moTagOrder.setUpdateFlag(false);
            tagOrderDao.create(moTagOrder);
            
            // ROOTフォルダを作成
            SdMOFolder  moFolder = new SdMOFolder();
            moFolder.setAbsPath("/");
            // The root is the only folder created here, and it sits at depth 0.
            moFolder.setDepth(0);
            moFolder.setChildrenOrderUpdate(nowDate);
            moFolder.setChildrenOrderUpdateFlag(false);
            moFolder.setUpdate(nowDate);
            moFolder.setUpdateFlag(false);
            moFolder.setDeleteFlag(false);
            folderDao.create(moFolder);
        }
        catch (SQLException ex)
        {
            // A failure is logged and rethrown, so the schema version is not recorded and creation
            // runs again on the next open.
            CmLog.error(ex, "Failed to create db");
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try {
            // Example: oldVersion 1 and newVersion 3 call upgrade with 2 and then 3. When the
            // versions are equal, the loop does not run.
            for (int doingVersion=(oldVersion+1); (doingVersion <= newVersion); doingVersion++) {
                this.upgrade(db, connectionSource, doingVersion);
            }
        }
        catch (SQLException ex)
        {
            // The error is only logged. The loop stops at the failed step, and the exception does
            // not reach the code that opened the database.
            CmLog.error(ex, "Failed to upgrade db");
        }
    }
    
    /**
     * Receives each target version in turn. With only a default case, every version passes through
     * without any schema change.
     */
    private void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int versionFrom) throws SQLException {
        switch (versionFrom) {
            default:
                break;
        }
    }
}
