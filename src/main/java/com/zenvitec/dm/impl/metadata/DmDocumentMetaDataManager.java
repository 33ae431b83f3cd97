/*
 * Finds the entity ids of documents that match a DmDocumentSearchCondition, in two stages. First
 * comes a database fetch, filtered by a where clause that the condition writes into this manager's
 * predicate and sorted by title, create or update time. Then an in-memory pass applies trash
 * state, tags and body text. searchDocumentId runs under a lock on the shared core data manager,
 * picks one of three extract methods by search domain, and each calls extractTagCondition for
 * every fetched object.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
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
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmSystemMetaData;
import com.zenvitec.td.manager.TdDocumentManager;
import com.zenvitec.un.text.SearchWordUtil;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ドキュメントのメタデータを管理するクラス
 */
public class DmDocumentMetaDataManager extends DmMetaDataManagerBase {
	
	/**
	 * 唯一のインスタンス
	 */
	private static DmDocumentMetaDataManager _instance;

	/**
	 * 唯一のインスタンス生成時適用ロック用 シングルトンオブジェクト
	 */
	private static final Object _lockObject = new Object();

	/**
	 * 唯一のSQLアクセスマネージャ
	 */
	private static DmSqlDriver _sqlDriver = null;
	
	/**
	 * コンストラクタ 
	 * 
	 * シングルトンのため、外部からの呼び出しは禁止
	 * 
	 * @param manager コアデータマネージャ
	 */
	private DmDocumentMetaDataManager(DmCoreDataManager manager){
		m_coreDataManager = manager;
	}
	
