/*
 * Handles index.xml entries for items that can no longer be edited. The base class calls back here
 * for two families of notifications, all broadcast on "ProcessOne" with entityId. The not-edit
 * messages, including a removed message, use the action "delete". The one-content messages use
 * "upload". getContentsProxy supplies the item index-XML proxy that the base class works through.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNotEditLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 編集禁止となったライブラリアイテムのIndexXMLファイルの処理を行うサービスクラス
 * @see DmNotEditLibraryIndexXMLUploadIntentService 編集禁止となったライブラリアイテムのIndexXMLファイルの処理のベースとなるクラス
 */
public class DmNotEditLibraryItemIndexXMLDownloadIntentService
		extends DmNotEditLibraryIndexXMLUploadIntentService {

	/**
	 * Created in the constructor and returned by getContentsProxy.
	 */
	DmSyncClientItemIndexXMLProxy _proxy;
	public DmNotEditLibraryItemIndexXMLDownloadIntentService()
	{
		super();
		_proxy = new DmSyncClientItemIndexXMLProxy();
	}

	@Override
	protected void sendNotEditContentUploadStartMessage(String entityId) {
		// Not-edit messages carry the action "delete", so listeners can tell them from the upload
		// family sent by the same service.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String actionKey = "delete";
		exParams.put( "action", actionKey);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}

	@Override
	protected void sendNotEditContentUploadSkippedMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String actionKey = "delete";
		exParams.put( "action", actionKey);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}

	@Override
	protected void sendNotEditContentUploadEndMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String actionKey = "delete";
		exParams.put( "action", actionKey);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}


	/**
	 * The removed notice sends the same event name and action as the not-edit end message, so a
	 * listener sees the two as identical.
	 */
	@Override
	protected void sendNotEditContentUploadRemovedMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="delete";
		exParams.put( "action", action);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}

	@Override
	protected void sendOneContentUploadStartMessage(String entityId) {
		// The one-content family uses the action "upload" for start, skipped and end alike.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="upload";
		exParams.put( "action", action);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}

	@Override
	protected void sendOneContentUploadSkippedMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="upload";
		exParams.put( "action", action);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}

	@Override
	protected void sendOneContentUploadEndMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="upload";
		exParams.put( "action", action);
		// Only the action key separates this end event from the not-edit end events above.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}

	
	/**
	 * @return クライアントの各ライブラリアイテムコンテンツに対するプロクシのインスタンスを返す
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy()
	{
		// The same instance is returned on every call.
		return _proxy;
	}

}
