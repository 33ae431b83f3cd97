/*
 * Object context manager for one drive's contents database. The file path is built from the drive
 * id and local cache id, and the directory is created if it is absent, before the superclass
 * constructor runs. createDatabaseHelper supplies the contents-schema helper for that path.
 */
package com.zenvitec.sd;

import java.io.File;

public class SdDriveContentsMOCManager extends SdManagedObjectContextManager {
    
    private final static String DATABASE_NAME_PREFIX = "MMJSdDriveContentsContext";
    
    public static String getDatabaseFileDirWithDriveId(String driveId, String localCacheId) {
        String basedir = SdManagedObjectContextManager.getDatabaseFileDir();
        return basedir + "/" + String.format("%s_%s", driveId, localCacheId);
    }
    
    /**
     * Example: driveId "d1" and localCacheId "c1" give
     * <base>/d1_c1/MMJSdDriveContentsContext_d1_c1.sqlite. Both ids appear in both the directory
     * name and the file name.
     */
    public static String getDatabaseFilePathWithDriveId(String driveId, String localCacheId) {
        String basedir = getDatabaseFileDirWithDriveId(driveId, localCacheId);

        File dir = new File(basedir);
        if (dir.exists() == false) {
            // mkdir creates only the last directory level, so the base directory must already
            // exist.
            dir.mkdir();
        }
        
        return basedir + "/" + String.format("%s_%s_%s.sqlite", DATABASE_NAME_PREFIX, driveId, localCacheId);
    }
    
    private String m_driveId;
    private String m_localCacheId;


    public SdDriveContentsMOCManager(String driveId, String localCacheId) {
        super(getDatabaseFilePathWithDriveId(driveId, localCacheId));
        
        this.m_driveId = driveId;
        this.m_localCacheId = localCacheId;
    }

    @Override
    protected SdDatabaseHelper createDatabaseHelper() {
        return new SdDriveContentsDatabaseHelper(m_dbpath);
    }
    
    public String getDriveId() {
        return this.m_driveId;
    }
    
    public String getLocalCacheId() {
        return this.m_localCacheId;
    }
}
