/*
 * Starts one update-upload service per document template whose changed contents and metadata must
 * be sent. initIntentServices first initializes the cabinet access helper with the user info. It
 * then asks a fresh contents-and-meta proxy for the update list and pushes a
 * DmUpdateLibraryDocumentTemplateUploadIntentService keyed by each id.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmUpdateLibraryDocumentTemplateUploadIntentServiceController extends DmIntentServiceController
{
	/* 外部から参照される唯一無二のインスタンス */
	private static DmUpdateLibraryDocumentTemplateUploadIntentServiceController _instance = null;
	
	/* privateコンストラクタ */
	private DmUpdateLibraryDocumentTemplateUploadIntentServiceController() {
	}
	
	/**
	 * 唯一無二のインスタンスを取得する
	 * @return インスタンス
	 */
	public static DmUpdateLibraryDocumentTemplateUploadIntentServiceController getInstance() {
	
		// The single instance is created on the first call, and the same object is returned on
		// every call after that.
		if(_instance == null) {
			_instance = new DmUpdateLibraryDocumentTemplateUploadIntentServiceController();
		}
		
		return _instance;
	}
	/**
	 * IntentService初期化処理。
	 * <p>
	 * 以下のような処理を行う。
	 * <li> 管理データをもとにIntentServiceのインテント生成
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// ---------------------------------------------------------------------------------
		// DigitalCabinetログインを行う。
		// ---------------------------------------------------------------------------------
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		// The helper is initialized with the user info before the list is read from the proxy.
		util.init(userInfo);
		
		// ---------------------------------------------------------------------------------
		// 作成するインテントのリストを取得する
		// ---------------------------------------------------------------------------------
		DmSyncClientDocumentTemplateContentsAndMetaProxy proxy = 
				new DmSyncClientDocumentTemplateContentsAndMetaProxy();
		
		// If this list is null or empty, the guard below skips the loop and no service is started.
		ArrayList<String> documentList = proxy.getUpdateSyncList();
		
		// ---------------------------------------------------------------------------------
		// 各インテントリストからインテントを作成する。
		// ---------------------------------------------------------------------------------
		if ( documentList != null && documentList.size() > 0 ) {
			
			for(String documentId : documentList) {
				// ---- extraInfoを設定 ------------------------------------------------------------------
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				// Each service gets its own extra map holding the same user info object under the
				// framework key, and the service is registered under the document id.
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				
				// サービス起動
				this.pushService(documentId, DmUpdateLibraryDocumentTemplateUploadIntentService.class, extra);
			}
		}
	}

}
