/*
 * Queues one new-upload service per local document that has never been synced to the server. The
 * controller is a lazily created single instance. initIntentServices initializes a cabinet access
 * helper with the user info and reads the new sync list from a fresh document proxy. It pushes
 * DmNewDocumentUploadIntentService keyed by each client id, with the user info bean in its own
 * map.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc DmNewDocumentUploadIntentServiceController
 */
public class DmNewDocumentUploadIntentServiceController extends DmIntentServiceController {

	// singleton
	private static DmNewDocumentUploadIntentServiceController _instance = null;
	
	private DmNewDocumentUploadIntentServiceController() {
	}
	
	public static DmNewDocumentUploadIntentServiceController getInstance() {
		if ( _instance == null ) {
			_instance = new DmNewDocumentUploadIntentServiceController();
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

    	DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
		ArrayList<String> documentList = proxy.getNewSyncList();
		// Nothing is pushed when the list is null or empty.
		if ( documentList == null || documentList.size() <= 0 ) return;
		
    	for ( String obj : documentList ) {
    		// pack extParam
    		ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
    		// A new map per service keeps one service's parameters from being shared with another.
    		extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
    		
    		// serviceKey
            String serviceKey = obj;
            Class<? extends DmIntentService> serviceClass = DmNewDocumentUploadIntentService.class;
			this.pushService(serviceKey, serviceClass, extra);
		}
    }
	
}
