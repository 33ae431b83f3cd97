/*
 * Download service for sheet-template index.xml files. It fills in the base download service's
 * start, skipped and end broadcasts and supplies the sheet index-XML proxy. Each broadcast is a
 * "ProcessOne" message with the document id as "entityId".
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmServerLibraryIndexXMLDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * シートテンプレートのダウンロード
 * シートテンプレートのindex.xmlファイルをダウンロードする。
 */
public class DmServerLibrarySheetIndexXMLDownloadIntentService extends DmServerLibraryIndexXMLDownloadIntentService {
	
//#pragma mark - Member Variables
	DmSyncClientSheetIndexXMLProxy _proxy = new DmSyncClientSheetIndexXMLProxy();

//#pragma mark - Override methods
	
	@Override
	protected void sendServerContentDownloadStartMessage(String documentId)
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		// Only the start message carries the action "download"; the skipped and end messages send
		// just the entity id.
		exParams.put("action", "download");
		sendBroadcast("ProcessOne", "onelibrarySheetSyncStart", null, exParams);
	}
	
	@Override
	protected void sendServerContentDownloadSkippedMessage(String documentId) 
	{
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", documentId);
		sendBroadcast("ProcessOne", "onelibrarySheetSyncSkipped", null, exParams);
	}
	
	@Override
	protected void sendServerContentDownloadEndMessage(String documentId) 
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
