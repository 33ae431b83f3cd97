/*
 * Rebuilds a tagged-drive database from a directory of numbered JSON export files, and separately
 * copies master, document and document-tag rows from one database file into another.
 * importTaggedDrive first clears folder, folder condition and tag records, then reads TD_MASTER,
 * FOLDERDEF, FOLDERPROPERTY, TAGDEF and TAGORDER files in that order, passing each parsed array to
 * an importer-side manager. The chain stops at the first stage that reports false or throws.
 * importTaggedDriveDocument opens both databases, each with its own transaction, copies three
 * tables row by row, and commits only the destination. One shared instance is exposed through
 * getInstance, and it keeps no state between calls.
 */
package com.zenvitec.td.convert;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * TdTaggedDriveImporterクラスはTaggedDriveのimportを行う機能を提供します.
 */
public class TdTaggedDriveImporter {
	//--------------------------------
	// シングルトン
	//--------------------------------
	private static TdTaggedDriveImporter _singleton = new TdTaggedDriveImporter();

	/**
	 * Returns the eagerly created instance; the class has no other fields, so callers share
	 * nothing but the database files they pass in.
	 */
	public static TdTaggedDriveImporter getInstance() {
		return _singleton;
	}

	private TdTaggedDriveImporter() {
	}

	//--------------------------------
	// ドキュメントのインポート(TdTaggedDrive全体)
	//--------------------------------
	public boolean importTaggedDrive(File dbFile, File importDir) {
		boolean retVal;
		// The target database must already exist, because this method only clears and fills it and
		// never creates it.
		if(null == dbFile) {
			CmLog.error("[MMJTdTaggedDriveImporter] ERROR :: tagged drive db file is null");
			return false;
		}
		if(!dbFile.exists()) {
			CmLog.error("[MMJTdTaggedDriveImporter] ERROR :: tagged drive db file not found : " + dbFile.getPath());
			return false;
		}
		try {
			// Runs in its own connection and commits before any import, so the deletion stands
			// even if a later stage fails. TD_MASTER rows are not removed here, and a failure
			// inside is swallowed, so the stages below still run.
			deleteAllRecord(dbFile);

			// TD_MASTERのimport
			if(!importTaggedDriveMaster(dbFile, importDir)) {
				CmLog.error("TdTaggedDriveImporter#importTaggedDrive ERROR : importTaggedDriveMaster");
				retVal = false;
			} else if(!importFolderDef(dbFile, importDir)) {
				CmLog.error("TdTaggedDriveImporter#importTaggedDrive ERROR : importFolderDef");
				retVal = false;
			} else if(!importFolderProperty(dbFile, importDir)) {
				CmLog.error("TdTaggedDriveImporter#importTaggedDrive ERROR : importFolderProperty");
				retVal = false;
			} else if(!importTagDef(dbFile, importDir)) {
				CmLog.error("TdTaggedDriveImporter#importTaggedDrive ERROR : importTagDef");
				retVal = false;
			} else if(!importTagOrder(dbFile, importDir)) {
				CmLog.error("TdTaggedDriveImporter#importTaggedDrive ERROR : importTagOrder");
				retVal = false;
			} else {
				// エラーなし
				retVal = true;
			}
		} catch (Exception e) {
			CmLog.error("TdTaggedDriveImporter#importTaggedDrive ERROR : " + dbFile.getPath() + " : " +  e.getMessage());
			return false;
		}
		return retVal;
	}

