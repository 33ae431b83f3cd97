/*
 * Singleton controller whose service list holds only the cache-folder delete service.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

//
// 処理不要になったテンポラリフォルダを削除するためのIntentServiceController
//
public class DmSyncDeleteTempFolderIntentServiceController extends DmIntentServiceController {

	private static DmSyncDeleteTempFolderIntentServiceController _instance = new DmSyncDeleteTempFolderIntentServiceController();

	private DmSyncDeleteTempFolderIntentServiceController() {
	}

	public static DmSyncDeleteTempFolderIntentServiceController getInstance() {
		return _instance;
	}

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// Registers that service with no extras and passes true as the force flag.
		pushService("DmSyncDeleteTempFolderIntentService", DmSyncDeleteTempFolderIntentService.class, null, true);
	}

}
