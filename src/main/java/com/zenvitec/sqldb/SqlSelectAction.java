/*
 * Callback that receives a result set to read search rows from.
 */
package com.zenvitec.sqldb;

/**
 * 検索結果読み取りのコールバック処理
 */
interface SqlSelectAction {

	public void doAction (SqlResultSet resultSet) throws SqlDatabaseException;
	
}
