/*
 * Specializes the shared contents-upload sync flow for documents. Each start, skipped and end
 * event is broadcast with the client id as "entityId" and "upload" as the action. The overridden
 * handlers decide how a mismatch between a client document and its server copy is resolved. On a
 * conflict both edits are kept: the client document is duplicated, the server version is
 * downloaded into the original, and the duplicate is uploaded as a new item. A client-only change
 * is uploaded as an update, and a document deleted on the server is detached and uploaded fresh.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmUpdateContentsUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmUpdateDocumentUploadIntentService extends DmUpdateContentsUploadIntentService {

    /**
     * Returns true for any id, so no document is filtered out of the upload pass at this level.
     */
    @Override
    protected boolean isSyncTargetClient(String clientId) {
        return true;
    }

    @Override
    protected void sendOneContentsUploadStartMessage(String clientId) {
        // The three message senders differ only in the event name; each builds its own map and
        // passes null as the third argument of sendBroadcast.
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne", "onenoteSyncStart", null, exParams);
    }

    @Override
    protected void sendOneContentsUploadSkippedMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, exParams);
    }

    @Override
    protected void sendOneContentsUploadEndMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne", "onenoteSyncEnd", null, exParams);
    }

    @Override
    protected DmIntentService.StatusCode onConflict(String clientId, double clientLastupdate, String resourceId, double serverLastupdate) {
        // Starts as Success, is overwritten by the download result and then possibly by the upload
        // result, and becomes FatalStopError on any exception.
        DmIntentService.StatusCode statusCode = DmIntentService.StatusCode.Success;
        try
        {
            DmSyncClientDocumentsProxy proxy = getContentsProxy();
            DmDigitalCabinetAccessUtils utils = getAccessUtils();

            String duplicatedClientId = proxy.duplicateConflictedDocument(clientId);
            // Returning before the download means that, when duplication fails, the server version
            // never overwrites the only copy of the client's edits.
            if(duplicatedClientId == null) {
                CmLog.error("Unable to duplicate client document");
                return DmIntentService.StatusCode.FatalStopError;
            }
            //コンフリクトしたクライアントにはサーバー側の更新をダウンロード
            statusCode = downloadUpdate(clientId, resourceId);

            // A failed download is returned unchanged to the caller after the cleanup, and no
            // upload is attempted.
            if(statusCode != DmIntentService.StatusCode.Success) {
                //ダウンロード失敗したら複製したクライアントを消す
                proxy.deleteDuplicatedDocument(duplicatedClientId);
                return statusCode;

            } else {
                // 複製したクライアントを新規アップロード
                reserveServerIdAndDefaultLastSyncedRevision(duplicatedClientId);
                // The server id and last synced revision are read back from the proxy only after
                // the reservation above, so that call must come first.
                String dupServerId         = proxy.getServerId(duplicatedClientId);
                String dupResourceId       = utils.getResourceIdFromServerId(dupServerId);
                String dupLastSycedRevision = proxy.getLastSyncedRevisionFromClient(duplicatedClientId);
                DmIntentService.StatusCode uploadStatus = uploadNew(duplicatedClientId, dupResourceId, dupLastSycedRevision);

                //アップロード失敗したら複製したクライアントは残し、失敗を返す
                if(uploadStatus != DmIntentService.StatusCode.Success) {
                    // The duplicate is marked with the ended new-sync status only when the upload
                    // succeeds; on failure it keeps its reserved server id.
                    statusCode = uploadStatus;
                } else {
                    // アップロード成功終了
                    proxy.setEndToNewSyncStatus(duplicatedClientId);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from any proxy, utils or transfer call end up here without logging, and
            // the result is FatalStopError even if the download had already succeeded.
            statusCode = DmIntentService.StatusCode.FatalStopError;
        }
        return statusCode;
    }

    @Override
    protected DmIntentService.StatusCode onClientIsTrunk(String clientId, double clientLastupdate, String resourceId, double serverLastupdate) {
        DmDigitalCabinetAccessUtils utils = getAccessUtils();

        // The server id is mapped from the resource id, and a fresh last synced revision is
        // generated from it and the client id before calling uploadUpdate.
        String serverId                     = utils.getServerIdForResourceId(resourceId);
        String lastSyncedRevision             = utils.generateLastSyncedRevision(clientId, serverId);

        return uploadUpdate(clientId, resourceId, lastSyncedRevision);
    }

    @Override
    protected DmIntentService.StatusCode onServerIsDeleted(String clientId, double clientLastUpdate, String resourceId) {
        DmDigitalCabinetAccessUtils utils   = getAccessUtils();
        DmSyncClientDocumentsProxy proxy    = getContentsProxy();
        DmIntentService.StatusCode result;

        //サーバー側削除された場合は、サーバーとの接続を破棄し、通常の新規アップロードで上げる
        boolean ret = proxy.disconnectFromServer(clientId);//サーバーとの接続を破棄
        // When disconnecting fails, FailSkipNext is returned and nothing is uploaded.
        if(!ret) {
            result = DmIntentService.StatusCode.FailSkipNext;

        } else {
            // サーバーIDと最終同期リビジョンを確保してから新規アップロード
            reserveServerIdAndDefaultLastSyncedRevision(clientId);
            // The resource id for the upload is derived from the server id read after the
            // reservation, not from the resourceId argument of the deleted item.
            String serverId             = proxy.getServerId(clientId);
            String dupResourceId        = utils.getResourceIdFromServerId(serverId);
            String lastSyncedRevision   = proxy.getLastSyncedRevisionFromClient(clientId);

            result = uploadNew(clientId, dupResourceId, lastSyncedRevision);
        }
        return result;
    }

    /**
     * No setup or teardown is needed around each document, so both hooks report Success.
     */
    @Override
    public DmIntentService.StatusCode beforeProcess() {
        return DmIntentService.StatusCode.Success;
    }

    @Override
    public DmIntentService.StatusCode afterProcess() {
        return DmIntentService.StatusCode.Success;
    }

    /**
     * Builds a new proxy on every call; onConflict and onServerIsDeleted each fetch one once and
     * reuse it for all their steps.
     */
    @Override
    protected DmSyncClientDocumentsProxy getContentsProxy() {
        return new DmSyncClientDocumentsProxy();
    }

}
