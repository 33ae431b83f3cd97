/*
 * Queues one DmDeleteLibraryItemContentsAndMetaUploadIntentService for each library item id that
 * the client proxy lists as pending deletion, and each job carries the user info.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController extends
		DmIntentServiceController {

	/**
	 * Lazily created single instance; the private constructor leaves getInstance as the only entry
	 * point.
	 */
	private static DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController _instance;
	private DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController(){
		
	};
	public static DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController getInstance(){
		if( _instance == null ){
			_instance = new DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController();
		}
		return _instance;
	}
	/**
	 * A null or empty delete list means no jobs; each item id is the job key passed to
	 * pushService, and every job gets only the user info under the framework's userInfoBean key.
	 */
	@Override
	public void initIntentServices( DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils digitalCabinetAccess = new DmDigitalCabinetAccessUtils();
		digitalCabinetAccess.init(userInfo);
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> documentList = proxy.getDeleteSyncList();
		if( documentList != null && documentList.size() > 0 ){
			for( String documentId : documentList ){
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				this.pushService(documentId, DmDeleteLibraryItemContentsAndMetaUploadIntentService.class, extra);
			}
		}
	}
}
