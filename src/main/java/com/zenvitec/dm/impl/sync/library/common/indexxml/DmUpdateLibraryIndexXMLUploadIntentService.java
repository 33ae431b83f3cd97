/*
 * Resolves the special cases of an update upload of index XML. On a conflict, the server copy is
 * downloaded when the client is strictly older. Otherwise the server entry is linked to the client
 * ID and the client change is uploaded. An entry already on the trunk always takes that
 * link-and-upload path. An entry missing or disabled on the server is linked and then sent through
 * uploadNew. Each link-and-upload runs inside one proxy transaction built from a server ID and a
 * last-synced revision computed beforehand, and any exception in it yields FailSkipNext.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmUpdateContentsUploadIntentService;

import java.util.concurrent.Callable;

public abstract class DmUpdateLibraryIndexXMLUploadIntentService extends DmUpdateContentsUploadIntentService {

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
	 * <li>上り更新</li>
	 * </ul>
	 * </ul>
	 */
	@Override
	protected StatusCode onConflict(final String clientId, double clientLastupdate, final String resourceId, double serverLastupdate) {
		StatusCode result = StatusCode.Success;

		// Ties go to the client: with both times at 200.0, the else branch links and uploads.
		if (clientLastupdate < serverLastupdate) {
			// クライアント側がサーバ側より古い場合

			// クライアント側をリネームし,サーバ側を下り更新します.
			result = downloadUpdate(clientId, resourceId);
		} else {
			// クライアント側がサーバ側より同じかまたは新しい場合

			// クライアント側で新規登録する予定だったエントリに対して、サーバ側のクライアント間IDを再登録する。
			final DmDigitalCabinetAccessUtils utils = this.getAccessUtils();
        	final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy) this.getContentsProxy();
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
							// Aborts the callable before uploadUpdate, so no update is sent
							// without the stored ID link.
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

	/**
	 * 同期対象のエントリが同期トランクに存在する場合
	 * (他のクライアントで上り同期されたエントリである場合)
	 * 
	 */
	@Override
	protected StatusCode onClientIsTrunk(final String clientId, double clientLastupdate, final String resourceId,
			double serverLastupdate) {

		// There is no timestamp check here; unlike onConflict, the client is uploaded over the
		// trunk entry whichever side is newer.
		StatusCode result;

		// サーバ側がクライアント側より新しいか同じ場合、結局コンフリクトなので、同じ処理をする。
		final DmDigitalCabinetAccessUtils utils = this.getAccessUtils();
        final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy) this.getContentsProxy();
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
						throw new CmException();
					}

					result = uploadUpdate(clientId, resourceId, lastSyncedRevision);
					return result;
				}
			});
		} catch (Exception e) {
			CmLog.error(e);
			result = StatusCode.FailSkipNext;
		}

		return result;
	}

	/**
	 * サーバ側に更新対象のエントリのデータが存在しない場合に呼ばれる処理 <br>
	 * (DC上に存在するが無効フラグが立てられているエントリ、または取得できない場合) <br>
	 * サーバ側のエントリに無効フラグが立てられていた場合、無効フラグを戻して更新
	 * 
	 * @param clientId
	 *            クライアントID
	 * @param clientLastUpdate
	 *            クライアントの最終更新日時
	 * @param resourceId
	 *            サーバ上のエントリID
	 */
	@Override
	protected StatusCode onServerIsDeleted(final String clientId, double clientLastUpdate, final String resourceId) {

		// Uses the same link step as the update paths, but sends the content through uploadNew
		// rather than uploadUpdate.
		StatusCode result;

		final DmDigitalCabinetAccessUtils utils = this.getAccessUtils();
		final DmSyncClientLibraryIndexXMLProxy proxy = (DmSyncClientLibraryIndexXMLProxy) this.getContentsProxy();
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
						// A failed link stops the callable before uploadNew runs.
						throw new CmException();
					}

					result = uploadNew(clientId, resourceId, lastSyncedRevision);
					return result;
				}
			});
		} catch (Exception e) {
			CmLog.error(e);
			result = StatusCode.FailSkipNext;
		}

		return result;
	}

	@Override
	public StatusCode beforeProcess() {
		// Index XML needs no preparation or finishing step, so both hooks report Success
		// unconditionally.
		return StatusCode.Success;
	}

	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
}
