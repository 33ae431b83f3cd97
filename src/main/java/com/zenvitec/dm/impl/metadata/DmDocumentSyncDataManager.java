/*
 * Tracks a sync record for each document entity ID, holding the current and previous sync type, a
 * status string and server-side fields, stored through a shared "metadata" database helper.
 * Callers mark documents New, Update or Delete with status "target" through the put methods in
 * their own context. The setEnd methods later close those records out, either moving them to
 * Synced with status "end" or deleting them, and the read methods look records up by sync type or
 * server ID. One lazily created instance and one static SQL driver are shared by all callers, and
 * getPredicate reads the driver that sqlAccessManager creates without creating it itself. Two bulk
 * operations either re-mark every pending record or reset all records back to New.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.metadata.entity.DmSystemMetaData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * DmDocumentSyncData を管理するクラス.
 * 
 */
public class DmDocumentSyncDataManager extends DmMetaDataManagerBase {
    
    /**
     * The single shared instance, created on the first getInstance call and never set back to
     * null.
     */
    static private DmDocumentSyncDataManager _instance = null;
    /**
     * Guards creation of both the instance and the static SQL driver, so concurrent first calls
     * build each of them at most once.
     */
    static private final Object _lockObject = new Object();
    /**
     * Static SQL driver shared by every call; it stays null until sqlAccessManager runs, and
     * getPredicate reads it directly.
     */
    static private DmSqlDriver _sqlDriver = null;
    
    //-------------------------------------------------------------------------
    /**
     * クラスのインスタンスを取得する.
     * 
     * @return このクラスのインスタンス.
     */
    public static DmDocumentSyncDataManager getInstance() {
        // The null check runs inside the lock, so two threads racing on the first call still get
        // the same object; the core manager is fetched only at that point.
        synchronized (_lockObject) {
            if (_instance == null) {
                DmCoreDataManager manager = DmCoreDataManager.sharedManager();
                _instance = new DmDocumentSyncDataManager(manager);
            }
        }
        // Returned outside the lock, which works because once the field is set it is never
        // cleared.
        return _instance;
    }
    
    //-------------------------------------------------------------------------
    /**
     * シングルトンを実現するためのprivateのコンストラクタ.
     * 
     * @param dataManager　DmCoreDataManager.
     */
    private DmDocumentSyncDataManager(DmCoreDataManager dataManager) {
        super();
        // The core manager is both the query engine and the monitor that the two read methods
        // below lock on.
        m_coreDataManager = dataManager;
    }
    
    //-------------------------------------------------------------------------
        // 抽象関数
    //-------------------------------------------------------------------------
    /* (非 Javadoc)
     * @see com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase#newMetaDataInner(com.zenvitec.dm.fw.metadata.DmManagedObjectContext)
     */
    @Override
    public DmManagedObjectBase newMetaDataInner(
            DmManagedObjectContext managedObjectContext) {
        
        // The context argument is not used; each call yields a fresh record that has not been
        // saved.
        return new DmDocumentSyncData();
    }
    
