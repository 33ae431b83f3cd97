package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdTurnOffEditFlagParams;
import com.zenvitec.sd.cs.params.SdTurnOnEditFlagParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdTurnOnEditFlagResult;
import com.zenvitec.sd.entities.SdMODocument;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

	// =========================================================================
	// MARK: - Defines
	// =========================================================================

	// パス
	static private final String CONTENTS_DIR = "/.sdcontents";
	static private final String THUMBNAIL_DIR = "/.sdthumbnails";

	// =========================================================================
	// MARK: - Static Methods
	// =========================================================================

	static public String documentContensRootDir() {
		return CmUtils.getPrivateDataDirectory() + CONTENTS_DIR;
	}
	
	static public String documentThumbnailRootDir() {
		return CmUtils.getTemporaryDataDirectory() + THUMBNAIL_DIR;
	}

	static public String documentContentsDirPathWithName(String dirName) {
		String rootDirPath = SdDriveDocumentManager.documentContensRootDir();
		File rootDir = new File(rootDirPath);
		if (rootDir.exists() == false) {
			// mkdir creates only the last directory level, so the private or temporary data
			// directory must already exist. The return value is ignored.
			rootDir.mkdir();
		}
		return rootDirPath + "/" + dirName;
	}
	
	static public String documentThumbnailDirPathWithName(String dirName) {
		String rootDirPath = SdDriveDocumentManager.documentThumbnailRootDir();
		File rootDir = new File(rootDirPath);
		if (rootDir.exists() == false) {
			rootDir.mkdir();
		}
		return rootDirPath + "/" + dirName;
	}

	static public String dirNameForDrive(String driveId, String localCacheId) {
		// Combines the two ids into one directory name so each drive/cache pair gets its own
		// folder, for example "d1_c9".
		return String.format("%s_%s", driveId, localCacheId);
	}
	
	// =========================================================================
	// MARK: - Properties
	// =========================================================================

	// データコンテキスト
	static private final int MMJSD_NUMBER_CASHE_SPAN = 0;				// キャッシュ永続化スパン
	static private final int NUMBER_OF_MANAGEDOBJECT_PROCESSED_AT_SAVE = 1000; // スライス数	
	
	// ロック
	static public final Object m_lockObject = new Object(); // 同期用ロックオブジェクト
	
	// 各種マネージャ
	protected SdDriveContentsMOCManager m_managedObjectContextManager;	// ユーザ別フォルダのマネージャ
	protected SdDriveContentsMOManager m_managedObjectManager;			// ユーザ別フォルダのマネージャ
	protected SdCloudService m_cloudService;							// サービスコネクタ
	protected boolean m_locked;											// ドライブのロック状態
	protected HashMap<String, Object> m_lockedIds = new HashMap<String, Object>();	// ロック中ドキュメント一覧
	protected Boolean m_needSyncFlag;									// 同期要否フラグ
	protected SdDriveMembers m_members = new SdDriveMembers();			// メンバリスト(ユーザ別フォルダで保持するデータ）
	private boolean m_updateMemberWaiting = false;						// メンバリスト取得リトライ待ちフラグ
	
	// =========================================================================
	// MARK: - Accessors
	// =========================================================================
	
	public SdDriveContentsMOCManager getManagedObjectContextManager() {
		return m_managedObjectContextManager;
	}
	
	public boolean getLocked() {
		return m_locked;
	}
	
	public void setLocked(boolean value) {
		m_locked = value;
	}

	public SdCloudService getCloudService() {
		return m_cloudService;
	}

	// =========================================================================
	// MARK: - Constructor
	// =========================================================================
	
	public SdDriveDocumentManager(SdDriveContentsMOCManager mocManager, SdCloudServiceContext cloudServiceContext) {
		m_managedObjectContextManager = mocManager;
		m_managedObjectManager = new SdDriveContentsMOManager();
		m_cloudService = new SdCloudService(cloudServiceContext);
	}

	// =========================================================================
	// MARK: - Methods
	// =========================================================================

	// ローカルの変更を検知する
	public boolean hasChangedContents() {
		
		// Any change check that throws is logged and reported as "no change", so an error never
		// forces a sync on its own.
		boolean changed = false;
		
		SdManagedObjectContext childContext = m_managedObjectContextManager
				.createChildContext();
		if (childContext == null)
			return changed;
		
		try {
			// Checks run in order and stop at the first hit, so the cheaper or more common changes
			// can end the scan early. The child context is closed in finally on every path.
			if (m_managedObjectManager.hasChangedTags(childContext)) {
				return true;
			}
			
			if (m_managedObjectManager.isChangedTagOrderByDefaultId(childContext)) {
				return true;
			}

			if (m_managedObjectManager.hasChangedFolders(childContext)) {
				return true;
			}

			if (m_managedObjectManager.hasChangedChildrenOrders(childContext)) {
				return true;
			}

			if (m_managedObjectManager.hasChangedDocuments(childContext)) {
				return true;
			}

			if (m_managedObjectManager.hasChangedTitleOrTagDocumentsWithoutDeleted(childContext)) {
				return true;
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR hasChangedContents: %s", e.getMessage());
		} finally {
			if (childContext != null)
				childContext.close();
		}

		return changed;
	}

	// 同期要否フラグ取得
	public boolean needSyncFlag() {
		// Caches the result of the full change scan. A null value means unknown, and the next call
		// runs hasChangedContents again; resetNeedSyncFlag forces this after local edits.
		Boolean flag = m_needSyncFlag;
		if (flag == null) {
			flag = hasChangedContents();
			m_needSyncFlag = flag;
		}
		return flag;
	}
	
	// 同期要否フラグリセット
	public void resetNeedSyncFlag() {
		m_needSyncFlag = null;
	}
	
	// ＝＝＝ メンバー取得 ＝＝＝
	
	// メンバーのクリア
	public void clearMembers() {
		synchronized (m_members) {
			m_members.updated = null;
			m_members.memberMap = null;
			m_members.memberList = null;
		}
	}

	// メンバー取得(リスト) updateMemebersで常に最新のものを取得
	public List<Map<String, Object>> memberList() {
		updateMembers();
		synchronized (m_members) {
			return m_members.memberList;
		}
	}

	// メンバー取得(Map) updateMemebersで常に最新のものを取得
	public Map<String, Object> memberMap() {
		updateMembers();
		synchronized (m_members) {
			return m_members.memberMap;
		}
	}
	
	// コンテンツパス取得
	public String contentsPathWithDocId(final String docId) {
		return documentContentsDirPathWithName(dirNameForDrive(
				m_managedObjectContextManager.getDriveId(),
				m_managedObjectContextManager.getLocalCacheId()))
				+ "/" + docId;
	}
	
	public String thumbnailPathWithDocId(final String docId, final String contentsRevision, final Date contentsUpdate) {
		// The revision and update time are part of the thumbnail name, so a new revision gets a
		// new file and never reuses an old thumbnail. A null date is written as -1, for example
		// "doc1_r3_-1".
		String filename = String.format("%s_%s_%d",
				docId, contentsRevision, contentsUpdate == null ? -1 : contentsUpdate.getTime());
		return documentThumbnailDirPathWithName(dirNameForDrive(
				m_managedObjectContextManager.getDriveId(),
				m_managedObjectContextManager.getLocalCacheId()))
				+ "/" + filename;
	}

	// ＝＝＝  サービスメソッド ＝＝＝
	
	// サービスがメンテナンス中か否か
	public boolean isCloudServiceUnderMaintenance() {
		// サービスメンテナンス確認
		SdGetMaintenanceInfoParams mparams = new SdGetMaintenanceInfoParams();

		SdGetMaintenanceInfoResult mresult = m_cloudService
				.executeGetMaintenanceInfoWithParams(mparams);
		// With no result from the service, it is treated as under maintenance, so callers stop
		// instead of going ahead against an unknown server state.
		boolean rc = true;
		if (mresult != null)
			rc = mresult.isUnderMaintenance;
		return rc;
	}

	// ＝＝＝ ドキュメントロック／アンロック ＝＝＝

	// ドキュメントのロック
	synchronized public boolean lockDocument(final String docId) {
		// Non-reentrant lock per document id: a second lock on the same id returns false until
		// unlockDocument removes it. A null id is never locked.
		boolean rc = false;
		if ((docId != null)
				&& (m_lockedIds.get(docId) == null)) {
			// Only the key's presence matters; the placeholder value keeps get() from returning
			// null for a locked id.
			m_lockedIds.put(docId, SdUtils.NULL_OBJECT);
			rc = true;
		}
		return rc;
	}
	
	// ドキュメントのアンロック
	synchronized public void unlockDocument(final String docId) {
		if (docId != null) {
			m_lockedIds.remove(docId);
		}
	}

	// 編集中フラグの設定
	public String turnOnEditFlag(final String docId, boolean force) {
		
		String locationId = SdDriveManager.getInstance().getLocationId();
		SdDocumentMetaDataBean bean = getDocumentInfo(docId);

		SdTurnOnEditFlagParams params = new SdTurnOnEditFlagParams();
		params.documentId = docId;
		// A document unknown to the local store is sent with a null contents revision instead of
		// failing locally.
		params.contentsRevision = bean != null ? bean.getContentsRevision() : null;
		params.force = force;
		params.locationId = locationId;

		SdTurnOnEditFlagResult result = (SdTurnOnEditFlagResult)m_cloudService.executeWithAutoLoginFor(
				"executeTurnOnEditFlagWithParams",
				params);
		// Returns "-1" when the server reports an edit flag is already held. Otherwise it returns
		// the server's userId, or null when the request produced no result.
		return (result != null) ? result.hasEditFlag ? "-1" : result.userId : null;
	}
	
	// 編集中フラグの解除
	public void turnOffEditFlag(final String docId) {
		
		String locationId = SdDriveManager.getInstance().getLocationId();
		SdDocumentMetaDataBean bean = getDocumentInfo(docId);

		SdTurnOffEditFlagParams params = new SdTurnOffEditFlagParams();
		params.documentId = docId;
		params.contentsRevision = bean != null ? bean.getContentsRevision() : null;
		params.locationId = locationId;

		// 編集中フラグの消去
		m_cloudService.executeWithAutoLoginFor("executeTurnOffEditFlagWithParams", params);
	}
	
	// タイトルの更新
	public void updateDocumentTitle(final String docId, final String title, final SdSuccessBlock success, final SdFailureBlock failure) {
		// Resets the flag first so the next needSyncFlag call scans again, even when this update
		// fails.
		resetNeedSyncFlag();
		
		// 引数チェック
		if ((docId == null) || (title == null)) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}

		// データストアからドキュメント取得
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			// ロックチェック
			if (m_locked == true) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			
			// -----------------------------
			// トランザクション ブロック API
			// -----------------------------
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			// Taken once outside the transaction so the title and its update time use the same
			// instant.
			final Date nowDate = new Date();	// 更新日更新用
			final SdManagedObjectContext childContext_final = childContext;
			final SdValue<SdError> err = new SdValue<SdError>();
			childContext.performBlock(new SdBlock<Void>(){
				@Override
				public Void call() throws Exception {
					try {
						childContext_final.callInTransaction(new Callable<Void>(){
							@Override
							public Void call() throws Exception {
								SdMODocument moDocument = moMgr.getDocumentById(docId, childContext_final);
								// Soft-deleted documents are treated as missing and cannot be
								// renamed.
								if (moDocument == null || moDocument.getDeleteFlag()) {
									err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
								} else {
									// 更新日を直接更新
									moDocument.setTitle(title);
									moDocument.setTitleUpdate(nowDate);
									// Marks the title as changed locally so the sync can find it.
									moDocument.setTitleUpdateFlag(true);
									moMgr.updateDocument(moDocument, childContext_final);
								}
								return null;
							}
						});						
					} catch (SQLException e) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentTitle:%s", e.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});			
			
			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentTitle: %s", e.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (childContext != null)
				childContext.close();
		}
	}

	// ＝＝＝ コンテンツの取得 ＝＝＝
	
	// コンテンツの更新
	public void getDocumentContents(
			final String docId,
			final SdRequestCanceller reqCanceller,
			final SdSuccessBlock success, final SdFailureBlock failure) {
		
		// 引数チェック
		if (docId == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}

		final HashMap<String, Object> ret = new HashMap<String, Object>();
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			// データストアからドキュメント取得
			boolean isChangeDocument = false;
			SdMODocument moDocument = m_managedObjectManager.getDocumentById(docId, childContext);
			
			// 削除済みならエラーリターン
			if (moDocument != null && moDocument.getDeleteFlag()) {
				// This path calls failure directly instead of using callFailure, so here failure
				// must not be null.
				failure.setArgument(new SdError(SdErrCode.DocumentNotFoundError));
				failure.call();
				return;
			}

			// コンテンツ更新の必要性をチェック
			if (moDocument != null && moDocument.getContentsUpdateFlag()) {
				isChangeDocument = true;
			}
			
			// ローカルのコンテンツ有無を確認
			File contentsFile = new File(contentsPathWithDocId(docId));
			boolean isExist = contentsFile.exists();

			// すでにコンテンツがあり、更新済みであればそのまま返す(クラウドへは問い合わせない)
			if (isExist && isChangeDocument) {
				callSuccess(success, ret);
				return;
			}

			// ＝＝＝ サーバメンテナンス確認の実行 ＝＝＝

			SdGetMaintenanceInfoParams mparams = new SdGetMaintenanceInfoParams();
			mparams.setRequestCanceller(reqCanceller);
			SdGetMaintenanceInfoResult mresult = m_cloudService
					.executeGetMaintenanceInfoWithParams(mparams);
			// Cancellation is checked after each network call instead of relying on the call to
			// fail, so a cancelled request always ends with RequestCancelError, not with whatever
			// the call returned.
			if (reqCanceller != null && reqCanceller.isCancel() == true) {
				callFailure(failure, new SdError(SdErrCode.RequestCancelError));
				return;
			}

			SdError err = null;
			if (mresult != null) {
				if (!mresult.isUnderMaintenance) {

					boolean isDownload = false;

					// ＝＝＝ ドキュメントが存在する場合 ＝＝＝

					if (isExist) {

						// ＝＝＝ ドキュメントのメタ情報の取得 ＝＝＝

						Boolean isLastRev = null;

						// サービスメソッド実行(executeGetDocumentMeta)
						SdGetDocumentMetaParams params = new SdGetDocumentMetaParams();
						params.documentId = docId;
						params.setRequestCanceller(reqCanceller);
						params.contentsRevisionOnly = true; // リビジョンだけ取得すればよい
						SdGetDocumentMetaResult result = (SdGetDocumentMetaResult) m_cloudService
								.executeWithAutoLoginFor(
										"executeGetDocumentMetaWithParams",
										params);

						if (result != null) {
							// Only the error codes listed in this switch abort the request. Any
							// other nonzero code falls through with isLastRev still null and is
							// treated like an unreachable server.
							if (result.errorCode == 0) {
								if ((docId.equals(result.documentId) == true)
										&& (result.meta != null)) {
									// メタ情報からコンテンツのリビジョンを取得
									final String revision = (String) result.meta
											.get("contentsRevision");

									// リビジョンを比較して最新か否かを確認
									if (moDocument.getContentsRevision() != null
											&& moDocument.getContentsRevision()
													.equals(revision)) {
										isLastRev = true; // 最新
									} else {
										isLastRev = false; // 非最新
									}
								}
							} else {
								// エラー処理は抽象化したい
								switch (result.errorCode) {
								case 11001:
									err = new SdError(SdErrCode.NotLoginError);
									break;
								case 11007:
									err = new SdError(SdErrCode.DriveAccessDeniedError);
									break;
								case 11011:
									err = new SdError(SdErrCode.DriveAlreadyDeletedError);
									break;
								default:
									break;
								}
								
								if (err != null) {
									callFailure(failure, err);
									return;
								}
							}
						}

						if (reqCanceller != null && reqCanceller.isCancel() == true) {
							callFailure(failure, new SdError(SdErrCode.RequestCancelError));
							return;
						}

						if (isLastRev != null) {
							isDownload = !isLastRev; // 最新ではない場合、ダウンロードする
						} else {
							// The revision could not be confirmed (null result, unmatched document
							// id, no meta, or an unmapped error code), so the local copy is served
							// and the caller is told it may be stale via "isOffline".
							ret.put("isOffline", true);
						}
					} else {
						isDownload = true; // ドキュメントが存在しない場合、ダウンロードする
					}

					// ドキュメントファイルのダウンロード

					if (isDownload == true) {
						SdGetDocumentDataParams params = new SdGetDocumentDataParams();
						params.documentId = docId;
						SdFileResult result = (SdFileResult) m_cloudService
								.executeWithAutoLoginFor(
										"executeGetDocumentDataWithParams",
										params);
						if (result != null) {
							// TODO 詳細なエラー処理
							if (result.errorCode == 0) {
								if (result.file != null) {
									// ダウンロードしたファイルを保存
									if (saveDocumentInArchive(result.file, docId) == false) {
										err = new SdError(SdErrCode.DocumentNotRetrievedError);
									}
									// delete the downloaded file after use.
									result.file.delete();
								} else {
									err = new SdError(SdErrCode.ServerError);
								}
							} else {
								// エラー処理は抽象化したい
								switch (result.errorCode) {
								case 11001:
									err = new SdError(SdErrCode.NotLoginError);
									break;
								case 11004:
									err = new SdError(SdErrCode.DocumentNotFoundError);
									break;
								case 11007:
									err = new SdError(SdErrCode.DriveAccessDeniedError);
									break;
								case 11008:
									err = new SdError(SdErrCode.OperationDeniedError);
									break;
								case 11010:
									err = new SdError(SdErrCode.LicenseExpiryDateError);
									break;
								case 11011:
									err = new SdError(SdErrCode.DriveAlreadyDeletedError);
									break;
								case -100:
									err = new SdError(SdErrCode.NetworkError);
									break;
								default:
									err = new SdError(SdErrCode.ServerError);
									break;
								}
							}
						} else {
							err = new SdError(SdErrCode.ServerError);
						}

						if (reqCanceller != null && reqCanceller.isCancel() == true) {
							callFailure(failure, new SdError(SdErrCode.RequestCancelError));
							return;
						}
					}
				} else {
					// During maintenance an existing local copy is still returned as success with
					// "isOffline". Without a local copy the caller gets ServerMaintenanceError
					// carrying the server's maintenance message.
					if (isExist) {
						ret.put("isOffline", true);
					} else {
						Map<String, Object> userInfo = new HashMap<String, Object>();
						userInfo.put("maintMessage", mresult.maintMessage);
						err = new SdError(SdErrCode.ServerMaintenanceError, userInfo);
					}
				}

			}
			// A null maintenance result leaves err null, so the call reports success with an empty
			// map even though nothing was checked or downloaded.
			if (err == null)
				callSuccess(success, ret);
			else
				callFailure(failure, err);
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentContents: %s", e.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (childContext != null)
				childContext.close();
		}
	}

}
