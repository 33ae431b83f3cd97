/*
 * Starts the upload cycle for changed library items: it asks the item index proxy for the ids due
 * for update sync and queues one upload service per id. Each queued service gets the user info as
 * its only extra, keyed by the framework's user info key.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

//---------------------------------------------------------------------------------------
//LibraryItem更新index.xmlデータ対応同期サイクル開始クラス
//---------------------------------------------------------------------------------------

public class DmUpdateLibraryItemIndexXMLUploadIntentServiceController extends
		DmIntentServiceController {

	//単一ControllerInstance保持
	private static DmUpdateLibraryItemIndexXMLUploadIntentServiceController _instance = null;

    //コンストラクタ
    private DmUpdateLibraryItemIndexXMLUploadIntentServiceController() {
        
    }

    //インスタンス取得
    public static DmUpdateLibraryItemIndexXMLUploadIntentServiceController getInstance(){
    	// Created lazily on the first call and then kept for later calls.
    	if(_instance==null){
    		_instance = new DmUpdateLibraryItemIndexXMLUploadIntentServiceController();
    	}
        return _instance;
    }

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        // init runs on a fresh util each cycle, although util is not used afterwards in this
        // method.
        util.init(userInfo);
        //すべての更新同期対象データに対してサーバーアップロードするIntentServiceを登録
	    DmSyncClientItemIndexXMLProxy proxy = new DmSyncClientItemIndexXMLProxy();
        //更新同期対象の一覧を取得
        ArrayList<String> documentList = proxy.getUpdateSyncList();
        // A null or empty list queues nothing, so the cycle simply ends without work.
        if(documentList != null && documentList.size() > 0){
            for(String obj:documentList){
                // Each service gets its own map, so changes made by one service cannot reach
                // another.
                ConcurrentHashMap<String,Serializable> extra = new ConcurrentHashMap<String,Serializable>();
                                                                            //UserInfoの取り回し
                extra.put("mmjdm.sync.fw.extparam.key.userInfoBean",userInfo);
                // The client id is the service key, which pushService pairs with the upload
                // service class.
                pushService(obj, DmUpdateLibraryItemIndexXMLUploadIntentService.class, extra);
            }
        }
		
	}
}
