/*
 * Upload service for newly created library items. The base new-contents upload logic runs against
 * an item contents-and-meta proxy, and each progress hook broadcasts on "ProcessOne" with the
 * entity id and action "upload".
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNewLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmNewLibraryItemContentsAndMetaUploadIntentService extends
		DmNewLibraryContentsAndMetaUploadIntentService {
	/**
	 * Private per-instance proxy, exposed to the base class only through getContentsProxy.
	 */
	private DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();

	/**
	 * The start, skipped and end events differ only in their event name; all three carry action
	 * "upload", so listeners match them by entityId.
	 */
	@Override
	protected void sendOneContentUploadStartMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}

	@Override
	protected void sendOneContentUploadSkippedMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}

	@Override
	protected void sendOneContentUploadEndMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}


}
