/*
 * Finds library items that the client lists as not edited and whose server resource no longer
 * appears in the user's home listing, and queues one
 * DmNotEditLibraryItemContentsAndMetaDownloadIntentService for each. Server keys are mapped to
 * client ids through the proxy, matching ids are removed from the list, and whatever remains is
 * pushed.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController extends
		DmIntentServiceController {

	/**
	 * Lazily created single instance behind a private constructor.
	 */
	private static DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController _instance;
	private DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController(){
		
	};
	public static DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController getInstance(){
		if( _instance == null ){
			_instance = new DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController();
		}
		return _instance;
	}

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils digitalCabinetAccess;
		digitalCabinetAccess = new DmDigitalCabinetAccessUtils();
		digitalCabinetAccess.init(userInfo);
		// Server listing of the user's home collection, keyed by resource URL.
		HashMap<String, HashMap<String, String>> serverProps = digitalCabinetAccess.getServerResourceDeadProperties( digitalCabinetAccess.<String>getUserHomeUrl() );
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> documentList = proxy.getNoEditList();
		// Folders and temporary ids never remove anything from the list, so the items they map to
		// stay queued.
		for( String resourceId : serverProps.keySet() ){
			if( ! resourceId.endsWith("/") && digitalCabinetAccess.isTemporaryServerId(resourceId) == false ){
				// Strips the server base URL by its length, so each key must start with
				// getServerUrl(); for base "S/" (length 2) and key "S/item1", substring(2) gives
				// the server id "item1".
				String serverId = resourceId.substring( digitalCabinetAccess.getServerUrl().length() );
				String clientId = proxy.getClientIdFromServerId(serverId);
				if( clientId != null &&  documentList.contains(clientId) ){
					documentList.remove(clientId);
				}
			}
		}
		// Each item left in the list is pushed by client id with only the user info attached.
		for( String clientId : documentList ){
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			this.pushService(clientId, DmNotEditLibraryItemContentsAndMetaDownloadIntentService.class, extra);
		}
	}
}
