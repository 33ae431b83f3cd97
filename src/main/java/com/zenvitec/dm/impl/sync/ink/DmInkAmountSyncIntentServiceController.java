/*
 * Eagerly created singleton that queues a single ink amount sync service on each initialization.
 * The user info goes into the extras so that processOne can read the license key.
 */
package com.zenvitec.dm.impl.sync.ink;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DmInkAmountSyncIntentServiceController extends DmIntentServiceController {

    private static DmInkAmountSyncIntentServiceController _instance = new DmInkAmountSyncIntentServiceController();

    private DmInkAmountSyncIntentServiceController() {
    }

    public static DmInkAmountSyncIntentServiceController getInstance() {
        return _instance;
    }

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {

        // 実行時に必要な情報を渡すためにExtraObjectにuserInfoBeanを詰める
        ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
        extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
        // A fixed service name is the key because there is only one job rather than one per item.
        pushService("DmInkAmountSyncIntentService", DmInkAmountSyncIntentService.class, extra);
    }
}
