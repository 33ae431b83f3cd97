/*
 * Item-specific service for uploading newly created index.xml entries. The base class calls back
 * here for the start, skipped and end notifications and for the contents proxy. Each notification
 * is broadcast on "ProcessOne" with entityId and the action "upload". Only the event name differs
 * between the three messages.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNewLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * ライブラリアイテムのIndexXML新規作成のサービスを行うサービスクラス
 * @see  DmNewLibraryIndexXMLUploadIntentService クライアントで作成されたlib_catalogの新規同期のベースクラス
 */
public class DmNewLibraryItemIndexXMLUploadIntentService extends DmNewLibraryIndexXMLUploadIntentService {

	/**
	 * Created in the constructor and returned by getContentsProxy for the base class to use.
	 */
	DmSyncClientItemIndexXMLProxy _proxy;
	public DmNewLibraryItemIndexXMLUploadIntentService()
	{
		super();
		_proxy = new DmSyncClientItemIndexXMLProxy();
	}
	
	
	@Override
	protected void sendOneContentUploadStartMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="upload";
		
		exParams.put( "action", action);
		// This shares its event name with the other item services, so the "upload" action is what
		// separates it from a delete or download start.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}

	@Override
	protected void sendOneContentUploadSkippedMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="upload";
		
		exParams.put( "action", action);
		// Unlike the contents-update service's skipped message, this one also carries the action.
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}

	@Override
	protected void sendOneContentUploadEndMessage(String entityId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", entityId );
		String action ="upload";
		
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
