/*
 * Singleton that queues the SdAllSyncIntentService. It packs the user info, plus any sync options,
 * into a data map that the service later reads back as extras.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class SdAllSyncIntentServiceController extends DmIntentServiceController {

	private static SdAllSyncIntentServiceController _instance = null;

	private SdAllSyncIntentServiceController() {}

	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static SdAllSyncIntentServiceController getInstance() {
		if(_instance == null) {
			_instance = new SdAllSyncIntentServiceController();
		}
		return _instance;
	}

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfoBean) {
		initIntentServices(userInfoBean, null);
	}

	/**
	 * With null option parameters only the user info goes in, so the service reads sync mode 0 and
	 * a null id list.
	 */
	public void initIntentServices(DmSyncUserInfoBean userInfoBean, DmDCSyncManager.DmSyncOptionParams nptionParams) {
		ConcurrentHashMap<String, Serializable> dataMap = new ConcurrentHashMap<String, Serializable>();

		dataMap.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);

		if (nptionParams != null) {
			dataMap.put("mmjsd.sync.extparam.key.driveEntrySyncMode", nptionParams.driveEntrySyncMode);

			// ConcurrentHashMap does not accept null values and throws on them, so the id list is
			// only added when it is present.
			if(nptionParams.specifiedIds != null) {
				dataMap.put("mmjsd.sync.extparam.key.specifiedIds", nptionParams.specifiedIds);
			}
		}

		this.pushService("SdAllSyncIntentService", SdAllSyncIntentService.class, dataMap);
	}
}
