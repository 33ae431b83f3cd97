/*
 * Handles document-template index XML entries left unedited, extending the inherited not-edited
 * flow with the index-XML proxy and two sets of per-entity broadcasts. The not-edited hooks tag
 * each event with action "delete", and the one-content hooks tag theirs with action "upload". This
 * lets one service report both its delete path and its upload path under the same "ProcessOne"
 * template sync names. Which path runs for an entity is decided by the inherited flow, not here.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNotEditLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 未編集時のドキュメントを削除するIntentService。
 * 
 * ユーザ操作やネットワーク環境の変化などにより、
 * 自分（IntentService本体）に対して外部から操作が渡される。
 * <p>
 * 中身は汎用クラスを使用。
 */
public class DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentService 
                                extends DmNotEditLibraryIndexXMLUploadIntentService
{
    // データ送受信proxy
    DmSyncClientDocumentTemplateIndexXMLProxy _proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();
    
    /**
     * コンテンツアップロード開始、のbroadcastを再定義
     * @param clientId ライブラリID
     */
    @Override
    protected void sendNotEditContentUploadStartMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        // Start, skipped and end on the not-edited path all use action "delete".
        exParams.put( "entityId", clientId );
        exParams.put( "action", "delete" );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
    }

    /**
     * コンテンツアップロードスキップ、のbroadcastを再定義
     * @param clientId ライブラリID
     */
    @Override
    protected void sendNotEditContentUploadSkippedMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        // A skipped delete reuses the shared skipped name, so only this action extra separates it
        // from a skipped upload.
        exParams.put( "entityId", clientId );
        exParams.put( "action", "delete" );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
    }

    /**
     * コンテンツアップロード終了、のbroadcastを再定義
     * @param clientId ライブラリID
     */
    @Override
    protected void sendNotEditContentUploadEndMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put( "entityId", clientId );
        exParams.put( "action", "delete" );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
    }
    

    /**
     * The removed event is sent under the end name with action "delete", so receivers see a
     * removal as the end of a delete for that entity.
     */
    @Override
    protected void sendNotEditContentUploadRemovedMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put( "entityId", clientId );
        exParams.put( "action", "delete" );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
    }
    
    
    /**
     * From here on, the upload-path hooks use action "upload", the same tagging as the new
     * index-XML upload service.
     */
    @Override
    protected void sendOneContentUploadStartMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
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
        // A skipped event on the upload path also carries the action, so it can be told apart from
        // a skipped delete.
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
     * @see com.zenvitec.dm.impl.sync.library.common.indexxml.DmNotEditLibraryIndexXMLUploadIntentService#getContentsProxy()
     */
    protected IDmSyncClientContentsCproxy getContentsProxy(){
        // The inherited flow reads this instance's index-XML proxy for both paths.
        return _proxy;
    }
}
