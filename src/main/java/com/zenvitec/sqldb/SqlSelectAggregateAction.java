/*
 * Callback that receives the total row count from an aggregate search.
 */
package com.zenvitec.sqldb;

/**
 * 集合計算検索結果読み取りのコールバック処理
 */
interface SqlSelectAggregateAction {

	public void doAction (long totalRowCount) throws SqlDatabaseException;
	
}
