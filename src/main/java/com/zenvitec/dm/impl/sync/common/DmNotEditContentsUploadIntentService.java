/*
 * Checks one client document that is not being edited against the server and removes the local
 * copy once the server copy is gone. Under a per-client lock it sends an HTTP HEAD for the
 * document's server id, and any status other than 404 leaves things unchanged. After a 404 in
 * recovery mode, the client copy is uploaded again instead. Otherwise the local resource is
 * removed inside a proxy transaction and the sync status is set to its download-delete end state.
 * Documents missing locally, or with pending delete, new or update sync info, are not compared
 * with the server.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;

import java.util.concurrent.Callable;

/**
 * 議事録ドキュメントアップロード（未編集）用IntentService
 * 
 * 未編集の議事録がサーバー上に存在しない場合、
 * クライアント側の議事録を削除します.
 */
public abstract class DmNotEditContentsUploadIntentService extends DmDigitalCabinetSyncIntentService {

	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}
	
	@Override
	public StatusCode processOne() {
		// For this service the entity id is a client document id.
		final String clientId = getEntityId();
		
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();
		
		if(!this.isSyncTargetClient(clientId)) {
			CmLog.warn("client id:%s is not target. skip next...", clientId);
			return StatusCode.FailSkipNext;
		}

        // ロックを取得(ロック自身の取得で失敗したらfalseが戻ってくる)
        boolean lockSuccess = lockClientId(clientId);
        // A failed lock returns before the try, so unlockClientId is not called for a lock that
        // was never held.
        if(!lockSuccess) {
            CmLog.warn("Unable to lock client ID");
            return StatusCode.FailSkipNext;
        }

		try {
			final FMWebDAVRequest request = utils.prepareRequest();

			StatusCode transProcessResult = StatusCode.Success;
			String serverId = null;

			// クライアント側にデータが存在しているかチェック
			boolean exists = proxy.hasContentsData(clientId);
			if(!exists) {
				CmLog.warn("Not updated because client document does not exist");

				// クライアント側に議事録がない場合、同期ステータスを削除して終了する
				proxy.deleteSyncStatus(clientId);
				// A missing local document counts as handled: its sync status is dropped and the
				// result is Success.
				transProcessResult = StatusCode.Success;
			}
			// クライアント側の同期ステータスが更新中(DL/UP)の場合は処理スキップ
			else if(proxy.containsDeleteSyncInfo(clientId) || proxy.containsNewSyncInfo(clientId) || proxy.containsUpdateSyncInfo(clientId) ) {
				// Pending delete, new or update sync info means the document is changing locally,
				// so it is not compared with the server and the item returns FailSkipNext.
				sendNotEditContentUploadEndMessage(clientId);
				transProcessResult = StatusCode.FailSkipNext;
			}
			// サーバーにリソースが存在するかチェック
			else {
				// サーバー側のリソースを探す
				serverId = proxy.getServerId (clientId);

				// Joins the base URL and server id with exactly one slash: "base" plus "abc" gives
				// "base/abc", and "base/" plus "abc" also gives "base/abc".
				String urlResourceId = utils.getServerUrl();
				if(urlResourceId.endsWith("/")) {
					urlResourceId = urlResourceId + serverId;
				}
				else {
					urlResourceId = urlResourceId + "/" + serverId;
				}

				request.setUrlString( urlResourceId );
				request.setTimeoutInterval( 60 );

				// HEAD retrieves only the response status, which is all the following branches
				// read.
				request.head();

				// サーバーにリソースが存在する場合
				if ( request.responseStatusCode() != 404 ) {
					// 何もしないが正常終了扱いにする
					CmLog.debug("server not modified.");
					// Any status other than 404, including server errors, is treated as "resource
					// exists", so only an explicit 404 leads to re-upload or removal.
					transProcessResult = StatusCode.Success;
				}
				// サーバーにリソースが存在せず、リカバリーモードが有効の場合
				else if (DmDigitalCabinetSyncIntentService.isRecovery()) {
					CmLog.info("Processing document upload in recovery mode : %s", clientId);

					// アップロードを開始
					sendOneContentUploadStartMessage(clientId);

					// An existing client revision is reused; a new one is generated and reserved
					// only when none is stored, and a failed reservation returns its status
					// directly.
					String lastSyncedRevision = proxy.getLastSyncedRevisionFromClient(clientId);
					if (lastSyncedRevision == null)
					{
						lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);
						if ((transProcessResult = reserveLastSyncedRevision(clientId, lastSyncedRevision)) != StatusCode.Success)
						{
							// 処理が失敗したら何もしない
							CmLog.info("Failed to save lastSyncedRevision for %s in recovery mode", clientId);
							return transProcessResult;
						}
					}

					// In recovery mode the full URL built above is passed as the resource id for
					// the upload.
					if ((transProcessResult = uploadNew(clientId, urlResourceId, lastSyncedRevision)) != StatusCode.Success)
					{
						// 処理が失敗したら何もしない
						CmLog.info("Failed to upload %s in recovery mode", clientId);
						sendOneContentUploadSkippedMessage(clientId);
						return transProcessResult;
					}

					// アップロードが完了したので、同期ステータスを完了状態にする
					sendOneContentUploadEndMessage(clientId);
					// A successful recovery upload closes the new-sync status, just as the
					// new-upload service does.
					proxy.setEndToNewSyncStatus(clientId);
					transProcessResult = StatusCode.Success;
				}
				// サーバーにリソースが存在しなかった場合
				else {
					// 削除処理を開始
					sendNotEditContentUploadStartMessage(clientId);

					// ローカルのClientDocumentを除去
					Callable<StatusCode> func = new Callable<StatusCode>() {
						// Run by executeTrans; a false removal result becomes FailSkipNext, and
						// exceptions are rethrown so they reach the catch around executeTrans.
						public StatusCode call() throws Exception {
							try {
								boolean transRet = proxy.removeClientResource(clientId);
								if(!transRet) {
									return StatusCode.FailSkipNext;
								}

								return StatusCode.Success;
							}
							catch(Exception e) {
								throw e;
							}
						}
					};
					try {
						// The result is whatever executeTrans returns; only Success goes on to set
						// the download-delete end status.
						transProcessResult = proxy.executeTrans(func);
						if (transProcessResult != StatusCode.Success)
						{
							CmLog.info("DmNotEditDocumentSyncManager#ProcessOne finished. transProcessResult = %s",
									   transProcessResult);
							return transProcessResult;
						}
						else
						{
							// 処理が成功したら同期ステータスを完了にする
							proxy.setEndToDownloadDeleteSyncStatus (clientId);
						}
					}
					catch(Exception e) {
						// 異常終了にする
						sendNotEditContentUploadSkippedMessage(clientId);
						// An exception during removal or status update stops the whole run with
						// FatalStopError instead of skipping this item.
						return StatusCode.FatalStopError;
					}

					// 削除処理完了
					sendNotEditContentUploadRemovedMessage(clientId);

					transProcessResult = StatusCode.Success;
				}
			}

			return transProcessResult;
		}
		finally {
	        // ロック解除
	        unlockClientId(clientId);
		}
	}

	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
	
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

    protected abstract void sendOneContentUploadStartMessage(String clientId);
    protected abstract void sendOneContentUploadEndMessage(String clientId);
    protected abstract void sendOneContentUploadSkippedMessage(String clientId);

    /**
     * Message hooks for the removal path, separate from the upload hooks used in recovery mode.
     */
    protected abstract void sendNotEditContentUploadStartMessage(String clientId);
    protected abstract void sendNotEditContentUploadEndMessage(String clientId);
    protected abstract void sendNotEditContentUploadSkippedMessage(String clientId);
    protected abstract void sendNotEditContentUploadRemovedMessage(String clientId);

}
