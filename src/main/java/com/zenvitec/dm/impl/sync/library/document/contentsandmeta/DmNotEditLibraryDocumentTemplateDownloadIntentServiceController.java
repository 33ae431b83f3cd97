/*
 * Builds the list of not-edit delete services for document templates. It takes the template ids
 * the client proxy reports as not edited and drops every one whose server id matches a file under
 * the user's home on the server. It then pushes one
 * DmNotEditLibraryDocumentTemplateDownloadIntentService for each remaining client id, with the
 * user info as an extra. The single controller is reached through getInstance.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DmNotEditLibraryDocumentTemplateDownloadIntentServiceController extends DmIntentServiceController {

	/**
	 * Singleton instance.
	 */
	private static DmNotEditLibraryDocumentTemplateDownloadIntentServiceController _instance = null;

	/**
	 * Constructor.
	 */
	private DmNotEditLibraryDocumentTemplateDownloadIntentServiceController() {
	}
	
	/**
	 * Gets the instance of singleton class.
	 */
	public static DmNotEditLibraryDocumentTemplateDownloadIntentServiceController getInstance() {
		if(_instance == null) {
			_instance = new DmNotEditLibraryDocumentTemplateDownloadIntentServiceController();
		}
		return _instance;
	}
	

	/**
	 * push a service for each not edited document template that is not on the server
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);
		HashMap<String, HashMap<String,String>> serverProps =
				util.getServerResourceDeadProperties(util.getUserHomeUrl());

		DmSyncClientDocumentTemplateContentsAndMetaProxy proxy =
				new DmSyncClientDocumentTemplateContentsAndMetaProxy();
		
		ArrayList<String> documentList = proxy.getNoEditList();
		Iterator<String> iterator = serverProps.keySet().iterator();
		while(iterator.hasNext()) {
			String resourceId = iterator.next();
			// Folder entries (ending in "/") and temporary server ids are not matched against
			// client templates, so they never keep a client entry out of the delete list.
			if(resourceId.endsWith("/") ||
				util.isTemporaryServerId(resourceId)) {
				continue;
			}
			// Strips the server URL prefix to get the server id; for example, a key made of the
			// server URL followed by "lib/t1" gives "lib/t1".
			String serverId = resourceId.substring(util.getServerUrl().length());
			String clientId = proxy.getClientIdFromServerId(serverId);
			if(clientId != null && documentList.contains(clientId)) {
				documentList.remove(clientId);
			}
		}
		
		// Whatever is left in documentList at this point has no matching server file.
		iterator = documentList.iterator();
		while(iterator.hasNext()) {
			String clientId = iterator.next();
			// A new map is built for each service, so pushed services never share one extras map.
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			pushService(clientId, DmNotEditLibraryDocumentTemplateDownloadIntentService.class, extra);
		}
	}

}
