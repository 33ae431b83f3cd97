/*
 * Singleton manager for document template metadata that searches templates and maps between
 * templates and documents. Each search turns a DmLibraryDocumentTemplateSearchCondition into a
 * predicate and sort descriptors, then runs the fetch while holding the core data manager's lock.
 * The mappings depend on the template type: a UserNotDCSync template keeps the document entity id
 * in its resourceId, while a UserDCSynced template keeps a server id there that
 * DmDocumentSyncDataManager resolves to a document. Instance creation and SQL driver creation
 * share a static lock, and the static driver must exist before getPredicate is called.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.cm.CmLog;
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
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class DmLibraryDocumentTemplateMetaDataManager extends DmMetaDataManagerBase {
    /**
     * Single instance, assigned only inside the lock in getInstance.
     */
    private static DmLibraryDocumentTemplateMetaDataManager _instance;
    
    /**
     * Guards lazy creation of both the instance and _sqlDriver.
     */
    private final static Object _lockObject = new Object();
    /**
     * Assigned only in sqlAccessManager; getPredicate dereferences it without a null check.
     */
    private static DmSqlDriver _sqlDriver = null;

    /**************************************************************************
     * meta data function
     **************************************************************************/
    private DmLibraryDocumentTemplateMetaDataManager(DmCoreDataManager manager) {
        // Every search method in this class locks on this core data manager, so they run one at a
        // time.
        m_coreDataManager = manager;
    }

    /**
     * The check and the creation run under _lockObject, so concurrent first callers get one
     * instance.
     */
    public static DmLibraryDocumentTemplateMetaDataManager getInstance() {
        synchronized (_lockObject) {
            if (_instance == null) {
                DmCoreDataManager manager = DmCoreDataManager.sharedManager();
                _instance = new DmLibraryDocumentTemplateMetaDataManager(manager);
            }
        }
        return _instance;
    }

    @Override
    public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
        return new DmLibraryDocumentTemplateMetaData();
    }

    /**
     * The condition writes its clauses into the predicate's own predicate text and bindings, which
     * it receives from createCondition; docIdList goes in as is and is null when a caller used a
     * shorter overload.
     */
    public DmPredicate createSearchPredicate(DmLibraryDocumentTemplateSearchCondition condition, ArrayList<String> docIdList) {
        DmPredicate predicate = getPredicate();
        condition.createCondition(docIdList, predicate.getPredicate(), predicate.getBindings());

        return predicate;
    }

    /**
     * Returns null, not an empty list, when the condition has no sort entries. Keys are matched
     * case-sensitively and an unknown key is skipped. For example, sorts [name ascending, size
     * descending] give a single descriptor for SORT_KEY_NAME ascending. Each sort key must be
     * non-null because equals is called on it.
     */
    public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibraryDocumentTemplateSearchCondition condition) {
        ArrayList<DmSortDescriptor> sortCondList = null;
        if (condition.getSort() != null && condition.getSort().size() > 0) {
            sortCondList = new ArrayList<DmSortDescriptor>();
            for (DmSortCondition sortCond : condition.getSort()) {
                String func = null;
                if (sortCond.getSortKey().equals("entityId")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_ENTITY_ID);
                } else if (sortCond.getSortKey().equals("type")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_TYPE);
                } else if (sortCond.getSortKey().equals("name")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_NAME);
                } else if (sortCond.getSortKey().equals("create")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_CREATE);
                } else if (sortCond.getSortKey().equals("update")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_UPDATE);
                } else if (sortCond.getSortKey().equals("lastaccess")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_LASTACCESS);
                } else if (sortCond.getSortKey().equals("useDate")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_USE_DATE);
                }else if (sortCond.getSortKey().equals("bookmarked")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_BOOKMARKED);
                } else if (sortCond.getSortKey().equals("download")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_DOWNLOAD);
                } else if (sortCond.getSortKey().equals("productId")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_PRODUCT_ID);
                } else if (sortCond.getSortKey().equals("productName")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_PRODUCT_NAME);
                } else if (sortCond.getSortKey().equals("creatorId")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_CREATOR_ID);
                } else if (sortCond.getSortKey().equals("creatorName")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_CREATOR_NAME);
                } else if (sortCond.getSortKey().equals("isFree")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_IS_FREE);
                } else if (sortCond.getSortKey().equals("isTrial")) {
                    func = DmLibraryDocumentTemplateMetaData.sortKeyItemOfObject(
                            DmLibraryDocumentTemplateMetaData.SORT_KEY_IS_TRIAL);
                }
                
                // Only a recognised key produces a descriptor; the others are left out of the
                // sort.
                if (func != null) {
                    sortCondList.add(new DmSortDescriptor(func, sortCond.isAscending()));
                }
            }
        }
        return sortCondList;
    }

    /**
     * Uses limit 0 and no entity id list, the same defaults as the id-only overloads.
     */
    public ArrayList<DmManagedObjectBase> searchLibraryDocumentTemplate(DmLibraryDocumentTemplateSearchCondition condition) {
        return searchLibraryDocumentTemplate(condition, 0, null);
    }

    public ArrayList<DmManagedObjectBase> searchLibraryDocumentTemplate(DmLibraryDocumentTemplateSearchCondition condition, int limit, ArrayList<String> entityIdList) {
        // Predicate, sort and fetch are all built and run under the core manager's lock, on the
        // shared common context.
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest request = createMyFetchRequest();
            DmPredicate predicate = createSearchPredicate(condition, entityIdList);
            ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(condition);
            DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();
            
            ArrayList<DmManagedObjectBase> results;
            results = m_coreDataManager.executeFetchRequest(request, commonContext, predicate, sortCondList, 0, limit);
            
            return results;
        }
    }

    /**
     * Same as the three-argument form with limit 0 and no entity id list.
     */
    public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition condition) {
        return searchLibraryDocumentTemplateId(condition, 0);
    }

    public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition condition, int limit) {
        return searchLibraryDocumentTemplateId(condition, limit, null);
    }
    
    /**
     * Runs the same fetch as searchLibraryDocumentTemplate but returns only the entity ids, in the
     * fetched order.
     */
    public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition condition, int limit, ArrayList<String> entityIdList) {
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest request = createMyFetchRequest();
            DmPredicate predicate = createSearchPredicate(condition, entityIdList);
            ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(condition);
            DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();

            ArrayList<DmManagedObjectBase> fetchResults;
            
            fetchResults = m_coreDataManager.executeFetchRequest(request, commonContext, predicate, sortCondList, 0, limit);
            ArrayList<String> results = new ArrayList<String>();
            for (DmManagedObjectBase data : fetchResults) {
                results.add(data.getEntityId());
            }
            return results;
        }
    }
    
    /**
     * Differs from the three-argument form only in fetching through the caller's ctx instead of
     * the shared common context.
     */
    public ArrayList<String> searchLibraryDocumentTemplateId(DmLibraryDocumentTemplateSearchCondition condition, int limit, ArrayList<String> entityIdList, DmManagedObjectContext ctx) {
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest request = createMyFetchRequest();
            DmPredicate predicate = createSearchPredicate(condition, entityIdList);
            ArrayList<DmSortDescriptor> sortCondList = createSearchSortCondition(condition);

            ArrayList<DmManagedObjectBase> fetchResults;
            
            fetchResults = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortCondList, 0, limit);
            ArrayList<String> results = new ArrayList<String>();
            for (DmManagedObjectBase data : fetchResults) {
                results.add(data.getEntityId());
            }
            
            return results;
        }
    }

    /**
     * Marks a template as synced: its resourceId becomes the server id and its type becomes
     * UserDCSynced, which is the form getDocumentIdFromUserTemplateEntityId resolves through
     * DmDocumentSyncDataManager. An unknown entityId only logs a warning and changes nothing.
     */
    public void setDCServerId(String serverId, String entityId) {
        DmLibraryDocumentTemplateMetaData metaData = (DmLibraryDocumentTemplateMetaData) getMetaData(entityId);
        if (metaData != null) {
            DmLibraryDocumentTemplateMetaData mmetaData = metaData;
            mmetaData.setResourceId(serverId);
            mmetaData.setType(DmLibraryDocumentTemplateType.UserDCSynced);
            putMetaData(mmetaData);
        } else {
            CmLog.warn("entityId:%s is not exists data. skipped....", entityId);
        }
    }

    /**
     * ユーザテンプレートエントリIDからドキュメントエントリIDを引く
     */
    public String getDocumentIdFromUserTemplateEntityId(String entityId) {
    	
    	// Runs the context-taking overload inside a transaction on the update context and returns
    	// its result, or null on any exception.
    	String documentId = null;
    	DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
    	DmManagedObjectRequest request = createMyFetchRequest();
    	
    	// The anonymous Callable cannot assign a local variable, so it reports its result by
    	// appending to this final buffer.
    	final StringBuffer docId = new StringBuffer();
    	
    	try {
    		// The lookup runs through executeInTransaction with the update context and a fresh
    		// fetch request; the context-taking overload reads the metadata through ctx.
    		executeInTransaction(ctx, request, new Callable<Void>() {
    			@Override
    			public Void call() throws Exception {
	    			String foundDocumentId = getDocumentIdFromUserTemplateEntityId(entityId, ctx);
	    			if (foundDocumentId != null)
	    				docId.append(foundDocumentId);
	    			return null;
    			}
    		});
    	} catch(Exception e) {
    		// Any exception from the transaction is logged and null is returned, whatever the
    		// buffer holds.
    		CmLog.error("Unable to get document id from user template entity id");
    		return documentId;
    	}
    	
    	// An empty buffer, meaning nothing found or an empty id, is turned into null.
    	if (docId.length() > 0)
    		documentId = docId.toString();
    	
    	return documentId;
    }
    
    /**
     * Chooses the result by template type. UserNotDCSync returns the resourceId directly, and
     * UserDCSynced treats the resourceId as a server id and returns the entity id of the matching
     * DmDocumentSyncData. Downloaded, System, other types and missing metadata log a warning and
     * return null. For example, a UserDCSynced template whose resourceId has no sync data returns
     * null without a warning.
     */
    public String getDocumentIdFromUserTemplateEntityId(String entityId, DmManagedObjectContext ctx) {
        String documentId = null;
        DmLibraryDocumentTemplateMetaData meta = (DmLibraryDocumentTemplateMetaData)getMetaData(entityId, ctx);
        if (meta == null) {
            CmLog.warn("template entityId:%s is not contains metadata. return null.", entityId);
        } else if (meta.getType() == DmLibraryDocumentTemplateType.Downloaded || meta.getType() == DmLibraryDocumentTemplateType.System) {
            // システムまたからダウンロードのものを弾く
            CmLog.warn("template entityId:%s is not user note-style return null.", entityId);
        } else if (meta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {
            // もともとDocCacheと非同期
            documentId = meta.getResourceId();
        } else if (meta.getType() == DmLibraryDocumentTemplateType.UserDCSynced) {
            // DocCacheに同期済み
            DmDocumentSyncDataManager mgr = DmDocumentSyncDataManager.getInstance();
            // This lookup goes through the document sync manager's own storage, not through ctx.
            DmDocumentSyncData syncData = mgr.getMetaDataWithServerResourceId(meta.getResourceId());
            // If no sync data exists for the server ID, the result stays null.
            if (syncData != null) {
                documentId = syncData.getEntityId();
            }
        } else {
            // 合法ないタイプのものは弾く
            CmLog.warn("template entityId:%s is invalid type:%s. return null.", entityId, meta.getType());
        }

        return documentId;
    }
    
    /**
     * ドキュメントエントリIDからテンプレートエントリIDを引く
     */
    public String getTemplateEntityIdFromDocumentId(String entityId) {
        // The document's sync data decides the search: with a server id it looks for a
        // UserDCSynced template whose resourceId is that server id, otherwise for a UserNotDCSync
        // template whose resourceId is the document entity id. Missing sync data also takes the
        // UserNotDCSync path.
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(entityId);
        String _serverId = null;
        if (syncData != null) {
            _serverId = syncData.getServerId();
        }

        DmLibraryDocumentTemplateSearchCondition condition = new DmLibraryDocumentTemplateSearchCondition();
        if (_serverId != null) {
            condition.setType(DmLibraryDocumentTemplateType.UserDCSynced);
            condition.setResourceId(_serverId);
        } else {
            condition.setType(DmLibraryDocumentTemplateType.UserNotDCSync);
            condition.setResourceId(entityId);
        }

        // Runs on the shared context with no limit argument, so every match is fetched.
        ArrayList<DmManagedObjectBase> result = searchLibraryDocumentTemplate(condition);
        String templateEntityId;
        // Exactly one match is needed. With zero or several matches it logs and returns null, so
        // duplicates are never resolved by picking one.
        if (result.size() == 1) {
            DmLibraryDocumentTemplateMetaData meta = (DmLibraryDocumentTemplateMetaData)result.get(0);
            templateEntityId = meta.getEntityId();
        } else {
            CmLog.warn("docId:%s is not contains metadata. return null.", entityId);
            templateEntityId = null;
        }

        return templateEntityId;
    }


    /**
     * ドキュメントエントリIDからテンプレートエントリIDを引く
     */
    public String getTemplateEntityIdFromDocumentId(String entityId, DmManagedObjectContext ctx) {
        String templateEntityId = null;
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(entityId);
        if (syncData != null) {
            DmLibraryDocumentTemplateSearchCondition condition = new DmLibraryDocumentTemplateSearchCondition();
            if (syncData.getServerId() != null) {
                condition.setType(DmLibraryDocumentTemplateType.UserDCSynced);
                condition.setResourceId(syncData.getServerId());
            } else {
                condition.setType(DmLibraryDocumentTemplateType.UserNotDCSync);
                condition.setResourceId(entityId);
            }

            ArrayList<DmManagedObjectBase> result = searchLibraryDocumentTemplate(condition);
            // As in the one-argument form, only a unique match gives a result; otherwise it logs
            // and returns null.
            if (result.size() == 1) {
                DmLibraryDocumentTemplateMetaData meta = (DmLibraryDocumentTemplateMetaData)result.get(0);
                templateEntityId = meta.getEntityId();
            } else {
                CmLog.warn("docId:%s is not contains metadata. return null.", entityId);
            }
        }

        return templateEntityId;
    }
    
    /**************************************************************************
     * sql function
     **************************************************************************/

    @Override
    protected DmPredicate getPredicate() {
        // Throws if sqlAccessManager has not yet been called, because _sqlDriver is set only
        // there.
        return _sqlDriver.getPredicate();
    }

    /**
     * Creates the static driver once under _lockObject on the "metadata" database helper, then
     * returns the same driver on every call; m_databaseHelper is set only on that first call.
     */
    @Override
    public DmSqlDriver sqlAccessManager() {
        synchronized (_lockObject) {
            if (_sqlDriver == null) {
                m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
                _sqlDriver = new DmSqlAccessManager<DmLibraryDocumentTemplateMetaData>(m_databaseHelper, new DmLibraryDocumentTemplateMetaData[0]);
            }
        }
        return _sqlDriver;
    }
}
