/*
 * Finds client items on the no-edit list that no longer exist on the server and queues one
 * not-edit service for each of them. It removes from the client list every ID that matches a
 * non-folder, non-temporary server resource. The IDs left over are queued with the user info.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 編集禁止となったライブラリアイテムのIndexXMLファイルの処理を制御するクラス
 * @see DmIntentServiceController 同期を制御するクラス
 */
public class DmNotEditLibraryItemIndexXMLDownloadIntentServiceController
		extends DmIntentServiceController {

	//Singleton化
    private static DmNotEditLibraryItemIndexXMLDownloadIntentServiceController _instance = new DmNotEditLibraryItemIndexXMLDownloadIntentServiceController();
	private DmNotEditLibraryItemIndexXMLDownloadIntentServiceController()
	{
	}
	public static DmNotEditLibraryItemIndexXMLDownloadIntentServiceController getInstance()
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
		
		//サーバの取得
		HashMap<String,HashMap<String,String>> serverMap = accessUtils.getServerResourceDeadProperties(accessUtils.getUserHomeUrl());
		DmSyncClientItemIndexXMLProxy proxy = new DmSyncClientItemIndexXMLProxy();
		//全件(Client側)を取得
		ArrayList<String> clientList = proxy.getNoEditList();
		for(String serverUrl : serverMap.keySet()){
			//Folder、TemporaryIdは除外
			if(
					serverUrl.endsWith("/") ||
					accessUtils.isTemporaryServerId(serverUrl)
			){
				continue;
			}
			//serverIDを取得し
			String serverId = serverUrl.substring(accessUtils.getServerUrl().length());
			//ClientIDを取得し
			String clientId = proxy.getClientIdFromServerId(serverId);

			//サーバに存在するものは対象外とする
			if(clientId != null && clientList.contains(clientId)){
				clientList.remove(clientId);
			}
		}

		// Each ID left at this point was not matched by any server resource, and each one gets its
		// own service with a fresh parameter map.
		for(String clientId : clientList){
			ConcurrentHashMap<String,Serializable> params = new ConcurrentHashMap<String,Serializable>();
			params.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			pushService(clientId, DmNotEditLibraryItemIndexXMLDownloadIntentService.class, params);
		}
	}
}
