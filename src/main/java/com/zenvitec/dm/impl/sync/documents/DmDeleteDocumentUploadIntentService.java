/*
 * Uploads the deletion of a local document by plugging document-specific hooks into the shared
 * delete-upload flow. Every client id is a sync target, progress is broadcast as ProcessOne events
 * tagged with action deleteUpload, and the document proxy created in the constructor backs
 * getContentsProxy. When the server copy has changed, onConflict keeps it by downloading it under
 * a fresh client id. It then disconnects the local document from the server and closes its delete
 * sync.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.impl.sync.common.DmDeleteContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * @desc DmDeleteDocumentUploadIntentService
 */
public class DmDeleteDocumentUploadIntentService extends DmDeleteContentsUploadIntentService {

	private DmSyncClientDocumentsProxy _proxy;
	
	public DmDeleteDocumentUploadIntentService() {
		_proxy = new DmSyncClientDocumentsProxy();
	}

	@Override
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

	@Override
	protected void sendDeleteContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "deleteUpload");
		sendBroadcast("ProcessOne", "onenoteSyncStart", null, exParams);
	}
	@Override
	protected void sendDeleteContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "deleteUpload");
		sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, exParams);
	}


	@Override
	protected void sendDeleteContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "deleteUpload");
		sendBroadcast("ProcessOne", "onenoteSyncEnd", null, exParams);
	}

	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate, final String resourceId, double serverLastupdate) {
		final IDmSyncClientContentsCproxy proxy = this.getContentsProxy();

		// copy action
		String dupClientId = proxy.generateClientId();
		// The server copy is downloaded into a new client id first, so if this fails the original
		// document is untouched and the download status is returned as is.
		StatusCode statusCode = this.downloadNew(dupClientId, resourceId);
		if (statusCode == StatusCode.Success) {
			// disconnect client document from server
			Callable<StatusCode> func = new Callable<StatusCode>() {
				@Override
				public StatusCode call() throws Exception {
					// Disconnecting runs inside executeTrans; a false result or any exception
					// becomes FailSkipNext, and the delete sync status is then left open.
					boolean bRet = proxy.disconnectFromServer(clientId);	
					if (bRet == false) return StatusCode.FailSkipNext;
					return StatusCode.Success;
				}			
			};
			StatusCode code = StatusCode.Success;
			try {
				code = proxy.executeTrans(func);
				if (code != StatusCode.Success) return code;
			} 
			catch (Exception e) {
				code = StatusCode.FailSkipNext;
			}
			if (code != StatusCode.Success) return code;
			
			// end action
			proxy.setEndToDeleteSyncStatus(clientId);
			// Reached only after both the download and the disconnect succeed, right after the
			// delete sync status for clientId is marked ended.
			this.sendDeleteContentUploadEndMessage(clientId);
		}
		// statusCode is still the download result, so this returns Success when the whole path
		// succeeded and the download's failure code otherwise.
		return statusCode;
	}

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }

}
