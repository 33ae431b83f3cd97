/*
 * Collects the client sheet templates that need uploading and queues one upload service per
 * document id, passing the user info in each service's extras.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内部シートテンプレートのアップロード処理。
 * 内部シートテンプレートのメタ情報・コンテンツのクライアントデータデータから、
 * アップロードが必要なものを抽出し、アップロード処理を委譲する。
 */

public class DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController extends DmIntentServiceController {

//#pragma mark - Singleton Class
	
	private static DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController _instance = null;

	private DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController() { }

	public static DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController getInstance() 
	{
		// Creates the single instance lazily on the first call; later calls reuse it.
		if (_instance == null) {
			_instance = new DmUpdateLibrarySheetContentsAndMetaUploadIntentServiceController();
		}
		return _instance;
	}

//#pragma mark - Override methods
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// クライアントのアップロード候補リストを作る
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);
		DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
		// A null or empty list queues nothing; otherwise each entry is pushed under its own
		// document id.
		ArrayList<String> documentList = proxy.getUpdateSyncList();
		// ドキュメント毎のアップロード処理
		if (documentList != null && documentList.size() > 0){
			for (String documentId : documentList) {
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				// Only the user info is passed. Unlike the server download controller, no dead
				// properties are attached, and the service is keyed by the client document id
				// instead of a server URL.
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				pushService(documentId, DmUpdateLibrarySheetContentsAndMetaUploadIntentService.class, extra);
			}
		}
	}
}
