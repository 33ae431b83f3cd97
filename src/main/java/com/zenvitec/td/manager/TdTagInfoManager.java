/*
 * Keeps one eager instance that runs every tag operation (create, read, update, remove, ordering,
 * sync removal and order merging) on a shared DAO, and leaves the actual work to a transaction
 * helper that is handed that DAO. Write operations open the DB, begin a transaction, call the
 * helper and commit only when it returns NoError, rolling back when an exception is raised. Read
 * operations open the DB without a transaction. Every method that opens the DB closes it quietly
 * in finally, and failures are logged and rethrown as unchecked exceptions, split by whether the
 * message carries the DAO's prefix.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.util.ArrayList;

/**
 * タグに対する処理を提供します。
 */
public class TdTagInfoManager {
	
	//--------------------------------------------------
	// Class
	//--------------------------------------------------
	
	/* 共有インスタンス */
	private static TdTagInfoManager _instance;
	
	static {
		// Built eagerly when the class loads, so the private constructor's calls to
		// TdTaggedDriveDAO.getInstance() and TdTaggedDriveManager.getInstance() run at that
		// moment, and both must already be usable then.
		_instance = new TdTagInfoManager();
	}

	//--------------------------------------------------
	// Attribute
	//--------------------------------------------------
	
	private   TdTaggedDriveDAO   m_taggedDriveDAO;
	/**
	 * Protected, unlike the DAO field, so a subclass made through the dbFilePath constructor can
	 * supply its own helper. The DAO field, being private, cannot be set by such a subclass.
	 */
	protected TdTagInfoManagerTransaction m_transactionManager;
	
	//--------------------------------------------------
	// Constractor
	//--------------------------------------------------
	private TdTagInfoManager() {
		m_taggedDriveDAO = TdTaggedDriveDAO.getInstance();
		// The helper receives the lock manager held by the TdTaggedDriveManager singleton, so tag
		// changes go through the same lock source as that manager.
		m_transactionManager = new TdTagInfoManagerTransaction(TdTaggedDriveManager.getInstance().getTaggedDriveLockManager());
	}

	public static TdTagInfoManager getInstance() {
		return _instance;
	}

	/**
	 * シングルトンを経由せずにインスタンスを生成します。フィールドは初期化しません。
	 * @param dbFilePath 使用しない
	 */
	protected TdTagInfoManager(String dbFilePath) {
		// Only calls Object's constructor, so m_taggedDriveDAO and m_transactionManager both
		// remain null here.
		super();
	}
	
	//--------------------------------------------------
	// Public Method
	//--------------------------------------------------
	
