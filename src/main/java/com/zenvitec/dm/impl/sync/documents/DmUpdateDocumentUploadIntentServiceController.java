/*
 * Queues one document upload-update service for each id in the proxy's update sync list. Each
 * service gets its own extras map carrying the user info, and the controller is a single instance
 * created lazily on the first getInstance call.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * 同期済みクライアントのDocumentをアップロードで更新する
 * サービスをキューイングするコントローラ
 * </pre>
 */
public class DmUpdateDocumentUploadIntentServiceController extends DmIntentServiceController {

	private static DmUpdateDocumentUploadIntentServiceController _instance = null;

    private DmUpdateDocumentUploadIntentServiceController() {
    }

    public static DmUpdateDocumentUploadIntentServiceController getInstance() {

        if (_instance == null) {
            _instance = new DmUpdateDocumentUploadIntentServiceController();
        }

        return _instance;
    }

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {

        // 同期済みクライアント ドキュメントのリスト、ServerIdからResourceIdの取得に必要な情報
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        util.init(userInfo);
        DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
        ArrayList<String> documentList = proxy.getUpdateSyncList();

        // A null or empty list returns early, so nothing is queued.
        if(null == documentList || !(documentList.size() > 0)) {
            return;
        }

        for(String obj : documentList) {
            // 実行時に必要な情報を渡すためにExtraObjectにuserInfoBeanを詰める
            ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
            extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
            pushService(obj, DmUpdateDocumentUploadIntentService.class, extra);
        }
    }
}
