/*
 * Download service that pulls library items from the server. The base download logic runs with an
 * item contents-and-meta proxy, and these hooks report progress on "ProcessOne".
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmServerLibraryContentsAndMetaDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmServerLibraryItemContentsAndMetaDownloadIntentService extends
		DmServerLibraryContentsAndMetaDownloadIntentService {
	/**
	 * Proxy handed to the base class through getContentsProxy.
	 */
	DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();
	private String _docId = null;

	/**
	 * Only the start event carries action "download"; the skipped and end events carry just the
	 * entity id.
	 */
	@Override
	protected void sendServerContentDownloadStartMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "download");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}
	
	@Override
	protected void sendServerContentDownloadSkippedMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}
	
	@Override
	protected void sendServerContentDownloadEndMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
