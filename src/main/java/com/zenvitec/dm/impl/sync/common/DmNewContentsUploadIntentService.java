/*
 * Uploads one newly created client document to the server as a single sync step. processOne reads
 * the entity id as a client id, confirms the document still exists, sends the start message, takes
 * a per-client lock, and continues only when new-sync info is recorded. It then works out the
 * resource id and last-synced revision from whether a server id is known and what the server's
 * dead properties hold, then calls uploadNew or onConflict. It marks the new-sync status complete
 * only on Success. Subclasses supply the progress messages and conflict handling, and the finally
 * block releases the lock once it has been taken.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;

import java.util.HashMap;

/**
 * 議事録ドキュメントアップロード（新規）用IntentService
 */
public abstract class DmNewContentsUploadIntentService extends DmDigitalCabinetSyncIntentService {

	/**
	 * No setup is needed before items are processed, so this always reports Success.
	 */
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
		
		// The default isSyncTargetClient accepts every client; subclasses can override it to
		// filter, and a rejected client leaves before any message is sent or lock is taken.
		if(!this.isSyncTargetClient(clientId)) {
			CmLog.warn("client id:%s is not target. skip next...", clientId);
			return StatusCode.FailSkipNext;
		}

		StatusCode statusCode;

        // クライアント側にデータが存在しているかチェック
        boolean exists = proxy.hasContentsData(clientId);
        // With no local document there is nothing to upload, so the sync status is dropped and the
        // item counts as done (Success) rather than skipped.
        if(!exists) {
            CmLog.warn("Not new sync because client document does not exist");

            // クライアント側に議事録がない場合、同期ステータスを削除して終了する
            proxy.deleteSyncStatus(clientId);

            statusCode = StatusCode.Success;
            return statusCode;
        }
		
		String serverId;
		
		String resourceId;
		String lastSyncedRevision;
		
		String serverLastSyncedRevision;
		String clientLastSyncedRevision;

        // アップロードを開始
        sendOneContentUploadStartMessage(clientId);

        // ロックを取得
        boolean lockSuccess = lockClientId(clientId);
        // From here each started upload ends with exactly one End or Skipped message; a failed
        // lock returns before the try, so no unlock is attempted.
        if(!lockSuccess) {
            CmLog.warn("Unable to lock client ID");

            statusCode = StatusCode.FailSkipNext;
            sendOneContentUploadSkippedMessage(clientId);

            return statusCode;
        }

