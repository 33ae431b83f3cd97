/*
 * Central string and number constants for the tagged-drive store: database table names, column
 * names that TdUtils uses as keys when turning folder, tag and tag-order beans into string maps
 * and back, export JSON keys and file base names, size limits, and path syntax. Paths are built
 * from MMJTD_PATH_SEPARATOR, so a folder under root with tags A and B is stored as "/A/B/" and the
 * root itself as "/". Boolean update flags are stored as the strings UPDATEFLG_FALSE and
 * UPDATEFLG_TRUE, not as booleans.
 */
package com.zenvitec.td;

public class TdConstants
{
    // table name
    public static final String  TABLE_TAGGEDDRIVE_MASTER         = "M_TAGGEDDRIVE_MASTER";
    public static final String  TABLE_DOCDEF                      = "M_DOCDEF";
    public static final String  TABLE_FOLDERDEF                   = "M_FOLDERDEF";
    public static final String  TABLE_FOLDERPROPERTY              = "M_FOLDERPROPERTY";
    public static final String  TABLE_TAGORDER                    = "M_TAGORDER";
    public static final String  TABLE_FOLDERCONDITION_AND         = "M_FOLDERCONDITION_AND";
    public static final String  TABLE_FOLDERCONDITION_NOT         = "M_FOLDERCONDITION_NOT";
    public static final String  TABLE_TAGDEF                      = "M_TAGDEF";
    public static final String  TABLE_TAG2DOC                     = "T_TAG2DOC";
    public static final String  TABLE_DELETED_FOLDERDEF           = "D_FOLDERDEF";
    public static final String  TABLE_DELETED_TAGDEF              = "D_TAGDEF";
    
    // column name 
    public static final String  COL_CODE                          = "CODE";
    /**
     * TdUtils writes these keys with ABSPATH normalized to end in "/" and with PARENTPATH and
     * TAGNAME derived from it. For example, "/A/B" gives ABSPATH "/A/B/", PARENTPATH "/A/" and
     * TAGNAME "B". The same names are read as JSON keys on import.
     */
    public static final String  COL_LASTUPDATE                    = "LASTUPDATE";
    public static final String  COL_TAGNAME                       = "TAGNAME";
    public static final String  COL_DOCID                         = "DOCID";
    public static final String  COL_ABSPATH                       = "ABSPATH";
    public static final String  COL_PARENTPATH                    = "PARENTPATH";
    public static final String  COL_FOLDERORDER                   = "FOLDERORDER";
    public static final String  COL_UPDATEFLG                     = "UPDATE_FLG";
    public static final String  COL_LASTSYNCEDREVISION            = "LASTSYNCEDREVISION";
    public static final String  COL_DISPLAYNAME                   = "DISPLAYNAME";
    public static final String  COL_COLOR                         = "COLOR";
    public static final String  COL_TAGORDER                      = "TAGORDER";
    /**
     * CHILDRENORDER and TAGORDER each hold a whole list in one string, joined by createAbsPath and
     * split back by getTagNameList, so [x, y] becomes "/x/y/" and an empty list becomes "/".
     */
    public static final String  COL_CHILDRENORDER                 = "CHILDRENORDER";
    public static final String  COL_VALUE                         = "VALUE";
    
    
    // table property.
    public static final String  COL_SQLITE_TABLE_INFO_NAME        = "name";
    public static final String  COL_SQLITE_TABLE_INFO_TYPE        = "type";
    
    // the key by which the export context is put into the JSONObject.
    static public final String  MMJTD_EXPORT_CONTEXT_KEY_LANG               = "lang";
    static public final String  MMJTD_EXPORT_CONTEXT_KEY_PROD_NAME          = "productName";
    static public final String  MMJTD_EXPORT_CONTEXT_KEY_PROD_VERSION       = "productVersion";
    static public final String  MMJTD_EXPORT_CONTEXT_KEY_EXPORT_DATE        = "exportDate";
    static public final String  MMJTD_EXPORT_CONTEXT_KEY_TIMEZONE           = "timezone";
    static public final String  MMJTD_EXPORT_CONTEXT_KEY_TD_MODEL_VERSION   = "tdModelVersion";
    
    /**
     * The maximum count of tags that can be registered in the tag definition table.
     */
    static public final long    MMJTD_TAGDEF_COUNT_MAX      = 1000L;
    
    /**
     * The maximum value of the depth of the folder.
     */
    static public final long    MMJTD_FOLDER_DEPTH_MAX      = 200L;
    
    /**
     * The maximum value of the count of the sibling folder.
     */
    static public final long    MMJTD_FOLDER_SIBLING_MAX    = 200L;
    
    /*
     * the unit number of records to export
     */
    static public final int    MMJTD_EXPORT_RECORD_MAX      = 1000;
    
    /*
     * Define the code number constant.
     */
    static public final  int    MMJTD_MASTER_CODE_CURRENT_MODEL_VERSION = 0 ;
    static public final  int    MMJTD_MASTER_CODE_CURRENT_FOLDER        = 1 ;
    
    static public final  int    MMJTD_TAGGEDDRIVE_LATEST_MODEL_VERSION  = 0;
        
    /*
     * The prefix of an exception messages.
     */
    static public final String  EX_MESSAGE_PREFIX                       = "TdTaggedDriveDAO::";
    
    /**
     * DmSync related constants
     */
    static public final String  MMJTD_JSON_FILE_EXT                     = "json";
    /**
     * These are base names for export files; createExportFileName joins one with a sequence number
     * and MMJTD_JSON_FILE_EXT, so ("TAGDEF", 2, "json") gives "TAGDEF_2.json".
     */
    static public final String  MMJTD_JSON_FILE_TAGGEDDRIVE_MASTER      = "TD_MASTER";
    static public final String  MMJTD_JSON_FILE_FOLDERDEF               = "FOLDERDEF";
    static public final String  MMJTD_JSON_FILE_FOLDERPROPERTY          = "FOLDERPROPERTY";
    static public final String  MMJTD_JSON_FILE_TAGORDER                = "TAGORDER";
    static public final String  MMJTD_JSON_FILE_TAGDEF                  = "TAGDEF";
    static public final String  MMJTD_JSON_FILE_TAG2DOC                 = "TAG2DOC";
    static public final String  MMJTD_JSON_FILE_CONTEXT                 = "CONTEXT";
    
    /**
     * isAvailableTagName checks these characters one at a time and rejects any tag name that
     * contains one of them. Keeping "/" out of names lets getTagNameList split a path back into
     * the same tags. The \\ escape puts a single backslash in the set.
     */
    static public final String  MMJTD_TAGNAME_PROHIBITION   				   = "?\\/:*?\"<>|";
    
    /** path separator "/" */
    static public final String  MMJTD_PATH_SEPARATOR                    = "/";

    /** root folder "/" */
    static public final String  MMJTD_FOLDER_ROOT                       = "/";
    
    /** Migrationを行うワークディレクトリのprefix "tdmigration" */
    static public final String  MMJTD_MIGRATION_WORK_DIR_PREFIX         = "tdmigration";
    
    public static final String UPDATEFLG_FALSE = "0";
    public static final String UPDATEFLG_TRUE  = "1";
}
