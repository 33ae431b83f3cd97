/*
 * Object context manager for the single shared drive database file. It uses the drive-schema
 * helper.
 */
package com.zenvitec.sd;

public class SdDriveMOCManager extends SdManagedObjectContextManager {

    private final static String DATABASE_NAME = "MMJSdDriveContext.sqlite";


    public SdDriveMOCManager() {
        super(getDatabaseFilePathWithFileName(DATABASE_NAME));
    }

    @Override
    protected SdDatabaseHelper createDatabaseHelper() {
        return new SdDriveDatabaseHelper(m_dbpath);
    }
}
