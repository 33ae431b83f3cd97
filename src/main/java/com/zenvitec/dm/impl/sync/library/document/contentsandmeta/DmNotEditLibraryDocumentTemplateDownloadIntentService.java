package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNotEditLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Service run for a document template that is unedited on the client and absent from the server;
 * every notification reports the "delete" action except the edited-data upload ones, which report
 * "upload".
 */
public class DmNotEditLibraryDocumentTemplateDownloadIntentService
		extends DmNotEditLibraryContentsAndMetaUploadIntentService {

	/**
	 * One proxy per service instance, handed to the base class through getContentsProxy.
	 */
	DmSyncClientDocumentTemplateContentsAndMetaProxy _proxy =
			new DmSyncClientDocumentTemplateContentsAndMetaProxy();

	/**
	 * do the notification necessary on start delete processing for not edit on client
	 */
	@Override
	protected void sendNotEditContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}
	
	/**
	 * do the notification necessary on skipped delete processing for not edit on client
	 */
	@Override
	protected void sendNotEditContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
	}
	
	/**
	 * do the notification necessary on end delete processing for not edit on client
	 */
	@Override
	protected void sendNotEditContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}

	/**
	 * do the notification necessary on already removed delete processing for not edit on client
	 */
	@Override
	protected void sendNotEditContentUploadRemovedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "delete");
		// An already removed entry is reported with the same end event as a finished delete, so
		// listeners see no separate removed event.
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}

	/**
	 * do the notification necessary on start upload processing for edit data on client
	 */
	@Override
	protected void sendOneContentUploadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		// Start, skipped and end notifications share the entity id key, so listeners can pair them
		// per template.
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}

	/**
	 * do the notification necessary on skip upload processing for edit data on client
	 */
	@Override
	protected void sendOneContentUploadSkippedMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
	}

	/**
	 * do the notification necessary on end upload processing for edit data on client
	 */
	@Override
	protected void sendOneContentUploadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "upload");
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}

	/**
	 * gets the proxy object
	 * @return proxy object
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
