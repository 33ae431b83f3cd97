/*
 * Downloads one server resource into client storage; the entity id is a server resource id, and
 * its dead properties come as an intent extra. Temporary server ids are skipped, and deleted from
 * the server when the second check holds. An existing client document is locked and refreshed with
 * downloadUpdate only when it has no pending new, update or delete sync and its revision differs
 * from the server's. A resource without a client document gets a newly generated client id and
 * downloadNew, unless a delete sync for that server id already has a client id. A failure to set
 * the server-download status after a successful download stops the run with FatalStopError.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;

import java.util.HashMap;

/**
 * 議事録ドキュメントダウンロード用IntentService
 */
public abstract class DmServerContentsDownloadIntentService extends DmDigitalCabinetSyncIntentService {

	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public StatusCode processOne() {
		// Unlike the upload services, the entity id here is a server resource id.
		final String resourceId = getEntityId();
		
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		// Dead properties arrive through the extra under this key, so the cast is unchecked.
		final HashMap<String, String> deadProperties = (HashMap<String, String>) this.getHashMapExtra("mmjdm.sync.fw.extparam.key.deadProperties");

		final String serverId = utils.getServerIdForResourceId(resourceId);

		StatusCode statusCode;

		if ( utils.isTemporaryServerId(serverId) ) {
			if ( utils.isTemporaryServerId( serverId, true ) ) {
				// 一時IDのリソースをサーバーから削除する
				utils.deleteFromServer( resourceId );
			}
			CmLog.warn( "%s is temporary Id skipped.", serverId );
			// 新規に作成中のデータなのでスキップする
			sendServerContentDownloadSkippedMessage("");
			// Temporary ids count as Success so the run continues; the Skipped message carries an
			// empty client id because none has been resolved.
			statusCode = StatusCode.Success;
		}
		else {
			final IDmSyncClientContentsCproxy proxy = getContentsProxy();
			
			String clientId = null;
			// Read before the try; a null revision leads to FailSkipNext in the first branch
			// below.
			String serverSyncedTime = proxy.getLastSyncedRevisionFromServerDeadProperties( deadProperties );
	
			statusCode = StatusCode.Success;
            try {
				// A null client id means the server id has no local mapping, which sends control
				// to the new-download branches.
				clientId = this.getClientIdFromServerId( serverId );

				if ( serverSyncedTime == null ) {
					CmLog.error( "Not downloaded because server resource's update-time is not available" );

					sendServerContentDownloadSkippedMessage(clientId);
					statusCode = StatusCode.FailSkipNext;
	            }
				// 対応するデータがすでにクライアントに存在している場合
				else if ( (clientId != null) && proxy.hasContentsData(clientId) ) {
					if(!this.isSyncTargetClient(clientId)) {
						CmLog.warn("client id:%s is not target. skip next...", clientId);
						return StatusCode.FailSkipNext;
					}

			        // ロックを取得(ロック自身の取得で失敗したらfalseが戻ってくる)
			        boolean lockSuccess;
			        // Only this existing-document branch locks the client id; the new-download
			        // branches below run without a lock.
			        lockSuccess = lockClientId(clientId);
			        if(!lockSuccess) {
			            CmLog.warn("Unable to lock client ID");
						sendServerContentDownloadSkippedMessage(clientId);
			            return StatusCode.FailSkipNext;
			        }

			        try {
						// Pending local new or update sync wins over the server copy: nothing is
						// downloaded and the result is Success.
						if (isUpdatedClientDocument (clientId)) {
	                        // クライアント側で更新されている場合は何もしない
							statusCode = StatusCode.Success;
						} else if(proxy.containsDeleteSyncInfo(clientId)) {
						    // 削除同期中の場合は何もしない
							statusCode = StatusCode.Success;
	                    } else {
	                        // LastSyncedRevisionが異なっていればマージ処理を行う
	                        String clientSyncedTime = proxy.getLastSyncedRevisionFromClient( clientId );
	
	                        // A null client revision makes equals return false, so the download
	                        // goes ahead.
	                        boolean equals = serverSyncedTime.equals(clientSyncedTime);
	                        if(equals) {
	                            // 同じバージョンの場合はダウンロードを行わない
								statusCode = StatusCode.Success;
	                        }
	                        else {
	                            // マージ処理を行う
	                        	sendServerContentDownloadStartMessage(clientId);

	                        	StatusCode downloadSttus = downloadUpdate( clientId, resourceId );
	                        	if(downloadSttus == StatusCode.Success) {
									try {
										// After a successful download the status must also be
										// recorded; if that fails the whole run stops, and the
										// finally block still unlocks.
										proxy.setEndToServerDownloadStatus(clientId);
									}
									catch (Exception e) {
										sendServerContentDownloadSkippedMessage(clientId);
										return StatusCode.FatalStopError;
									}

		                        	sendServerContentDownloadEndMessage(clientId);
									statusCode = StatusCode.Success;
	                        	}
	                        	else {
	                        		sendServerContentDownloadSkippedMessage(clientId);
									// A failed update skips just this item.
									statusCode = StatusCode.FailSkipNext;
	                        	}
	                        }
	                    } // equals
                        
                    } finally {
                        // ロック解除
                        unlockClientId(clientId);
                    }
				}
				else {
					// A delete sync recorded for this server id, with a known client id, means the
					// client is removing it, so it is not downloaded again.
					if ( proxy.isDeleteSyncServerId(serverId) ) {
						String deleteClientId = proxy.getDeleteSyncClientIdFromServerId ( serverId );
						if ( deleteClientId != null ) {
							// 正常終了
							statusCode = StatusCode.Success;
						}
						else {
							// 削除同期中のクライアントIDが見つからない場合は新規にダウンロードする
							clientId = generateClientId(resourceId);
		
							sendServerContentDownloadStartMessage(clientId);
							// 新規にクライアント上に登録を作成して登録する
							statusCode = downloadNew( clientId, resourceId );
                            if(statusCode == StatusCode.Success) {
                            	try {
        							proxy.setEndToServerDownloadStatus(clientId);
                            	}
                            	catch (Exception e) {
                            		sendServerContentDownloadSkippedMessage(clientId);
        							return StatusCode.FatalStopError;
                            	}
	                        	sendServerContentDownloadEndMessage(clientId);
                            }
                            else {
                        		sendServerContentDownloadSkippedMessage(clientId);
                            }
						}
					} else {
						// No local mapping and no delete sync: the resource is new to this client.
						clientId = generateClientId(resourceId);
	
						sendServerContentDownloadStartMessage(clientId);
						// 新規にクライアント上に登録を作成して登録する
						statusCode = downloadNew( clientId, resourceId );
	                    if(statusCode == StatusCode.Success) {
	                    	try {
								proxy.setEndToServerDownloadStatus(clientId);
	                    	}
	                    	catch (Exception e) {
	                    		sendServerContentDownloadSkippedMessage(clientId);
								return StatusCode.FatalStopError;
	                    	}
                        	sendServerContentDownloadEndMessage(clientId);
	                    }
	                    else {
	                		sendServerContentDownloadSkippedMessage(clientId);
	                    }
					}
				}
			} finally {
			}
		}

		return statusCode;
	}

	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
	
	protected abstract void sendServerContentDownloadSkippedMessage(String clientId);
	protected abstract void sendServerContentDownloadStartMessage(String clientId);
	protected abstract void sendServerContentDownloadEndMessage(String clientId);
	
	/**
	 * The default accepts every client; subclasses can override it to filter.
	 */
	protected boolean isSyncTargetClient(String clientId) {
		return true;
	}

    /**
     * By default asks the proxy for a new client id; subclasses may override to derive one from
     * the resource id.
     */
    protected String generateClientId(String resourceId) {
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();

        return proxy.generateClientId();
    }

    protected String getClientIdFromServerId(String serverId) {
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();
        return proxy.getClientIdFromServerId(serverId);
    }

    /**
     * クライアント側に新規または更新の同期情報が存在するかどうかを返す
     */
    protected boolean isUpdatedClientDocument(String clientId) {
		// Delete sync info is left out here because processOne checks it separately.
		final IDmSyncClientContentsCproxy proxy = getContentsProxy();
        return proxy.containsNewSyncInfo(clientId) || proxy.containsUpdateSyncInfo(clientId);
    }

}