	//--------------------------------
	// ドキュメントのインポート(管理情報,ドキュメント,ドキュメントタグ)
	//--------------------------------
	public boolean importTaggedDriveDocument(File dbFile, File srcDbFile) {
		// Only the outer catch sets this to false; a failing row returns directly from inside the
		// loops.
		boolean retVal = true;
		if(null == dbFile) {
			CmLog.error("[MMJTdTaggedDriveImporter] ERROR :: tagged drive db file is null");
			return false;
		}
		if(!dbFile.exists()) {
			CmLog.error("[MMJTdTaggedDriveImporter] ERROR :: tagged drive db file not found : " + dbFile.getPath());
			return false;
		}

		if(null == srcDbFile) {
			CmLog.error("[MMJTdTaggedDriveImporter] ERROR :: tagged drive src db file is null");
			return false;
		}
		if(!srcDbFile.exists()) {
			CmLog.error("[MMJTdTaggedDriveImporter] ERROR :: tagged drive src db file not found : " + srcDbFile.getPath());
			return false;
		}

		TdTaggedDriveDAO srcDao = null;
		TdTaggedDriveDAO destDao = null;
		try {
			// DBオブジェクト作成
			srcDao = new TdTaggedDriveDAO(srcDbFile.getPath());
			destDao = new TdTaggedDriveDAO(dbFile.getPath());
			// The source transaction is only ever rolled back, so reading through it leaves the
			// source file unchanged.
			srcDao.openDB();
			destDao.openDB();
			srcDao.beginTransaction();
			destDao.beginTransaction();
			// TDのコピー
			srcDao.searchTaggedDriveMasterAll();
			while (srcDao.hasMoreNext()) {
				boolean errorFlg = false;
				// TDのimport
				try{
					Map<String, String> data = srcDao.next();
					// Each row is copied key by key into a fresh map and every pair is logged at
					// info level, null values included.
					HashMap<String, String> putData = new HashMap<String, String>();
					Iterator<String> keyIterator = data.keySet().iterator();
					while (keyIterator.hasNext()) {
						String key = keyIterator.next();
						String value = data.get(key);
						CmLog.info("key:" + key + ",value:" + value) ;
						putData.put(key, value);
					}
					//データ更新
					destDao.updateTaggedDriveMaster(putData);
				} catch (Exception e) {
					// アップデートができなければエラー
					CmLog.error("[MMJTdTaggedDriveImporter] :: ERROR importTaggedDriveDocument: import DocumentTag. UnexpectedError");
					errorFlg = true;
				}
				if(errorFlg) {
					// Returning here skips the commit; the finally block still closes both
					// connections.
					return false;
				}
			}

			// ドキュメントのコピー
			srcDao.searchDocumentAll();
			while (srcDao.hasMoreNext()) {
				boolean errorFlg = false;
				// ドキュメントのimport
				try{
					Map<String, String> data = srcDao.next();
					HashMap<String, String> putData = new HashMap<String, String>();
					Iterator<String> keyIterator = data.keySet().iterator();
					while (keyIterator.hasNext()) {
						String key = keyIterator.next();
						String value = data.get(key);
						CmLog.info("key:" + key + ",value:" + value) ;
						putData.put(key, value);
					}
					//データ追加
					destDao.addDocument(putData);
				} catch (Exception e) {
					// アップデートができなければエラー
					CmLog.error("[MMJTdTaggedDriveImporter] :: ERROR importTaggedDriveDocument: import Document. UnexpectedError");
					errorFlg = true;
				}
				if(errorFlg) {
					return false;
				}
			}

			// ドキュメントタグのコピー
			srcDao.searchDocumentTagAll();
			while (srcDao.hasMoreNext()) {
				boolean errorFlg = false;
				// ドキュメントタグのimport
				try{
					Map<String, String> data = srcDao.next();
					HashMap<String, String> putData = new HashMap<String, String>();
					Iterator<String> keyIterator = data.keySet().iterator();
					while (keyIterator.hasNext()) {
						String key = keyIterator.next();
						String value = data.get(key);
						CmLog.info("key:" + key + ",value:" + value) ;
						putData.put(key, value);
					}
					//データ追加
					destDao.addDocumentTag(putData);
				} catch (Exception e) {
					// アップデートができなければエラー
					CmLog.error("[MMJTdTaggedDriveImporter] :: ERROR importTaggedDriveDocument: import DocumentTag. UnexpectedError");
					errorFlg = true;
				}
				if(errorFlg) {
					return false;
				}
			}

			// 読み込み元は変更せず、書き込み先のみ確定する
			TdUtils.rollbackQuietly(srcDao);
			destDao.commit();
			srcDao.closeDB();
			destDao.closeDB();
		} catch (Exception e) {
			// Failures outside the per-row handling, such as opening, starting transactions,
			// searching or committing, roll back both connections and make the result false.
			TdUtils.rollbackQuietly(srcDao);
			TdUtils.rollbackQuietly(destDao);
			retVal = false;
		} finally {
			if(srcDao != null) {
				srcDao.closeDBQuietly();
			}
			if(destDao != null) {
				destDao.closeDBQuietly();
			}
		}
		return retVal;
	}

