/*
 * Pushes edited library items to the server and handles the cases the base flow delegates: a
 * conflict, a newer client copy and a server copy that has been deleted. A conflict is decided by
 * comparing the cdUpdate metadata of the downloaded server copy against the client metadata,
 * without wrapping the transfer in a transaction. Each successful upload sends a one-contents
 * upload end message. A failed new upload after a server deletion instead removes the server
 * resource and sends a skipped message. The before and after hooks do nothing and report success.
 */
package com.zenvitec.dm.impl.sync.library.common.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmUpdateContentsUploadIntentService;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * 抽象クラス<br>
 * 同期ステータスが SYNC_STATUS_UPDATE_UPLOAD のライブラリコンテンツに対してdigital cabinet上のコンテンツに更新をかける。<br>
 * <br>
 * 実装は、子クラスが行う。<br>
 *
 * @see DmUpdateContentsUploadIntentService
 */
public abstract class DmUpdateLibraryContentsAndMetaUploadIntentService extends
		DmUpdateContentsUploadIntentService {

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
		return !proxy.isTrialClientContents(clientId);
	}

	/**
	 * 更新衝突時の処理<br>
	 * <br>
	 * サーバーの方が新しければダウンロードし、そうでなければアップロードする。
	 *
	 * @return 処理ステータス。<br>
	 */
	@Override
	protected StatusCode onConflict(final String clientId, final double clientLastupdate,
			final String resourceId, final double serverLastupdate) {

		final DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();

		// ダウンロードする。
		DmDigitalCabinetAccessUtils.ContentsBean bean = utils.downloadFromServer(resourceId, true);
		// コンテンツファイルの移動
		proxy.writeContentsFilePathToTemporary(clientId, bean.contentsFile);

		// The server copy has just been staged as temporary data for clientId, so this map holds
		// its metadata; both maps need a numeric cdUpdate, or the unboxing throws.
		HashMap<String, Object> serverDict = proxy.getTemporaryMetaDataHashMap(clientId);
		Number seUpdateN = (Number) serverDict.get("cdUpdate");
		double seUpdate = seUpdateN.doubleValue();

		HashMap<String, Object> clientDict =  proxy.getClientMetaDictionaryForJson(clientId);
		Number clientUpdateN = (Number)clientDict.get("cdUpdate");
		double clientUpdate = clientUpdateN.doubleValue();

		StatusCode resp;
		// Only a strictly older client downloads; equal timestamps upload, and the end message is
		// sent only when that upload succeeds.
		if(clientUpdate < seUpdate){
			resp = downloadUpdate(clientId, resourceId);
		}else{
			String serverId = utils.getServerIdForResourceId(resourceId);
			String lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);
			resp = uploadUpdate(clientId, resourceId, lastSyncedRevision);
			if(resp == StatusCode.Success){
				sendOneContentsUploadEndMessage(clientId);
			}
		}
		return resp;
	}

	/**
	 * クライアントが最新版である場合の処理。<br>
	 *
	 * @param clientId
	 *            -- クライアント。
	 * @param clientLastupdate
	 *            -- クライアント側で保持する更新日付。
	 * @param resourceId
	 *            -- サーバー側のリソースID。
	 * @param serverLastupdate
	 *            -- サーバー側で保持する更新日付。
	 * @return 処理ステータス。<br>
	 */
	@Override
	protected StatusCode onClientIsTrunk(String clientId, double clientLastupdate, String resourceId,
			double serverLastupdate){

		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		String serverId = utils.getServerIdForResourceId(resourceId);

		// The upload needs the last synced revision, built from the client id and the server id
		// resolved from the resource id.
		String lastSycedRevision = utils.generateLastSyncedRevision(clientId, serverId);
		StatusCode statusCode = uploadUpdate(clientId, resourceId, lastSycedRevision);
		if(statusCode == StatusCode.Success){
			sendOneContentsUploadEndMessage(clientId);
		}

		return statusCode;
	}

	/**
	 * サーバー側に対象が存在しない場合の処理。<br>
	 * サーバーとの接続を解除し、新規としてアップロードする。<br>
	 *
	 * @param clientId
	 *            -- クライアントID。
	 * @return 処理ステータス。<br>
	 */
	@Override
	protected StatusCode onServerIsDeleted(final String clientId, double clientLastUpdate,
			final String resourceId) {

		DmSyncClientLibraryContentsAndMetaProxy proxy = (DmSyncClientLibraryContentsAndMetaProxy) getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();

		// サーバーとの接続を解除する
		final String cl = clientId;
		Callable<Void> c = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// A false result is turned into an exception, so executeTrans fails and the method
				// returns FailSkipNext without uploading.
				boolean ret = proxy.disconnectFromServer(cl);
				if (!ret) {
					throw new Exception();
				}
				return null;
			}
		};

		try {
			proxy.executeTrans(c);
		} catch (Exception e) {
			return StatusCode.FailSkipNext;
		}

		String serverId = utils.getServerIdForResourceId(resourceId);
		String lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);
		// After disconnecting, the item is sent as new content under the same resource id.
		StatusCode judgeCode = uploadNew(clientId, resourceId, lastSyncedRevision);

		// On failure the server resource is deleted and a skipped message is sent instead of the
		// end message.
		if (judgeCode != StatusCode.Success) {
			// 失敗した場合は、サーバー上のリソースを削除する。
			utils.deleteFromServer(resourceId);
			sendOneContentsUploadSkippedMessage(clientId);
		} else {
			sendOneContentsUploadEndMessage(clientId);
		}

		return judgeCode;
	}

	/**
	 * 前処理。何もしない。<br>
	 *
	 * @return 処理ステータス。<br>
	 */
	@Override
	public StatusCode beforeProcess() {

		return StatusCode.Success;
	}

	/**
	 * 後処理。何もしない。<br>
	 *
	 * @return 処理ステータス。<br>
	 */
	@Override
	public StatusCode afterProcess() {

		return StatusCode.Success;
	}
}
