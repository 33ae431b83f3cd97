/*
 * Runs the tagged drive's folder reads and writes against a DAO supplied by the caller. Every
 * write first asks isLocked, and while sync holds the write lock it returns WriteLockForSync
 * before the DAO is even checked. Every method then calls checkDao, normalizes paths with TdUtils
 * and sends any exception through toCmException. Reads use the DAO's search, then hasMoreNext/next
 * pattern, and each method reads one search to the end before starting another query. Copies and
 * reorders set update flags and a lastUpdate from formatDate, and getUpdatedFolderAll later
 * selects on those flags.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdConstants;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Folder operations run on a DAO the caller has already opened, and for writes already in a
 * transaction; commit and rollback are left to the caller. Refusals come back as TdErrorCode
 * values, DAO failures as CmException.
 */
public class TdFolderManagerTransaction {
	//================================================================================//
	// Members                                                                        //
	//================================================================================//
	private TdTaggedDriveLockManager	m_lockManager;

	//================================================================================//
	// Methods Constructor                                                            //
	//================================================================================//
	/**
	 * コンストラクタ
	 * TaggedDriveLockManagerのインスタンスをセットする。<br/>
	 * @param lockMgr		TaggedDriveLockManagerのインスタンス(nullの場合はロックを確認しない)
	 */
	public TdFolderManagerTransaction(TdTaggedDriveLockManager lockMgr) {
		m_lockManager = lockMgr;
	}

