/*
 * Queues one upload service for each document that the sheet template index.xml proxy reports in
 * its update sync list. Each service is keyed by its document ID and gets only the user info as an
 * extra parameter. A null or empty list queues nothing.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DmUpdateLibrarySheetIndexXMLUploadIntentServiceController<br>
 * ライブラリindex.xmlの再整形後の同期アップロードIntenntServiceコントローラー
 */
public class DmUpdateLibrarySheetIndexXMLUploadIntentServiceController extends DmIntentServiceController {
    private static DmUpdateLibrarySheetIndexXMLUploadIntentServiceController _instance = null;

    /**
     * コンストラクタ
     */
    private DmUpdateLibrarySheetIndexXMLUploadIntentServiceController()
    {
    }

    /**
     * コントローラのインスタンスを返す
     */
    public static DmUpdateLibrarySheetIndexXMLUploadIntentServiceController getInstance()
    {
        // The instance is created on the first getInstance call and reused on later calls.
        if(_instance == null) {
            _instance = new DmUpdateLibrarySheetIndexXMLUploadIntentServiceController();
        }
        return _instance;
    }

    /**
     * pushserviceを呼び、クライアントのindex.xmlの再整理を行います。
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        util.init(userInfo);

        DmSyncClientSheetIndexXMLProxy _contentsProxy = new DmSyncClientSheetIndexXMLProxy();
        // The list may be null, which is why the size check below is guarded.
        ArrayList<String> documentList = _contentsProxy.getUpdateSyncList();
        if(documentList != null && documentList.size() > 0) {

            for(String documentId : documentList) {

                //pushService呼び出し。
                ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
                extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
                // The document ID, not a URL, is the identifier passed to pushService here.
                pushService(documentId, DmUpdateLibrarySheetIndexXMLUploadIntentService.class, extParams);
            }
        }
    }
}