	/**
	 * 唯一のインスタンスを返す
	 */
	public static DmDocumentMetaDataManager getInstance(){
		synchronized(_lockObject) {
			if (_instance == null) {
				DmCoreDataManager manager = DmCoreDataManager.sharedManager();
				_instance = new DmDocumentMetaDataManager(manager);
			}
		}
		return _instance;
	}
	
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext){
		return new DmDocumentMetaData();
	}
	
	/**
	 * 検索用のwhere句を生成する。
	 */
	public DmPredicate createSearchPredicate(DmDocumentSearchCondition condition, ArrayList<String> docIdList) {
		// The condition clears the predicate's where clause and refills it and its bindings, so
		// the returned predicate holds only this search; getPredicate needs sqlAccessManager to
		// have created the driver first.
		DmPredicate predicate = getPredicate();
		condition.createCondition(docIdList, predicate.getPredicate(), predicate.getBindings());
		
		return predicate;
	}
	
	/**
	 * 検索用のSort条件を生成する
	 */
	public ArrayList<DmSortDescriptor> createSearchSortCondition(DmDocumentSearchCondition condition) {
		// SortConditionを生成する
		ArrayList<DmSortDescriptor> sortCondList = null;
		// Returns null, not an empty list, when there are no sort entries; a key other than title,
		// create or update is skipped, so keys [title, size] give one descriptor and all-unknown
		// keys give an empty list.
		if(condition.getSortConditions() != null && condition.getSortConditions().size() > 0){
			sortCondList = new ArrayList<DmSortDescriptor>();
			for( DmSortCondition sortCond : condition.getSortConditions() ){
				String sortKeyItem = null;
				if( sortCond.getSortKey().equals("title") ){
					sortKeyItem = DmDocumentMetaData.sortKeyItemOfString();
				}else if( sortCond.getSortKey().equals("create") ){
					sortKeyItem = DmDocumentMetaData.sortKeyItemOfCreateDateTime();
				}else if( sortCond.getSortKey().equals("update") ){
					sortKeyItem = DmDocumentMetaData.sortKeyItemOfUpdateDateTime();
				}
				
				if( sortKeyItem != null ){
					DmSortDescriptor sortDesc = new DmSortDescriptor(sortKeyItem,sortCond.isAscending());
					sortCondList.add(sortDesc);
				}
			}
		}
		return sortCondList;
	}
	/**
	 * ドキュメントを検索する
	 */
	public ArrayList<String> searchDocumentId(DmDocumentSearchCondition condition,
											ArrayList<String> docIdList) {
		// Locking on the shared core data manager keeps concurrent searches from running the fetch
		// and the extraction at the same time.
		synchronized(m_coreDataManager) {
			// A null condition becomes the default: folders domain, all document types, no date
			// bounds and no sort, so it returns documents that are not marked trashed, in fetch
			// order.
			if (condition == null) {
				condition = new DmDocumentSearchCondition();
			}
			
			DmManagedObjectRequest request = createMyFetchRequest();
			DmPredicate predicate = createSearchPredicate(condition,docIdList);
			ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(condition);
	        
			// 読み込み
	        DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();
	        ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager.executeFetchRequest(request,commonContext,predicate,sortCondList,0,0);
	        
	        // 削除状態をチェックして処理を分ける.
	        ArrayList<DmManagedObjectBase> resultList;
			// Domains are compared for exact equality, so the combined mask DmSearchAllDomainMask
			// (3) matches neither branch and falls to extractForOthers, which ignores trash state.
			if (condition.getSearchDomain() == DmDocumentSearchCondition.DmSearchTrashDomainMask){
				resultList = extractForTrash(condition, fetchResults);
			}else if (condition.getSearchDomain() == DmDocumentSearchCondition.DmSearchFoldersDomainMask){
				resultList = extractForFolders(condition, fetchResults);
			}else{
				resultList = extractForOthers(condition, fetchResults);
			}
	        
	        ArrayList<String> results = new ArrayList<String>();
	        for(DmManagedObjectBase data : resultList){
	        	results.add(data.getEntityId());
	        }
	        return results;
		}
	}
	/**
	 * Looks up system metadata for all fetched ids in one call and keeps an object only when its
	 * trashed flag is true; an object with no system metadata is dropped, and the tag and text
	 * check runs only for trashed ones.
	 */
	private ArrayList<DmManagedObjectBase> extractForTrash(DmDocumentSearchCondition condition, ArrayList<DmManagedObjectBase> fetchResults){
		ArrayList<DmManagedObjectBase> result = new ArrayList<DmManagedObjectBase>();

		DmSystemMetaDataManager systemManager = DmSystemMetaDataManager.getInstance();

		ArrayList<String> entityIds = new ArrayList<String>();
		for (DmManagedObjectBase obj : fetchResults) {
			entityIds.add(obj.getEntityId());
		}
		
		HashMap<String, Boolean> trashedMap = new HashMap<String, Boolean>();
		for (DmManagedObjectBase sysMeta : systemManager.getMetaDataByIds(entityIds) ) {
			trashedMap.put(sysMeta.getEntityId(), ((DmSystemMetaData)sysMeta).isTrashed());
		}

		for (DmManagedObjectBase obj : fetchResults) {
			Boolean isTrashed = trashedMap.get(obj.getEntityId());
			if(isTrashed != null && isTrashed && extractTagCondition(condition, obj)){
				result.add(obj);
			}
		}
		
		return result;
	}

	/**
	 * Fetches system metadata one id at a time; an object with no system metadata counts as not
	 * trashed and is kept if it passes the tag and text check.
	 */
	private ArrayList<DmManagedObjectBase> extractForFolders(DmDocumentSearchCondition condition, ArrayList<DmManagedObjectBase> fetchResults){
		ArrayList<DmManagedObjectBase> result = new ArrayList<DmManagedObjectBase>();

		DmSystemMetaDataManager systemManager = DmSystemMetaDataManager.getInstance();

		for (DmManagedObjectBase obj : fetchResults) {
			DmSystemMetaData systemMeta = (DmSystemMetaData)systemManager.getMetaData(obj.getEntityId());
			if((systemMeta == null || systemMeta.isTrashed() == false) && extractTagCondition(condition, obj)){
				result.add(obj);
			}
		}
		
		return result;
	}

	/**
	 * Only the tag and text check applies; trash state is not consulted.
	 */
	private ArrayList<DmManagedObjectBase> extractForOthers(DmDocumentSearchCondition condition, ArrayList<DmManagedObjectBase> fetchResults){
		ArrayList<DmManagedObjectBase> result = new ArrayList<DmManagedObjectBase>();

		for (DmManagedObjectBase obj : fetchResults) {
			if(extractTagCondition(condition, obj)){
				result.add(obj);
			}
		}
		
		return result;
	}

	/**
	 * Applies at most one in-memory criterion, in priority order: folder-tag mode, then the tag
	 * list, then body text. A title given without text was already filtered in SQL. Returns true
	 * when none is set.
	 */
	private boolean extractTagCondition(DmDocumentSearchCondition condition, DmManagedObjectBase obj) {
		ArrayList<Object> filterTags = condition.getTags();
		
		TdDocumentManager tdDocumentManager = TdDocumentManager.getInstance();
		boolean matches;
		
		if(condition.isOnlyFolderTag()){
			ArrayList<Object> tagIds = tdDocumentManager.getTagIdsForDocument(obj.getEntityId());
			// Only the tag count is compared, not the ids: with a folder tag list of two entries,
			// any document carrying exactly two tags matches.
			if(condition.getFolderTagList() != null && condition.getFolderTagList().size() >= 1){
				// 指定されたフォルダタグと同数のタグを持つドキュメントを抽出
				matches = condition.getFolderTagList().size() == tagIds.size();
			}else{
				// タグがないドキュメントを抽出
				matches = tagIds == null || tagIds.size() < 1;
			}
		}else if(filterTags != null && filterTags.size() > 0) {
			ArrayList<Object> tagIds = tdDocumentManager.getTagIdsForDocument(obj.getEntityId());

			// A document with no tags never matches a non-empty filter list.
			if(tagIds.size() <= 0) {
				matches = false;
			} else {
				HashMap<String, String> tagIdMap = new HashMap<String, String>();
				for(Object tagId : tagIds) {
					tagIdMap.put((String)tagId, (String)tagId);
				}
				matches = true;
				// Every filter tag must be among the document's tags: filters [a, b] match a
				// document tagged [a, b, c] but not one tagged [a].
				for(Object filterTagName : filterTags) {
					if(tagIdMap.get(filterTagName) == null) {
						matches = false;
						break;
					}
				}
			}
		} else if(condition.getText() != null) {
			DmDocumentManager documentManager = DmDocumentManager.getInstance();
			// When both title and text are set, the SQL clause leaves the title out, so here a
			// title containing the substring matches without opening the body.
			if (condition.getTitle() != null) {
				DmDocumentMetaData docInfo = documentManager.getDocumentInfo(obj.getEntityId());
				if(docInfo.getTitle().contains(condition.getTitle())) {
					return true;
				}
			}
			
			// 本文のテキストモデルを順に検索する
			IDmDocumentEditor editor = null;
			try {
				// The editor is opened only to read the body; the finally block closes it in
				// Discard mode on every exit, including the early returns inside the loop.
				editor = documentManager.openEditorForQuickEdit(obj.getEntityId());
				// Starts at the model after the root and follows getNextTextModel until it returns
				// that first model again; the first forward hit in any model ends the search with
				// true.
				TextModel fromModel = SearchWordUtil.getNextTextModel(editor.getModelManager().getRootModel());
				if (fromModel == null) {
					return false;
				}
				TextModel textModel = fromModel;
				do {
					TextRange range = SearchWordUtil.searchForward(textModel.getStringWsArrayObject(),
							condition.getText(), textModel.beginningOfDocument(),
							SearchWordUtil.CompareOptionType.None);
					if (range != null) {
						return true;
					}
					textModel = SearchWordUtil.getNextTextModel(textModel);
				} while (textModel != fromModel);
				matches = false;
			} catch (Exception e) {
				matches = false;
			} finally {
				if (editor != null) {
					editor.closeInMode(DmDocumentManagerCloseMode.Discard);
				}
			}
		} else {
			matches = true;
		}
		
		return matches;
	}

	@Override
	protected DmPredicate getPredicate() {
		// Uses the static driver directly; it is null until sqlAccessManager has run.
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized(_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmDocumentMetaData>(m_databaseHelper, new DmDocumentMetaData[0]);
			}
		}
		return _sqlDriver;
	}
}
