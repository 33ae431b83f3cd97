/*
 * Configures the server-to-client download of index XML. Every client entry counts as a sync
 * target, and client IDs are derived from a resource ID plus the user's home URL, read from the
 * sync user info extra.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmServerContentsDownloadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

public abstract class DmServerLibraryIndexXMLDownloadIntentService extends DmServerContentsDownloadIntentService {

	@Override
	protected boolean isSyncTargetClient(String clientId) {
		//インデックスXMLの同期では、常に同期対象ファイルとみなす
		return true;
	}
	
	@Override
	protected String generateClientId(String resourceId) {
		
		DmSyncUserInfoBean userInfoBean = this.getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfoBean.getUserHomeUrl());
	}
	@Override
	protected String getClientIdFromServerId(String serverId) {
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		// The server ID is first turned into its resource ID, so the same resource-to-client
		// mapping as generateClientId applies.
		String resourceId = utils.getResourceIdFromServerId(serverId);

		DmSyncUserInfoBean userInfoBean = this.getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfoBean.getUserHomeUrl());
	}
}
