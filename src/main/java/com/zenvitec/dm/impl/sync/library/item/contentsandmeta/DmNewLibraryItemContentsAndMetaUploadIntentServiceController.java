/*
 * Queues one DmNewLibraryItemContentsAndMetaUploadIntentService for each library item id that the
 * client proxy lists as new, and passes the user info to each job.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmNewLibraryItemContentsAndMetaUploadIntentServiceController extends
		DmIntentServiceController {

	/**
	 * Lazily created single instance; only getInstance can create it.
	 */
	private static DmNewLibraryItemContentsAndMetaUploadIntentServiceController _instance;
	private DmNewLibraryItemContentsAndMetaUploadIntentServiceController(){
		
	};
	public static DmNewLibraryItemContentsAndMetaUploadIntentServiceController getInstance(){
		if( _instance == null ){
			_instance = new DmNewLibraryItemContentsAndMetaUploadIntentServiceController();
		}
		return _instance;
	}
	/**
	 * Nothing is pushed when the new list is null or empty; otherwise each item id becomes its
	 * job's key and carries the user info under the userInfoBean key.
	 */
	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils digitalCabinetAccess = new DmDigitalCabinetAccessUtils();
		digitalCabinetAccess.init(userInfo);
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> documentList = proxy.getNewSyncList();
		if( documentList != null && documentList.size() > 0 ){
			for( String documentId : documentList ){
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				this.pushService(documentId, DmNewLibraryItemContentsAndMetaUploadIntentService.class, extra);
			}
		}
	}
}
