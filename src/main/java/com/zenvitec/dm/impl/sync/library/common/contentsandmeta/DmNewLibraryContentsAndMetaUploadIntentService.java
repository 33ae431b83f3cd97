/*
 * Uploads new library items and, on conflict, decides which side wins by comparing the cdUpdate
 * values in the server metadata and the client metadata. The server copy is always downloaded
 * first and staged in the client's temporary area so its metadata can be read. Trial client
 * contents are excluded from syncing. Resource ids are built from the user home URL plus the
 * escaped client id.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmNewContentsUploadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * 抽象クラス<br>
 * 同期ステータスが SYNC_STATUS_NEW_UPLOAD のライブラリコンテンツに対してdigital cabinet上にコンテンツをアップロードする。<br>
 * <br>
 * 実装は、子クラスが行う。<br>
 */
public abstract class DmNewLibraryContentsAndMetaUploadIntentService extends
		DmNewContentsUploadIntentService {

	/**
	 * コンテンツクライアントが同期対象であるかを返す。<br>
	 * 
	 * @param clientId
	 *            -- クライアントID。
	 * @return 真偽値。<br>
	 *         YES:同期対象。<br>
	 *         NO: 非同期対象。<br>
	 */
	@Override
	protected boolean isSyncTargetClient(String clientId) {

		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		return !proxy.isTrialClientContents(clientId);
	}

	/**
	 * 更新衝突時の処理。<br>
	 * 
	 * サーバーの方が新しければダウンロードし、そうでなければアップロードする。<br>
	 * 
	 * @return 処理ステータス。<br>
	 */
	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate,
			final String resourceId, final double serverLastupdate) {

		final DmSyncClientLibraryContentsAndMetaProxy p = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();

		// ダウンロードする。
		DmDigitalCabinetAccessUtils.ContentsBean bean = utils.downloadFromServer(resourceId, true);
		// コンテンツファイルの移動
		p.writeContentsFilePathToTemporary(clientId, bean.contentsFile);

		// Both maps must hold a numeric cdUpdate entry; a missing one makes the doubleValue call
		// throw NullPointerException.
		HashMap<String, Object> serverDict = p.getTemporaryMetaDataHashMap(clientId);
		Number serverUpdateN = (Number) serverDict.get("cdUpdate");
		double serverUpdate = serverUpdateN.doubleValue();

		HashMap<String, Object> clientDict = p.getClientMetaDictionaryForJson(clientId);
		Number clientUpdateN = (Number)clientDict.get("cdUpdate");
		double clientUpdate = clientUpdateN.doubleValue();

		StatusCode resp;
		// Only strictly older client data downloads: client 100.0 against server 120.0 takes this
		// branch, while equal values such as 120.0 and 120.0 fall to the upload branch.
		if(clientUpdate < serverUpdate){
			Callable<StatusCode> c = new Callable<StatusCode>() {
				@Override
				public StatusCode call() throws Exception {
					return downloadUpdate(clientId, resourceId);
				}
			};

			// transactionに入れる。
			try {
				// The download status is returned; an exception from the transaction also counts
				// as failure.
				resp = p.executeTrans(c);
			} catch (Exception e) {
				return StatusCode.FailSkipNext;
			}

		}else{
			// Looking up the server id and storing it on the client item run in one transaction,
			// so a failure here returns FailSkipNext before anything is uploaded.
			Callable<String> c = new Callable<String>() {
				@Override
				public String call() throws Exception {
					String serverId = utils.getServerIdForResourceId(resourceId);
					p.setServerId(serverId, clientId);
					return serverId;
				}
			};

			String serverId;
			try {
				// transactionに入れる。
				serverId = p.executeTrans(c);
			} catch (Exception e) {
				return StatusCode.FailSkipNext;
			}

			// The revision is built from the server id that was just stored on the client item.
			String lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);
			resp = uploadUpdate(clientId, resourceId, lastSyncedRevision);
		}

		return resp;
	}

	@Override
	protected String generateResourceIdOnServer(String clientId) {

		DmSyncUserInfoBean userInfoBean = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");

		// With home URL "/home/u", which has no trailing slash, a slash is appended, giving
		// "/home/u/" followed by the escaped client id.
		return DmLibrarySyncUtils.getResourceIdFromClientId(clientId, userInfoBean.getUserHomeUrl());
	}
}
