/*
 * Delete-upload service for sheet templates. It fills in the base delete service's start, skipped
 * and end broadcasts and supplies the sheet index-XML proxy. Every message is a "ProcessOne"
 * broadcast with the document id as "entityId" and the action "deleteUpload", which sets it apart
 * from the "upload" action of the new-upload service.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmDeleteLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * シートテンプレートの削除のアップロード。
 */
public class DmDeleteLibrarySheetIndexXMLUploadIntentService extends DmDeleteLibraryIndexXMLUploadIntentService {

//#pragma mark - Member Variables
	
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();
		
//#pragma mark - Override methods
	@Override
	protected void sendDeleteContentUploadStartMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "deleteUpload");
		// The event names are the same ones the upload services use; only the action value
		// differs.
		sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, exParams);
	}
	
	@Override
	protected void sendDeleteContentUploadSkippedMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "deleteUpload");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, exParams);
	}
	
	@Override
	protected void sendDeleteContentUploadEndMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "deleteUpload");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, exParams);
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// One proxy per service instance, created with the service and returned on every call.
		return _proxy;
	}
}
