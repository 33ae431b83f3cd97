/*
 * Queues one new-upload service for each sheet template on the client's new-sync list, each
 * carrying the user info in its extras. The single instance is created eagerly when the class
 * loads, so getInstance needs no null check and always returns the same object.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * シートテンプレートの新規のアップロード処理。
 * クライアントデータから、新規でアップロードが必要なものを抽出し、アップロード処理を委譲する。
 */
public class DmNewLibrarySheetIndexXMLUploadIntentServiceController extends DmIntentServiceController {

//#pragma mark - Singleton Class
	private static DmNewLibrarySheetIndexXMLUploadIntentServiceController _instance = new DmNewLibrarySheetIndexXMLUploadIntentServiceController();

	private DmNewLibrarySheetIndexXMLUploadIntentServiceController() { }

	public static DmNewLibrarySheetIndexXMLUploadIntentServiceController getInstance() {
		return _instance;
	}

//#pragma mark - Override methods
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);
		DmSyncClientSheetIndexXMLProxy proxy = new DmSyncClientSheetIndexXMLProxy();

		// A null or empty list queues nothing.
		ArrayList<String> documentList = proxy.getNewSyncList();
		if (documentList != null && documentList.size() > 0){
			for (String documentId : documentList) {
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				// Each service is keyed by the client document id, and no server listing is
				// consulted first. This differs from the not-edited controller, which filters
				// against the server.
				pushService(documentId, DmNewLibrarySheetIndexXMLUploadIntentService.class, extra);
			}
		}
	}
}
