/*
 * Runs drive-manager startup in a fixed order: delete the temp directory, migrate the databases,
 * then clean up discarded drives. Migration opens the drive database, lists its drives, and
 * migrates each drive's contents database that exists. Each contents manager is discarded in a
 * finally block.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODrive;

import java.util.List;

/**
 * SDドライブマネージャイニシャライザ
 */
public class SdDriveManagerInitializer {

    private SdDriveManagerInitializer() {
    }

    /**
     * 初期化処理
     */
    public static void doInitialize()
    {
        SdUtils.deleteTempDir();

        // マイグレーション
        SdDriveManagerInitializer.doMigration();

        // 破棄されたドライブの後始末
        SdDriveManager.getInstance().clearnupDiscardedDrives();
    }

    /**
     * マイグレーション
     * 
     */
    public static void doMigration() {        
        SdDriveMOCManager mocManager = new SdDriveMOCManager();
        // With no drive database file, nothing is migrated, the per-drive contents databases
        // included, because the drive list comes from this file.
        if (mocManager.isDbFileExists()) {
            // マイグレーション対象のDBが存在する場合
            mocManager.doMigration();
            // The main context is set up after the migration, and the child context that reads the
            // drive list is created from it.
            mocManager.setupMainContext();

            SdDriveMOManager driveMOManager = new SdDriveMOManager();

            SdManagedObjectContext childContext = mocManager.createChildContext();
            try {
                List<SdMODrive> list = driveMOManager.getDriveAll(childContext);
                for (SdMODrive moDrive: list) {
                    SdDriveContentsMOCManager driveContentsMOCManager = new SdDriveContentsMOCManager(moDrive.getId(), moDrive.getLocalCacheId());
                    try {
                        // マイグレーション対象が存在するかチェックし、存在した場合はマイグレーション実行
                        if (driveContentsMOCManager.isDbFileExists()) {
                            driveContentsMOCManager.doMigration();
                        }
                    } finally {
                        // Discarded even when migration throws, so each per-drive manager is
                        // released before the next drive is handled.
                        driveContentsMOCManager.discard();
                    }
                }
                
            } catch (Exception ex) {
                // Any exception ends the loop, so the remaining drives are not migrated on this
                // run.
                CmLog.error("[SdDriveManagerInitializer] :: ERROR doMigration: %s", ex.getMessage());
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
            
            mocManager.discard();
        }
    }

}