	//================================================================================//
	// Methods Folder API                                                             //
	//================================================================================//
	/**
	 * フォルダを追加する。<br/>
	 * The parent must exist, no tag may repeat on the path and the folder must be new. The tag
	 * itself need not be defined yet (sync adds the tags after the folders).
	 * @param bean				追加するフォルダ情報
	 * @param dao				TaggedDriveDAOインスタンス
	 * @return TdErrorCode		エラーコード
	 */
	public TdErrorCode addFolder(TdFolderInfoBean bean, TdTaggedDriveDAO dao) {
		// This check comes before checkDao, so while sync holds the write lock the method returns
		// WriteLockForSync even for a null or closed dao. The other write methods keep the same
		// order.
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("addFolder", dao);
		if ((bean == null) || (bean.absPath == null)) {
			CmLog.warn("bean.absPath is null.");
			return TdErrorCode.ParamError;
		}
		try {
			// The bean is updated in place: absPath becomes its normalized form and parentPath and
			// tagId are derived from it. These changes stay even when a later check refuses the
			// folder.
			String absPath = TdUtils.normalizeAbsPath(bean.absPath);
			bean.absPath = absPath;
			bean.parentPath = TdUtils.getParentPath(absPath);
			bean.tagId = TdUtils.getLastTagName(absPath);
			ArrayList<Object> tags = TdUtils.getTagNameList(absPath);
			// Each tag is checked for a valid name first, then for an earlier equal tag. For tags
			// [a, b, a], indexOf at i = 2 returns 0, so TagAlreadyExistsInParent is returned. For
			// [a, a, x] the duplicate at i = 1 is reported before x is ever checked.
			for (int i = 0; i < tags.size(); i++) {
				if (!TdUtils.isAvailableTagName((String)tags.get(i))) {
					return TdErrorCode.InvalidTagName;
				}
				// 1. パス上で同じタグは使えない
				if (tags.indexOf(tags.get(i)) != i) {
					return TdErrorCode.TagAlreadyExistsInParent;
				}
			}
			// 2. 親フォルダの存在チェック
			if ((bean.parentPath != null) && !dao.existsFolder(bean.parentPath)) {
				return TdErrorCode.ParentPathNotExist;
			}
			// 3. 同じフォルダの存在チェック
			if (dao.existsFolder(absPath)) {
				CmLog.warn("folder already exists. :" + absPath);
				return TdErrorCode.TagAlreadyExistsInSibling;
			}
			// A lastUpdate already on the bean is kept; only a missing one takes the current time.
			if (bean.lastUpdate == null) {
				bean.lastUpdate = now();
			}
			dao.addFolderCore(bean);
		} catch (Exception e) {
			// Failures from TdUtils are wrapped as well as those from the DAO, so callers only
			// ever see CmException.
			throw toCmException("addFolder", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * Returns null when absPath is not a folder. childrenOrder is filled from the folder's
	 * property record.
	 */
	public TdFolderInfoBean getFolder(String absPath, TdTaggedDriveDAO dao) {
		checkDao("getFolder", dao);
		TdFolderInfoBean bean = null;
		try {
			String path = TdUtils.normalizeAbsPath(absPath);
			// Only the first matching row is used. It is copied into a new map before
			// getChildrenOrder runs the property query on the same DAO.
			dao.searchFolderByAbsPath(path);
			if (dao.hasMoreNext()) {
				bean = TdUtils.folderInfoBeanFromMap(new HashMap<String, String>(dao.next()));
				bean.childrenOrder = getChildrenOrder(path, dao);
			}
		} catch (Exception e) {
			throw toCmException("getFolder", e);
		}
		return bean;
	}

	/**
	 * 直下のサブフォルダを取得する。<br/>
	 * Ordered by the parent's children order; folders missing from it come first. A null path is
	 * the top level, as the cabinet asks for it.
	 */
	public ArrayList<TdFolderInfoBean> getSubFolder(String absPath, TdTaggedDriveDAO dao) {
		checkDao("getSubFolder", dao);
		ArrayList<TdFolderInfoBean> resultList = new ArrayList<TdFolderInfoBean>();
		try {
			// A null path asks for the top level, by normalizing the bare separator.
			String path = TdUtils.normalizeAbsPath(absPath == null ? TdConstants.MMJTD_PATH_SEPARATOR : absPath);
			HashMap<Object, TdFolderInfoBean> beans = new HashMap<Object, TdFolderInfoBean>();
			ArrayList<Object> tagIds = new ArrayList<Object>();
			dao.searchFolderByParentPath(path);
			// All rows are read into the map before getChildrenOrder runs its own query.
			// mergedSortOrderList then sets the order, and each tag id is looked up again in the
			// map.
			while (dao.hasMoreNext()) {
				TdFolderInfoBean bean = TdUtils.folderInfoBeanFromMap(dao.next());
				beans.put(bean.tagId, bean);
				tagIds.add(bean.tagId);
			}
			for (Object tagId : TdUtils.mergedSortOrderList(tagIds, getChildrenOrder(path, dao))) {
				resultList.add(beans.get(tagId));
			}
		} catch (Exception e) {
			throw toCmException("getSubFolder", e);
		}
		return resultList;
	}

	/**
	 * フォルダ内のドキュメントIDを取得する。(サブフォルダ内のドキュメントは含まない)
	 */
	public ArrayList<String> getFolderDocumentList(String absPath, TdTaggedDriveDAO dao) {
		checkDao("getFolderDocumentList", dao);
		try {
			dao.searchFolderDocument(TdUtils.normalizeAbsPath(absPath));
			// readColumn skips rows whose DOCID is null, so the list can be shorter than the
			// number of rows.
			return readColumn("DOCID", dao);
		} catch (Exception e) {
			throw toCmException("getFolderDocumentList", e);
		}
	}

	/**
	 * フォルダとその全サブフォルダ内のドキュメントIDを取得する。
	 */
	public ArrayList<String> getDocumentListInFolderTreeRecursive(String absPath, TdTaggedDriveDAO dao) {
		checkDao("getDocumentListInFolderTreeRecursive", dao);
		try {
			dao.searchFolderDocumentRecursive(TdUtils.normalizeAbsPath(absPath));
			return readColumn("DOCID", dao);
		} catch (Exception e) {
			throw toCmException("getDocumentListInFolderTreeRecursive", e);
		}
	}

	public boolean existsFolder(String absPath, TdTaggedDriveDAO dao) {
		checkDao("existsFolder", dao);
		try {
			return dao.existsFolder(TdUtils.normalizeAbsPath(absPath));
		} catch (Exception e) {
			throw toCmException("existsFolder", e);
		}
	}

	public boolean existsDocumentInFolder(String docId, String absPath, TdTaggedDriveDAO dao) {
		checkDao("existsDocumentInFolder", dao);
		try {
			return dao.existsDocumentInFolder(docId, TdUtils.normalizeAbsPath(absPath));
		} catch (Exception e) {
			throw toCmException("existsDocumentInFolder", e);
		}
	}

	/**
	 * True when any folder is named by tagId.
	 */
	public boolean existsTagInFolderTree(String tagId, TdTaggedDriveDAO dao) {
		checkDao("existsTagInFolderTree", dao);
		try {
			// Matches on the tag name alone, across all folder definitions, with no path involved.
			return dao.existsTagNameInFolderDef(tagId);
		} catch (Exception e) {
			throw toCmException("existsTagInFolderTree", e);
		}
	}

	public boolean isLeafFolder(String absPath, TdTaggedDriveDAO dao) {
		checkDao("isLeafFolder", dao);
		try {
			// No existence check is made, so the answer rests only on hasChildFolder for the
			// normalized path.
			return !dao.hasChildFolder(TdUtils.normalizeAbsPath(absPath));
		} catch (Exception e) {
			throw toCmException("isLeafFolder", e);
		}
	}

	/**
	 * absPathと同一階層のフォルダ数(親フォルダの子フォルダ数)を返す。
	 */
	public long getFolderSiblingCouunt(String absPath, TdTaggedDriveDAO dao) {
		checkDao("getFolderSiblingCouunt", dao);
		try {
			// A path with no parent reports 0 without querying.
			String parentPath = TdUtils.getParentPath(TdUtils.normalizeAbsPath(absPath));
			if (parentPath == null) {
				return 0;
			}
			// Siblings are counted as the parent's NOT-condition records. copyInsertFolderTree
			// adds one of these for a new child, and removeFolderRecursive deletes them by parent
			// and tag.
			return dao.getFolderConditionNotCountByAbsPath(parentPath);
		} catch (Exception e) {
			throw toCmException("getFolderSiblingCouunt", e);
		}
	}

	/**
	 * Tags a new sub folder of absPath may use: none on its path and none of its children, in tag
	 * order with unordered tags first.
	 */
	public ArrayList<Object> getAvailableTagNamesInFolder(String absPath, TdTaggedDriveDAO dao) {
		checkDao("getAvailableTagNamesInFolder", dao);
		try {
			dao.searchAvailableTagNameInFolder(TdUtils.normalizeAbsPath(absPath));
			// The tag rows are read to the end before searchTagOrder starts the next query. Only
			// the first tag-order row is used; if there is none, the order stays null for
			// mergedSortOrderList.
			ArrayList<Object> tagNames = new ArrayList<Object>(readColumn(TdConstants.COL_TAGNAME, dao));
			ArrayList<Object> tagOrder = null;
			dao.searchTagOrder();
			if (dao.hasMoreNext()) {
				tagOrder = TdUtils.getTagNameList(dao.next().get(TdConstants.COL_TAGORDER));
			}
			return TdUtils.mergedSortOrderList(tagNames, tagOrder);
		} catch (Exception e) {
			throw toCmException("getAvailableTagNamesInFolder", e);
		}
	}

	/**
	 * 葉フォルダを削除する。(削除履歴に残す)
	 */
	public TdErrorCode removeLeafFolder(String absPath, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("removeLeafFolder", dao);
		if (absPath == null) {
			return TdErrorCode.ParamError;
		}
		try {
			String path = TdUtils.normalizeAbsPath(absPath);
			// The root is refused as not a leaf here, while removeFolderRecursive refuses it as
			// ParamError.
			if (TdConstants.MMJTD_FOLDER_ROOT.equals(path)) {
				return TdErrorCode.NotLeafFolderError;
			}
			// Existence is tested before the child check, so a missing folder reports
			// FolderNotExist rather than passing as a leaf.
			if (!dao.existsFolder(path)) {
				return TdErrorCode.FolderNotExist;
			}
			if (dao.hasChildFolder(path)) {
				return TdErrorCode.NotLeafFolderError;
			}
			dao.removeLeafFolder(path, true);
		} catch (Exception e) {
			throw toCmException("removeLeafFolder", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * フォルダをサブフォルダごと削除する。(削除履歴に残す)<br/>
	 * Documents keep their tags.
	 */
	public TdErrorCode removeFolderRecursive(String absPath, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("removeFolderRecursive", dao);
		if (absPath == null) {
			return TdErrorCode.ParamError;
		}
		try {
			String path = TdUtils.normalizeAbsPath(absPath);
			if (TdConstants.MMJTD_FOLDER_ROOT.equals(path)) {
				return TdErrorCode.ParamError;
			}
			if (!dao.existsFolder(path)) {
				return TdErrorCode.FolderNotExist;
			}
			String parentPath = TdUtils.getParentPath(path);
			String tagId = TdUtils.getLastTagName(path);
			// One timestamp string is made up front and used for the parent's order update.
			String lastUpdate = formatDate(now());

			// The parent's children order is edited only when the parent has a property record;
			// without one there is no order to drop tagId from.
			if (dao.getFolderProperty(parentPath) != null) {
				dao.removeFolderFromFolderOrder(parentPath, tagId, true, lastUpdate);
			}
			// The history copy must run before the deletes below. Otherwise no rows would be left
			// to copy into the deleted-folder records that getDeletedFolderAll reads.
			dao.copyInsertDeletedFolderFromFolderDefByLikeAbsPath(path, path);
			// These LikeAbsPath deletes cover path and its subfolders across the definition,
			// property and both condition tables.
			dao.removeFolderByLikeAbsPath(path);
			dao.removeFolderPropertyByLikeAbsPath(path);
			dao.removeFolderConditionAndByLikeAbsPath(path);
			dao.removeFolderConditionNotByLikeAbsPath(path);
			// The folder's own NOT condition is keyed by its parent and tag rather than by its
			// path, so it needs this separate delete.
			dao.removeFolderConditionNotByAbsPathAndTagName(parentPath, tagId);
		} catch (Exception e) {
			throw toCmException("removeFolderRecursive", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * fromAbsPathのフォルダツリーをtoParentPathの下にコピーする。<br/>
	 * @param order		コピー後のtoParentPathの子フォルダの並び順(nullの場合はコピーしたフォルダを先頭にする)
	 */
	public TdErrorCode copyInsertFolderTree(String fromAbsPath, String toParentPath, ArrayList<Object> order, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("copyInsertFolderTree", dao);
		if ((fromAbsPath == null) || (toParentPath == null)) {
			return TdErrorCode.ParamError;
		}
		try {
			String fromPath = TdUtils.normalizeAbsPath(fromAbsPath);
			String toParent = TdUtils.normalizeAbsPath(toParentPath);
			if (TdConstants.MMJTD_FOLDER_ROOT.equals(fromPath)) {
				return TdErrorCode.CopyFolderPathIsInvalid;
			}
			if (!dao.existsFolder(fromPath)) {
				return TdErrorCode.FolderNotExist;
			}
			if (!dao.existsFolder(toParent)) {
				return TdErrorCode.ParentPathNotExist;
			}
			// Without this check the copy would target fromPath itself and fail later as
			// TagAlreadyExistsInSibling; here it gets its own code.
			if (toParent.equals(TdUtils.getParentPath(fromPath))) {
				return TdErrorCode.CopyFolderIsSameDestination;
			}
			// 自分自身または配下へのコピーは不可
			if (toParent.startsWith(fromPath)) {
				return TdErrorCode.CopyFolderPathIsInvalid;
			}
			// コピーするツリーのタグがコピー先のパス上にあってはならない
			ArrayList<Object> toParentTags = TdUtils.getTagNameList(toParent);
			ArrayList<Object> treeTags = new ArrayList<Object>();
			// Every folder is scanned, and each one whose stored path starts with fromPath adds
			// its tag. This gives the tags of the whole copied subtree, fromPath's own tag
			// included.
			dao.searchFolderAll();
			while (dao.hasMoreNext()) {
				HashMap<String, String> record = dao.next();
				String path = record.get(TdConstants.COL_ABSPATH);
				if ((path != null) && path.startsWith(fromPath)) {
					treeTags.add(record.get(TdConstants.COL_TAGNAME));
				}
			}
			// A shared tag would repeat a tag on some copied path, which is the rule addFolder
			// enforces with TagAlreadyExistsInParent.
			for (Object tag : treeTags) {
				if (toParentTags.contains(tag)) {
					return TdErrorCode.TagAlreadyExistsInParent;
				}
			}
			String tagId = TdUtils.getLastTagName(fromPath);
			// The copy keeps the source's last tag: its path is toParent followed by that tag and
			// the separator.
			String toPath = toParent + tagId + TdConstants.MMJTD_PATH_SEPARATOR;
			if (dao.existsFolder(toPath)) {
				return TdErrorCode.TagAlreadyExistsInSibling;
			}

			Date lastUpdate = now();
			TdFolderInfoBean source = TdFolderInfoBean.beanWithAbsPath(fromPath);
			TdFolderInfoBean destination = TdFolderInfoBean.beanWithAbsPath(toPath);
			// The destination and its new parent both get the update flag and one shared
			// timestamp, which makes them appear in getUpdatedFolderAll.
			destination.updateFlg = true;
			destination.lastUpdate = lastUpdate;
			TdFolderInfoBean destinationParent = TdFolderInfoBean.beanWithAbsPath(toParent);
			destinationParent.updateFlg = true;
			destinationParent.lastUpdate = lastUpdate;

			HashMap<String, String> sourceMap = TdUtils.mapFromFolderInfoForFolderDef(source);
			HashMap<String, String> destinationMap = TdUtils.mapFromFolderInfoForFolderDef(destination);
			// The subtree's definitions, properties, and AND and NOT conditions are copied first.
			// Then the destination's own NOT condition in its new parent is added. Finally,
			// deleted-history rows under toPath are cleared, so getDeletedFolderAll stops
			// returning a folder that exists again.
			dao.copyInsertFolderTree(sourceMap, TdUtils.mapFromFolderInfoForFolderDef(destinationParent), toPath);
			dao.copyInsertFolderPropertyTree(sourceMap, destinationMap);
			dao.copyInsertFolderConditionAndByLikeAbsPath(sourceMap, destinationMap);
			dao.copyInsertFolderConditionNotByLikeAbsPath(sourceMap, destinationMap);
			dao.addFolderConditionNot(TdUtils.mapFromFolderInfoForConditionNot(destination));
			dao.removeDeletedFolderByLikeAbsPath(toPath);

			// コピー先の親フォルダの並び順を更新する
			ArrayList<Object> childrenOrder;
			// Both branches copy the list, so neither the caller's order nor the stored one is
			// changed in place. With order null and stored [x, y], the result is [tag, x, y]. An
			// order of [x, tag, y] is kept as is, and [x, y] becomes [tag, x, y].
			if (order != null) {
				childrenOrder = new ArrayList<Object>(order);
			} else {
				ArrayList<Object> current = getChildrenOrder(toParent, dao);
				childrenOrder = (current != null) ? new ArrayList<Object>(current) : new ArrayList<Object>();
			}
			if (!childrenOrder.contains(tagId)) {
				childrenOrder.add(0, tagId);
			}
			destinationParent.childrenOrder = childrenOrder;
			HashMap<String, String> parentProperty = TdUtils.mapFromFolderInfoForFolderProperty(destinationParent);
			dao.setFolderProperty(parentProperty);
			// The parent's update flag uses the lastUpdate string from the property map, so both
			// records carry the same formatted time.
			dao.setFolderUpdateFlg(toParent, parentProperty.get(TdConstants.COL_LASTUPDATE));
		} catch (Exception e) {
			throw toCmException("copyInsertFolderTree", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * サブフォルダの並び順(bean.childrenOrder)を更新する。
	 */
	public TdErrorCode reOrderSubFolder(TdFolderInfoBean bean, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("reOrderSubFolder", dao);
		// A bean without childrenOrder is refused, because that order is the whole content of this
		// update.
		if ((bean == null) || (bean.absPath == null) || (bean.childrenOrder == null)) {
			CmLog.error("bean.childrenOrder is null.");
			return TdErrorCode.ParamError;
		}
		try {
			String path = TdUtils.normalizeAbsPath(bean.absPath);
			if (!dao.existsFolder(path)) {
				return TdErrorCode.FolderNotExist;
			}
			// The property map takes its lastUpdate from the bean, so a missing one is set to now
			// first.
			if (bean.lastUpdate == null) {
				bean.lastUpdate = now();
			}
			HashMap<String, String> property = TdUtils.mapFromFolderInfoForFolderProperty(bean);
			dao.setFolderProperty(property);
			// Without updateFlg the new order is stored but the folder is not flagged, so
			// getUpdatedFolderAll will not return it.
			if (bean.updateFlg) {
				dao.setFolderUpdateFlg(path, property.get(TdConstants.COL_LASTUPDATE));
			}
		} catch (Exception e) {
			throw toCmException("reOrderSubFolder", e);
		}
		return TdErrorCode.NoError;
	}

	//================================================================================//
	// Methods Current Folder                                                         //
	//================================================================================//
	public TdErrorCode setCurrentFolder(String absPath, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("setCurrentFolder", dao);
		if (absPath == null) {
			return TdErrorCode.ParamError;
		}
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			// The path is stored as given, neither normalized nor checked for existence, under the
			// current-folder master code with a formatted timestamp.
			data.put(TdConstants.COL_CODE, Integer.toString(TdConstants.MMJTD_MASTER_CODE_CURRENT_FOLDER));
			data.put(TdConstants.COL_VALUE, absPath);
			data.put(TdConstants.COL_LASTUPDATE, formatDate(now()));
			dao.updateTaggedDriveMaster(data);
		} catch (Exception e) {
			throw toCmException("setCurrentFolder", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * Returns null when no current folder is set.
	 */
	public String getCurrentFolder(TdTaggedDriveDAO dao) {
		checkDao("getCurrentFolder", dao);
		try {
			HashMap<String, String> data = dao.getTaggedDriveMaster(TdConstants.MMJTD_MASTER_CODE_CURRENT_FOLDER);
			// A missing master row gives null, and so does a row without a value.
			return (data != null) ? data.get(TdConstants.COL_VALUE) : null;
		} catch (Exception e) {
			throw toCmException("getCurrentFolder", e);
		}
	}

	public TdErrorCode removeCurrentFolder(TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("removeCurrentFolder", dao);
		try {
			dao.deleteTaggedDriveMaster(TdConstants.MMJTD_MASTER_CODE_CURRENT_FOLDER);
		} catch (Exception e) {
			throw toCmException("removeCurrentFolder", e);
		}
		return TdErrorCode.NoError;
	}

	//================================================================================//
	// Methods Importer                                                               //
	//================================================================================//
	/**
	 * FOLDERDEFのレコードを追加する。<br/>
	 * The export has no condition tables, so each folder's AND conditions (the tags of its path)
	 * and its NOT condition in the parent are rebuilt here; records may come in any order.
	 */
	public TdErrorCode addFoldersForImporter(JSONArray beans, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("addFoldersForImporter", dao);
		try {
			// Records are added one by one. A bad record returns ParamError mid-loop and leaves
			// the earlier ones written, for the caller's rollback to undo.
			for (int i = 0; i < beans.length(); i++) {
				JSONObject record = beans.getJSONObject(i);
				TdFolderInfoBean bean = TdUtils.folderInfoBeanFromJSONObject(record);
				if (bean == null) {
					CmLog.warn("json pars error.");
					return TdErrorCode.ParamError;
				}
				// JSON null stays null rather than becoming the text "null"
				if (record.isNull(TdConstants.COL_LASTSYNCEDREVISION)) {
					bean.lastSyncedRevision = null;
				}
				// JSON numbers are read as double and truncated to long, so 3.0 gives 3. A null
				// folder order gets the bean's initial value.
				bean.folderOrder = record.isNull(TdConstants.COL_FOLDERORDER)
						? TdFolderInfoBean.ORDER_INITIAL_VALUE : (long)record.getDouble(TdConstants.COL_FOLDERORDER);
				HashMap<String, String> folderDef = TdUtils.mapFromFolderInfoForFolderDef(bean);
				dao.addFolder(folderDef);

				String absPath = folderDef.get(TdConstants.COL_ABSPATH);
				// Each tag on the path gets one AND row, and every row shares the folder's update
				// flag and lastUpdate. For example, a path of tags a then b yields one row for a
				// and one for b.
				for (Object tag : TdUtils.getTagNameList(absPath)) {
					HashMap<String, String> conditionAnd = new HashMap<String, String>();
					conditionAnd.put(TdConstants.COL_ABSPATH, absPath);
					conditionAnd.put(TdConstants.COL_TAGNAME, (String)tag);
					conditionAnd.put(TdConstants.COL_UPDATEFLG, folderDef.get(TdConstants.COL_UPDATEFLG));
					conditionAnd.put(TdConstants.COL_LASTUPDATE, folderDef.get(TdConstants.COL_LASTUPDATE));
					dao.addFolderConditionAnd(conditionAnd);
				}
				HashMap<String, String> conditionNot = TdUtils.mapFromFolderInfoForConditionNot(bean);
				if (conditionNot != null) {
					dao.addFolderConditionNot(conditionNot);
				}
			}
		} catch (Exception e) {
			throw toCmException("addFoldersForImporter", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * FOLDERPROPERTYのレコードを追加する。
	 */
	public TdErrorCode addFolderPropertiesForImporter(JSONArray beans, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("addFolderPropertiesForImporter", dao);
		try {
			for (int i = 0; i < beans.length(); i++) {
				JSONObject record = beans.getJSONObject(i);
				HashMap<String, String> property = new HashMap<String, String>();
				property.put(TdConstants.COL_ABSPATH, TdUtils.normalizeAbsPath(record.getString(TdConstants.COL_ABSPATH)));
				if (!record.isNull(TdConstants.COL_CHILDRENORDER)) {
					property.put(TdConstants.COL_CHILDRENORDER, record.getString(TdConstants.COL_CHILDRENORDER));
				}
				// The flag is true only for a present value that truncates to 1. So 1.0 gives
				// true, while 0, 2 or null give false.
				boolean updateFlg = !record.isNull(TdConstants.COL_UPDATEFLG)
						&& ((int)record.getDouble(TdConstants.COL_UPDATEFLG) == 1);
				property.put(TdConstants.COL_UPDATEFLG, updateFlg ? TdConstants.UPDATEFLG_TRUE : TdConstants.UPDATEFLG_FALSE);
				// lastUpdate is required: a missing key makes getDouble throw, and that is
				// wrapped. The number becomes a Date and then the formatDate string, the same form
				// the other writes store.
				property.put(TdConstants.COL_LASTUPDATE,
						formatDate(DmUtils.dateFromNumber(record.getDouble(TdConstants.COL_LASTUPDATE))));
				dao.setFolderProperty(property);
			}
		} catch (Exception e) {
			throw toCmException("addFolderPropertiesForImporter", e);
		}
		return TdErrorCode.NoError;
	}

	//================================================================================//
	// Methods SyncTime                                                               //
	//================================================================================//
	public ArrayList<TdFolderInfoBean> getDeletedFolderAll(TdTaggedDriveDAO dao) {
		checkDao("getDeletedFolderAll", dao);
		ArrayList<TdFolderInfoBean> resultList = new ArrayList<TdFolderInfoBean>();
		try {
			dao.searchDeletedFolderAll();
			while (dao.hasMoreNext()) {
				resultList.add(TdUtils.folderInfoBeanFromMap(dao.next()));
			}
		} catch (Exception e) {
			throw toCmException("getDeletedFolderAll", e);
		}
		return resultList;
	}

	/**
	 * Folders whose update flag is set, parents first, with their children order.
	 */
	public ArrayList<TdFolderInfoBean> getUpdatedFolderAll(TdTaggedDriveDAO dao) {
		checkDao("getUpdatedFolderAll", dao);
		ArrayList<TdFolderInfoBean> resultList = new ArrayList<TdFolderInfoBean>();
		try {
			dao.searchFolderByUpdateFlg(true);
			while (dao.hasMoreNext()) {
				resultList.add(TdUtils.folderInfoBeanFromMap(dao.next()));
			}
			// All rows are read before any property lookup, so each folder's children-order query
			// starts only after the search has been read to the end.
			for (TdFolderInfoBean bean : resultList) {
				bean.childrenOrder = getChildrenOrder(bean.absPath, dao);
			}
		} catch (Exception e) {
			throw toCmException("getUpdatedFolderAll", e);
		}
		return resultList;
	}

	/**
	 * Overwrites the folder's definition (and its children order when the bean has one) with the
	 * synced bean.
	 */
	public TdErrorCode updateFolderForSync(TdFolderInfoBean bean, TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("updateFolderForSync", dao);
		if ((bean == null) || (bean.absPath == null)) {
			return TdErrorCode.ParamError;
		}
		try {
			String path = TdUtils.normalizeAbsPath(bean.absPath);
			if (!dao.existsFolder(path)) {
				return TdErrorCode.FolderNotExist;
			}
			dao.updateFolder(path, TdUtils.mapFromFolderInfoForFolderDef(bean));
			// A null childrenOrder leaves the property record as it is, while the definition is
			// still overwritten.
			if (bean.childrenOrder != null) {
				dao.setFolderProperty(TdUtils.mapFromFolderInfoForFolderProperty(bean));
			}
		} catch (Exception e) {
			throw toCmException("updateFolderForSync", e);
		}
		return TdErrorCode.NoError;
	}

	/**
	 * Marks every folder record as not synced and drops the deleted-folder history.
	 */
	public TdErrorCode resetSyncDataForFolderInfo(TdTaggedDriveDAO dao) {
		if (isLocked()) {
			return TdErrorCode.WriteLockForSync;
		}
		checkDao("resetSyncDataForFolderInfo", dao);
		try {
			dao.resetSyncDataForFolderDef();
			dao.resetSyncDataForFolderProperty();
			dao.resetSyncDataForFolderConditionAnd();
			dao.resetSyncDataForFolderConditionNot();
			dao.resetSyncDataForDeletedFolderDef();
		} catch (Exception e) {
			throw toCmException("resetSyncDataForFolderInfo", e);
		}
		return TdErrorCode.NoError;
	}

	//================================================================================//
	// Private                                                                        //
	//================================================================================//
	private boolean isLocked() {
		// A null lock manager means writes are never refused for sync.
		return (m_lockManager != null) && m_lockManager.isLockedTaggedDriveForWrite();
	}

	private static void checkDao(String method, TdTaggedDriveDAO dao) {
		// This throws instead of returning an error code. The methods declare no throws, so
		// CmException is an unchecked exception.
		if ((dao == null) || !dao.isOpenDB()) {
			throw new CmException("[TdFolderManagerTransaction] :: " + method + " ERROR dao is invalid");
		}
	}

	/**
	 * DAO errors (message prefixed "TdTaggedDriveDAO::") are logged as SQL errors, others with
	 * their message; both come back wrapped.
	 */
	private static CmException toCmException(String method, Exception e) {
		String message = e.getMessage();
		// The prefix test picks out DAO failures, whose message is left out of the new one. Other
		// messages are copied in, and a null message shows as the text null.
		if ((message != null) && message.startsWith(TdConstants.EX_MESSAGE_PREFIX)) {
			CmLog.error("[TdFolderManagerTransaction] :: ERROR " + method + ": SQL error.");
			return new CmException("[TdFolderManagerTransaction] :: ERROR " + method + " SQLException.", e);
		}
		CmLog.error("[TdFolderManagerTransaction] :: ERROR " + method + ":" + message);
		return new CmException("[TdFolderManagerTransaction] :: ERROR " + method + " : " + message, e);
	}

	/** The children order of absPath's property record, or null. */
	private static ArrayList<Object> getChildrenOrder(String absPath, TdTaggedDriveDAO dao) {
		HashMap<String, String> property = dao.getFolderProperty(absPath);
		// Returns null when absPath has no property record; otherwise the stored children order is
		// parsed by getTagNameList.
		return (property != null) ? TdUtils.getTagNameList(property.get(TdConstants.COL_CHILDRENORDER)) : null;
	}

	/** One column of every row of the last search. */
	private static ArrayList<String> readColumn(String column, TdTaggedDriveDAO dao) {
		ArrayList<String> values = new ArrayList<String>();
		while (dao.hasMoreNext()) {
			// Rows lacking the column are skipped rather than adding null.
			String value = dao.next().get(column);
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	private static Date now() {
		// The current time is built from its numeric form, the same form that formatDate writes.
		return DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());
	}

	private static String formatDate(Date date) {
		// The pattern prints at most three fraction digits and drops trailing zeros, so 7.0 prints
		// as 7.
		DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
		return df.format(DmUtils.dateAsNumber(date));
	}
}
