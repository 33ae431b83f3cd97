/*
 * Starts one new-upload service per document-template index XML entry that the proxy reports as
 * new. initIntentServices initializes the cabinet access helper with the user info and reads the
 * new list from a fresh index-XML proxy. It then pushes a
 * DmNewLibraryDocumentTemplateIndexXMLUploadIntentService keyed by each id.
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
 * CPROXYから新規分のライブラリインデックスXMLエントリをリストし、
 * 新規分のライブラリインデックスXMLデータアップロード用のIntentServiceに任せる。
 */
public class DmNewLibraryDocumentTemplateIndexXMLUploadIntentServiceController extends DmIntentServiceController
{
	/* 外部から参照される唯一無二のインスタンス */
	private static DmNewLibraryDocumentTemplateIndexXMLUploadIntentServiceController _instance = null;
	
	/* privateコンストラクタ */
	private DmNewLibraryDocumentTemplateIndexXMLUploadIntentServiceController() {
	}
	
	/**
	 * 唯一無二のインスタンスを取得する
	 * @return インスタンス
	 */
	public static DmNewLibraryDocumentTemplateIndexXMLUploadIntentServiceController getInstance() {
	
		// The instance is built on the first call, and the same one is returned afterwards.
		if(_instance == null) {
			_instance = new DmNewLibraryDocumentTemplateIndexXMLUploadIntentServiceController();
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
		// The helper is set up with the user info before the proxy list is read.
		util.init(userInfo);
		
		// ---------------------------------------------------------------------------------
		// 作成するインテントのリストを取得する
		// ---------------------------------------------------------------------------------
		DmSyncClientDocumentTemplateIndexXMLProxy proxy = 
                new DmSyncClientDocumentTemplateIndexXMLProxy();
		
		// getNewSyncList gives the ids to start; if it is null or empty, the loop is skipped and
		// nothing is pushed.
		ArrayList<String> documentList = proxy.getNewSyncList();
		
		// ---------------------------------------------------------------------------------
		// 各インテントリストからインテントを作成する。
		// ---------------------------------------------------------------------------------
		if ( documentList != null && documentList.size() > 0 ) {
			
			for(String documentId : documentList) {
				// ---- extraInfoを設定 ----
				ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
				// Each pushed service receives its own map, and only the user info is passed,
				// under the framework key.
				extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
				
				// サービス起動
				this.pushService(documentId, DmNewLibraryDocumentTemplateIndexXMLUploadIntentService.class, extra);
			}
		}
	}

}