	//--------------------------------
	// 内部メソッド
	//--------------------------------

	/**
	 * 全てのレコードを削除します.
	 */
	private void deleteAllRecord(File dbFile) {
		TdTaggedDriveDAO destDao = null;
		try {
			destDao = new TdTaggedDriveDAO(dbFile.getPath());
			destDao.openDB();
			destDao.beginTransaction();
			try {
				// フォルダー分類のデータ削除
				destDao.removeFolderAll();
				destDao.removeFolderConditionAndAll();
				destDao.removeFolderConditionNotAll();
				// タグ定義のデータ削除
				destDao.removeTagAll();
			} catch (Exception e) {
				// A failed removal rolls back all four deletions together, and the method returns
				// without telling importTaggedDrive.
				CmLog.error("[MMJTdTaggedDriveImporter] :: ERROR importTaggedDriveDocument: import Document. UnexpectedError");
				TdUtils.rollbackQuietly(destDao);
				return;
			}
			destDao.commit();
			destDao.closeDB();
		} catch (Exception e) {
			TdUtils.rollbackQuietly(destDao);
			return;
		} finally {
			if(destDao != null) {
				destDao.closeDBQuietly();
			}
		}
		return;

	}

	// フォルダ分類のインポート
	private boolean importFolderDef(File dbFile, File importDir) throws JSONException {
		// Files are read by number from 0 upward and reading stops at the first missing number.
		// For example, files 0, 1 and 3 import only 0 and 1, and a missing file 0 imports nothing
		// but still returns true.
		TdFolderManagerForImporter folderMgr = new TdFolderManagerForImporter();
		int i = 0;

		// ファイルを順番にロードする。
		// 存在しなくなったら終了
		while (true) {
			// ファイルのロード
			String fileName = TdUtils.createExportFileName("FOLDERDEF", i, "json");
			File file = new File(importDir, fileName);

			// This is the loop's only normal exit; parse and import errors leave as exceptions.
			if (!file.exists()) {
				return true;
			}
			String text = CmUtils.readStringFromFile(file);
			// Text that is not a JSON array throws JSONException, which ends the whole import
			// through importTaggedDrive's catch.
			JSONArray array = new JSONArray(text);

			// インポート
			folderMgr.addFolders(dbFile, array);

			i += 1;
		}
	}

	// フォルダ分類プロパティのインポート
	private boolean importFolderProperty(File dbFile, File importDir) throws JSONException {
		// This is the same numbered-file walk as importFolderDef, using FOLDERPROPERTY files.
		TdFolderManagerForImporter folderMgr = new TdFolderManagerForImporter();
		int i = 0;

		// ファイルを順番にロードする。
		// 存在しなくなったら終了
		while (true) {
			// ファイルのロード
			String fileName = TdUtils.createExportFileName("FOLDERPROPERTY", i, "json");
			File file = new File(importDir, fileName);

			if (!file.exists()) {
				return true;
			}
			String text = CmUtils.readStringFromFile(file);
			JSONArray array = new JSONArray(text);

			// インポート
			folderMgr.addFolderProperties(dbFile, array);

			i += 1;
		}
	}

