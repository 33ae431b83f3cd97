/*
 * Prefix and extension for SQL database model files, used by the outgoing subconverter; the
 * private constructor prevents instances.
 */
package com.zenvitec.cv.xml.sqldb;

public final class CvSqlDbDef {
	
	static public final String CV_SQLDB_MODELFILE_PREFIX = "sqldb";
	static public final String CV_SQLDB_MODELFILE_EXTENSION = "xml";
	
	
	/*********************************************
	 * コンストラクタ
	 */
	
	private CvSqlDbDef() {
	}
}
