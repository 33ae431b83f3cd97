/*
 * Starts the upload cycle for new library sheets: it gets from the sheet proxy the client ids
 * waiting for first upload and queues one upload service per id. The user info is the only extra
 * passed.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

//---------------------------------------------------------------------------------------
//LibrarySheet新規コンテンツ＆メタデータ対応同期サイクル開始クラス
//---------------------------------------------------------------------------------------

public class DmNewLibrarySheetContentsAndMetaUploadIntentServiceController extends
		DmIntentServiceController {

	//単一Controller保持
	private static DmNewLibrarySheetContentsAndMetaUploadIntentServiceController _instance = null;

    //コンストラクタ
    private DmNewLibrarySheetContentsAndMetaUploadIntentServiceController() {
        
    }

    //インスタンス取得
    public static DmNewLibrarySheetContentsAndMetaUploadIntentServiceController getInstance(){
        // Created lazily on the first call, then reused.
        if(_instance == null) {
            _instance = new DmNewLibrarySheetContentsAndMetaUploadIntentServiceController();
        }
        return _instance;
    }

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        // init runs on this util, though only the proxy is used later in this method.
        util.init(userInfo);
	    
	    DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
	    //新規同期対象の一覧を取得
	    ArrayList<String> documentList = proxy.getNewSyncList();
	    
	    // A null or empty list means nothing is queued.
	    if(documentList != null && documentList.size() > 0){
	        for(String obj:documentList){

	            // Each id gets its own extras map.
	            ConcurrentHashMap<String,Serializable> extra = new ConcurrentHashMap<String,Serializable>();
                                                                        //UserInfoの取り回し
                extra.put("mmjdm.sync.fw.extparam.key.userInfoBean",userInfo);
	            // Client ids serve as service keys, so each sheet gets its own upload task.
	            pushService(obj, DmNewLibrarySheetContentsAndMetaUploadIntentService.class, extra);
	        }
	    }
	}

	
}
