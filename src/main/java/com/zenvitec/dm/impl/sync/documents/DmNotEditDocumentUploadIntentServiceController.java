/*
 * Queues one not-edit service per local document that is in the no-edit list but has no matching
 * resource on the server. initIntentServices initializes a cabinet access helper and loads the
 * dead properties of every resource under the user's home URL. It then removes from the proxy's
 * no-edit list each client id that maps to one of those resources. The remaining ids each get a
 * DmNotEditDocumentUploadIntentService keyed by client id, with the user info bean in its own map.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc DmNotEditDocumentUploadIntentServiceController
 */
public class DmNotEditDocumentUploadIntentServiceController extends DmIntentServiceController {

	// singleton
	private static DmNotEditDocumentUploadIntentServiceController _instance = null;
	
	private DmNotEditDocumentUploadIntentServiceController() {
	}
	
	public static DmNotEditDocumentUploadIntentServiceController getInstance() {
		if ( _instance == null ) {
			_instance = new DmNotEditDocumentUploadIntentServiceController();
		}
		return _instance;
	}
	// end: singleton

	@SuppressWarnings("unchecked")
	@Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {

    	// init AccessUtil
    	DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
    	util.init(userInfo);

    	// get serverData
    	String userHomeUrl = util.getUserHomeUrl();
    	HashMap<String, HashMap<String, String>> serverProps = 
    			util.getServerResourceDeadProperties(userHomeUrl);

    	DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
		ArrayList<String> documentList = proxy.getNoEditList();

		// サーバ上に存在するドキュメントはリストから除外する。
		// 以下の条件に当てはまるdead propertiesはノートブックではないため、対象外とする。
		// 1. URLの最後の文字列が / で終わるIDはフォルダ
		// 2. 一時IDのリソース
		{
			Iterator<String> i = serverProps.keySet().iterator();
			while(i.hasNext()) {
				String resourceId = i.next();
				if(resourceId.endsWith("/") == true) continue;
				if(util.isTemporaryServerId(resourceId) == true) continue;
				// The server id is the resource key with the server URL prefix cut off, so for a
				// server URL S and a key S + "/docs/a" the server id is "/docs/a".
				String serverId = resourceId.substring(util.getServerUrl().length());		

				String clientId = proxy.getClientIdFromServerId(serverId);
				// A resource with no local counterpart has nothing to remove from the list.
				if(clientId == null) continue;
				if(documentList.contains(clientId) == true) {
					// Removing the id means no not-edit service is queued for a document that
					// still exists on the server.
					documentList.remove(clientId);
				}
			}
		}

    	// Only ids with no matching server resource remain here, and each becomes its own service
    	// key.
    	for ( String obj : documentList ) {
    		// pack extParam
    		ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
    		extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
    		
    		// serviceKey
            String serviceKey = obj;
            Class<? extends DmIntentService> serviceClass = DmNotEditDocumentUploadIntentService.class;
			this.pushService(serviceKey, serviceClass, extra);
		}
    }	
}
