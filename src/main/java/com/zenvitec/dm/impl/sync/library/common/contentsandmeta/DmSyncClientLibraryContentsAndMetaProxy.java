/*
 * Keeps per-entity sync records for one library type in the DmLibraryContentsSyncDataManager
 * singleton, and moves content and metadata between storage and zip archives for upload and
 * download. Each record links a local client id to a server id and holds a sync type (New, Update,
 * Delete, Synced), a status string ("nop" or "end"), the last synced revision and an update time
 * in seconds. For upload, getContentsFilePathFromStorage copies the content file and writes a JSON
 * metadata file into a per-client temp folder, then zips that folder into a per-client export
 * folder. For download, writeContentsFilePathToTemporary unzips a received archive into the same
 * temp folder, and saveTemporaryToStorage must run next to store the metadata and move the content
 * file into storage. Subclasses supply the metadata map for upload, the conversion of received
 * JSON back into a bean, and the creation of new beans.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** コンテンツと同期プロキシ */
public abstract class DmSyncClientLibraryContentsAndMetaProxy implements IDmSyncClientContentsCproxy {
    
    /**
     * Passed to the sync-data manager on record lookups so that records stay separate per library
     * type; initSyncStatus is the one manager call made without it.
     */
    protected DmLibraryType libraryType;
    /**
     * Stores content files by client id plus contentsFileType; hasContentsData,
     * removeClientResource and the upload and download paths go through it.
     */
    protected DmContentsManagerBaseAbstract contentsManager;
    /**
     * Serves both as the storage key in contentsManager and as the file name of the content entry
     * inside the temp folder and the zip archive.
     */
    protected String contentsFileType;
    /**
     * Holds the entity metadata beans, which are separate from the sync records;
     * saveTemporaryToStorage writes to it and removeClientResource deletes from it.
     */
    protected DmMetaDataManagerBase metaDataManager;
    /**
     * Root for the "temp" and "export" per-client subfolders, fixed when the instance is created
     * from DmUtils.getDmCacheDir().
     */
    private File syncWorkDir = new File(DmUtils.getDmCacheDir(), "sync.library");
    
    /**
     * Name of the JSON metadata entry, shared by the upload writer, the download reader and
     * getTemporaryMetaDataHashMap, so all of them must agree on it.
     */
    private static final String CONTENTSMETA_FILE = "data.json";
    
    /** 初期化 */
    public DmSyncClientLibraryContentsAndMetaProxy(DmLibraryType libraryType,  DmMetaDataManagerBase metaDataManager,  String contentsFlileType,  DmContentsManagerBaseAbstract contentsManager) {
        
        // The parameter order differs from the field order: the metadata manager comes second and
        // the contents file type third.
        this.libraryType = libraryType;
        this.contentsManager = contentsManager;
        this.contentsFileType = contentsFlileType;
        this.metaDataManager = metaDataManager;
    }
    
    /** Syncタイプをキーにエントリ一覧を取得 */
    private ArrayList<String> getSyncListWithType(DmEntitySyncType syncType) {
        
        // Returns the entity (client) ids whose record has exactly the given sync type within this
        // library type.
        DmLibraryContentsSyncDataManager syncDataManager = DmLibraryContentsSyncDataManager.getInstance();                      // 同期メタデータマネージャ
        return syncDataManager.getEntityIdListWithSyncType(syncType,  libraryType);
    }
    
    /** コンテンツをｃロキシにアップロードするか */
    public boolean isUploadContents(String clientId) {
        // Subclasses may override; returning false skips the content-file copy in
        // getContentsFilePathFromStorage, so the archive holds only the metadata file.
        return true;
    }
    
    /** コンテンツメタをｃロキシにアップロードするか */
    public boolean isUploadMetaContents(String clientId) {
        // Returning false skips writing the JSON metadata file during upload, so the archive holds
        // only the content file.
        return true;
    }
    
    /** コンテンツをダウンロードするか */
    public boolean isDownloadContents(String clientId) {
        // When true, writeContentsFilePathToTemporary requires the content entry and returns it,
        // and saveTemporaryToStorage moves it into storage.
        return true;
    }
    
    /** コンテンツメタをダウンロードするか */
    public boolean isDownloadMetaContents(String clientId) {
        // writeContentsFilePathToTemporary checks this only when isDownloadContents is false, but
        // saveTemporaryToStorage checks it independently and stores the metadata first.
        return true;
    }
    
    /** 新規Syncだったリストを取得する */
    public ArrayList<String> getNewSyncList() {
        return this.getSyncListWithType(DmEntitySyncType.New);
    }
    
    /** 更新Syncだったリストを取得する */
    public ArrayList<String> getUpdateSyncList() {
        return this.getSyncListWithType(DmEntitySyncType.Update);
    }
    