	private boolean importTagDef(File dbFile, File importDir) throws JSONException {
		// タグ定義情報のインポート
		TdTagInfoManagerForImporter tagInfoMgr = new TdTagInfoManagerForImporter();
		// This is the same numbered-file walk as importFolderDef, using TAGDEF files passed to
		// createTagInfoAll.
		int i = 0;

		// ファイルを順番にロードする。
		// 存在しなくなったら終了
		while (true) {
			// ファイルのロード
			String fileName = TdUtils.createExportFileName("TAGDEF", i, "json");
			File file = new File(importDir, fileName);

			if (!file.exists()) {
				return true;
			}
			String text = CmUtils.readStringFromFile(file);
			JSONArray array = new JSONArray(text);

			// インポート
			tagInfoMgr.createTagInfoAll(dbFile, array);

			i += 1;
		}
	}

	private boolean importTagOrder(File dbFile, File importDir) throws JSONException {
		// タグ順序情報のインポート
		TdTagInfoManagerForImporter tagMgr = new TdTagInfoManagerForImporter();
		int i = 0;

		// ファイルを順番にロードする。
		// 存在しなくなったら終了
		while(true) {
			// ファイルのロード
			String fileName = TdUtils.createExportFileName("TAGORDER", i, "json");
			File file = new File(importDir, fileName);

			if (!file.exists()) {
				return true;
			}
			String text = CmUtils.readStringFromFile(file);
			JSONArray array = new JSONArray(text);

			// 各ファイルの先頭要素のみ取り込む
			int iJson = 0;
			// An empty array skips this file, but the counter still moves on to the next number.
			if (iJson < array.length()) {
				JSONObject element = array.getJSONObject(iJson);
				Map<String,Object> orderDic = CmJson.createMapFromJson(element);

				// TAGORDER must be a string because of the cast; getTagNameList turns it into the
				// ordered list kept on the bean.
				String tagOrderStr = (String)orderDic.get("TAGORDER");
				ArrayList<Object> tagOrderList = TdUtils.getTagNameList(tagOrderStr);

				TdTagOrderBean bean = new TdTagOrderBean();
				bean.tagOrder = tagOrderList;

				// Going through String.valueOf accepts LASTUPDATE as either a JSON number or a
				// numeric string. A missing key becomes the text null, and parseDouble then throws
				// NumberFormatException.
				bean.lastUpdate = DmUtils.dateFromNumber(Double.parseDouble(String.valueOf(orderDic.get("LASTUPDATE"))));

				if (orderDic.containsKey("UPDATE_FLG")) {
					// The flag is truncated to int before the comparison, so 1 and 1.0 give true,
					// 0 gives false, and 1.5 also gives true. Without UPDATE_FLG the field keeps
					// the value new TdTagOrderBean() gave it.
					double updateFlgD = Double.parseDouble(String.valueOf(orderDic.get("UPDATE_FLG")));
					int updateFlgI = (int)updateFlgD;
					bean.updateFlg = (updateFlgI == 1);
				}

				// インポート
				tagMgr.setTagOrder(dbFile, bean);
			}

			i += 1;
		}
	}

	/**
	 * TD_MASTERをインポートします.
	 */
	private boolean importTaggedDriveMaster(File dbFile, File importDir) throws JSONException {
		// Each file goes through setTaggedDriveMasterAll in its own transaction, so files already
		// applied stay committed when a later file fails there.
		TdTaggedDriveManagerForImporter tdMgr = new TdTaggedDriveManagerForImporter();
		int i = 0;

		// ファイルを順番にロードする。
		// 存在しなくなったら終了
		while(true) {
			// ファイルのロード
			String fileName = TdUtils.createExportFileName("TD_MASTER", i, "json");
			File file = new File(importDir, fileName);

			if(!file.exists()) {
				return true;
			}
			String text = CmUtils.readStringFromFile(file);
			JSONArray array = new JSONArray(text);

			// インポート
			tdMgr.setTaggedDriveMasterAll(dbFile, array);

			i += 1;
		}
	}
}