		try {
            // 新規同期情報がなければスキップする
            boolean containsNewSyncInfo = proxy.containsNewSyncInfo(clientId);
            // Without a pending new-sync record the item is skipped; the finally block still
            // releases the lock.
            if(!containsNewSyncInfo) {
                statusCode = StatusCode.FailSkipNext;
                sendOneContentUploadSkippedMessage(clientId);

                return statusCode;
            }

            statusCode = StatusCode.Success;
			try {
				serverId = proxy.getServerId(clientId);
	
				// A null server id means the document has no server registration yet, so a server
				// id and default revision are reserved and both are read back from client state
				// before uploading.
				if ( serverId == null ) {
					this.reserveServerIdAndDefaultLastSyncedRevision( clientId );
					
					resourceId = this.getResourceIdFromClientId( clientId );
					
					lastSyncedRevision = proxy.getLastSyncedRevisionFromClient( clientId );
					
					statusCode = this.uploadNew( clientId, resourceId, lastSyncedRevision );
					
					if ( statusCode == StatusCode.Success ) {
						// 同期が成功した場合にだけ同期ステータスを完了にする
	                    proxy.setEndToNewSyncStatus(clientId);
					}
				} else {
					resourceId = utils.getResourceIdFromServerId( serverId );
					
					// A null result sends control to the final else, which generates a fresh
					// revision and uploads to the resource id already derived from the server id.
					final HashMap<String, String> deadProps = utils.getDeadPropertiesFromServer( resourceId );
					
					if ( deadProps != null ) {
						// サーバーリソースに関連する情報取得
						final double serverLastupdate = Double.parseDouble ( deadProps.get("syncUpdate") );
						final double clientLastupdate = proxy.getLastupdateTime ( clientId );
						
						// Four cases follow: no server revision means a fresh revision and upload;
						// no client revision means re-reserving ids and uploading; different
						// revisions mean onConflict; equal revisions mean a fresh revision and
						// upload.
						serverLastSyncedRevision = proxy.getLastSyncedRevisionFromServerDeadProperties( deadProps );
						clientLastSyncedRevision = proxy.getLastSyncedRevisionFromClient( clientId );

						if ( serverLastSyncedRevision == null ) {
							CmLog.error( "Not updated because server resource's sync-time is not available" );
		
							// lastSyncedRevisionを新たに生成して予約する
							lastSyncedRevision = utils.generateLastSyncedRevision( clientId, serverId );
							this.reserveLastSyncedRevision ( clientId, lastSyncedRevision );
							
							statusCode = this.uploadNew( clientId, resourceId, lastSyncedRevision );

							if ( statusCode == StatusCode.Success ) {
								// 同期が成功した場合にだけ同期ステータスを完了にする
								proxy.setEndToNewSyncStatus(clientId);
							}
						} else if ( clientLastSyncedRevision == null ) {
							CmLog.error( "Not updated because client resource's sync-time is not available" );

							// サーバーＩＤ/リビジョンを新たに予約する
							this.reserveServerIdAndDefaultLastSyncedRevision( clientId );

							// The reservation replaced the client's ids, so the revision and
							// resource id are read again from client state, not reused from the
							// server side.
							lastSyncedRevision = proxy.getLastSyncedRevisionFromClient( clientId );
							resourceId = this.getResourceIdFromClientId( clientId );
			
							statusCode = this.uploadNew( clientId, resourceId, lastSyncedRevision );

							if ( statusCode == StatusCode.Success ) {
								// 同期が成功した場合にだけ同期ステータスを完了にする
								proxy.setEndToNewSyncStatus(clientId);
							}
						} else if ( !serverLastSyncedRevision.equals(clientLastSyncedRevision) ) {
							// コンフリクト処理を行う
							statusCode = this.onConflict( clientId, clientLastupdate, resourceId, serverLastupdate );

							if ( statusCode == StatusCode.Success ) {
								// 同期が成功した場合にだけ同期ステータスを完了にする
								proxy.setEndToNewSyncStatus(clientId);
							}
						} else {
							// lastSyncedRevisionを新たに生成して予約する
							lastSyncedRevision = utils.generateLastSyncedRevision( clientId, serverId );
							this.reserveLastSyncedRevision ( clientId, lastSyncedRevision );
				
							statusCode = this.uploadNew( clientId, resourceId, lastSyncedRevision );

							if ( statusCode == StatusCode.Success ) {
								// 同期が成功した場合にだけ同期ステータスを完了にする
								proxy.setEndToNewSyncStatus(clientId);
							}
						}
					} else { // ( deadProps == null )
						// サーバーからdead propertyが取得できなかった場合
						// lastSyncedRevisionを新たに生成して予約する
						lastSyncedRevision = utils.generateLastSyncedRevision( clientId, serverId );
						this.reserveLastSyncedRevision ( clientId, lastSyncedRevision );
			
						statusCode = this.uploadNew( clientId, resourceId, lastSyncedRevision );

						if ( statusCode == StatusCode.Success ) {
							// 同期が成功した場合にだけ同期ステータスを完了にする
							proxy.setEndToNewSyncStatus(clientId);
						}
					}
				}
			} catch ( Exception e ) {
				// Any exception from the proxy, utils or upload becomes FailSkipNext, so the item
				// is skipped and the Skipped message is sent instead of the exception propagating.
				statusCode = StatusCode.FailSkipNext;
			}

	        // アップロード処理終了
	        if(statusCode == StatusCode.Success) {
	            sendOneContentUploadEndMessage(clientId);
	        }
	        else {
	            sendOneContentUploadSkippedMessage(clientId);
	        }
		} finally {
			// The unlock runs on every path after a successful lock, including the early skip
			// return inside the try.
			this.unlockClientId( clientId );
		}
			
		return statusCode;
	}

	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
	
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

    /**
     * Subclass hooks for progress reporting, called with the client id being uploaded.
     */
    protected abstract void sendOneContentUploadStartMessage(String clientId);
    protected abstract void sendOneContentUploadEndMessage(String clientId);
    protected abstract void sendOneContentUploadSkippedMessage(String clientId);

	/**
	 * onConflict
	 * 
	 * サーバーとクライアント双方にlastSyncedRevisionが存在し、かつその数値が異なるときに呼ばれる
	 *
	 * @param clientId クライアント側リソースＩＤ
	 * @param resourceId サーバ側リソースＩＤ
	 * @param clientLastupdate クライアント最終更新日時
	 * @param serverLastupdate サーバ最終更新日時
	 * @return 結果 - 正常終了の場合はStatusCode.Success
	 * 
	 */	
	protected abstract StatusCode onConflict( final String clientId, final double clientLastupdate, final String resourceId, final double serverLastupdate );

}
