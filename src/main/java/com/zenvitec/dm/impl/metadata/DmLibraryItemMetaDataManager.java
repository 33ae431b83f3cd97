/*
 * Searches item-library metadata records. A caller fills a DmLibraryItemSearchCondition, and each
 * search builds a fetch request, lets the condition write its where clauses and bound values into
 * the driver's predicate, maps the condition's sort keys to entity sort keys, then runs the fetch
 * through the shared core data manager. Results come back either as managed objects or reduced to
 * their entity IDs. The manager is a lazily created singleton, and its SQL driver is a static
 * field that sqlAccessManager creates on the pooled "metadata" helper; getPredicate reads that
 * field directly, so the driver must exist before any search.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;

import java.util.ArrayList;

public class DmLibraryItemMetaDataManager extends DmMetaDataManagerBase
{
	/**
	 * Singleton 
	 */
	private static DmLibraryItemMetaDataManager _instance;
	/**
	 * This class's own lock guards both the singleton and the static driver field.
	 */
	private static final Object _lockObject = new Object();
	public static DmLibraryItemMetaDataManager getInstance() {
		synchronized (_lockObject) {
			if (_instance == null){
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryItemMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	/**
	 * Constructor
	 * @param coreDataManager
	 */
	private DmLibraryItemMetaDataManager(DmCoreDataManager coreDataManager) {
		// Only the core data manager is stored here; the database helper is set later, when
		// sqlAccessManager creates the driver.
		m_coreDataManager = coreDataManager;
	}

	/**
	 * ライブラリ
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibraryItemMetaData();
	}

	/**
	 * 検索条件でwhere句を生成
	 * @param cond
	 * @return
	 */
	public DmPredicate createSearchPredicate(DmLibraryItemSearchCondition cond, ArrayList<String> docIdList){
		// The predicate comes from the driver, and the condition clears and refills its where
		// clause and bindings in place; a non-null docIdList limits the search to those entity
		// IDs.
		DmPredicate preObj = getPredicate();
		cond.createCondition(docIdList, preObj.getPredicate(), preObj.getBindings());
		return preObj;
	}

	/**
	 * sort条件を生成
	 * @param cond
	 * @return
	 */
	public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibraryItemSearchCondition cond){
		// Returns null, not an empty list, when the condition has no sort entries; otherwise
		// descriptors keep the condition's order.
		ArrayList<DmSortDescriptor> sortCondList = null;

		if (cond.getSort() != null && cond.getSort().size() > 0){
			sortCondList = new ArrayList<DmSortDescriptor>();
			for (DmSortCondition sort: cond.getSort()){
				String sKey = null;
				// Keys are matched case-sensitively by exact name. For example, a sort list of
				// ("name", ascending) and ("Name", descending) yields a single SORT_KEY_NAME
				// ascending descriptor, because "Name" matches no branch.
				if (sort.getSortKey().equals("entityId")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_ENTITY_ID);
				}else if (sort.getSortKey().equals("type")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_TYPE);
				} else if (sort.getSortKey().equals("name")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_NAME);
				} else if (sort.getSortKey().equals("create")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_CREATE);
				} else if (sort.getSortKey().equals("update")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_UPDATE);
				} else if (sort.getSortKey().equals("lastaccess")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_LASTACCESS);
				} else if (sort.getSortKey().equals("useDate")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_USE_DATE);
				} else if (sort.getSortKey().equals("bookmarked")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_BOOKMARKED);
				} else if (sort.getSortKey().equals("download")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_DOWNLOAD);
				} else if (sort.getSortKey().equals("productId")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_PRODUCT_ID);
				} else if (sort.getSortKey().equals("productName")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_PRODUCT_NAME);
				} else if (sort.getSortKey().equals("creatorId")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_CREATOR_ID);
				} else if (sort.getSortKey().equals("creatorName")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_CREATOR_NAME);
				} else if (sort.getSortKey().equals("isFree")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_IS_FREE);
				} else if (sort.getSortKey().equals("isTrial")){
					sKey = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_IS_TRIAL);
				}

				// Unknown keys leave sKey null and are dropped without error, so the result is an
				// empty list when every key is unknown.
				if (sKey != null){
					sortCondList.add(new DmSortDescriptor(sKey, sort.isAscending()));
				}
			}
		}
		return sortCondList;
	}

	/**
	 * ライブラリアイテム検索
	 */
	public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition cond){
		// Passes a limit of 0 and no ID list, so no entityId filter is added.
		return searchLibraryItem(cond, 0, null);
	}
	public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition cond, int limit, ArrayList<String> docIdList){
		// The request, predicate and sort list are built and the fetch is run while holding the
		// core data manager's monitor, so other code synchronized on it waits until the fetch
		// returns.
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();
			DmPredicate preObj = createSearchPredicate(cond, docIdList);
			ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(cond);

			DmManagedObjectContext moc = m_coreDataManager.managedObjectContext();
			// The fetch starts at offset 0 and passes the caller's limit through unchanged.
			return m_coreDataManager.executeFetchRequest(request, moc, preObj, sortCondList, 0, limit);
		}
	}

	/**
	 * ライブラリアイテムID検索
	 */
	public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition cond){
		// The shorter overloads fill in limit 0 and then a null ID list before reaching the full
		// form.
		return searchLibraryItemId(cond, 0);
	}
	public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition cond, int limit){
		return searchLibraryItemId(cond, limit, null);
	}
	public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition cond, int limit, ArrayList<String> docIdList){
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();
			DmPredicate preObj = createSearchPredicate(cond, docIdList);
			ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(cond);

			DmManagedObjectContext moc = m_coreDataManager.managedObjectContext();
			ArrayList<DmManagedObjectBase> ret = m_coreDataManager.executeFetchRequest(request, moc, preObj, sortCondList, 0, limit);

			ArrayList<String> docIdListRet = new ArrayList<String>();
			// Each fetched record contributes its entity ID in fetch order, so the sort conditions
			// also order the returned IDs.
			for(DmManagedObjectBase data: ret){
				docIdListRet.add(data.getEntityId()) ;
			}
			return docIdListRet;
		}
	}

	/**
	 * SQL Driver 
	 */
	private static DmSqlDriver _sqlDriver = null;

	// @see DmMetaDataManagerBase
	@Override
	protected DmPredicate getPredicate() {
		// sqlAccessManager must have run first, because this reads the static driver without
		// creating it.
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			// The null check and creation sit under the lock, so the static driver is built once
			// and shared by every caller.
			if(_sqlDriver == null){
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmLibraryItemMetaData>(m_databaseHelper, new DmLibraryItemMetaData[] {});
			}
		}
		return _sqlDriver;
	}

}
