/*
 * Downloads one library sheet's contents and metadata from the server through the generic download
 * flow of the base class. It supplies the sheet proxy and the start, skipped and end broadcasts on
 * "ProcessOne". Only the start message carries an action ("download"); skipped and end carry just
 * the entity id.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmServerLibraryContentsAndMetaDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

//---------------------------------------------------------------------------------------
//LibrarySheetサーバーコンテンツ＆メタデータ対応同期サイクル管理クラス
//---------------------------------------------------------------------------------------

public class DmServerLibrarySheetContentsAndMetaDownloadIntentService extends
		DmServerLibraryContentsAndMetaDownloadIntentService {

	/**
	 * Package-private and built with each service object; getContentsProxy returns this same
	 * object.
	 */
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();

    //----------------------------------------------------------------------
    //protected
    //----------------------------------------------------------------------

    //----------------------------------------------------------------------
    //メッセージ送信 [s]
    //コンテンツダウンロードメッセージ送信
    @Override
    protected void sendServerContentDownloadStartMessage(String clientId){
        // The client id is sent as "entityId", although the data comes from the server.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "download");
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncStart",
                null,exParams);
    }

    //スキップメッセージ送信
    @Override
    protected void sendServerContentDownloadSkippedMessage(String clientId){
        // With no action key, the skipped event looks the same as a skipped event from any other
        // sheet service that also omits the action.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncSkipped",
                null,exParams);
    }
    //終了メッセージ送信
    @Override
    protected void sendServerContentDownloadEndMessage(String clientId){
        // End likewise carries only the entity id, so listeners have to link it to the earlier
        // start by id.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        sendBroadcast(
                "ProcessOne", 
                "onelibrarySheetSyncEnd",
                null,exParams);
    }
    //メッセージ送信 [e]
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// The base class reads and writes client sheet data through this proxy during the
		// download.
		return _proxy;
	}
}
