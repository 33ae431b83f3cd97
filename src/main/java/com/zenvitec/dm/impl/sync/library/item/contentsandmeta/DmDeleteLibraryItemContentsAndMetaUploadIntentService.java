/*
 * Delete-upload service for library items, extending the base delete upload service with the item
 * proxy, a conflict handler and progress broadcasts tagged with action "deleteUpload". On a
 * conflict it pulls the server's copy, marks the client delete sync as ended and broadcasts a sync
 * end with action "delete".
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmDeleteLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmDeleteLibraryItemContentsAndMetaUploadIntentService extends DmDeleteLibraryContentsAndMetaUploadIntentService{

	/**
	 * Item contents-and-meta proxy owned by this service and handed to the base class through
	 * getContentsProxy.
	 */
	DmSyncClientItemContentsAndMetaProxy _proxy = new DmSyncClientItemContentsAndMetaProxy();
	/**
	 * Returns the status from downloadUpdate; the delete-sync status is ended and the removal
	 * broadcast is sent whatever that status is.
	 */
	@Override
	protected DmIntentService.StatusCode onConflict(String clientId, double clientLastupdate, String resourceId, double serverLastupdate){
		DmIntentService.StatusCode statusCode;
		
		//サーバーアイテムコンテンツ繰り込み
		statusCode = downloadUpdate(clientId, resourceId);
		
		IDmSyncClientContentsCproxy proxy = this.getContentsProxy();
		proxy.setEndToDeleteSyncStatus(clientId);

		sendEndSyncEntityRemoved(clientId);
		return statusCode;
	}
	
	@Override
	protected void sendDeleteContentUploadStartMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "deleteUpload");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncStart", null, exParams );
	}
	
	@Override
	protected void sendDeleteContentUploadSkippedMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "deleteUpload");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncSkipped", null, exParams );
	}
	
	@Override
	protected void sendDeleteContentUploadEndMessage(String clientId) {
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "deleteUpload");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}	
	/**
	 * Public, and sends the same "onelibraryItemSyncEnd" event as
	 * sendDeleteContentUploadEndMessage; listeners can tell the two apart only by action "delete"
	 * versus "deleteUpload".
	 */
	public void sendEndSyncEntityRemoved(String clientId ){
		HashMap<String,Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		this.sendBroadcast("ProcessOne", "onelibraryItemSyncEnd", null, exParams );
	}

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
