/*
 * Item-specific delete service for index.xml. The base class calls back here for the start,
 * skipped and end notifications and for the contents proxy. Every notification is broadcast on
 * "ProcessOne" with entityId and the action "deleteUpload". Only the event name differs between
 * the three messages.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmDeleteLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * ライブラリアイテムのindex.xml削除同期用サービスクラス
 * @see　DmDeleteLibraryIndexXMLUploadIntentService Lcadtaカタログ(index.xml)の削除同期のベースクラス
 */
public class DmDeleteLibraryItemIndexXMLUploadIntentService extends DmDeleteLibraryIndexXMLUploadIntentService {

	/**
	 * Created in the constructor and returned by getContentsProxy, so the base class works through
	 * the item index-XML proxy.
	 */
	DmSyncClientItemIndexXMLProxy _proxy;
	public DmDeleteLibraryItemIndexXMLUploadIntentService()
	{
		super();
		_proxy = new DmSyncClientItemIndexXMLProxy();
	}
	@Override
	protected void sendDeleteContentUploadStartMessage(String entityId) {
		// The action "deleteUpload" lets listeners tell this start apart from the upload and
		// download starts that share the same event name.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="deleteUpload";
		exParams.put( "action", action);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}

	@Override
	protected void sendDeleteContentUploadSkippedMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="deleteUpload";
		exParams.put( "action", action);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}

	@Override
	protected void sendDeleteContentUploadEndMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="deleteUpload";
		exParams.put( "action", action);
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
