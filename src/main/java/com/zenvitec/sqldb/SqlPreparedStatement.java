package com.zenvitec.sqldb;

/**
 * Parameters are bound by position starting at 1, in the order they are passed to executeQuery or
 * executeUpdate.
 */
public interface SqlPreparedStatement {

	/**
	 * SQLステートメントを検索します。
	 * 
	 * @param params 検索条件で使用するパラメータ
	 * @return 検索結果
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public SqlResultSet executeQuery (Object... params) throws SqlDatabaseException;

	/**
	 * SQLステートメントを実行します。
	 * <p>
	 * 対象はINSERT,UPDATE,DELETEなどのデータ操作言語(DML)です。
	 * </p>
	 *
	 * @param params 検索条件で使用するパラメータ
	 * @return 追加/更新/削除されたレコード数
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public int executeUpdate (Object... params) throws SqlDatabaseException;

	/**
	 * SQLステートメントを実行します。（トランザクション用）
	 * <p>
	 * 対象はINSERT,UPDATE,DELETEなどのデータ操作言語(DML)です。
	 * <br>
	 * コミットは行いません。バインドパラメータが不要の場合に使用します。
	 * <br>
	 * 事前に行ったバインドパラメータはステートメントの再利用で保持されます。パラメータを変更する場合は個々にバインドしてください。
	 * </p>
	 *
	 * @return 追加/更新/削除されたレコード数
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public int executeUpdateForTransaction () throws SqlDatabaseException;

	/**
	 * SQLステートメントを終了します。
	 *
	 * @throws SqlDatabaseException データベース操作での例外
	 *
	 */
	public void close () throws SqlDatabaseException;

}
