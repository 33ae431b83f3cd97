/*
 * Handles the conflict case of a new index XML upload by comparing the client and server
 * last-update times. When the client is strictly older, the server copy is downloaded. Otherwise
 * the server entry is linked to the pending client ID and the client content is uploaded against a
 * last-synced revision; both steps run inside one proxy transaction. generateResourceIdOnServer
 * maps a client ID to its server resource ID through the user's home URL.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmNewContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

public abstract class DmNewLibraryIndexXMLUploadIntentService extends DmNewContentsUploadIntentService {

	/**
	 * コンフリクト時の処理.
	 * <p>
	 * <ul>
	 * <li>クライアント側の更新日時指定が古い場合</li>
	 * <ul>
	 * <li>クライアント側をリネームし,サーバ側を下り更新します.</li>
	 * </ul>
	 * <li>クライアント側の更新日時指定が新しい場合</li>
	 * <ul>
	 * <li>クライアント側で新規登録する予定だったエントリに対して、サーバ側のクライアント間IDを再登録</li>
	 * <li>上り更新</li>
	 * </ul>
	 * </ul>
	 */
	@Override
	protected StatusCode onConflict(final String clientId, double clientLastupdate, final String resourceId,
			double serverLastupdate) {
		StatusCode result = StatusCode.Success;

		// The comparison is strict, so equal timestamps such as 100.0 and 100.0 take the upload
		// branch and ties favour the client.
		if (clientLastupdate < serverLastupdate) {
			// クライアント側がサーバ側より古い場合

			// クライアント側をリネームし,サーバ側を下り更新します.
			result = downloadUpdate(clientId, resourceId);
		} else {
			// クライアント側がサーバ側より同じかまたは新しい場合

			// クライアント側で新規登録する予定だったエントリに対して、サーバ側のクライアント間IDを再登録する。
			final DmDigitalCabinetAccessUtils utils = this.getAccessUtils();
            final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy) this.getContentsProxy();
			// serverId and lastSyncedRevision are computed before the transaction starts, so the
			// callable uses these fixed values for both the link and the upload.
			final String serverId = utils.getServerIdForResourceId(resourceId);
			final String lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);

			try {
				result = proxy.executeTrans(new Callable<StatusCode>() {

					@Override
					public StatusCode call() throws Exception {
						StatusCode result;

						// サーバ側のエントリのクライアントIDの値を、現在新規登録対象として処理しているクライアントIDの値をセット。
						boolean ret = proxy.setServerId(serverId, clientId);
						if (!ret) {
							// Throwing stops the callable before uploadUpdate, so no upload is
							// sent without the stored ID link.
							throw new CmException();
						}

						result = uploadUpdate(clientId, resourceId, lastSyncedRevision);
						return result;
					}
				});
			} catch (Exception e) {
				// Any exception, including the CmException above, is logged and reported as
				// FailSkipNext.
				CmLog.error(e);
				result = StatusCode.FailSkipNext;
			}

		}

		return result;
	}
	
	@Override
	protected String generateResourceIdOnServer(String clientId) {
		DmSyncUserInfoBean userInfoBean = this.getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getResourceIdFromClientId(clientId, userInfoBean.getUserHomeUrl());
	}

}
