/*
 * Uploads one changed library item's index data, reusing the generic update upload flow of the
 * base class. It supplies only the item-specific parts: progress broadcasts on the "ProcessOne"
 * channel with item event names, and the item index proxy that the base class uses for client-side
 * data.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmUpdateLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

//---------------------------------------------------------------------------------------
//LibraryItem更新index.xmlデータ対応同期管理クラス
//---------------------------------------------------------------------------------------

public class DmUpdateLibraryItemIndexXMLUploadIntentService extends
		DmUpdateLibraryIndexXMLUploadIntentService {

    //コントローラーのインスタンス
    DmSyncClientItemIndexXMLProxy _proxy = new DmSyncClientItemIndexXMLProxy();
    
    //メッセージ送信 [s]-------------------------------------------------------
    //アップロード開始メッセージ送信
    @Override
    protected void sendOneContentsUploadStartMessage(String clientId){
        // Every broadcast carries the client id as "entityId" so listeners can tell which item
        // changed state.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        // Only the start message names the action; the skipped and end messages send just the
        // entity id.
        exParams.put("action", "upload");
        // The third argument is always null in these messages; the data travels only in exParams.
        sendBroadcast(
                "ProcessOne", 
                "onelibraryItemSyncStart",
                null,exParams);
    }

    //スキップメッセージ送信
    @Override
    protected void sendOneContentsUploadSkippedMessage(String clientId){
        // Skipped follows start when the base class decides no upload is needed for this item.
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        sendBroadcast(
                "ProcessOne", 
                "onelibraryItemSyncSkipped",
                null,exParams);
    }
    //終了メッセージ送信
    @Override
    protected void sendOneContentsUploadEndMessage(String clientId){
        HashMap<String, Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put("entityId", clientId);
        sendBroadcast(
                "ProcessOne", 
                "onelibraryItemSyncEnd",
                null,exParams);
    }

	/**
	 * The base class gets client data through this proxy, so the proxy type decides which library
	 * is synced.
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// Created once per service object and returned unchanged on every call.
		return _proxy;
	}
}
