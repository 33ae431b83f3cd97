/*
 * Uploads a locally created document by supplying the shared new-upload flow with its hooks. Every
 * client id is a sync target, progress goes out as ProcessOne broadcasts tagged with action
 * upload, and a document proxy backs getContentsProxy. On a conflict, onConflict copies the local
 * document to a new client id, overwrites the original with the server version, then uploads the
 * copy as a new document, so both versions survive. The copy and the download run together in one
 * executeTrans call, and the copy's upload happens afterwards, outside it.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.common.DmNewContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * @desc DmNewDocumentUploadIntentService
 */
public class DmNewDocumentUploadIntentService extends DmNewContentsUploadIntentService {

	private DmSyncClientDocumentsProxy _proxy;
	
	public DmNewDocumentUploadIntentService() {
		_proxy = new DmSyncClientDocumentsProxy();
	}

	@Override
	protected boolean isSyncTargetClient(String clientId) {
		return true;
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
	protected StatusCode onConflict(String clientId, double dClientLastupdate, final String strServerId, double dServerLastupdate) {
		final DmSyncClientDocumentsProxy p = _proxy;
		final String _clientId = clientId;
		
		// duplicate document and re-upload duplicated document
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
				// duplicatedClientId
				String duplicatedClientId = p.duplicateConflictedDocument(_clientId);
				// A null id means the copy failed; throwing makes executeTrans fail and the method
				// return FailSkipNext.
				if(duplicatedClientId == null) {
					CmLog.error("Unable to duplcate client document");
					throw new CmException();
				}

				// download resource as trunk
				StatusCode statusCode = 
					DmNewDocumentUploadIntentService.this.downloadUpdate(_clientId, strServerId);
				// The original client id now holds the server version; if that download failed,
				// the copy is deleted before throwing so no stray copy is left.
				if(statusCode != StatusCode.Success) {
					// rollback duplicated document
					p.deleteDuplicatedDocument(duplicatedClientId);
					throw new CmException();
				}

				return duplicatedClientId;
			}    	};

		// execute Callable
		String dupcliatedClientId = null;
		StatusCode statusCode = StatusCode.Success;
		try {
			// Any exception from the Callable, including both CmException throws, lands in the
			// catch below and becomes FailSkipNext.
			dupcliatedClientId = p.executeTrans(callable);
		}
		catch(Exception e) {
			statusCode = StatusCode.FailSkipNext;
		}
		if(statusCode != StatusCode.Success) {
			CmLog.warn("failed server's trunk Resource download. skip next...");
			return statusCode;
		}
		
    	// re-upload duplicated document
    	reserveServerIdAndDefaultLastSyncedRevision(dupcliatedClientId);
    	// The copy first gets a reserved server id and a default last synced revision, and those
    	// values supply the resource id and revision passed to uploadNew.
    	String dupResourceId = getResourceIdFromClientId(dupcliatedClientId);
    	String dupLastSyncedRevision = p.getLastSyncedRevisionFromClient(dupcliatedClientId);
    	statusCode = uploadNew(dupcliatedClientId, dupResourceId, dupLastSyncedRevision);
    	// A failed upload keeps the copy for a later sync, while the original keeps the downloaded
    	// server version.
    	if(statusCode != StatusCode.Success) {
			// keep duplicated document; it holds the local changes
			CmLog.warn("failed duplicated document upload. keep it for next sync...");
			return statusCode;    		
    	}

    	// completion
		p.setEndToNewSyncStatus(dupcliatedClientId);
		// Only the copy's new sync is marked ended here; this method does not change the
		// original's status after the download.
		return StatusCode.Success;}

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }

}
