/*
 * Uploads updated document template index XML by reusing the base update upload service; this
 * class supplies only the client proxy and the per-entity progress broadcasts.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmUpdateLibraryIndexXMLUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentService extends
		DmUpdateLibraryIndexXMLUploadIntentService {
	/**
	 * One proxy per service instance, handed to the base class through getContentsProxy.
	 */
	DmSyncClientDocumentTemplateIndexXMLProxy _proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();
	/**
	 * Only the start broadcast carries action "upload"; the skipped and end broadcasts carry just
	 * entityId, and all three go to the "ProcessOne" channel.
	 */
	@Override
	protected void sendOneContentsUploadStartMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		this.sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams );
	}

	@Override
	protected void sendOneContentsUploadSkippedMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		this.sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams );
	}
	
	@Override
	protected void sendOneContentsUploadEndMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		this.sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams );
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
