/*
 * Uploads one pending local deletion to the WebDAV server for a client id, for a subclass that
 * supplies the conflict handler and the start, end and skipped notifications. After the target
 * check, the id is locked and the stored delete info gives a server id, which becomes a resource
 * URL. The URL is probed with PROPFIND. If that fails, a HEAD decides between clearing the delete
 * status on 404 and stopping with FatalStopError. Otherwise server and client sync revisions are
 * compared to choose a server delete or onConflict. The lock is released in a finally block.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * The subclass supplies onConflict and the three notifications; uploadDelete, the lock calls and
 * the accessors are inherited.
 */
abstract public class DmDeleteContentsUploadIntentService extends DmDigitalCabinetSyncIntentService {
	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne() {
		StatusCode statusCode;
		
		String clientId = getEntityId();
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		IDmSyncClientContentsCproxy proxy = getContentsProxy();
		
		// The start message goes out before the target check, so a non-target id gets a start
		// message but no end or skipped message.
		sendDeleteContentUploadStartMessage(clientId);
		
		// 同期対象のclient_idか否かのチェック
		if (!isSyncTargetClient(clientId)) {
			CmLog.warn("client id:%s is not target. skip next...", clientId);
			return StatusCode.FailSkipNext;
		}

		// client_idをロックする。すでにロックされているならば次へ
		if (!lockClientId(clientId)) {
			CmLog.warn("Unable to lock client ID");
			sendDeleteContentUploadSkippedMessage(clientId);
			return StatusCode.FailSkipNext;
		}
				
		// The finally unlocks on every return inside, including the early ones below.
		try {
		
			// 既に同期済みの場合は処理なし
			if (!proxy.containsDeleteSyncInfo(clientId)) {
				sendDeleteContentUploadEndMessage(clientId);
				return StatusCode.FailSkipNext;
			}
			
			// server_id相当の値取得
			String serverId = proxy.getDeleteSyncServerId(clientId);
			
			// リソースIDに変換
			String resourceId = utils.getResourceIdFromServerId(serverId);
	
			// サーバーからファイルの存在を確認
			FMWebDAVRequest request = utils.prepareRequest();
			request.setUrlString(resourceId);
			request.setTimeoutInterval(60);
			// validateMultiStatus is true only for a 207 whose property statuses are all 200, 201
			// or 204; anything else triggers the HEAD probe below.
			request.propfind();
	
			if (utils.validateMultiStatus(request) != true) {
				// サーバー上にリソース無ではあるが404でない場合
				// 後続のサーバーアクセスは失敗すると思われる可能性が高いのでここで終了
				request = utils.prepareRequest();
				request.setUrlString(resourceId);
				request.setTimeoutInterval(60);
				request.head();
	
				// A 404 means the resource is already gone, so the delete status is cleared and
				// Success returned; any other status stops the run with FatalStopError.
				if (request.responseStatusCode() != 404) {
					// サーバー上にファイル無しではないので、サーバーエラー。
					CmLog.error("server maybe down... : status code=%s, response=%s", 
							request.responseStatusCode(), request.responseString());
					return StatusCode.FatalStopError;
				} else {
					// サーバーにファイルが無いので成功にして同期完了とする。client側のdelete同期データクリアする。
					proxy.setEndToDeleteSyncStatus(clientId);
					sendDeleteContentUploadEndMessage(clientId);
					return StatusCode.Success;
				}
			} else {
				// サーバーからProperties取得
				request.propertiesListing();
				
				// Only the first property map in HashMap iteration order is read; an empty map
				// leaves props and serverSyncTime null, which is handled below.
				HashMap<String, HashMap<String, String>> propsDic = request.deadProperties();
				Collection<HashMap<String, String>> values = propsDic.values();
				Iterator<HashMap<String,String>> e = values.iterator();
				
				HashMap<String, String> props = null;
				String serverSyncTime = null;
				if (e.hasNext()) {
					props = e.next();
					serverSyncTime = proxy.getLastSyncedRevisionFromServerDeadProperties(props);
				}
				
				// サーバーの同期時刻が取れなかった
				if (serverSyncTime == null) {
					CmLog.error("Not deleted because server resource's sync-time is not available");
					
					// Copied to a final local so the anonymous Callable can read it; the
					// Callable's status, run through executeTrans, is returned directly unless it
					// is Success.
					final String clientIdFinal = clientId;
					Callable<StatusCode> func = new Callable<StatusCode>() {
						@Override
						public StatusCode call() throws Exception {
							boolean bRet = proxy.disconnectFromServer(clientIdFinal);
							if (bRet == false) {
								return StatusCode.FailSkipNext;
							}
							return StatusCode.Success;
						}
					};
					try {
						statusCode = proxy.executeTrans(func);
						if (statusCode != StatusCode.Success) {
							return statusCode;
						}
					} catch (Exception ex) {
						statusCode = StatusCode.FailSkipNext;
					}
					if (statusCode == StatusCode.Success) {
						sendDeleteContentUploadEndMessage(clientId);		// 成功
					} else {
						sendDeleteContentUploadSkippedMessage(clientId);		// 失敗
					}
					sendDeleteContentUploadEndMessage(clientId);
					return StatusCode.Success;
				}
				
				String clientSyncTime = proxy.getLastSyncedRevisionFromClient(clientId);
				
				if (clientSyncTime == null) {
					// クライアントの同期時刻取得に失敗
					CmLog.error("Not deleted because client resource's sync-time is not available");
					sendDeleteContentUploadSkippedMessage(clientId);
					return StatusCode.FailSkipNext;
				}
				
				statusCode = StatusCode.Success;
				
				// Revisions are compared as strings first, then as numbers, e.g. server "100.500"
				// and client "100.5" differ as strings but parse equal, so in recovery mode the
				// server is not newer and the delete is uploaded; outside recovery it goes to
				// onConflict.
				if (serverSyncTime.equals(clientSyncTime) == false) {
					// リカバリの場合はclient側のdeleteが優先
					double serverSyncTimeD = Double.parseDouble(serverSyncTime);
					double clientSyncTimeD = Double.parseDouble(clientSyncTime);
					if (DmDigitalCabinetSyncIntentService.isRecovery() != true || serverSyncTimeD > clientSyncTimeD) {
						// 競合処理へ
						double serverLastupdate = Double.parseDouble(props.get("syncUpdate"));
						double clientLastupdate = proxy.getLastupdateTime(clientId);
						statusCode = onConflict(clientId, clientLastupdate, resourceId, serverLastupdate);
					} else {
						// サーバー上のコンテンツを削除
						statusCode = uploadDelete(clientId, resourceId);
						// Only a successful delete clears the status; any other result is returned
						// with the delete info left in place.
						if (statusCode == StatusCode.Success) {
							// ステータス更新
							proxy.setEndToDeleteSyncStatus(clientId);
							sendDeleteContentUploadEndMessage(clientId);
						}
					}
					
				} else {

					// 同期時刻が等しい場合
					// サーバー上のコンテンツを削除
					statusCode = uploadDelete(clientId, resourceId);

					if (statusCode == StatusCode.Success) {
						// ステータス更新
						proxy.setEndToDeleteSyncStatus(clientId);
						statusCode = StatusCode.Success;
						sendDeleteContentUploadEndMessage(clientId);
					}
				}
			}		
		} finally {
			// ロック解除
			unlockClientId(clientId);
		}
		
		return statusCode;
	}
	/**
	 * 終了処理
	 */
	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}
	
	// 同期対象の論理IDか調べる
	protected boolean isSyncTargetClient(String logicalId) {
		// The default accepts every id; subclasses override this to filter.
		return true;
	}
	// 競合発生
	protected abstract StatusCode onConflict(String clientId ,double clientLastupdate, String resourceId, double serverLastupdate);
	
	protected abstract void sendDeleteContentUploadStartMessage(String clientId);
	protected abstract void sendDeleteContentUploadEndMessage(String clientId);
	protected abstract void sendDeleteContentUploadSkippedMessage(String clientId);
}