	/**
	 * 新しいタグを追加します。<br>
	 * @param bean タグ情報
	 * @return エラーコード
	 */
	public TdErrorCode createTagInfo(TdTagInfoBean bean) {
		// Starts as NoError and is replaced by whatever code the helper returns. An exception
		// never reaches the return, because the catch block always throws.
		TdErrorCode result = TdErrorCode.NoError;
		TdTaggedDriveDAO tdDao = null;
		try {
			// Copied into a local that begins as null, so finally can test it. It is assigned
			// before openDB, which means a failing openDB still gets a rollback attempt and a
			// close.
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			tdDao.beginTransaction();

			result = this.m_transactionManager.createTagInfo(bean, tdDao);

			// For any code other than NoError, commit is skipped and this method issues no
			// rollback. The code goes back to the caller and the DB is closed in finally.
			if (result == TdErrorCode.NoError) {
				tdDao.commit();
			}
			
		} catch (Exception ex) {
			// Rolls back before the error is classified, so a partial write inside the helper is
			// undone whatever kind of exception it raised.
			TdUtils.rollbackQuietly(tdDao);
			// A message starting with the DAO prefix, for example "TdTaggedDriveDAO::insert", is
			// reported as an SQL error. A null message or any other text, for example "timeout",
			// takes the generic path, which repeats the message in the log. Both paths wrap the
			// original exception as the cause.
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR createTagInfo: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR createTagInfo SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR createTagInfo:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR createTagInfo : " + ex.getMessage(), ex);
		} finally {
			// Runs on success, on a non-NoError result and on an exception, so the connection
			// opened above is always released.
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * 指定のタグ情報を取得します。
	 * @param tagId タグID
	 * @return タグ情報
	 */
	public TdTagInfoBean getTagInfo(String tagId) {
		TdTagInfoBean result = null;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			// A read runs without beginTransaction, so there is no commit or rollback here, and
			// the catch block does not call rollbackQuietly either.
			result = this.m_transactionManager.getTagInfo(tagId, tdDao);
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getTagInfo: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR getTagInfo SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getTagInfo:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR getTagInfo : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		// Null whenever the helper finds nothing. existsTagInfo depends on that null to report
		// that a tag is absent.
		return result;
	}
	
	/**
	 * 指定のタグを削除します。
	 * @param tagId タグID
	 * @return エラーコード
	 */
	public TdErrorCode removeTag(String tagId) {
		TdErrorCode result = TdErrorCode.NoError;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			tdDao.beginTransaction();

			result = this.m_transactionManager.removeTag(tagId, tdDao);
			
			if (result == TdErrorCode.NoError) {
				tdDao.commit();
			}
		} catch (Exception ex) {
			TdUtils.rollbackQuietly(tdDao);
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR removeTag: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR removeTag SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR removeTag:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR removeTag : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * 指定のタグを更新します。
	 * @param bean タグ情報
	 * @return エラーコード
	 */
	public TdErrorCode updateTag(TdTagInfoBean bean) {
		TdErrorCode result = TdErrorCode.NoError;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			tdDao.beginTransaction();

			result = this.m_transactionManager.updateTag(bean, tdDao);
			
			if (result == TdErrorCode.NoError) {
				tdDao.commit();
			}
		} catch (Exception ex) {
			TdUtils.rollbackQuietly(tdDao);
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getTagInfo: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR updateTag SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getTagInfo:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR updateTag : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * すべてのタグを取得します。<br>
     * @return タグ情報のリスト
	 */
	public ArrayList<TdTagInfoBean> getTagInfoAll() {
		ArrayList<TdTagInfoBean> result = null;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			// The list comes straight from the helper. This method neither copies it nor replaces
			// a null with an empty list.
			result = this.m_transactionManager.getTagInfoAll(tdDao);
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getTagInfoAll: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR getTagInfoAll SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getTagInfoAll:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR getTagInfoAll : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * 現在のタグの数を取得します。
	 * @return タグの数
	 */
	public long getTagCount() {
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			// Returns from inside try, and finally still closes the DB before the count reaches
			// the caller. Because the catch block always throws, no return is needed after the
			// try.
			return this.m_transactionManager.getTagCount(tdDao);
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getTagCount: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR getTagCount SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getTagCount:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR getTagCount : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
	}

	/**
	 * タグオーダーを取得します。
	 * @return タグオーダー
	 */
	public TdTagOrderBean getTagOrder() {
		TdTagOrderBean result = null;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			// Plain read without a transaction. The bean that comes back can be edited and passed
			// to reOrderTag.
			result = this.m_transactionManager.getTagOrder(tdDao);
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getTagOrder: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR getTagOrder SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getTagOrder:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR getTagOrder : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * タグのオーダー順をセットします。<br>
     * @param tagOrderBean タグオーダー
     * @return エラーコード
     */
	public TdErrorCode reOrderTag(TdTagOrderBean tagOrderBean) {
		TdErrorCode result = TdErrorCode.NoError;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			tdDao.beginTransaction();

			// The helper writes the whole new order inside one transaction, so an exception
			// part-way through rolls back every row written before it.
			result = this.m_transactionManager.reOrderTag(tagOrderBean, tdDao);
			
			if (result == TdErrorCode.NoError) {
				tdDao.commit();
			}
		} catch (Exception ex) {
			TdUtils.rollbackQuietly(tdDao);
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR reOrderTag: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR reOrderTag SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR reOrderTag:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR reOrderTag : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}
	
	/**
	 * タグの存在チェック
	 * @param tagId タグID
	 * @return true = 存在する
	 */
	public boolean existsTagInfo(String tagId) {
		// Checks existence by fetching the full tag. A database failure therefore comes out as a
		// CmException from getTagInfo and not as false.
		return this.getTagInfo(tagId) != null;
	}

	/**
	 * DBに記録のある全てのタグ情報の中でアップデート日つきのもの
	 * @return タグ情報のリスト
	 */
	public ArrayList<TdTagInfoBean> getUpdatedTagInfoAll() {
		ArrayList<TdTagInfoBean> result = null;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			result = this.m_transactionManager.getUpdatedTagInfoAll(tdDao);
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll: SQL error.");
				// Unlike the CmException paths, this throws a plain RuntimeException with no cause
				// attached. Only the logged text is left to show what failed.
				throw new RuntimeException("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll: SQL error.");			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll:" + ex.getMessage());
			throw new RuntimeException("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll:" + ex.getMessage());
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * 削除済みタグ情報の取得。現状はアップデート日つきのタグ情報を返す
	 * @return タグ情報のリスト
	 */
	public ArrayList<TdTagInfoBean> getDeletedTagInfoAll() {
		ArrayList<TdTagInfoBean> result = null;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			// Calls the same helper method as getUpdatedTagInfoAll. Its log and exception texts
			// also name getUpdatedTagInfoAll, so failures from the two methods cannot be told
			// apart in the log.
			result = this.m_transactionManager.getUpdatedTagInfoAll(tdDao);
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll: SQL error.");
				throw new RuntimeException("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll: SQL error.");			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll:" + ex.getMessage());
			throw new RuntimeException("[TdTagInfoManager] :: ERROR getUpdatedTagInfoAll:" + ex.getMessage());
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}
	
	/**
	 * 同期用に指定のタグを削除します。<br>
	 * @param tagId タグID
	 * @return エラーコード
	 */
	public TdErrorCode removeTagForSync(String tagId) {
		TdErrorCode result = TdErrorCode.NoError;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			tdDao.beginTransaction();

			// Same open, transaction, commit and rollback sequence as removeTag, but it goes
			// through the helper's sync-specific removal.
			result = this.m_transactionManager.removeTagForSync(tagId, tdDao);
			
			if (result == TdErrorCode.NoError) {
				tdDao.commit();
			}
		} catch (Exception ex) {
			TdUtils.rollbackQuietly(tdDao);
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR removeTagForSync: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR removeTagForSync SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR removeTagForSync:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR removeTagForSync : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		return result;
	}

	/**
	 * 同期されてきたマスター側のオーダー情報とサブ端末側の情報をマージして保存
	 * @param master マスター側のオーダー情報
	 * @param sub サブ端末のオーダー情報
	 * @return エラーコード
	 */
	public TdErrorCode mergeTagOrderForSyncToMaster(TdTagOrderBean master, TdTagOrderBean sub) {
		TdErrorCode result = TdErrorCode.NoError;
		TdTaggedDriveDAO tdDao = null;
		try {
			tdDao = this.m_taggedDriveDAO;
			tdDao.openDB();
			tdDao.beginTransaction();
			
			// Both beans reach the helper inside a single transaction, so the merge and its save
			// either commit together on NoError or are rolled back together if an exception is
			// raised.
			result = this.m_transactionManager.mergeTagOrderForSyncToMaster(master, sub, tdDao);

			if (result == TdErrorCode.NoError) {
				tdDao.commit();
			}
			
		} catch (Exception ex) {
			TdUtils.rollbackQuietly(tdDao);
			if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManager] :: ERROR mergeTagOrderForSyncToMaster: SQL error.");
				throw new CmException("[TdTagInfoManager] :: ERROR mergeTagOrderForSyncToMaster SQLException.", ex);			
			}
			CmLog.error("[TdTagInfoManager] :: ERROR mergeTagOrderForSyncToMaster:" + ex.getMessage());
			throw new CmException("[TdTagInfoManager] :: ERROR mergeTagOrderForSyncToMaster : " + ex.getMessage(), ex);
		} finally {
			if (tdDao != null) tdDao.closeDBQuietly();
		}
		// As in the other write methods, a non-NoError code from the merge is returned without a
		// commit, so the caller has to check it.
		return result;
	}
}
