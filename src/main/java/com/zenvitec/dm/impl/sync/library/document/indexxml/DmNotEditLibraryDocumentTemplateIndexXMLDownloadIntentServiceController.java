/*
 * Starts one not-edited service per document-template index XML entry that is unedited locally and
 * has no matching resource on the server. initIntentServices initializes the cabinet access helper
 * and reads the dead properties of the resources under the user home URL. It takes the no-edit
 * list from a fresh index-XML proxy and strikes from it each id that maps to a server resource.
 * Finally, it pushes a DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentService for each id
 * left.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * スタイル／テンプレートライブラリの差分同期における、データアップロード用のIntentServiceを
 * コントロールするクラス。
 * CPROXYから未編集時に削除するエントリをリストし、
 * サーバに存在するものをリストから除いたうえでIntentServiceに任せる。
 */
public class DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentServiceController extends DmIntentServiceController
{
	/* 外部から参照される唯一無二のインスタンス */
	private static DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentServiceController _instance = null;
	
	/* privateコンストラクタ */
	private DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentServiceController() {
	}
	
	/**
	 * 唯一無二のインスタンスを取得する
	 * @return インスタンス
	 */
	public static DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentServiceController getInstance() {
	
		if(_instance == null) {
			_instance = new DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentServiceController();
		}
		
		return _instance;
	}
		
	/**
	 * IntentService初期化処理。
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// ---------------------------------------------------------------------------------
		// DigitalCabinetログインを行う。
		// ---------------------------------------------------------------------------------
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		// The helper must be initialized with the user info before the server listing and URL
		// calls below.
		util.init(userInfo);
		
		// ---------------------------------------------------------------------------------
		// サーバのリソース一覧を取得する。
		// ---------------------------------------------------------------------------------
		HashMap<String, HashMap<String, String>> serverProps = 
				util.getServerResourceDeadProperties(util.getUserHomeUrl());

		// ---------------------------------------------------------------------------------
		// 作成するインテントのリストを取得する
		// ---------------------------------------------------------------------------------
		DmSyncClientDocumentTemplateIndexXMLProxy proxy = 
                new DmSyncClientDocumentTemplateIndexXMLProxy();
		// Ids in this list that still exist on the server are removed in the loop below, and only
		// the rest get a service.
		ArrayList<String> documentList = proxy.getNoEditList();
		
		// サーバに存在するものはリストから除く
		Iterator<String>resId = serverProps.keySet().iterator();
		String k = null;
		while(resId.hasNext()){
			k = resId.next();
			// Keys ending in a slash are treated as folders and skipped, as are keys that the
			// helper reports as temporary server ids.
			if(!k.endsWith("/")){
				if( !util.isTemporaryServerId(k) ){
					
					// The server id is the key with the server URL prefix cut off: if the server
					// URL has N characters, the first N characters of the key are dropped. Each
					// non-folder key must therefore begin with that URL.
					String serverId = k.substring(util.getServerUrl().length());
					String clientId = proxy.getClientIdFromServerId(serverId);
					
					// A server id with no client mapping is ignored. remove(Object) drops only the
					// first matching entry, so a duplicated id would keep one copy.
					if(clientId != null && documentList.contains(clientId)){
						documentList.remove(clientId);
					}
				}
			}
		}

		// ---------------------------------------------------------------------------------
		// 各インテントリストからインテントを作成する。
		// ---------------------------------------------------------------------------------
        for (String clientId : documentList) {
		
			// ---- extraInfoを設定 ----
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			// Each service gets its own map holding the same user info under the framework key.
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			
			// サービス起動
			this.pushService(clientId, DmNotEditLibraryDocumentTemplateIndexXMLDownloadIntentService.class, extra);
		}
	}

}
