/*
 * Handles one library sheet that cannot be edited, through the base class's not-edit upload flow.
 * It broadcasts two families of progress events on "ProcessOne": not-edit messages carry action
 * "delete", and one-content messages carry action "upload". All of them key the sheet by client
 * id. Client data goes through the sheet proxy.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNotEditLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

//---------------------------------------------------------------------------------------
//LibrarySheet編集不可コンテンツ＆メタデータ対応同期管理クラス
//---------------------------------------------------------------------------------------

public class DmNotEditLibrarySheetContentsAndMetaDownloadIntentService extends
		DmNotEditLibraryContentsAndMetaUploadIntentService {
	  //インスタンス
    DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();
    //メッセージ送信--------------------------------------
    //編集不可コンテンツアップデートメッセージ送信
    @Override
    protected void sendNotEditContentUploadStartMessage(String clientId){
        // Not-edit start uses action "delete", so listeners treat this sheet as being removed.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "delete");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncStart",
                null,exParams);
    }
    
    /**
     * Skipped keeps action "delete", so it pairs with the not-edit start above.
     */
    @Override
    protected void sendNotEditContentUploadSkippedMessage(String clientId){
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "delete");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncSkipped",
                null,exParams);
    }
    //終了メッセージ送信
    @Override
    protected void sendNotEditContentUploadEndMessage(String clientId){
        // Not-edit end and not-edit removed below send the same event name and fields, so a
        // listener cannot tell the two outcomes apart.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "delete");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }

    //コンテンツ削除メッセージ送信
    @Override
    protected void sendNotEditContentUploadRemovedMessage(String clientId){
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "delete");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }
    //新規コンテンツアップデートメッセージ送信
    @Override
    protected void sendOneContentUploadStartMessage(String clientId){
        // The one-content messages use action "upload", so listeners can separate an upload inside
        // this service from the not-edit removal path.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncStart",
                null,exParams);
    }

    /**
     * Sent when the base class skips the upload step for this sheet.
     */
    @Override
    protected void sendOneContentUploadSkippedMessage(String clientId){
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncSkipped",
                null,exParams);
    }
    
    /**
     * Closes the upload path with the same end event name, told apart only by action "upload".
     */
    @Override
    protected void sendOneContentUploadEndMessage(String clientId){
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }
    //メッセージ送信[e]--------------------------------------

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// The base class reaches client data only through this proxy.
		return _proxy;
	}
}
