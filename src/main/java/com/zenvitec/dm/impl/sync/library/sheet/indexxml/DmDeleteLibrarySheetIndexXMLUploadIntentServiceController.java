/*
 * Queues one delete-upload service for each sheet template on the client's delete list, passing
 * the user info in each service's extras. The single instance is created eagerly when the class
 * loads.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * シートテンプレートの削除のアップロード処理。
 * クライアントの削除リストから、削除のアップロード処理を委譲する。
 */
public class DmDeleteLibrarySheetIndexXMLUploadIntentServiceController extends DmIntentServiceController {

//#pragma mark - Singleton Class
	private static DmDeleteLibrarySheetIndexXMLUploadIntentServiceController _instance = new DmDeleteLibrarySheetIndexXMLUploadIntentServiceController();

	private DmDeleteLibrarySheetIndexXMLUploadIntentServiceController() { }

	public static DmDeleteLibrarySheetIndexXMLUploadIntentServiceController getInstance() {
		return _instance;
	}

//#pragma mark - Override methods
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);
		DmSyncClientSheetIndexXMLProxy proxy = new DmSyncClientSheetIndexXMLProxy();

		// A null or empty delete list queues nothing.
		ArrayList<String> documentList = proxy.getDeleteSyncList();
		if (documentList != null && documentList.size() > 0){
			for (String documentId : documentList) {
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				// The service is keyed by the client document id. Nothing from the server is read
				// here, so deletes are queued without checking whether the server still holds the
				// resource.
				pushService(documentId, DmDeleteLibrarySheetIndexXMLUploadIntentService.class, extra);
			}
		}
	}
}
