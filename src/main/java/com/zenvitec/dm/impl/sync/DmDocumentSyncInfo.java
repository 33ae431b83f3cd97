/*
 * Implements the document side of the DmSyncInfo contract by keeping one sync record
 * (DmDocumentSyncData) per document id in DmDocumentSyncDataManager. A record carries a sync type
 * (New, Update, Delete, Synced), the previous type, a status string (target, start, nop), a
 * timestamp and a server id. The put*SyncInfo methods set the type and mark the record as target,
 * fireStartSyncEntity and fireSkipSyncEntity move the status while an entity is synced, and the
 * list and contains* queries select ids by type. Document metadata, document contents and document
 * deletion are reached through their own managers, and many hooks of the contract are empty or
 * return null or fixed values here.
 */
package com.zenvitec.dm.impl.sync;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.sync.DmSyncInfo;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * ドキュメントの同期情報を保持。
 * メタデータ、状態管理にDmDocumentSyncDataManagerを用いる。
 */
public class DmDocumentSyncInfo extends DmSyncInfo {

    /**
     * ドキュメントコンテンツ名称のエクテンション。
     */
    public static final String CONTENTS_EXPORTDOC_EXT = "export.anydoc";

    /**
     * 同期状態を管理するクラスへのアクセサ。
     * @return 同期状態を管理するクラスのインスタンス
     */
    public DmDocumentSyncDataManager mySyncDataManager() {
        // Each accessor calls getInstance on every use rather than caching the result, and this
        // class keeps no instance fields of its own.
        return DmDocumentSyncDataManager.getInstance();
    }
    /**
     * DocumentMetaDataへアクセスするクラス。
     * @return ドキュメントメタデータを扱うオブジェクトのインスタンス。
     */
    public DmDocumentMetaDataManager myMetaDataManager() {
        return DmDocumentMetaDataManager.getInstance();
    }
    /**
     * DocumentContentsDataへアクセスするクラス。
     * @return ドキュメントのコンテンツを扱うオブジェクトのインスタンス。
     */
    public DmDocumentContentsManager myContentsManager() {
        return DmDocumentContentsManager.getInstance();
    }

