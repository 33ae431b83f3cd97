/*
 * A single shared factory creates the object and tag database implementations, each built over a
 * SqlModel that the caller supplies.
 */
package com.zenvitec.ct.database;

import com.zenvitec.sqldb.SqlModel;

public class CtDatabaseFactory {
    public static CtDatabaseFactory instance() {
        return SINGLETON;
    }
    
    public CtObjectDatabase createObjectDatabase(SqlModel sqlModel, String documentId) {
        return new CtObjectDatabaseImpl(sqlModel, documentId);
    }
    
    /**
     * The owner object database is passed through unchanged, together with the SqlModel.
     */
    public CtTagDatabase createTagDatabase(SqlModel sqlModel, CtObjectDatabase ownerObjectDatabase) {
        return new CtTagDatabaseImpl(sqlModel, ownerObjectDatabase);
    }
    
    private CtDatabaseFactory() {
    }
    
    private static final CtDatabaseFactory SINGLETON = new CtDatabaseFactory();
}
