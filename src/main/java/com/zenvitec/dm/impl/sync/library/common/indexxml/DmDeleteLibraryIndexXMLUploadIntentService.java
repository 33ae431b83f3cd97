/*
 * Resolves a conflict on a pending index XML delete upload by letting the server win: the server
 * entry is downloaded into a client ID derived from the resource ID and the user's home URL. Only
 * after that download succeeds is the entry's update sync status marked as ended, inside a proxy
 * transaction.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDeleteContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

public abstract class DmDeleteLibraryIndexXMLUploadIntentService extends DmDeleteContentsUploadIntentService {

	/**
	 * コンフリクト時の処理.
	 * <p>
	 * コンフリクト時は、サーバ側を優先して下り更新します。<br>
	 * クライアント側を削除更新(削除)します。
	 */
	@Override
	protected StatusCode onConflict(final String clientId, double clientLastupdate, final String resourceId,
			double serverLastupdate) {

		StatusCode result = StatusCode.Success;
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();

		final String dupClientId = generateClientId(resourceId);
		// The download target is the ID derived from resourceId, so the server copy takes
		// precedence over the client-side deletion.
		result = downloadUpdate(dupClientId, resourceId);
		if (result == StatusCode.Success) {
			// 下り更新に成功する場合は、削除対象一覧情報から削除対象情報を削除

			Callable<StatusCode> func = new Callable<StatusCode>() {
				@Override
				public StatusCode call() throws Exception {

					StatusCode result = StatusCode.Success;
					proxy.setEndToUpdateSyncStatus(dupClientId);
					return result;
				}
			};

			try {
				result = proxy.executeTrans(func);
			} catch (Exception e) {
				// Any exception from the transaction, including one raised by
				// setEndToUpdateSyncStatus, turns the result into FailSkipNext.
				result = StatusCode.FailSkipNext;
			}
		}
		return result;
	}

	protected String generateClientId(String resourceId) {

		DmSyncUserInfoBean userInfoBean = this.getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfoBean.getUserHomeUrl());
	}

}
