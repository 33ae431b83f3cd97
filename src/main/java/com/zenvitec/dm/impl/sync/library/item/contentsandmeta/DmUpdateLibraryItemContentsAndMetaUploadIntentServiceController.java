/*
 * Queues one update-upload service per client document ID that the item proxy reports in its
 * update list, each with the user info as its only parameter. A null or empty list queues nothing.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 既存ライブラリアイテムの更新・リソース追加で発生したアイテムを同期する同期制御クラス
 * @see DmIntentServiceController 同期を制御するクラス
 */
public class DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController 
		extends DmIntentServiceController {

	//Singleton化
    private static DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController _instance = null;
	private DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController()
	{
	}
	/**
	 * Unlike its sibling controllers, which build their instance eagerly, this one creates it on
	 * the first call.
	 */
	public static DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController getInstance()
	{
		if(_instance==null){
            _instance = new DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController();
        }
		return _instance;
	}
	
	/**
	 * 同期を行うサービスを作成・キューへ投入する
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo)
	{
		DmDigitalCabinetAccessUtils accessUtils = new DmDigitalCabinetAccessUtils();
		accessUtils.init(userInfo);
		DmSyncClientItemContentsAndMetaProxy cproxy = new DmSyncClientItemContentsAndMetaProxy();
		ArrayList<String> list = cproxy.getUpdateSyncList();
		// The null check keeps a missing list from throwing, and an empty list simply skips the
		// loop.
		if(list != null && list.size()>0 ){
			for(String documentId : list)
			{
				// A fresh parameter map is built for each document, so the services queued here do
				// not share one map.
				ConcurrentHashMap<String,Serializable> params = new ConcurrentHashMap<String,Serializable>();
				params.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				pushService(documentId, DmUpdateLibraryItemContentsAndMetaUploadIntentService.class,params);
			}
		}
	}    
}
