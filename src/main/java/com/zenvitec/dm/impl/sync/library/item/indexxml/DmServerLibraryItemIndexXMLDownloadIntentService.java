/*
 * Item-specific service for downloading server-side index.xml catalogs to the client. The base
 * class calls back here for the start, skipped and end notifications and for the contents proxy.
 * Each notification is broadcast on "ProcessOne" with entityId. Only the start message adds an
 * action, "download".
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmServerLibraryIndexXMLDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * サーバからクライアントにダウンロード及び更新されたライブラリアイテムのindex.xml(catalog)のダウンロード同期のサービスの処理を行うクラス
 * @see DmServerLibraryIndexXMLDownloadIntentService サーバからクライアントにダウンロード及び更新された更新処理を行うベースクラス
 */
public class DmServerLibraryItemIndexXMLDownloadIntentService
		extends DmServerLibraryIndexXMLDownloadIntentService
{
	/**
	 * Created in the constructor and returned by getContentsProxy for the base class to use.
	 */
	DmSyncClientItemIndexXMLProxy _proxy;

	public DmServerLibraryItemIndexXMLDownloadIntentService()
	{
		super();
		_proxy = new DmSyncClientItemIndexXMLProxy();
	}

	@Override
	protected void sendServerContentDownloadStartMessage(String entityId)
	{
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", entityId);
		// The "download" action separates this start from the upload and delete starts that share
		// the same event name.
		String action = "download";
		exParams.put("action", action);
		sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, exParams);
	}

	@Override
	protected void sendServerContentDownloadSkippedMessage(String entityId)
	{
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", entityId);
		// Skipped and end messages here carry no action, so a listener sees only the entityId.
		sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, exParams);
	}

	@Override
	protected void sendServerContentDownloadEndMessage(String entityId)
	{
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", entityId);
		sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams);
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
