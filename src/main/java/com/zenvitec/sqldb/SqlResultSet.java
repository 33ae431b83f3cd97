package com.zenvitec.sqldb;

import java.util.Date;

/**
 * Column indexes are passed unchanged to the native getters.
 */
public interface SqlResultSet {

	/**
	 * 次のレコードに移動します。
	 * 
	 * @return 次のレコード有無
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public boolean next () throws SqlDatabaseException;

	/**
	 * SQLステートメントを終了します。
	 *
	 * @throws SqlDatabaseException データベース操作での例外
	 *
	 */
	public void close () throws SqlDatabaseException;

	/**
	 * 検索結果の件数を返します。
	 * 
	 * @return 検索結果の件数
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public int count () throws SqlDatabaseException;

	/**
	 * 列の型を返します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return 列の型
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public SqlColumnType type (int columnIndex) throws SqlDatabaseException;

	/**
	 * BLOB 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return BLOB 型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public byte[] getBlob (int columnIndex) throws SqlDatabaseException;

	/**
	 * Date 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Date型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public Date getDate (int columnIndex) throws SqlDatabaseException;

	/**
	 * Boolean 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Boolean型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public boolean getBoolean (int columnIndex) throws SqlDatabaseException;

	/**
	 * Character 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Character型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public char getChar (int columnIndex) throws SqlDatabaseException;

	/**
	 * Short 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Short型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public short getShort (int columnIndex) throws SqlDatabaseException;

	/**
	 * Integer 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Integer型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public int getInt (int columnIndex) throws SqlDatabaseException;

	/**
	 * Long 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Long型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public long getLong (int columnIndex) throws SqlDatabaseException;

	/**
	 * Float 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Float型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public float getFloat (int columnIndex) throws SqlDatabaseException;

	/**
	 * Double 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return Double型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public double getDouble (int columnIndex) throws SqlDatabaseException;

	/**
	 * String 型の値を取得します。
	 * 
	 * @param columnIndex 列インデックス
	 * @return String型値
	 * @throws SqlDatabaseException データベース操作での例外
	 */
	public String getString (int columnIndex) throws SqlDatabaseException;

}
