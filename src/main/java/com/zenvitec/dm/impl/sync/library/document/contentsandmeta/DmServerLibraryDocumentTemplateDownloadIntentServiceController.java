/*
 * Pushes download services for document templates that are new or changed on the server. It reads
 * dead properties for every resource under the user's home URL and compares each with the client's
 * dead properties, looked up by server id. For each template that needs it, a
 * DmServerLibraryDocumentTemplateDownloadIntentService is pushed, keyed by the full server URL,
 * with the server properties and user info as extras. Folders are ignored, and temporary ids are
 * either deleted from the server or skipped.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DmServerLibraryDocumentTemplateDownloadIntentServiceController
		extends DmIntentServiceController {

	/**
	 * Singleton instance.
	 */
	private static DmServerLibraryDocumentTemplateDownloadIntentServiceController _instance = null;
	
	/**
	 * Constructor 
	 */
	private DmServerLibraryDocumentTemplateDownloadIntentServiceController() {
	}

	/**
	 * Gets the instance of singleton class.
	 */
	public static DmServerLibraryDocumentTemplateDownloadIntentServiceController getInstance() {
		if(_instance == null) {
			_instance = new DmServerLibraryDocumentTemplateDownloadIntentServiceController();
		}
		return _instance;
	}

	/**
	 * push a download service for each server document template not yet synced to the client
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);
		HashMap<String, HashMap<String,String>> serverProps =
				util.getServerResourceDeadProperties(util.getUserHomeUrl());

		DmSyncClientDocumentTemplateContentsAndMetaProxy proxy = new DmSyncClientDocumentTemplateContentsAndMetaProxy();
		HashMap<String, HashMap<String,Object>> clientProps =
				proxy.getAllClientDeadPropertiesDictWityServerIdKey();
		
		Iterator<String> iterator = serverProps.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			if(key.endsWith("/")) {
				continue;
			} else if(util.isTemporaryServerId(key)) {
				// Temporary ids that also pass the check with true are removed from the server;
				// the rest are left there and only logged.
				if(util.isTemporaryServerId(key, true)) {
					// delete
					CmLog.warn("%s is temporary Id delete.", key);
					// Only the last path segment is kept and appended to the home URL, so for
					// "a/b/tmp1" the delete targets the home URL plus "tmp1"; a key without "/" is
					// used whole.
					String lastPath = key;
					int pos = lastPath.lastIndexOf("/");
					if(pos >= 0) {
						lastPath = key.substring(pos + 1);
					}
					util.deleteFromServer(util.getUserHomeUrl() + lastPath);
				} else {
					// skip
					CmLog.warn("%s is temporary Id skipped.", key);
				}
				continue;
			}
			
			HashMap<String, String> serverDeadProps = serverProps.get(key);
			String serverId = serverDeadProps.get("serverId");
			String serverUrl = util.getServerUrl() + serverId;
			
			HashMap<String,Object> clientDeadProps = null;
			if(clientProps.containsKey(serverId)) {
				clientDeadProps = clientProps.get(serverId);
			}
			// A template missing on the client, with no client revision, or with a client revision
			// different from the server's is downloaded; only an equal, non-null revision skips
			// it.
			if(clientDeadProps != null) {
				String lastSyncedRevision = (String)clientDeadProps.get("lastSyncedRevision");
				String serverLastSyncedRevision = serverDeadProps.get("lastSyncedRevision");

				if(lastSyncedRevision != null && lastSyncedRevision.equals(serverLastSyncedRevision)) {
					continue;
				}
			}
			
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.deadProperties", serverDeadProps);
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			pushService(serverUrl, DmServerLibraryDocumentTemplateDownloadIntentService.class, extra);
		}
	}
}
