/*
 * Runs one synchronisation pass for a single shared drive, doing one step per processOne call.
 * beforeProcesses resets state and locks the drive's document manager, hasMoreNext ends the loop
 * on error or completion, and afterProcesses unlocks the manager and fires the end event. The
 * steps fetch the drive home, start the server sync and upload changed documents one per call.
 * They then upload one zip of changed tags, folders, orders, titles and document tags, and
 * download the server's change zip to merge it into the local database. Documents that cannot be
 * locked during that merge go to a pool, which doMergeDocumentInfoFromPool applies once it can
 * lock them.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveHomeParam;
import com.zenvitec.cs.dc.response.CsGetDriveHomeResponse;
import com.zenvitec.df.model.ModelManagerDataCompactor;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdBlock;
import com.zenvitec.sd.SdDriveContentsMOCManager;
import com.zenvitec.sd.SdDriveContentsMOManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveMOCManager;
import com.zenvitec.sd.SdDriveMOManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdManagedObjectContext;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdCloudServiceErrorCode;
import com.zenvitec.sd.cs.params.SdDeleteDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetDriveDataParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdPutDocumentDataParams;
import com.zenvitec.sd.cs.params.SdPutDriveDataParams;
import com.zenvitec.sd.cs.params.SdSyncStartParams;
import com.zenvitec.sd.cs.response.SdDeleteDocumentDataResult;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdPutDocumentDataResult;
import com.zenvitec.sd.cs.response.SdPutDriveDataResult;
import com.zenvitec.sd.cs.response.SdSyncStartResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMODrive;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

// 共有ドライブ同期処理
public class SdDriveSyncProcess extends SdSyncProcess {

    // managedObjectContext に 変更を保存するために横断すオブジェクト数
    private static long NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE = 1000;

    // zip の圧縮指定
    private static int ZIP_NO_COMPRESSION   = 0;
    /**
     * Compression selectors for writeFileInZip. ZIP_NO_COMPRESSION (0) selects a STORED entry with
     * a precomputed CRC; any other value is passed to ZipOutputStream.setLevel, where 1 is the
     * fastest Deflater level. NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE is the batch size of the
     * deletion loops in doMergeTagDefWithData.
     */
    private static int ZIP_BEST_SPEED       = 1;
    
    // 同期処理シーケンス
    private enum SyncSequence {
        /**
         * processOne walks these values in declared order, one transition per call.
         * GetUpdatedDocument does no work and only moves on to Complate. Complate has no case in
         * processOne, so a call in that state lands in the default branch.
         */
        GetHome,
        Setup,
        PutUpdatedDocument,
        PutUpdatedDriveData,
        GetUpdatedDriveData,
        GetUpdatedDocument,
        Complate
    }

    /**
     * Drive id passed to every drive-manager call. It is also compared with the driveId echoed in
     * server results before any local commit; on a mismatch the commit is skipped without an
     * error.
     */
    private String      m_driveId;
    /**
     * Display name used in logs, events and the drive-removal message. It stays empty when
     * beforeProcesses finds no drive bean.
     */
    private String      m_driveName = "";
    /**
     * Set by a step that must stop the run, including the helpers that fail to create a child
     * context. hasMoreNext returns false once it is true, and processOne reports ERROR for the
     * step that set it.
     */
    private boolean     m_errFlag = false;
    /**
     * Together with m_specified, marks a run for one chosen drive. It enables the local copy and
     * drive clearing on error 155 or 157 in doGetHome and the entry-type update in doSetup, and it
     * is sent in the end event.
     */
    private boolean     m_single = false;
    /**
     * Current step; beforeProcesses resets it to GetHome and processOne advances it.
     */
    private SyncSequence        m_syncSequence = SyncSequence.GetHome;
    /**
     * Looked up by drive id in beforeProcesses and set to null in afterProcesses. When the lookup
     * fails m_errFlag is set, so hasMoreNext is false before any step that dereferences it can
     * run.
     */
    private SdDriveDocumentManager m_driveDocumentManager;
    /**
     * Ids returned by getChangedDocumentIds when the upload step is first entered. It is null when
     * that lookup failed, which processOne handles like an empty list.
     */
    private List<String> m_documentIds;
    /**
     * Position in m_documentIds of the next upload; -1 means the list has not been loaded in this
     * run.
     */
    private int         m_index;
    /**
     * Set when an upload reports out of space, operation denied or expiry. processOne then stops
     * uploading further documents but still runs the drive-data upload and download steps.
     */
    private boolean     m_skipSyncDocuments;
    /**
     * Read in doGetHome and doSetup exactly like m_single, but unlike m_single it is not sent in
     * the end event.
     */
    private boolean     m_specified;    // driveの個別選択指定同期

    // ctor
    public SdDriveSyncProcess(SdSyncIntentService intentService, String driveId, boolean single) {
        // Stores the drive id and single-drive flag only; nothing is looked up or locked until
        // beforeProcesses runs.
        super(intentService);
        m_driveId = driveId;
        m_single = single;
    }
    
    // ctor
    public SdDriveSyncProcess(SdSyncIntentService intentService, String driveId) {
        // Defaults the single-drive flag to false.
        this(intentService, driveId, false);
    }

    // m_single の getter
    public boolean getSingle() {
        return m_single;
    }

    // m_single の setter
    public void setSingle(boolean value) {
        // The field is read when doGetHome, doSetup and afterProcesses run, so a change made
        // between steps still affects those checks.
        m_single = value;
    }

    // drive個別選択指定同期のgetter
    public boolean getSpecified() {
        return m_specified;
    }
    
    // drive個別選択指定同期のsetter
    public void setSpecified(boolean value) {
        // Like setSingle, takes effect at the next step that reads the flag.
        m_specified = value;
    }
    
    @Override
    public String getName() {
        return "SdDriveSyncProcess";
    }

    /**
     * The run continues while no step has set m_errFlag and Complate is not reached. An error ends
     * the run even though processOne has already moved the sequence forward.
     */
    @Override
    public boolean hasMoreNext() {
        return !m_errFlag && m_syncSequence != SyncSequence.Complate;
    }

    /**
     * Must run before the first processOne call. It resets the step state, resolves and locks the
     * drive's document manager, and fires sharedOneDriveSyncStart. If no manager is found it
     * returns early with m_errFlag set, no lock taken and no event fired.
     */
    @Override
    public void beforeProcesses() {

        // データの初期化
        m_syncSequence = SyncSequence.GetHome;
        m_errFlag = false;
        m_skipSyncDocuments = false;
        // -1 tells the PutUpdatedDocument step to load the changed-document list on its first
        // call.
        m_index = -1;

        // driveのdocumentManagerの取得
        SdDriveManager dmgr = SdDriveManager.getInstance();
        m_driveDocumentManager = dmgr.getDocumentManagerByDriveId(m_driveId);
        if (m_driveDocumentManager == null) {
            m_errFlag = true;
            return;
        }
        
        // documentManagerをロックする
        m_driveDocumentManager.setLocked(true);
        
        // driveの情報を取得する
        SdDriveBean bean = dmgr .getDriveById(m_driveId);
        // The drive name is optional; without a bean the event and logs carry an empty name.
        if (bean != null) {
            m_driveName = bean.getName();
        }
        
        // イベントを通知する
        HashMap<String, Serializable> params = new HashMap<String, Serializable>();
        // Event payload values must be Serializable, hence the map of String to Serializable.
        params.put("driveId", m_driveId);
        params.put("driveName", m_driveName);
        fireEvent("sharedOneDriveSyncStart", params);
        CmLog.debug("start sync process: "+m_driveName);
    }

    /**
     * Performs the current step and moves m_syncSequence on, returning 1 (OK) or 3 (ERROR)
     * according to m_errFlag after the step. A false result from doGetHome or doSetup sets
     * m_errFlag. False results from the transfer steps are only logged, though those helpers may
     * set the flag themselves. PutUpdatedDocument is the one step that repeats across calls,
     * uploading one document per call.
     */
    @Override
    public int processOne() {
        
        // Local result codes returned to the caller.
        final int OK    = 1;
        final int ERROR = 3;
        
        switch (m_syncSequence) {
        case GetHome:
            if (!doGetHome()) {
                m_errFlag = true;
            }
            // The sequence advances even on failure; it is m_errFlag, checked by hasMoreNext, that
            // keeps Setup from running next.
            m_syncSequence = SyncSequence.Setup;
            break;
        case Setup:
            if (!doSetup()) {
                m_errFlag = true;
            }
            m_syncSequence = SyncSequence.PutUpdatedDocument;
            break;
        case PutUpdatedDocument:
            // First entry into this step in a run. It loads the changed ids, resets the index and
            // skip flag, and announces the upload batch with its count and ids. A null list is
            // announced as zero documents.
            if (m_index == -1) {

                // 変更されたドキュメントの一覧を取得する
                m_documentIds = getChangedDocumentIds();
                m_index = 0;
                m_skipSyncDocuments = false;
                HashMap<String, Serializable> params = new HashMap<String, Serializable>();
                int docCount = 0;
                ArrayList<String> idList = new ArrayList<String>();
                if (m_documentIds != null) {
                    docCount = m_documentIds.size();
                    // Copied into an ArrayList because the event map only takes Serializable
                    // values.
                    idList.addAll(m_documentIds);
                }
                params.put("docCount", docCount);
                params.put("entityIds", idList);
                params.put("action", "upload");
                fireEvent("sharedNotesSyncStart", params);
            }

            // Uploads the document at m_index and breaks without changing the step, so the next
            // call handles the next index. With three ids, the first three calls upload ids 0, 1
            // and 2, and the fourth call falls through to PutUpdatedDriveData. A set skip flag or
            // a null list falls through at once.
            if (m_documentIds != null && m_documentIds.size() > m_index && !m_skipSyncDocuments) {
                String docId = m_documentIds.get(m_index);
                HashMap<String, Serializable> params = new HashMap<String, Serializable>();
                params.put("entityId", docId);
                params.put("action", "upload");
                fireEvent("sharedOnenoteSyncStart", params);

                // retry=true lets a revision conflict or duplicate id lead to one immediate upload
                // of the conflict copy. A false result is only logged, and the index still
                // advances.
                if (!doPutUpdatedDocument(docId, true)) {
                    CmLog.debug("[SdDriveSyncProcess] :: FAIL doPutUpdatedDocument");
                }
                fireEvent("sharedOnenoteSyncEnd", params);
                m_index++;
                break;
            }
            // Reached when the list is exhausted, missing or skipped; the batch end event is fired
            // before the next step.
            m_syncSequence = SyncSequence.PutUpdatedDriveData;
            fireEvent("sharedNotesSyncEnd");
            break;
        case PutUpdatedDriveData:
            // A failure here does not stop the run; the download step still follows.
            if (!doPutUpdatedDriveData()) {
                CmLog.debug("[SdDriveSyncProcess] :: FAIL doPutUpdatedDriveData");
            }
            m_syncSequence = SyncSequence.GetUpdatedDriveData;
            break;
        case GetUpdatedDriveData:
            // Also only logged, so GetUpdatedDocument is still reached.
            if (!doGetUpdatedDriveData()) {
                CmLog.debug("[SdDriveSyncProcess] :: FAIL doGetUpdatedDriveData");
            }
            m_syncSequence = SyncSequence.GetUpdatedDocument;
            break;
        case GetUpdatedDocument:
            // No work is done for this state; it only leads to completion.
            m_syncSequence = SyncSequence.Complate;
            break;
        default:
            // Complate falls here, so a call after completion reports ERROR without changing
            // state.
            return ERROR;
        }

        // The result reflects m_errFlag as left by this step or by any helper it called.
        return m_errFlag ? ERROR : OK;
    }

    /**
     * Releases what beforeProcesses acquired: it unlocks the manager, resets its need-sync flag,
     * and fires sharedOneDriveSyncEnd with the drive id and single flag. This also runs when the
     * pass ended on an error. When beforeProcesses found no manager, it only clears the field.
     */
    @Override
    public void afterProcesses() {
        if (m_driveDocumentManager != null) {
            
            // 同期を終わる
            CmLog.debug("end sync process: "+m_driveName);
            m_driveDocumentManager.setLocked(false);
            m_driveDocumentManager.resetNeedSyncFlag();

            // イベントを通知する
            HashMap<String, Serializable> params = new HashMap<String, Serializable>();
            params.put("driveId", m_driveId);
            params.put("single", m_single);
            fireEvent("sharedOneDriveSyncEnd", params);
        }
        // Cleared so the manager is not held after the run; beforeProcesses looks it up again for
        // the next pass.
        m_driveDocumentManager = null;
    }

    // 共有ドライブのホームフォルダ情報を取得します
    protected boolean doGetHome() {
        
        // Fetches the drive's home directory and maintenance text through the auto-login service
        // call, writes both into the drive's database row, then sets them on the cloud service
        // context. It returns true only when the call succeeds with both values present and the
        // drive row exists. Any exception is logged and yields false.
        try {

            // APIを呼び出す
            CsGetDriveHomeParam param = new CsGetDriveHomeParam();
            param.driveId = m_driveId;
            // The call is chosen by method name and its result cast to the matching response type.
            final CsGetDriveHomeResponse responce = (CsGetDriveHomeResponse) 
                    CsCloudService.executeWithAutoLoginFor("executeGetDriveHomeWithParam", param);

            // 成功したか無効かをチェックする
            if (responce == null) {
                // No response at all is a failure, with nothing changed locally.
                return false;
            } else if (responce.errorCode == 0) {
                // A success without both values is also a failure, and nothing is written.
                if (responce.homeDir == null || responce.maintenanceText == null) {
                    return false;
                }
            } else if((m_single || m_specified) && (responce.errorCode == 155 || responce.errorCode == 157)) {

                // 単独もしくは個別同期でエラーコードが155または157の場合、変更済みドキュメントをローカルにコピーする
                m_driveDocumentManager.copyChangedDocumentsToLocal();
                
                // ドライブをクリアする
                SdDriveManager.getInstance().clearDrive(m_driveId, false, new SdSuccessBlock() {
                    // For a single or specified run, error 155 or 157 runs
                    // copyChangedDocumentsToLocal and then clears the drive. This success block
                    // announces the removed reference, turning the resource's "%@" placeholder
                    // into "%s" so String.format can insert the drive name.
                    @Override
                    public Void call() throws Exception {
                        // 指定ドライブの参照を解除しました。(メッセージ)
                        notifyMessage(String.format(
                                CmUtils.loadString(R.string.CabinetSdReferenceRemovedMsg).replace("%@", "%s"),
                                m_driveName));
                        return null;
                    }
                }, null);
                // Returns false after clearing, so processOne sets m_errFlag and the pass stops.
                return false;
            } else {
                // Any other error code fails the step without touching local data.
                return false;
            }

            // DBに格納する
            final SdDriveManager dmgr = SdDriveManager.getInstance();
            // The drive row lives in the drive-level context manager from SdDriveManager, not in
            // the per-drive contents manager used by later steps.
            SdDriveMOCManager mocMgr = dmgr.getManagedObjectContextManager();
            final SdDriveMOManager moMgr = new SdDriveMOManager();
            // The inner callbacks cannot return a result, so a missing drive row is reported
            // through this holder after the block finishes.
            final SdValue<Boolean> hasErr = new SdValue<Boolean>(Boolean.FALSE);
            final SdManagedObjectContext childContext = mocMgr.createChildContext();
            try {
                // The update runs inside performBlock and, within it, one transaction; an
                // exception from either reaches the outer catch.
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                SdMODrive moDrive = moMgr.getDriveById(m_driveId, childContext);
                                if (moDrive == null) {
                                    CmLog.debug("drive not found");
                                    hasErr.setValue(Boolean.TRUE);
                                } else {
                                    // Both values from the response replace the stored ones before
                                    // updateDrive writes the row.
                                    moDrive.setHomeDir(responce.homeDir);
                                    moDrive.setMaintenanceText(responce.maintenanceText);
                                    moMgr.updateDrive(moDrive, childContext);
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });
            } finally {
                if (childContext != null) {
                    // The child context is closed on every exit from the try, including
                    // exceptions.
                    childContext.close();
                }
            }
            
            // 処理結果が正常であるかをチェックする
            if (hasErr.getValue()) {
                // A missing drive row fails the step before the cloud service context is touched.
                return false;
            }
            
            // クラウドサービスのコンテキストにセットする
            m_driveDocumentManager.getCloudService().getContext().setHomeDir(responce.homeDir);
            // The context receives the same two values, and only after the database write
            // succeeded.
            m_driveDocumentManager.getCloudService().getContext().setMaintenanceText(responce.maintenanceText);
            return true;

        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doGetHome: %s", ex.getMessage());
            return false;
        }
    }
    
    // フェーズ１：準備
    protected boolean doSetup() {

        // Clears the out-of-space and expired status bits, stops while the server reports
        // maintenance, then calls the sync-start API. Success returns true, and so does expiry
        // (code 11010), which only sets the expired status. Access denied sets its status and
        // returns false, as do a null result, any other code and any exception. Because a false
        // result sets m_errFlag in processOne, maintenance or access denial ends the pass here.
        boolean ret = false;
        
        try {
            // ドライブエラー状況をクリア
            putDriveStatusOff(SdDriveBean.STATUS_OUT_OF_SPACE | SdDriveBean.STATUS_EXPIRED);
            
            // メインテナンスチェック
            SdCloudService cloudService = m_driveDocumentManager.getCloudService();
            SdGetMaintenanceInfoParams mparams = new SdGetMaintenanceInfoParams();
            SdGetMaintenanceInfoResult mresult = cloudService.executeGetMaintenanceInfoWithParams(mparams);
            // A null maintenance result is treated as not under maintenance, and the sync goes on.
            if (mresult != null && mresult.isUnderMaintenance == true) {
                // サーバーメインテナンス中は同期処理しない
                return false;
            }
            
            // クラウドの同期準備
            SdSyncStartParams params = new SdSyncStartParams();
            SdSyncStartResult result = (SdSyncStartResult)
                    cloudService.executeWithAutoLoginFor("executeSyncStartWithParams", params);

            // 実行できたか確認する
            if (result != null) {
                if (result.errorCode == 0) {
                    // エントリ種別を更新する
                    // 個別同期の場合のみ実行
                    if((m_single || m_specified) && m_driveId.equals(result.driveId)) {
                        // The entry type is refreshed only for a single or specified run, and only
                        // when the result names this drive. A null entry type leaves the stored
                        // one.
                        if(result.entryType != null) {
                            SdDriveManager.getInstance().updateDriveEntryType(m_driveId, result.entryType);
                        }
                    }
                    ret = true;
                } else if (result.errorCode == SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION) {
                    // アクセス権がない場合はエラーアイコン表示
                    putDriveStatusOn(SdDriveBean.STATUS_ACCESS_DENIED);
                } else if (result.errorCode == 11010) {
                    // 期限切れの場合はエラーアイコン表示、オペレーションは続ける
                    putDriveStatusOn(SdDriveBean.STATUS_EXPIRED);
                    // Expiry is flagged but the step still succeeds, so processOne moves on to the
                    // upload steps.
                    ret = true;
                }
            }
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doSetup: %s", ex.getMessage());
        }
        
        return ret;
    }

    // ローカルDBから変更があり同期が必要なドキュメントを取得します
    protected List<String> getChangedDocumentIds() {
        
        // Asks the contents database for the ids of documents needing upload. It returns null, not
        // an empty list, when the child context cannot be created (also setting m_errFlag) or when
        // the query throws. processOne handles null as nothing to upload.
        List<String> results = null;

        try {

            // DBから取得する
            SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
            SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
            SdManagedObjectContext childContext = mocMgr.createChildContext();
            try {
                // The null check sits inside the try so the finally clause is reached on both
                // paths; the finally clause guards close against null itself.
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }
                results = moMgr.getChangedDocumentIds(childContext);
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR getChangedDocumentIds: %s", ex.getMessage());
        }
        
        return results;
    }
    
    // 衝突が検知されたドキュメントの衝突複製を作成します
    protected String conflictCopyWithDocId(final String docId) {
        
        // Resolves an upload conflict for docId and returns the id of a new conflict copy, or
        // null. It reads the server's current metadata, then in one transaction handles one of two
        // cases. A locally deleted document is settled against the server state, with no copy
        // made, so null is returned. Otherwise a copy with a fresh id takes over the local edits
        // and contents file, while the original is reset to the server metadata or removed. The
        // pool entry for docId is dropped when metadata was read, and the user is notified.
        // Exceptions are logged and give null.
        try {
        
            // サーバーの現在の情報を取得する
            SdCloudService cloudService = m_driveDocumentManager.getCloudService();
            SdGetDocumentMetaParams params = new SdGetDocumentMetaParams();
            params.documentId = docId;
            
            SdGetDocumentMetaResult result = (SdGetDocumentMetaResult)
                    cloudService.executeWithAutoLoginFor("executeGetDocumentMetaWithParams", params);

            // メタ情報が取得できたかチェックする
            final Map<String, Object> meta;
            // The metadata is used only when the call succeeded and answered for the same
            // document. Otherwise meta is null and the code below treats the server state as
            // unknown.
            if (result != null && result.errorCode == 0 && docId.equals(result.documentId)) {
                meta = result.meta;
            } else {
                meta = null;
            }
            
            // DBに格納する
            SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
            final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
            final SdManagedObjectContext childContext = mocMgr.createChildContext();
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }
                // Filled only in the copy branch; in the deleted-document branch it stays null,
                // which is what the method then returns.
                final SdValue<String> newId = new SdValue<String>();
                // Carries the meta reference into the nested callbacks.
                final SdValue<Map<String, Object>> metaValue = new SdValue<Map<String, Object>>(meta);
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {

                                // document取得
                                SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
                                // A missing local document throws; the outer catch logs it and
                                // returns null, so no copy is uploaded.
                                if (moDocument == null) {
                                    throw new Exception("document not found");
                                }
                                
                                Map<String, Object> meta = metaValue.getValue();
                                
                                // tagMapの生成
                                HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
                                // Names of local tags that are not deleted. Server tags outside
                                // this set are dropped when tags are rebuilt below.
                                Iterator iterator = moMgr.getTagNameListWithoutDeleted(childContext).iterator();
                                while (iterator.hasNext()) {
                                    String tagName = (String) iterator.next();
                                    tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                }
                                
                                // A locally deleted document is not copied; the server state
                                // decides whether it comes back or is removed.
                                if (moDocument.getDeleteFlag()) {
                                    
                                    // 衝突したときいったん削除されたファイルが復活する場合はの処理
                                    // ローカルでがdeleteFlagがついたファイルがサーバ側で復活した場合
                                    boolean isAlive = false;
                                    // Alive means the server sent metadata with deleteFlag 0.
                                    // Without metadata the document counts as not alive and is
                                    // removed locally.
                                    if (meta != null && ((Number)meta.get("deleteFlag")).intValue() == 0) {
                                        isAlive = true;
                                    }
                                    if (isAlive) {

                                        // 復活していた場合、ローカル側情報をサーバ側情報で上書きする。
                                        
                                        // ドキュメントが存在していたらファイル削除する。
                                        File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                        // The local contents belong to the deleted revision, so
                                        // the file is removed while the metadata switches to the
                                        // server's revision.
                                        if (contentsFile.exists()) {
                                            contentsFile.delete();
                                        }
                                        
                                        // サーバのメタ情報で復活
                                        List<String> tagArray = SdUtils.tagsFromPath((String)meta.get("tags"));

                                        // Title, tags and contents take the server values and
                                        // their update flags are cleared, so the restored document
                                        // is not marked as changed locally.
                                        moDocument.setTitle((String)meta.get("title"));
                                        moDocument.setTitleUpdate(SdUtils.timeToDate(((Number)meta.get("titleUpdate")).longValue()));
                                        moDocument.setTitleRevision((String)meta.get("titleRevision"));
                                        moDocument.setTitleUpdateFlag(false);
                                        
                                        // Server times arrive as numbers and are converted with
                                        // SdUtils.timeToDate.
                                        moDocument.setTagsUpdate(SdUtils.timeToDate(((Number)meta.get("tagsUpdate")).longValue()));
                                        moDocument.setTagsRevision((String)meta.get("tagsRevision"));
                                        moDocument.setTagsUpdateFlag(false);
                                        
                                        moDocument.setContentsUpdate(SdUtils.timeToDate(((Number)meta.get("contentsUpdate")).longValue()));
                                        moDocument.setContentsRevision((String)meta.get("contentsRevision"));
                                        // Clearing the delete flag is what brings the document
                                        // back.
                                        moDocument.setDeleteFlag(false);
                                        moDocument.setContentsUpdateFlag(false);
                                        
                                        // A missing contentsAttribute in the server metadata is
                                        // stored as 0.
                                        if (meta.get("contentsAttribute") != null) {
                                            moDocument.setContentsAttribute(((Number)meta.get("contentsAttribute")).intValue());
                                        } else {
                                            moDocument.setContentsAttribute(0);
                                        }
                                        
                                        // tag削除
                                        iterator = moDocument.getTags().iterator();
                                        // Every current tag link is removed before the server's
                                        // list is recreated.
                                        while (iterator.hasNext()) {
                                            SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                            moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                        }
                                        
                                        // tag生成
                                        HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                        // tagsOrigin keeps the server's order but drops unknown
                                        // tags and repeats. For server tags a, b, a, x, with only
                                        // a and b known locally, it becomes a, b.
                                        ArrayList<String> tagsOrigin = new ArrayList<String>();
                                        iterator = tagArray.iterator();
                                        while (iterator.hasNext()) {
                                            String tagName = (String) iterator.next();
                                            if (tagCheckMap.containsKey(tagName) && !dupCheckMap.containsKey(tagName)) {
                                                dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                                tagsOrigin.add(tagName);
                                            }
                                        }
                                        iterator = tagsOrigin.iterator();
                                        while (iterator.hasNext()) {
                                            String tagName = (String) iterator.next();
                                            // One tag link is created per filtered name, matching
                                            // what tagsOrigin records.
                                            SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, tagName);
                                            moMgr.createDocumentTag(moDocumentTag, childContext);
                                        }
                                        // The filtered list is joined back into a path string and
                                        // kept as the document's tag origin.
                                        moDocument.setTagsOrigin(SdUtils.pathFromTags(tagsOrigin));
                                        
                                        moMgr.updateDocument(moDocument, childContext);
                                        
                                    } else {

                                        // 復活していなかった場合は、ローカルファイルを削除する。
                                        // tag削除
                                        iterator = moDocument.getTags().iterator();
                                        // Not alive: the document, its tag links, its contents
                                        // file and any thumbnail are removed locally.
                                        while (iterator.hasNext()) {
                                            SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                            moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                        }

                                        // document削除
                                        moMgr.deleteDocument(moDocument, childContext);
                                        // The file is removed after the row delete, still inside
                                        // the same transaction callback.
                                        File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                        if (contentsFile.exists()) {
                                            contentsFile.delete();
                                        }

                                        // サムネイル画像関連削除
                                        SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(docId, childContext);
                                        // The thumbnail path is derived from the revision and
                                        // update time stored in the cache row, so that row is read
                                        // before it is deleted.
                                        if (moThumbnailCache != null) {
                                            File thumbnailFile = new File(m_driveDocumentManager.thumbnailPathWithDocId(docId,
                                                    moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
                                            if (thumbnailFile.exists()) {
                                                thumbnailFile.delete();
                                            }
                                            moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
                                        }
                                    }
                                    
                                } else {
                                    
                                    // 新しいidを採番する
                                    newId.setValue(moMgr.generateDocumentIdWithDriveId(m_driveId, childContext));
                                    // A fresh id from the database manager is required. Without
                                    // one the transaction throws and the method returns null.
                                    if (newId.getValue() == null) {
                                        throw new Exception("can not generate document id.");
                                    }

                                    // 衝突複製ドキュメントを作成する
                                    Date date = new Date();
                                    // The copy gets a duplicated title, the current time for title
                                    // and tag updates, and all three update flags set, so it is
                                    // marked as locally changed in every part.
                                    SdMODocument moConflictDocument = new SdMODocument();
                                    moConflictDocument.setId(newId.getValue());
                                    moConflictDocument.setTitle(SdUtils.makeDuplicatedDocumentTitle(moDocument.getTitle()));
                                    moConflictDocument.setTitleUpdate(date);
                                    moConflictDocument.setTitleUpdateFlag(true);
                                    
                                    moConflictDocument.setTagsUpdate(date);
                                    moConflictDocument.setTagsUpdateFlag(true);
                                    
                                    // Mime type, creation and update times, and attribute are
                                    // carried over; contentsRevision is left unset on the copy.
                                    moConflictDocument.setContentsMimeType(moDocument.getContentsMimeType());
                                    moConflictDocument.setContentsCreate(moDocument.getContentsCreate());
                                    moConflictDocument.setContentsUpdate(moDocument.getContentsUpdate());
                                    moConflictDocument.setContentsUpdateFlag(true);
                                    moConflictDocument.setContentsAttribute(moDocument.getContentsAttribute());
                                    
                                    // copyFrom and copyRevision are recorded only when the
                                    // original has a non-empty revision. doPutUpdatedDocument
                                    // sends them while the copy's contentsRevision is still null.
                                    if (moDocument.getContentsRevision() != null && moDocument.getContentsRevision().length() > 0) {
                                        moConflictDocument.setCopyFrom(moDocument.getId());
                                        moConflictDocument.setCopyRevision(moDocument.getContentsRevision());
                                    }
                                    moConflictDocument.setDeleteFlag(false);
                                    moMgr.createDocument(moConflictDocument, childContext);
                                    
                                    // 衝突複製のtagを作成
                                    iterator = moDocument.getTags().iterator();
                                    // The copy receives a link for each tag name the original
                                    // carries, before the original's tags are changed below.
                                    while (iterator.hasNext()) {
                                        SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                        SdMODocumentTag moDocumentTagNew = new SdMODocumentTag(moConflictDocument, moDocumentTag.getName());
                                        moMgr.createDocumentTag(moDocumentTagNew, childContext);
                                    }
                                    
                                    // The original's local edits now belong to the copy, so its
                                    // update flags are cleared.
                                    moDocument.setTitleUpdateFlag(false);
                                    moDocument.setTagsUpdateFlag(false);
                                    moDocument.setContentsUpdateFlag(false);
                                    
                                    if (meta != null) {
                                        // When the server deleted the original, its tag links, row
                                        // and thumbnail are removed. Its contents file is not
                                        // deleted, because it is renamed to the copy below.
                                        if (((Number)meta.get("deleteFlag")).intValue() != 0) {
                                            // サーバ上で削除された場合ローカルのオリジナルドキュメントも削除して、サムネイル画像も削除する
                                            
                                            // tag削除
                                            iterator = moDocument.getTags().iterator();
                                            while (iterator.hasNext()) {
                                                SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                                moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                            }
                                            
                                            // document削除
                                            moMgr.deleteDocument(moDocument, childContext);
                                            
                                            // サムネイル画像関連削除
                                            SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(docId, childContext);
                                            if (moThumbnailCache != null) {
                                                File thumbnailFile = new File(m_driveDocumentManager.thumbnailPathWithDocId(docId,
                                                        moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
                                                if (thumbnailFile.exists()) {
                                                    thumbnailFile.delete();
                                                }
                                                moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
                                            }

                                        } else {
                                        
                                            // サーバの情報で元のドキュメントのメタ情報を更新する
                                            List<String> tagArray = SdUtils.tagsFromPath((String)meta.get("tags"));

                                            // Otherwise the original's title, tag and contents
                                            // metadata are reset to the server values; its
                                            // contents file still moves to the copy below.
                                            moDocument.setTitle((String)meta.get("title"));
                                            moDocument.setTitleUpdate(SdUtils.timeToDate(((Number)meta.get("titleUpdate")).longValue()));
                                            moDocument.setTitleRevision((String)meta.get("titleRevision"));
                                            
                                            moDocument.setTagsUpdate(SdUtils.timeToDate(((Number)meta.get("tagsUpdate")).longValue()));
                                            moDocument.setTagsRevision((String)meta.get("tagsRevision"));
                                            
                                            moDocument.setContentsUpdate(SdUtils.timeToDate(((Number)meta.get("contentsUpdate")).longValue()));
                                            moDocument.setContentsRevision((String)meta.get("contentsRevision"));
                                            
                                            if (meta.get("contentsAttribute") != null) {
                                                moDocument.setContentsAttribute(((Number)meta.get("contentsAttribute")).intValue());
                                            } else {
                                                moDocument.setContentsAttribute(0);
                                            }
                                            
                                            // tag削除
                                            iterator = moDocument.getTags().iterator();
                                            // The original's tag links are replaced by the
                                            // filtered server list, as in the restore branch
                                            // above.
                                            while (iterator.hasNext()) {
                                                SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                                moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                            }
                                            
                                            // tag生成
                                            HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                            ArrayList<String> tagsOrigin = new ArrayList<String>();
                                            iterator = tagArray.iterator();
                                            while (iterator.hasNext()) {
                                                String tagName = (String) iterator.next();
                                                if (tagCheckMap.containsKey(tagName) && !dupCheckMap.containsKey(tagName)) {
                                                    dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                                    tagsOrigin.add(tagName);
                                                }
                                            }
                                            iterator = tagsOrigin.iterator();
                                            while (iterator.hasNext()) {
                                                String tagName = (String) iterator.next();
                                                SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, tagName);
                                                moMgr.createDocumentTag(moDocumentTag, childContext);
                                            }
                                            moDocument.setTagsOrigin(SdUtils.pathFromTags(tagsOrigin));
                                            
                                            moMgr.updateDocument(moDocument, childContext);
                                        }
                                    } else {

                                        // metaがnullの場合はフラグの更新のみ保存する
                                        moMgr.updateDocument(moDocument, childContext);
                                        
                                    }
                                    // 衝突複製コンテンツファイルを作成する
                                    // 元ドキュメントをリネーム
                                    File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                    // The contents file is moved rather than copied, so the copy
                                    // owns the local edits and the original has no contents file
                                    // afterwards. A failed rename throws, and the method returns
                                    // null.
                                    File conflictContentsPath = new File(m_driveDocumentManager.contentsPathWithDocId(newId.getValue()));
                                    if (!contentsFile.renameTo(conflictContentsPath)) {
                                        throw new Exception("can not move contents file.");
                                    }
                                }
                                
                                // The pool entry is removed only when server metadata was read, in
                                // both branches.
                                if (meta != null) {
                                    // poolから削除する
                                    SdMOPoolDocument moPoolDocument = moMgr.getPoolDocumentById(docId, childContext);
                                    if (moPoolDocument != null) {
                                        moMgr.deletePoolDocument(moPoolDocument, childContext);
                                    }
                                }
                                
                                return null;
                            }
                        });
                        return null;
                    }
                });
                
                // 衝突を通知する
                notifyConflictDocument(docId);
                // newId is null when the original was a deleted document, so callers that retry
                // only on a non-null id do not retry then.
                return newId.getValue();
                
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR conflictCopyWithDocId: %s", ex.getMessage());
            return null;
        }
        
    }

    // 特定のドキュメントの衝突を通知します
    protected void notifyConflictDocument(String docId) {
        
        // Reads the document's stored info after the transaction. The conflict message is shown
        // with its title only when both the info and the title are non-null.
        SdDocumentMetaDataBean docInfo = m_driveDocumentManager.getDocumentInfo(docId);
        if (docInfo != null && docInfo.getTitle() != null) {
            // 衝突複製作成しました(メッセージ)
            notifyMessage(String.format(
                    CmUtils.loadString(R.string.CabinetSdConflictNoticeMsg).replace("%@", "%s"),
                    docInfo.getTitle()));
        }
    }
    
    // 特定のドキュメントの内容をサーバーに送信します
    protected boolean doPutUpdatedDocument(String docId, boolean retry) {

        // Uploads one changed document and reports whether the caller may treat it as done. It
        // locks the document, requires its contents-update flag, then either asks the server to
        // delete it or sends a zip of metadata, compacted contents and an optional thumbnail.
        // Success commits locally. A revision conflict or duplicate id makes a conflict copy and,
        // when retry is true, uploads that copy once with retry false. Access denial sets
        // m_errFlag; out of space, operation denied and expiry set m_skipSyncDocuments.
        boolean ret = true;
        // Temporary files are created inside the try and deleted in the inner finally.
        File tmpCompactFile = null;
        File tmpZipFile = null;
        
        try {

            // DB内のContentsFileとcontent用のデータを取得
            final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
            final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
            final SdManagedObjectContext childContext = mocMgr.createChildContext();
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }
                
                // ドキュメントをロック
                if (!m_driveDocumentManager.lockDocument(docId)) {
                    // When the lock cannot be taken nothing is sent and the document keeps its
                    // update flag. Returning true keeps processOne from logging a failure.
                    return true;
                }
                
                try {

                    // document情報取得
                    SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
                    // A missing document, or one without pending contents changes, is not uploaded
                    // and returns false.
                    if (moDocument == null || !moDocument.getContentsUpdateFlag()) {
                        CmLog.debug("invalid document %s", docId);
                        return false;
                    }
                    
                    if (moDocument.getDeleteFlag()) {

                        // サーバーからdocumentを削除する
                        SdCloudService cloudService = m_driveDocumentManager.getCloudService();
                        SdDeleteDocumentDataParams params = new SdDeleteDocumentDataParams();
                        params.documentId = docId;
                        // The locally known revision and update time go with the delete request; a
                        // revision-conflict reply leads to a conflict copy.
                        params.check = moDocument.getContentsRevision();
                        params.update = moDocument.getContentsUpdate();
                        SdDeleteDocumentDataResult result = (SdDeleteDocumentDataResult)
                                cloudService.executeWithAutoLoginFor("executeDeleteDocumentDataWithParams", params);

                        // 実行できたか確認する
                        if (result != null) {
                            // A null result, and any code not handled below, leave ret true and
                            // change nothing locally.
                            if (result.errorCode == 0) {
                                // The local commit runs only when the reply names this drive and
                                // document. A null revision plus the delete flag makes
                                // commitChangedDocument purge the document.
                                if (m_driveId.equals(result.driveId) && docId.equals(result.documentId)) {
                                    commitChangedDocument(docId, null);
                                }
                            } else if (result.errorCode == SdCloudServiceErrorCode.DOCUMENT_REVISION_CONFLICT_EXCEPTION) {
                                // The result is ignored; for a deleted document
                                // conflictCopyWithDocId settles it against the server and makes no
                                // copy.
                                conflictCopyWithDocId(docId);
                            } else if (result.errorCode == SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION) {
                                // アクセス権がない場合はエラーアイコン表示
                                putDriveStatusOn(SdDriveBean.STATUS_ACCESS_DENIED);
                                // Access denial stops the whole pass through m_errFlag.
                                m_errFlag = true;
                                return false;
                            } else if (result.errorCode == 11010) {
                                // 期限切れの場合はエラーアイコン表示、オペレーションは継続せず停止
                                putDriveStatusOn(SdDriveBean.STATUS_EXPIRED);
                                // Expiry stops further document uploads but lets the drive-data
                                // steps run.
                                m_skipSyncDocuments = true;
                                return false;
                            }
                        }
                        
                    } else {

                        // サーバーへドキュメント一式を送信する
                        String contentsPath = m_driveDocumentManager.contentsPathWithDocId(docId);
                        File contentsFile = new File(contentsPath);
                        // A contents file is required; without one nothing is sent and false is
                        // returned.
                        if (!contentsFile.exists()) {
                            CmLog.debug("contents file not found: %s", docId);
                            return false;
                        }

                        // 必要な情報を取得
                        List<String> tags = new ArrayList<String>();
                        // Tag names are taken from the current tag links and joined into the
                        // meta.json tags path.
                        for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                            tags.add(moDocumentTag.getName());
                        }
                        byte[] thumbnail = null;
                        // A thumbnail is read only for the two model document mime types. The
                        // editor is opened for quick edit and closed in Discard mode, so reading
                        // its metadata leaves the file unchanged.
                        if ("application/vnd.zenvitec.model.atdoc".equals(moDocument.getContentsMimeType())
                            || "application/vnd.zenvitec.model.atshare".equals(moDocument.getContentsMimeType())){
                            IDmDocumentEditor editor = DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
                            editor.openStateFile(docId, contentsFile);
                            boolean isProtected = CmUtils.toBool(editor.metaDataForKey("protected"), false);
                            // A protected document is uploaded without its thumbnail; a missing
                            // protected key counts as unprotected.
                            if (!isProtected) {
                                Blob thumbnailBlob = (Blob)editor.metaDataForKey("thumbnail");
                                if (thumbnailBlob != null) {
                                    thumbnail = thumbnailBlob.getData();
                                }
                            }
                            editor.closeInMode(DmDocumentManagerCloseMode.Discard);
                        }

                        // metaをゲット
                        JSONObject meta = new JSONObject();
                        meta.put("title", moDocument.getTitle());
                        meta.put("titleUpdate", SdUtils.dateToTime(moDocument.getTitleUpdate()));
                        // Missing revisions are sent as empty strings rather than omitted.
                        meta.put("titleRevision", (moDocument.getTitleRevision()!=null)?moDocument.getTitleRevision():"");
                        meta.put("tags", SdUtils.pathFromTags(tags));
                        meta.put("tagsOrigin", (moDocument.getTagsOrigin()!=null)?moDocument.getTagsOrigin():"");
                        meta.put("tagsUpdate", SdUtils.dateToTime(moDocument.getTagsUpdate()));
                        meta.put("tagsRevision", (moDocument.getTagsRevision()!=null)?moDocument.getTagsRevision():"");
                        
                        // 新規登録の場合のコピー情報を入れる
                        if (moDocument.getContentsRevision() == null && moDocument.getCopyFrom() != null) {
                            // Copy origin is sent only when no contents revision is stored yet and
                            // copyFrom was set, as it is for conflict copies.
                            meta.put("copyFrom", moDocument.getCopyFrom());
                            meta.put("copyRevision", moDocument.getCopyRevision());
                        }
                        meta.put("contentsMimeType", moDocument.getContentsMimeType());
                        meta.put("contentsCreate", SdUtils.dateToTime(moDocument.getContentsCreate()));
                        meta.put("contentsUpdate", SdUtils.dateToTime(moDocument.getContentsUpdate()));
                        meta.put("contentsRevision", (moDocument.getContentsRevision()!=null)?moDocument.getContentsRevision():"");
                        
                        if (moDocument.getContentsAttribute() != null) {
                            // Omitted from meta.json when null.
                            meta.put("contentsAttribute", moDocument.getContentsAttribute());
                        }
                        
                        // contents ファイルを compactする
                        tmpCompactFile = File.createTempFile("mmj.sd.syncprocess.compact.", ".tmp", SdUtils.getTempDir());
                        // Writes a compacted version of the contents into the temp file. A false
                        // result aborts the upload, and the finally clause deletes the temp file.
                        ModelManagerDataCompactor compactor = new ModelManagerDataCompactor();
                        boolean compactRet = compactor.compactDataFile(contentsFile, tmpCompactFile);
                        if (!compactRet) {
                            return false;
                        }

                        // contents サイズをmetaに格納する
                        meta.put("contentsFileSize", tmpCompactFile.length());

                        // 送信するデータをZIPに固める
                        tmpZipFile = File.createTempFile("mmj.sd.syncprocess.compact.", ".tmp", SdUtils.getTempDir());
                        // Entries are meta.json stored, contents deflated at level 1, and
                        // thumbnail stored. contentsFileSize is added to meta before meta.json is
                        // serialised, so it gives the compacted file's length.
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpZipFile)));
                        try {
                            writeFileInZip(out, "meta.json", meta.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);
                            writeFileInZip(out, "contents", tmpCompactFile, ZIP_BEST_SPEED);
                            if (thumbnail != null) {
                                writeFileInZip(out, "thumbnail", thumbnail, ZIP_NO_COMPRESSION);
                            }
                        } finally {
                            // Closing finishes the zip before it is handed to the upload call.
                            out.close();
                        }
                        
                        // サーバーに送信する
                        SdCloudService cloudService = m_driveDocumentManager.getCloudService();
                        SdPutDocumentDataParams params = new SdPutDocumentDataParams();
                        params.documentId = docId;
                        params.dataFile = tmpZipFile;
                        // The local contents revision is sent as check; it is null when no
                        // revision is stored yet.
                        params.check = moDocument.getContentsRevision();
                        SdPutDocumentDataResult result = (SdPutDocumentDataResult)
                                cloudService.executeWithAutoLoginFor("executePutDocumentDataWithParams", params);

                        // 実行できたか確認する
                        if (result == null) {
                            // A null result returns true, so processOne logs nothing and the
                            // document keeps its update flag.
                            return ret;
                        } else if (result.errorCode == 0) {
                            
                            // 持っている情報を更新
                            if (m_driveId.equals(result.driveId) && docId.equals(result.documentId)) {
                                // The server's new revision is stored, and the contents and title
                                // flags are cleared.
                                commitChangedDocument(docId, result.revision);
                            }
                            
                        } else if (result.errorCode == SdCloudServiceErrorCode.DOCUMENT_REVISION_CONFLICT_EXCEPTION) {
                            
                            // 競合発生、競合複製を作成して、再度転送する
                            String conflictCopyId = conflictCopyWithDocId(docId);
                            // The copy is uploaded right away under its new id with retry false,
                            // so a second conflict does not recurse further; its result becomes
                            // this call's result. The original stays locked while it runs.
                            if (conflictCopyId != null && retry) {
                                ret = doPutUpdatedDocument(conflictCopyId, false);
                            }
                            
                        } else if (result.errorCode == SdCloudServiceErrorCode.DUPLICATE_DOCUMENT_ID_EXCEPTION) {
                            
                            // 衝突複製を作成して、再度転送する
                            String conflictCopyId = conflictCopyWithDocId(docId);
                            // A duplicate id is handled exactly like a revision conflict.
                            if (conflictCopyId != null && retry) {
                                ret = doPutUpdatedDocument(conflictCopyId, false);
                            }
                            
                        } else if (result.errorCode == SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION) {
                            
                            // アクセス権がない場合はエラーアイコン表示
                            putDriveStatusOn(SdDriveBean.STATUS_ACCESS_DENIED);
                            m_errFlag = true;
                            return false;

                        } else if (result.errorCode == SdCloudServiceErrorCode.OUT_OF_SPACE_EXCEPTION) {

                            // ファイルストレージの容量超過エラーなのでサーバ同期停止
                            putDriveStatusOn(SdDriveBean.STATUS_OUT_OF_SPACE);
                            // Out of space sets its drive status and stops further uploads in this
                            // run.
                            m_skipSyncDocuments = true;
                            return false;

                        } else if (result.errorCode == SdCloudServiceErrorCode.OPERATION_DENIED_EXCEPTION) {

                            // Operation denied stops further uploads without a status change.
                            // Codes not listed in this chain return ret, which is still true.
                            m_skipSyncDocuments = true;
                            return false;

                        } else if (result.errorCode == 11010) {

                            // 期限切れの場合はエラーアイコン表示、オペレーションは継続せず停止
                            putDriveStatusOn(SdDriveBean.STATUS_EXPIRED);
                            m_skipSyncDocuments = true;
                            return false;
                        }
                        
                    }

                } finally {
                    // Runs on every exit after the lock was taken. The lock is released and both
                    // temp files are deleted, whether or not they were fully written.
                    m_driveDocumentManager.unlockDocument(docId);
                    if (tmpCompactFile != null) {
                        tmpCompactFile.delete();
                    }
                    if (tmpZipFile != null) {
                        tmpZipFile.delete();
                    }
                }
                
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
        } catch (Exception ex) {
            // Exceptions, including JSON or IO errors while building the zip, return false after
            // the finally clauses have run.
            CmLog.error("[SdDriveSyncProcess] :: ERROR doPutUpdatedDocument: %s", ex.getMessage());
            return false;
        }

        return ret;
    }
    
    // 特定のドキュメントが更新された（されている）ことをローカルのマネージドオブジェクトに反映させます
    protected boolean commitChangedDocument(String docId, String revision) {
        
        // Applies a successful server upload or delete to the local row in one transaction. A
        // document with its delete flag set is purged with its tag links, contents file and
        // thumbnail. Otherwise a non-null revision is stored and the title and contents update
        // flags are cleared, leaving the tags flag untouched. Returns false when the row is
        // missing, the context cannot be created, or an exception occurs.
        try {
            
            // DBに格納する
            SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
            final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
            final SdManagedObjectContext childContext = mocMgr.createChildContext();
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }
                // Copies of the parameters that the anonymous callbacks can capture.
                final String fDocId = docId;
                final String fRevision = revision;
                final SdValue<Boolean> hasError = new SdValue<Boolean>(Boolean.FALSE);
                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                SdMODocument moDocument = moMgr.getDocumentById(fDocId, childContext);
                                if (moDocument == null) {
                                    CmLog.debug("document not found");
                                    // A missing row is reported through hasError because the
                                    // callback cannot return a value to this method.
                                    hasError.setValue(Boolean.TRUE);
                                } else if (moDocument.getDeleteFlag()) {
                                    // 削除フラグが立っている場合はローカルから削除
                                    // tag削除
                                    for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                        // Tag links are removed before the document row.
                                        moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                    }

                                    // document削除
                                    moMgr.deleteDocument(moDocument, childContext);
                                    File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(fDocId));
                                    if (contentsFile.exists()) {
                                        contentsFile.delete();
                                    }
                                    // サムネイル画像関連削除
                                    SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(fDocId, childContext);
                                    if (moThumbnailCache != null) {
                                        File thumbnailFile = new File(m_driveDocumentManager.thumbnailPathWithDocId(fDocId,
                                                moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
                                        if (thumbnailFile.exists()) {
                                            thumbnailFile.delete();
                                        }
                                        moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
                                    }
                                } else {
                                    // A null revision keeps the stored one.
                                    if (fRevision != null) {
                                        // リビジョン上げる
                                        moDocument.setContentsRevision(fRevision);
                                    }
                                    // The title flag is cleared too, since meta.json carried the
                                    // title along with the contents.
                                    moDocument.setTitleUpdateFlag(false);
                                    moDocument.setContentsUpdateFlag(false);
                                    moMgr.updateDocument(moDocument, childContext);
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });

                if (hasError.getValue()) {
                    return false;
                }

            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedDocument: %s", ex.getMessage());
            return false;
        }

        return true;
    }
    
    // 共有ドライブのタグ、フォルダ、タイトルおよびタグなどローカルからの更新を統合してサーバーに送信します
    protected boolean doPutUpdatedDriveData() {
        
        // Sends local changes to tags, the default tag order, folders, folder child orders,
        // document titles and document tags in one zip. It returns true at once when nothing
        // changed. Otherwise it locks the documents it can, writes one section per changed kind,
        // and uploads the zip. After a success naming this drive, it commits exactly the items
        // each writer reported. Access denial sets m_errFlag and returns false; expiry only sets
        // the status and returns true. Locks and the temp file are released in finally.
        boolean ret = false;
        
        try {

            // DBから更新情報を取得
            final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
            final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
            final SdManagedObjectContext childContext = mocMgr.createChildContext();
            // These flags are read once, then decide both which sections are written and which
            // commits run.
            boolean hasChangedTags;
            boolean isChangedTagOrder;
            boolean hasChangedTitleOrTagDocuments;
            boolean hasChangedFolders;
            boolean hasChangedChildrenOrders;
            List<String> changedDocumentIds;
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                // 各種リビジョン更新の有無のチェック
                hasChangedTags = moMgr.hasChangedTags(childContext);
                // Only the default tag order is checked for changes.
                isChangedTagOrder = moMgr.isChangedTagOrderByDefaultId(childContext);
                hasChangedTitleOrTagDocuments = moMgr.hasChangedTitleOrTagDocumentsWithoutDeleted(childContext);
                hasChangedFolders = moMgr.hasChangedFolders(childContext);
                hasChangedChildrenOrders = moMgr.hasChangedChildrenOrders(childContext);

                // いずれも変更がなければ終了
                if (!hasChangedTags && !isChangedTagOrder && !hasChangedTitleOrTagDocuments
                        && !hasChangedFolders && !hasChangedChildrenOrders) {
                    // Nothing changed, so no zip is built and the step succeeds.
                    return true;
                }
                
                // 変更されたドキュメントIDを取得
                changedDocumentIds = moMgr.getChangedTitleOrTagDocumentIdsWithoutDeleted(childContext);
                
            } finally {
                if (childContext != null) {
                    // This context is closed before the zip writers run; each writer and commit
                    // opens its own.
                    childContext.close();
                }
            }
        
            // ZIPに書き出したIDの一覧
            final List<String> lockedIds = new ArrayList<String>();
            // Each list records what a writer actually put in the zip, so the commits clear flags
            // only on those items.
            List<String> writeChangedTagNames = null;
            List<String> writeChangedTitleDcumentIds = null;
            List<String> writeChangedTagDcumentIds = null;
            List<String> writeChangedFolderAbsPaths = null;
            List<String> writeChangedChildrenOrderAbsPaths = null;

            // ZIP内に追加する更新 .json を生成
            File tempFile = null;
            try {
                // ロックできたドキュメントのみ対象にする
                for (String docId : changedDocumentIds) {
                    // document lockできればOK
                    if (m_driveDocumentManager.lockDocument(docId)){
                        lockedIds.add(docId);
                    }
                }
                
                tempFile = File.createTempFile("mmj.sd.syncprocess.drive.", ".tmp", SdUtils.getTempDir());

                ZipOutputStream out = 
                    new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
                try {
                    // Sections are written in this order: tag definitions, tag order, folders,
                    // child orders, titles, document tags.
                    if (hasChangedTags) {
                        writeChangedTagNames = writeChangedTagsInZip(out);
                        // A null list means the writer failed. The zip is abandoned, and the
                        // finally clause unlocks documents and deletes the file.
                        if (writeChangedTagNames == null) {
                            CmLog.debug("[SdDriveSyncProcess] :: ERROR writeChangedTagsInZip");
                            return false;
                        }
                    }
                    // writeTagOrderInZip also returns false when no default tag order row exists.
                    if (isChangedTagOrder && !writeTagOrderInZip(out)) {
                        CmLog.debug("[SdDriveSyncProcess] :: ERROR writeTagOrderInZip");
                        return false;
                    }
                    if (hasChangedFolders) {
                        writeChangedFolderAbsPaths = writeChangedFoldersInZip(out);
                        if (writeChangedFolderAbsPaths == null) {
                            CmLog.debug("[SdDriveSyncProcess] :: ERROR writeChangedFoldersInZip");
                            return false;
                        }
                    }
                    if (hasChangedChildrenOrders) {
                        writeChangedChildrenOrderAbsPaths = writeChangedChildrenOrdersInZip(out);
                        if (writeChangedChildrenOrderAbsPaths == null) {
                            CmLog.debug("[SdDriveSyncProcess] :: ERROR writeChangedChildrenOrdersInZip");
                            return false;
                        }
                    }
                    if (hasChangedTitleOrTagDocuments) {
                        // Title and tag sections share one change flag, and both are limited to
                        // the locked ids.
                        writeChangedTitleDcumentIds = writeChangedTitleDocumentsInZip(out, lockedIds);
                        if (writeChangedTitleDcumentIds == null) {
                            CmLog.debug("[SdDriveSyncProcess] :: ERROR writeChangedTitleDocumentsInZip");
                            return false;
                        }
                        writeChangedTagDcumentIds = writeChangedTagDocumentsInZip(out, lockedIds);
                        if (writeChangedTagDcumentIds == null) {
                            CmLog.debug("[SdDriveSyncProcess] :: ERROR writeChangedTagDocumentsInZip");
                            return false;
                        }
                    }
                } finally {
                    // The stream is closed before upload so the zip is complete on disk.
                    out.close();
                }

                // サーバーに送信する
                SdCloudService cloudService = m_driveDocumentManager.getCloudService();
                SdPutDriveDataParams params = new SdPutDriveDataParams();
                params.dataFile = tempFile;
                SdPutDriveDataResult result = (SdPutDriveDataResult)
                        cloudService.executeWithAutoLoginFor("executePutDriveDataWithParams", params);

                // 処理結果を反映する
                if (result != null) {
                    if (result.errorCode != 0) {
                        // Access denial stops the pass; nothing is committed.
                        if (result.errorCode == SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION) {
                            // アクセス権がない場合はエラーアイコン表示
                            putDriveStatusOn(SdDriveBean.STATUS_ACCESS_DENIED);
                            m_errFlag = true;
                            return false;
                        }
                        // Expiry only records the status and ret still becomes true. Other error
                        // codes are passed over the same way, with nothing committed.
                        if (result.errorCode == 11010) {
                            // 期限切れの場合はエラーアイコン表示
                            putDriveStatusOn(SdDriveBean.STATUS_EXPIRED);
                        }
                    } else if(m_driveId.equals(result.driveId)) {
                        // DBコミットする
                        if (hasChangedTags) {
                            // Commits run in the same order as the sections, and their results are
                            // not checked; a failed commit leaves those items flagged.
                            commitChangedTags(writeChangedTagNames);
                        }
                        if (isChangedTagOrder) {
                            commitChangedTagOrder();
                        }
                        if (hasChangedFolders) {
                            commitChangedFolders(writeChangedFolderAbsPaths);
                        }
                        if (hasChangedChildrenOrders) {
                            commitChangedChildrenOrders(writeChangedChildrenOrderAbsPaths);
                        }
                        if (hasChangedTitleOrTagDocuments) {
                            commitChangedTitleDocuments(writeChangedTitleDcumentIds);
                            commitChangedTagDocuments(writeChangedTagDcumentIds);
                        }
                    }
                }

            } finally {
                // ロック解除
                for (String docId : lockedIds) {
                    // Every lock taken above is released, including on early returns and
                    // exceptions.
                    m_driveDocumentManager.unlockDocument(docId);
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
            
            // Reached when the zip was built and sent without exception and the answer was not
            // access denial.
            ret = true;
            
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doPutUpdatedDriveData: %s", ex.getMessage());
        }
        return ret;
    }

    // ローカルで編集されているタグをZIP書き出します
    // 戻り値：ZIPに含まれたタグ名一覧
    protected List<String> writeChangedTagsInZip(ZipOutputStream out) {
        
        // Writes changed tag definitions as JSON arrays in chunks of 1000 named tagdefs_0.json,
        // tagdefs_1.json and so on; full chunks are deflated and a final partial chunk is stored.
        // For 2500 changed tags, tagdefs_0 and tagdefs_1 hold 1000 each, deflated, and tagdefs_2
        // holds 500, stored. Returns the names written, an empty list when none changed, or null
        // on failure.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        List<String> list = null;

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }
                list = new ArrayList<String>();

                JSONArray tagDefs = new JSONArray();
                int seq = 0;
                List<SdMOTag> changedTags = moMgr.getChangedTags(childContext);
                for (SdMOTag moTag : changedTags) {
                    String tagName = moTag.getName();
                    JSONObject rec = new JSONObject();
                    rec.put("tagName", tagName);
                    rec.put("color", moTag.getColor());
                    // Each record carries the update time as a number, the revision or an empty
                    // string, and deleteFlag as 1 or 0.
                    rec.put("lastUpdate", SdUtils.dateToTime(moTag.getUpdate()));
                    rec.put("revision", (moTag.getRevision() == null) ? "" : moTag.getRevision());
                    rec.put("deleteFlag", moTag.getDeleteFlag() ? 1 : 0);
                    tagDefs.put(rec);
                    list.add(tagName);

                    // A chunk is written as soon as it holds 1000 records, and the numbering moves
                    // on.
                    if (tagDefs.length() >= 1000) {
                        writeFileInZip(out, String.format("tagdefs_%d.json", seq), tagDefs.toString().getBytes("UTF-8"), ZIP_BEST_SPEED);
                        seq++;
                        tagDefs = new JSONArray();
                    }
                }
                // The remainder is written only when non-empty, so exactly 1000 changed tags yield
                // a single deflated tagdefs_0.json.
                if (tagDefs.length() > 0) {
                    writeFileInZip(out, String.format("tagdefs_%d.json", seq), tagDefs.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);
                }

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR writeChangedTagsInZip: %s", ex.getMessage());
                // On failure the list is discarded even if entries are already in the zip; the
                // caller then abandons the whole zip.
                list = null;
            }

        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return list;
    }
    
    // ローカルで変更されているタグ順をZIP書き出します
    protected boolean writeTagOrderInZip(ZipOutputStream out) {
        
        // Writes the default tag order into tagorder.json as one stored JSON object. The object
        // holds the current order and its origin, the update time and the revision. Returns false
        // when the context cannot be created, no default order row exists, or writing fails.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        boolean ret = false;

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                // 変更されているTagOrder取得
                SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
                // No default order row counts as a failure and aborts the whole drive-data upload.
                if (moTagOrder == null) {
                    return false;
                }

                // tagsOrder書き出し
                JSONObject data = new JSONObject();
                // Null order strings are sent as empty strings.
                data.put("tagOrder", (moTagOrder.getTagOrder() == null) ? "" : moTagOrder.getTagOrder());
                data.put("tagOrderOrigin", (moTagOrder.getTagOrderOrigin() == null) ? "" : moTagOrder.getTagOrderOrigin());
                data.put("lastUpdate", SdUtils.dateToTime(moTagOrder.getUpdate()));
                data.put("revision", (moTagOrder.getRevision() == null) ? "" : moTagOrder.getRevision());
                writeFileInZip(out, "tagorder.json", data.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR writeTagOrderInZip: %s", ex.getMessage());
                return false;
            }

        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        ret = true;
        return ret;
    }

    // ローカルで編集されているフォルダ定義をZIP書き出します
    // 戻り値：ZIPに含まれたフォルダパス
    protected List<String> writeChangedFoldersInZip(ZipOutputStream out) {
        
        // Writes folder definitions in chunks of 1000 named folderdefs_N.json. Deleted folders
        // come first, then updated ones, through one shared array and counter, so a chunk can mix
        // both. With 600 deleted and 700 updated folders, folderdefs_0 holds 600 deleted plus 400
        // updated and is deflated; folderdefs_1 holds the other 300 and is stored. Returns the
        // absolute paths written, or null on failure.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        List<String> list = null;

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }

                list = new ArrayList<String>();

                JSONArray folderDefs = new JSONArray();
                int seq = 0;

                List<SdMOFolder> deletedFolders = moMgr.getDeletedFolders(childContext);
                for (SdMOFolder moFolder : deletedFolders) {
                    String absPath = moFolder.getAbsPath();
                    JSONObject rec = new JSONObject();
                    rec.put("absPath", absPath);
                    rec.put("lastUpdate", SdUtils.dateToTime(moFolder.getUpdate()));
                    rec.put("revision", (moFolder.getRevision() == null) ? "" : moFolder.getRevision());
                    // deleteFlag is taken from the row itself, also in the deleted-folders loop.
                    rec.put("deleteFlag", moFolder.getDeleteFlag() ? 1 : 0);

                    folderDefs.put(rec);
                    list.add(absPath);

                    if (folderDefs.length() >= 1000) {
                        writeFileInZip(out, String.format("folderdefs_%d.json", seq), folderDefs.toString().getBytes("UTF-8"), ZIP_BEST_SPEED);
                        seq++;
                        folderDefs = new JSONArray();
                    }
                }

                List<SdMOFolder> updatedFolders = moMgr.getUpdatedFolders(childContext);
                for (SdMOFolder moFolder : updatedFolders) {
                    String absPath = moFolder.getAbsPath();
                    JSONObject rec = new JSONObject();
                    rec.put("absPath", absPath);
                    rec.put("lastUpdate", SdUtils.dateToTime(moFolder.getUpdate()));
                    rec.put("revision", (moFolder.getRevision() == null) ? "" : moFolder.getRevision());
                    rec.put("deleteFlag", moFolder.getDeleteFlag() ? 1 : 0);

                    folderDefs.put(rec);
                    list.add(absPath);

                    if (folderDefs.length() >= 1000) {
                        writeFileInZip(out, String.format("folderdefs_%d.json", seq), folderDefs.toString().getBytes("UTF-8"), ZIP_BEST_SPEED);
                        seq++;
                        folderDefs = new JSONArray();
                    }
                }

                // The remaining partial chunk, possibly holding records from both loops, is
                // stored.
                if (folderDefs.length() > 0) {
                    writeFileInZip(out, String.format("folderdefs_%d.json", seq), folderDefs.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);
                }

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR writeChangedFoldersInZip: %s", ex.getMessage());
                list = null;
            }

        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return list;
    }

    // 改名移動されたフォルダの子順序情報をZIP書き出します
    protected List<String> writeChangedChildrenOrdersInZip(ZipOutputStream out) {
        
        // Writes each folder whose child order changed as a record with its absolute path, current
        // and origin child orders, order update time and revision. Records go in chunks of 1000
        // named childrenorders_N.json, with full chunks deflated and the remainder stored. Returns
        // the paths written, or null on failure.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        List<String> list = null;

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }
                list = new ArrayList<String>();

                JSONArray chidrenOrders = new JSONArray();
                int seq = 0;
                List<SdMOFolder> folders = moMgr.getChangedChildrenOrderFolders(childContext);
                for (SdMOFolder moFolder : folders) {
                    String absPath = moFolder.getAbsPath();
                    JSONObject rec = new JSONObject();
                    rec.put("absPath", absPath);
                    // Null order strings become empty strings.
                    rec.put("childrenOrder", (moFolder.getChildrenOrder() == null) ? "" : moFolder.getChildrenOrder());
                    rec.put("childrenOrderOrigin", (moFolder.getChildrenOrderOrigin() == null) ? "" : moFolder.getChildrenOrderOrigin());
                    rec.put("childrenOrderUpdate", SdUtils.dateToTime(moFolder.getChildrenOrderUpdate()));
                    rec.put("childrenOrderRevision", (moFolder.getChildrenOrderRevision() == null) ? "" : moFolder.getChildrenOrderRevision());

                    chidrenOrders.put(rec);
                    list.add(absPath);

                    if (chidrenOrders.length() >= 1000) {
                        writeFileInZip(out, String.format("childrenorders_%d.json", seq), chidrenOrders.toString().getBytes("UTF-8"), ZIP_BEST_SPEED);
                        seq++;
                        chidrenOrders = new JSONArray();
                    }
                }
                if (chidrenOrders.length() > 0) {
                    writeFileInZip(out, String.format("childrenorders_%d.json", seq), chidrenOrders.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);
                }

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR writeChangedChildrenOrdersInZip: %s", ex.getMessage());
                list = null;
            }

        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return list;
    }

    // ローカルで編集されたタイトルをZIP書き出します
    // 戻り値：ZIPに含まれたドキュメントID一覧
    protected List<String> writeChangedTitleDocumentsInZip(ZipOutputStream out, List<String> lockedIds) {
        
        // Writes title changes for documents that are both flagged and in lockedIds, in chunks of
        // 1000 named documenttitles_N.json. Returns the document ids written, which
        // commitChangedTitleDocuments later receives, or null on failure.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        List<String> list = null;

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }
                list = new ArrayList<String>();

                JSONArray documents = new JSONArray();
                int seq = 0;
                // Restricting the query to lockedIds keeps unlocked documents out of the zip and
                // out of the commit.
                List<SdMODocument> changedDocuments = moMgr.getChangedTitleDocumentsWithoutDeletedInIds(lockedIds, childContext);
                for (SdMODocument moDocument : changedDocuments) {
                    String docId = moDocument.getId();
                    JSONObject rec = new JSONObject();
                    rec.put("id", docId);
                    rec.put("title", (moDocument.getTitle() == null) ? "" : moDocument.getTitle());
                    rec.put("titleUpdate", SdUtils.dateToTime(moDocument.getTitleUpdate()));
                    rec.put("titleRevision", (moDocument.getTitleRevision() == null) ? "" : moDocument.getTitleRevision());

                    documents.put(rec);
                    list.add(docId);

                    if (documents.length() >= 1000) {
                        writeFileInZip(out, String.format("documenttitles_%d.json", seq), documents.toString().getBytes("UTF-8"), ZIP_BEST_SPEED);
                        seq++;
                        documents = new JSONArray();
                    }
                }
                if (documents.length() > 0) {
                    writeFileInZip(out, String.format("documenttitles_%d.json", seq), documents.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);
                }

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR writeChangedTitleDocumentsInZip: %s", ex.getMessage());
                list = null;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return list;
    }

    // ローカルで編集されたタグリストをZIP書き出します
    // 戻り値：ZIPに含まれたドキュメントID一覧
    protected List<String> writeChangedTagDocumentsInZip(ZipOutputStream out, List<String> lockedIds) {
        
        // Writes tag changes for flagged documents in lockedIds, in chunks of 1000 named
        // documenttags_N.json. Each record holds the current tag path and the stored tag origin.
        // Returns the ids written, or null on failure.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        List<String> list = null;

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return null;
                }
                list = new ArrayList<String>();

                JSONArray documents = new JSONArray();
                int seq = 0;

                List<SdMODocument> changedDocuments = moMgr.getChangedTagDocumentsWithoutDeletedInIds(lockedIds, childContext);

                // changedDocumentからループ
                for (SdMODocument moDocument : changedDocuments) {
                    String docId = moDocument.getId();
                    JSONObject rec = new JSONObject();
                    
                    List<String> tags = new ArrayList<String>();
                    // The current tag path is rebuilt from the document's tag links, as
                    // doPutUpdatedDocument builds it.
                    for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                        tags.add(moDocumentTag.getName());
                    }
                    
                    rec.put("id", docId);
                    rec.put("tags", SdUtils.pathFromTags(tags));
                    rec.put("tagsOrigin", (moDocument.getTagsOrigin() == null) ? "" : moDocument.getTagsOrigin());
                    rec.put("tagsUpdate", SdUtils.dateToTime(moDocument.getTagsUpdate()));
                    rec.put("tagsRevision", (moDocument.getTagsRevision() == null) ? "" : moDocument.getTagsRevision());

                    documents.put(rec);
                    list.add(docId);

                    if (documents.length() >= 1000) {
                        writeFileInZip(out, String.format("documenttags_%d.json", seq), documents.toString().getBytes("UTF-8"), ZIP_BEST_SPEED);
                        seq++;
                        documents = new JSONArray();
                    }
                }
                if (documents.length() > 0) {
                    writeFileInZip(out, String.format("documenttags_%d.json", seq), documents.toString().getBytes("UTF-8"), ZIP_NO_COMPRESSION);
                }

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR writeChangedTagDocumentsInZip: %s", ex.getMessage());
                list = null;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return list;
    }
    
    // タグ単位のリビジョン更新をローカルDBにコミットします
    // 引数 args: (array)tagNames
    protected boolean commitChangedTags(final List<String> tagNames) {

        // Commits a tag-definition upload for the names that were in the zip. A tag marked deleted
        // is removed from the database; any other tag has its update flag cleared and a null
        // revision replaced by an empty string. No server revision is applied here. Returns false
        // on a missing context or an exception.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                List<SdMOTag> moTags = moMgr.getTagsByIds(tagNames, childContext);
                                for (SdMOTag moTag : moTags) {
                                    if (moTag.getDeleteFlag()) {
                                        moMgr.deleteTag(moTag, childContext);
                                    } else {
                                        // リビジョンの更新
                                        if (moTag.getRevision() == null) {
                                            moTag.setRevision("");
                                        }
                                        moTag.setUpdateFlag(false);
                                        moMgr.updateTag(moTag, childContext);
                                    }
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });

            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedTags: %s", ex.getMessage());
                return false;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return true;
    }
    
    // デフォルトタグ順のリビジョン更新をローカルDBにコミットします
    protected boolean commitChangedTagOrder() {

        // Clears the update flag of the default tag order and turns a null revision into an empty
        // string. A missing default order row throws inside the transaction, and the method
        // returns false.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
                                if (moTagOrder == null) {
                                    throw new Exception("Default tag order not found.");
                                }
                                
                                // tagOrderのリビジョンの更新
                                if (moTagOrder.getRevision() == null) {
                                    moTagOrder.setRevision("");
                                }
                                moTagOrder.setUpdateFlag(false);
                                moMgr.updateTagOrder(moTagOrder, childContext);
                                
                                return null;
                            }
                        });
                        return null;
                    }
                });
                
            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedTagOrder: %s", ex.getMessage());
                return false;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return true;
    }

    // フォルダ単位のリビジョン更新をローカルDBにコミットします
    protected boolean commitChangedFolders(final List<String> absPaths) {

        // Commits a folder upload for the paths that were in the zip. Deleted folders are removed
        // from the database; the others have their update flag cleared and a null revision
        // replaced by an empty string.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        
        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                List<SdMOFolder> moFolders = moMgr.getFoldersByIds(absPaths, childContext);
                                for (SdMOFolder moFolder : moFolders) {
                                    if (moFolder.getDeleteFlag()) {
                                        // フォルダを削除する
                                        moMgr.deleteFolder(moFolder, childContext);
                                    } else {
                                        // 自身のリビジョンを更新する
                                        if (moFolder.getRevision() == null) {
                                            moFolder.setRevision("");
                                        }
                                        moFolder.setUpdateFlag(false);
                                        moMgr.updateFolder(moFolder, childContext);
                                    }
                                }
                                
                                return null;
                            }
                        });
                        
                        return null;
                    }
                });
                
            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedFolders: %s", ex.getMessage());
                return false;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return true;
    }

    // フォルダ単位の順序リビジョン更新をローカルDBにコミットします
    protected boolean commitChangedChildrenOrders(final List<String> absPaths) {

        // Clears the child-order update flag of each uploaded folder and replaces a null order
        // revision with an empty string. doPutUpdatedDriveData calls it after
        // commitChangedFolders.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        
        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                List<SdMOFolder> moFolders = moMgr.getFoldersByIds(absPaths, childContext);
                                for (SdMOFolder moFolder : moFolders) {
                                    // Folders with the delete flag are left untouched here.
                                    if (!moFolder.getDeleteFlag()) {
                                        // 順序リビジョンの更新
                                        if (moFolder.getChildrenOrderRevision() == null) {
                                            moFolder.setChildrenOrderRevision("");
                                        }
                                        moFolder.setChildrenOrderUpdateFlag(false);
                                        moMgr.updateFolder(moFolder, childContext);
                                    }
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });
                
            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedChildrenOrders: %s", ex.getMessage());
                return false;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return true;
    }
    
    // タイトル単位の変更をローカルDBにコミットします
    protected boolean commitChangedTitleDocuments(final List<String> docIds) {
        
        // Clears the title update flag of each document id written to documenttitles and replaces
        // a null title revision with an empty string.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                
                                // タイトル更新フラグの更新とリビジョン更新
                                List<SdMODocument> moDocuments = moMgr.getDocumentsByIds(docIds, childContext);
                                for (SdMODocument moDocument : moDocuments) {
                                    if (moDocument.getTitleRevision() == null) {
                                        moDocument.setTitleRevision("");
                                    }
                                    moDocument.setTitleUpdateFlag(false);
                                    moMgr.updateDocument(moDocument, childContext);
                                }
                                
                                return null;
                            }
                        });
                        return null;
                    }
                });
                
            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedTitleDocuments: %s", ex.getMessage());
                return false;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return true;
    }

    // タグ単位の変更をローカルDBにコミットします
    protected boolean commitChangedTagDocuments(final List<String> docIds) {

        // Clears the tags update flag of each document id written to documenttags and replaces a
        // null tags revision with an empty string.
        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        
        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {

                                // タグ更新フラグの更新とリビジョン更新
                                List<SdMODocument> moDocuments = moMgr.getDocumentsByIds(docIds, childContext);
                                for (SdMODocument moDocument : moDocuments) {
                                    if (moDocument.getTagsRevision() == null) {
                                        moDocument.setTagsRevision("");
                                    }
                                    moDocument.setTagsUpdateFlag(false);
                                    moMgr.updateDocument(moDocument, childContext);
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });
                
            } catch (Exception ex) {
                CmLog.error("[SdDriveSyncProcess] :: ERROR commitChangedTagDocuments: %s", ex.getMessage());
                return false;
            }
            
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        return true;
    }


    // 共有ドライブのタグ、フォルダ、タイトル及びタグなどのサーバー更新をローカルに適用します
    protected boolean doGetUpdatedDriveData() {
        
        // Reads the drive's last synced revision, asks the server for drive data changed since
        // then, merges the returned archive and deletes it. It returns true whenever a result
        // arrives, even when merging fails or the server reports an error other than access
        // denial. Access denial sets m_errFlag and returns false. A null result or an exception
        // also gives false, which processOne only logs.
        boolean ret = false;
        
        try {
            
            // 最終同期リビジョンを取得
            final SdDriveManager dmgr = SdDriveManager.getInstance();
            // The revision is kept in the drive-level database, not in the drive contents
            // database.
            final SdDriveMOCManager mocMgr = dmgr.getManagedObjectContextManager();
            final SdDriveMOManager moMgr = new SdDriveMOManager();
            final SdManagedObjectContext childContext = mocMgr.createChildContext();
            String lastUpdateRevision = null;
            try {
                SdMODrive moDrive = moMgr.getDriveById(m_driveId, childContext);
                if (moDrive == null) {
                    // A missing drive row ends the step before any download.
                    return false;
                }
                lastUpdateRevision = moDrive.getLastUpdateRevision();
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
            // サーバーからDataをダウンロードする
            SdCloudService cloudService = m_driveDocumentManager.getCloudService();
            SdGetDriveDataParams params = new SdGetDriveDataParams();
            // Passed unchanged; it is null when the drive row holds no revision.
            params.lastSyncRevision = lastUpdateRevision;
            SdFileResult result = (SdFileResult)
                    cloudService.executeWithAutoLoginFor("executeGetDriveDataWithParams", params);

            // データ内容をマージする
            if (result != null) {
                if (result.errorCode != 0) {
                    if (result.errorCode == SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION) {
                        // アクセス権がない場合はエラーアイコン表示
                        putDriveStatusOn(SdDriveBean.STATUS_ACCESS_DENIED);
                        m_errFlag = true;
                        return false;
                    }
                } else if (result.file != null) {
                    // A failed merge leaves the stored revision unchanged, so the next pass
                    // requests the same range again.
                    if (!doMergeDriveDataFromArchive(result.file)) {
                        CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeDriveDataFromArchive");
                    }
                    // The archive is deleted whether or not the merge succeeded.
                    result.file.delete();
                }
                ret = true;
            }

        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doGetUpdatedDriveData: %s", ex.getMessage());
        }

        return ret;
    }

    // DriveにあるZIPファイルを読み込んで、内容をローカルに適用します
    protected boolean doMergeDriveDataFromArchive(File archive) {
        
        // Merges a downloaded drive archive entry by entry in zip order. Only .json entries are
        // read; each is CRC-checked and handed by name to the tag, tag order, folder, child order
        // or document merge, while drive.json supplies the new revision. After the entries, pooled
        // documents are merged. The drive's revision is stored last, and only when every step
        // succeeded and drive.json was present. A failure returns false without undoing entries
        // already merged.
        ZipFile zipFile = null;
        try {
            
            // ZipFileを開く
            zipFile = new ZipFile(archive);
            
            // ファイルのチェックをかけてCRCエラーなど発生したら、エラーで終了する
            String lastUpdateRevision = null;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filename = entry.getName();
                
                // Non-JSON entries are skipped without any check.
                if (filename.endsWith(".json")) {

                    // jsonファイルを読み込む
                    CheckedInputStream is = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
                    // The CheckedInputStream computes a CRC32 over the bytes as they are read.
                    // After the whole entry is read, that value is compared with the entry's CRC;
                    // a CRC of -1, meaning unknown, skips the check.
                    String jsonStr = SdUtils.readStreamAsString(is);
                    is.close();

                    // CRCチェック
                    if (entry.getCrc() != -1 && entry.getCrc() != is.getChecksum().getValue()) {
                        CmLog.error("CRC Error %s", filename);
                        return false;
                    }
                    
                    // Log output is capped: strings longer than 255 characters are cut to their
                    // first 254.
                    CmLog.debug("archive data:%s %s", filename, (jsonStr.length() > 255) ? jsonStr.substring(0, 254) : jsonStr);
                    // nextValue yields a JSONObject or JSONArray. Each branch casts to what its
                    // file holds, and a wrong shape throws into the catch below.
                    Object json = new JSONTokener(jsonStr).nextValue();
                    
                    // ファイルごとに振り分け
                    if (filename.equals("drive.json")) {
                        // Only recorded here; it is written after the pool merge.
                        lastUpdateRevision = ((JSONObject)json).getString("lastUpdateRevision");
                    } else if (filename.startsWith("tagdefs_")) {
                        // Chunked files such as tagdefs_0.json and tagdefs_1.json are merged one
                        // at a time in archive order.
                        if (!doMergeTagDefWithData((JSONArray)json)) {
                            CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeTagDefWithData");
                            return false;
                        }
                    } else if (filename.equals("tagorder.json")) {
                        // The order merge filters against the tags present at that moment, so tag
                        // definitions merged earlier in the archive affect its result.
                        if (!doMergeTagOrderWithData((JSONObject)json)) {
                            CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeTagDefWithData");
                            return false;
                        }
                    } else if (filename.startsWith("folderdefs_")) {
                        // Folder creation needs the folder name to exist as a tag, so earlier tag
                        // definitions matter here too.
                        if (!doMergeFolderDefWithData((JSONArray)json)) {
                            CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeFolderDefWithData");
                            return false;
                        }
                    } else if (filename.startsWith("childrenorders_")) {
                        if (!doMergeChidrenOrderWithData((JSONArray)json)) {
                            CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeChidrenOrderWithData");
                            return false;
                        }
                    } else if (filename.startsWith("documents_")) {
                        // Rows for documents that cannot be locked go to the pool instead of the
                        // document table.
                        if (!doMergeDocumentInfoWithData((JSONArray)json)) {
                            CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeDocumentInfoWithData");
                            return false;
                        }
                    }
                }
            }
            
            // Pooled entries, from this archive or from earlier runs, are applied before the
            // revision moves on.
            if (!doMergeDocumentInfoFromPool()) {
                CmLog.debug("[SdDriveSyncProcess] :: FAIL doMergeDocumentInfoWithData");
                return false;
            }

            // 最後にdriveのリビジョン情報を更新する
            if (lastUpdateRevision == null) {
                // Without drive.json the revision is not advanced, and the method reports failure.
                return false;
            }
            
            if (!updateDriveSyncRevision(lastUpdateRevision)) {
                return false;
            }
        
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeDriveDataFromArchive: %s", ex.getMessage());
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    // A failure to close the zip is ignored so it does not change the result.
                    zipFile.close();
                } catch (IOException ex) {
                //NOP
                }
            }
        }
        
        return true;
    }
    
    // タグ定義をマージします
    protected boolean doMergeTagDefWithData(final JSONArray data) {
        
        // Merges one tagdefs chunk. First it deletes locally the tags the server marks deleted
        // that have no pending local change. Folders named after such a tag are removed with their
        // subtrees, the tag is removed from documents, then the tag row goes and the default order
        // is rewritten. A final transaction then updates or creates the non-deleted tags, skipping
        // locally pending ones, and puts new tags at the front of the default order. Deletions run
        // in batches of NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE objects per transaction.
        boolean ret = false;

        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        try {
            if (childContext == null) {
                m_errFlag = true;
                return false;
            }

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {

                    // デフォルトタグオーダーを取得
                    final SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
                    // The stored order is reconciled with the existing tag names; both phases then
                    // edit tagsOfOrder in memory and write it back to the order row.
                    final List<String> tagsOrder = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
                    final List<String> tagList = moMgr.getTagNameListWithoutDeleted(childContext);
                    final List<String> tagsOfOrder = SdUtils.matchOrderWithTagList(tagList, tagsOrder);

                    // targetList生成
                    List<String> targetList = new ArrayList<String>();
                    // Names from the chunk are collected so the affected tags can be fetched in
                    // one query.
                    for (int ii = 0; ii < data.length(); ii++) {
                        JSONObject row = data.getJSONObject(ii);
                        targetList.add(row.getString("tagName"));
                    }
                    
                    // 対象goTagList取得
                    final HashMap<String, SdMOTag> moTagMap = new HashMap<String, SdMOTag>();
                    // moTagMap holds the local rows for the chunk's names, fetched before any
                    // deletion.
                    Iterator<SdMOTag> iterator = moMgr.getTagsByIds(targetList, childContext).iterator();
                    while (iterator.hasNext()) {
                        SdMOTag moTag = iterator.next();
                        moTagMap.put(moTag.getName(), moTag);
                    }
                    
                    // 削除済みのLocalタグリストを検索
                    ArrayList<SdMOTag> delTags = new ArrayList<SdMOTag>();
                    for (int ii = 0; ii < data.length(); ii++) {
                        JSONObject row = data.getJSONObject(ii);
                        String tagName = row.getString("tagName");
                        int deleteFlag = row.getInt("deleteFlag");
                        SdMOTag moTag = moTagMap.get(tagName);
                        
                        // A tag is deleted locally only when the server marks it deleted, it
                        // exists locally, and it has no pending local update.
                        if (deleteFlag != 0 && moTag != null && !moTag.getUpdateFlag()) {
                            delTags.add(moTag);
                        }
                    }
                    
                    //　削除タグ処理
                    iterator = delTags.iterator();
                    while (iterator.hasNext()) {
                        
                        // 削除対象を取得
                        final SdMOTag moDelTag = iterator.next();
                        
                        // フォルダ出削除処理
                        final String tagName = moDelTag.getName();
                        // Several folders can carry the tag's name at different depths, so after
                        // each one is removed the query runs again until none is left.
                        SdMOFolder tmpMOFolder = moMgr.getFolderByName(tagName, childContext);
                        for (;tmpMOFolder != null;tmpMOFolder = moMgr.getFolderByName(tagName, childContext)) {
                            
                            final SdMOFolder moFolder = tmpMOFolder;
                            // The parent path is the folder's own path without its last element;
                            // it is used to rebuild the parent's child order afterwards.
                            List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
                            SdUtils.removeLast(parentTags);

                            // 配下のフォルダを一定数ずつ削除
                            for (;;) {
                                // The offset stays 0 because each returned batch is deleted before
                                // the next query. With 2300 folders underneath, batches of 1000,
                                // 1000 and 300 are removed, and the short third batch triggers
                                // deletion of the folder itself.
                                final List<SdMOFolder> moFolders = moMgr.getFoldersUnder(moFolder.getAbsPath(), false, 0, NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE, childContext);
                                if (moFolders.size() > 0) {
                                    childContext.callInTransaction(new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            for (SdMOFolder moSubFolder : moFolders) {
                                                moMgr.deleteFolder(moSubFolder, childContext);
                                            }
                                            return null;
                                        }
                                    });
                                }

                                // 一定数よりサイズが小さい場合は処理が完了しているので終了
                                if (moFolders.size() < NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE) {

                                    // フォルダ自身の削除処理
                                    childContext.callInTransaction(new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            // フォルダ自身を削除
                                            moMgr.deleteFolder(moFolder, childContext);
                                            // 削除したフォルダの親フォルダから子フォルダのchildrenOrderを更新する
                                            SdMOFolder moParentFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(parentTags), childContext);
                                            // The parent's child order is rebuilt from its
                                            // remaining non-deleted subfolders, but only when the
                                            // parent exists and is not deleted.
                                            if (moParentFolder != null && !moParentFolder.getDeleteFlag()) {
                                                List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
                                                List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                                moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                                                moMgr.updateFolder(moParentFolder, childContext);
                                            }
                                            return null;
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                        
                        // ドキュメントのタグを削除
                        for (;;) {
                            // Documents carrying the tag are handled the same way: 1000 per
                            // transaction with offset 0, and the batch shorter than 1000 ends the
                            // loop.
                            final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(tagName, 0, NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE, childContext);
                            if (moDocuments.size() > 0) {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for (SdMODocument moDocument : moDocuments) {
                                            for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                                if (tagName.equals(moDocumentTag.getName())) {
                                                    moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                    // Only the first link with that name is removed from
                                                    // each document.
                                                    break;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                });
                            }
                            // 一定数よりサイズが小さい場合は処理が完了しているので終了
                            if (moDocuments.size() < NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE) {
                                
                                // タグを削除
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // After the last document batch, the tag row goes and the
                                        // default order, without that name, is written in the same
                                        // transaction.
                                        moMgr.deleteTag(moDelTag, childContext);
                                        // 一覧から削除して、デフォルトタグオーダーを再構築する
                                        tagsOfOrder.remove(tagName);
                                        moTagOrder.setTagOrder(SdUtils.pathFromTags(tagsOfOrder));
                                        moMgr.updateTagOrder(moTagOrder, childContext);
                                        return null;
                                    }
                                });
                                break;
                            }
                        }
                    }

                    // メインの処理を実行する
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Rows with deleteFlag set are skipped here; the tag was either
                            // deleted above or kept because of a pending local update.
                            for (int ii = 0; ii < data.length(); ii++) {

                                JSONObject row = data.getJSONObject(ii);
                                String tagName = row.getString("tagName");
                                int deleteFlag = row.getInt("deleteFlag");
                                int color = row.getInt("color");
                                String revision = row.getString("revision");
                                Date update = SdUtils.timeToDate(row.getLong("lastUpdate"));

                                SdMOTag moTag = moTagMap.get(tagName);
                                
                                if (deleteFlag == 0) {
                                    if (moTag != null) {

                                        // 同期待ちでなければ上書き
                                        if (!moTag.getUpdateFlag()) {
                                            // Server values replace colour, update time and
                                            // revision only when the tag has no pending local
                                            // change.
                                            moTag.setColor(color);
                                            moTag.setUpdate(update);
                                            moTag.setRevision(revision);
                                            moMgr.updateTag(moTag, childContext);
                                        }

                                    } else {

                                        // 新タグを追加する
                                        SdMOTag moNewTag = new SdMOTag();
                                        // A tag unknown locally is created already in sync, with
                                        // both flags false.
                                        moNewTag.setName(tagName);
                                        moNewTag.setColor(color);
                                        moNewTag.setUpdate(update);
                                        moNewTag.setRevision(revision);
                                        moNewTag.setUpdateFlag(false);
                                        moNewTag.setDeleteFlag(false);
                                        moMgr.createTag(moNewTag, childContext);

                                        // デフォルトオーダーの更新
                                        if (!tagsOfOrder.contains(tagName)) {
                                            // New names go to the front: adding x and then y to an
                                            // order a, b gives y, x, a, b.
                                            tagsOfOrder.add(0, tagName);
                                        }
                                    }

                                }
                            }
                            
                            // デフォルトオーダー更新
                            moTagOrder.setTagOrder(SdUtils.pathFromTags(tagsOfOrder));
                            // The order row is written at the end of every chunk, changed or not.
                            moMgr.updateTagOrder(moTagOrder, childContext);
                            return null;
                        }
                    });
                    return null;
                }
            });
        
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeTagDefWithData: %s", ex.getMessage());
            return false;
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        ret = true;
        return ret;
    }

    // デフォルトタグオーダーをマージします
    protected boolean doMergeTagOrderWithData(final JSONObject data) {
        
        // Merges the server's tagorder.json when the local default order has no pending change.
        // The server order, filtered against existing non-deleted tags, becomes both the current
        // order and its origin, with the server's update time and revision. A pending local order
        // is left as it is.
        boolean ret = false;

        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();

        try {
            if (childContext == null) {
                m_errFlag = true;
                return false;
            }

            // オーダーを取得する
            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // getString and getLong throw if tagOrder, revision or lastUpdate is
                            // absent; the catch then returns false.
                            List<String> tagOrder = SdUtils.tagsFromPath(data.getString("tagOrder"));
                            String revision = data.getString("revision");
                            Date update = SdUtils.timeToDate(data.getLong("lastUpdate"));

                            // デフォルトオーダーを取得
                            SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
                            if (!moTagOrder.getUpdateFlag()) {

                                // 変更中でなければ上書きする
                                List<String> tagList = moMgr.getTagNameListWithoutDeleted(childContext);
                                List<String> tagsOfOrder = SdUtils.matchOrderWithTagList(tagList, tagOrder);
                                String orderOrigin = SdUtils.pathFromTags(tagsOfOrder);

                                moTagOrder.setTagOrder(orderOrigin);
                                // The same string is stored as the origin, so current order and
                                // origin match after the merge.
                                moTagOrder.setTagOrderOrigin(orderOrigin);
                                moTagOrder.setUpdate(update);
                                moTagOrder.setRevision(revision);

                                // 実際に更新する
                                moMgr.updateTagOrder(moTagOrder, childContext);
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });
        
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeTagOrderWithData: %s", ex.getMessage());
            return false;
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        ret = true;
        return ret;
    }
    
    // フォルダ定義をマージします
    protected boolean doMergeFolderDefWithData(final JSONArray data) {
        
        // Merges one folderdefs chunk. Rows are normalised into maps of path parts, target folders
        // and their parents are fetched in one query, and the root is added. One transaction then
        // applies each row: it deletes a synced leaf folder, creates a missing folder under a live
        // parent, restores a soft-deleted one, or updates time and revision. Whenever a child is
        // added or removed, the parent's child order is rebuilt from its live subfolders.
        boolean ret = false;

        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        try {
            if (childContext == null) {
                m_errFlag = true;
                return false;
            }

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {

                    // Creation and restore below require the folder name to be an existing
                    // non-deleted tag.
                    HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
                    Iterator iterator = moMgr.getTagNameListWithoutDeleted(childContext).iterator();
                    while (iterator.hasNext()) {
                        String tagName = (String) iterator.next();
                        tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                    }

                    // リストの正規化とtargetId生成
                    ArrayList<Map<String, Object>> normalizedData = new ArrayList<Map<String, Object>>();
                    ArrayList<String> targetIds = new ArrayList<String>();
                    for (int ii = 0; ii < data.length(); ii++) {
                        JSONObject row = data.getJSONObject(ii);
                        List<String> tags = SdUtils.tagsFromPath(row.getString("absPath"));
                        // Rows whose path yields no tags are skipped.
                        if (tags.size() == 0) {
                            continue;
                        }
                        List<String> parentTags = new ArrayList<String>(tags);
                        SdUtils.removeLast(parentTags);
                        // Rejoining the split path gives the form used as the map key.
                        String absPath = SdUtils.pathFromTags(tags);
                        String parentAbsPath = SdUtils.pathFromTags(parentTags);
                        Map<String, Object> map = new HashMap<String, Object>();

                        map.put("tags", tags);
                        map.put("parentTags", parentTags);
                        map.put("absPath", absPath);
                        map.put("parentAbsPath", parentAbsPath);
                        map.put("deleteFlag", (row.getInt("deleteFlag") == 0) ? false : true);
                        map.put("revision", row.getString("revision"));
                        map.put("lastUpdate", SdUtils.timeToDate(row.getLong("lastUpdate")));
                        normalizedData.add(map);
                        targetIds.add(absPath);
                        // A parent path is requested only for folders below the top level.
                        if (parentTags.size() > 0) {
                            targetIds.add(parentAbsPath);
                        }
                    }

                    // 対象フォルダを一気に取得する
                    HashMap<String, SdMOFolder> moFolderMap = new HashMap<String, SdMOFolder>();
                    iterator = moMgr.getFoldersByIds(targetIds, childContext).iterator();
                    while (iterator.hasNext()) {
                        SdMOFolder moFolder = (SdMOFolder) iterator.next();
                        moFolderMap.put(moFolder.getAbsPath(), moFolder);
                    }
                    // 最後にRootも追加
                    SdMOFolder moRootFolder = moMgr.getFolderOrRootById(null, childContext);
                    // The root folder is added to the map under an empty key, alongside the
                    // fetched folders.
                    moFolderMap.put("", moRootFolder);

                    // メインループ処理
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            for (Map<String, Object> map : normalizedData) {
                                String absPath = (String) map.get("absPath");
                                String parentAbsPath = (String) map.get("parentAbsPath");
                                List<String> tags = (List<String>) map.get("tags");
                                List<String> parentTags = (List<String>) map.get("parentTags");
                                boolean deleteFlag = ((Boolean) map.get("deleteFlag")).booleanValue();
                                // The folder's own name is the last path element.
                                String tagName = tags.get(tags.size() - 1);
                                Date update = (Date) map.get("lastUpdate");
                                String revision = (String) map.get("revision");

                                // もとのフォルダとその親を取得する
                                SdMOFolder moFolder = moFolderMap.get(absPath);
                                // Lookups go through moFolderMap, which this loop updates, so a
                                // later row sees the effect of an earlier one in the same chunk.
                                SdMOFolder moParentFolder = moFolderMap.get(parentAbsPath);
                                
                                if (deleteFlag) {
                                    // フォルダが存在した場合の処理
                                    if (moFolder != null) {
                                        // 未同期ではある場合の処理
                                        if (!moFolder.getUpdateFlag()) {
                                            // 配下にフォルダを持たない場合に限り削除
                                            if (moMgr.getSubFolderCountWithoutDeletedByTags(tags, childContext) == 0) {
                                                // The folder is removed only when it is synced and
                                                // has no live subfolders. Its map entry goes so
                                                // later rows treat it as missing, and the parent's
                                                // child order is rebuilt.
                                                moFolderMap.remove(absPath);
                                                moMgr.deleteFolder(moFolder, childContext);
                                                List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
                                                // 削除したフォルダの親フォルダにchildrenOrderも更新する
                                                List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                                moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                                                moMgr.updateFolder(moParentFolder, childContext);
                                            }
                                        } else {
                                            // 変更済みの場合は何もしない
                                            ;
                                        }
                                    } else {
                                        // 存在しない場合は何もしない
                                        ;
                                    }
                                } else {
                                    // フォルダがない場合
                                    if (moFolder == null) {
                                        // 親が存在する場合の処理
                                        if (moParentFolder != null && !moParentFolder.getDeleteFlag()) {
                                            // フォルダ名に問題なく、親フォルダに自分自身の名前のタグがない場合
                                            if (SdUtils.isAvailableTagName(tagName) && !parentTags.contains(tagName) && tagCheckMap.containsKey(tagName)) {
                                                // Creation needs a live parent, a valid name, a name
                                                // not already among its ancestors, and an existing
                                                // tag. For a/b/a the parent tags a, b already
                                                // contain a, so nothing is created.
                                                moFolder = new SdMOFolder();
                                                moFolder.setAbsPath(absPath);
                                                moFolder.setName(tagName);
                                                moFolder.setDepth(tags.size());
                                                moFolder.setChildrenOrder("");
                                                moFolder.setChildrenOrderUpdate(new Date());
                                                moFolder.setChildrenOrderUpdateFlag(false);
                                                moFolder.setUpdateFlag(false);
                                                moFolder.setDeleteFlag(false);
                                                moFolder.setUpdate(update);
                                                moFolder.setRevision(revision);
                                                moMgr.createFolder(moFolder, childContext);
                                                // Registering the new folder makes a repeated row
                                                // for the same path take the update branch.
                                                moFolderMap.put(absPath, moFolder);

                                                // 親の情報を変更したフォルダを元に再構築する
                                                List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
                                                
                                                // 追加したフォルダの親フォルダにchildrenOrderも更新する
                                                List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                                moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                                                moMgr.updateFolder(moParentFolder, childContext);
                                                
                                                // 一度このレコードができてしまえば、次の処理があっても更新扱いでOKなのでそのまま流す
                                            } else {
                                                // それ以外は何もしない
                                                ;
                                            }
                                        } else {
                                            // 親が存在しない場合は何もしない
                                            ;
                                        }
                                    } else {
                                        // フォルダがある場合
                                        // 未同期状態の場合は何もしない
                                        if (!moFolder.getUpdateFlag()) {
                                            // 削除状態の場合はないものと同じ処理
                                            if (moFolder.getDeleteFlag()) {
                                                // 親が存在する場合の処理
                                                if (moParentFolder != null && !moParentFolder.getDeleteFlag()) {
                                                    // フォルダ名に問題なく、親フォルダに自分自身の名前のタグがない場合
                                                    if (SdUtils.isAvailableTagName(tagName) && !parentTags.contains(tagName) && tagCheckMap.containsKey(tagName)) {
                                                        // A soft-deleted synced folder is revived under the
                                                        // same conditions as creation, and the parent's
                                                        // child order is rebuilt.
                                                        moFolder.setUpdate(update);
                                                        moFolder.setRevision(revision);
                                                        moFolder.setDeleteFlag(false);
                                                        moMgr.updateFolder(moFolder, childContext);

                                                        // 親の情報を変更したフォルダを元に再構築する
                                                        List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
                                                        
                                                        // 追加したフォルダの親フォルダにchildrenOrderも更新する
                                                        List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                                        moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                                                        moMgr.updateFolder(moParentFolder, childContext);
                                                    } else {
                                                        // それ以外は何もしない
                                                        ;
                                                    }
                                                } else {
                                                    // 親が存在しない場合は何もしない
                                                    ;
                                                }
                                            } else {
                                                // A live synced folder only takes the server's
                                                // update time and revision.
                                                moFolder.setUpdate(update);
                                                moFolder.setRevision(revision);
                                                moMgr.updateFolder(moFolder, childContext);
                                            }
                                        } else {
                                            // 変更済みの場合は何もしない
                                            ;
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });

        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeFolderDefWithData: %s", ex.getMessage());
            return false;
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        ret = true;
        return ret;
    }
    
    // フォルダの子順序をマージします
    protected boolean doMergeChidrenOrderWithData(final JSONArray data) {
        
        // Merges one childrenorders chunk. A folder that exists, is not deleted and has no pending
        // child-order change gets the server order, reconciled with its live subfolders. That
        // order is stored as both order and origin, with the server's time and revision. Other
        // rows are skipped.
        boolean ret = false;

        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        try {
            if (childContext == null) {
                m_errFlag = true;
                return false;
            }

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    childContext.callInTransaction(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            // Data配列からループ
                            for (int ii = 0; ii < data.length(); ii++) {
                                JSONObject row = data.getJSONObject(ii);
                                String absPath = row.getString("absPath");
                                List<String> tags = SdUtils.tagsFromPath(absPath);
                                String childrenOrder = row.getString("childrenOrder");
                                String childrenOrderRevision = row.getString("childrenOrderRevision");
                                Date childrenOrderUpdate = SdUtils.timeToDate(row.getLong("childrenOrderUpdate"));

                                SdMOFolder moFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(tags), childContext);
                                
                                // 削除或いは変更済みの場合は何もしない
                                if (moFolder == null || moFolder.getDeleteFlag() || moFolder.getChildrenOrderUpdateFlag()) {
                                    continue;
                                }
                                
                                // 直下のフォルダ名リストを取得して、順序を再構成
                                List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(tags, childContext);
                                // The server order is reconciled with the folder's current live
                                // subfolder names by matchOrderWithTagList before it is stored.
                                List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(childrenOrder));
                                String orderOrigin = SdUtils.pathFromTags(newOrder);
                                moFolder.setChildrenOrder(orderOrigin);
                                moFolder.setChildrenOrderOrigin(orderOrigin);
                                moFolder.setChildrenOrderUpdate(childrenOrderUpdate);
                                moFolder.setChildrenOrderRevision(childrenOrderRevision);
                                moMgr.updateFolder(moFolder, childContext);
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });

        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeChidrenOrderWithData: %s", ex.getMessage());
            return false;
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        ret = true;
        return ret;
    }
    
    // ドキュメント情報をマージします
    protected boolean doMergeDocumentInfoWithData(final JSONArray data) {
        
        // Merges one documents chunk, locking each row's document if possible. Locked rows update
        // the document table directly and drop any pool entry for that id. Rows whose document
        // cannot be locked are written to the pool for doMergeDocumentInfoFromPool. Locks taken
        // here are released in finally, also after an exception.
        boolean ret = false;

        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        // Filled inside the block and read by the finally clause, hence declared outside and
        // final.
        final ArrayList<String> targetIds = new ArrayList<String>();
        final ArrayList<JSONObject> lockedRecords = new ArrayList<JSONObject>();
        final ArrayList<JSONObject> notlockedRecords = new ArrayList<JSONObject>();

        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Document対象リスト生成
                        for (int ii = 0; ii < data.length(); ii++) {
                            JSONObject row = data.getJSONObject(ii);
                            String docId = row.getString("id");
                            targetIds.add(docId);
                            // The lock decides the path: locked rows are applied now, the rest are
                            // pooled.
                            if (m_driveDocumentManager.lockDocument(docId)) {
                                lockedRecords.add(row);
                            } else {
                                notlockedRecords.add(row);
                            }
                        }
                        
                        // tagMapの生成
                        HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
                        Iterator iterator = moMgr.getTagNameListWithoutDeleted(childContext).iterator();
                        while (iterator.hasNext()) {
                            String tagName = (String) iterator.next();
                            tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                        }
                        
                        // 更新対象documentを取得
                        HashMap<String, SdMODocument> moDocumentMap = new HashMap<String, SdMODocument>();
                        // Documents and pool entries for all ids in the chunk are fetched once
                        // each and kept in maps.
                        iterator = moMgr.getDocumentsByIds(targetIds, childContext).iterator();
                        while (iterator.hasNext()) {
                            SdMODocument moDocument = (SdMODocument) iterator.next();
                            moDocumentMap.put(moDocument.getId(), moDocument);
                        }

                        // 対象poolを取得
                        HashMap<String, SdMOPoolDocument> moPoolDocumentMap = new HashMap<String, SdMOPoolDocument>();
                        iterator = moMgr.getPoolDocumentsByIds(targetIds, childContext).iterator();
                        while (iterator.hasNext()) {
                            SdMOPoolDocument moPoolDocument = (SdMOPoolDocument) iterator.next();
                            moPoolDocumentMap.put(moPoolDocument.getId(), moPoolDocument);
                        }

                        // transaction
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                
                                for (JSONObject row : lockedRecords) {
                                    String docId = row.getString("id");
                                    // Documentデータ取得
                                    int deleteFlag = row.getInt("deleteFlag");
                                    Date contentsCreate = SdUtils.timeToDate(row.getLong("contentsCreate"));
                                    Date contentsUpdate = SdUtils.timeToDate(row.getLong("contentsUpdate"));
                                    String contentsMimeType = row.getString("contentsMimeType");
                                    String contentsRevision = row.getString("contentsRevision");
                                    
                                    Date titleUpdate = SdUtils.timeToDate(row.getLong("titleUpdate"));
                                    String titleRevision = row.getString("titleRevision");
                                    String title = row.getString("title");
                                    String tags = row.getString("tags");
                                    Date tagsUpdate = SdUtils.timeToDate(row.getLong("tagsUpdate"));
                                    String tagsRevision = row.getString("tagsRevision");
                                    List<String> tagArray = SdUtils.tagsFromPath(tags);
                                    
                                    int contentsAttribute;
                                    // A null or missing contentsAttribute becomes 0.
                                    if (row.isNull("contentsAttribute")) {
                                        contentsAttribute = 0;
                                    } else {
                                        contentsAttribute = row.getInt("contentsAttribute");
                                    }

                                    // Pooloの同一idの情報を削除する
                                    SdMOPoolDocument moPoolDocument = moPoolDocumentMap.get(docId);
                                    // The server row supersedes an older pooled copy, so that pool
                                    // entry is removed.
                                    if (moPoolDocument != null) {
                                        moPoolDocumentMap.remove(docId);
                                        moMgr.deletePoolDocument(moPoolDocument, childContext);
                                    }
                                    
                                    // 処理対象を取得する
                                    SdMODocument moDocument = moDocumentMap.get(docId);
                                    
                                    if (deleteFlag != 0) {
                                        if (moDocument != null) {
                                            // 処理対象が同期待ちでない場合削除処理する
                                            if (!moDocument.getContentsUpdateFlag()) {
                                                // A server delete is applied only when no local
                                                // contents change is pending; the row, tag links,
                                                // contents file and thumbnail are then removed.
                                                moDocumentMap.remove(docId);
                                                
                                                // タグを削除
                                                for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                                    moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                }
                                                
                                                // ドキュメントを削除
                                                moMgr.deleteDocument(moDocument, childContext);
                                                // 対応するコンテンツおよびThumbnailを削除する
                                                File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                                if (contentsFile.exists()) {
                                                    contentsFile.delete();
                                                }
                                                SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(docId, childContext);
                                                if (moThumbnailCache != null) {
                                                    File thumbnailFile = new File(m_driveDocumentManager.thumbnailPathWithDocId(docId, moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
                                                    if (thumbnailFile.exists()) {
                                                        thumbnailFile.delete();
                                                    }
                                                    moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
                                                }
                                            } else {
                                                // 同期待ちの場合は何もしない
                                                ;
                                            }
                                        } else {
                                            // ない場合は何もしないで、次のレコード
                                            continue;
                                        }
                                    } else {
                                        // A document unknown locally is created in sync, with its
                                        // tags filtered against existing tags and duplicates
                                        // dropped.
                                        if (moDocument == null) {
                                            // ドキュメント情報を新規で追加
                                            moDocument = new SdMODocument();
                                            moDocument.setId(docId);
                                            moDocument.setTitle(title);
                                            moDocument.setTitleUpdate(titleUpdate);
                                            moDocument.setTitleRevision(titleRevision);
                                            moDocument.setTitleUpdateFlag(false);
                                            moDocument.setTagsUpdate(tagsUpdate);
                                            moDocument.setTagsRevision(tagsRevision);
                                            moDocument.setTagsUpdateFlag(false);
                                            moDocument.setContentsMimeType(contentsMimeType);
                                            moDocument.setContentsCreate(contentsCreate);
                                            moDocument.setContentsUpdate(contentsUpdate);
                                            moDocument.setContentsRevision(contentsRevision);
                                            moDocument.setContentsUpdateFlag(false);
                                            moDocument.setDeleteFlag(false);
                                            moDocument.setContentsAttribute(contentsAttribute);

                                            HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                            ArrayList<String> tagsOrigin = new ArrayList<String>();
                                            Iterator<String> iterator = tagArray.iterator();
                                            while (iterator.hasNext()) {
                                                String tagName = iterator.next();
                                                if (tagCheckMap.containsKey(tagName) && !dupCheckMap.containsKey(tagName)) {
                                                    dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                                    tagsOrigin.add(tagName);
                                                }
                                            }
                                            moDocument.setTagsOrigin(SdUtils.pathFromTags(tagsOrigin));
                                            moMgr.createDocument(moDocument, childContext);
                                            
                                            // ドキュメントに配付するTagを作成
                                            iterator = tagsOrigin.iterator();
                                            while (iterator.hasNext()) {
                                                String tagName = iterator.next();
                                                SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, tagName); 
                                                moMgr.createDocumentTag(moDocumentTag, childContext);
                                            }
                                        } else {
                                            // モデルが削除されていない場合は、必要なデータだけリビジョンをみて更新
                                            if (!moDocument.getDeleteFlag()) {

                                                // For an existing live document, each part is
                                                // overwritten only when its own update flag is
                                                // clear; a locally deleted document is left alone.
                                                boolean isChanged = false;
                                                if (!moDocument.getTitleUpdateFlag()) {
                                                    isChanged = true;
                                                    moDocument.setTitle(title);
                                                    moDocument.setTitleUpdate(titleUpdate);
                                                    moDocument.setTitleRevision(titleRevision);
                                                }
                                                if (!moDocument.getTagsUpdateFlag()) {
                                                    isChanged = true;
                                                    moDocument.setTagsUpdate(tagsUpdate);
                                                    moDocument.setTagsRevision(tagsRevision);
                                                    HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                                    ArrayList<String> tagsOrigin = new ArrayList<String>();
                                                    Iterator iterator = tagArray.iterator();
                                                    while (iterator.hasNext()) {
                                                        String tagName = (String) iterator.next();
                                                        if (tagCheckMap.containsKey(tagName) && !dupCheckMap.containsKey(tagName)) {
                                                            dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                                            tagsOrigin.add(tagName);
                                                        }
                                                    }
                                                    
                                                    moDocument.setTagsOrigin(SdUtils.pathFromTags(tagsOrigin));
                                                    
                                                    // 既存のタグのうち不要なものを削除
                                                    iterator = moDocument.getTags().iterator();
                                                    // Links already matching are kept and removed from
                                                    // the map, others are deleted, and the names left in
                                                    // the map are created next. With links a, c and
                                                    // filtered server tags a, b, link c is deleted, b is
                                                    // created, and a stays.
                                                    while (iterator.hasNext()) {
                                                        SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                                        String tagName = moDocumentTag.getName();
                                                        if (dupCheckMap.containsKey(tagName)) {
                                                            dupCheckMap.remove(tagName);
                                                        } else {
                                                            moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                        }
                                                    }
                                                    
                                                    // 足りないタグを生成
                                                    iterator = dupCheckMap.keySet().iterator();
                                                    // Creation follows the HashMap's key order, not the
                                                    // server order; tagsOrigin keeps the server order.
                                                    while (iterator.hasNext()) {
                                                        String tagName = (String) iterator.next();
                                                        SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, tagName);
                                                        moMgr.createDocumentTag(moDocumentTag, childContext);
                                                    }
                                                }
                                                if (!moDocument.getContentsUpdateFlag()) {
                                                    // Contents are replaced only when the revision
                                                    // differs. The local contents file is deleted
                                                    // because it belongs to the old revision.
                                                    if (!contentsRevision.equals(moDocument.getContentsRevision())) {
                                                        isChanged = true;
                                                        moDocument.setContentsMimeType(contentsMimeType);
                                                        moDocument.setContentsCreate(contentsCreate);
                                                        moDocument.setContentsUpdate(contentsUpdate);
                                                        moDocument.setContentsRevision(contentsRevision);
                                                        moDocument.setContentsAttribute(contentsAttribute);
                                                        
                                                        File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                                        if (contentsFile.exists()) {
                                                            contentsFile.delete();
                                                        }
                                                    }
                                                }
                                                
                                                // isChanged becomes true whenever title or tags were
                                                // eligible, even with equal values; the row is saved
                                                // only then or after a contents change.
                                                if (isChanged) {
                                                    moMgr.updateDocument(moDocument, childContext);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Rows for documents that could not be locked are stored in the
                                // pool, replacing an existing entry with the same id, with tags
                                // kept as the raw path string.
                                for (JSONObject row : notlockedRecords) {
                                    String docId = row.getString("id");
                                    // Documentデータ取得
                                    int deleteFlag = row.getInt("deleteFlag");
                                    Date contentsCreate = SdUtils.timeToDate(row.getLong("contentsCreate"));
                                    Date contentsUpdate = SdUtils.timeToDate(row.getLong("contentsUpdate"));
                                    String contentsMimeType = row.getString("contentsMimeType");
                                    String contentsRevision = row.getString("contentsRevision");
                                    
                                    Date titleUpdate = SdUtils.timeToDate(row.getLong("titleUpdate"));
                                    String titleRevision = row.getString("titleRevision");
                                    String title = row.getString("title");
                                    String tags = row.getString("tags");
                                    Date tagsUpdate = SdUtils.timeToDate(row.getLong("tagsUpdate"));
                                    String tagsRevision = row.getString("tagsRevision");
                                    
                                    int contentsAttribute;
                                    if (row.isNull("contentsAttribute")) {
                                        contentsAttribute = 0;
                                    } else {
                                        contentsAttribute = row.getInt("contentsAttribute");
                                    }

                                    SdMOPoolDocument moPoolDocument = moPoolDocumentMap.get(docId);
                                    if (moPoolDocument == null) {
                                        moPoolDocument = new SdMOPoolDocument();
                                        moPoolDocument.setId(docId);
                                    }
                                    moPoolDocument.setTitle(title);
                                    moPoolDocument.setTitleUpdate(titleUpdate);
                                    moPoolDocument.setTitleRevision(titleRevision);
                                    moPoolDocument.setTags(tags);
                                    moPoolDocument.setTagsUpdate(tagsUpdate);
                                    moPoolDocument.setTagsRevision(tagsRevision);
                                    moPoolDocument.setContentsMimeType(contentsMimeType);
                                    moPoolDocument.setContentsCreate(contentsCreate);
                                    moPoolDocument.setContentsUpdate(contentsUpdate);
                                    moPoolDocument.setContentsRevision(contentsRevision);
                                    moPoolDocument.setDeleteFlag((deleteFlag==0)?false:true);
                                    moPoolDocument.setContentsAttribute(contentsAttribute);
                                    moMgr.createOrUpdatePoolDocument(moPoolDocument, childContext);
                                }

                                return null;
                            }
                        });
                        return null;
                    }
                });
            } finally {
                // ロック解除
                for (JSONObject row : lockedRecords) {
                    // Only locks actually taken are released; pooled rows never held one.
                    m_driveDocumentManager.unlockDocument(row.getString("id"));
                }
                if (childContext != null) {
                    childContext.close();
                }
            }
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeDocumentInfoWithData: %s", ex.getMessage());
            return false;
        }

        ret = true;
        return ret;
    }


    // プールに溜まったドキュメント情報をマージします
    protected boolean doMergeDocumentInfoFromPool() {
        
        // Applies each pooled document whose pool row exists and whose lock can be taken, each in
        // its own transaction. It uses the same rules as the locked rows of
        // doMergeDocumentInfoWithData, then deletes the pool row. Entries whose document cannot be
        // locked stay pooled for a later merge. Returns false only on a missing context or an
        // exception.
        boolean ret = false;

        final SdDriveContentsMOCManager mocMgr = m_driveDocumentManager.getManagedObjectContextManager();
        final SdDriveContentsMOManager moMgr = new SdDriveContentsMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();

        try {
            if (childContext == null) {
                m_errFlag = true;
                return false;
            }
            
            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    
                    // poolの中のすべてのドキュメントを処理する
                    List<String> pools = moMgr.getPoolDocumentIdAll(childContext);
                    // An empty pool ends the block at once.
                    if (pools.size() == 0) {
                        // プールが0件の場合何もせずに終了
                        return null;
                    }

                    // tagMapの生成
                    HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
                    Iterator<String> iterator = moMgr.getTagNameListWithoutDeleted(childContext).iterator();
                    while (iterator.hasNext()) {
                        String tagName = iterator.next();
                        tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                    }

                    for (String docId : pools) {
                        
                        SdMOPoolDocument moPoolDocument = moMgr.getPoolDocumentById(docId, childContext);
                        // Each document is unlocked in finally right after its own transaction.
                        if (moPoolDocument != null && m_driveDocumentManager.lockDocument(docId)) {
                            try {
                                // transaction
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        Boolean deleteFlag = moPoolDocument.getDeleteFlag();
                                        Date contentsCreate = moPoolDocument.getContentsCreate();
                                        Date contentsUpdate = moPoolDocument.getContentsUpdate();
                                        String contentsMimeType = moPoolDocument.getContentsMimeType();
                                        String contentsRevision = moPoolDocument.getContentsRevision();

                                        Date titleUpdate = moPoolDocument.getTitleUpdate();
                                        String titleRevision = moPoolDocument.getTitleRevision();
                                        String title = moPoolDocument.getTitle();
                                        String tags = moPoolDocument.getTags();
                                        Date tagsUpdate = moPoolDocument.getTagsUpdate();
                                        String tagsRevision = moPoolDocument.getTagsRevision();
                                        List<String> tagArray = SdUtils.tagsFromPath(tags);
                                        
                                        // Unlike the row path, the pooled attribute is passed on
                                        // as stored, without a 0 default.
                                        Integer contentsAttribute = moPoolDocument.getContentsAttribute();

                                        SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
                                        
                                        if (deleteFlag) {

                                            // 突合するドキュメントが存在し、同期待ちでない場合消去する
                                            if (moDocument != null && !moDocument.getContentsUpdateFlag()) {
                                                // タグを削除
                                                for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                                    // A delete applies only when the document exists and
                                                    // has no pending contents change, as in the direct
                                                    // merge.
                                                    moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                }
                                                
                                                // ドキュメントを削除
                                                moMgr.deleteDocument(moDocument, childContext);
                                                // 対応するコンテンツおよびThumbnailを削除する
                                                File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                                if (contentsFile.exists()) {
                                                    contentsFile.delete();
                                                }
                                                SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(docId, childContext);
                                                if (moThumbnailCache != null) {
                                                    File thumbnailFile = new File(m_driveDocumentManager.thumbnailPathWithDocId(docId, moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
                                                    if (thumbnailFile.exists()) {
                                                        thumbnailFile.delete();
                                                    }
                                                    moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
                                                }
                                            }
                                            
                                        } else {
                                            if (moDocument == null) {
                                                // ない場合はそのまま生成
                                                moDocument = new SdMODocument();
                                                moDocument.setId(docId);
                                                moDocument.setTitle(title);
                                                moDocument.setTitleUpdate(titleUpdate);
                                                moDocument.setTitleRevision(titleRevision);
                                                moDocument.setTitleUpdateFlag(false);
                                                moDocument.setTagsUpdate(tagsUpdate);
                                                moDocument.setTagsRevision(tagsRevision);
                                                moDocument.setTagsUpdateFlag(false);
                                                moDocument.setContentsMimeType(contentsMimeType);
                                                moDocument.setContentsCreate(contentsCreate);
                                                moDocument.setContentsUpdate(contentsUpdate);
                                                moDocument.setContentsRevision(contentsRevision);
                                                moDocument.setContentsUpdateFlag(false);
                                                moDocument.setDeleteFlag(false);
                                                moDocument.setContentsAttribute(contentsAttribute);

                                                // The filter uses tagCheckMap, built once before the
                                                // loop over the pool.
                                                HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                                ArrayList<String> tagsOrigin = new ArrayList<String>();
                                                Iterator<String> iterator = tagArray.iterator();
                                                while (iterator.hasNext()) {
                                                    String tagName = iterator.next();
                                                    if (tagCheckMap.containsKey(tagName) && !dupCheckMap.containsKey(tagName)) {
                                                        dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                                        tagsOrigin.add(tagName);
                                                    }
                                                }
                                                moDocument.setTagsOrigin(SdUtils.pathFromTags(tagsOrigin));
                                                moMgr.createDocument(moDocument, childContext);

                                                // ドキュメントに配付するTagを作成
                                                iterator = tagsOrigin.iterator();
                                                while (iterator.hasNext()) {
                                                    String tagName = iterator.next();
                                                    SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, tagName);
                                                    moMgr.createDocumentTag(moDocumentTag, childContext);
                                                }
                                            } else if (!moDocument.getDeleteFlag()){
                                                // 削除されてない場合は存在するはずなのでデータだけ同期
                                                boolean isChanged = false;
                                                // Title, tags and contents are merged part by part
                                                // under their own update flags. A locally deleted
                                                // document only loses its pool row.
                                                if (!moDocument.getTitleUpdateFlag()) {
                                                    isChanged = true;
                                                    moDocument.setTitle(title);
                                                    moDocument.setTitleUpdate(titleUpdate);
                                                    moDocument.setTitleRevision(titleRevision);
                                                }
                                                if (!moDocument.getTagsUpdateFlag()) {
                                                    isChanged = true;
                                                    moDocument.setTagsUpdate(tagsUpdate);
                                                    moDocument.setTagsRevision(tagsRevision);
                                                    HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                                    ArrayList<String> tagsOrigin = new ArrayList<String>();
                                                    Iterator iterator = tagArray.iterator();
                                                    while (iterator.hasNext()) {
                                                        String tagName = (String) iterator.next();
                                                        if (tagCheckMap.containsKey(tagName) && !dupCheckMap.containsKey(tagName)) {
                                                            dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                                            tagsOrigin.add(tagName);
                                                        }
                                                    }
                                                    moDocument.setTagsOrigin(SdUtils.pathFromTags(tagsOrigin));
                                                    
                                                    // 既存のタグのうち不要なものを削除
                                                    iterator = moDocument.getTags().iterator();
                                                    // Same diff as the direct merge: matching links
                                                    // stay, others go, and missing names are created.
                                                    while (iterator.hasNext()) {
                                                        SdMODocumentTag moDocumentTag = (SdMODocumentTag) iterator.next();
                                                        String tagName = moDocumentTag.getName();
                                                        if (dupCheckMap.containsKey(tagName)) {
                                                            dupCheckMap.remove(tagName);
                                                        } else {
                                                            moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                        }
                                                    }

                                                    // 足りないタグを生成
                                                    iterator = dupCheckMap.keySet().iterator();
                                                    while (iterator.hasNext()) {
                                                        String tagName = (String) iterator.next();
                                                        SdMODocumentTag moDocumentTag = new SdMODocumentTag(moDocument, tagName);
                                                        moMgr.createDocumentTag(moDocumentTag, childContext);
                                                    }
                                                }
                                                if (!moDocument.getContentsUpdateFlag()) {
                                                    if (!contentsRevision.equals(moDocument.getContentsRevision())) {
                                                        isChanged = true;

                                                        moDocument.setContentsMimeType(contentsMimeType);
                                                        moDocument.setContentsCreate(contentsCreate);
                                                        moDocument.setContentsUpdate(contentsUpdate);
                                                        moDocument.setContentsRevision(contentsRevision);
                                                        moDocument.setContentsAttribute(contentsAttribute);

                                                        // 対応するコンテンツファイルを削除
                                                        File contentsFile = new File(m_driveDocumentManager.contentsPathWithDocId(docId));
                                                        if (contentsFile.exists()) {
                                                            contentsFile.delete();
                                                        }
                                                    }
                                                }

                                                if (isChanged) {
                                                    moMgr.updateDocument(moDocument, childContext);
                                                }
                                            }
                                        }
                                        
                                        // purgeする
                                        moMgr.deletePoolDocument(moPoolDocument, childContext);

                                        return null;
                                    }
                                });
                            } finally {
                                // The lock is released even when the transaction throws; the
                                // exception then ends the whole pool merge.
                                m_driveDocumentManager.unlockDocument(docId);
                            }
                        }
                    }

                    return null;
                }
            });
            
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR doMergeDocumentInfoFromPool: %s", ex.getMessage());
            return false;
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }

        ret = true;
        return ret;
    }

    // ドライブの同期リビジョンを更新します
    protected boolean updateDriveSyncRevision(final String lastUpdateRevision) {

        // Stores the revision from drive.json in the drive-level database so the next download
        // asks for changes after it. Returns false when the drive row is missing, the context
        // cannot be created, or an exception occurs.
        final SdDriveManager dmgr = SdDriveManager.getInstance();
        final SdDriveMOCManager mocMgr = dmgr.getManagedObjectContextManager();
        final SdDriveMOManager moMgr = new SdDriveMOManager();
        final SdManagedObjectContext childContext = mocMgr.createChildContext();
        
        try {
            try {
                if (childContext == null) {
                    m_errFlag = true;
                    return false;
                }
                final SdValue<Boolean> hasError = new SdValue<Boolean>(Boolean.FALSE);

                childContext.performBlock(new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        SdMODrive moDrive = moMgr.getDriveById(m_driveId, childContext);
                        if (moDrive == null) {
                            hasError.setValue(Boolean.TRUE);
                        } else {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    // 最終番号をdriveに書き込む
                                    moDrive.setLastUpdateRevision(lastUpdateRevision);
                                    moMgr.updateDrive(moDrive, childContext);
                                    return null;
                                }
                            });
                        }
                        return null;
                    }
                });
                
                if (hasError.getValue()) {
                    return false;
                }
                
            } finally {
                if (childContext != null) {
                    childContext.close();
                }
            }
            
        } catch (Exception ex) {
            CmLog.error("[SdDriveSyncProcess] :: ERROR updateDriveSyncRevision: %s", ex.getMessage());
            return false;
        }

        return true;
    }
            
    // Driveのエラーフラグをセットします
    protected boolean putDriveStatusOn(int flags) {
        // Sets status bits for this drive through SdDriveManager; several flags can be combined
        // with a bitwise OR.
        SdDriveManager dmgr = SdDriveManager.getInstance();
        return dmgr.putDriveStatusOn(m_driveId, flags);
    }

    // Driveのエラーフラグを解除します
    protected boolean putDriveStatusOff(int flags) {
        // Clears the given bits for this drive; doSetup passes out-of-space and expired together.
        SdDriveManager dmgr = SdDriveManager.getInstance();
        return dmgr.putDriveStatusOff(m_driveId, flags);
    }
    
    // byteデータをzipストリームに書き込みます
    protected void writeFileInZip(ZipOutputStream out, String fileNameInZip, byte[] data, int compressLevel) throws IOException {
        // Writes a byte array as one zip entry. For ZIP_NO_COMPRESSION the entry is STORED, which
        // needs its size, compressed size and CRC set before putNextEntry, so the CRC32 is
        // computed here. Other levels select DEFLATED with that level. setMethod changes the
        // stream default, so each call sets the method again for its own entry.
        if (compressLevel == ZIP_NO_COMPRESSION) {
            // 無圧縮の時は CRC をセットしてあげないといけない
            out.setMethod(ZipOutputStream.STORED);
            ZipEntry entry = new ZipEntry(fileNameInZip);
            // CRC計算
            CRC32 crc = new CRC32();
            crc.update(data);
            // For an unpacked entry the size and the compressed size are equal.
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            entry.setCompressedSize(data.length);
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        } else {
            out.setMethod(ZipOutputStream.DEFLATED);
            // ZIP_BEST_SPEED is the only deflate level passed anywhere in this class.
            out.setLevel(compressLevel);
            ZipEntry entry = new ZipEntry(fileNameInZip);
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
    }
    
    // ファイルをzipストリームに書き込みます
    protected void writeFileInZip(ZipOutputStream out, String fileNameInZip, File dataFile, int compressLevel) throws IOException {
        // Streams a file into a DEFLATED entry through an 8192-byte buffer. ZIP_NO_COMPRESSION is
        // rejected with UnsupportedOperationException, since a STORED entry needs its CRC before
        // the data. Its one caller passes ZIP_BEST_SPEED.
        if (compressLevel == ZIP_NO_COMPRESSION) {
            // 無圧縮は非対応
            throw new UnsupportedOperationException();
        } else {
            out.setMethod(ZipOutputStream.DEFLATED);
            out.setLevel(compressLevel);
            ZipEntry entry = new ZipEntry(fileNameInZip);
            out.putNextEntry(entry);
            FileInputStream is = new FileInputStream(dataFile);
            byte[] buf = new byte[0x2000];
            // read returns -1 at end of file; each chunk of len bytes is written through.
            for (int len; (len = is.read(buf)) != -1;) {
                out.write(buf, 0, len);
            }
            // The input file is closed before the entry is finished.
            is.close();
            out.closeEntry();
        }
    }
}
