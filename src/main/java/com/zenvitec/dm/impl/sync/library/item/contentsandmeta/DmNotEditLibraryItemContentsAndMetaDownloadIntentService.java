/*
 * Library item service built on the not-edit contents upload base class with an item proxy,
 * overriding two groups of progress hooks. The not-edit hooks broadcast with action "delete" and
 * the one-content hooks broadcast with action "upload". All of them use the "ProcessOne" channel
 * and include the entity id.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNotEditLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmNotEditLibraryItemContentsAndMetaDownloadIntentService extends DmNotEditLibraryContentsAndMetaUploadIntentService {
	/**
	 * Proxy returned by getContentsProxy for the base class's client-side work.
	 */
	DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();

	/**
	 * The not-edit start and skipped hooks use the start and skipped events; the end and removed
	 * hooks below both send "onelibraryItemSyncEnd" with action "delete", so a listener cannot
	 * tell a removal from a normal end.
	 */
	@Override
	protected void sendNotEditContentUploadStartMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}
	
	@Override
	protected void sendNotEditContentUploadSkippedMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}
	
	@Override
	protected void sendNotEditContentUploadEndMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}
	
	@Override
	protected void sendNotEditContentUploadRemovedMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}
	/**
	 * The one-content hooks send the same three event names as the not-edit hooks but with action
	 * "upload", which is what keeps the two flows apart for listeners.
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
