/*
 * Finds not-edited client sheet templates that have no counterpart on the server and queues one
 * service for each such document. It lists the server resources under the user home URL and takes
 * the client's not-edited list. It removes every client id that some server resource maps to, then
 * pushes a service with the user info for each id left.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 未編集のシートテンプレートの同期処理。
 * サーバーに存在しない未編集のものを抽出し、処理を委譲する。
 */
public class DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController extends DmIntentServiceController {

//#pragma mark - Singleton Class
	private static DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController _instance = new DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController();

	private DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController() { }

	public static DmNotEditLibrarySheetIndexXMLDownloadIntentServiceController getInstance() {
		return _instance;
	}

//#pragma mark - Override methods
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// サーバーのオブジェクト一覧
		/*
		 *  { "リソースID":{ "lastSyncedDate":"最終同期日付", 
		 *					 			  							"lastSyncedRevision":"最終同期リビジョン", } 
		 *	}
		 */
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);
		HashMap<String, HashMap<String, String>> serverProps = util.getServerResourceDeadProperties(util.getUserHomeUrl());

		// クライアントの未編集ドキュメントリスト
		DmSyncClientSheetIndexXMLProxy proxy = new DmSyncClientSheetIndexXMLProxy();
		ArrayList<String> documentList = proxy.getNoEditList();
		
		// サーバーに存在するものはリストから外す
		Iterator<String> it = serverProps.keySet().iterator();
		while (it.hasNext()) {
			String resourceId = it.next();
			// Directory keys and temporary ids are never matched against the client list.
			if (!resourceId.endsWith("/") && !util.isTemporaryServerId(resourceId)) {
				// The server id is the key with the server URL prefix cut off, so keys are taken
				// to start with getServerUrl(). For example, a 20-character server URL and a
				// 30-character key leave the last 10 characters.
				String serverId = resourceId.substring(util.getServerUrl().length());
				String clientId = proxy.getClientIdFromServerId(serverId);
				if (clientId!=null && documentList.contains(clientId)) {
					// remove(Object) drops only the first occurrence of the id.
					documentList.remove(clientId);
				}
			}
		}
		
		// 残ったものを処理する
		for (String clientId : documentList) {
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			pushService(clientId, DmNotEditLibrarySheetIndexXMLDownloadIntentService.class, extra);
		}
	}
}