    /**
     * 指定した同期種別のエンティティIDの一覧を取得する.
     * 
     * @param syncType 同期種別.
     * @return エンティティIDの一覧.
     */
    public ArrayList<String> getEntityIdListWithSyncType(DmEntitySyncType syncType) {
        // Locks on the shared core manager, the same monitor getMetaDataWithServerResourceId uses,
        // so these two reads never interleave; the transactional methods below take no such lock
        // themselves.
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest request = createMyFetchRequest();
            // A fresh predicate from the shared driver; the equality test below is added to its
            // where clause.
            DmPredicate predicate = getPredicate();
            Where<?, Integer> where = predicate.getPredicate();
            try {
                where.eq("syncType", syncType);
            } catch (SQLException e) {
                CmLog.error("Unable to create where Clause : syncType = %s", syncType.toString());
                // A failure to build the clause yields null rather than an empty list, so callers
                // have to handle both.
                return null;
            }
          
            // SortDescriptorの作成
            String sortFunc = DmDocumentSyncData.sortKeyItemOfString();
            // Sorts on the record's string sort key with the flag set to true, the same ordering
            // the server ID lookup uses.
            DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add(sortDesc);
            
            // Reads through the common context, not the update context that the write methods use.
            DmManagedObjectContext commonContext = m_coreDataManager
                    .managedObjectContext();
            // Fetch
            ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager
                    .executeFetchRequest(request, commonContext, predicate,
                            sortDescArray, 0, 0);
            
            // 結果をArrayListに詰めなおして返す.
            ArrayList<String> results = new ArrayList<String>();
            // Only the entity IDs leave this method; the fetched records are dropped. For example,
            // two records of type Update give a list of their two IDs in sort-key order.
            for (DmManagedObjectBase data : fetchResults) {
                results.add(data.getEntityId());
            }
            return results;
        }
    }
    
    public ArrayList<String> getEntityIdListWithProperty(String key, Object obj) {
        // not implements
        return null;
    }

    /**
     * Return synchronization meta by ServerResource ID
     * @param serverResourceId
     * @return
     */
    public DmDocumentSyncData getMetaDataWithServerResourceId(String serverResourceId) {
        
        // Takes the same lock as the list query above.
        synchronized (m_coreDataManager) {
            
            DmManagedObjectRequest request = createMyFetchRequest();
            
            DmPredicate predicate = getPredicate();
            Where<?, Integer> where = predicate.getPredicate();
            
            // The server ID is not written into the SQL text; it is stored as the value for a
            // SelectArg placeholder in the predicate's binding map, and the where clause refers to
            // that placeholder.
            HashMap<SelectArg, String> bindings = predicate.getBindings();
            
            SelectArg arg = new SelectArg();
            
            // Because toString is called on the ID, a null ID throws NullPointerException here,
            // before any query is built.
            bindings.put(arg, serverResourceId.toString());
            
            try {
                where.eq("serverId", arg);
            } catch (SQLException e) {
                CmLog.error("Unable to create where Clause : serverId = %s", serverResourceId);
                return null;
            }
            
            String sortFunc = DmDocumentSyncData.sortKeyItemOfString();
            DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add(sortDesc);
            
            // Offset 0 and count 1 mean at most the first record in sort-key order is read; if
            // several records share a server ID, only that one comes back.
            ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest(request, m_coreDataManager.managedObjectContext(), predicate, sortDescArray, 0, 1);
            
            DmDocumentSyncData data = null;
            // A null or empty result gives null, just as a missing match or a failed where clause
            // does.
            if(results != null && results.size() > 0) {
                data = (DmDocumentSyncData)results.get(0);
            }
            return data;
        }
    }

    /**
     * 追加した同期情報をクリアします.
     * @param entityId 対象ドキュメントのエンティティID.
     */
    public void setEndnewSyncInfo(final String entityId) {
        // All changes go through the update context, inside the transaction that
        // executeInTransaction runs around the callable.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate(); 
        DmManagedObjectRequest request = createMyFetchRequest();
        try {
            this.executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // SyncMetaData
                    DmDocumentSyncData selData = (DmDocumentSyncData)getMetaData(entityId, ctx);
                    // The lookup uses the transaction's context, so it sees the same state that
                    // the write below will change.
                    if (selData == null) {
                        // 何もしない
                        CmLog.warn("DmDocumentSyncDataManager#setEndnewSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        // Throwing is the callable's only way to report failure; anything that
                        // escapes executeInTransaction is caught below and only logged, so the
                        // caller gets no result either way.
                        throw new Exception();
                    } else {
                        DmDocumentSyncData mdata = selData;
                        // The current type is saved as the previous type before it is replaced.
                        // For example, a record of type New ends as prev New, type Synced, status
                        // "end".
                        mdata.setSyncTypePrev(mdata.getSyncType());
                        mdata.setSyncType(DmEntitySyncType.Synced);
                        mdata.setSyncStatus("end");
                        // A failed write is turned into an exception so that the transaction body
                        // stops instead of returning normally.
                        if (!putMetaDataTrans(mdata, ctx)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("Unable to set end new sync info");
        }
    }
    
    /**
     * 更新した同期情報をクリアします.
     * @param entityId 対象ドキュメントのエンティティID.
     */
    public void setEndToUpdateSyncInfo(final String entityId) {
        // Performs the same transition as setEndnewSyncInfo; only the log texts differ.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate(); 
        DmManagedObjectRequest request = createMyFetchRequest();
        try {
            this.executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // SyncMetaData
                    DmDocumentSyncData selData = (DmDocumentSyncData)getMetaData(entityId, ctx);
                    if (selData == null) {
                        // 何もしない
                        CmLog.warn("DmDocumentSyncDataManager#setEndToUpdateSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        DmDocumentSyncData mdata = selData;
                        mdata.setSyncTypePrev(mdata.getSyncType());
                        mdata.setSyncType(DmEntitySyncType.Synced);
                        mdata.setSyncStatus("end");
                        if (!putMetaDataTrans(mdata, ctx)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("Unable to set end to update sync info");
        }
    }
    
    /**
     * 削除した同期情報をクリアします.
     * @param entityId 対象ドキュメントのエンティティID.
     */
    public void setEndToDeleteSyncInfo(final String entityId) {
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate(); 
        DmManagedObjectRequest request = createMyFetchRequest();
        try {
            this.executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // SyncMetaData
                    DmDocumentSyncData selData = (DmDocumentSyncData)getMetaData(entityId, ctx);
                    if (selData == null) {
                        // 何もしない
                        CmLog.warn("DmDocumentSyncDataManager#setEndToDeleteSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        // Unlike the other setEnd methods, a finished delete removes the sync
                        // record entirely instead of marking it Synced.
                        if (!deleteMetaDataTrans(entityId, ctx)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("Unable to set end to delete sync info");
        }
    }
    
    /**
     * サーバーからのDownload同期情報をクリアします.
     * @param entityId 対象ドキュメントのエンティティID.
     */
    public void setEndToServerDownloadSyncInfo(final String entityId) {
        // Performs the same transition as setEndnewSyncInfo, with its own log texts.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate(); 
        DmManagedObjectRequest request = createMyFetchRequest();
        try {
            this.executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // SyncMetaData
                    DmDocumentSyncData selData = (DmDocumentSyncData)getMetaData(entityId, ctx);
                    if (selData == null) {
                        // 何もしない
                        CmLog.warn("DmDocumentSyncDataManager#setEndToServerDownloadSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    } else {
                        DmDocumentSyncData mdata = selData;
                        mdata.setSyncTypePrev(mdata.getSyncType());
                        mdata.setSyncType(DmEntitySyncType.Synced);
                        mdata.setSyncStatus("end");
                        if (!putMetaDataTrans(mdata, ctx)) {
                            throw new Exception();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("Unable to set end to download sync info");
        }
    }
    
    /**
     * Shared body of the three put methods: it loads or creates the record, stamps the time, moves
     * the current type into the previous slot, sets the new type with status "target" and writes
     * through the caller's context; no transaction or lock is taken here.
     */
    private boolean putSyncInfo(String entityId, DmEntitySyncType syncType, DmManagedObjectContext ctx) {
        // SyncMetaData
        DmDocumentSyncData syncData = (DmDocumentSyncData)getMetaData(entityId);
        DmDocumentSyncData putSyncData;
        if (syncData == null) {
            putSyncData = (DmDocumentSyncData)newMutableDataObject();
            putSyncData.setSyncTypePrev(DmEntitySyncType.New);
        } else {
            putSyncData = syncData;
        }
        
        putSyncData.setEntityId(entityId);
        // The sync time is the current wall-clock time.
        putSyncData.setSyncUpdate(new Date(System.currentTimeMillis()));
        // For example, with an existing type of Update, putDeleteSyncInfo leaves prev Update, type
        // Delete, status "target".
        putSyncData.setSyncTypePrev(putSyncData.getSyncType());
        putSyncData.setSyncType(syncType);
        putSyncData.setSyncStatus("target");
        
        return putMetaDataTrans(putSyncData, ctx);
    }
    
    /**
     * 追加された同期情報を追加します.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期情報を追加することができない場合.
     */
    public boolean putNewSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // Marks the document New with status "target" and returns whatever the write returns.
        return putSyncInfo(entityId, DmEntitySyncType.New, ctx);
    }
    
    /**
     * 更新された同期情報を追加します.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期情報を追加することができない場合.
     */
    public boolean putUpdateSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // Marks the document Update with status "target".
        return putSyncInfo(entityId, DmEntitySyncType.Update, ctx);
    }
    
    /**
     * 削除された同期情報を追加します.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期情報を追加することができない場合.
     */
    public boolean putDeleteSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // Marks the document Delete with status "target"; revertFromDeleteSyncInfo can undo this
        // step using the saved previous type.
        return putSyncInfo(entityId, DmEntitySyncType.Delete, ctx);
    }
    
    /**
     * 削除状態から前の状態に戻す.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期状態を戻すことができない場合.
     */
    public boolean revertFromDeleteSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // SyncMetaData
        DmDocumentSyncData syncData = (DmDocumentSyncData)getMetaData(entityId);
        // The result ends up false only when the chosen write reports failure.
        boolean result = false;
        if (syncData == null) {
            // With no record there is no earlier type to restore, so the document is recorded as
            // New instead.
            result = putNewSyncInfo(entityId, ctx);
        } else {
            DmDocumentSyncData putSyncData = syncData;
            // Swaps the types back: the type saved before the delete becomes current again and
            // Delete becomes previous. For example, prev Update with type Delete turns into type
            // Update with prev Delete; the status is left unchanged.
            putSyncData.setSyncType(putSyncData.getSyncTypePrev());
            putSyncData.setSyncTypePrev(DmEntitySyncType.Delete);
            putSyncData.setSyncUpdate(new Date(System.currentTimeMillis()));
            result = putMetaDataTrans(putSyncData, ctx);
        }
        return result;
    }

    /**
     * 追加された同期情報を削除します.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期情報を削除することができない場合.
     */
    public boolean removeNewSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // Deletes the record whatever its sync type; the three remove methods differ only in name.
        return deleteMetaDataTrans(entityId, ctx);
    }
    
    /**
     * 更新された同期情報を削除します.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期情報を削除することができない場合.
     */
    public boolean removeUpdateSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // Same deletion as removeNewSyncInfo.
        return deleteMetaDataTrans(entityId, ctx);
    }
    
    /**
     * 削除された同期情報を削除します.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @param ctx ManagedObjectContext.
     * @return trueの時、正常、falseの時、異常が発生し同期情報を削除することができない場合.
     */
    public boolean removeDeleteSyncInfo(String entityId, DmManagedObjectContext ctx) {
        // Same deletion as removeNewSyncInfo.
        return deleteMetaDataTrans(entityId, ctx);
    }

    /**
     * 追加された同期情報を含むかどうかを調べる.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @return trueの時、含む、falseの時、含まない.
     */
    public boolean containsNewSyncInfo(String entityId) {
        // Checks only the current type, and a missing record gives false; the lookup passes no
        // context.
        DmDocumentSyncData syncData = (DmDocumentSyncData)getMetaData(entityId);
        return (syncData != null && syncData.getSyncType() == DmEntitySyncType.New);
    }
    
    /**
     * 更新された同期情報を含むかどうかを調べる.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @return trueの時、含む、falseの時、含まない.
     */
    public boolean containsUpdateSyncInfo(String entityId) {
        DmDocumentSyncData syncData = (DmDocumentSyncData)getMetaData(entityId);
        // Same check as containsNewSyncInfo, for type Update.
        return (syncData != null && syncData.getSyncType() == DmEntitySyncType.Update);
    }
    
    /**
     * 削除された同期情報を含むかどうかを調べる.
     * 
     * @param entityId 対象ドキュメントのエンティティID.
     * @return trueの時、含む、falseの時、含まない.
     */
    public boolean containsDeleteSyncInfo(String entityId) {
        DmDocumentSyncData syncData = (DmDocumentSyncData)getMetaData(entityId);
        // Same check as containsNewSyncInfo, for type Delete.
        return (syncData != null && syncData.getSyncType() == DmEntitySyncType.Delete);
    }
    
    /**
     * 同期状態を初期化する.
     * @return trueの時、正常、falseの時、異常が発生した場合.
     */
    public boolean initSyncStatus() {
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate(); 
        final DmManagedObjectRequest request = createMyFetchRequest();
        boolean succeeded;
        try {
            // Like the setEnd methods, this runs inside a transaction on the update context, but
            // any failure here is also reported back to the caller as false.
            this.executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The where clause is built on the request's own predicate, which is then
                    // passed to the fetch.
                    DmPredicate predicate = request.predicate();
                    Where<?, Integer> where = predicate.getPredicate();
                    // The three equality tests joined by or select every record still pending as
                    // New, Delete or Update; Synced records are left alone.
                    try {
                        where.eq("syncType", DmEntitySyncType.New);
                        where.or();
                        where.eq("syncType", DmEntitySyncType.Delete);
                        where.or();
                        where.eq("syncType", DmEntitySyncType.Update);
                    } catch (SQLException e) {
                        CmLog.error("Unable to create where Clause : syncType = ...");
                        // Rethrown as a plain exception so that the transaction body stops and the
                        // method returns false.
                        throw new Exception();
                    }
                    
                    // Fetch
                    ArrayList<DmManagedObjectBase> results = m_coreDataManager
                            .executeFetchRequest(request, ctx, predicate, null, 0, 0);
                    // Each pending record gets its status set back to "target" without its type
                    // changing; the result of each write is not checked.
                    for(DmManagedObjectBase data : results) {
                        DmDocumentSyncData updateData = (DmDocumentSyncData)data;
                        updateData.setSyncStatus("target");
                        putMetaDataTrans(updateData, ctx);
                    }
                    // Resets the context for this request after all the writes and before the body
                    // returns.
                    ctx.reset(request);
                    return null;
                }
            });
            // Reached only when no exception escaped executeInTransaction.
            succeeded = true;
        } catch (Exception e) {
            CmLog.error("Unable to init sync status");
            succeeded =  false;
        }
        return succeeded;
    }
    
    /**
     * サーバーとの同期を禁止して、同期情報をすべてのドキュメントをnew状態にする.
     * @return trueの時、正常、falseの時、異常が発生した場合.
     */
    public boolean disconnectAndResetAllSyncInfo() {
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate(); 
        final DmManagedObjectRequest request = createMyFetchRequest();
        boolean succeeded;
        try {
            this.executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // No where clause is added here, so the fetch returns every sync record.
                    DmPredicate predicate = request.predicate();
                    
                    // Fetch
                    ArrayList<DmManagedObjectBase> results = m_coreDataManager
                        .executeFetchRequest(request, ctx, predicate, null, 0, 0);
                    for(DmManagedObjectBase data : results) {
                        // Records without an entity ID are skipped and stay as they are.
                        if (data.getEntityId() != null) {
                            String docId = data.getEntityId();
                            // ゴミ箱情報を取得
                            DmSystemMetaData sysMeta = (DmSystemMetaData)DmSystemMetaDataManager.getInstance().getMetaData(docId, ctx);
                            // Trashed documents lose their sync record and are skipped, so they
                            // never come back as New entries.
                            if (sysMeta != null && sysMeta.isTrashed()) {
                                // ゴミ箱の場合は同期情報を削除して続行
                                deleteMetaDataTrans(docId, ctx);
                                continue;
                            }
                            // ドキュメントIDからTemplateMetaDataを取得
                            DmLibraryDocumentTemplateMetaDataManager templateMetaMgr = 
                                DmLibraryDocumentTemplateMetaDataManager.getInstance();
                            // Checks, in the same context, whether the document has a template
                            // record.
                            String templateId = templateMetaMgr.getTemplateEntityIdFromDocumentId(docId, ctx);
                            if (templateId != null) {
                                // DBからテンプレートIDを取得し、TemplateMetaダウンロードテンプレートをコピーテンプレートにする.
                                DmLibraryDocumentTemplateMetaData templateMeta = (DmLibraryDocumentTemplateMetaData)templateMetaMgr.getMetaData(templateId, ctx);
                                DmLibraryDocumentTemplateMetaData mtm = templateMeta;
                                // The template is pointed at the local document ID and given type
                                // UserNotDCSync before being written back.
                                mtm.setResourceId(docId);
                                mtm.setType(DmLibraryDocumentTemplateType.UserNotDCSync);
                                templateMetaMgr.putMetaDataTrans(mtm, ctx);
                            }
                            
                            DmDocumentSyncData resetData = (DmDocumentSyncData)data;
                            // Resets the record to type New with status "nop", clears the server
                            // ID and last synced revision, and sets both times to now; the
                            // previous type is left unchanged.
                            resetData.setSyncStatus("nop");
                            resetData.setSyncType(DmEntitySyncType.New);
                            resetData.setServerId(null);
                            resetData.setLastSyncedRevision(null);
                            // The current time is converted to its number form and back to a Date
                            // before being stored.
                            resetData.setServerUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
                            resetData.setSyncUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
                            putMetaDataTrans(resetData, ctx);
                        }
                    }
                    // Resets the context for this request after all records have been handled, as
                    // initSyncStatus does.
                    ctx.reset(request);
                    return null;
                }
            });
            // Reached only when no exception escaped executeInTransaction.
            succeeded = true;
        } catch (Exception e) {
            CmLog.error("Unable to disconnect and reset all sync info");
            succeeded = false;
        }
        return succeeded;
    }
    //-------------------------------------------------------------------------
    /**
     * Predicateを取得する(サブクラス用).
     * 
     * @return 作成したPredicate.
     */
    @Override
    protected DmPredicate getPredicate() {
        // Reads the static driver without creating it; only sqlAccessManager assigns that driver.
        return _sqlDriver.getPredicate();
    }
    
    /**
     * sqlAccessManagerを取得します.
     * 
     * @return sqlAccessManager
     */
    @Override
    public DmSqlDriver sqlAccessManager() {
        // Takes the same lock as getInstance, so the driver and its helper are built only once.
        synchronized (_lockObject) {
            if (_sqlDriver == null) {
                // Also sets the base class's helper field, using the helper the pool holds under
                // the "metadata" key.
                m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper(
                        "metadata");
                // An empty DmDocumentSyncData array is passed along with the helper; it carries no
                // records.
                _sqlDriver = new DmSqlAccessManager<DmDocumentSyncData>(
                        m_databaseHelper, new DmDocumentSyncData[0]);
            }
        }
        // Every call after the first returns the same driver.
        return _sqlDriver;
    }

}
