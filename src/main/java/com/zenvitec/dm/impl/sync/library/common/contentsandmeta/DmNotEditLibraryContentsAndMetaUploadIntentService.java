package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.impl.sync.common.DmNotEditContentsUploadIntentService;

/**
 * 抽象クラス<br>
 * 同期ステータスが SYNC_STATUS_NOT_EDIT_UPLOAD のライブラリコンテンツに対してdigital cabinet上のコンテンツに更新をかける。
 * <br>
 * 実装は、子クラスが行う。<br>
 *
 * @see DmNotEditContentsUploadIntentService
 */
public abstract class DmNotEditLibraryContentsAndMetaUploadIntentService extends DmNotEditContentsUploadIntentService {

	/**
	 * コンテンツクライアントが同期対象であるかを返す。<br>
	 * 仮クライアントコンテンツ以外は、全て同期対象。 <br>
	 *
	 * @param clientId クライアントID。
	 * @return 真偽値。<br>
	 *         YES:同期対象。<br>
	 *         NO: 非同期対象。<br>
	 */
	@Override
	protected boolean isSyncTargetClient(String clientId){

		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy)getContentsProxy();
		// Trial client contents are never treated as sync targets.
		return !proxy.isTrialClientContents(clientId);
	}

}