    /** 削除Syncだったリストを取得する */
    public ArrayList<String> getDeleteSyncList() {
        return this.getSyncListWithType(DmEntitySyncType.Delete);
    }
    
    /** 編集されていなかったエントリのリストを取得する */
    public ArrayList<String> getNoEditList() {
        // Synced records are the ones set by the setEnd* methods or not marked for any pending
        // change.
        return this.getSyncListWithType(DmEntitySyncType.Synced);
    }
    
    /**
     * Looks up the record by client id and, if none exists, creates one in the update context with
     * only the entity id set; this method never calls putMetaData itself. A null clientId returns
     * null.
     */
    protected DmLibraryContentsSyncData getSyncDataWtihClientId(String clientId) {
        DmLibraryContentsSyncData imeta = null;
        if (clientId != null) {
            DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
            imeta = syncMgr.getMetaDataWithClientId(clientId, libraryType);
            if (imeta == null) {
                // Callers that later call putMetaData, such as setServerId or
                // setLastSyncedRevision, save this new record.
                imeta = (DmLibraryContentsSyncData)syncMgr.newManagedMetaData(syncMgr.managedObjectContextForUpdate(), libraryType);
                imeta.setEntityId(clientId);
            }
        }
        return imeta;
    }
    
    /** すべてのクライアントIDを取得 */
    public ArrayList<String> getAllClientSyncList() {
        
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        return syncMgr.getAllSyncTypeEntityIdListWithLibraryType(libraryType);
    }
    
    /** @{inheritDoc} */
    public String getServerId(String clientId) {
        // Because the lookup creates a record when missing, a null result comes only from a null
        // clientId or an unset server id.
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        return syncData != null ? syncData.getServerId() : null;
    }
    
    /** @{inheritDoc} */
    public String getClientIdFromServerId(String serverId) {
        // The default form hides records marked for deletion.
        return getClientIdFromServerId(serverId, false);
    }
    
