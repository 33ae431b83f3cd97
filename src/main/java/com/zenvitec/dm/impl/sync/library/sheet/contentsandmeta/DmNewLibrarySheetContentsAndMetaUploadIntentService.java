/*
 * Uploads one newly created library sheet's contents and metadata through the generic new-upload
 * flow of the base class. It supplies only the sheet proxy and the start, skipped and end
 * broadcasts on "ProcessOne".
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNewLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

//---------------------------------------------------------------------------------------
//LibrarySheet新規コンテンツ＆メタデータ対応同期登録キュー処理クラス
//---------------------------------------------------------------------------------------

public class DmNewLibrarySheetContentsAndMetaUploadIntentService extends
		DmNewLibraryContentsAndMetaUploadIntentService {

    //インスタンス
    DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

    //----------------------------------------------------------------------
    //メッセージ送信 [s]--------------------------------------
    //コンテンツ新規追加メッセージ送信
    @Override
    protected void sendOneContentUploadStartMessage(String clientId){
        // Every message keys the sheet by its client id as "entityId" and carries action "upload",
        // the same as the other upload services use for new content.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncStart",
                null,exParams);
    }

    //スキップメッセージ送信
    @Override
    protected void sendOneContentUploadSkippedMessage(String clientId){
        // Sent when the base class decides this sheet needs no upload; listeners match it to the
        // earlier start by id and action.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncSkipped",
                null,exParams);
    }
    //終了メッセージ送信
    @Override
    protected void sendOneContentUploadEndMessage(String clientId){
        // End uses the same event name as the delete and download services, so only the action
        // value separates them.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }

    //メッセージ送信 [e]--------------------------------------

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// The base class reads and updates client data through this proxy, so all of this
		// service's work stays on sheets.
		return _proxy;
	}
}
