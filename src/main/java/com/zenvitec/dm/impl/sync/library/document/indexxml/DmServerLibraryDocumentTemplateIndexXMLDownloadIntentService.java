/*
 * Downloads library index XML for document-template entries that exist on the server, through the
 * inherited server-download flow, supplying only the index-XML proxy and the per-entity
 * broadcasts. Start, skipped and end go out on the "ProcessOne" channel under the template sync
 * names. Only the start carries action "download"; skipped and end carry the entity id alone.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmServerLibraryIndexXMLDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * サーバに存在するデータのライブラリーインデックスXMLのダウンロードIntentService。
 *   ・サーバに存在するのに切り出しスペースで存在しないデータの場合
 *     → ライブラリーデータのダウンロード
 * <p>
 * ユーザ操作やネットワーク環境の変化などにより、
 * 自分（IntentService本体）に対して外部から操作が渡される。
 * <p>
 * startService … 最初にサービスが動き出した時に呼び出される。
 * 中身は汎用クラス。
 * データ処理は、runTrans内のやる処理に実装
 * stopService … サービスが停止するときに呼び出される。
 * 中身は汎用クラス。
 * onClean内の実装が呼び出される(各ユーザークラスごとのデータクリーンアップを行う)
 * wakeupService … 休眠解除するときに呼び出される。
 * 中身は汎用クラス。
 * 即座にsuspendCheckを呼び出す。
 * sleepService … 一時停止の要求を受けたときに呼び出される。
 * 中身は汎用クラス。再開可能な休眠に突入させる。次回の休眠解除から再開する
 * （休眠からの再開のときは、休眠に入った処理の先頭からやり直す必要がある）
 * suspendService … 一時停止の要求を受けたときに呼び出される。
 * 中身は汎用クラス。復帰のとき、stopServiceを動かす。
 * （一時停止からの再開時は、シリアライズ化したものを復元して再開する必要がある）
 */
public class DmServerLibraryDocumentTemplateIndexXMLDownloadIntentService 
								extends DmServerLibraryIndexXMLDownloadIntentService 
{
	
	// データ送受信proxy
    DmSyncClientDocumentTemplateIndexXMLProxy _proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();

	/**
	 * コンテンツダウンロード開始、のbroadcastを再定義
	 * @param clientId ライブラリID
	 */
    @Override
    protected void sendServerContentDownloadStartMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		exParams.put( "entityId", clientId );
		// Receivers can tell a download start from an upload or delete start only by this action
		// value.
		exParams.put( "action", "download" );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}

    /**
     * コンテンツダウンロードスキップ、のbroadcastを再定義
     * @param clientId ライブラリID
     */
    @Override
    protected void sendServerContentDownloadSkippedMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        // Without an action extra, this skipped event looks the same as the update-upload
        // service's skipped event for the same entity.
        exParams.put( "entityId", clientId );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
    }

    /**
	 * コンテンツダウンロード終了、のbroadcastを再定義
	 * @param clientId ライブラリID
	 */
    @Override
	protected void sendServerContentDownloadEndMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		// The end event likewise has no action, so it matches the update-upload service's end
		// event for the same entity.
		exParams.put( "entityId", clientId );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}
	
    /*(非 Javadoc)
     * 
     * このクラスで使うProxyのインスタンスを返す。
     * 
     * @see com.zenvitec.dm.impl.sync.library.common.indexxml.DmServerLibraryIndexXMLDownloadIntentService#getContentsProxy()
     */
    protected IDmSyncClientContentsCproxy getContentsProxy(){
        // The inherited download flow uses this instance's index-XML proxy for its server and
        // local access.
        return _proxy;
    }
}