    @Override
    public ArrayList<String> getNewSyncList() {
        // Returns the ids whose sync record has type New; the update, delete and no-edit lists
        // below filter the same records by Update, Delete and Synced.
        return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.New);
    }

    @Override
    public ArrayList<String> getUpdateSyncList() {
        return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.Update);
    }

    @Override
    public ArrayList<String> getDeleteSyncList() {
        return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.Delete);
    }

    @Override
    public void setEndToNewSyncInfo(String clientResourceId) {
        ;
    }

    @Override
    public void setEndToUpdateSyncInfo(String clientResourceId) {
        ;
    }

    @Override
    public void setEndToDeleteSyncInfo(String clientResourceId) {
        ;
    }

    @Override
    public void setEndToServerDownloadInfo(String clientResourceId) {
        ;
    }

    @Override
    public HashMap<String, Object> getSyncInfoMetaData(String clientResourceId) {
        return null;
    }

    @Override
    public void putSyncInfoMetaData(String clientResourceId, HashMap<String, String> erasable) {
        ;
    }

    @Override
    public boolean hasContentsData(String clientResourceId) {
        // Checks for the fixed name contents.bin, not CONTENTS_EXPORTDOC_EXT.
        return myContentsManager().existsContentsData(clientResourceId, "contents.bin");
    }

    @Override
    public double getDeletedTime(String clientResourceId) {
        return -1.0;
    }

    @Override
    public void fireStartSyncEntity(String clientResourceId){
        // Marks the entity as in progress with status start. A sync record must already exist for
        // the id, because the fetched record is dereferenced directly.
        DmDocumentSyncDataManager mgr = mySyncDataManager();
        DmDocumentSyncData syncData = (DmDocumentSyncData)mgr.getMetaData(clientResourceId);
        syncData.setSyncStatus("start");
        mgr.putMetaData(syncData);
    }

    @Override
    public void fireEndSyncEntity(String clientResourceId){
    }

    @Override
    public void fireSkipSyncEntity(String clientResourceId){
        // Puts the status back to target, the value the put*SyncInfo methods set, so a skipped
        // entity stays pending; the same precondition as fireStartSyncEntity holds.
        DmDocumentSyncDataManager mgr = mySyncDataManager();
        DmDocumentSyncData syncData = (DmDocumentSyncData)mgr.getMetaData(clientResourceId);
        syncData.setSyncStatus("target");
        mgr.putMetaData(syncData);
    }



    @Override
    public String getEntitySyncStatus(String clientResourceId){
        // Falls back to nop when there is no record or its status is null; otherwise the stored
        // string, such as target or start, is returned.
        String ret = "nop";

        DmDocumentSyncDataManager mgr = mySyncDataManager();
        DmDocumentSyncData syncData = (DmDocumentSyncData)mgr.getMetaData(clientResourceId);
        if(syncData != null){
            if(syncData.getSyncStatus() != null){
                ret = syncData.getSyncStatus();
            }
        }
        return ret;
    }

    @Override
    public boolean initSyncStatus(){
        DmDocumentSyncDataManager sdm = mySyncDataManager();
        boolean result = sdm.initSyncStatus();
        CmLog.debug("init :%s", result);
        return result;
    }

    @Override
    public String getServerResourceId(String clientResourceId) {
        return null;
    }

    @Override
    public double getLastUpdateTime(String clientResourceId) {
        // With no stored record, a fresh unsaved object is used only to read its timestamp and is
        // not persisted.
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData == null) {
            syncData = (DmDocumentSyncData)mySyncDataManager().newMutableDataObject();
        }
        // Converts milliseconds to seconds with a fraction, e.g. a syncUpdate of 1500 ms gives
        // 1.5.
        return (double)syncData.getSyncUpdate().getTime() / 1000.0;
    }

    @Override
    public String getServerSyncedTime(HashMap<String, String> systemMeta) {
        // Reads the syncUpdate entry of the given system metadata as a string; an absent key gives
        // null.
        String ret = systemMeta.get("syncUpdate");
        if(ret == null){
            ret = null;
        }
        return ret;
    }

    @Override
    public String getClientIdFromServerResourceId(String serverResourceId) {
        return null;
    }

    @Override
    public String generateClientId() {
        // Draws ids from generateRootId("DOCUMENT") until one is not among the existing document
        // metadata ids. The id list is read once before the loop, so ids added afterwards are not
        // checked.
        DmManagedObjectContext context = new DmManagedObjectContext();
        ArrayList<String> idList = myMetaDataManager().getEntityIdAllForContext(context);
        CmLocalIdManager idm = CmLocalIdManager.getInstance();
        String docId = idm.generateRootId("DOCUMENT");
        while(idList.contains(docId)){
            docId = idm.generateRootId("DOCUMENT");
        }
        return docId;
    }

    @Override
    public void setServerResourceId(String serverResourceId, String clientResourceId) {
        // Creates the record when it is missing and only sets the server id. Type, status and
        // timestamp of an existing record are left unchanged, and a newly created one keeps
        // whatever newMutableDataObject gives it.
        DmDocumentSyncDataManager mgr = mySyncDataManager();

        DmDocumentSyncData syncData = (DmDocumentSyncData)mgr.getMetaData(clientResourceId);
        if (syncData == null) {
            syncData = (DmDocumentSyncData)mgr.newMutableDataObject();
            syncData.setEntityId(clientResourceId);
        }
        syncData.setServerId(serverResourceId);
        mgr.putMetaData(syncData);
    }

    @Override
    public boolean isDeleteSyncServerResourceId(String serverResourceId) {
        // getDeleteSyncClientIdFromServerId returns null in this class, so this method yields
        // false here.
        String dcrid = getDeleteSyncClientIdFromServerId(serverResourceId);
        return  dcrid != null;
    }

    @Override
    public String getDeleteSyncClientIdFromServerId(String serverResourceId) {
        return null;
    }

    @Override
    public String getDeleteSyncServerResourceId(String clientResourceId) {
        // Returns the server id only while the record's type is Delete; for any other record, or
        // none, the result is null.
        DmDocumentSyncDataManager mgr = mySyncDataManager();
        DmDocumentSyncData syncData = (DmDocumentSyncData)mgr.getMetaData(clientResourceId);
        if (syncData != null && syncData.getSyncType() == DmEntitySyncType.Delete) {
            return syncData.getServerId();
        }
        return null;
    }




    @Override
    public void putNewSyncInfo(String clientResourceId) {
        DmDocumentMetaDataManager documentMetaManager = myMetaDataManager();
        DmDocumentMetaData docData = (DmDocumentMetaData)documentMetaManager.getMetaData(clientResourceId);


        // An existing record is reused, so its server id and previous type survive; type, status
        // and timestamp are overwritten with New, target and the current time.
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);

        if (syncData == null) {
            syncData = (DmDocumentSyncData)mySyncDataManager().newMutableDataObject();
        }

        // Setting the entity id unconditionally keys a freshly created record by this id.
        syncData.setEntityId(clientResourceId);

        syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
        syncData.setSyncType(DmEntitySyncType.New);
        syncData.setSyncStatus("target");

        mySyncDataManager().putMetaData(syncData);
    }


    @Override
    public void putUpdateSyncInfo(String clientResourceId) {
        // Before switching to Update, the old type is kept in syncTypePrev, and a record created
        // here gets New as its previous type. Example: a Synced record becomes type Update,
        // previous Synced, status target.
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData == null) {
            // 同期情報が無い場合は新規として作成
            syncData = (DmDocumentSyncData)mySyncDataManager().newMutableDataObject();
            syncData.setEntityId(clientResourceId);
            syncData.setSyncStatus("target");
            syncData.setSyncTypePrev(DmEntitySyncType.New);
        }else{
            syncData.setSyncTypePrev(syncData.getSyncType());
        }

        syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
        syncData.setSyncType(DmEntitySyncType.Update);
        syncData.setSyncStatus("target");

        mySyncDataManager().putMetaData(syncData);
    }


    @Override
    public void putDeleteSyncInfo(String clientResourceId) {
        // Follows the same pattern as putUpdateSyncInfo with type Delete; the previous type saved
        // here is what revertFromDeleteSyncInfo restores. Two calls in a row store Delete as the
        // previous type, so a later revert leaves the type at Delete.
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData == null) {
            // 同期情報が無い場合は新規として作成
            syncData = (DmDocumentSyncData)mySyncDataManager().newMutableDataObject();
            syncData.setEntityId(clientResourceId);
            syncData.setSyncStatus("nop");
            syncData.setSyncTypePrev(DmEntitySyncType.New);
        }else{
            syncData.setSyncTypePrev(syncData.getSyncType());
        }

        syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
        syncData.setSyncType(DmEntitySyncType.Delete);
        syncData.setSyncStatus("target");

        mySyncDataManager().putMetaData(syncData);
    }
    /**
     * Undoes a pending delete. With no record the document is registered as New, and a record
     * whose type is not Delete is left untouched.
     */
    public void revertFromDeleteSyncInfo(String clientResourceId) {
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData == null) {
            putNewSyncInfo(clientResourceId);
        }else{
            CmLog.debug("syncType:::%s", syncData.getSyncType());
            CmLog.debug("syncTypePrev:::%s", syncData.getSyncTypePrev());
            if(syncData.getSyncType() == DmEntitySyncType.Delete){

                // Swaps type and previous type. Example: a Synced record after putDeleteSyncInfo
                // has type Delete and previous Synced; reverting gives type Synced, previous
                // Delete and status nop, so it is not picked as a target, while a New or Update
                // record comes back with status target.
                syncData.setSyncType( syncData.getSyncTypePrev() );
                syncData.setSyncTypePrev(DmEntitySyncType.Delete);
                syncData.setSyncUpdate(new Date(System.currentTimeMillis()));
                if(syncData.getSyncType() == DmEntitySyncType.Synced){
                    syncData.setSyncStatus("nop");
                }else{
                    syncData.setSyncStatus("target");
                }
                mySyncDataManager().putMetaData(syncData);
            }
        }
    }

    @Override
    public void removeNewSyncInfo(String clientResourceId) {
        // Each of the three remove* methods deletes the whole record, whatever its current type,
        // so the id drops out of every sync list.
        mySyncDataManager().deleteMetaData(clientResourceId);
    }

    @Override
    public void removeUpdateSyncInfo(String clientResourceId) {
        mySyncDataManager().deleteMetaData(clientResourceId);
    }

    public void removeDeleteSyncInfo(String clientResourceId) {
        mySyncDataManager().deleteMetaData(clientResourceId);
    }

    @Override
    public boolean containsNewSyncInfo(String clientResourceId) {
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData != null && syncData.getSyncType() == DmEntitySyncType.New) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsUpdateSyncInfo(String clientResourceId) {
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData != null && syncData.getSyncType() == DmEntitySyncType.Update) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsDeleteSyncInfo(String clientResourceId) {
        DmDocumentSyncData syncData = (DmDocumentSyncData)mySyncDataManager().getMetaData(clientResourceId);
        if (syncData != null && syncData.getSyncType() == DmEntitySyncType.Delete) {
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<String> getNoEditList() {
        return mySyncDataManager().getEntityIdListWithSyncType(DmEntitySyncType.Synced);
    }

    /**
     * クライアントリソースを消去。
     *
     * @param clientResourceId 　クライアントリソースID
     */
    @Override
    public void removeClientResource(String clientResourceId) {
        // Deletion goes through DmDocumentManager; any exception is logged and not rethrown, so
        // the caller sees no failure.
        DmDocumentManager docMgr = DmDocumentManager.getInstance();
        try {
            docMgr.deleteDocument(clientResourceId);
        } catch (Exception e) {
            CmLog.error("Failed to remove client resource : %s", e.getMessage() );
        }
    }

    @Override
    public void clearAllSyncInfo() {
        // すべての同期情報を未同期に戻す
        DmManagedObjectContext context = new DmManagedObjectContext();
        // Deletes every sync record first, so the following putNewSyncInfo calls create fresh
        // records without old server ids or previous types; ids that had a sync record but no
        // document metadata end up with no record at all.
        ArrayList<String> syncDataIdList = mySyncDataManager().getEntityIdAllForContext(context);
        for (String entityId : syncDataIdList) {
            mySyncDataManager().deleteMetaData(entityId);
        }
        // Each document in the metadata store is then registered as New with status target.
        ArrayList<String> docIdList = myMetaDataManager().getEntityIdAllForContext(context);
        for (String entityId : docIdList) {
            putNewSyncInfo(entityId);
        }
    }

    @Override
    public ArrayList<String> getClientIdsFromMetaData(String key, Object value) {
        // Matches on properties of the sync records, not of the document metadata.
        DmDocumentSyncDataManager mgr = DmDocumentSyncDataManager.getInstance();
        return mgr.getEntityIdListWithProperty(key, value);
    }


    @Override
    public void resetSyncStatus(){
    }

    /**
     * NOP実装。
     */
    @Override
    public void removedeleteSyncInfo(String clientResourceId) {
    }


    @Override
    public void fireProcessStart(int totalCount){
    }

    /**
     * NOP実装。
     */
    @Override
    public String getClientTagInfo(String clientResourceId) {
        return null;
    }
    /**
     * NOP実装。
     */
    @Override
    public void putClientTagInfo(String clientResourceId, String tag) {
        ;
    }
    /**
     * NOP実装。
     */
    @Override
    public byte[] getContentsDateFormStrage(String clientResourceId) {
        return null;
    }
    /**
     * NOP実装。
     */
    @Override
    public void writeContentsDataToStrage(String clientResourceId, byte[] contents) {
        ;
    }
    /**
     * NOP実装。
     */
    @Override
    public void deleteContentsFromeStorage(String clientResourceId) {
        ;
    }

    /**
     * NOP実装。
     */
    @Override
    public void removeTagKeysInEntities(String tagKey) {
        ;
    }

    /**
     * NOP実装。
     */
    @Override
    public boolean isUpdateClientTagInfo(String clientResourceId){
        return false;
    }

    @Override
    public ArrayList<String> getAllClientSyncList() {
        return null;
    }


}
