/*
 * Item-specific service for uploading updated library items. The base class runs the upload and
 * calls back here for the start, skipped and end notifications and for the contents proxy. Each
 * notification is broadcast on "ProcessOne" with the document ID as entityId. Only the start
 * message also carries an action, "upload".
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmUpdateLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 既存ライブラリアイテムの更新・リソース追加及び新規ライブラリアイテムの追加サービスを行うサービスクラス
 * @see DmUpdateLibraryContentsAndMetaUploadIntentService 既存ライブラリアイテムの更新・リソース追加及び新規ライブラリアイテムの追加サービスを行うサービスのベースクラス
 */
public class DmUpdateLibraryItemContentsAndMetaUploadIntentService
		extends DmUpdateLibraryContentsAndMetaUploadIntentService 
{

	/**
	 * The proxy is created once per service instance in the constructor and handed to the base
	 * class through getContentsProxy.
	 */
	DmSyncClientItemContentsAndMetaProxy _proxy;
	
	public DmUpdateLibraryItemContentsAndMetaUploadIntentService()
	{
		super();
		_proxy = new DmSyncClientItemContentsAndMetaProxy();
	}
	
	
	/**
	 * 同期処理開始のブロードキャストを実行
	 * @param documentId ドキュメントID
	 *  同期処理開始時に送るべきブロードキャストメッセージを作成し、送信する
	 */
	@Override
	protected void sendOneContentsUploadStartMessage(String documentId) {
		// The extra parameters must be Serializable, because they travel with the broadcast.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", documentId );
		String action = "upload";
		exParams.put( "action", action);
		sendBroadcast( "ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}
	
	/**
	 * 同期処理をスキップした際のブロードキャストを実行
	 * @param documentId ドキュメントID
	 * スキップ対象の同期を示すブロードキャストメッセージを作成し、送信する
	 */
	@Override
	protected void sendOneContentsUploadSkippedMessage(String documentId)
	{
		// Unlike the start message, this one carries no action key.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", documentId );
		sendBroadcast( "ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}
	
	/**
	 * 同期処理終了のブロードキャストを実行
	 * @param documentId ドキュメントID
	 * 同期処理完（または途中）を示すブロードキャストメッセージを作成し、送信する
	 */
	@Override
	protected void sendOneContentsUploadEndMessage(String documentId)
	{
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put( "entityId", documentId );
		// The end event is sent on both complete and partial finish, so listeners cannot tell the
		// two apart from this message alone.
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
