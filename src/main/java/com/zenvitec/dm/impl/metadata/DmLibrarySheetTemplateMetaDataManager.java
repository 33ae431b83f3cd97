/*
 * Serves as the single shared manager for sheet-template metadata entities: it creates new entity
 * objects, turns a DmLibrarySheetTemplateSearchCondition into a where-clause and a sort list, and
 * runs fetches through the core data manager. A search obtains a fetch request, then a predicate
 * from the SQL driver that the condition object fills in, then sort descriptors. It passes all of
 * them to executeFetchRequest inside a block synchronized on the core data manager. The SQL driver
 * is created lazily in sqlAccessManager and kept in a static field guarded by the same lock as the
 * singleton, so getPredicate depends on sqlAccessManager having run first.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;

import java.util.ArrayList;

/**
 * DmLibrarySheetTemplateMetaDataの永続オブジェクトの取得、保存、削除を行います。
 */
public class DmLibrarySheetTemplateMetaDataManager extends DmMetaDataManagerBase {
	
	/**
	 * インスタンス
	 */
	private static DmLibrarySheetTemplateMetaDataManager _instance;
	/**
	 * 同期用オブジェクト
	 */
	private static final Object _lockObject = new Object();
	/**
	 * Shared by every instance of this class; it stays null until sqlAccessManager creates it, and
	 * getPredicate reads it directly.
	 */
	private static DmSqlDriver _sqlDriver = null;
	
	/**
	 * コンストラクタ
	 * @param coreDataManager	コアデータマネージャ
	 */
	private DmLibrarySheetTemplateMetaDataManager(DmCoreDataManager coreDataManager) {
		super();
		// Keeps the core data manager passed in by getInstance; the search methods both lock on it
		// and fetch through it.
		m_coreDataManager = coreDataManager;
	}
	
