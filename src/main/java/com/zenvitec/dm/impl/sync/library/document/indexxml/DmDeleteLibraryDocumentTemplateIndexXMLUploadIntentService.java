/*
 * Uploads index XML for deleted document-template library entries, relying on the inherited
 * delete-upload flow and supplying only the index-XML proxy and the three per-entity broadcasts.
 * Every broadcast uses the "ProcessOne" channel with the template sync start, skipped or end name.
 * Each one tags the entity id with action "deleteUpload" so receivers can tell these from upload
 * or download events that share the same names.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmDeleteLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 削除分のライブラリーインデックスXMLのアップロードのIntentService。
 * スタイル／テンプレートテンプレートで使用されるインデックスXMLのアップロードを行う。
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
public class DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentService 
								extends DmDeleteLibraryIndexXMLUploadIntentService 
{
	
	// データ送受信proxy
    DmSyncClientDocumentTemplateIndexXMLProxy _proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();
	
	/**
	 * コンテンツアップロード開始、のbroadcastを再定義
	 * @param clientId ライブラリID
	 */
    @Override
	protected void sendDeleteContentUploadStartMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		// Start, skipped and end all carry the same action value, unlike the update-upload
		// service, whose skipped and end broadcasts carry no action.
		exParams.put( "entityId", clientId );
		exParams.put( "action", "deleteUpload" );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}

    /**
     * コンテンツアップロードスキップ、のbroadcastを再定義
     * @param clientId ライブラリID
     */
    @Override
    protected void sendDeleteContentUploadSkippedMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put( "entityId", clientId );
        // A skipped delete differs from a skipped upload on the same entity only by this action
        // extra.
        exParams.put( "action", "deleteUpload" );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
    }

    /**
	 * コンテンツアップロード終了、のbroadcastを再定義
	 * @param clientId ライブラリID
	 */
    @Override
	protected void sendDeleteContentUploadEndMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		exParams.put( "entityId", clientId );
		exParams.put( "action", "deleteUpload" );
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}

    /**
     * The inherited delete flow reads this per-instance index-XML proxy for its server and local
     * access.
     */
    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy()
    {
        return _proxy;
    }	

}
