/*
 * String constants for the SQL model type and property, the data path component, and the keys
 * under which the context stores the autocommit, update and transaction flags.
 */
package com.zenvitec.sqldb;

public abstract class SqlDef {
    /**
     * The class is abstract and its constructor is private, so it cannot be instantiated.
     */
    private SqlDef() {}

    public static final String SQL_MODELTYPE_SQLDB                = "$sqldb";

    public static final String SQL_MODELPROP_DATA_KIND            = "datakind";

    public static final String SQL_DATA_PATH_COMPONENT            = "sqldb";

    public static final String SQL_TL_KEY_AUTO_COMMIT             = "autoCommit";

    public static final String SQL_TL_KEY_BEGUN_UPDATE            = "begunUpdate";

    public static final String SQL_TL_KEY_BEGUN_TRANSACTION       = "begunTransaction";
}
