/*
 * Lazily created singleton that queues one new-upload service per entry in the template proxy's
 * new sync list. Each pushed DmNewLibraryDocumentTemplateUploadIntentService receives the user
 * info under the key that the services read back through getDmSyncUserInfoBean. A null or empty
 * list pushes nothing.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmNewLibraryDocumentTemplateUploadIntentServiceController extends
        DmIntentServiceController {

    private DmNewLibraryDocumentTemplateUploadIntentServiceController() {
        super();
    }

    private static DmNewLibraryDocumentTemplateUploadIntentServiceController _instance = null;

    public static DmNewLibraryDocumentTemplateUploadIntentServiceController getInstance() {

        if (_instance == null) {
            _instance = new DmNewLibraryDocumentTemplateUploadIntentServiceController();
        }

        return _instance;
    }

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        util.init(userInfo);

        // 新規登録されたエントリのクライアント側管理ファイルの一覧を取得し、それに対してサービスを投げる。そのための DBAgent
        DmSyncClientDocumentTemplateContentsAndMetaProxy proxy = new DmSyncClientDocumentTemplateContentsAndMetaProxy();
        ArrayList<String> documentList = proxy.getNewSyncList();

        // 処理対象のファイルがない場合は処理しない。
        if (documentList == null || documentList.size() <= 0) {
            return;
        }

        for (String obj : documentList) {
            // intent extra 設定
            ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
            // Fresh extras are built for each entry, so each queued service owns its own map.
            extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
            // The list entry is the service key, so two entries A and B queue two services, pushed
            // in list order.
            pushService(obj, DmNewLibraryDocumentTemplateUploadIntentService.class, extra);
        }
    }

}
