/*
 * Queues one DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentService for each document template
 * the client proxy reports as updated, and passes only the user info to each job.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentServiceController extends
		DmIntentServiceController {

	/**
	 * Lazily created single instance, reachable only through getInstance because the constructor
	 * is private.
	 */
	private static DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentServiceController _instance;
	private DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentServiceController(){
		
	};
	public static DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentServiceController getInstance(){
		if( _instance == null ){
			_instance = new DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentServiceController();
		}
		return _instance;
	}
	/**
	 * A null or empty update list queues nothing; otherwise each client document id is used as the
	 * key of its pushed job, and the user info goes in under the framework's userInfoBean key.
	 */
	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils digitalCabinetAccess = new DmDigitalCabinetAccessUtils();
		digitalCabinetAccess.init(userInfo);
		DmSyncClientDocumentTemplateIndexXMLProxy proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();
		ArrayList<String> documentList = proxy.getUpdateSyncList();
		if( documentList != null && documentList.size() > 0 ){
			for( String documentId : documentList ){
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				this.pushService(documentId, DmUpdateLibraryDocumentTemplateIndexXMLUploadIntentService.class, extra);
			}
		}
	}
}
