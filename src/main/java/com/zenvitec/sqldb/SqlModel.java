/*
 * A model tied to a database file. It returns the database, tracks whether the database may have
 * changed, reads and writes it against a directory, and records table names with their foreign
 * keys and data converters by version.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.List;

public interface SqlModel extends IModel
{
	SqlDatabase getSqlDatabase() throws SqlDatabaseException;
	String getDatabaseFilePath();
	
	void setDatabaseFilePath(String databaseFilePath);
	
	void setMaybeModified(boolean maybeModified);
	boolean isDatabaseModified();
	void rememberContentModified();
	
	void readFrom(File directory, CvDirectoryConvertContext convertContext) throws SqlDatabaseException;
	void writeTo(File directory, CvDirectoryConvertContext convertContext) throws SqlDatabaseException;

	void registTableName(String tableName, List<String> foreignKeys);
	void registDataConverter(SqlDatabaseConverter dataConverter, int dataVersion);
}
