/*
 * Service for client sheet templates marked not edited, built on the base not-edit upload service.
 * It fills in two sets of "ProcessOne" broadcasts keyed by "entityId". The not-edit start,
 * skipped, end and removed messages send the action "delete". The one-content start, skipped and
 * end messages send "upload". The sheet index-XML proxy is supplied through getContentsProxy.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmNotEditLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 未編集のシートテンプレートの同期処理。
 */
public class DmNotEditLibrarySheetIndexXMLDownloadIntentService extends DmNotEditLibraryIndexXMLUploadIntentService {

//#pragma mark - Member Variables
	
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();
	
//#pragma mark - Override methods
	@Override
	protected void sendNotEditContentUploadStartMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "delete");
		// The not-edit path uses the same event names as the upload path below, so only the action
		// value tells the two apart in the broadcast.
		sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, exParams);
	}
		
	@Override
	protected void sendNotEditContentUploadSkippedMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, exParams);
	}
		
	@Override
	protected void sendNotEditContentUploadEndMessage(String documentId) 
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, exParams);
	}
	
	@Override
	protected void sendNotEditContentUploadRemovedMessage(String documentId) 
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "delete");
		// The removed message sends the same "onelibrarySheetSyncEnd" event and action as the end
		// message. The broadcast does not distinguish a removal from a normal end.
		sendBroadcast("ProcessOne", "onelibrarySheetSyncEnd", null, exParams);
	}
	
	@Override
	protected void sendOneContentUploadStartMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		// From here on, the messages use the action "upload" with the same three event names as
		// above.
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, exParams);
	}

	@Override
	protected void sendOneContentUploadSkippedMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		exParams.put("action", "upload");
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