	/**
	 * インスタンスの取得
	 * @return	本クラスのインスタンス
	 */
	public static DmLibrarySheetTemplateMetaDataManager getInstance() {
		// The null check and the creation happen under the same lock, so concurrent first calls
		// build only one manager; every later call returns the stored instance.
		synchronized (_lockObject) {
			if (_instance == null) {
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibrarySheetTemplateMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	/**
	 * 新規の永続オブジェクトを生成する。
	 * @param	managedObjectContext	生成先となるコンテキスト
	 * @return	生成した永続オブジェクト
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibrarySheetTemplateMetaData();
	}
	
	/**
	 * 検索条件を構築する。
	 * @param	searchCondition	検索条件
	 * @param	entityIdList	対象エンティティIDリスト(nullの場合、無効)
	 * @return	至近SQL用検索条件
	 */
	public DmPredicate createSearchPredicate(DmLibrarySheetTemplateSearchCondition searchCondition,
								ArrayList<String> entityIdList) {
		// The condition object clears the predicate itself before adding clauses and writes bound
		// values into the predicate's bindings map, so the returned predicate carries both the
		// where-clause and its values.
		DmPredicate predicate = getPredicate();	//Predicateのクリア状態で返ってくるはず
		searchCondition.createCondition(entityIdList, predicate.getPredicate(), predicate.getBindings());
		return predicate;
	}
	
	/**
	 * 並べ替え条件を構築する。
	 * @param searchCondition	検索条件
	 * @return	至近SQL用検索条件
	 */
	public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibrarySheetTemplateSearchCondition searchCondition) {
		// Returns null, not an empty list, when the condition has no sort list or an empty one;
		// the list can still end up empty if every key is unknown.
		ArrayList<DmSortDescriptor> retSort = null;
		if (searchCondition.getSort()!=null && searchCondition.getSort().size()>0) {
			retSort = new ArrayList<DmSortDescriptor>();
			for (DmSortCondition cond : searchCondition.getSort()) {
				String item = null;
				// Keys are matched case-sensitively against fixed strings and kept in the given
				// order, so sort entries (name, ascending) and (size, descending) yield one
				// descriptor, for the name item, ascending.
				if (cond.getSortKey().equals("entityId")) {	// ID(DOCID)
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_ENTITY_ID);
				} else if (cond.getSortKey().equals("type")) {	// タイプ
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_TYPE);
				} else if (cond.getSortKey().equals("name")) {	// ファイル名
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_NAME);
				} else if (cond.getSortKey().equals("create")) {	// 追加
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_CREATE);
				} else if (cond.getSortKey().equals("update")) {	// 更新
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_UPDATE);
				} else if (cond.getSortKey().equals("lastaccess")) {	// 最終使用日
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_LASTACCESS);
				} else if (cond.getSortKey().equals("useDate")) {	// 使用日
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_USE_DATE);
				} else if (cond.getSortKey().equals("bookmarked")) {	// ブックマーク
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_BOOKMARKED);
				} else if (cond.getSortKey().equals("download")) {	// ダウンロード
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_DOWNLOAD);
				} else if (cond.getSortKey().equals("productId")) {	// プロダクトID
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_PRODUCT_ID);
				} else if (cond.getSortKey().equals("productName")) {	// プロダクト名
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_PRODUCT_NAME);
				} else if (cond.getSortKey().equals("creatorId")) {	// クリエイターID
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_CREATOR_ID);
				} else if (cond.getSortKey().equals("creatorName")) {	// クリエイター名
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_CREATOR_NAME);
				} else if (cond.getSortKey().equals("isFree")) {	// 無料フラグ
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_IS_FREE);
				} else if (cond.getSortKey().equals("isTrial")) {	// 試用フラグ
					item = DmLibrarySheetTemplateMetaData.sortKeyItemOfObject(
							DmLibrarySheetTemplateMetaData.SORT_KEY_IS_TRIAL);
				}
				if (item != null) {	// 未知のキーは無視
					retSort.add(new DmSortDescriptor(item, cond.isAscending()));
				}
			}
		}
		return retSort;
	}
	
	/**
	 * 条件指定検索(該当ドキュメントを含むオブジェクト全体を返す)
	 * @param	searchCondition	検索条件
	 * @return	該当　DocMetaData集合
	 */
	public ArrayList<DmManagedObjectBase> searchLibrarySheetTemplate(DmLibrarySheetTemplateSearchCondition searchCondition) {
		// Delegates with limit 0 and no entity-id filter.
		return searchLibrarySheetTemplate(searchCondition, 0, null);
	}
	public ArrayList<DmManagedObjectBase> searchLibrarySheetTemplate(DmLibrarySheetTemplateSearchCondition searchCondition, int limit, ArrayList<String> entityIdList) {
		synchronized (m_coreDataManager) {
			// Building the predicate and running the fetch happen under the core data manager's
			// lock, so no other search on the same core data manager runs between them; the offset
			// is fixed at 0.
			DmManagedObjectRequest request = this.createMyFetchRequest();
			DmPredicate predicate = createSearchPredicate(searchCondition, entityIdList);
			ArrayList<DmSortDescriptor> sortDesc = createSearchSortCondition(searchCondition);
			DmManagedObjectContext context = m_coreDataManager.managedObjectContext();
			return m_coreDataManager.executeFetchRequest(request, context, predicate, sortDesc, 0, limit);
		}
	}

	/**
	 * 条件指定検索(該当ドキュメントIDのみ返す)
	 * @param	searchCondition	検索条件
	 * @return	該当　DocMetaData集合
	 */
	public ArrayList<String> searchLibrarySheetTemplateId(DmLibrarySheetTemplateSearchCondition searchCondition) {
		return searchLibrarySheetTemplateId(searchCondition, 0);
	}
	public ArrayList<String> searchLibrarySheetTemplateId(DmLibrarySheetTemplateSearchCondition searchCondition, int limit) {
		return searchLibrarySheetTemplateId(searchCondition, limit, null);
	}
	public ArrayList<String> searchLibrarySheetTemplateId(DmLibrarySheetTemplateSearchCondition searchCondition, int limit, ArrayList<String> entityIdList) {
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = this.createMyFetchRequest();
			DmPredicate predicate = createSearchPredicate(searchCondition, entityIdList);
			ArrayList<DmSortDescriptor> sortDesc = createSearchSortCondition(searchCondition);
			DmManagedObjectContext context = m_coreDataManager.managedObjectContext();
			ArrayList<DmManagedObjectBase> data = m_coreDataManager.executeFetchRequest(request, context, predicate, sortDesc, 0, limit);
			ArrayList<String> ret = new ArrayList<String>();
			// Only the entity ids are kept, in the order the fetch returned the records.
			for (DmManagedObjectBase docMeta : data) {
				ret.add(docMeta.getEntityId());
			}
			return ret;
		}
	}

	@Override
	protected DmPredicate getPredicate() {
		// Relies on _sqlDriver having been created by sqlAccessManager beforehand.
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				// The pool is asked for the "metadata" helper only when the driver is first built;
				// later calls return the stored driver without touching m_databaseHelper.
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");	//フレームワークのDB(読み替え必須)
				_sqlDriver = new DmSqlAccessManager<DmLibrarySheetTemplateMetaData>(
								m_databaseHelper, new DmLibrarySheetTemplateMetaData[] {});
			}
		}
		return _sqlDriver;
	}
}
