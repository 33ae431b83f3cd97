/*
 * Starts one delete-upload service per document-template index XML entry that the proxy lists for
 * deletion. initIntentServices initializes the cabinet access helper with the user info and reads
 * the delete list from a new index-XML proxy. It then pushes a
 * DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentService keyed by each id, with the user info
 * in its extras.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * スタイル／テンプレートライブラリの差分同期における、データアップロード用のIntentServiceを
 * コントロールするクラス。
 * CPROXYから削除分のライブラリインデックスXMLエントリをリストし、
 * 削除分のライブラリインデックスXMLデータアップロード用のIntentServiceに任せる。
 */
public class DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentServiceController extends DmIntentServiceController
{
	/* 外部から参照される唯一無二のインスタンス */
	private static DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentServiceController _instance = null;
	
	/* privateコンストラクタ */
	private DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentServiceController() {
	}
	
	/**
	 * 唯一無二のインスタンスを取得する
	 * @return インスタンス
	 */
	public static DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentServiceController getInstance() {
	
		// The instance is created on the first call and reused on each call after that.
		if(_instance == null) {
			_instance = new DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentServiceController();
		}
		
		return _instance;
	}
	/**
	 * {@inheritDoc}
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// ---------------------------------------------------------------------------------
		// DigitalCabinetログインを行う。
		// ---------------------------------------------------------------------------------
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		// The access helper is initialized before the list is read, in the same order as the other
		// template controllers.
		util.init(userInfo);
		
		// ---------------------------------------------------------------------------------
		// 作成するインテントのリストを取得する
		// ---------------------------------------------------------------------------------
		DmSyncClientDocumentTemplateIndexXMLProxy proxy = 
                new DmSyncClientDocumentTemplateIndexXMLProxy();
		
		// This reads the delete list rather than the update or new list; a null or empty result
		// starts no services.
		ArrayList<String> documentList = proxy.getDeleteSyncList();
		
		// ---------------------------------------------------------------------------------
		// 各インテントリストからインテントを作成する。
		// ---------------------------------------------------------------------------------
		if ( documentList != null && documentList.size() > 0 ) {
			
			for(String documentId : documentList) {
				// ---- extraInfoを設定 ----
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				// A new map is built for each service, and each holds the same user info under the
				// framework key.
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				
				// サービス起動
				this.pushService(documentId, DmDeleteLibraryDocumentTemplateIndexXMLUploadIntentService.class, extra);
			}
		}
	}

}
