/*
 * Upload service for sheet-template metadata and contents. It fills in the base upload service's
 * per-document progress messages and supplies the sheet contents-and-meta proxy that the base
 * class works through. Each message is a "ProcessOne" broadcast that carries the document id as
 * "entityId".
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmUpdateLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * シートテンプレートのアップロード。
 * メタ情報及びシートテンプレートコンテンツのファイルをアップロードする。
 */

public class DmUpdateLibrarySheetContentsAndMetaUploadIntentService extends DmUpdateLibraryContentsAndMetaUploadIntentService {

//#pragma mark - Member Variables
	
	DmSyncClientSheetContentsAndMetaProxy _proxy = new DmSyncClientSheetContentsAndMetaProxy();
		
//#pragma mark - Override methods

	@Override
	protected void sendOneContentsUploadStartMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		// Only the start message carries the "upload" action; the skipped and end messages send
		// just the entity id.
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, exParams);
	}
	
	@Override
	protected void sendOneContentsUploadSkippedMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, exParams);
	}
	
	@Override
	protected void sendOneContentsUploadEndMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, exParams);
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// One proxy per service instance, created with the service and returned on every call.
		return _proxy;
	}
}
