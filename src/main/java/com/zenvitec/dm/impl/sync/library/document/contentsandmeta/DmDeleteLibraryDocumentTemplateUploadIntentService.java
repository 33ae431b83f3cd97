/*
 * Delete-upload service for library document templates. On a conflict it downloads the server
 * copy, then marks the entry's delete sync as ended and broadcasts an item-removed message,
 * returning the download's status. The start, skipped and end notifications are ProcessOne
 * broadcasts carrying the entity ID and a deleteUpload action under template-specific event names.
 * All proxy access goes through one template contents-and-meta proxy held per service instance.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmDeleteLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmDeleteLibraryDocumentTemplateUploadIntentService extends
		DmDeleteLibraryContentsAndMetaUploadIntentService {

	/**
	 * Created with each service instance and returned by getContentsProxy, so the base class works
	 * on the template-specific proxy.
	 */
	DmSyncClientDocumentTemplateContentsAndMetaProxy _proxy = new DmSyncClientDocumentTemplateContentsAndMetaProxy();

	@Override
	protected StatusCode onConflict(String clientId, double clientLastupdate,
			String resourceId, double serverLastupdate) {
		
		StatusCode statusCode = downloadUpdate(clientId, resourceId);

		IDmSyncClientContentsCproxy proxy =  getContentsProxy();
		// Runs even if downloadUpdate failed; only the returned status tells the caller how the
		// download went.
		proxy.setEndToDeleteSyncStatus(clientId);
		sendEndSyncEntityRemoved(clientId);

		return statusCode;

	}

	@Override
    protected void sendDeleteContentUploadStartMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "deleteUpload");
        sendBroadcast("ProcessOne",
        		"onelibraryTemplateSyncStart",
                null, exParams);
    }

    @Override
    protected void sendDeleteContentUploadSkippedMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "deleteUpload");
        sendBroadcast("ProcessOne",
        		"onelibraryTemplateSyncSkipped",
                null, exParams);
    }

    @Override
    protected void sendDeleteContentUploadEndMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "deleteUpload");
        sendBroadcast("ProcessOne",
        		"onelibraryTemplateSyncEnd",
                null, exParams);
    }

    /**
     * Uses a delete action with the generic item end event, unlike the deleteUpload template
     * events above.
     */
    public void sendEndSyncEntityRemoved(String entityId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", entityId);
        exParams.put("action", "delete");
        sendBroadcast("ProcessOne",
        		"onelibraryItemSyncEnd",
                null, exParams);
    }


	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
