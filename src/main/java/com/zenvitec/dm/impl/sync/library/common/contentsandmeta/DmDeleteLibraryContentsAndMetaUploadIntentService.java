/*
 * Resolves an update conflict for a library item marked for delete upload. It keeps the server
 * copy under a client id derived from the resource id, then detaches the original client item from
 * the server and marks its deletion done. The derived id comes from DmLibrarySyncUtils, which
 * strips the user home URL prefix and unescapes the rest.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDeleteContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.concurrent.Callable;

/**
 * 抽象クラス<br>
 * 同期ステータスが SYNC_STATUS_DELETE_UPLOAD のライブラリコンテンツに対してsync client上のコンテンツを更新する。<br>
 * <br>
 * 実装は、子クラスが行う。<br>
 *
 * @see DmDeleteContentsUploadIntentService
 */
public abstract class DmDeleteLibraryContentsAndMetaUploadIntentService
		extends DmDeleteContentsUploadIntentService {

	/**
	 * 更新衝突時の処理。
	 * 
	 * @return 処理ステータス。
	 */
	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate,
			final String resourceId, final double serverLastupdate) {

		final IDmSyncClientContentsCproxy proxy = getContentsProxy();
		// With home URL "/home/u", the resource "/home/u/abc" loses its first 8 characters
		// ("/home/u/"), and the remainder "abc" is unescaped to form the id.
		final String dupClientId = generateClientId(resourceId);

		// ダウンロードする。
		StatusCode statusCode = downloadUpdate(dupClientId, resourceId);

		// 失敗したら、終了する。
		if (statusCode != StatusCode.Success) {
			// A failed download stops here, so the client item stays connected and its sync status
			// is left unchanged.
			return statusCode;
		}

		// サーバーとの接続を解除する
		Callable<StatusCode> func = new Callable<StatusCode>() {
			@Override
			public StatusCode call() throws Exception {
				boolean bRet = proxy.disconnectFromServer(clientId);
				return !bRet ? StatusCode.FailSkipNext : StatusCode.Success;
			}
		};

		try {
			// Because the disconnect runs inside executeTrans, a false result and a thrown
			// exception both end as FailSkipNext before the sync status is changed.
			statusCode = proxy.executeTrans(func);
			if (statusCode != StatusCode.Success) {
				return statusCode;
			}
		} catch (Exception e) {
			return StatusCode.FailSkipNext;
		}

		// 同期ステータスを削除完了に設定する。
		proxy.setEndToDeleteSyncStatus(clientId);

		sendDeleteContentUploadEndMessage(clientId);

		return statusCode;
	}

	/**
	 * クライアントIDを作成する。
	 * 
	 * @return クライアントID
	 */
	protected String generateClientId(String resourceId) {

		DmSyncUserInfoBean userInfoBean = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");

		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfoBean.getUserHomeUrl());
	}
}
