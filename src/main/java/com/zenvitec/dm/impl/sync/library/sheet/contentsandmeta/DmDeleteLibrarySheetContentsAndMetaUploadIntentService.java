/*
 * Uploads the deletion of one library sheet's contents and metadata, using the generic delete flow
 * of the base class. It supplies the sheet proxy and sheet progress broadcasts. On a conflict it
 * gives way to the server: it downloads the server copy, marks the delete sync as finished and
 * broadcasts that the entity was removed. Every broadcast goes out on "ProcessOne" and keys the
 * sheet by its client id.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmDeleteLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

//---------------------------------------------------------------------------------------
//LibrarySheet削除コンテンツ＆メタデータ対応同期登録キュー処理クラス
//---------------------------------------------------------------------------------------

public class DmDeleteLibrarySheetContentsAndMetaUploadIntentService extends
		DmDeleteLibraryContentsAndMetaUploadIntentService {

    //インスタンス
    DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

    //----------------------------------------------------------------------
    //protected
    //----------------------------------------------------------------------

    //----------------------------------------------------------------------
    @Override
    protected DmIntentService.StatusCode onConflict(String clientId, double clientLastupdate, String resourceId, double serverLastupdate) {
        //server側のコンテンツのダウンロード処理
        DmIntentService.StatusCode statusCode = downloadUpdate(clientId, resourceId);

        //削除同期ステータスを終了にする
        IDmSyncClientContentsCproxy proxy = getContentsProxy();
        // The delete sync is marked finished only after the download, so a pending delete is not
        // retried for a sheet that was just refreshed from the server.
        proxy.setEndToDeleteSyncStatus(clientId);
        //削除完了メッセージを返す
        sendEndSyncEntityRemoved(clientId);
        
        // The download's status is returned even though the delete status was already set to
        // finished and the end message already sent.
        return statusCode;
    }

    //----------------------------------------------------------------------
    //メッセージ送信 [s]
    //削除メッセージ送信
    @Override
    protected void sendDeleteContentUploadStartMessage(String clientId){
        // All three delete-upload messages carry action "deleteUpload", so listeners can tell them
        // apart from plain uploads.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "deleteUpload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncStart",
                null,exParams);
    }

    //削除スキップメッセージ送信
    @Override
    protected void sendDeleteContentUploadSkippedMessage(String clientId){
        // Skipped reuses the same action value as start, so a listener can match it to the earlier
        // start.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "deleteUpload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncSkipped",
                null,exParams);
    }
    
	//削除終了メッセージ送信
	@Override
    protected void sendDeleteContentUploadEndMessage(String clientId){
        // Sent at the normal end of the delete upload; the conflict path sends
        // sendEndSyncEntityRemoved instead.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "deleteUpload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }
    
    /**
     * Public and called from onConflict; it sends the same end event as the normal end but with
     * action "delete", to show the entity was removed rather than uploaded.
     */
    public void sendEndSyncEntityRemoved(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        //引数で渡されたエンティティIDで終了
        exParams.put("entityId", clientId);
        exParams.put("action", "delete");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }
    //メッセージ送信 [e]

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// Returns the field built with the service object, so onConflict and the base class work
		// on the same proxy.
		return _proxy;
	}

}
