/*
 * Sheet template variant of the index.xml upload service that runs after the client index is
 * reorganised. It gives the superclass a sheet template index.xml proxy. It turns the start, skip
 * and end hooks for each inner content item into "ProcessOne" broadcasts that carry the client ID
 * as entityId. Only the start message also carries action "upload".
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmUpdateLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * DmUpdateLibrarySheetIndexXMLUploadIntentService<br>
 * シートテンプレートライブラリindex.xmlの再整形後の同期アップロードIntenntService
 */
public class DmUpdateLibrarySheetIndexXMLUploadIntentService extends DmUpdateLibraryIndexXMLUploadIntentService
{
    DmSyncClientSheetIndexXMLProxy _proxy;

    /**
     * コンストラクタ
     */
    public DmUpdateLibrarySheetIndexXMLUploadIntentService()
    {
        super();
        // The proxy is built once in the constructor, so getContentsProxy returns the same proxy
        // for the whole life of the service.
        _proxy = new DmSyncClientSheetIndexXMLProxy();
    }

    /**
     * 内部コンテンツアップロード開始位置通知
     */
    @Override
    protected void sendOneContentsUploadStartMessage(String clientId) {
        // ProcessOne 内部コンテンツ同期開始のお知らせ
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, exParams);
    }

    /**
     * 内部コンテンツアップロードスキップ位置通知
     */
    @Override
    protected void sendOneContentsUploadSkippedMessage(String clientId) {
        // ProcessOne 内部コンテンツ同期スキップのお知らせ
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        // Unlike the start message, this one adds no action key.
        sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, exParams);
    }

    /**
     * 内部コンテンツアップロード終了位置通知
     */
    @Override
    protected void sendOneContentsUploadEndMessage(String clientId) {
        // ProcessOne 内部コンテンツ同期終了のお知らせ
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams);
    }

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy()
    {
        return _proxy;
    }
}
