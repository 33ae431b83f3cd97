/*
 * Handles local documents in the no-edit state through the shared not-edit upload flow and reports
 * each step as a ProcessOne broadcast. Not-edit start, end and removed events carry action delete,
 * while the one-content upload events carry action upload, so receivers tell the two paths apart
 * by that key. Every client id is accepted as a target, and the document proxy created in the
 * constructor backs getContentsProxy.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.impl.sync.common.DmNotEditContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;

/**
 * @desc DmNotEditDocumentUploadIntentService
 */
public class DmNotEditDocumentUploadIntentService extends DmNotEditContentsUploadIntentService {

	private DmSyncClientDocumentsProxy _proxy;
	
	public DmNotEditDocumentUploadIntentService() {
		_proxy = new DmSyncClientDocumentsProxy();
	}

	@Override
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

	@Override
	protected void sendNotEditContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onenoteSyncStart", null, exParams);
	}
	@Override
	protected void sendNotEditContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		// This skipped event carries only entityId, without an action key.
		sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, exParams);
	}


	@Override
	protected void sendNotEditContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onenoteSyncEnd", null, exParams);
	}

	@Override
    protected void sendNotEditContentUploadRemovedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		// Removal is sent as the same onenoteSyncEnd event with action delete that the end message
		// uses.
		sendBroadcast("ProcessOne", "onenoteSyncEnd", null, exParams);
	}
	
	@Override
	protected void sendOneContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onenoteSyncStart", null, exParams);
	}
	@Override
	protected void sendOneContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, exParams);
	}

	@Override
	protected void sendOneContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onenoteSyncEnd", null, exParams);
	}

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }

}
