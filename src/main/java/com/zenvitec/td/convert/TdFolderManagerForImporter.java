/*
 * Imports folders and folder properties into a Tagged Drive database file that is given on each
 * call. Each method works the same way. It checks that the file exists, opens a TdTaggedDriveDAO
 * on its absolute path and begins one transaction. It then hands the JSON array and the DAO to a
 * TdFolderManagerTransaction, and commits only when that returns NoError. Exceptions are rolled
 * back and turned into SQLError or UnexpectedError codes rather than thrown, and the DB is closed
 * in finally.
 */
package com.zenvitec.td.convert;

import com.zenvitec.cm.CmLog;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdFolderManagerTransaction;
import com.zenvitec.td.manager.TdTaggedDriveDAO;

import java.io.File;

import org.json.JSONArray;

/**
 * タグフィルター機能　フォルダーマネージャークラス<br>
 */
class TdFolderManagerForImporter extends TdFolderManager {

	// ----------------------------------------------------------
	// コンストラクタ
	// ----------------------------------------------------------

	TdFolderManagerForImporter() {

		// Passes null to the base constructor; the methods below take the database file as an
		// argument on each call instead.
		super(null);
	}

	// ----------------------------------------------------------
	// friend method
	// ----------------------------------------------------------

	/**
	 * フォルダーを追加
	 *
	 * @param dbFile Taged Drive DBファイル
	 * @param beans 追加情報
	 * @return エラーコード。
	 */
	@SuppressWarnings( "deprecation" )
	TdErrorCode addFolders( File dbFile, JSONArray beans ) {

		// nilは許容しない
		if( dbFile == null || dbFile.exists() == false ) {
			// A null or absent file is rejected before any DAO is built, so nothing is opened or
			// rolled back on this path.
			return TdErrorCode.ParamError;
		}

		TdErrorCode aRet = TdErrorCode.NoError;
		TdTaggedDriveDAO aTaggedDriveDAO = new TdTaggedDriveDAO(dbFile.getAbsolutePath());
		try {
			aTaggedDriveDAO.openDB();
			aTaggedDriveDAO.beginTransaction();

			TdFolderManagerTransaction aTransaction = new TdFolderManagerTransaction(null);
			// All folder rows in beans are added inside this one transaction, so they are
			// committed together or not at all.
			aRet = aTransaction.addFoldersForImporter(beans, aTaggedDriveDAO);
			if( aRet == TdErrorCode.NoError ){
				aTaggedDriveDAO.commit();
			}

		} catch( Exception e ) {
			TdUtils.rollbackQuietly( aTaggedDriveDAO );
			// Exceptions whose message starts with the DAO prefix are reported as SQLError, all
			// others as UnexpectedError, as are exceptions with no message.
			if( e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::") ) {
				CmLog.error( "[TdFolderManagerForImporter] :: ERROR addFolders: SQL error." );
				aRet = TdErrorCode.SQLError;
			} else {
				CmLog.error( "[TdFolderManagerFormImporter] :: ERROR addFolders:" + e.getMessage() );
				aRet = TdErrorCode.UnexpectedError;
			}

		} finally {
			// Closes the DB after success, after a non-NoError result and after an exception
			// alike.
			if( aTaggedDriveDAO != null ) {
				aTaggedDriveDAO.closeDBQuietly();
			}
		}

		return aRet;
	}

	/**
	 * フォルダーのプロパティーを追加
	 *
	 * @param dbFile Taged Drive DBファイル
	 * @param beans 追加情報
	 * @return エラーコード。
	 */
	@SuppressWarnings( "deprecation" )
	TdErrorCode addFolderProperties( File dbFile, JSONArray beans ) {

		// nilは許容しない
		if( dbFile == null || dbFile.exists() == false ) {
			return TdErrorCode.ParamError;
		}

		TdErrorCode aRet = TdErrorCode.NoError;
		TdTaggedDriveDAO aTaggedDriveDAO = new TdTaggedDriveDAO(dbFile.getAbsolutePath());
		try {
			aTaggedDriveDAO.openDB();
			aTaggedDriveDAO.beginTransaction();

			TdFolderManagerTransaction aTransaction = new TdFolderManagerTransaction(null);
			// Same flow as addFolders, but the transaction adds folder properties; a non-NoError
			// result skips the commit and is returned unchanged.
			aRet = aTransaction.addFolderPropertiesForImporter(beans, aTaggedDriveDAO);
			if( aRet == TdErrorCode.NoError ){
				aTaggedDriveDAO.commit();
			}

		} catch( Exception e ) {
			TdUtils.rollbackQuietly( aTaggedDriveDAO );
			if( e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::") ) {
				CmLog.error( "[TdFolderManagerForImporter] :: ERROR addFolderPropertiess: SQL error." );
				aRet = TdErrorCode.SQLError;
			} else {
				CmLog.error( "[TdFolderManagerFormImporter] :: ERROR addFolderPropertiess:" + e.getMessage() );
				aRet = TdErrorCode.UnexpectedError;
			}

		} finally {
			if( aTaggedDriveDAO != null ) {
				aTaggedDriveDAO.closeDBQuietly();
			}
		}

		return aRet;
	}
}
