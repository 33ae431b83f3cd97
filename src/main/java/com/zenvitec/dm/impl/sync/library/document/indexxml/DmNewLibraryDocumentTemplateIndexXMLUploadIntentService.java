/*
 * Uploads index XML for newly created document-template library entries through the inherited
 * new-upload flow, providing only the index-XML proxy and the per-entity broadcasts. Start,
 * skipped and end all go out on the "ProcessOne" channel under the template sync names. Each
 * carries the entity id and action "upload", which matches the update service's start broadcast,
 * so receivers see both as uploads.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNewLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 新規分のライブラリーインデックスXMLのアップロードのIntentService。
 * ドキュメントテンプレートで使用されるインデックスXMLのアップロードを行う。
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
public class DmNewLibraryDocumentTemplateIndexXMLUploadIntentService extends DmNewLibraryIndexXMLUploadIntentService 
{
    
    // データ送受信proxy
    DmSyncClientDocumentTemplateIndexXMLProxy _proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();
	
	/**
	 * コンテンツアップロード開始、のbroadcastを再定義
	 * @param clientId ドキュメントID
	 */
    @Override
	protected void sendOneContentUploadStartMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		// The same two extras are repeated in the skipped and end broadcasts below, so each event
		// names both the entity and the upload action.
		exParams.put( "entityId", clientId );
		exParams.put( "action", "upload" );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}
	
	/**
	 * コンテンツアップロードスキップ、のbroadcastを再定義
	 * @param clientId ドキュメントID
     */
    @Override
    protected void sendOneContentUploadSkippedMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        // Unlike the update service's skipped broadcast, this one also carries the action.
        exParams.put( "entityId", clientId );
        exParams.put( "action", "upload" );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
    }
    
    /**
	 * コンテンツアップロード終了、のbroadcastを再定義
	 * @param clientId ドキュメントID
	 */
    @Override
	protected void sendOneContentUploadEndMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		exParams.put( "entityId", clientId );
		exParams.put( "action", "upload" );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}

    
    /*(非 Javadoc)
     * 
     * このクラスで使うProxyのインスタンスを返す。
     * 
     * @see com.zenvitec.dm.impl.sync.library.common.indexxml.DmNewLibraryIndexXMLUploadIntentService#getContentsProxy()
     */
    protected IDmSyncClientContentsCproxy getContentsProxy(){
        // The inherited flow calls this to get the proxy; it returns the instance field, not a new
        // object on each call.
        return _proxy;
    }    
    
}
