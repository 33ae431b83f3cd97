/*
 * Downloads a server document to the client through the shared server-download flow by supplying
 * document-specific hooks. Every client id is a sync target, start and end are broadcast as
 * ProcessOne events with action download, and the document proxy built in the constructor backs
 * getContentsProxy.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.impl.sync.common.DmServerContentsDownloadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.Serializable;
import java.util.HashMap;

/**
 * @desc DmServerDocumentDownloadIntentService
 */
public class DmServerDocumentDownloadIntentService extends DmServerContentsDownloadIntentService {

	private DmSyncClientDocumentsProxy _proxy;
	
	public DmServerDocumentDownloadIntentService() {
		_proxy = new DmSyncClientDocumentsProxy();
	}

	@Override
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

	@Override
	protected void sendServerContentDownloadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "download");
		sendBroadcast("ProcessOne", "onenoteSyncStart", null, exParams);
	}
	@Override
	protected void sendServerContentDownloadSkippedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		// The skipped event carries only entityId, with no action key.
		sendBroadcast("ProcessOne", "onenoteSyncSkipped", null, exParams);
	}

	@Override
	protected void sendServerContentDownloadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "download");
		sendBroadcast("ProcessOne", "onenoteSyncEnd", null, exParams);
	}

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
    	return _proxy;
    }

}
