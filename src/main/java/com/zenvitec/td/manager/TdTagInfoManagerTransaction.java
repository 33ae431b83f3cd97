/*
 * Runs tag definition and tag order reads and writes against a tag drive DAO passed in by the
 * caller, converting the DAO's string maps to beans and back through TdUtils. Each write method
 * first asks the shared lock manager whether the drive is write-locked for sync, and if so returns
 * WriteLockForSync without touching the DAO. The tag order is one stored row holding a list of tag
 * ids. Creating a tag puts its id at the front of that list, and readers use each id's list
 * position as the tag's order value. DAO failures are caught and rethrown as CmException. Those
 * whose message carries the DAO prefix are logged as SQL errors, and the sync-side methods reuse
 * setTagOrder to reconcile and store an order.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TdTagInfoManagerTransaction {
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
	 * @param lockMgr		TaggedDriveLockManagerのインスタンス
	 */
	public TdTagInfoManagerTransaction(TdTaggedDriveLockManager lockMgr) {
		// The manager may be null, because every write method tests for null before asking about
		// the lock and then proceeds with no lock check at all.
		m_lockManager = lockMgr;
	}
	
	//================================================================================//
	// Methods Tag Info API                                                           //
	//================================================================================//
	public boolean existsTagInfo(String tagId, TdTaggedDriveDAO dao) {
		// A null or closed DAO throws instead of answering false, so false here only ever comes
		// from the DAO itself; createTagInfo and updateTag rely on that.
		boolean isExists = false;
		if ((dao != null) && (dao.isOpenDB())) {
			try {
				isExists = dao.existsTagInfo(tagId);
			} catch (Exception e) {
				// Messages starting with the DAO prefix are logged as SQL errors. Every other
				// exception, one with a null message too, is wrapped with its own message.
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR existsTagInfo: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR existsTagInfo SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR existsTagInfo:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR existsTagInfo : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: existsTagInfo ERROR dao is invalid");
		}
		return isExists;
	}
	
	public TdTagOrderBean getTagOrder(TdTaggedDriveDAO dao) {
		// Stays null when the order search yields no row. Callers treat null as "no order row
		// stored" and then insert rather than update.
		TdTagOrderBean bean = null;
		
		if ((dao != null) && (dao.isOpenDB())) {
			try {
				dao.searchTagOrder();
				// Only the first row of the search is read; any further rows are left unconsumed.
				if (dao.hasMoreNext()) {
					HashMap<String, String> map = dao.next();
					bean = TdUtils.tagOrderBeanFromFromMap(map);
				}
				
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagOrder: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR getTagOrder SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagOrder:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR getTagOrder : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: getTagOrder ERROR dao is invalid");
		}
		return bean;
	}
	public TdErrorCode createTagInfo(TdTagInfoBean bean, TdTaggedDriveDAO dao) {
		// Validation runs before any write. A null bean or empty tagId gives InvalidTagName, an
		// unusable name gives InvalidTagName, color -1 gives ParamError, and an existing id gives
		// TagAlreadyExists; only a new, valid tag reaches the DAO writes.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		// 1. nameのチェック
		if ((bean != null) && (bean.tagId != null) && (bean.tagId.length() != 0)) {
			// A null name is rejected here before isAvailableTagName is called, so that check
			// never sees null from this path.
			if ((bean.name == null) || (!TdUtils.isAvailableTagName(bean.name))) {
				err = TdErrorCode.InvalidTagName;
			} else if (bean.color == -1) {
				CmLog.info("bean.color is invalid.");
				err = TdErrorCode.ParamError;
			} else {
				// 2. tagIdでTagDefを検索
				if (existsTagInfo(bean.tagId, dao)) {
					CmLog.warn("tag is already exists. :" + bean.tagId);
					err = TdErrorCode.TagAlreadyExists;
				} else {
				
					// 3. TagInfo作成処理
					if (bean.lastUpdate == null) {
						// A missing timestamp becomes the current time, and a newly built order
						// row below copies this same value.
						bean.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());
					}
					// With no stored order row a fresh bean is built and tagOrderExists turns
					// false, so the later write uses addTagOrder instead of updateTagOrder.
					boolean tagOrderExists = true;
					TdTagOrderBean tagOrderBean = getTagOrder(dao);
					if (tagOrderBean == null) {
						tagOrderBean = new TdTagOrderBean();
						tagOrderBean.lastUpdate = bean.lastUpdate;
						tagOrderExists = false;
					}
					// A stored row with no list, or a fresh bean, starts a new list holding only
					// the new id.
					if (tagOrderBean.tagOrder == null) {
						tagOrderBean.tagOrder = new ArrayList<Object>();
						tagOrderBean.tagOrder.add(bean.tagId);
					} else {
						// The new id goes to index 0 of a copy, so the newest tag comes first. For
						// example, with stored order [b, c], creating a gives [a, b, c], and b's
						// order value moves from 0 to 1.
						ArrayList<Object> updateTagOrder = new ArrayList<Object>(tagOrderBean.tagOrder);
						updateTagOrder.add(0, bean.tagId);
						tagOrderBean.tagOrder = updateTagOrder;
					}
					// The order row's update flag mirrors the tag's. Its lastUpdate advances only
					// when that flag is set, so for an existing row a false flag keeps the stored
					// timestamp.
					boolean updateFlg = bean.updateFlg;
					tagOrderBean.updateFlg = updateFlg;
					if (updateFlg) {
						tagOrderBean.lastUpdate = bean.lastUpdate;
					}
					
					try {
						if ((dao != null) && dao.isOpenDB()) {
							HashMap<String, String> dataMap = TdUtils.mapFromTagInfo(bean);
							// The tag row is written first, then the order row in the same try.
							// Any failure in these steps is rethrown as CmException instead of
							// being returned as an error code.
							dao.addTag(dataMap);
							HashMap<String, String> tagOrderDataMap = TdUtils.mapFromTagOrder(tagOrderBean);
							if (tagOrderExists) {
								dao.updateTagOrder(tagOrderDataMap);
							} else {
								dao.addTagOrder(tagOrderDataMap);
							}
							// A deleted-tag record with the same id is removed, so a recreated id
							// is not held as both live and deleted.
							if (dao.existsDeletedTag(bean.tagId)) {
								dao.removeDeletedTag(bean.tagId);
							}
						} else {
							// This CmException is caught by the block below and wrapped again, so
							// its message appears after the createTagInfo error prefix.
							throw new CmException("[TdTagInfoManagerTransaction] :: createTagInfo ERROR dao is invalid.");
						}
					} catch (Exception e) {
						
						if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
							CmLog.error("[TdTagInfoManagerTransaction] :: ERROR createTagInfo: SQL error.");
							throw new CmException(
									"[TdTagInfoManagerTransaction] :: ERROR createTagInfo SQLException.", e);
						}
						CmLog.error("[TdTagInfoManagerTransaction] :: ERROR createTagInfo:"
								+ e.getMessage());
						throw new CmException(
								"[TdTagInfoManagerTransaction] :: ERROR createTagInfo : " + e.getMessage(), e);
					}
					// NoError is reached only after every DAO write above has returned normally.
					err = TdErrorCode.NoError;
				}
			}
		} else {
			// A null bean also lands here, so it is reported as InvalidTagName, not ParamError.
			CmLog.warn("bean.tagId is invalid.");
			err = TdErrorCode.InvalidTagName;
		}
		return err;
	}
	
	public TdTagInfoBean getTagInfo(String tagId, TdTaggedDriveDAO dao) {
		// Stays null when the DAO has no row for tagId. Otherwise order is filled from the tag
		// order list, or -1 when the id is not listed.
		TdTagInfoBean bean = null;
		
		if ((dao != null) && (dao.isOpenDB())) {
			try {
				HashMap<String, String> result = dao.getTagInfo(tagId);
				if (result != null) {
					bean = TdUtils.tagInfoBeanFromMap(result);
					// This starts a separate order search on the same DAO after getTagInfo has
					// already returned its map. Unlike getTagInfoAll, which gives unlisted tags 0,
					// this path yields -1.
					long order = getIndexOfTagOrder(tagId, dao);
					bean.order = order;
				}
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagInfo: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR getTagInfo SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagInfo:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR getTagInfo : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: getTagInfo ERROR dao is invalid");
		}
		return bean;
	}
	
	/**
	 * Returns the position of tagId in the stored tag order, or -1 when it is not listed. When no
	 * order row or no list is stored, the tag is treated as unlisted.
	 */
	private long getIndexOfTagOrder(String tagId, TdTaggedDriveDAO dao) {
		TdTagOrderBean bean = getTagOrder(dao);
		if ((bean == null) || (bean.tagOrder == null)) {
			return -1;
		}
		ArrayList<Object> tagOrder = bean.tagOrder;
		// indexOf compares with equals and returns the first match. With order [x, y, z], tagId y
		// gives 1.
		return tagOrder.indexOf(tagId);
	}
	
	/**
	 * タグを削除する。<br/>
	 * @param String			tagId	       削除するタグのID
	 * @param TdTaggedDriveDAO	dao			   TaggedDriveDAOインスタンス
	 * @return TdErrorCode	 	err            エラーコード
	 */
	public TdErrorCode removeTag(String tagId, TdTaggedDriveDAO dao) {
		// The DAO check sits inside the try, so an invalid DAO comes out as a wrapped CmException
		// carrying both messages.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		try {
			if ((dao != null) && dao.isOpenDB()) {
				// Passes true where removeTagForSync passes false to the same DAO call; what the
				// flag changes is decided by the DAO.
				dao.removeTag(tagId, true);
			} else {
				throw new CmException("[TdTagInfoManagerTransaction] :: removeTag ERROR dao is invalid.");
			}
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR removeTag: SQL error.");
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR removeTag SQLException.", e);
			}
			CmLog.error("[TdTagInfoManagerTransaction] :: ERROR removeTag:"
					+ e.getMessage());
			throw new CmException(
					"[TdTagInfoManagerTransaction] :: ERROR removeTag : " + e.getMessage(), e);
		}
		err = TdErrorCode.NoError;
		return err;
	}
	
	/**
	 * タグのプロパティを更新する。<br/>
	 * @param TdTagInfoBean		bean		 更新対象のタグ情報
	 * @param TdTaggedDriveDAO	dao			 TaggedDriveDAOインスタンス
	 * @return TdErrorCode		err			 エラーコード
	 */
	public TdErrorCode updateTag(TdTagInfoBean bean, TdTaggedDriveDAO dao) {
		// Unlike createTagInfo, a null name is not rejected first; it is passed directly to
		// isAvailableTagName.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		// 1. tagIdとnameのチェック
		if ((bean == null) || (bean.tagId == null)) {
			// A null bean and a null tagId both give ParamError; an empty tagId is not rejected at
			// this point.
			CmLog.error("bean.tagId is null.");
			err = TdErrorCode.ParamError;
		} else if (!TdUtils.isAvailableTagName(bean.name)) {
			err = TdErrorCode.InvalidTagName;
		} else {
			// The tag must already be stored. When existsTagInfo returns false, the method returns
			// the TagAlreadyExists code without writing.
			if (!existsTagInfo(bean.tagId, dao)) {
				CmLog.error("tag already exists. :" + bean.tagId);
				err = TdErrorCode.TagAlreadyExists;
			} else {
				try {
					if ((dao != null) && dao.isOpenDB()) {
						// Fills the timestamp only when the caller left it unset, just as
						// createTagInfo does.
						if (bean.lastUpdate == null) {
							bean.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());
						}
						HashMap<String, String> dataMap = TdUtils.mapFromTagInfo(bean);
						// Writes the whole property map keyed by tagId. The tag order row is not
						// touched, so the tag keeps its position.
						dao.updateTagProperty(bean.tagId, dataMap);
					} else {
						throw new CmException("[TdTagInfoManagerTransaction] :: updateTag ERROR dao is invalid.");
					}
				} catch (Exception e) {	
					if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
						CmLog.error("[TdTagInfoManagerTransaction] :: ERROR updateTag: SQL error.");
						throw new CmException(
								"[TdTagInfoManagerTransaction] :: ERROR updateTag SQLException.", e);
					}
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR updateTag:"
							+ e.getMessage());
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR updateTag : " + e.getMessage(), e);
				}
				err = TdErrorCode.NoError;
			}
		}
		return err;
	}
	
	/**
	 * すべてのタグ情報を取得する。<br/>
	 * TagInfoBean中のorderには、tagOrderに基づいたリスト中のindexがセットされる。<br/>
	 * TagOrderに含まれないTagはorderが0となる。<br/>
	 * @param TdTaggedDriveDAO	dao			 TaggedDriveDAOインスタンス
	 * @return ArrayList<TdTagInfoBean>		 すべてのタグ情報のArrayListインスタンス
	 */
	public ArrayList<TdTagInfoBean> getTagInfoAll(TdTaggedDriveDAO dao) {
		// Returns a list sorted by order value. An empty list means no tag rows, and a null or
		// closed DAO throws.
		ArrayList<TdTagInfoBean> resultList = null;
		
		if ((dao != null) && dao.isOpenDB()) {
			try {
				resultList = new ArrayList<TdTagInfoBean>();
				// The order is fully read before searchTagInfoAll starts, since both step through
				// the same hasMoreNext and next calls on this DAO.
				TdTagOrderBean tagOrderBean = getTagOrder(dao);
				ArrayList<Object> tagOrder = null;
				if ((tagOrderBean != null) && (tagOrderBean.tagOrder != null)) {
					tagOrder = tagOrderBean.tagOrder;
				} else {
					tagOrder = new ArrayList<Object>();
				}
				
				// 検索処理速度改善のため、tagIdをキーとしたHashMapを作成する。(idxの値に変更がないため)
				HashMap<String, Long> idxMap = new HashMap<String, Long>();
				// Each id's list position is stored once, so each record needs one hash lookup
				// instead of a list scan. With order [x, y] the map holds x to 0 and y to 1.
				long idx = 0;
				for (Object tagId:tagOrder) {
					// Elements are cast to String. A non-String element throws ClassCastException,
					// which is rethrown below as CmException.
					idxMap.put((String)tagId, idx++);
				}
				
				dao.searchTagInfoAll();
				TdTagInfoBean recbean = null;
				while(dao.hasMoreNext()) {
					HashMap<String, String> record = dao.next();
					recbean = TdUtils.tagInfoBeanFromMap(record);
					
					// 当該タグがtagOrderに含まれていれば、そのindex値を設定する。
					if (idxMap.containsKey(recbean.tagId)) {
						recbean.order = idxMap.get(recbean.tagId);
					} else {
						// Unlisted tags get 0, the same value as the first listed tag, so they tie
						// with it in the sort.
						recbean.order = 0;
					}
					resultList.add(recbean);
				}
				
				// Sorts ascending by order, so orders 2, 0, 1 come out as 0, 1, 2.
				// Collections.sort is stable, so tied beans keep the order the DAO returned them
				// in.
				Collections.sort(resultList, new Comparator<TdTagInfoBean>() {
					public int compare(TdTagInfoBean lhs, TdTagInfoBean rhs) {
						return (int)(lhs.order - rhs.order);
					}
				});
				
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagInfoAll: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR getTagInfoAll SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagInfoAll:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR getTagInfoAll : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: getTagInfoAll ERROR dao is invalid");
		}
		return resultList;
	}
	
	/**
	 * TagOrderを更新する。<br/>
	 * @param TdTagOrderBean	bean		 更新するタグの並び順情報
	 * @param TdTaggedDriveDAO	dao			 TaggedDriveDAOインスタンス
	 * @return TdErrorCode		err			 エラーコード
	 */
	public TdErrorCode reOrderTag(TdTagOrderBean bean, TdTaggedDriveDAO dao) {
		// The caller's list is stored as given: it is not merged with the current tags, and
		// updateTagOrder is used without checking that an order row exists.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		// 1. tagOrderのチェック
		if ((bean == null) || (bean.tagOrder == null)) {
			// A null list is a ParamError, but an empty list is not; an empty list takes the size
			// check below.
			CmLog.error("bean.tagOrder is null.");
			err = TdErrorCode.ParamError;
		} else {
			// 要素が1件以下の場合は並び替え不要。
			ArrayList<Object> tagIdList = bean.tagOrder;
			// Zero or one id returns NoError without any write, so lastUpdate stays unset and the
			// DAO is not checked at all.
			if (tagIdList.size() < 2) {
				err = TdErrorCode.NoError;
			} else {

				// The timestamp is filled only on the path that actually writes.
				if (bean.lastUpdate == null) {
					bean.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());
				}
				
				try {
					if ((dao != null) && dao.isOpenDB()) {
						HashMap<String, String> dataMap = TdUtils.mapFromTagOrder(bean);
						dao.updateTagOrder(dataMap);
					} else {
						throw new CmException("[TdTagInfoManagerTransaction] :: updateTag ERROR dao is invalid.");
					}
				} catch (Exception e) {	
					if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
						CmLog.error("[TdTagInfoManagerTransaction] :: ERROR reOrderTag: SQL error.");
						throw new CmException(
								"[TdTagInfoManagerTransaction] :: ERROR reOrderTag SQLException.", e);
					}
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR reOrderTag:"
							+ e.getMessage());
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR reOrderTag : " + e.getMessage(), e);
				}
				err = TdErrorCode.NoError;
			}
		}
		return err;
	}
	
	/**
	 * 現在登録されているタグの件数を返す。<br/>
	 * 
	 * @param TdTaggedDriveDAO dao
	 * @return int 件数
	 */
	public int getTagCount(TdTaggedDriveDAO dao) {
		// A null or closed DAO throws rather than returning 0, so a returned 0 always comes from
		// the DAO's own count.
		int count = 0;
		if ((dao != null) && (dao.isOpenDB())) {
			try {
				count = dao.getTagCount();
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagCount: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR getTagCount SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getTagCount:" + e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR getTagCount : " + e.getMessage(), e);							
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: getTagCount ERROR dao is invalid");
		}
		return count;
	}

	public TdErrorCode createTagInfoAll(JSONArray beans, TdTaggedDriveDAO dao) {
		// Elements are imported one by one in array order. The first code other than NoError is
		// returned at once, and earlier elements are not undone here. An empty array writes
		// nothing and returns NoError.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		if ((dao != null) && dao.isOpenDB()) {
			try {
				for (int i = 0; i < beans.length(); i++) {
					// A non-object element makes getJSONObject throw, and a null array fails on
					// length. Both are rethrown below as CmException.
					JSONObject element = beans.getJSONObject(i);
					// Each call checks the lock again, so a lock taken partway through stops the
					// import with WriteLockForSync.
					err = createTagInfoForImporter(element, dao);
					if (err != TdErrorCode.NoError) {
						return err;
					}
				}
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR createTagInfoAll: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR createTagInfoAll SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR createTagInfoAll:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR createTagInfoAll : " + e.getMessage(), e);
			}
			return TdErrorCode.NoError;
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: createTagInfoAll ERROR dao is invalid");
		}
	}

	public TdErrorCode createTagInfoForImporter(JSONObject record, TdTaggedDriveDAO dao) {
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		if ((dao != null) && dao.isOpenDB()) {
			try {
				// Unlike createTagInfo, the parsed bean is written as is: there is no name, color
				// or duplicate check, no tag order change and no deleted-tag cleanup.
				TdTagInfoBean bean = TdUtils.tagInfoBeanFromJSONObject(record);
				// A record that the converter cannot turn into a bean returns ParamError, and
				// nothing is written for it.
				if (bean == null) {
					CmLog.warn("json pars error.");
					return TdErrorCode.ParamError; 
				}
				HashMap<String, String> dataMap = TdUtils.mapFromTagInfo(bean);
				dao.addTag(dataMap);
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR createTagInfoForImporter: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR createTagInfoForImporter SQLException.", e);
				}
				// Exceptions without the DAO prefix are logged together with the exception object
				// and not rethrown, so the method then returns NoError.
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR createTagInfoForImporter:"
						+ e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: createTagInfoForImporter ERROR dao is invalid");
		}
		return TdErrorCode.NoError;
	}
	
	//================================================================================//
	// Methods SynTime                                                                //
	//================================================================================//
	public TdErrorCode setTagOrder(TdTagOrderBean bean, TdTaggedDriveDAO dao) {
		// The caller's bean is changed in place: its tagOrder is replaced by the merged list
		// before it is stored.
		TdErrorCode err;
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		if ((dao != null) && dao.isOpenDB()) {
			try {
				// The current order is read only to choose between insert and update. Its list is
				// not used, and the read finishes before the tag search below begins.
				TdTagOrderBean currentTagOrder = getTagOrder(dao);
				boolean existsTagOrderFlg = false;
				if (currentTagOrder != null) {
					existsTagOrderFlg = true;
				}
				
				// Tagがすべてそろっているか否かを判定するため、すでに登録されているTagのtagIdを取得する。
				ArrayList<Object>currentTagList = new ArrayList<Object>();
				// Collects the id of every stored tag, in DAO order, as the first input to
				// mergedSortOrderList.
				dao.searchTagInfoAll();
				TdTagInfoBean tagInfo = null;
				while(dao.hasMoreNext()) {
					HashMap<String, String> rescord = dao.next();
					tagInfo = TdUtils.tagInfoBeanFromMap(rescord);
					currentTagList.add(tagInfo.tagId);
				}
				
				// Tagが不足しているTagIdを補正する。
				bean.tagOrder = TdUtils.mergedSortOrderList(currentTagList, bean.tagOrder);

				// 同期時に使用する場合は引数に渡すtagOrderBeanのlastSync....の取り扱い、updateFlgの取り扱いに注意。
				HashMap<String, String> dataMap = TdUtils.mapFromTagOrder(bean);
				// Inserts when no order row was found earlier, and updates otherwise.
				if (existsTagOrderFlg) {
					dao.updateTagOrder(dataMap);
				} else {
					dao.addTagOrder(dataMap);
				}
			} catch (Exception e) {		
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR setTagOrder: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR setTagOrder SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR setTagOrder:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR setTagOrder : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: setTagOrder ERROR dao is invalid");
		}
		err = TdErrorCode.NoError;
		return err;
	}

	public ArrayList<TdTagInfoBean> getUpdatedTagInfoAll(TdTaggedDriveDAO dao) {
		// Returns an empty list when no flagged rows exist. Each bean's order comes only from the
		// record conversion and is not filled from the tag order.
		ArrayList<TdTagInfoBean> resultList = null;
		if ((dao != null) && dao.isOpenDB()) {
			resultList = new ArrayList<TdTagInfoBean>();
			try {
				// Passes true so that only rows whose update flag is set are returned, in the
				// order the DAO yields them.
				dao.searchTagInfoByUpdateFlg(true);
				TdTagInfoBean bean = null;
				
				while(dao.hasMoreNext()) {
					HashMap<String, String> record = dao.next();
					bean = TdUtils.tagInfoBeanFromMap(record);
					resultList.add(bean);
				}
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getUpdatedFolderAll: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR getUpdatedFolderAll SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getUpdatedFolderAll:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR getUpdatedFolderAll : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: getUpdatedTagInfoAll ERROR dao is invalid");
		}
		return resultList;
	}
	
	public ArrayList<TdTagInfoBean> getDeletedTagInfoAll(TdTaggedDriveDAO dao) {
		// The deleted rows use the same converter as live tags. An empty list means the DAO
		// returned no deleted records.
		ArrayList<TdTagInfoBean> resultList = null;
		if ((dao != null) && dao.isOpenDB()) {
			resultList = new ArrayList<TdTagInfoBean>();
			try {
				// Rows come from the deleted-tag search, not from the live tag table, so the
				// results carry no tag order positions.
				dao.searchDeletedTagAll();
				TdTagInfoBean bean = null;
				
				while(dao.hasMoreNext()) {
					HashMap<String, String> record = dao.next();
					bean = TdUtils.tagInfoBeanFromMap(record);
					resultList.add(bean);
				}
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getDeletedTagInfoAll: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR getDeletedTagInfoAll SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR getDeletedTagInfoAll:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR getDeletedTagInfoAll : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: getDeletedTagInfoAll ERROR dao is invalid");
		}
		return resultList;
	}
	
	public TdErrorCode mergeTagOrderForSyncToMaster(TdTagOrderBean master, TdTagOrderBean sub, TdTaggedDriveDAO dao) {
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		if ((dao != null) && dao.isOpenDB()) {
			try {
				// The copy leaves the master bean's list unchanged. A null master list makes the
				// constructor throw, and that is rethrown as CmException.
				ArrayList<Object> merged = new ArrayList<Object>(master.tagOrder);
				Object tagId = null;
				// Walking the sub list from its end and inserting each missing id at index 0 keeps
				// sub's relative order. For example, with master [b, c] and sub [a, b, d]: d gives
				// [d, b, c], b is skipped, and a gives [a, d, b, c].
				for (int i = sub.tagOrder.size() - 1; i > -1; i--) {
					tagId = sub.tagOrder.get(i);
					if (!(merged.contains(tagId))) {
						merged.add(0, tagId);
					}
				}

				TdTagOrderBean bean = new TdTagOrderBean();
				bean.tagOrder = merged;
				// Every metadata field comes from the master, so the sub bean adds only ids.
				bean.lastUpdate = master.lastUpdate;
				bean.lastSyncedRevision = master.lastSyncedRevision;
				bean.updateFlg = master.updateFlg;
				// setTagOrder reconciles the list with the stored tags, checks the lock again and
				// writes it. A CmException it throws is caught below and wrapped a second time.
				err = setTagOrder(bean, dao);
			} catch (Exception e) {	
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR mergeTagOrderForSyncToMaster: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR mergeTagOrderForSyncToMaster SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR mergeTagOrderForSyncToMaster:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR mergeTagOrderForSyncToMaster : " + e.getMessage(), e);
			}
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: mergeTagOrderForSyncToMaster ERROR dao is invalid");
		}
		return err;
	}
	
	public TdErrorCode resetSyncDataForTagInfo(TdTaggedDriveDAO dao) {
		// Clears sync data in three steps, one after another. An exception in any step skips the
		// remaining ones and is rethrown.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}

		if ((dao != null) && dao.isOpenDB()) {
			try {
				// The tag definitions are reset first, then the order row, then the deleted-tag
				// records.
				dao.resetSyncDataForTagDef();
				dao.resetSyncDataForTagOrder();
				dao.resetSyncDataForDeletedTagDef();
			} catch (Exception e) {	
				if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
					CmLog.error("[TdTagInfoManagerTransaction] :: ERROR restSyncDataForTagInfo: SQL error.");
					throw new CmException(
							"[TdTagInfoManagerTransaction] :: ERROR restSyncDataForTagInfo SQLException.", e);
				}
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR restSyncDataForTagInfo:"
						+ e.getMessage());
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR restSyncDataForTagInfo : " + e.getMessage(), e);
			}
			err = TdErrorCode.NoError;
		} else {
			throw new CmException("[TdTagInfoManagerTransaction] :: restSyncDataForTagInfo ERROR dao is invalid");
		}
		return err;
	}
	
	public TdErrorCode removeTagForSync(String tagId, TdTaggedDriveDAO dao) {
		// Mirrors removeTag with the same wrapping of DAO and validity errors, but passes false as
		// the DAO's flag.
		TdErrorCode err;
		
		if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
			return TdErrorCode.WriteLockForSync;
		}
		
		try {
			if ((dao != null) && dao.isOpenDB()) {
				// The DAO check is inside the try, so an invalid DAO surfaces as a wrapped
				// CmException.
				dao.removeTag(tagId, false);
			} else {
				throw new CmException("[TdTagInfoManagerTransaction] :: removeTagForSync ERROR dao is invalid.");
			}
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().startsWith("TdTaggedDriveDAO::")) {
				CmLog.error("[TdTagInfoManagerTransaction] :: ERROR removeTagForSync: SQL error.");
				throw new CmException(
						"[TdTagInfoManagerTransaction] :: ERROR removeTagForSync SQLException.", e);
			}
			CmLog.error("[TdTagInfoManagerTransaction] :: ERROR removeTagForSync:"
					+ e.getMessage());
			throw new CmException(
					"[TdTagInfoManagerTransaction] :: ERROR removeTagForSync : " + e.getMessage(), e);
		}
		err = TdErrorCode.NoError;
		return err;
	}
}
