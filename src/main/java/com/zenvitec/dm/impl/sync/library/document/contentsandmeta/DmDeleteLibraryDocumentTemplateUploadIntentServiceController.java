/*
 * Lazily created singleton that queues one delete-upload service per entry in the template proxy's
 * delete sync list. Each pushed service receives the user info under the key that the services
 * read back through getDmSyncUserInfoBean. A null or empty list pushes nothing.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DmDeleteLibraryDocumentTemplateUploadIntentServiceController extends
        DmIntentServiceController {
    
    private DmDeleteLibraryDocumentTemplateUploadIntentServiceController() {
        super();
    }

    private static DmDeleteLibraryDocumentTemplateUploadIntentServiceController _instance = null;

    public static DmDeleteLibraryDocumentTemplateUploadIntentServiceController getInstance() {

        if (_instance == null) {
            _instance = new DmDeleteLibraryDocumentTemplateUploadIntentServiceController();
        }

        return _instance;
    }

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        util.init(userInfo);

        // 削除されたエントリのクライアント側管理ファイルの一覧を取得し、それに対してサービスを投げる。そのための DBAgent
        DmSyncClientDocumentTemplateContentsAndMetaProxy proxy = new DmSyncClientDocumentTemplateContentsAndMetaProxy();
        ArrayList<String> documentList = proxy.getDeleteSyncList();

        // 処理対象のファイルがない場合は処理しない。
        if (documentList == null || documentList.size() <= 0) {
            return;
        }

        for (String obj : documentList) {
            // intent extra 設定
            ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
            // A new map is built for each entry, so no two pushed services share the same extras.
            extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
            // The list entry itself is the service key; for example, a list of three IDs pushes
            // three services.
            pushService(obj, DmDeleteLibraryDocumentTemplateUploadIntentService.class, extra);
        }
    }

}
