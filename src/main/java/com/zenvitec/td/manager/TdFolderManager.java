/*
 * Provides folder operations on a tagged-drive database: adding, looking up, listing subfolders
 * and documents, existence and leaf checks, sibling counts, tag names, the current folder and
 * subfolder reordering. Every public method takes the one shared DAO, opens it, passes it to the
 * transaction helper that does the folder logic, and closes it in a finally block. Writing methods
 * also begin a transaction and commit only when the helper returns NoError. On an exception they
 * roll back and rethrow. Reading methods either rethrow as CmException or log the error and return
 * a default value.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.util.ArrayList;

public class TdFolderManager {

	/**
	 * Eager singleton built when the class loads, so the private constructor's lookups of the DAO
	 * and the tagged-drive manager happen at that moment.
	 */
	private static TdFolderManager _instance = new TdFolderManager();

	/**
	 * One DAO reused by every call on this instance; each method opens it before delegating and
	 * closes it in finally, so no connection outlives a single call.
	 */
	private TdTaggedDriveDAO m_taggedDriveDAO;

	/**
	 * Holds the folder logic; each of its methods receives the already opened DAO as its last
	 * argument instead of opening its own.
	 */
	protected TdFolderManagerTransaction m_transactionManager;

	private TdFolderManager() {
		this.m_taggedDriveDAO = TdTaggedDriveDAO.getInstance();
		TdTaggedDriveManager taggedDriveMgr = TdTaggedDriveManager
				.getInstance();
		// The helper is given the lock manager owned by the tagged-drive manager, so folder
		// operations use the same lock manager as that manager.
		this.m_transactionManager = new TdFolderManagerTransaction(
				taggedDriveMgr.getTaggedDriveLockManager());
	}

	public static TdFolderManager getInstance() {
		return _instance;
	}

	/**
	 * Assigns neither field, so both references start null in an instance built through this
	 * constructor.
	 */
	protected TdFolderManager(String dbFilePath) {

	}

	/**
	 * Returns the helper's error code; any code other than NoError is returned without a commit,
	 * and the DAO is still closed in finally.
	 */
	public TdErrorCode addFolder(TdFolderInfoBean aBean) {
		TdErrorCode errCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			dao.beginTransaction();
			errCode = this.m_transactionManager.addFolder(aBean, dao);
			if (errCode == TdErrorCode.NoError) {
				dao.commit();
			}
		} catch (Exception e) {
			// Runs before logging and rethrowing so the transaction opened above is rolled back
			// whenever the helper or commit throws.
			TdUtils.rollbackQuietly(dao);
			// Messages starting with the DAO prefix are logged only as a generic SQL error without
			// their text; for example "TdTaggedDriveDAO::..." logs the fixed text, while any other
			// message or a null message is appended to the log line.
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR getFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR getFolder:"
						+ e.getMessage());
			}
			// No throws clause is declared, so CmException must be unchecked; the original
			// exception is kept as the cause for callers that catch it.
			throw new CmException(
					"[TdFolderManager] :: ERROR addFolder: SQL error.", e);
		} finally {
			// dao is assigned as the first statement in try, so it is null here only if the field
			// itself was null.
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return errCode;
	}

	/**
	 * Read only, with no transaction; the helper's result is returned as is, and any failure
	 * becomes a CmException rather than a null result.
	 */
	public TdFolderInfoBean getFolder(String absPath) {
		TdFolderInfoBean bean = null;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			bean = this.m_transactionManager.getFolder(absPath, dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR getFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR getFolder:"
						+ e.getMessage());
			}
			throw new CmException(
					"[TdFolderManager] :: ERROR getFolder: SQL error.", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return bean;
	}

	/**
	 * Unlike the other readers, this logs the raw message without checking for the DAO prefix,
	 * then rethrows.
	 */
	public ArrayList<TdFolderInfoBean> getSubFolder(String absPath) {

		ArrayList<TdFolderInfoBean> beans = null;
		TdTaggedDriveDAO dao = null;
		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			beans = this.m_transactionManager.getSubFolder(absPath, dao);
		} catch (Exception e) {
			CmLog.error("[TdFolderManager] :: ERROR getSubFolder: "
					+ e.getMessage());
			throw new CmException(
					"[TdFolderManager] :: ERROR getSubFolder", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return beans;
	}

	public ArrayList<String> getFolderDocumentList(String absPath) {
		ArrayList<String> array = null;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			array = this.m_transactionManager
					.getFolderDocumentList(absPath, dao);
		} catch (Exception e) {
			CmLog.error("[TdFolderManager] :: ERROR getFolderDocumentList: "
					+ e.getMessage());
			throw new CmException(
					"[TdFolderManager] :: ERROR getFolderDocumentList", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return array;
	}

	/**
	 * Collects documents from the whole folder tree under absPath, not just the direct contents;
	 * the walk itself is done by the helper over one open DAO.
	 */
	public ArrayList<String> getDocumentListInFolderTreeRecursive(String absPath) {
		ArrayList<String> array = null;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			array = this.m_transactionManager
					.getDocumentListInFolderTreeRecursive(absPath, dao);
		} catch (Exception e) {
			CmLog.error("[TdFolderManager] :: ERROR getDocumentListInFolderTreeRecursive: "
					+ e.getMessage());
			throw new CmException(
					"[TdFolderManager] :: ERROR getDocumentListInFolderTreeRecursive",
					e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return array;
	}

	/**
	 * Swallows every exception after logging it, so false means either that the folder was not
	 * found or that the lookup failed.
	 */
	public boolean existsFolder(String absPath) {
		boolean ret = false;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			ret = this.m_transactionManager.existsFolder(absPath, dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR existsFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR existsFolder:"
						+ e.getMessage());
			}
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return ret;
	}

	/**
	 * Same error handling as existsFolder: any exception is logged and false is returned, so a
	 * failed query looks like an absent document.
	 */
	public boolean existsDocumentInFolder(String docId, String absPath) {
		boolean ret = false;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			ret = this.m_transactionManager.existsDocumentInFolder(docId,
					absPath, dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR existsDocumentInFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR existsDocumentInFolder:"
						+ e.getMessage());
			}
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return ret;
	}

	/**
	 * Transactional like addFolder; the helper's code decides whether to commit, and an exception
	 * rolls back and is rethrown.
	 */
	public TdErrorCode removeLeafFolder(String absPath) {

		TdErrorCode errCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			dao.beginTransaction();
			errCode = this.m_transactionManager.removeLeafFolder(absPath, dao);
			if (errCode == TdErrorCode.NoError) {
				dao.commit();
			}
		} catch (Exception e) {
			TdUtils.rollbackQuietly(dao);
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR removeLeafFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR removeLeafFolder:"
						+ e.getMessage());
			}
			throw new CmException(
					"[TdFolderManager] :: ERROR removeLeafFolder.", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return errCode;
	}

	/**
	 * Returns false on any exception, so callers cannot tell a non-leaf folder from a failed
	 * check.
	 */
	public boolean isLeafFolder(String absPath) {
		boolean ret = false;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			ret = this.m_transactionManager.isLeafFolder(absPath, dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR isLeafFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR isLeafFolder:"
						+ e.getMessage());
			}
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return ret;
	}

	/**
	 * Returns 0 when the helper throws; the count is obtained through the helper method spelled
	 * getFolderSiblingCouunt.
	 */
	public long getFolderSiblingCount(String absPath) {
		long ret = 0;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			ret = this.m_transactionManager.getFolderSiblingCouunt(absPath, dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR getFolderSiblingCount: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR getFolderSiblingCount:"
						+ e.getMessage());
			}
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return ret;
	}

	/**
	 * Returns null when the helper throws, so callers must handle both a null list and an empty
	 * one.
	 */
	public ArrayList<Object> getAvailableTagNamesInFolder(String absPath) {
		ArrayList<Object> ret = null;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			ret = this.m_transactionManager.getAvailableTagNamesInFolder(absPath, dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR getAvailableTagNamesInFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR getAvailableTagNamesInFolder:"
						+ e.getMessage());
			}
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return ret;
	}

	/**
	 * Stores the current folder inside a transaction; it is committed only on NoError and rolled
	 * back when anything throws.
	 */
	public TdErrorCode setCurrentFolder(String absPath) {
		TdErrorCode errCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			dao.beginTransaction();
			errCode = this.m_transactionManager.setCurrentFolder(absPath, dao);
			if (errCode == TdErrorCode.NoError) {
				dao.commit();
			}
		} catch (Exception e) {
			TdUtils.rollbackQuietly(dao);
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR setCurrentFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR setCurrentFolder:"
						+ e.getMessage());
			}
			throw new CmException(
					"[TdFolderManager] :: ERROR setCurrentFolder: SQL error.", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return errCode;
	}

	/**
	 * Takes no path and reads the stored current folder; null is returned both when the helper
	 * returns null and when it throws.
	 */
	public String getCurrentFolder() {
		String ret = null;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			ret = this.m_transactionManager.getCurrentFolder(dao);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR getCurrentFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR getCurrentFolder:"
						+ e.getMessage());
			}
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return ret;
	}

	/**
	 * Transactional removal of the stored current folder, with the same commit-on-NoError and
	 * rollback-on-exception rule as the other writers.
	 */
	public TdErrorCode removeCurrentFolder() {

		TdErrorCode errCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			dao.beginTransaction();
			errCode = this.m_transactionManager.removeCurrentFolder(dao);
			if (errCode == TdErrorCode.NoError) {
				dao.commit();
			}
		} catch (Exception e) {
			TdUtils.rollbackQuietly(dao);
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR removeCurrentFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR removeCurrentFolder:"
						+ e.getMessage());
			}
			throw new CmException(
					"[TdFolderManager] :: ERROR removeCurrentFolder: SQL error.", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return errCode;
	}

	/**
	 * The bean carries the ordering to apply; all updates made by the helper share one
	 * transaction, so they are committed together only on NoError.
	 */
	public TdErrorCode reOrderSubFolder(TdFolderInfoBean aBean) {
		TdErrorCode errCode = TdErrorCode.NoError;
		TdTaggedDriveDAO dao = null;

		try {
			dao = this.m_taggedDriveDAO;
			dao.openDB();
			dao.beginTransaction();
			errCode = this.m_transactionManager.reOrderSubFolder(aBean, dao);
			if (errCode == TdErrorCode.NoError) {
				dao.commit();
			}
		} catch (Exception e) {
			TdUtils.rollbackQuietly(dao);
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdFolderManager] :: ERROR reOrderSubFolder: SQL error.");
			} else {
				CmLog.error("[TdFolderManager] :: ERROR reOrderSubFolder:"
						+ e.getMessage());
			}
			throw new CmException(
					"[TdFolderManager] :: ERROR reOrderSubFolder: SQL error.", e);
		} finally {
			if (dao != null) {
				dao.closeDBQuietly();
			}
		}
		return errCode;
	}
}
