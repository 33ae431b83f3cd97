package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmServerContentsDownloadIntentService;
import com.zenvitec.dm.impl.sync.library.common.DmLibrarySyncUtils;

/**
 * 抽象クラス<br>
 * 同期ステータスが SYNC_STATUS_DOWNLOADING のライブラリコンテンツをdigital cabinet
 * 上のコンテンツでsync client上のコンテンツを更新する。<br>
 * <br>
 * 実装は、子クラスが行う。<br>
 *
 * @see DmServerContentsDownloadIntentService
 */
public abstract class DmServerLibraryContentsAndMetaDownloadIntentService extends
		DmServerContentsDownloadIntentService {

	/**
	 * コンテンツクライアントが同期対象であるかを返す。<br>
	 * 仮クライアントコンテンツ以外は、全て同期対象。 <br>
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
		// Trial client contents are skipped for download.
		return !proxy.isTrialClientContents(clientId);
	}

	/**
	 * リソースIDからクライアントIDを作成する。
	 *
	 * @param resourceId
	 * @return クライアントID
	 */
	@Override
	protected String generateClientId(String resourceId) {

		DmSyncUserInfoBean userInfoBean = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfoBean.getUserHomeUrl());
	}

	/**
	 * ServerIdからClientIdを作成する。 ServerId -> resourceId -> clientId <br>
	 *
	 * @param serverId
	 * @return クライアントID(取得できない場合があります)
	 */
	@Override
	protected String getClientIdFromServerId(String serverId) {
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		// The resource id may be null if the server id is unknown; the client id is then null too.
		String resourceId = utils.getResourceIdFromServerId(serverId);

		DmSyncUserInfoBean userInfoBean = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");

		// This strips the home URL prefix, so it must be the same URL that was used to build the
		// resource id.
		return DmLibrarySyncUtils.getClientIdFromResourceId(resourceId, userInfoBean.getUserHomeUrl());
	}
}
