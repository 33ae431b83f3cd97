/*
 * Queues one delete-upload service per local document that is waiting for a delete sync. The
 * single controller is created on the first getInstance call. initIntentServices first initializes
 * a cabinet access helper with the user info, then asks a fresh document proxy for the delete
 * list. It pushes DmDeleteDocumentUploadIntentService under each client id and passes the user
 * info bean in a new map for each.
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
 * @desc DmDeleteDocumentUploadIntentServiceController
 */
public class DmDeleteDocumentUploadIntentServiceController extends DmIntentServiceController {

	// singleton
	private static DmDeleteDocumentUploadIntentServiceController _instance = null;
	
	private DmDeleteDocumentUploadIntentServiceController() {
	}
	
	public static DmDeleteDocumentUploadIntentServiceController getInstance() {
		if ( _instance == null ) {
			_instance = new DmDeleteDocumentUploadIntentServiceController();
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
    	
		ArrayList<String> documentList = proxy.getDeleteSyncList();
		// A null or empty list returns before any service is pushed.
		if ( documentList == null || documentList.size() <= 0 ) return;
		
    	for ( String obj : documentList ) {
    		// pack extParam
    		ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
    		extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
    		
    		// serviceKey
            String serviceKey = obj;
            Class<? extends DmIntentService> serviceClass = DmDeleteDocumentUploadIntentService.class;
			// The client id is the service key, so each pending document gets its own service.
			this.pushService(serviceKey, serviceClass, extra);
		}
    }
	
}
