/*
 * Queues one index.xml delete service per document ID from the item index-XML proxy's delete list,
 * passing the user info along. A null or empty list queues nothing.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ライブラリアイテムの削除を行う同期制御クラス
 * @see DmIntentServiceController 同期を制御するクラス
 */
public class DmDeleteLibraryItemIndexXMLUploadIntentServiceController extends DmIntentServiceController {

	//Singleton化
    private static DmDeleteLibraryItemIndexXMLUploadIntentServiceController _instance = new DmDeleteLibraryItemIndexXMLUploadIntentServiceController();
	private DmDeleteLibraryItemIndexXMLUploadIntentServiceController()
	{
	}
	public static DmDeleteLibraryItemIndexXMLUploadIntentServiceController getInstance()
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
		ArrayList<String> list = cproxy.getDeleteSyncList();
		// The null and size checks make a missing or empty delete list a no-op.
		if(list != null && list.size()>0 ){
			for(String documentId : list)
			{
				// A new map is built for each queued service. The document ID is the service key,
				// not a parameter.
				ConcurrentHashMap<String,Serializable> params = new ConcurrentHashMap<String,Serializable>();
				params.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				pushService(documentId, DmDeleteLibraryItemIndexXMLUploadIntentService.class,params);
			}
		}
	}

}
