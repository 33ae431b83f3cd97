/*
 * Queues one new-upload service per document ID in the item index-XML proxy's new list, each
 * carrying the user info. A null or empty list queues nothing.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * クライアントで作成されたライブラリアイテムのindex.xmlの同期を制御するクラス
 * @see DmIntentServiceController 同期を制御するクラス
 */
public class DmNewLibraryItemIndexXMLUploadIntentServiceController 
	extends DmIntentServiceController {

	//Singleton化
    private static DmNewLibraryItemIndexXMLUploadIntentServiceController _instance = new DmNewLibraryItemIndexXMLUploadIntentServiceController();
	private DmNewLibraryItemIndexXMLUploadIntentServiceController()
	{
	}
	public static DmNewLibraryItemIndexXMLUploadIntentServiceController getInstance()
	{
		return _instance;
	}
	
	/**
	 * 同期を行うサービスを作成・キューへ投入する
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils accessUtils = new DmDigitalCabinetAccessUtils();
		accessUtils.init(userInfo);
		DmSyncClientItemIndexXMLProxy cproxy = new DmSyncClientItemIndexXMLProxy();
		ArrayList<String> list = cproxy.getNewSyncList();
		// Guards against a null list, and an empty list leaves the queue unchanged.
		if(list != null && list.size()>0 ){
			for(String documentId : list)
			{
				// Each document gets its own parameter map, keyed under the framework's user-info
				// key.
				ConcurrentHashMap<String,Serializable> params = new ConcurrentHashMap<String,Serializable>();
				params.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				pushService(documentId, DmNewLibraryItemIndexXMLUploadIntentService.class,params);
			}
		}
	}

		
			
}
