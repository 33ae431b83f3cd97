/*
 * Template for uploading one library entry's updated contents. processOne checks the client id and
 * locks it, then requires update sync info and a server id. Next it fetches the server resource's
 * dead properties and compares the last-synced revisions on both sides. The result routes to the
 * subclass hooks onConflict, onClientIsTrunk or onServerIsDeleted. On the recovery path it instead
 * reserves a fresh revision and uploads the entry as new. Subclasses also supply the start, end
 * and skipped messages; the lock is released in a finally block.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.util.HashMap;

//
// 各なしLibraryのコンテンツをUpdateさせるケースの処理ベースクラス
//
abstract public class DmUpdateContentsUploadIntentService extends DmDigitalCabinetSyncIntentService {

	@Override
	public final StatusCode processOne() {
		String clientId = getEntityId();

		DmDigitalCabinetAccessUtils dcaUtils = getAccessUtils();
		
		IDmSyncClientContentsCproxy proxy = getContentsProxy();
		DmIntentService.StatusCode status = StatusCode.Success;
		// isDequeue starts true and is set false by each failed check, which gates the later steps
		// inside the locked block.
		boolean isDequeue = true;
		
		// 処理対象外の場合は除外しキューをskip-next
		if(!isSyncTargetClient(clientId)) {
			CmLog.warn("client id:%s is not target. skip next...", clientId);
			status = StatusCode.FailSkipNext;

		} else {
			sendOneContentsUploadStartMessage(clientId);

			// データがない場合は同期状態を削除してWarnで終わる
			// 不整合データだが仕様とする。対象dataをdequeueして次へ
			if (!proxy.hasContentsData(clientId)) {
				CmLog.warn("Not updated because client document does not exist");
				proxy.deleteSyncStatus(clientId);
				sendOneContentsUploadEndMessage(clientId);
				
			} else if(!lockClientId(clientId)) {
				CmLog.warn("Unable to lock client ID");
				sendOneContentsUploadSkippedMessage(clientId);
				status = StatusCode.FailSkipNext;
				
			} else {
				try {
							
					// Upload系始まりでUpdateInfoがないとUpdatedataの指定ができないためearlyExit
					{
						// An update cannot be named without update sync info, so the skip is set
						// here and the remaining checks are bypassed.
						if (!proxy.containsUpdateSyncInfo(clientId)) {
							sendOneContentsUploadSkippedMessage(clientId);
							isDequeue = false;
							status = StatusCode.FailSkipNext;
						}
					}
	
					String serverId = null;
					if (isDequeue) {
						serverId = proxy.getServerId(clientId);
					}
	
					// serverIdがない場合はSkipで終わる。
					{
						// A null server id skips the entry, because the server resource id is
						// derived from it.
						if (isDequeue && serverId == null) {
							sendOneContentsUploadSkippedMessage(clientId);
							isDequeue = false;
							status = StatusCode.FailSkipNext;
						}
					}
	
					if (isDequeue) {
						
						status = StatusCode.Success;
						
						// serverからプロパティを取得
						String resourceId = dcaUtils.getResourceIdFromServerId(serverId);
						HashMap<String, String> deadProps = dcaUtils.getDeadPropertiesFromServer(resourceId);
	
						// serverにデータがある、かつProperty無しの場合はrecovery対象なので、
						// onConflictは通らないようにする
						// lastSyncedRevisionがnullの場合はエラーでスキップさせる
						if (deadProps != null) {
	
							// A missing "syncUpdate" property makes parseDouble throw; the catch
							// below turns that into FailSkipNext.
							double lastUpdateTimeInServer = Double.parseDouble(deadProps.get("syncUpdate"));
							double lastUpdateTimeInClient = proxy.getLastupdateTime(clientId);
	
							String lastSyncedRevisionInServer = proxy.getLastSyncedRevisionFromServerDeadProperties(deadProps);
							String lastSyncedRevisionInClient = proxy.getLastSyncedRevisionFromClient(clientId);
	
							// 1. serverLastSycnedRevisionがない場合はlastSynced-updateをSkipさせる。
							if (lastSyncedRevisionInServer == null) {
								CmLog.error("Not updated because server resource's lastsynced-revision is not available.");
								sendOneContentsUploadSkippedMessage(clientId);
								isDequeue = false;
								status = StatusCode.FailSkipNext;
	
							// 2. clientLastSycnedRevisionがない場合はlastSynced-updateをSkipさせる。
							} else if (lastSyncedRevisionInClient == null) {
								CmLog.error("Not updated because client resource's lastsynced-revision is not available.");
								sendOneContentsUploadSkippedMessage(clientId);
								isDequeue = false;
								status = StatusCode.FailSkipNext;
	
							// 3. client, server共にlastSynced-revisionがあるケースで、
							// 	  2つのlastSynced-revisionが一致していない場合、Conflictとして処理する
							} else if (!lastSyncedRevisionInServer.equals(lastSyncedRevisionInClient)) {
								// For each hook, Success marks the update finished and sends the
								// end message; any other status is collapsed into FailSkipNext
								// with a skipped message.
								status = onConflict(clientId, lastUpdateTimeInClient, resourceId, lastUpdateTimeInServer);
								if(status == StatusCode.Success)	{
									proxy.setEndToUpdateSyncStatus(clientId);
									sendOneContentsUploadEndMessage(clientId);
								}
								else {
									sendOneContentsUploadSkippedMessage(clientId);
									isDequeue = false;
									status = StatusCode.FailSkipNext;
								}
	
							// 4. この場合はClientがTrunkで、Server側がLogとして処理できるケース	
							} else {
								status = onClientIsTrunk(clientId, lastUpdateTimeInClient, resourceId, lastUpdateTimeInServer);
								if(status == StatusCode.Success)	{
									proxy.setEndToUpdateSyncStatus(clientId);
									sendOneContentsUploadEndMessage(clientId);
								}
								else {
									sendOneContentsUploadSkippedMessage(clientId);
									isDequeue = false;
									status = StatusCode.FailSkipNext;
								}
							}
	
						// 5. serverPropがない場合は2種類のケースがあるが、単純にケースを分けておく
						} else {
							
							// clientがリカバリモードの場合はupdateを処理し、lastSyncedRevision.xmlを共有させる
							if (DmDigitalCabinetSyncIntentService.isRecovery()) {
								CmLog.info("Processing document upload in recovery mode : %s", clientId);
	
								sendOneContentsUploadStartMessage(clientId);
	
								String lastSyncedRevision = dcaUtils.generateLastSyncedRevision(clientId, serverId);
	
								// The revision is reserved before the upload, so that a failure to
								// save it stops the upload from starting.
								status = reserveLastSyncedRevision(clientId, lastSyncedRevision);
								if (status != StatusCode.Success) {
									CmLog.info("Failed to save lastSyncedRevision for %s in recovery mode", clientId);
									sendOneContentsUploadSkippedMessage(clientId);
									// The early return skips the status handling below, but the
									// finally block still unlocks the id.
									return status;
								} else {
									status = uploadNew(clientId, resourceId, lastSyncedRevision);
									if (status == StatusCode.Success) {
										sendOneContentsUploadStartMessage(clientId);
									} else {
										CmLog.info("Failed to upload {0} in recovery mode", clientId);
										sendOneContentsUploadSkippedMessage(clientId);
										return status;
									}
								}
	
							// clientが recovery ModeじゃないらDeleteとして処理する
							} else {
								double lastUpdateTimeInClient = proxy.getLastupdateTime(clientId);
	
								status = onServerIsDeleted(clientId, lastUpdateTimeInClient, resourceId);
							}
	
							// This handles both the recovery path and the deleted path: only
							// Success marks the update finished.
							if(status == StatusCode.Success)	{
								proxy.setEndToUpdateSyncStatus(clientId);
								sendOneContentsUploadEndMessage(clientId);
							}
							else {
								sendOneContentsUploadSkippedMessage(clientId);
								isDequeue = false;
								status = StatusCode.FailSkipNext;
							}
						}
					}
						  
				} catch (Exception e) {
					CmLog.error(e);
					isDequeue = false;
					status = StatusCode.FailSkipNext;
				} finally {
					// Runs on every path that acquired the lock, early returns included.
					unlockClientId(clientId);
				}
			}
		}

		return status;
	}

	// 本チェック処理へ派生クラスであらかじめ処理対象外を除外する
	protected boolean isSyncTargetClient(String clientId) {
		// Subclasses override this to leave out ids; the default accepts every id.
		return true;
	}

	// 各lib処理別の詳細処理は派生クラスが定義する
	// 成功した場合はstatus=successを返す
	abstract protected StatusCode onConflict(String clientId, double lastUpdateTimeInClient, String resourceId, double lastUpdateTimeInServer);
	/**
	 * Called only when both revisions are present and equal; the result maps to the end or skipped
	 * message as for onConflict.
	 */
	abstract protected StatusCode onClientIsTrunk(String clientId, double lastUpdateTimeInClient, String resourceId, double lastUpdateTimeInServer);
	/**
	 * Called outside recovery mode when the server returns no dead properties for the resource.
	 */
	abstract protected StatusCode onServerIsDeleted(String clientId, double lastUpdateTimeInClient, String resourceId);

	// 各種メッセージ処理を行う。
	abstract protected void sendOneContentsUploadStartMessage(String clientId);
	abstract protected void sendOneContentsUploadEndMessage(String clientId);
	abstract protected void sendOneContentsUploadSkippedMessage(String clientId);
}
