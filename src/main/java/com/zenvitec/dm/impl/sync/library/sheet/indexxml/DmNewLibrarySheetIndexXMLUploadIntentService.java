/*
 * New-upload service for sheet templates. It fills in the base new-upload service's start, skipped
 * and end broadcasts and supplies the sheet index-XML proxy. Each broadcast is a "ProcessOne"
 * message whose extras carry the document id as "entityId" and the action "upload".
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNewLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * シートテンプレートの新規のアップロード。
 */
public class DmNewLibrarySheetIndexXMLUploadIntentService extends DmNewLibraryIndexXMLUploadIntentService {

//#pragma mark - Member Variables
	
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();
		
//#pragma mark - Override methods
	@Override
	protected void sendOneContentUploadStartMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, exParams);
	}
		
	@Override
	protected void sendOneContentUploadSkippedMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "upload");
		// Unlike the contents-and-meta upload service, the skipped and end messages here also
		// carry the action.
		sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, exParams);
	}
	
	@Override
	protected void sendOneContentUploadEndMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, exParams);
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// One proxy per service instance, created with the service and returned on every call.
		return _proxy;
	}
}
