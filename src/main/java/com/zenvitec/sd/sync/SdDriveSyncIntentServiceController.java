/*
 * A process-wide singleton that queues the drive sync service with the framework. It packs the
 * user info and an optional drive id into a map of extra parameters. The one-argument initializer
 * passes no drive id.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class SdDriveSyncIntentServiceController extends DmIntentServiceController {
    private static SdDriveSyncIntentServiceController _instance = null;
	
    private SdDriveSyncIntentServiceController() {
        super();
    }
	
    /**
     * Creates the only instance on the first call. The constructor is private, so this is the only
     * way to get the controller.
     */
    public static SdDriveSyncIntentServiceController getInstance() {
        if( _instance == null ) {
            _instance = new SdDriveSyncIntentServiceController();
        }
        return _instance;
    }

    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean) {
        initIntentServices(userInfoBean, null);
    }
    /**
     * The parameter is spelled dirveId, but it is the drive id that is stored under the driveId
     * key below.
     */
    public void initIntentServices(DmSyncUserInfoBean userInfoBean, String dirveId) {
        ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
        extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
        // ConcurrentHashMap は null 値を受け付けないため、指定がある場合のみ設定する
        if (dirveId != null) {
            // This key must match the one that SdDriveSyncIntentService.createSyncProcess reads.
            extParams.put("mmjsd.sync.extparam.key.driveId", dirveId);
        }
        // Queues the service under the same name that the service uses as its default _name,
        // passing the map built above.
        pushService("SdDriveSyncIntentService", SdDriveSyncIntentService.class, extParams);
    }
}
