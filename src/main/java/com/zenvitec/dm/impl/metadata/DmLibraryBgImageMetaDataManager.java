/*
 * Answers searches over locally stored background image metadata through one process-wide
 * instance. A search builds a fetch request, turns a DmLibraryItemSearchCondition into a predicate
 * with bind values and into sort descriptors, then runs the fetch on the shared core data
 * manager's common context while holding that manager's monitor. The SQL driver behind the
 * predicates is a static field that sqlAccessManager creates lazily. getPredicate reads that field
 * directly, so the driver has to exist before a search builds its predicate.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryBgImageMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;

import java.util.ArrayList;

public class DmLibraryBgImageMetaDataManager extends DmMetaDataManagerBase {
	/**
	 * One lock guards both lazy initialisations in this class: the singleton instance and the
	 * static SQL driver.
	 */
	private static final Object _lockObject = new Object();
	private static DmLibraryBgImageMetaDataManager _instance = null;
	/**
	 * Shared by the whole process and null until sqlAccessManager has run once.
	 */
	private static DmSqlDriver _sqlDriver = null;
	
	private DmLibraryBgImageMetaDataManager(DmCoreDataManager manager)
	{
		m_coreDataManager = manager;
	}
	
	public static DmLibraryBgImageMetaDataManager getInstance() {
		synchronized(_lockObject)
		{
			// The check sits inside the lock, so threads racing on the first call still end up
			// with a single instance bound to the shared core data manager.
			if(null == _instance)
			{
				DmCoreDataManager manager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryBgImageMetaDataManager(manager);
			}
		}
		return _instance;
	}
	
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext)
	{
		// Supplies the entity class this manager creates; the context argument is not used.
		return new DmLibraryBgImageMetaData();
	}
	
	public DmPredicate createSearchPredicate(DmLibraryItemSearchCondition condition, ArrayList<String> entityIdList)
	{
		DmPredicate predicate = this.getPredicate();
		// The condition writes its clause text and bind values into this predicate; entityIdList
		// may be null, which is what the shorter search overloads pass.
		condition.createCondition(entityIdList, predicate.getPredicate(), predicate.getBindings());
		return predicate;
	}

	/**
	 * Translates each requested sort key into the matching sort key of DmLibraryItemMetaData,
	 * keeping the requested order and the ascending flag. Key matching is exact and
	 * case-sensitive, and keys not listed below are dropped without error. Example: a sort list of
	 * name ascending then size descending yields one descriptor, name ascending.
	 */
	public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibraryItemSearchCondition condition)
	{
		// Stays null when the condition has no sort list or an empty one, whereas a non-empty list
		// whose keys are all unknown yields an empty list; both search methods pass either result
		// straight to the fetch.
		ArrayList<DmSortDescriptor> sortCondList = null;
		String sortCond = null;
		if(condition.getSort() != null && condition.getSort().size() > 0)
		{
			sortCondList = new ArrayList<DmSortDescriptor>();
			for(DmSortCondition sortCondition : condition.getSort())
			{
				// Reset for each entry so an unknown key cannot reuse the column chosen for the
				// previous entry.
				sortCond = null;
				
				if(sortCondition.getSortKey().equals("entityId"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_ENTITY_ID);
				}
				else if(sortCondition.getSortKey().equals("type"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_TYPE);
				}
				else if(sortCondition.getSortKey().equals("name"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_NAME);
				}
				else if(sortCondition.getSortKey().equals("create"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_CREATE);
				}
				else if(sortCondition.getSortKey().equals("update"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_UPDATE);
				}
				else if(sortCondition.getSortKey().equals("lastaccess"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_LASTACCESS);
				}
				else if(sortCondition.getSortKey().equals("useDate"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_USE_DATE);
				}
				else if(sortCondition.getSortKey().equals("bookmarked"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_BOOKMARKED);
				}
				else if(sortCondition.getSortKey().equals("download"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_DOWNLOAD);
				}
				else if(sortCondition.getSortKey().equals("productId"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_PRODUCT_ID);
				}
				else if(sortCondition.getSortKey().equals("productName"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_PRODUCT_NAME);
				}
				else if(sortCondition.getSortKey().equals("creatorId"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_CREATOR_ID);
				}
				else if(sortCondition.getSortKey().equals("creatorName"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_CREATOR_NAME);
				}
				else if(sortCondition.getSortKey().equals("isFree"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_IS_FREE);
				}
				else if(sortCondition.getSortKey().equals("isTrial"))
				{
					sortCond = DmLibraryItemMetaData.sortKeyItemOfObject(DmLibraryItemMetaData.SORT_KEY_IS_TRIAL);
				}
				
				if(null != sortCond)
				{
					sortCondList.add(new DmSortDescriptor(sortCond, sortCondition.isAscending()));
				}
			}
		}
		return sortCondList;
	}

	// ローカルDB上に存在する背景画像のMetaDataクラスのリストを取得する
	public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition condition)
	{
		// Searches with limit 0 and no entity id restriction.
		return searchLibraryItem(condition, 0, null);
	}
	public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition condition, int limit, ArrayList<String> entityIdList)
	{
		// Building the request, predicate and sort list and running the fetch all happen under the
		// core data manager's monitor, so they cannot interleave with other code that locks the
		// same object.
		synchronized(m_coreDataManager)
		{
			// Fetch Requestの生成
			DmManagedObjectRequest request = createMyFetchRequest();
			// 検索条件を取得
			DmPredicate predicate = createSearchPredicate(condition, entityIdList);
			
			// ソート条件の生成
			ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(condition);
	
			// 検索
			DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext(); 
			// Offset is fixed at 0; limit is passed through for executeFetchRequest to interpret.
			return m_coreDataManager.executeFetchRequest(request,
							commonContext, predicate, sortCondList, 0, limit);
		}
	}

	public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition condition)
	{
		// Defaults the limit to 0.
		return searchLibraryItemId(condition, 0);
	}

	public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition condition, int limit)
	{
		// Forwards with no entity id list.
		return searchLibraryItemId(condition, limit, null);
	}

	/**
	 * Same search as searchLibraryItem, but keeps only each fetched record's entity id, in the
	 * order the fetch returned them.
	 */
	public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition condition, int limit, ArrayList<String> entityIdList)
	{
		synchronized(m_coreDataManager)
		{
			// Fetch Requestの生成
			DmManagedObjectRequest request = createMyFetchRequest();
			// 検索条件を取得
			DmPredicate predicate = createSearchPredicate(condition, entityIdList);
			
			// ソート条件の生成
			ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(condition);
	
			// 検索
			DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext(); 
			ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager.executeFetchRequest(request,
													commonContext, predicate, sortCondList, 0, limit);
			ArrayList<String> results = new ArrayList<String>();
			for(DmManagedObjectBase data : fetchResults)
			{
				results.add(data.getEntityId());
			}
			return results;
		}
	}
	
	@Override
	protected DmPredicate getPredicate()
	{
		// Uses the static driver directly rather than through sqlAccessManager, so it depends on
		// that method having already created it.
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager()
	{
		// The null check and creation both run under the class lock, so concurrent first callers
		// create one driver.
		synchronized(_lockObject)
		{
	        if(_sqlDriver == null)
	        {
	        	// Only the first call fetches the "metadata" helper from the pool and stores it on
	        	// the instance; later calls return the existing driver and leave m_databaseHelper
	        	// untouched.
	        	m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");

	        	_sqlDriver = new DmSqlAccessManager<DmLibraryBgImageMetaData>(m_databaseHelper, new DmLibraryBgImageMetaData[0]);
	        }
		}
        return _sqlDriver;
	}
}
