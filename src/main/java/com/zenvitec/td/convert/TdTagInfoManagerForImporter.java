/*
 * Applies tag order changes and bulk tag creation from an importer to a Tagged Drive database file
 * that is passed on each call. Both methods open a TdTaggedDriveDAO on the file's absolute path
 * and begin one transaction. They hand the work and the DAO to a TdTagInfoManagerTransaction,
 * commit on NoError and close the DB in finally. Exceptions are rolled back and rethrown as
 * CmException, so a returned code comes from the transaction class or, in setTagOrder, from the
 * file check.
 */
package com.zenvitec.td.convert;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.TdTagInfoManagerTransaction;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.io.File;

import org.json.JSONArray;

/**
 * タグフィルター機能　タグマネージャークラス<br>
 */
class TdTagInfoManagerForImporter extends TdTagInfoManager {
	// ----------------------------------------------------------
	//
	// コンストラクタ
	//
	// ----------------------------------------------------------

	TdTagInfoManagerForImporter() {
		super(null);
	}

	// ----------------------------------------------------------
	//
	// friend method
	//
	// ----------------------------------------------------------

	/**
	 * タグの順序変更
	 *
	 * @param dbFile Taged Drive DBファイル
	 * @param tagOrder タグの順番情報
	 * @return エラーコード。
	 */
	TdErrorCode setTagOrder( File dbFile, TdTagOrderBean tagOrder ) {
		// nilは許容しない
		if( dbFile == null || dbFile.exists() == false ) {
			// ParamError is returned as a code here, unlike failures inside the transaction, which
			// are thrown.
			return TdErrorCode.ParamError;
		}

		TdErrorCode errorCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = new TdTaggedDriveDAO( dbFile.getAbsolutePath() );

		try {
			dao.openDB();
			dao.beginTransaction();

			// トランザクション実処理用クラスに引き渡す。
			TdTagInfoManagerTransaction transaction = new TdTagInfoManagerTransaction(null);
			// The DAO is passed in so the order change runs within the transaction begun above and
			// is covered by the commit below.
			errorCode = transaction.setTagOrder( tagOrder, dao );
			if( errorCode == TdErrorCode.NoError ){
				dao.commit();
			}
		} catch( Exception e ) {
			TdUtils.rollbackQuietly( dao );
			// Unlike the folder importer, failures here are rethrown as CmException, wrapping the
			// cause, after the rollback, a null exception message included.
			if( e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::") ) {
				CmLog.error( "[TdTagInfoManagerForImporter] :: ERROR setTagOrder: SQL error." );
				throw new CmException( "[TdTagInfoManagerForImporter] :: ERROR setTagOrder SQLException.", e );
			} else {
				CmLog.error( "[TdTagInfoManagerForImporter] :: ERROR setTagOrder:" + e.getMessage() );
				throw new CmException( "[TdTagInfoManagerForImporter] :: ERROR setTagOrder : " + e.getMessage(), e );
			}

		} finally {
			if( dao != null ) {
				dao.closeDBQuietly();
			}
		}

		return errorCode;
	}

	/**
	 * Creates every tag in tagInfoList in one transaction: nothing is committed unless the
	 * transaction reports NoError, and any exception is rolled back and rethrown as CmException,
	 * as in setTagOrder.
	 */
	public TdErrorCode createTagInfoAll( File dbFile, JSONArray tagInfoList ) {

		TdErrorCode obtainErrorCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = new TdTaggedDriveDAO( dbFile.getAbsolutePath() );

		try {
			dao.openDB();
			dao.beginTransaction();

			// トランザクション実処理用クラスに引き渡す。
			TdTagInfoManagerTransaction transaction = new TdTagInfoManagerTransaction(null);
			obtainErrorCode = transaction.createTagInfoAll( tagInfoList, dao );
			if( obtainErrorCode == TdErrorCode.NoError ){
				dao.commit();
			}
		} catch( Exception e ) {
			TdUtils.rollbackQuietly( dao );
			if( e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::") ) {
				CmLog.error( "[TdTagInfoManager] :: ERROR createTagInfoAll: SQL error." );
				throw new CmException( "[TdTagInfoManager] :: ERROR createTagInfoAll SQLException.", e );
			} else {
				CmLog.error( "[TdTagInfoManager] :: ERROR createTagInfoAll:" + e.getMessage() );
				throw new CmException( "[TdTagInfoManager] :: ERROR createTagInfoAll : " + e.getMessage(), e );
			}

		} finally {
			if( dao != null ) {
				dao.closeDBQuietly();
			}
		}

		// Reached only without an exception, so this is NoError or the transaction's own error
		// code.
		return obtainErrorCode;

	}
}
