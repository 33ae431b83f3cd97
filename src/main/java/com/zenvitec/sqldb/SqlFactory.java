/*
 * The single package-private factory the database code uses to create models, databases,
 * statements, result sets and column infos, each as its implementation class.
 */
package com.zenvitec.sqldb;

import com.zenvitec.df.model.ModelManager;

/* package */ class SqlFactory 
{
	/**
	 * Created eagerly when the class loads, so instance() needs no locking.
	 */
	private static final SqlFactory SINGLETON = new SqlFactory();
	
	static SqlFactory instance() {
		return SINGLETON;
	}
	
	SqlModel createModel(ModelManager modelManager, int dataKind) {
		return new SqlModelImpl(modelManager, dataKind);
	}

	SqlDatabase createDatabase(String databaseFilePath) {
		return new SqlDatabaseImpl(databaseFilePath);
	}
	
	SqlPreparedStatement createPreparedStatement(SqlDatabaseImpl database, String sql) throws SqlDatabaseException {
		return new SqlPreparedStatementImpl(database, sql);
	}
	
	SqlResultSet createResultSet(SqlPreparedStatementImpl sqlPreparedStatement) {
		return new SqlResultSetImpl(sqlPreparedStatement);
	}
	
	SqlColumnInfo createColumnInfo(String name, SqlColumnType type) {
		return new SqlColumnInfoImpl(name, type);
	}
}