    /** cクライアントIDを取得。削除Syncに含む場合のみnilを返す */
    public String getClientIdFromServerId(String serverId, boolean withDeleteSync) {
        String s = null;
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        // Looks up by server resource id; the record is never created here.
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId, libraryType);
        if (syncData == null){
            // An unknown server id only logs a warning and yields null.
            CmLog.warn("serverId:%s is not exists in this client. return null...", serverId);
        } else {
            
            // With withDeleteSync false, an entity marked Delete resolves to null, while
            // getDeleteSyncClientIdFromServerId still returns its entity id.
            if (!withDeleteSync) {
                if (syncData.getSyncType() == DmEntitySyncType.Delete) {
                    return null;
                }
            }
            s = syncData.getEntityId();
        }
        return s;
    }
    
    /** @{inheritDoc} */
    public String generateClientId() {
        // The new root id is keyed by the contents type taken from the contents manager's context.
        DmContentsContext ctx = contentsManager.getConctext();
        return CmLocalIdManager.getInstance().generateRootId(ctx.getContentsType());
    }
    
    /** クライアントIDに対しServerIDを設定 */
    public boolean setServerId(String serverId,  String toClientId) {
        // Fails only for a null toClientId or when putMetaData returns false, since a missing
        // record is created first.
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = getSyncDataWtihClientId(toClientId);
        if (syncData == null) {
            return false;
        }
        syncData.setServerId(serverId);
        return syncMgr.putMetaData(syncData);
    }
    
    /** @{inheritDoc} */
    public boolean isDeleteSyncServerId(String serverId) {
        // True only when a record exists for the server id and its type is Delete.
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId, libraryType);
        
        if (syncData != null) {
            if (syncData.getSyncType() == DmEntitySyncType.Delete) {
                return true;
            }
        }
        return false;
    }
    
    /** @{inheritDoc} */
    public String getDeleteSyncClientIdFromServerId(String serverId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        // Returns the entity id of a record of any sync type; the type is not checked here.
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId, libraryType);
        
        if (syncData != null) {
            return syncData.getEntityId();
        }
        return null;
    }
    
    /** @{inheritDoc} */
    public String getDeleteSyncServerId(String clientId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        // Unlike getServerId, this lookup creates nothing, so an unknown client id gives null.
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        
        if (syncData != null) {
            return syncData.getServerId();
        }
        return null;
    }
    
    /** クライアントIDをキーにSyncStatusを取得 */
    public String getEntitySyncStatus(String clientId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        // After putSyncInfo the status is "nop", after the setEnd* methods that keep the record it
        // is "end", and with no record it is null.
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        
        if (syncData != null) {
            return syncData.getSyncStatus();
        }
        return null;
    }
    
    /** 新規SyncをStatus:endに変更 */
    public void setEndToNewSyncStatus(String clientId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        
        if (syncData != null) {
            // Keeps the old type in the prev field, then marks the record Synced with status "end"
            // and saves it; a client id without a record is ignored.
            syncData.setSyncTypePrev(syncData.getSyncType());
            syncData.setSyncType(DmEntitySyncType.Synced);
            syncData.setSyncStatus("end");
            syncMgr.putMetaData(syncData);
        }
    }
    
    /** 更新SyncをStatus:endに変更 */
    public void setEndToUpdateSyncStatus(String clientId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        
        if (syncData != null) {
            // Runs the same steps as setEndToNewSyncStatus.
            syncData.setSyncTypePrev(syncData.getSyncType());
            syncData.setSyncType(DmEntitySyncType.Synced);
            syncData.setSyncStatus("end");
            syncMgr.putMetaData(syncData);
        }
    }
    
    /** 削除SyncをStatus:endに変更 */
    public void setEndToDeleteSyncStatus(String clientId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        if (syncData != null) {
            // A finished delete removes the record entirely instead of marking it Synced, so later
            // lookups by this client id or server id find nothing.
            syncMgr.deleteMetaData(clientId,libraryType);
        }
    }
    
    /** サーバダウンロード時, 削除SyncをStatus:endに変更 */
    public void setEndToDownloadDeleteSyncStatus(String clientId)throws Exception {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        if (syncData != null) {
            // The download-side delete keeps the record and marks it Synced, unlike
            // setEndToDeleteSyncStatus.
            syncData.setSyncTypePrev(syncData.getSyncType());
            syncData.setSyncType(DmEntitySyncType.Synced);
            syncData.setSyncStatus("end");
            syncMgr.putMetaData(syncData);
        }
    }
    
    /** ServerダウンロードでなくなったときStatus:endに変更 */
    public void setEndToServerDownloadStatus(String clientId)throws Exception {
        
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        if (syncData != null) {
            // Runs the same steps as setEndToNewSyncStatus.
            syncData.setSyncTypePrev(syncData.getSyncType());
            syncData.setSyncType(DmEntitySyncType.Synced);
            syncData.setSyncStatus("end");
            syncMgr.putMetaData(syncData);
        }
    }
    
    /** サーバについて何もトランザクションの処理ができなかった場合 */
    public void setEndToNotModifiedStatus(String clientId) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        if (syncData != null) {
            // Like a finished delete, a not-modified entity loses its record rather than being
            // marked Synced.
            syncMgr.deleteMetaData(clientId,libraryType);
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////
    
    /** Sync情報設定 */
    private boolean putSyncInfo(String clientId,  DmEntitySyncType syncType) {
        // Creates the record if missing, then sets the type, keeps the previous type and resets
        // the status to "nop" before saving.
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        
        if (syncData == null) {
            syncData = (DmLibraryContentsSyncData)syncMgr.newManagedMetaData(syncMgr.managedObjectContextForUpdate(),libraryType);
            syncData.setEntityId(clientId);
            syncData.setSyncType(syncType);
            // The update time is set only when the record is created, as seconds with a fraction,
            // for example 1500 ms becomes 1.5; existing records keep their time.
            syncData.setSyncUpdate(DmUtils.dateFromNumber(System.currentTimeMillis() / 1000.0));
        }
        
        // For a record just created, the previous type equals the new type because it was set just
        // above.
        syncData.setSyncTypePrev(syncData.getSyncType());
        syncData.setSyncType(syncType);
        syncData.setSyncStatus("nop");
        
        return syncMgr.putMetaData(syncData);
    }
    
    /** Sync情報消去（存在しなければ成功扱い） */
    private boolean removeSyncInfo(String clientId,  DmEntitySyncType syncType) {
        // The syncType argument is not used: whatever record exists for the client id is deleted,
        // and a missing record counts as success.
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        if (syncData == null) {
            return true;
        }
        // Deletes through the update context rather than with plain deleteMetaData.
        return syncMgr.deleteMetaDataTrans(clientId,  libraryType, syncMgr.managedObjectContextForUpdate());
    }
    
    /** 同期状態確認 */
    private boolean containsSyncInfo(String clientId,  DmEntitySyncType syncType) {
        // True only for an exact match of the stored type; a missing record gives false.
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = syncMgr.getMetaDataWithClientId(clientId, libraryType);
        
        if (syncData != null) {
            if (syncData.getSyncType() == syncType) {
                return true;
            }
        }
        return false;
        
    }
    
    /** Sync情報設定：新規 */
    public boolean putNewSyncInfo(String clientId) {
        return putSyncInfo(clientId, DmEntitySyncType.New);
    }
    
    /** Sync情報消去：新規 */
    public boolean removeNewSyncInfo(String clientId) {
        return removeSyncInfo(clientId, DmEntitySyncType.New);
    }
    
    /** Sync状態確認：新規 */
    public boolean containsNewSyncInfo(String clientId) {
        return containsSyncInfo(clientId, DmEntitySyncType.New);
    }
    
    /** Sync情報設定：更新 */
    public boolean putUpdateSyncInfo(String clientId,  HashMap<String, String> deadProps) {
        // deadProps is not used; only the type becomes Update.
        return putSyncInfo(clientId, DmEntitySyncType.Update);
    }
    
    /** Sync情報消去：更新 */
    public boolean removeUpdateSyncInfo(String clientId) {
        return removeSyncInfo(clientId, DmEntitySyncType.Update);
    }
    
    /** Sync状態確認：更新 */
    public boolean containsUpdateSyncInfo(String clientId) {
        return containsSyncInfo(clientId, DmEntitySyncType.Update);
    }
    
    /** Sync情報設定：削除 */
    public boolean putDeleteSyncInfo(String clientId,  HashMap<String, String> deadProps) {
        // deadProps is not used; only the type becomes Delete.
        return putSyncInfo(clientId, DmEntitySyncType.Delete);
    }
    
    /** Sync情報消去：削除 */
    public boolean removeDeleteSyncInfo(String clientId) {
        return removeSyncInfo(clientId, DmEntitySyncType.Delete);
    }
    
    /** Sync状態確認：削除 */
    public boolean containsDeleteSyncInfo(String clientId) {
        return containsSyncInfo(clientId, DmEntitySyncType.Delete);
    }
    
    /** Serverからのログアウト時にクライアントの状態に応じて適切にSyncを適用する */
    public boolean disconnectFromServer(String clientId) {
        
        // Because removeSyncInfo deletes the record whatever its type, the first remove call in
        // each branch clears it. The Delete branch then leaves the entity with no record, while
        // the other branches recreate it as New with a fresh update time and status "nop".
        if (this.containsDeleteSyncInfo(clientId) == true) {
            boolean removed = this.removeDeleteSyncInfo(clientId);
            if (removed == true) {
                // The results of these remove calls are ignored, and the result of the first
                // remove alone decides the return value.
                this.removeNewSyncInfo(clientId);
                this.removeUpdateSyncInfo(clientId);
                return true;
            } else {
                return false;
            }
            
        } else if (this.containsUpdateSyncInfo(clientId) == true) {
            
            // This branch and the final branch run identical steps, so an entity with no record at
            // all also ends with a New record.
            this.removeDeleteSyncInfo(clientId);
            this.removeNewSyncInfo(clientId);
            this.removeUpdateSyncInfo(clientId);
            // The return value is whether the New record was saved.
            boolean put = this.putNewSyncInfo(clientId);
            if (put == true) {
                return true;
            } else {
                return false;
            }
            
        } else {
            
            this.removeDeleteSyncInfo(clientId);
            this.removeNewSyncInfo(clientId);
            this.removeUpdateSyncInfo(clientId);
            boolean put = this.putNewSyncInfo(clientId);
            if (put == true) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////
    
    // 同期情報プロパティ
    /** Syncメタデータを取得 */
    public HashMap<String, String> getSyncInfoMetaData(String clientId) {
        
        // Keys are lastSyncedRevision, serverId, syncUpdate and create; a null clientId gives an
        // empty map.
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        HashMap<String, String> ret = new HashMap<String, String>();
        
        if (syncData != null) {
            // Formats seconds to at most three decimals, for example 1700000000.25 becomes
            // "1700000000.25" and 12.34567 becomes "12.346", matching what putSyncInfoMetaData
            // parses back.
            DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
            
            ret.put("lastSyncedRevision", syncData.getLastSyncedRevision());
            ret.put("serverId", syncData.getServerId());
            ret.put("syncUpdate", df.format(DmUtils.dateAsNumber(syncData.getSyncUpdate())));
            // The key is present with a null value, so containsKey("create") is true.
            ret.put("create", null);
        }
        return ret;
    }
    
    /** Syncメタデータを取得（transaction指定は使用しない） */
    public HashMap<String, String> getSyncInfoMetaData(String clientId,  boolean transaction) {
        // The transaction flag has no effect.
        return this.getSyncInfoMetaData(clientId);
    }
    
    /** Syncメタデータ設定 */
    public boolean putSyncInfoMetaData(String clientId,  HashMap<String, String> deadProperties) throws ParseException {
        
        // A null map fails without touching any record.
        if (deadProperties == null) {
            return false;
        }
        
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        
        if (syncData == null) {
            // Reached only for a null clientId, since getSyncDataWtihClientId creates a record for
            // any other id.
            syncData = (DmLibraryContentsSyncData)syncMgr.newManagedMetaData(syncMgr.managedObjectContextForUpdate(), libraryType);
            syncData.setEntityId(clientId);
            syncData.setSyncStatus("nop");
        }
        
        // Only keys present in the map change a field, and a key present with a null value sets
        // that field to null.
        if (deadProperties.containsKey("lastSyncedRevision")) {
            String lastSyncedRevision = deadProperties.get("lastSyncedRevision");
            syncData.setLastSyncedRevision(lastSyncedRevision);
        }
        if (deadProperties.containsKey("syncUpdate")) {
            String syncUpdateS = deadProperties.get("syncUpdate");
            // A null or non-numeric value throws from Double.parseDouble rather than the declared
            // ParseException; for example "12.5" becomes a date 12.5 seconds from the epoch base
            // used by DmUtils.
            double syncUpdateN = Double.parseDouble(syncUpdateS);
            Date d = DmUtils.dateFromNumber(syncUpdateN);
            syncData.setSyncUpdate(d);
        }
        if (deadProperties.containsKey("serverId")) {
            String serverId = deadProperties.get("serverId");
            syncData.setServerId(serverId);
        }
        return syncMgr.putMetaData(syncData);
    }
    
    /** 削除された時間を返す */
    public double getDeletedTime(String clientId) {
        // Gives the update time in seconds only for records typed Delete, and 0.0 otherwise.
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        
        double d = 0.0;
        if (syncData != null) {
            if (syncData.getSyncType() == DmEntitySyncType.Delete) {
                d = DmUtils.dateAsNumber(syncData.getSyncUpdate());
            }
        }
        return d;
    }
    
    /** 最終同期済みのリビジョンを取得 */
    public String getLastSyncedRevisionFromClient(String clientId) {
        // Null only for a null clientId or an unset revision.
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        
        String s = null;
        if (syncData != null) {
            s = syncData.getLastSyncedRevision();
        }
        return s;
    }
    
    /** ServerDeadPropertyからLastSyncedRevisionを取得 */
    public String getLastSyncedRevisionFromServerDeadProperties(HashMap<String, String> deadProps) {
        
        String s = null;
        if (deadProps != null) {
            // A map without the key also yields null.
            s = deadProps.get("lastSyncedRevision");
        }
        return s;
    }
    
    /** 最終同期済リビジョンの設定 */
    public boolean setLastSyncedRevision(String clientId,  String revision) {
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        // Fails only for a null clientId or a failed save, because a missing record is created
        // first.
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        boolean ret = false;
        
        if (syncData == null) {
            return false;
        } else {
            syncData.setLastSyncedRevision(revision);
            ret = syncMgr.putMetaData(syncData);
            return ret;
        }
    }
    
    /** 最終更新時間の取得 */
    public double getLastupdateTime(String clientId) {
        // 0.0 for a null clientId or a record without an update date.
        DmLibraryContentsSyncData syncData = this.getSyncDataWtihClientId(clientId);
        double d = 0.0;
        
        if (syncData != null) {
            Date clientUpdateDate = syncData.getSyncUpdate();
            if(clientUpdateDate != null) {
                d = DmUtils.dateAsNumber(clientUpdateDate);
            }
        }
        return d;
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////
    
    /** 対象のコンテンツデータ実体が存在するか */
    public boolean hasContentsData(String clientId) {
        // Delegates the existence check to the contents manager, using contentsFileType as the
        // key.
        return this.contentsManager.existsContentsData(clientId, this.contentsFileType);
    }
    
    /**
     * 該当のcクライアントリソース（ファイル実体など）を削除する
     * ローカルのクライアント用Syncデータがイレギュラーな場合でもここを通じて完全にクライアント情報を削除するためのAPI
     */
    public boolean removeClientResource(String clientId)throws Exception {
        
        // Deletes the sync record, the metadata and the content file in that order. Only the
        // content deletion decides the result, so the first two run even if nothing exists.
        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        syncMgr.deleteMetaDataTrans(clientId, this.libraryType, syncMgr.managedObjectContextForUpdate());
        this.metaDataManager.deleteMetaData(clientId);
        
        return this.contentsManager.deleteContentsData(clientId, this.contentsFileType);
    }
    
    /** ZIPファイルをエクスポートし、FilePathを取得 */
    public File getContentsFilePathFromStorage(String clientId) {
        
        // A null storage path means there is nothing to export.
        String filePath = this.contentsManager.getContentsFilePath(clientId, this.contentsFileType);
        if (filePath == null) {
            return null;
        }
        
        File exportFile = null;
        // getExportFolderPath creates the folder if needed, so this check fails only when creation
        // did not succeed.
        File exportFolder = this.getExportFolderPath(clientId);
        if (exportFolder == null || !exportFolder.exists()) {
            return null;
        }
        // The zip is written to export/<clientId>/<contentsFileType>.
        exportFile = new File(exportFolder, this.contentsFileType);
        // The same per-client temp folder that the download path uses, so an upload and a download
        // for one client id must not overlap.
        File tempFolder = this.getTemporaryFolderPath(clientId);
        
        // 1. コンテンツ実体のコピーを作る
        if (this.isUploadContents(clientId) == true) {

            // The path is read again from the contents manager rather than reusing filePath.
            String contentsFilePath = this.contentsManager.getContentsFilePath(clientId, this.contentsFileType);
            File contentsFile = new File(contentsFilePath);
            File tempContentsFile = new File(tempFolder, this.contentsFileType);
            // Removes a leftover copy from an earlier run before copying.
            if (tempContentsFile.exists()){
                tempContentsFile.delete();
            }
            if (!CmUtils.copyFile(contentsFile, tempContentsFile)) {
                return null;
            }
        }
        // 2. コンテンツメタデータファイル生成
        if (this.isUploadMetaContents(clientId) == true) {
            
            // The subclass map must hold only JSON-compatible values so that it converts into a
            // JSONObject.
            HashMap<String, Object> clientMetaDictionaryForJson = this.getClientMetaDictionaryForJson(clientId);
            JSONObject object = null;
            
            try {
                object = CmJson.createJsonFromMap(clientMetaDictionaryForJson);
            } catch (Exception e) {
                return null;
            }
            
            // Writes compact JSON text with no added line breaks.
            String jsonStr = object.toString();
            
            /* 一時メタデータファイル作成 */
            File tempMetaContentsFile = new File(tempFolder, CONTENTSMETA_FILE);
            
            FileWriter fw = null;
            try{
                // FileWriter uses the platform default charset.
                fw = new FileWriter(tempMetaContentsFile);
                fw.write(jsonStr);
                fw.flush();
                fw.close();
            }catch(Exception e){
                return null;
            }

        }
        
        // 3. Export実行
        //    Exportに失敗したときは null
        //    Exportが成功したとき、ExportされたZIPは exportFile に出力される
        //    tempFolder にある一時ファイルは削除する
        CvResult.Export result = null;
        try {
            // Zips everything in the temp folder, so the archive holds whichever of the content
            // file and data.json were written above.
            result = CvZippedXMLConvertUtils.compressDocumentInDirectory(tempFolder, exportFile, null);
            if (result != CvResult.Export.Success) {
                return null;
            }
            
        } finally {
            // The temp folder is deleted whether the compression succeeds, fails or throws.
            CmUtils.deleteDirOrFile(tempFolder);
        }
        // Callers read the archive from the export folder, which this class does not delete
        // afterwards.
        return exportFile;
    }
    
    /**
     * ワークエリアフォルダへのアクセス権があればワークエリアに一時的なZIP展開ファイル保存
     * 完了すると、成功した場合、展開されたファイルパスを返す
     */
    public File writeContentsFilePathToTemporary(String clientId,  File cf) {
        
        // Stays null when cf is null or missing, and also when both download flags are false.
        File downloadMetaFile = null;
        
        if (cf != null && cf.exists() == true) {
            File toPath = this.getTemporaryFolderPath(clientId);
            
            // 展開実行
            boolean ignoreBackupFlag = true;
            // ignoreBackupFlag is passed as true to the unzip call.
            CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocument(cf, toPath, null, ignoreBackupFlag);
            if (CvResult.Import.Success != result) {
                // A failed unzip removes the temp folder so that a later saveTemporaryToStorage
                // does not see partial data.
                CmUtils.deleteDirOrFile(toPath);
                return null;
            }
            
            // The content entry takes precedence: when both flags are true, the returned file is
            // the content file and data.json is not checked here.
            if (this.isDownloadContents(clientId) == true) {
                
                downloadMetaFile = new File(toPath, this.contentsFileType);
                if ((downloadMetaFile.exists() == false)) {
                    CmUtils.deleteDirOrFile(toPath);
                    return null;
                }
            } else if (this.isDownloadMetaContents(clientId) == true) {
                
                downloadMetaFile = new File(toPath, CONTENTSMETA_FILE);
                if ((downloadMetaFile.exists() == false)) {
                    CmUtils.deleteDirOrFile(toPath);
                    return null;
                }
            }
        }
        
        return downloadMetaFile;
    }
    
    /** ワークエリアフォルダに保存された展開ファイルを保存先にコピーする */
    public boolean saveTemporaryToStorage(String clientId)throws Exception {
        
        // getTemporaryFolderPath creates the folder if missing, so calling this without a prior
        // unzip finds no entries and returns false when either flag is true.
        File uncompressdFolder = this.getTemporaryFolderPath(clientId);
        
        try {
            // 1. コンテンツメタデータファイルが存在していれば保存
            if (this.isDownloadMetaContents(clientId) == true) {
                
                File downloadMetaFile = new File(uncompressdFolder, CONTENTSMETA_FILE);
                if ((downloadMetaFile.exists() == false)) {
                    return false;
                }
                
                // JSON parse errors propagate to the caller, and the finally block still deletes
                // the folder.
                String jsonStr = CmUtils.readStringFromFile(downloadMetaFile);
                JSONObject json = new JSONObject(jsonStr);
                HashMap<String, Object> metaData = new HashMap<String, Object>(CmJson.createMapFromJson(json));
                // An existing bean is updated in place; otherwise the subclass supplies a new one.
                DmManagedObjectBase bean = metaDataManager.getMetaData(clientId);
                if (bean == null) {
                    bean = this.newMutableObject(clientId);
                }
                
                // The bean returned by the subclass is the one saved.
                bean = this.putJsonDictionaryForMetaData(metaData, bean);
                // A failed metadata save stops here, so the content file is not moved.
                boolean ret = this.metaDataManager.putMetaData(bean);
                if (!ret) {
                    return false;
                }
            }
            
            // 2. コンテンツ実態ファイルが存在していれば保存
            if (this.isDownloadContents(clientId) == true) {
                
                File contentsFile = new File(uncompressdFolder, this.contentsFileType);
                if (!contentsFile.exists()) {
                    return false;
                }
                
                // The content file is moved into storage before the folder is deleted.
                if (this.contentsManager.moveContentsDataFromFile(contentsFile, clientId, this.contentsFileType) == false) {
                    return false;
                }
            }
        } finally {
            // The temp folder is removed on every exit, including false returns and exceptions.
            CmUtils.deleteDirOrFile(uncompressdFolder);
        }
        
        // Also returns true when both download flags are false and nothing was stored.
        return true;
    }
    
    /** サーバから受け取ったIDと重複するクライアントがある場合の対応（このクラスでは何もせずnullを返す） */
    public String duplicateConflictedDocument(String fromClientId) throws Exception {
        
        return null;
    }
    
    /** 重複対応で複製したドキュメントの削除（このクラスでは何もせずfalseを返す） */
    public boolean deleteDuplicatedDocument(String clientId) {
        return false;
    }
    
    /** 同期処理の際に処理途中経過を保存する「temp」ディレクトリをClientIDから取得する */
    public File getTemporaryFolderPath(String clientId) {
        
        // Builds syncWorkDir/temp/<clientId>, creating the parent with mkdirs and the leaf with
        // mkdir and ignoring both results; repeated calls return the same path.
        File parent = new File(this.syncWorkDir, "temp");
        if (!parent.exists()) {
            parent.mkdirs();
        }
        
        File tempFolder = new File(parent, clientId);
        if (!tempFolder.exists()) {
            tempFolder.mkdir();
        }
        return tempFolder;
    }
    
    /** 同期処理の際に処理途中経過を保存する「export」ディレクトリをClientIDから取得する */
    public File getExportFolderPath(String clientId) {
        
        // Same layout under "export"; the archive written by getContentsFilePathFromStorage stays
        // here.
        File parent = new File(this.syncWorkDir, "export");
        if (!parent.exists()) {
            parent.mkdirs();
        }
        
        File tempFolder = new File(parent, clientId);
        if (!tempFolder.exists()) {
            tempFolder.mkdir();
        }
        return tempFolder;
    }
    
    /** ライブラリのSyncStatusを初期化する */
    public boolean initSyncStatus(){
        DmLibraryContentsSyncDataManager syncDataManager = DmLibraryContentsSyncDataManager.getInstance();    
        // Delegates to the manager without passing libraryType.
        return syncDataManager.initSyncStatus();
    }
    
    /** Syncクライント/サーバー間同期情報初期化（このクラスでは何もせずfalseを返す） */
    public boolean disconnectAndResetAllSyncInfo() {
        
        return false;
    }
    
    /** 同期済みクライアントのDeadProperty(SyncInfo)をDic化してサーバIDをキーに登録して返す。 */
    public HashMap<String, HashMap<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey() {

        DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
        HashMap<String, HashMap<String, Object>> ret = new HashMap<String, HashMap<String, Object>>();
        
        // Reads every record of this library type through the update context, and a null list
        // yields an empty map.
        ArrayList<DmManagedObjectBase> list = syncMgr.getMetaDataAllForContext(syncMgr.managedObjectContextForUpdate(),  libraryType);
        if (list == null) {
            return ret;
        }
        Iterator<DmManagedObjectBase> it = list.iterator();
        while (it.hasNext()) {
            DmLibraryContentsSyncData syncData = (DmLibraryContentsSyncData) it.next();
            
            // Only Synced records with a non-null server id are included, and the library type is
            // checked again on each record.
            if (syncData.getSyncType() == DmEntitySyncType.Synced) {
                if (syncData.getLibraryType() == libraryType) {
                    
                    HashMap<String, Object> value = new HashMap<String, Object>();
                    
                    String serverId = syncData.getServerId();
                    if (serverId != null) {

                        String lastSyncedRevision = syncData.getLastSyncedRevision();
                        // syncUpdate is stored as a Double in seconds, not as the formatted string
                        // used by getSyncInfoMetaData.
                        double nUpdate = DmUtils.dateAsNumber(syncData.getSyncUpdate());
                        
                        value.put("serverId", serverId);
                        value.put("lastSyncedRevision", lastSyncedRevision);
                        value.put("entityId", syncData.getEntityId());
                        value.put("syncUpdate", Double.valueOf(nUpdate));
                        // If two records share a server id, the later one in the list replaces the
                        // earlier.
                        ret.put(serverId, value);
                        
                    }
                }
            }
        }
        return ret;
    }
    
    /** クライアントID同期情報の消去 単一（このクラスでは何もしない） */
    public void deleteSyncStatus(String entityId) {
    }
    
    /** 自作のトランザクションを実行可能なように提供する
     * @param callable 実行するトランザクション実装
     * @throws Exception */
    public <T> T executeTrans(Callable<T> callable) throws Exception {
        // Holds the shared DmDocumentManager lock for the whole transaction, so it runs one at a
        // time with other code locking that object. The callable's result is returned and its
        // exceptions propagate.
        synchronized (DmDocumentManager._lockObject) {
            DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();  
            DmManagedObjectContext transactionContext = syncMgr.managedObjectContextForUpdate();
            // The fetch request scopes the transaction to this library type.
            DmManagedObjectRequest request = syncMgr.createMyFetchRequest(libraryType);
            return syncMgr.executeInTransaction(transactionContext, request,  libraryType,  callable);
        }
    }
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /* ****************************************************************** */
    // RDOCS Methods
    /* ****************************************************************** */
    
    /**
     * クライアントのmetadataを保存するdictionaryを返す。
     * 継承先でここをオーバーライドして作ればよい
     * cProxyのSyncClientでは、metadataをこのようなdictionaryで保持しておき、cProxyに保存してもらうので、
     * こうしたdictionaryをクライアントごとに不定で返す必要があるのでこのようなインターフェース
     * Json化して保存したりするので、このdictはjson化に対応する型にする。つまりStringかNumberかboolのみ。
     */
    public abstract HashMap<String, Object> getClientMetaDictionaryForJson(String clientId);
    
    /** 対象ライブラリが試用かどうかを判断する */
    public abstract boolean isTrialClientContents(String clientId);
    
    /** 受信したdicクライアントのmetadataを保存するdictionaryをManagedObjectContextに保存する
     * 継承先でここをオーバーライドして作ればよい
     * serverから送られるのが json dictionaryなので、オーバーライド先はメタごとに適切な変換を実装しなくてはならない。
     */
    public abstract DmManagedObjectBase putJsonDictionaryForMetaData(HashMap<String, Object> dic, DmManagedObjectBase bean);
    
    /** 新しい書き込み用のobjectをつくってかえす */
    public abstract DmManagedObjectBase newMutableObject(String originId);
    
    /** temp保存領域にあるzip展開後のJsonをHashMapに変換して返す */
    public HashMap<String, Object> getTemporaryMetaDataHashMap(String clientId) {
        
        HashMap<String, Object> meta = null;
        
        // The folder is created on demand, so this check fails only if creation did not succeed.
        File tempFolderpath = this.getTemporaryFolderPath(clientId);
        if (tempFolderpath == null || tempFolderpath.exists() == false){
            return null;
        }
        
        File tempFile = new File(tempFolderpath, CONTENTSMETA_FILE);
        if (tempFile.exists() == false) {
            // A missing data.json removes the whole temp folder, including any content entry.
            CmUtils.deleteDirOrFile(tempFolderpath);
            return null;
        }
        
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(tempFile);
            br = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            String s = null;
            while ((s = br.readLine()) != null) {
                // Line breaks are dropped, which leaves valid JSON because JSON strings cannot
                // hold raw line breaks.
                sb.append(s);
            }
            
            JSONObject metaJsonObject = new JSONObject(sb.toString());
            Map<String, Object> data = CmJson.createMapFromJson(metaJsonObject);
            meta = new HashMap<String, Object>(data);
            
        } catch (Exception e) {
            // A read or parse error is logged and null is returned, and the temp folder is kept.
            CmLog.error(e);
        } finally {
            // Close errors are ignored; closing the BufferedReader also closes the FileReader, so
            // the second close has no further effect.
            try {
                if (br != null){
                    br.close();
                }
                if (fr != null){
                    fr.close();
                }
            } catch (Exception e) {
            }
        }
        
        return meta;
    }
    
}
