/*
 * Keeps one cloud drive's documents, tags and folders on the device. It works on three things:
 * their rows in a per-drive database, reached through child contexts from
 * SdDriveContentsMOCManager and the queries of SdDriveContentsMOManager; their contents files and
 * cached thumbnails under per-drive directories; and calls to SdCloudService for downloads, edit
 * flags and maintenance checks. Most operations create a child context, check the drive lock, run
 * their writes inside performBlock and callInTransaction, and carry any failure out in an SdValue
 * holder. They then report once through callSuccess or callFailure and close the context in a
 * finally block. Documents being opened, copied or downloaded are reserved in the in-memory lock
 * set; editDocument, quickViewDocument and the template openers leave that reservation for
 * closeDocument to release. Folder and tag edits run in pages of 1000 rows, and each page is
 * committed as its own transaction.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.cs.SdCloudServiceErrorCode;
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
import android.content.res.Resources;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditorForReadonlyQuickEdit;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.cs.params.SdGetDriveLastUpdateRevisionParams;
import com.zenvitec.sd.cs.response.SdGetDriveLastUpdateRevisionResult;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONObject;

public class SdDriveDocumentManager {

	// =========================================================================
	// MARK: - Defines
	// =========================================================================

	// パス
	static private final String CONTENTS_DIR = "/.sdcontents";
	/**
	 * The contents root goes under the private data directory and the thumbnail root under the
	 * temporary data directory. Both are then split into one subdirectory per drive, named by
	 * dirNameForDrive.
	 */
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

	/**
	 * Returns the root path plus "/" plus dirName. Only the root directory is created, and only
	 * when it is missing; File.mkdir makes no missing parents. The per-drive subdirectory itself
	 * is made later by saveDocumentBinaryFileToStorage or saveDocumentInArchive. Example: with
	 * root R and dirName "d1_c7" the result is "R/d1_c7".
	 */
	static public String documentContentsDirPathWithName(String dirName) {
		String rootDirPath = SdDriveDocumentManager.documentContensRootDir();
		File rootDir = new File(rootDirPath);
		if (rootDir.exists() == false) {
			rootDir.mkdir();
		}
		return rootDirPath + "/" + dirName;
	}
	
	/**
	 * Same scheme as the contents path but under the thumbnail root; saveDocumentThumbnailWithData
	 * creates the per-drive subdirectory before it writes a file there.
	 */
	static public String documentThumbnailDirPathWithName(String dirName) {
		String rootDirPath = SdDriveDocumentManager.documentThumbnailRootDir();
		File rootDir = new File(rootDirPath);
		if (rootDir.exists() == false) {
			rootDir.mkdir();
		}
		return rootDirPath + "/" + dirName;
	}

	/**
	 * Joins the two ids with an underscore. Example: drive "d1" with cache "c7" maps to "d1_c7",
	 * so two caches of the same drive land in separate directories.
	 */
	static public String dirNameForDrive(String driveId, String localCacheId) {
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
	/**
	 * Each query and write takes the child context as an argument, so this one instance serves
	 * every operation of the manager.
	 */
	protected SdDriveContentsMOManager m_managedObjectManager;			// ユーザ別フォルダのマネージャ
	protected SdCloudService m_cloudService;							// サービスコネクタ
	/**
	 * Drive-wide lock set through setLocked. Methods such as updateDocumentTitle, deleteDocument
	 * and the tag and folder editors fail with DriveIsLockedError while it is true.
	 * copyDocumentToLocalDrive skips the check when called with force.
	 */
	protected boolean m_locked;											// ドライブのロック状態
	/**
	 * Ids of the documents currently reserved by this manager. Only lockDocument and
	 * unlockDocument touch it, and both are synchronized on this instance. The values carry no
	 * meaning: holding a key is the lock.
	 */
	protected HashMap<String, Object> m_lockedIds = new HashMap<String, Object>();	// ロック中ドキュメント一覧
	/**
	 * Cached answer of needSyncFlag. Null means not known, and the next call then recomputes it
	 * with hasChangedContents.
	 */
	protected Boolean m_needSyncFlag;									// 同期要否フラグ
	/**
	 * Guarded by synchronizing on this object. updateMembers replaces its three fields together
	 * and clearMembers nulls them together.
	 */
	protected SdDriveMembers m_members = new SdDriveMembers();			// メンバリスト(ユーザ別フォルダで保持するデータ）
	/**
	 * Set before the member request is queued and cleared by the background task. It is volatile
	 * so that the polling loop in updateMembers sees the change.
	 */
	private volatile boolean m_updateMemberWaiting = false;						// メンバリスト取得リトライ待ちフラグ
	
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
		// Only stores the flag. Each guarded method reads it once at its start, so an operation
		// that is already past that check is not stopped.
		m_locked = value;
	}

	public SdCloudService getCloudService() {
		return m_cloudService;
	}

	// =========================================================================
	// MARK: - Constructor
	// =========================================================================
	
	public SdDriveDocumentManager(SdDriveContentsMOCManager mocManager, SdCloudServiceContext cloudServiceContext) {
		// The context manager is kept as given; it supplies the drive id, the cache id and child
		// contexts. The cloud service is built here from the service context, so each manager owns
		// its own SdCloudService.
		m_managedObjectContextManager = mocManager;
		m_managedObjectManager = new SdDriveContentsMOManager();
		m_cloudService = new SdCloudService(cloudServiceContext);
	}

	// =========================================================================
	// MARK: - Methods
	// =========================================================================

	// ローカルの変更を検知する
	public boolean hasChangedContents() {
		
		// The result starts false. A change is reported by returning true directly from the first
		// check that finds one; when nothing changed, or when a check throws, the result is false.
		boolean changed = false;
		
		// A null child context means no database is bound to the drive, and that is reported as no
		// change.
		SdManagedObjectContext childContext = m_managedObjectContextManager
				.createChildContext();
		if (childContext == null)
			return changed;
		
		try {
			// The checks run in a fixed order and stop at the first hit: tags, the default tag
			// order, folders, folder children orders, documents, and then titles or tags of
			// documents that are not deleted.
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
			// The finally block also closes the context on the early returns above.
			if (childContext != null)
				childContext.close();
		}

		return changed;
	}

	// 同期要否フラグ取得
	public boolean needSyncFlag() {
		// The field is read once into a local, so a reset to null between the check and the return
		// cannot make this method return null.
		Boolean flag = m_needSyncFlag;
		if (flag == null) {
			// Computing the answer opens a database context, so it runs only when no cached value
			// exists.
			flag = hasChangedContents();
			m_needSyncFlag = flag;
		}
		return flag;
	}
	
	// 同期要否フラグリセット
	public void resetNeedSyncFlag() {
		// Most mutating methods call this first, so the next needSyncFlag call reflects their
		// change.
		m_needSyncFlag = null;
	}
	
	// ＝＝＝ メンバー取得 ＝＝＝
	
	// メンバーのクリア
	public void clearMembers() {
		// Synchronizes on m_members like updateMembers, so a reader never sees a half-cleared set.
		synchronized (m_members) {
			m_members.updated = null;
			m_members.memberMap = null;
			m_members.memberList = null;
		}
	}

	// メンバー取得(リスト) updateMemebersで常に最新のものを取得
	public List<Map<String, Object>> memberList() {
		// updateMembers blocks until a fresh member request finishes, so this call waits on the
		// network. The list returned is null when that request failed.
		updateMembers();
		synchronized (m_members) {
			return m_members.memberList;
		}
	}

	// メンバー取得(Map) updateMemebersで常に最新のものを取得
	public Map<String, Object> memberMap() {
		// Same wait as memberList. The map is keyed by each member's "id" and is null after a
		// failed request.
		updateMembers();
		synchronized (m_members) {
			return m_members.memberMap;
		}
	}
	
	// コンテンツパス取得
	public String contentsPathWithDocId(final String docId) {
		// Path of a document's contents file: the contents root, then the drive directory from
		// dirNameForDrive, then docId. Example: drive "d1", cache "c7" and docId "x" give
		// ".../.sdcontents/d1_c7/x" under the private data directory.
		return documentContentsDirPathWithName(dirNameForDrive(
				m_managedObjectContextManager.getDriveId(),
				m_managedObjectContextManager.getLocalCacheId()))
				+ "/" + docId;
	}
	
	public String thumbnailPathWithDocId(final String docId, final String contentsRevision, final Date contentsUpdate) {
		// The file name joins id, revision and update time in milliseconds, with -1 when no time
		// is given. Example: docId "x", revision "r5" and no time give "x_r5_-1"; a null revision
		// formats as "null". A new revision or a new update time therefore gives a new file name.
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
		// Starts true, so a missing response counts as under maintenance. closeDocument relies on
		// this to skip turnOffEditFlag when the service cannot be reached.
		boolean rc = true;
		if (mresult != null)
			rc = mresult.isUnderMaintenance;
		return rc;
	}

	// ＝＝＝ ドキュメントロック／アンロック ＝＝＝

	// ドキュメントのロック
	synchronized public boolean lockDocument(final String docId) {
		// Fails for a null id or an id already held. Success is granted once per id until
		// unlockDocument is called, and a second caller gets false at once rather than waiting.
		boolean rc = false;
		if ((docId != null)
				&& (m_lockedIds.get(docId) == null)) {
			m_lockedIds.put(docId, SdUtils.NULL_OBJECT);
			rc = true;
		}
		return rc;
	}
	
	// ドキュメントのアンロック
	synchronized public void unlockDocument(final String docId) {
		// Removing an id that is not held, or a null id, does nothing, so callers can unlock on
		// every exit path.
		if (docId != null) {
			m_lockedIds.remove(docId);
		}
	}

	// 編集中フラグの設定
	public String turnOnEditFlag(final String docId, boolean force) {
		
		// The location id comes from the drive manager singleton and the revision from the local
		// row. A missing or deleted row sends a null revision.
		String locationId = SdDriveManager.getInstance().getLocationId();
		SdDocumentMetaDataBean bean = getDocumentInfo(docId);

		SdTurnOnEditFlagParams params = new SdTurnOnEditFlagParams();
		params.documentId = docId;
		params.contentsRevision = bean != null ? bean.getContentsRevision() : null;
		params.force = force;
		params.locationId = locationId;

		// The service method is chosen by the name string passed here.
		SdTurnOnEditFlagResult result = (SdTurnOnEditFlagResult)m_cloudService.executeWithAutoLoginFor(
				"executeTurnOnEditFlagWithParams",
				params);
		// Returns null when no response came back, "-1" when the response reports hasEditFlag, and
		// otherwise the response's userId.
		return (result != null) ? result.hasEditFlag ? "-1" : result.userId : null;
	}
	
	// 編集中フラグの解除
	public void turnOffEditFlag(final String docId) {
		
		String locationId = SdDriveManager.getInstance().getLocationId();
		// Sends the same document, revision and location fields as turnOnEditFlag. The response is
		// not read.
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
		// The flag is reset before the argument checks, so even a rejected call makes the next
		// needSyncFlag requery the database.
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
			// Taken once, outside the transaction, so the title and its update time share one
			// timestamp.
			final Date nowDate = new Date();	// 更新日更新用
			final SdManagedObjectContext childContext_final = childContext;
			// The anonymous blocks can only use final locals, so an error is passed out through
			// this holder and read after performBlock returns. That read relies on the block
			// having finished by then.
			final SdValue<SdError> err = new SdValue<SdError>();
			childContext.performBlock(new SdBlock<Void>(){
				@Override
				public Void call() throws Exception {
					try {
						// The lookup and the update run as one transaction, and a deleted row is
						// handled the same way as a missing one.
						childContext_final.callInTransaction(new Callable<Void>(){
							@Override
							public Void call() throws Exception {
								SdMODocument moDocument = moMgr.getDocumentById(docId, childContext_final);
								if (moDocument == null || moDocument.getDeleteFlag()) {
									err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
								} else {
									// 更新日を直接更新
									moDocument.setTitle(title);
									moDocument.setTitleUpdate(nowDate);
									// Marks the title as changed locally. hasChangedContents
									// reports this, and saveDocumentInArchive then leaves the
									// title alone when a server copy is applied.
									moDocument.setTitleUpdateFlag(true);
									moMgr.updateDocument(moDocument, childContext_final);
								}
								return null;
							}
						});						
					} catch (SQLException e) {
						// Only SQLException is mapped to DataSaveFailedError here. Other
						// exceptions from the transaction are not caught at this level.
						CmLog.error("[SdDriveDocumentManager] :: ERROR updateDocumentTitle:%s", e.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});			
			
			// Success carries an empty map and no data.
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

		// Result map for success. It stays empty except for "isOffline", which is set when the
		// local file is kept without confirming its revision against the server.
		final HashMap<String, Object> ret = new HashMap<String, Object>();
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			// データストアからドキュメント取得
			boolean isChangeDocument = false;
			// The row may be missing. The method still goes on, because a missing row without a
			// local file simply leads to a download.
			SdMODocument moDocument = m_managedObjectManager.getDocumentById(docId, childContext);
			
			// 削除済みならエラーリターン
			if (moDocument != null && moDocument.getDeleteFlag()) {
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
			// Cancellation is polled after each network call rather than interrupting it. When
			// set, it overrides that call's result.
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
						// Only the revision is needed to decide whether the local file is current.
						params.contentsRevisionOnly = true; // リビジョンだけ取得すればよい
						SdGetDocumentMetaResult result = (SdGetDocumentMetaResult) m_cloudService
								.executeWithAutoLoginFor(
										"executeGetDocumentMetaWithParams",
										params);

						if (result != null) {
							if (result.errorCode == 0) {
								// A response for another document id, or one without meta, leaves
								// isLastRev null, and the local file is then kept and marked
								// offline.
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
								// Only these three codes abort the call. Any other error code
								// leaves isLastRev null, so the local file is served with
								// isOffline set.
								case SdCloudServiceErrorCode.NOT_LOGIN_EXCEPTION:
									err = new SdError(SdErrCode.NotLoginError);
									break;
								case SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION:
									err = new SdError(SdErrCode.DriveAccessDeniedError);
									break;
								case SdCloudServiceErrorCode.DRIVE_ALREADY_DELETED_EXCEPTION:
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

						// isLastRev is null when the server could not be asked or gave no usable
						// answer.
						if (isLastRev != null) {
							isDownload = !isLastRev; // 最新ではない場合、ダウンロードする
						} else {
							ret.put("isOffline", true);
						}
					} else {
						// With no local file, every path outside maintenance tries a download.
						isDownload = true; // ドキュメントが存在しない場合、ダウンロードする
					}

					// ドキュメントファイルのダウンロード

					if (isDownload == true) {
						// The download request is given no canceller, unlike the metadata request,
						// so a cancel is only seen after the download returns.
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
								case SdCloudServiceErrorCode.NOT_LOGIN_EXCEPTION:
									err = new SdError(SdErrCode.NotLoginError);
									break;
								case SdCloudServiceErrorCode.DOCUMENT_NOT_FOUND_EXCEPTION:
									err = new SdError(SdErrCode.DocumentNotFoundError);
									break;
								case SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION:
									err = new SdError(SdErrCode.DriveAccessDeniedError);
									break;
								case SdCloudServiceErrorCode.OPERATION_DENIED_EXCEPTION:
									err = new SdError(SdErrCode.OperationDeniedError);
									break;
								// This code is matched as a bare number and maps to
								// LicenseExpiryDateError.
								case 11010:
									err = new SdError(SdErrCode.LicenseExpiryDateError);
									break;
								case SdCloudServiceErrorCode.DRIVE_ALREADY_DELETED_EXCEPTION:
									err = new SdError(SdErrCode.DriveAlreadyDeletedError);
									break;
								case SdCloudServiceErrorCode.NETWORK_ERROR:
									err = new SdError(SdErrCode.NetworkError);
									break;
								// Unlike the metadata request above, any unknown download error
								// becomes ServerError.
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
					// During maintenance an existing file is served as offline. With no file there
					// is nothing to show, so the maintenance message is passed in the error's user
					// info under "maintMessage".
					if (isExist) {
						ret.put("isOffline", true);
					} else {
						Map<String, Object> userInfo = new HashMap<String, Object>();
						userInfo.put("maintMessage", mresult.maintMessage);
						err = new SdError(SdErrCode.ServerMaintenanceError, userInfo);
					}
				}

			}
			// At most one branch above sets err, so exactly one of the two callbacks runs here.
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

	/** 指定したドキュメントIDのドキュメントの各種情報を取得する。
	 *
	 * @param docIds ドキュメントIDのリスト
	 * @return ドキュメントの各種情報(詳細はSdDocumentMetaDataBeanを参照)のリスト
	 */
	public List<SdDocumentMetaDataBean> getDocumentsInfo(List<String> docIds) {
		// Returns an empty list, not null, when no database is bound or the query fails. Missing
		// or deleted rows are left out, so the result can be shorter than docIds. It follows the
		// order of the rows the manager returns.
		List<SdDocumentMetaDataBean> documentsInfo = new ArrayList<SdDocumentMetaDataBean>();

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			/* 管理対象ドライブと紐づくDBがない */
			return documentsInfo;
		}

		try {
			List<SdMODocument> moDocuments = m_managedObjectManager
					.getDocumentsByIds(docIds, managedObjectContext);

			for (SdMODocument moDocument : moDocuments) {
				if (moDocument != null && !moDocument.getDeleteFlag()) {
					SdDocumentMetaDataBean bean = new SdDocumentMetaDataBean();

					bean.setDocId(moDocument.getId());
					bean.setTitle(moDocument.getTitle());
					bean.setContentsMimeType(moDocument.getContentsMimeType());
					bean.setContentsCreate(moDocument.getContentsCreate());
					bean.setContentsUpdate(moDocument.getContentsUpdate());
					bean.setContentsRevision(moDocument.getContentsRevision());
					bean.setTitleUpdateFlag(moDocument.getTitleUpdateFlag());
					bean.setTagsUpdateFlag(moDocument.getTagsUpdateFlag());
					bean.setContentsUpdateFlag(moDocument
							.getContentsUpdateFlag());
					// When the row has no attribute, the bean keeps its own default.
					if (moDocument.getContentsAttribute() != null) {
						bean.setContentsAttribute(moDocument
								.getContentsAttribute());
					}

					documentsInfo.add(bean);
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentsInfo: %s"
					, e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return documentsInfo;
	}

	/** 指定したドキュメントIDのドキュメントの各種情報を取得する。
	 *
	 * @param docId ドキュメントID
	 * @return ドキュメントの各種情報(詳細はSdDocumentMetaDataBeanを参照)
	 */
	public SdDocumentMetaDataBean getDocumentInfo(String docId) {
		SdDocumentMetaDataBean documentsInfo = null;

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			return documentsInfo;
		}

		try {
			SdMODocument moDocument = m_managedObjectManager
					.getDocumentById(docId, managedObjectContext);

			// Null results from no database, a missing row, a deleted row or a failed lookup.
			// Otherwise the bean is filled from the same fields as in getDocumentsInfo.
			if (moDocument != null && !moDocument.getDeleteFlag()) {
				SdDocumentMetaDataBean bean = new SdDocumentMetaDataBean();

				bean.setDocId(moDocument.getId());
				bean.setTitle(moDocument.getTitle());
				bean.setContentsMimeType(moDocument.getContentsMimeType());
				bean.setContentsCreate(moDocument.getContentsCreate());
				bean.setContentsUpdate(moDocument.getContentsUpdate());
				bean.setContentsRevision(moDocument.getContentsRevision());
				bean.setTitleUpdateFlag(moDocument.getTitleUpdateFlag());
				bean.setTagsUpdateFlag(moDocument.getTagsUpdateFlag());
				bean.setContentsUpdateFlag(moDocument
						.getContentsUpdateFlag());
				if (moDocument.getContentsAttribute() != null) {
					bean.setContentsAttribute(moDocument
							.getContentsAttribute());
				}

				documentsInfo = bean;
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentInfo: %s"
					, e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return documentsInfo;
	}

	/** ドキュメントのIDリストを取得する。
	 *
	 * @param tagsOfAbsPath 検索するドキュメントのあるタグパス
	 * @param searchConditions 検索条件（バリエーションは、SdDriveContentsMOManagerを参照）
	 * @param offset 取得開始位置
	 * @param limit 取得する最大数
	 * @return ドキュメントIDリスト
	 */
	public List<String> getDocumentIds(List<String> tagsOfAbsPath,
			SdDocumentSearchConditions searchConditions, long offset, long limit) {

		// The list is only replaced when the query succeeds, so an exception returns the empty
		// list created here.
		List<String> list = new ArrayList<String>();

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			return list;
		}

		try {
			list = m_managedObjectManager
					.getDocumentIdsWithoutDeletedOnFolder(tagsOfAbsPath,
							searchConditions, offset, limit,
							managedObjectContext);
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIds: %s"
					, e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return list;
	}

	/** フォルダ内の削除されていないドキュメントの件数を取得する。
	 *
	 * @param tagsOfAbsPath 検索するドキュメントのあるタグパス
	 * @return ドキュメントの数
	 */
	public long getDocumentCountInFolder(List<String> tagsOfAbsPath) {
		// Zero is returned both for an empty folder and when the query fails or no database is
		// bound.
		long count = 0;

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			return count;
		}

		try {
			count = m_managedObjectManager
					.getDocumentCountWithoutDeletedInFolder(tagsOfAbsPath,
							managedObjectContext);
		} catch (Exception e) {
			CmLog.error(
					"[SdDriveDocumentManager] :: ERROR getDocumentCountInFolder: %s",
					e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return count;
	}

	/** ドキュメントの編集準備を行う。
	 *
	 * @param docId ドキュメントID
	 * @param isReadOnly 読み取り専用で編集を開く場合は、trueを指定します。通常は、falseです。
	 */
	public void editDocument(String docId, boolean isReadOnly,
			SdSuccessBlock success, SdFailureBlock failure) {
		if (docId == null) {
			callFailure(failure, new SdError(
					SdErrCode.ArgumentIsNilError));
			return;
		}

		// The lock is taken before any file or DB access. Every failure path after this point
		// releases it. On success the lock stays held with the returned editor.
		if (!lockDocument(docId)) {
			callFailure(failure, new SdError(
					SdErrCode.DocumentIsLockedError));
			return;
		}

		SdManagedObjectContext managedObjectContext = null;

		try {
			String filePath = contentsPathWithDocId(docId);
			if (filePath == null) {
				unlockDocument(docId);
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				unlockDocument(docId);
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			IDmDocumentEditor documentEditor = new NtDocumentEditor();
			// The editor is opened before the child context is created. If no DB is bound to the
			// drive, the opened editor is discarded and never returned.
			documentEditor.openStateFile(docId, m_managedObjectContextManager.getDriveId(),
					file, isReadOnly);

			// Stamps the last-access time, as a number, in the editor metadata. closeDocument
			// copies it into the row's lastAccess and then clears it from the editor.
			double date = DmUtils.nowDateAsNumber();
			documentEditor.setMetaData("lastaccess", date);

			managedObjectContext = m_managedObjectContextManager.createChildContext();
			if (managedObjectContext == null) {
				/* 管理対象ドライブと紐づくDBがない */
				documentEditor.closeInMode(DmDocumentManagerCloseMode.Discard);
				unlockDocument(docId);
				callFailure(failure, new SdError(
						SdErrCode.DriveIsDiscardError));
				return;
			}

			SdMODocument moDocument = m_managedObjectManager
					.getDocumentById(docId, managedObjectContext);

			// Without a row, the editor keeps the title and tags stored in the file. With a row,
			// the database title and tag names overwrite them.
			if (moDocument != null) {
				List<Object> tags = new ArrayList<Object>();

				for (SdMODocumentTag moDocTag : moDocument.getTags()) {
					tags.add(moDocTag.getName());
				}

				documentEditor.setMetaData("title", moDocument.getTitle());
				documentEditor.setMetaData("tags", tags);
			}

			// The editor is returned under "editor". closeDocument is the method here that closes
			// such an editor and releases its document lock.
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("editor", documentEditor);

			callSuccess(success, result);
		} catch (Exception e) {
			// An exception also releases the lock. An editor that was handed to success stays
			// locked by this call.
			unlockDocument(docId);

			callFailure(failure, new SdError(
					SdErrCode.DocumentNotOpenError));
		} finally {
			// Only the context is closed here; the editor stays open for the caller.
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}

	/** ドキュメントのクイックビューを行う。
	 *
	 * @param docId ドキュメントID
	 */
	public void quickViewDocument(String docId,
			SdSuccessBlock success, SdFailureBlock failure) {
		if (docId == null) {
			callFailure(failure, new SdError(
					SdErrCode.ArgumentIsNilError));
			return;
		}

		// As in editDocument, a successful quick view returns with the document still locked, while
		// the early not-found returns release it.
		if (!lockDocument(docId)) {
			callFailure(failure, new SdError(
					SdErrCode.DocumentIsLockedError));
			return;
		}

		try {
			String filePath = contentsPathWithDocId(docId);
			if (filePath == null) {
				unlockDocument(docId);
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				unlockDocument(docId);
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			// Opens a read-only quick-edit editor without touching the database, so unlike
			// editDocument no title or tags are copied in.
			IDmDocumentEditor documentEditor = openReadOnlyQuickEditor(docId, file);

			double date = DmUtils.nowDateAsNumber();
			documentEditor.setMetaData("lastaccess", date);

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("editor", documentEditor);

			callSuccess(success, result);
		} catch (Exception e) {
			// Any exception, including one from opening the file, releases the lock and reports
			// DocumentNotOpenError.
			unlockDocument(docId);

			callFailure(failure, new SdError(
					SdErrCode.DocumentNotOpenError));
		}
	}

	private IDmDocumentEditor openReadOnlyQuickEditor(String docId, File file) {

		// Synchronized on the class-wide lock object, so opening a read-only quick editor never
		// overlaps editCopiedDocument on any drive.
		synchronized (SdDriveDocumentManager.m_lockObject) {
			IDmDocumentEditor documentEditor = new NtDocumentEditorForReadonlyQuickEdit();
			documentEditor.openStateFile(docId, file);

			return documentEditor;
		}
	}

	/** コピーしたドキュメントの編集を開始する。
	 *
	 * @param docId ドキュメントID
	 */
	public void editCopiedDocument(String docId, SdSuccessBlock success,
			SdFailureBlock failure) {

		// The whole copy runs under the class-wide lock. Two copies, or a copy and a read-only
		// quick open, therefore run one at a time across all managers.
		synchronized (SdDriveDocumentManager.m_lockObject) {
			if (docId == null) {
				callFailure(failure, new SdError(
						SdErrCode.ArgumentIsNilError));
				return;
			}

			SdManagedObjectContext managedObjectContext =
				m_managedObjectContextManager.createChildContext();
			if (managedObjectContext == null) {
				/* 管理対象ドライブと紐づくDBがない */
				callFailure(failure, new SdError(
						SdErrCode.DriveIsDiscardError));
				return;
			}

			try {
				final String toDocId;

				String filePath = contentsPathWithDocId(docId);
				final File fromFile = new File(filePath);
				// The file check comes before the lock, so a missing file fails without reserving
				// the source.
				if (!fromFile.exists()) {
					callFailure(failure, new SdError(
							SdErrCode.DocumentNotFoundError));
					return;
				}

				if (!lockDocument(docId)) {
					callFailure(failure, new SdError(
							SdErrCode.DocumentIsLockedError));
					return;
				}

				try {
					// The new id is generated from the drive id through the document manager,
					// using this context. It is reserved with lockDocument before any file is
					// written.
					toDocId = m_managedObjectManager.generateDocumentIdWithDriveId(
							m_managedObjectContextManager.getDriveId(), managedObjectContext);

					final SdMODocument moFromDocument = m_managedObjectManager
							.getDocumentById(docId, managedObjectContext);

					if (moFromDocument != null) {
						String title = moFromDocument.getTitle();
						if (title != null) {
							// The duplicated title goes only into the editor metadata below; the
							// new row keeps the source title. closeDocument writes the editor's
							// title to the row when it later saves.
							title = DmDocumentManager.duplicateDocumentTitle(title);
						}

						if (!lockDocument(toDocId)) {
							callFailure(failure, new SdError(
									SdErrCode.DocumentIsLockedError));
							return;
						}

						try {
							// The source contents are copied into the new id's file, through a
							// temporary file, before the row exists.
							saveDocumentBinaryFileToStorage(fromFile, toDocId);

							final Date nowDate = new Date();
							final String newDocIdFinal = toDocId;
							final SdValue<SdError> err = new SdValue<SdError>();
							managedObjectContext.performBlock(new SdBlock<Void>() {
								@Override
								public Void call() throws Exception {
									try {
										managedObjectContext.callInTransaction(new Callable<Void>() {

											@Override
											public Void call() throws Exception {
												// Builds a fresh row marked as changed locally in
												// title, tags and contents, with create and update
												// times set to now and no revision.
												SdMODocument moDocument = new SdMODocument();
												moDocument.setId(newDocIdFinal);

												moDocument.setTitle(moFromDocument.getTitle());
												moDocument.setTitleUpdate(nowDate);
												moDocument.setTitleUpdateFlag(true);
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
												moDocument.setContentsMimeType(moFromDocument.getContentsMimeType());
												moDocument.setContentsCreate(nowDate);
												moDocument.setContentsUpdate(nowDate);
												moDocument.setContentsUpdateFlag(true);
												moDocument.setDeleteFlag(false);
												m_managedObjectManager.createDocument(
														moDocument, managedObjectContext);

												// Tag rows are copied by name. Unlike copyDocument
												// between drives, no check is made that each tag is
												// still live.
												for (SdMODocumentTag moDocTag : moFromDocument.getTags()) {
													SdMODocumentTag newDocTag = new SdMODocumentTag(moDocument, moDocTag.getName());
													m_managedObjectManager.createDocumentTag(newDocTag, managedObjectContext);
												}

												return null;
											}
										});
									} catch (SQLException e) {
										CmLog.error(
												"[SdDriveDocumentManager] :: ERROR editCopiedDocument:%s", e.getMessage());
										err.setValue(new SdError(
												SdErrCode.DataSaveFailedError));
									}

									return null;
								}
							});

						} finally {
							// The new id is released as soon as its file and row exist, before the
							// editor is opened below.
							unlockDocument(toDocId);
						}

						String newFilePath = contentsPathWithDocId(toDocId);

						IDmDocumentEditor documentEditor = new NtDocumentEditor();

						documentEditor.openStateFile(toDocId, m_managedObjectContextManager.getDriveId(),
								new File(newFilePath), false);

						// doInitMetaData resets the title, tags, template flag, dates and
						// thumbnail. It has to run before the tags and title set next, or it would
						// overwrite them.
						doInitMetaData(documentEditor);

						if (moFromDocument.getTags() != null) {
							ArrayList<Object> array = new ArrayList<Object>();
							for (SdMODocumentTag moDocTag : moFromDocument.getTags()) {
								array.add(moDocTag.getName());
							}

							documentEditor.setMetaData("tags", array);
						}

						documentEditor.setMetaData("title", title);

						double date = DmUtils.nowDateAsNumber();
						documentEditor.setMetaData("lastaccess", date);

						documentEditor.setMetaData("template", false);

						Map<String, Object> result = new HashMap<String, Object>();
						result.put("editor", documentEditor);

						callSuccess(success, result);
					}
					else {
						// The new id generated above is dropped; nothing was written under it.
						callFailure(failure, new SdError(
								SdErrCode.LocalDocumentMetaNotFoundError));
					}
				} finally {
					// Releases the source in every case, success included, because the editor
					// works on the new document.
					unlockDocument(docId);
				}

			} catch (Exception e) {
				// An exception thrown after the source lock was taken has already passed through
				// the finally that unlocks it.
				CmLog.error(
						"[SdDriveDocumentManager] :: ERROR editCopiedDocument: %s",
						e.getMessage());
				callFailure(failure, new SdError(
						SdErrCode.UnkownError));
			} finally {
				if (managedObjectContext != null) {
					managedObjectContext.close();
				}
			}
		}
	}

	/** ローカルのドライブにドキュメントをコピーする。
	 *
	 * @param fromDocId コピー元のドキュメントID
	 * @param tags ドキュメントコピー先のタグ(複数可)
	 */
	public void copyDocumentToLocalDrive(String fromDocId, List<String> tags, SdSuccessBlock success,
			SdFailureBlock failure) {
		// The public entry point always passes force false, so a locked drive is refused.
		copyDocumentToLocalDrive(fromDocId, tags, false, success, failure);
	}
	
	/**
	 * Exports one drive document into the local store through DmDocumentManager as a new document
	 * carrying the given tags. Any Throwable from the body is passed to rethrow$, which throws it
	 * again unchanged; this lets a checked exception pass without a throws clause.
	 */
	protected void copyDocumentToLocalDrive(String docId, List<String> tags, boolean force, SdSuccessBlock success, SdFailureBlock failure){
		try {
			resetNeedSyncFlag();

			if (docId == null) {
				callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
				return;
			}

			// force is true only when called from copyChangedDocumentsToLocal, where it skips the
			// drive lock check.
			if(m_locked && (force != true) ) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

		DmDocumentManager localDocMgr = DmDocumentManager.getInstance();
		SdDriveContentsMOManager moMgr = m_managedObjectManager;
		SdManagedObjectContext childCtx = m_managedObjectContextManager.createChildContext();

		try {
			if (childCtx == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			String strFromPath = contentsPathWithDocId(docId);
			File fileFromDocument = new File(strFromPath);
			if (false == fileFromDocument.exists()) {
				callFailure(failure, new SdError(SdErrCode.DocumentNotFoundError));
				return;
			}
			
			final SdValue<String> vNewDocumentId = new SdValue<String>();
			final SdValue<SdError> vError = new SdValue<SdError>();
			
			if (lockDocument(docId) == false) {
				callFailure(failure, new SdError(SdErrCode.DocumentIsLockedError));
				return;
			}
			try {
				SdMODocument moFromDocument = moMgr.getDocumentById(docId, childCtx);
				if (moFromDocument == null) {
					callFailure(failure, new SdError(SdErrCode.LocalDocumentMetaNotFoundError));
					return;
				}
				
				String mimeType = moFromDocument.getContentsMimeType();
				// Only the two document MIME types tested here can be copied. Any other type fails
				// with CopyDocumentToLocalError after the lock was taken, and the finally below
				// still releases it.
				if(mimeType!=null && ("application/vnd.zenvitec.model.atdoc".equals(mimeType) || "application/vnd.zenvitec.model.atshare".equals(mimeType))) {

					File tmpFile = null;

	                try {
	                	// Works on a temporary copy, so setting metadata and saving never touch
	                	// the drive's own contents file.
	                	tmpFile = File.createTempFile("mmj.sd.savedoc.", ".tmp", SdUtils.getTempDir());
	                    FileInputStream fdis=null;
	                    FileOutputStream fdos=null;
	                    fdis = new FileInputStream(fileFromDocument);
	                    fdos = new FileOutputStream(tmpFile);
	                    
	                    byte[] buf = new byte[8192];
	                    int nByteRead=0;
	                    while(true){
	                    	nByteRead = fdis.read(buf);
	                    	if(-1 == nByteRead)
	                    		break;
	                    	
	                    	fdos.write(buf, 0, nByteRead);	                    	
	                    }
	                    fdis.close();
	                    fdos.close();
	                    
	                    IDmDocumentEditor docEditor = null;
	                    try {
	                    	docEditor = localDocMgr.newDocumentEditorForQuickEdit();
	                    	docEditor.openStateFile(docId, tmpFile);
	                    	
	                    	// documents with a meta version of 2.0 or later cannot be copied
	                    	Float metaVer = CmUtils.toFloat(docEditor.metaDataForKey("metaVersion"));
	                    	// Refuses meta versions of 2.0 and above. Example: 1.5 gives 0.5 and
	                    	// passes, while 2.0 gives 1.0 and fails. A version that
	                    	// CmUtils.toFloat turns into null passes.
	                    	if(null != metaVer && (metaVer - 1.0f) >= 1.0f) {
	                    		callFailure(failure, new SdError(SdErrCode.CopyDocumentMetaVersionError));
	                    		// Returning here still runs the finally blocks: the editor is
	                    		// closed with Save, the temporary file is deleted and the source
	                    		// lock is released. No success is reported.
	                    		return;
	                    	}

	                    	double todayAsNumber = DmUtils.nowDateAsNumber();
	                    	docEditor.setMetaData("create", todayAsNumber);
	                    	docEditor.setMetaData("update", todayAsNumber);

	                    	docEditor.setMetaData("title", moFromDocument.getTitle());
	                    	// The exported copy starts with no tags in its own metadata. The tags
	                    	// argument is applied by importDocumentBinaryToStorageWithTags
	                    	// instead.
	                    	docEditor.setMetaData("tags", new ArrayList<String>());
	                    } finally {
	                    	if(docEditor != null) {
	                    		docEditor.closeInMode(DmDocumentManagerCloseMode.Save);
	                    	}
	                    }          
	                	
	                    // The saved temporary file is imported as a new local document, and the
	                    // new id is passed to success under "documentId".
	                    String newDocumentId = localDocMgr.importDocumentBinaryToStorageWithTags(tmpFile, new ArrayList<Object>(tags));
	                    vNewDocumentId.setValue(newDocumentId);       
	                    
	                } catch (Exception e) {
	                	CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocumentToLocalDrive:%s", e.getMessage());
	                	// Any failure inside the copy, including I/O and import errors, is
	                	// reported as DataSaveFailedError rather than UnkownError.
	                	vError.setValue(new SdError(SdErrCode.DataSaveFailedError));
	                }
	                finally {
	                	if (tmpFile != null)
	                		tmpFile.delete();
	                }
				} else {
					callFailure(failure, new SdError(SdErrCode.CopyDocumentToLocalError));
					return;
				}
				
			} finally {
				unlockDocument(docId);
			}
			
			if (vError.getValue() == null) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("documentId", vNewDocumentId.getValue());
				callSuccess(success, result);
			} else {
				callFailure(failure, vError.getValue());
			}
			return;
			
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocumentToLocalDrive: %s", e.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (childCtx != null) {
				childCtx.close();
			}
		}
			
		} catch (Throwable t) { throw rethrow$(t); }
	}

	/**
	 * Copies one document of this drive into the drive managed by sd as a new document. The id is
	 * generated, the file written and the row created inside a transaction on sd's context, and
	 * then the file's create and update metadata are stamped. Only the source id is locked here.
	 */
	public void copyDocument(String docId , final SdDriveDocumentManager sd , final List<String> tags, SdSuccessBlock success, SdFailureBlock failure)
	{
		try {
			resetNeedSyncFlag();
			
			if (docId == null || sd == null) {
				callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
				return;
			}
			// The target drive changes too, so its cached need-sync flag is cleared as well.
			sd.resetNeedSyncFlag();

			// Only this drive's lock is checked; sd's lock is not consulted.
			if(m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

            // One timestamp serves the row's title, tags and contents dates as well as the file's
            // create and update metadata.
            final Date nowDate = new Date();
			final SdValue<SdError> vError = new SdValue<SdError>();
			
			SdDriveContentsMOManager moMgr = m_managedObjectManager;
			SdManagedObjectContext fromChildCtx = m_managedObjectContextManager.createChildContext();
			try {
				try {
					if (fromChildCtx == null) {
						callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
						return;
					}
					// The target context comes from sd's own context manager, so the row is
					// written to the target drive's database.
					final SdManagedObjectContext toChildCtx = sd.getManagedObjectContextManager().createChildContext();
					try {
						if (toChildCtx == null) {
							callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
							return;
						}
						
						String strPath = contentsPathWithDocId(docId);
						final File file = new File(strPath);
						if (!file.exists()) {
							callFailure(failure, new SdError(SdErrCode.DocumentNotFoundError));
							return;
						}
						
						if (!lockDocument(docId)) {
							// Uses LocalDocumentIsLockedError, where most single-document methods
							// here use DocumentIsLockedError.
							callFailure(failure, new SdError(SdErrCode.LocalDocumentIsLockedError));
							return;
						}
						try {
							SdMODocument moFromDocument = moMgr.getDocumentById(docId, fromChildCtx);
							if (moFromDocument == null) {
								callFailure(failure, new SdError(SdErrCode.LocalDocumentMetaNotFoundError));
								return;
							}
							
							final SdMODocument moDocument = new SdMODocument();
							final String finMimetype = moFromDocument.getContentsMimeType();
							final Integer finAttribute = moFromDocument.getContentsAttribute();
							
							final String finTitle = moFromDocument.getTitle();
							{
								toChildCtx.performBlock(new SdBlock<Void>() {
									@Override
									public Void call() throws Exception {
						    			try {
											toChildCtx.callInTransaction(new Callable<Void>() {
												public Void call() throws Exception {
													// The id comes from sd, so it follows the target
													// drive's id scheme. A null id fails the copy before
													// anything is written.
													String strFinDocId = sd.generateDocumentId(toChildCtx);
													if(strFinDocId == null) {
														vError.setValue(new SdError(SdErrCode.DataSaveFailedError));
													} else {
														// The binary goes into sd's contents directory
														// before the row is created in the same callable.
														sd.saveDocumentBinaryFileToStorage(file, strFinDocId);
														moDocument.setId(strFinDocId);
														moDocument.setTitle(finTitle);
														moDocument.setTitleUpdate(nowDate);
														moDocument.setTitleUpdateFlag(true);
														moDocument.setTagsUpdate(nowDate);
														moDocument.setTagsUpdateFlag(true);
														moDocument.setContentsMimeType(finMimetype);
														
														moDocument.setContentsCreate(nowDate);
														
														moDocument.setContentsUpdate(nowDate);
														moDocument.setContentsUpdateFlag(true);
														moDocument.setDeleteFlag(false);
														moDocument.setContentsAttribute(finAttribute);
														
														moMgr.createDocument(moDocument, toChildCtx);
														// tags must not be null. Each name is kept only when
														// the target drive has a live tag of that name.
														for (String strTag : tags) {
															SdMOTag moTag = moMgr.getTagByName(strTag, toChildCtx);
															if (moTag == null || moTag.getDeleteFlag()) {
																continue;
															}
															moMgr.createDocumentTag(new SdMODocumentTag(moDocument, strTag), toChildCtx);
														}
														
														File fileToDocument = new File(sd.contentsPathWithDocId(strFinDocId));
														IDmDocumentEditor docEditor = null;
														try {
															docEditor = new NtDocumentEditorForQuickEdit();
															
															// A quick-edit editor rewrites only the new file's
															// create and update metadata; closing it with Save
															// writes them back to the file.
															docEditor.openStateFile(strFinDocId, fileToDocument);
															double todayAsNumber = DmUtils.dateAsNumber(nowDate);
															docEditor.setMetaData("create", todayAsNumber);
															docEditor.setMetaData("update", todayAsNumber);
														} finally {
															if(docEditor != null) {
																docEditor.closeInMode(DmDocumentManagerCloseMode.Save);
															}
														} 
													}
													return null;
												}
											});
						    			} catch (SQLException e) {
						    				CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument:%s", e.getMessage());
						    				vError.setValue(new SdError(SdErrCode.DataSaveFailedError));
									}
									return null;
									}
								});
							}
						} finally {
							unlockDocument(docId);
						}
					} finally {
						if (toChildCtx != null) {
							toChildCtx.close();
						}
					}

					// An error recorded in the transaction is reported here as the failure;
					// otherwise success gets an empty map.
					if (vError.getValue() == null) {
						Map<String, Object> result = new HashMap<String, Object>();
						callSuccess(success, result);
					} else {
						callFailure(failure, vError.getValue());
					}
					return;
						
				} catch (Exception exception) {
					CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument: %s", exception.getMessage());
					callFailure(failure, new SdError(SdErrCode.UnkownError));
				}
			} finally {
				if (fromChildCtx != null) {
					fromChildCtx.close();
				}
			}
		} catch (Throwable t) { throw rethrow$(t); }
	}

	/**
	 * 検査例外を宣言せずにそのまま投げ直す。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		// The declared RuntimeException is never returned. Writing throw rethrow$(t) lets the
		// calling method end without a return or a throws clause, while t itself is thrown
		// unchanged.
		throw (T) t;
	}


    //==========================================================================
    // インスタンス生成
    //==========================================================================
    /**
     * テンプレートライブラリアイテムからコンテンツをコピーし、成功時は "editor" キーにdocumentEditorを格納したマップを引数にしてsuccessBlockを実行します。
     * 失敗した場合、failureBlockを実行します。
     * */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromTemplate(
            final String docId,
            final java.util.ArrayList<Object> tags,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {

        // Opens a library document template as a new drive document that is not saved yet. A new
        // id is generated and locked, the template file is opened in a full editor under that id,
        // doInitMetaData resets the metadata, and the tags are set. On success the id stays locked
        // until closeDocument, whose Save creates the row.
        if (docId == null) {
            callFailure(failureBlock, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }
        // 作業用コンテキストの生成。
        final SdManagedObjectContext childContext = m_managedObjectContextManager
                .createChildContext();
        try {
            // 作業用ドキュメントID生成
            String newDocId = null;

            try {
                // The id is generated before anything else and reserved right away. Every failure
                // path after the lock releases it.
                newDocId = m_managedObjectManager
                        .generateDocumentIdWithDriveId(
                                m_managedObjectContextManager.getDriveId(),
                                childContext);

                // ドキュメントをロック
                if (lockDocument(newDocId) == false) {
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentIsLockedError));
                    return;
                }
                // ドキュメントファイルが存在すること
                DmLibraryDocumentTemplateContentsManager dcm = DmLibraryDocumentTemplateContentsManager
                        .getInstance();
                // The template's contents are found under the "documenttemplate" name through the
                // library contents manager.
                if (!dcm.existsContentsData(docId,
                        "documenttemplate")) {
                    unlockDocument(newDocId);
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentNotFoundError));
                    return;
                }
                // ドキュメントのパスを取得
                String documentPath = dcm.getContentsFilePath(docId,
                        "documenttemplate");
                // ドキュメントを開く
                IDmDocumentEditor editor = new NtDocumentEditor();
                //set mode non quick edit
                editor.openStateFile(
                        newDocId,
                        m_managedObjectContextManager.getDriveId(),
                        new File(documentPath),
                        false);

                // メタデータ設定
                doInitMetaData(editor);
                // タグ設定
                if (tags != null) {
                    // Given tags replace the empty list that doInitMetaData set; null keeps that
                    // empty list.
                    editor.setMetaData("tags",
                            tags);
                }

                // The editor is returned under "editor", opened writable on the template's
                // contents path with the new id and the drive id.
                Map<String, Object> dic = new HashMap<String, Object>();
                dic.put("editor", editor);

                // 正常終了
                callSuccess(successBlock, dic);

            } catch (Exception exception) {
                // newDocId is null if id generation threw, and unlocking null does nothing.
                unlockDocument(newDocId);
                callFailure(failureBlock, new SdError(SdErrCode.DocumentNotOpenError));
            }

        } finally {

            // 作業用コンテキストの削除。
            if (childContext != null) {
                childContext.close();
            }
        }

    }

    /**
     * ドキュメント初期メタデータ設定
     * @param editor	ドキュメントエディタ
     */
    private void doInitMetaData(IDmDocumentEditor editor) throws CmException {
        // Gives a document opened from a template or copy a fresh identity. The title is built
        // from the current time by NtDocument.getValidDocumentTitle with "-"; template is set
        // false, create and update to now, tags to an empty list, and the thumbnail to automatic
        // with the stored image cleared. Any failure is logged and rethrown as CmException, so
        // callers treat it as a failed open.
        try {
            // （ライブラリドキュメントは）タイトルをデフォルト名にする。
            String title = NtDocument.getValidDocumentTitle(
                    TimeUtils.getDateStringNowForTitle(), "-");

            //タイマ取得
            double now = DmUtils.nowDateAsNumber();

            editor.setMetaData("title", title );
            editor.setMetaData("template" , false);
            editor.setMetaData("create" , now);
            editor.setMetaData("update" , now);
            editor.setMetaData("tags" , new java.util.ArrayList<Object>());

            // ドキュメントのサムネイルをリセットする
            NtDocumentSettings docSettings = editor.getDocumentSettings();
            // Switching to Auto and clearing the stored image keeps the source's thumbnail from
            // being carried into the copy.
            docSettings.setThumbnailType(NtDocumentSettings.DocThumbnailType.Auto);
            docSettings.setThumbnail(null);

        } catch (Exception exception) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR doInitMetaData : %s",
                    exception.getMessage());
            throw new CmException("ERROR doInitMetaData", exception);

        }
    }


    /**
     * シートライブラリアイテムからコンテンツをコピーし、成功時は "editor" キーにdocumentEditorを格納したマップを引数にしてsuccessBlockを実行します。
     * 失敗した場合、failureBlockを実行します。
     * */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromSheetTemplate(
            final String docId,
            final ArrayList<Object> tags,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {

        // Same flow as copyDocumentFromTemplate, except that the template is found through the
        // sheet template contents manager under "sheettemplate".
        if (docId == null) {
            callFailure(failureBlock, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }
        // 作業用コンテキストの生成。
        final SdManagedObjectContext childContext = m_managedObjectContextManager
                .createChildContext();
        try {
            // 作業用ドキュメントID生成
            String newDocId = null;

            try {
                newDocId = m_managedObjectManager
                        .generateDocumentIdWithDriveId(
                                m_managedObjectContextManager.getDriveId(),
                                childContext);

                // ドキュメントをロック
                if (lockDocument(newDocId) == false) {
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentIsLockedError));
                    return;
                }
                // ドキュメントファイルが存在すること
                DmLibrarySheetTemplateContentsManager scm = DmLibrarySheetTemplateContentsManager
                        .getInstance();
                if (!scm.existsContentsData(docId,
                        "sheettemplate")) {
                    unlockDocument(newDocId);
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentNotFoundError));
                    return;
                }
                // ドキュメントのパスを取得
                String documentPath = scm.getContentsFilePath(docId,
                        "sheettemplate");
                // ドキュメントを開く
                IDmDocumentEditor editor = new NtDocumentEditor();
                //set mode non quick edit
                editor.openStateFile(
                        newDocId,
                        m_managedObjectContextManager.getDriveId(),
                        new File(documentPath),
                        false);

                // メタデータ設定
                doInitMetaData(editor);
                // タグ設定
                if (tags != null) {
                    editor.setMetaData("tags",
                            tags);
                }

                Map<String, Object> dic = new HashMap<String, Object>();
                dic.put("editor", editor);

                // 正常終了
                callSuccess(successBlock, dic);

            } catch (Exception exception) {
                unlockDocument(newDocId);
                callFailure(failureBlock, new SdError(SdErrCode.DocumentNotOpenError));
            }

        } finally {

            // 作業用コンテキストの削除。
            if (childContext != null) {
                childContext.close();
            }
        }

    }

    // local contents から仮ミラーにコピーする
    /**
     * ローカルデータセットからコンテンツをコピーします。
     */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromLocalDrive(final String docId,
            final List<String> tags,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {
        // Overload without the title rule, so the copy keeps the local document's title.
        copyDocumentFromLocalDrive(docId,
                tags,
                false,
                successBlock,
                failureBlock);
    }
    
    /**
     * ローカルデータセットからコンテンツをコピーします。
     */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromLocalDrive(final String docId,
            final List<String> tags,
            boolean applyTitleRule,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {

        // Imports a document from the local store into this drive. The local contents file is
        // read, its binary copied to a new drive id, a row created with the given live tags, and
        // the new file's title and dates stamped. The new id goes to successBlock under
        // "documentId".
        resetNeedSyncFlag();

        if (docId == null) {
            // ドキュメント名がNull.
            callFailure(failureBlock, new SdError( SdErrCode.ArgumentIsNilError ));
            return;
        }

        if( m_locked )
        {
            callFailure(failureBlock, new SdError( SdErrCode.DriveIsLockedError ));
            return;
        }

        final DmDocumentManager localDocMgr = DmDocumentManager.getInstance();
        final DmDocumentContentsManager localConMgr = DmDocumentContentsManager.getInstance();
        final DmDocumentMetaDataManager localMetaMgr = DmDocumentMetaDataManager.getInstance();
        final SdDriveContentsMOManager moMgr = m_managedObjectManager;		// local storage 用

        // 作業用コンテキストの生成。
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        try
        {
            if(childContext == null){
                callFailure(failureBlock, new SdError(SdErrCode.DriveIsDiscardError));
                return;
            }

            // The id is generated before any lock is taken. Failing to get one reaches the outer
            // catch as UnkownError.
            final String newDocId = generateDocumentId(childContext);
            if(newDocId == null ){
                throw new Exception( "Can not generate document ID." );
            }

            // contents path
            String contentsPath = localConMgr.getContentsFilePath(docId,"contents.bin");
            // The local contents file is located by the name "contents.bin" through the local
            // contents manager.
            final File contentsFile = new File(contentsPath);
            if(!contentsFile.exists())
            {
                // file not found.
                callFailure(failureBlock, new SdError(SdErrCode.DocumentNotFoundError));
                return;
            }

            final Date nowDate = new Date();
            final SdValue<SdError> err = new SdValue<SdError>();

            // The local document is locked in DmDocumentManager first and the new drive id second.
            // The nested finally blocks release them in the reverse order.
            boolean isLock = localDocMgr.lockDocument(docId);
            if(!isLock)
            {
                // LocalDocument is locked
                callFailure(failureBlock,  new SdError(SdErrCode.LocalDocumentIsLockedError));
                return;
            }

            try
            {
                isLock = lockDocument(newDocId);
                if(!isLock)
                {
                    // DriveDocument is locked
                    callFailure(failureBlock,  new SdError(SdErrCode.DocumentIsLockedError));
                    return;
                }

                try
                {
                    // document meta data を取得
                    final DmDocumentMetaData meta = (DmDocumentMetaData) localMetaMgr.getMetaData(docId);
                    if (meta == null)
                    {
                        callFailure(failureBlock, new SdError(SdErrCode.LocalDocumentMetaNotFoundError));
                        return;
                    }
                    final SdValue<Integer> contentsAttribute = new SdValue<Integer>();
                    String tmpTitle = null;
                    IDmDocumentEditor editor = null;
                    try
                    {
                        editor = localDocMgr.newDocumentEditorForQuickEdit();
                        // The editor is opened only to read metadata and is closed with Discard,
                        // so the local file is never modified.
                        editor.openStateFile(docId, contentsFile);
                        
                        Float metaVer = CmUtils.toFloat(editor.metaDataForKey("metaVersion"));
                        // Same meta-version rule as copyDocumentToLocalDrive: 2.0 and above are
                        // refused.
                        if( metaVer != null && (metaVer - 1 >= 1) )
                        {
                            callFailure(failureBlock, new SdError(SdErrCode.CopyDocumentMetaVersionError));
                            return;
                        }

                        // The contents attribute is derived here, because this editor is closed
                        // before the row is written.
                        contentsAttribute.setValue(SdUtils.contentsAttributeFromEditor(editor,null));

                        if( applyTitleRule )
                        {
                            // With applyTitleRule, only a document whose "template" metadata is
                            // true gets a new title, formatted by NtNoteTemplateSettings from
                            // nowDate. Otherwise tmpTitle stays null and the local title is used.
                            boolean templateFlg = CmUtils.toBool(editor.metaDataForKey(
                                    "template"));
                            if( templateFlg )
                            {
                                tmpTitle = NtNoteTemplateSettings.formatTitle(editor.getModelManager(), nowDate);
                            }
                        }
                        
                    }
                    finally
                    {
                        if(editor != null)
                        {
                            editor.closeInMode(DmDocumentManagerCloseMode.Discard);
                        }
                    }

                    // local contents data を 仮ミラーストレージにコピー
                    saveDocumentBinaryFileToStorage(contentsFile, newDocId); // 同期的

                    // 仮ミラーストレージに SdMODocumentと実ファイルを作成
                    final String newTitle = tmpTitle;
                    childContext.performBlock(new SdBlock<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        do {
                                            // doc id のチェック
                                            SdMODocument moDocument = moMgr.getDocumentById(newDocId, childContext);
                                            // A row that already holds the new id aborts the
                                            // callable with a plain Exception, which the
                                            // SQLException handler below does not catch.
                                            if(moDocument != null ){
                                                throw new Exception("New document already exist");
                                            }

                                            // SdMODocument を Local data set 上に作成
                                            moDocument = new SdMODocument();
                                            moDocument.setId(newDocId);
                                            moDocument.setTitle((newTitle != null)?newTitle:meta.getTitle());

                                            moDocument.setTitleUpdate(nowDate);
                                            moDocument.setTitleUpdateFlag(true);
                                            moDocument.setTagsUpdate(nowDate);
                                            moDocument.setTagsUpdateFlag(true);

                                            moDocument.setContentsMimeType(meta.getMimeType());
                                            moDocument.setContentsCreate(nowDate);
                                            moDocument.setContentsUpdate(nowDate);
                                            moDocument.setContentsUpdateFlag(true); // 仮ミラーと local contents が不整合のはず
                                            moDocument.setDeleteFlag(false);
                                            moDocument.setContentsAttribute(contentsAttribute.getValue());

                                            moMgr.createDocument(moDocument,childContext);

                                            // tags を SdMODocumentTag を上に作成
                                            for (final String tagName : tags) {
                                                // tags must not be null. Names without a live tag in
                                                // this drive are skipped.
                                                SdMOTag tag = moMgr.getTagByName(tagName, childContext);
                                                if (tag != null && tag.getDeleteFlag() == false)
                                                {
                                                    moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName),
                                                            childContext);
                                                }
                                            }

                                            // Drive 上のコンテンツファイルのメタデータを更新
                                            if(moDocument.getContentsMimeType() != null) {
                                                // The file's metadata is rewritten only when the row
                                                // has a MIME type, and the template flag is cleared
                                                // for only one of the two document MIME types.
                                                File file = new File(contentsPathWithDocId(newDocId));
                                                IDmDocumentEditor editor = null;
                                                try {
                                                    editor = new NtDocumentEditorForQuickEdit();
                                                    editor.openStateFile(newDocId, file );

                                                    if ("application/vnd.zenvitec.model.atdoc".equals(moDocument
                                                            .getContentsMimeType())) {
                                                        editor.setMetaData("template",
                                                                false);
                                                    }

                                                    double numNowDate = DmUtils.dateAsNumber(nowDate);
                                                    editor.setMetaData("title",
                                                            moDocument.getTitle());
                                                    editor.setMetaData("create",
                                                            numNowDate);
                                                    editor.setMetaData("update",
                                                            numNowDate);

                                                } finally {
                                                    if (editor != null) {
                                                        editor.closeInMode(DmDocumentManagerCloseMode.Save);
                                                    } // editor
                                                }
                                            }
                                        } while(false);
                                        return null;
                                    }
                                });          
                            } catch (SQLException e) {
                                CmLog.error(
                                        "[SdDriveDocumentManager] :: ERROR copyDocumentFromLocalDrive:%s",
                                        e.getMessage());
                                err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                            }
                            return null;
                        }});
                }
                finally
                {
                    unlockDocument(newDocId);
                }
            }
            finally
            {
                localDocMgr.unlockDocument(docId);
            }

            // コピーしたdocId を返す
            if(err.getValue() == null) {
                java.util.Map<String, Object> map = new HashMap<String, Object>();
                // The id returned is the one generated at the start of this call.
                map.put("documentId", newDocId);
                callSuccess(successBlock, map);
            }else {
                callFailure(failureBlock, err.getValue());
            }

        }
        catch( Exception exception )
        {
            // Unkown error が発生
            CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocumentFromLocalDrive: %s",
                    exception.getMessage());
            callFailure(failureBlock, new SdError( SdErrCode.UnkownError ));
        }
        finally
        {

            // 作業用コンテキストの削除。
            if (childContext != null) {
                childContext.close();
            }
        }

    }

    /**
     * Imports a local document with the title rule on, then opens the new drive file in a full,
     * writable editor and hands it to success under "editor". Errors from the import are forwarded
     * unchanged to failure.
     */
    public void newDocumentFromLocalDrive(final String docId,
            ArrayList<Object> tags,
            final IAction1<Map<String,Object>> success,
            final IAction1<SdError> failure){

        // The raw cast lets the ArrayList<Object> stand in for a List<String>. Its elements must
        // be Strings, since the import iterates them as tag names.
        copyDocumentFromLocalDrive(docId, (List) tags, true, // apply rule
                new SdSuccessBlock() {
                    @Override
                    public Void call() throws Exception {
                        // The import's success map carries the new id under "documentId".
                        String newDocId = (String) getArgument().get("documentId");

                        String filePath = contentsPathWithDocId(newDocId);
                        File file = new File(filePath);
                        IDmDocumentEditor editor = new NtDocumentEditor();
                        editor.openStateFile(
                                newDocId,
                                m_managedObjectContextManager.getDriveId(),
                                file,
                                false); // set mode non quick edit

                        Map<String,Object> dic = new  HashMap<String,Object>();
                        dic.put("editor", editor);
                        
                        // 正常終了
                        success.perform(dic);

                        return null;
                    }
            

                }, new SdFailureBlock() {
                    @Override
                    public Void call() throws Exception {
                        SdError error = getArgument();
                        failure.perform(error);
                        return null;
                    }
                });

    }
    // local document file を仮ミラーにコピーする
    public void saveDocumentBinaryFileToStorage(File file, String docId) throws IOException
    {
        // A missing source file makes this return without doing anything and without throwing.
        if (file.exists())
        {
            File dst = new File(contentsPathWithDocId(docId));
            if (!dst.getParentFile().exists())
            {
                // mkdir creates only the per-drive directory. Its parent, the contents root, was
                // made by documentContentsDirPathWithName, which contentsPathWithDocId has just
                // called.
                dst.getParentFile().mkdir();
            }

            // 一時ファイルにコピーしてからリネームする
            File dst_tmp = File.createTempFile("mmj.sd.savedoc.", ".tmp", SdUtils.getTempDir());

            FileInputStream fis = new FileInputStream(file);
            FileOutputStream fos = new FileOutputStream(dst_tmp);

            byte[] buf = new byte[8192];
            while(true){
                int n = fis.read(buf);
                if(-1 == n){
                    break;
                }
                fos.write(buf,0,n);
            }
            // Both streams are closed before the old file is removed and the temporary file is
            // renamed into place.
            fis.close();
            fos.close();

            // ファイル名の変更を行う
            if (dst.exists()) {
                // 存在時に削除
                if (!dst.delete()) {
                    // 削除エラー
                    CmLog.warn("failed remove org data from path=%s", dst.getPath());
                    // When the old file cannot be removed, the method returns early and the old
                    // contents stay in place.
                    return;
                }
            }
            // リネーム
            if (!dst_tmp.renameTo(dst))
            {
                // リネームに失敗。
                CmLog.warn("failed rename new data from path=%s", dst_tmp.getPath());
            }

        }
    }


	///////////////////////////////////////////////////////////////////////////
	// Public Method
	///////////////////////////////////////////////////////////////////////////

	public boolean exportDocumentBinaryFromStorage(String docId, String exportFilePath) {
		// Returns true only when the contents file exists and DmUtils.copyFile reports success. An
		// existing file at exportFilePath is deleted first.
		boolean result = false;
		String contentsFilePath = contentsPathWithDocId(docId);

		File contentsFile = new File(contentsFilePath);
		if (contentsFile.exists()) {
			File exportFile = new File(exportFilePath);
			if (exportFile.exists()) {
				exportFile.delete();
			}
			if (DmUtils.copyFile(contentsFile,exportFile) == false) {
				CmLog.warn("exportDocumentBinaryFromStorage: copying %s to %s",
						   contentsFile.getAbsolutePath(),exportFile.getAbsolutePath());
			}
			else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Adds documents to a folder by tagging them: each document keeps its own tags and gains the
	 * live tags of toTags it lacks. All documents are validated first. If any is missing, or would
	 * not end up in both the target and the source folder, nothing is written.
	 */
	public void copyDocument(final List<String>	   docIds,
			final List<String>	fromTags,
			final List<String>	toTags,
			final SdSuccessBlock success,
			final SdFailureBlock failure) {
		resetNeedSyncFlag();

		if (docIds == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				// drive is discarded
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue<SdError> err = new SdValue<SdError>();

			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					// Names of the live subfolders of each folder. They are passed to
					// SdUtils.exsitsDocumentOnFolder together with that folder's own tags.
					List<String> fromSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromTags,childContext);
					List<String> toSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toTags,childContext);
                    
					// Set of live tag names. A target tag that no longer exists is not added and
					// raises no error.
					HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
					for (String tagName : moMgr.getTagNameListWithoutDeleted(childContext)) {
						tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
					}

					for (String docId : docIds) {
						SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
						if (moDocument == null) {
							err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
							return null;
						}

						List<String> docTags = new ArrayList<String>();
						for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
							SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
							docTags.add(moDocumentTag.getName());
						}
						List<String> newDocTags = new ArrayList<String>(docTags);

						Map<String, Object> dupCheckMap = new HashMap<String, Object>();
						for (String tagName : docTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}
						// Example: document tags [A, B] and toTags [A, C, X], where X is not a
						// live tag, give [A, B, C].
						for (String tagName : toTags) {
							if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
								newDocTags.add(tagName);
							}
						}

						// The copy must place the document in the target folder and still leave it
						// in the source folder. Either check failing rejects the whole batch with
						// CopyDocumentToFolderError.
						if (! SdUtils.exsitsDocumentOnFolder(toTags,toSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.CopyDocumentToFolderError));
							return null;
						}
						if (! SdUtils.exsitsDocumentOnFolder(fromTags,fromSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.CopyDocumentToFolderError));
							return null;
						}
					}

					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								// The transaction recomputes the same new tag list from the same
								// inputs, because the first pass only validated.
								for (String docId : docIds) {
									SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);


									List<String> docTags = new ArrayList<String>();
									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										docTags.add(moDocumentTag.getName());
									}
									List<String> newDocTags = new ArrayList<String>(docTags);

									Map<String, Object> dupCheckMap = new HashMap<String, Object>();
									for (String tagName : docTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}
									for (String tagName : toTags) {
										if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
											newDocTags.add(tagName);
										}
									}

									// All existing tag rows are deleted and the full list
									// recreated, rather than only the missing tags being added.
									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										moMgr.deleteDocumentTag(moDocumentTag, childContext);
									}

									for (String tagName : newDocTags) {
										moMgr.createDocumentTag(new SdMODocumentTag(moDocument,tagName), childContext);
									}

									moDocument.setTagsUpdate(nowDate);
									moDocument.setTagsUpdateFlag(true);
									moMgr.updateDocument(moDocument, childContext);
								}

								return null;
							}
						});
					}
					catch(SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			}
			else {
				callFailure(failure, err.getValue());
			}
		}
		catch(Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		}
		finally {
			if (childContext != null) {
				childContext.close();
			}
		}
	}

	/**
	 * Moves documents between folders by rewriting their tags. The new list is toTags followed by
	 * each of the document's live tags that is not in fromTags, not a source subfolder name, and
	 * not in toTags. As in copyDocument, every document is checked first, and nothing is written
	 * unless all of them pass.
	 */
	public void moveDocument(final List<String>	docIds,
			final List<String>	fromTags,
			final List<String>	toTags,
			final SdSuccessBlock success,
			final SdFailureBlock failure) {
		resetNeedSyncFlag();

		if (docIds == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				// drive is discarded
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue<SdError> err = new SdValue<SdError>();

			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					List<String> fromSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromTags,childContext);
					List<String> toSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toTags,childContext);

					HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
					for (String tagName : moMgr.getTagNameListWithoutDeleted(childContext)) {
						tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
					}

					for (String docId : docIds) {
						SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
						if (moDocument == null) {
							err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
							return null;
						}

						List<String> docTags = new ArrayList<String>();
						for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
							SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
							docTags.add(moDocumentTag.getName());
						}

						// Starts from toTags as given. These are not checked against the live tag
						// set, unlike the tags kept from the document.
						List<String> newDocTags = new ArrayList<String>(toTags);

						Map<String,Object> dupCheckMap = new HashMap<String,Object>();
						for (String tagName : fromTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}
						for (String tagName : fromSubTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}
						for (String tagName : toTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}

						// Example: document tags [A, B, Z], fromTags [A], source subfolder names
						// [B] and toTags [C] give [C, Z].
						for (String tagName : docTags) {
							if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
								newDocTags.add(tagName);
							}
						}

						if (! SdUtils.exsitsDocumentOnFolder(toTags,toSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.MoveDocumentToFolderError));
							return null;
						}
						// Unlike copyDocument, the document must no longer fall in the source
						// folder after the change.
						if (SdUtils.exsitsDocumentOnFolder(fromTags,fromSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.MoveDocumentToFolderError));
							return null;
						}
					}

					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								for (String docId : docIds) {
									SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);

									List<String> docTags = new ArrayList<String>();
									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										docTags.add(moDocumentTag.getName());
									}
									List<String> newDocTags = new ArrayList<String>(toTags);

									Map<String,Object> dupCheckMap = new HashMap<String,Object>();
									for (String tagName : fromTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}
									for (String tagName : fromSubTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}
									for (String tagName : toTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}

									for (String tagName : docTags) {
										if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
											newDocTags.add(tagName);
										}
									}

									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										moMgr.deleteDocumentTag(moDocumentTag, childContext);
									}

									for (String tagName : newDocTags) {
										moMgr.createDocumentTag(new SdMODocumentTag(moDocument,tagName), childContext);
									}

									moDocument.setTagsUpdate(nowDate);
									moDocument.setTagsUpdateFlag(true);
									moMgr.updateDocument(moDocument, childContext);
								}
								return null;
							}
						});
					}
					catch(SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveDocument:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String,Object>());
			}
			else {
				callFailure(failure, err.getValue());
			}
		}
		catch(Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR moveDocument: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		}
		finally {
			if (childContext != null) {
				childContext.close();
			}
		}

	}

	/**
	 * Deletes one document. One that has never received a contents revision is removed outright,
	 * with its tag rows, contents file and cached thumbnail. One with a revision is only flagged
	 * deleted and marked as a local contents change.
	 */
	public void deleteDocument(final String docId,
			final SdSuccessBlock success,
			final SdFailureBlock failure) {
		resetNeedSyncFlag();

		if (docId == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}

		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				// drive is discarded
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked) {
				// drive is locked
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue<SdError> err = new SdValue<SdError>();

			// The document lock is taken after the drive checks and held only for the transaction,
			// so a document held open through editDocument cannot be deleted.
			if (lockDocument(docId) == false) {
				callFailure(failure, new SdError(SdErrCode.DocumentIsLockedError));
				return;
			}
			try {
				childContext.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception {
						try {
							childContext.callInTransaction(new Callable<Void>() {
								public Void call() throws Exception {
									SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
									if (moDocument == null) {
										err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
									}
									else {
										// Example: a revision of null or "" takes the removal
										// branch, while "r1" takes the flag branch.
										if (moDocument.getContentsRevision() == null || moDocument.getContentsRevision().length() == 0) {
											// never synced
                                            
											for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
												moMgr.deleteDocumentTag(moDocumentTag, childContext);
											}
                                                
											moMgr.deleteDocument(moDocument, childContext);
                                                
											File contentsFile = new File(contentsPathWithDocId(docId));
											if (contentsFile.exists()) {
												contentsFile.delete();
											}
                                                
											// The thumbnail file name depends on the revision and
											// update time stored in the cache row, so the row is
											// read to find the file before both are removed.
											SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(docId, childContext);
											if (moThumbnailCache != null) {
												File thumbnailFile = new File(thumbnailPathWithDocId(docId,
														moThumbnailCache.getContentsRevision(),
														moThumbnailCache.getContentsUpdate()));
												if (thumbnailFile.exists()) {
													thumbnailFile.delete();
												}
                                                
												moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
											}
										}
										else {
											// The update time and flag record the deletion as a
											// local contents change.
											moDocument.setContentsUpdate(nowDate);
											moDocument.setContentsUpdateFlag(true);
											moDocument.setDeleteFlag(true);
											moMgr.updateDocument(moDocument, childContext);
										}
									}
									return null;
								}
							});
						}
						catch(SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR deleteDocument:%s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						}
						return null;
					}
				});
			}
			finally {
				unlockDocument(docId);
			}

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String,Object>());
			}
			else {
				callFailure(failure, err.getValue());
			}
		}
		catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR deleteDocument: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		}
		finally {
			if (childContext != null) {
				childContext.close();
			}
		}
	}

   /**
    * ドキュメントをドライブに保存します.<br>
    * ドキュメントIDがnullの場合、エディタをDiscardモードで閉じ、保存は行いません。
    *
    *<pre>
    * 失敗した場合、失敗時のブロックにエラーが渡されます。
    *  errorCodeは次のいずれかとなります。
    *   SdErrCode#ArgumentIsNilError  エディタがnull
    *   SdErrCode#DriveIsDiscardError   ドライブが存在しない
    *   SdErrCode#DataSaveFailedError コンテキストへの保存に失敗
    *   SdErrCode#UnkownError         その他のエラー
    *</pre>
    *
    * @param editor ドキュメントエディタ
    * @param closeMode クローズ実行モード
    * @param success 成功時のブロック
    * @param failure 失敗時のブロック
    */
    public void closeDocument(IDmDocumentEditor editor, final DmDocumentManagerCloseMode closeMode, SdSuccessBlock success, SdFailureBlock failure) {
        // Clears the sync flag before anything else, since a Save close changes the row.
        resetNeedSyncFlag();

        if (editor == null) {
            callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }

        // The document id comes from the editor, so this works the same for editors from
        // editDocument, the template openers and the copies.
        final String docId = editor.getDocumentID();
        if (docId == null) {
            CmLog.warn("[SdDriveDocumentManager] :: WARN closeDocument \"Save document id is nil!!! close editor wit Discard...\"");
            // Without an id there is no row to write. The editor is closed discarding its changes,
            // and neither callback is called.
            editor.closeInMode(DmDocumentManagerCloseMode.Discard);
            return;
        }

        final SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();

        if (null == childContext) {
            callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
            return;
        }

        try {
            SdValue<SdError> err = new SdValue<SdError>();

            // One time value, kept both as a number for the editor metadata and as a Date for the
            // row, so the file and the row carry the same stamp.
            final double nowDate = DmUtils.nowDateAsNumber();
            final Date nowDateValue = DmUtils.dateFromNumber(nowDate);
            try{
                childContext.performBlock(new SdBlock<Void>() {
                   @Override
                   public Void call() throws Exception {
                      try {
                         childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                SdMODocument moDocument = SdDriveDocumentManager.this.m_managedObjectManager.getDocumentById(docId, childContext);

                                if (DmDocumentManagerCloseMode.Save == closeMode){
                                    boolean isNewDoc = false;
                                    // A missing row means a new document, for example one from a
                                    // template. It is created below instead of updated.
                                    if (moDocument == null) {
                                        isNewDoc = true;
                                        moDocument = new SdMODocument();
                                        moDocument.setId(docId);
                                    }

                                    // エディターのメタ情報にあるmimeTypeを取り込む
                                    Object mimeType = editor.metaDataForKey("mimeType");
                                    // Only a String MIME type is taken. Otherwise the row keeps
                                    // its value, or has none if it is new.
                                    if (mimeType != null && mimeType instanceof String){
                                        moDocument.setContentsMimeType((String)mimeType);
                                    }

                                   {
                                      // タイトル取り込み
                                      Object title = editor.metaDataForKey("title");
                                      if (title instanceof String) {
                                         moDocument.setTitle((String) title);
                                      }
                                      else {
                                         // A missing or non-string title is replaced by the
                                         // localized no-title string, which is written to both the
                                         // editor and the row.
                                         Resources res = CmUtils.getApplicationContext().getResources();
                                         String defaultTitle = res.getString(R.string.Cabinet_NoTitle);

                                         editor.setMetaData("title", defaultTitle);
                                         moDocument.setTitle(defaultTitle);
                                      }

                                      // タイトルの更新日,更新済フラグ
                                      moDocument.setTitleUpdate(nowDateValue);
                                      moDocument.setTitleUpdateFlag(true);
                                   }

                                   // タグ取り込み
                                   ArrayList<String> docTags = new ArrayList<String>();
                                   {
                                      Object tags = editor.metaDataForKey("tags");
                                      // Tag names from the editor are kept only when a live tag of
                                      // that name exists.
                                      if (tags != null && tags instanceof ArrayList<?>) {
                                         @SuppressWarnings("unchecked")
                                         ArrayList<Object> doctags = (ArrayList<Object>)tags;
                                         for (Object tagObj : doctags) {
                                            String tagName = (String)tagObj;

                                            SdMOTag moTag = SdDriveDocumentManager.this.m_managedObjectManager.getTagByName(tagName, childContext);
                                            if (moTag != null && !moTag.getDeleteFlag()) {
                                               docTags.add(tagName);
                                            }
                                         }
                                      }

                                      // タグの更新日,更新済フラグ
                                      moDocument.setTagsUpdate(nowDateValue);
                                      moDocument.setTagsUpdateFlag(true);
                                   }
                                    // 作成時間の保存 (不正なデータを自動修復)
                                    Object createDateObj = editor.metaDataForKey("create");
                                    // A missing or non-numeric create value is read as 0.0. When
                                    // dateFromNumber gives no date, the create time is set to now
                                    // in both the editor and the row.
                                    Date createDate      = DmUtils.dateFromNumber(CmUtils.toDouble(createDateObj, 0.0));
                                    if (createDate == null) {
                                        editor.setMetaData("create", nowDate);
                                        moDocument.setContentsCreate(nowDateValue);
                                    } else {
                                        moDocument.setContentsCreate(createDate);
                                    }

                                    // Every Save close stamps the update time and marks the
                                    // contents as changed locally. From then on
                                    // getDocumentContents and saveDocumentInArchive no longer
                                    // replace the file.
                                    editor.setMetaData("update", nowDate);
                                    moDocument.setContentsUpdate(nowDateValue);
                                    moDocument.setContentsUpdateFlag(true);
                                    // The attribute is recomputed from the editor, with the row's
                                    // current value passed in as the second argument.
                                    moDocument.setContentsAttribute(SdUtils.contentsAttributeFromEditor(editor, moDocument.getContentsAttribute()));

                                   {
                                      // 最終アクセス時刻の取り込み
                                      Object lastaccessDateObj = editor.metaDataForKey("lastaccess");
                                      Date lastaccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(lastaccessDateObj, 0.0));
                                      if (lastaccessDate != null) {
                                         moDocument.setLastAccess(lastaccessDate);
                                      }

                                      // エディターから最終アクセス時刻の削除
                                      editor.setMetaData("lastaccess", null);
                                   }

                                   moDocument.setDeleteFlag(false);

                                    // For an existing row all tag rows are deleted first. The
                                    // filtered tags are then added back below, for new and
                                    // existing rows alike.
                                    if(isNewDoc){
                                        // 新規作成
                                        SdDriveDocumentManager.this.m_managedObjectManager.createDocument(moDocument, childContext);
                                    } else {
                                        // 更新
                                        Iterator<SdMODocumentTag> it_moDocTag = moDocument.getTags().iterator();
                                        while(it_moDocTag.hasNext()){
                                            // タグの関連付けを削除
                                            SdMODocumentTag moDocTag = it_moDocTag.next();
                                            SdDriveDocumentManager.this.m_managedObjectManager.deleteDocumentTag(moDocTag, childContext);
                                        }
                                        SdDriveDocumentManager.this.m_managedObjectManager.updateDocument(moDocument, childContext);

                                    }

                                    for (String tagName : docTags) {
                                        // タグの関連付けを追加
                                        SdDriveDocumentManager.this.m_managedObjectManager.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
                                    }

                                } else {
                                    // 保存しない場合は、アクセス日時の更新のみを行う
                                    if (moDocument != null) {
                                        // Without Save, only the last-access date is copied from
                                        // the editor, and a missing row is left alone.
                                        Object date = editor.metaDataForKey("lastaccess");
                                        Date lastaccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(date, 0.0));
                                        if (lastaccessDate != null) {
                                            moDocument.setLastAccess(lastaccessDate);
                                        }
                                    }
                                }

                                return null;
                            }
                         });
                      } catch (SQLException se) {
                          CmLog.error("[SdDriveDocumentManager] :: ERROR closeDocument:%s", se.getMessage());
                          err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                      }
                      return null;
                   }
                });

                // The editor is closed after the transaction. With Save, the metadata set above,
                // such as a repaired create time and the cleared lastaccess, therefore goes into
                // the file.
                editor.closeInMode(closeMode);
                // The server edit flag is cleared only when all four conditions hold: the close is
                // without Save, the editor is writable, the document has no pending local contents
                // change, and the service is not under maintenance. The conditions short-circuit,
                // so the database lookup and the network check run only when the earlier ones
                // pass.
                if(DmDocumentManagerCloseMode.Save != closeMode && !editor.isReadOnly() && !isUpdatedDocumentContents(docId) && !isCloudServiceUnderMaintenance()) {
                   turnOffEditFlag(docId);
                }
            }
            finally {
                // Releases the lock taken by editDocument or by the template and copy openers. It
                // runs even if the transaction or the close throws.
                unlockDocument(docId);
            }

            if (err.getValue() != null) {
                callFailure(failure, err.getValue());
            } else {
                callSuccess(success, new HashMap<String, Object>());
            }
         } catch (Exception ex) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR closeDocument: %s", ex.getMessage());
            callFailure(failure, new SdError(SdErrCode.UnkownError));
         } finally {
            if (null != childContext) {
                childContext.close();
            }
         }
    }

   /**
    * 引数で指定したドキュメントがDBに無いかどうかを判断し、無いものを新規OpenFileの条件としている。
    *
    * @param docId ドキュメントID
    * @return true:ファイルが探せないので新規OPEN, false:ファイルが存在する
    */
   public boolean isNewOpenDocument(String docId) {
      // True only when the lookup succeeds and finds no row. A deleted row still counts as
      // existing, and a missing database or a failed lookup gives false.
      boolean result = false;
      SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      if (null == childContext) {
         return result;
      }
      try {
         SdMODocument moDocument = this.m_managedObjectManager.getDocumentById(docId, childContext);
         if (moDocument == null) {
            result = true;
         }
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR isNewOpenDocument: %s", ex.getMessage());
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
      return result;
   }

   /**
    * 引数で指定したドキュメントがドライブ上のものかつ、DBで更新済みか
    *
    * @param docId ドキュメントID
    * @return true:更新済み, false:更新なし
    */
   private boolean isUpdatedDocumentContents(String docId) {
      // Returns the row's contentsUpdateFlag. It gives false for a missing or deleted row, with no
      // database, or when the lookup fails.
      boolean result = false;
      SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      if (null == childContext) {
         return result;
      }
      try {
         SdMODocument moDocument = this.m_managedObjectManager.getDocumentById(docId, childContext);
         if (moDocument != null) {
            if (moDocument.getDeleteFlag()) {
               return result;
            }
            result = moDocument.getContentsUpdateFlag();
         }
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR isUpdatedDocumentContents: %s", ex.getMessage());
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
      return result;
   }

   /**
    * 指定したコンテンツUUIDで示されるドキュメントのタグ一覧を取得します
    *
    * @param docId ドキュメント識別ID
    * @return 該当するタグ名称一覧,値が取得できない場合は空の配列
    */
   public List<String> getTagNameListForDocument(String docId) {
      List<String> results = new ArrayList<String>();
      SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      if (null == childContext) {
         return results;
      }
      try {
         SdMODocument moDocument = this.m_managedObjectManager.getDocumentById(docId, childContext);
         // A null delete flag is treated as not deleted here.
         if (moDocument != null && (moDocument.getDeleteFlag() == null || !moDocument.getDeleteFlag())) {
            Iterator<SdMODocumentTag> it_moDocTag = moDocument.getTags().iterator();
            while (it_moDocTag.hasNext()) {
               SdMODocumentTag moDocumentTag = it_moDocTag.next();
               results.add(moDocumentTag.getName());
            }
         }
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR getTagNameListForDocument: %s", ex.getMessage());
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
      return results;
   }

   /**
    * 指定したドキュメントに対してタグセットを行います.
    *
    * <pre>
    * タグを上書き保存します。
    * タグ名配列が空であれば該当する全タグを削除します。
    * 失敗した場合、失敗時のブロックにエラーが渡されます。
    *  errorCodeは次のいずれかとなります。
    *   SdErrCode#ArgumentIsNilError  タグ名配列がnull
    *   SdErrCode#DriveIsDiscardError ドライブが存在しない。
    *   SdErrCode#DriveIsLockedError  ドライブがロックされている。
    *   SdErrCode#DocumentNotFoundError 指定したIDのドキュメントが存在しない、またはdeleteフラグON
    *   SdErrCode#TagNotFoundError    指定したタグ名のタグが存在しない
    *   SdErrCode#DataSaveFailedError コンテキストへの保存に失敗
    *   SdErrCode#UnkownError         その他のエラー
    * </pre>
    *
    * @param docId ドキュメント識別ID
    * @param tagNames 設定するタグ名称の配列
    * @param success 成功時のコールバックブロック
    * @param failure 失敗時のコールバックブロック
    */
   public void setTagToDocument(final String docId, final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure) {
      resetNeedSyncFlag();

      if (tagNames == null) {
         callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
         return;
      }

      final SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      try {
         do {
            if (null == childContext) {
                callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
                break;
            }

            if (this.m_locked) {
                callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
                break;
            }

            final SdDriveContentsMOManager moMgr = this.m_managedObjectManager;
            final Date nowDate = new Date();
            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
               @Override
               public Void call() throws Exception {
                  // The live tag set is read before the transaction and used to validate every
                  // requested name.
                  HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
                  List<String> tagList = moMgr.getTagNameListWithoutDeleted(childContext);

                  for (String tagName : tagList) {
                      tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                  }

                  try {
                      childContext.callInTransaction(new Callable<Void>() {
                          @Override
                          public Void call() throws Exception {
                              SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
                              if(moDocument != null && !moDocument.getDeleteFlag()){
                                  HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                  ArrayList<String> checkedTags = new ArrayList<String>();

                                  // Every name is checked before any row changes, so one unknown
                                  // name leaves the document untouched. Duplicates are dropped,
                                  // keeping the first, so [A, B, A] becomes [A, B]. An empty list
                                  // removes all tags.
                                  for (String tagName : tagNames) {
                                      if (!tagCheckMap.containsKey(tagName)) {
                                          err.setValue(new SdError(SdErrCode.TagNotFoundError));
                                          return null;
                                      }
                                      if(!dupCheckMap.containsKey(tagName)){
                                        dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                        checkedTags.add(tagName);
                                      }
                                  }

                                  // ドキュメントの既存のDocumentTagを全て削除。
                                  Iterator<SdMODocumentTag> it = moDocument.getTags().iterator();
                                  while(it.hasNext()){
                                      SdMODocumentTag moDocumentTag = it.next();
                                      moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                  }
                                  for (String tagName : checkedTags) {
                                      moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
                                  }
                                  moDocument.setTagsUpdate(nowDate);
                                  moDocument.setTagsUpdateFlag(true);

                                  moMgr.updateDocument(moDocument, childContext);
                              } else {
                                  err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
                              }

                              return null;
                          }
                      });
                  }
                  catch (SQLException se) {
                      CmLog.error("[SdDriveDocumentManager] :: ERROR setTagToDocument:%s", se.getMessage());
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
         } while (false);
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR setTagToDocument: %s", ex.getMessage());
         callFailure(failure, new SdError(SdErrCode.UnkownError));
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
   }

   /**
    * tagを作成します.<br>
    * orderはdefaultのtagOrderの先頭に追加します。
    *
    * <pre>
    * 次のケースのとき失敗時のブロックにエラーが渡される。
    *  SdErrCode#ArgumentIsNilError     タグまたはタグ名がnull
    *  SdErrCode#DriveIsDiscardError    ドライブが存在しない。
    *  SdErrCode#DriveIsLockedError     ドライブがロックされている。
    *  SdErrCode#InvalidTagNameError    タグ名が使用できない。
    *  SdErrCode#TagAlreadyExistsError  すでに指定した名前のタグは存在している。
    *  SdErrCode#TagCountLimitError     ドライブがもつタグ数の上限1000タグを超える。
    *  SdErrCode#DataSaveFailedError    コンテキストへの保存に失敗
    *  SdErrCode#UnkownError            その他のエラー
    * </pre>
    *
    * @param tag       作成するtagの属性を持ったオブジェクト
    * @param success   成功時のコールバックブロック
    * @param failure   失敗時のコールバックブロック
    */
   public void createTag(final SdTagBean tag, SdSuccessBlock success, SdFailureBlock failure) {
      resetNeedSyncFlag();

      if (tag == null || tag.getName() == null) {
         callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
         return;
      }

      final SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      try {
         do {
            if (null == childContext) {
               callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
               break;
            }

            if (this.m_locked) {
               callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
               break;
            }

            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
               @Override
               public Void call() throws Exception {
                  try {
                      childContext.callInTransaction(new Callable<Void>() {
                          @Override
                          public Void call() throws Exception {
                              // cnt counts live tags only. Example: with 999 the test 1000 > 1000
                              // passes, with 1000 it fails.
                              long cnt = SdDriveDocumentManager.this.m_managedObjectManager.getTagCountWithoutDeleted(childContext);

                              if (!SdUtils.isAvailableTagName(tag.getName())) {
                                  err.setValue(new SdError(SdErrCode.InvalidTagNameError));
                              }
                              else {
                                  SdMOTag moTag = SdDriveDocumentManager.this.m_managedObjectManager.getTagByName(tag.getName(), childContext);
                                  if (moTag != null && !moTag.getDeleteFlag()) {
                                      err.setValue(new SdError(SdErrCode.TagAlreadyExistsError));
                                  }
                                  else
                                  if (cnt + 1 > 1000L) {
                                      err.setValue(new SdError(SdErrCode.TagCountLimitError));
                                  }
                                  else {
                                      final Date nowDate = new Date();

                                      // A deleted row with the same name is reused and revived,
                                      // rather than a second row being created.
                                      if (moTag == null)
                                      {
                                          moTag = new SdMOTag();
                                      }
                                      moTag.setName(tag.getName());
                                      moTag.setColor(tag.getColor());
                                      moTag.setUpdate(nowDate);
                                      moTag.setUpdateFlag(Boolean.TRUE);
                                      moTag.setDeleteFlag(Boolean.FALSE);
                                      SdDriveDocumentManager.this.m_managedObjectManager.createOrUpdateTag(moTag, childContext);

                                      SdMOTagOrder moTagOrder = SdDriveDocumentManager.this.m_managedObjectManager.getTagOrderByDefaultId(childContext);
                                      List<String> tagOrder = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
                                      // The new name goes first in the default tag order, and the
                                      // order is then reconciled with the current live tag names
                                      // through SdUtils.matchOrderWithTagList.
                                      tagOrder.add(0, tag.getName());
                                     List<String> tagNameList = SdDriveDocumentManager.this.m_managedObjectManager.getTagNameListWithoutDeleted(childContext);
                                      moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(tagNameList, tagOrder)));
                                      moTagOrder.setUpdate(nowDate);
                                      moTagOrder.setUpdateFlag(Boolean.TRUE);
                                      SdDriveDocumentManager.this.m_managedObjectManager.updateTagOrder(moTagOrder, childContext);
                                  }
                              }
                              return null;
                          }
                      });
                  }
                  catch (SQLException se) {
                      CmLog.error("[SdDriveDocumentManager] :: ERROR createTag:%s", se.getMessage());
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
         } while (false);
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR createTag: %s", ex.getMessage());
         callFailure(failure, new SdError(SdErrCode.UnkownError));
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
   }

    public void updateTag(final SdTagBean tag, SdSuccessBlock success, SdFailureBlock failure)
    {
        resetNeedSyncFlag();

        if (tag == null || tag.getName() == null) {
            callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }

        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try {
            if (childContext == null) {
                callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
                return;
            }

            if (m_locked) {
                callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
                return;
            }

            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        // MO のタグレコードに記録
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                if (!SdUtils.isAvailableTagName(tag.getName())) {
                                    err.setValue(new SdError(SdErrCode.InvalidTagNameError));
                                } else {
                                    // The tag is found by the same name it is saved under, so only
                                    // the color and the update marks change, not the name;
                                    // renaming is done by reNameTag.
                                    SdMOTag moTag = m_managedObjectManager.getTagByName(tag.getName(), childContext);
                                    if (moTag == null || moTag.getDeleteFlag()) {
                                        err.setValue(new SdError(SdErrCode.TagNotFoundError));
                                    } else {
                                        Date nowDate = new Date();

                                        moTag.setName(tag.getName());
                                        moTag.setColor(tag.getColor());
                                        moTag.setUpdate(nowDate);
                                        moTag.setUpdateFlag(true);
                                        moTag.setDeleteFlag(false);

                                        m_managedObjectManager.updateTag(moTag, childContext);
                                    }
                                }
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag:%s", e.getMessage());
                        err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                    }
                    return null;
                }
            });

            // 更新失敗
            if (err.getValue() != null)
                callFailure(failure, err.getValue());
            else
                callSuccess(success, new HashMap<String, Object>());
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag: %s", e.getMessage());
            callFailure(failure, new SdError(SdErrCode.UnkownError));
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }
    }

    public void deleteTags(final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure)
    {
        resetNeedSyncFlag();

        if (tagNames == null) {
            callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }

        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try {
            if (childContext == null) {
                callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
                return;
            }

            if (m_locked) {
                callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
                return;
            }

            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            final Date nowDate = new Date();
            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    // Each name goes through three phases: every live folder of that name with its
                    // subtree, then the tag on documents, then the tag row itself. Each phase
                    // commits its own transactions, so when a later name fails, the changes
                    // already made for earlier names stay.
                    for (final String tagName : tagNames) {
                        // フォルダ
                        SdMOFolder moMatchFolder = moMgr.getFolderWithoutDeletedByName(tagName, childContext);

                        // Several folders can carry the same name at different places in the tree,
                        // so the lookup repeats until none is left.
                        while (moMatchFolder != null) {
                            final SdMOFolder moFolder = moMatchFolder;

                            // フォルダの削除
                            while (true) {
                                // Always reads from offset 0, because the rows just deleted or
                                // flagged deleted drop out of this query. Example: 2500 subfolders
                                // are handled in pages of 1000, 1000 and 500, and the short page
                                // ends the loop.
                                final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0L, 1000L, childContext);
                                if (moFolders.size() == 0) {
                                    break;
                                }

                                try {
                                    childContext.callInTransaction(new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            for (SdMOFolder moSubFolder : moFolders) {
                                                // Rows without a revision are removed outright. Rows
                                                // with one are kept, flagged deleted and marked
                                                // updated, so the deletion stays as a local change.
                                                if (moSubFolder.getRevision() == null) {
                                                    moMgr.deleteFolder(moSubFolder, childContext);
                                                } else {
                                                    moSubFolder.setUpdate(nowDate);
                                                    moSubFolder.setUpdateFlag(true);
                                                    moSubFolder.setDeleteFlag(true);

                                                    moMgr.updateFolder(moSubFolder, childContext);
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                } catch (SQLException e) {
                                    CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                                    err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                                    return null;
                                }

                                if (moFolders.size() < 1000) {
                                    break;
                                }
                            }

                            try {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // 上位フォルダの更新
                                        List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
                                        // The parent path is the folder's tags minus the last one.
                                        // After the delete, the parent's children order is rebuilt
                                        // from its live children.
                                        SdUtils.removeLast(parentTags);

                                        // 対象フォルダの削除
                                        if (moFolder.getRevision() == null) {
                                            moMgr.deleteFolder(moFolder, childContext);
                                        } else {
                                            moFolder.setUpdate(nowDate);
                                            moFolder.setUpdateFlag(true);
                                            moFolder.setDeleteFlag(true);

                                            moMgr.updateFolder(moFolder, childContext);
                                        }

                                        // 上位フォルダのorderから削除
                                        SdMOFolder moParentFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(parentTags), childContext);
                                        if (moParentFolder != null && !moParentFolder.getDeleteFlag()) {
                                            List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
                                            List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                            moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                                            moParentFolder.setChildrenOrderUpdate(nowDate);
                                            moParentFolder.setChildrenOrderUpdateFlag(true);

                                            moMgr.updateFolder(moParentFolder, childContext);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                                err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                                return null;
                            }

                            moMatchFolder = moMgr.getFolderWithoutDeletedByName(tagName, childContext);
                        }

                        // ドキュメントからタグを削除
                        do {
                            // Offset 0 again: once its tag row is deleted, a document no longer
                            // matches the name query.
                            final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(tagName, 0L, 1000L, childContext);
                            if (moDocuments.size() == 0) {
                                break;
                            }

                            try {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // タグ名が一致するDocumentTagを削除
                                        for (SdMODocument moDocument : moDocuments) {
                                            for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                                if (tagName.equals(moDocumentTag.getName())) {
                                                    moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                    break;
                                                }
                                            }
                                            // The tags-update time and flag are set on every
                                            // document in the page. This happens even when no
                                            // document tag matched, and each document is then
                                            // saved.
                                            moDocument.setTagsUpdate(nowDate);
                                            moDocument.setTagsUpdateFlag(true);
                                            moMgr.updateDocument(moDocument, childContext);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                                err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                                return null;
                            }

                            // moDocumentsの取得件数が最大数未満の場合はtagに紐づくDocumentがなくなったということなので
                            // ループは終了
                            if (moDocuments.size() < 1000) {
                                break;
                            }
                        } while(true);

                        // タグ
                        final SdMOTag moTag = moMgr.getTagByName(tagName, childContext);
                        // The tag row is checked only now, after its folders and document tags
                        // were handled. A name with no live tag therefore has those removed before
                        // TagNotFoundError ends the whole call.
                        if (moTag == null || moTag.getDeleteFlag()) {
                            err.setValue(new SdError(SdErrCode.TagNotFoundError));
                            return null;
                        }

                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    // Same revision rule as for folders: rows without a revision
                                    // are removed, the others are flagged.
                                    if (moTag.getRevision() == null) {
                                        moMgr.deleteTag(moTag, childContext);
                                    } else {
                                        moTag.setUpdateFlag(true);
                                        moTag.setDeleteFlag(true);

                                        moMgr.updateTag(moTag, childContext);
                                    }

                                    // 表示順を更新
                                    SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
                                    List<String> tagNameList = moMgr.getTagNameListWithoutDeleted(childContext);

                                    List<String> newOrder = SdUtils.matchOrderWithTagList(tagNameList, SdUtils.tagsFromPath(moTagOrder.getTagOrder()));
                                    moTagOrder.setTagOrder(SdUtils.pathFromTags(newOrder));
                                    moTagOrder.setUpdate(nowDate);
                                    moTagOrder.setUpdateFlag(true);

                                    moMgr.updateTagOrder(moTagOrder, childContext);
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                            err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                            return null;
                        }
                    }
                    return null;
                }
            });

            // 削除失敗
            if (err.getValue() != null)
                callFailure(failure, err.getValue());
            else
                callSuccess(success, new HashMap<String, Object>());
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags: %s", e.getMessage());
            callFailure(failure, new SdError(SdErrCode.UnkownError));
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }
    }

	//// Operations

	// reNameTag ///////////////////////////////////////////////////////////

	public	void reNameTag(final String beforeName, final String afterName, final Integer color, final SdSuccessBlock success, final SdFailureBlock failure) {
		this.resetNeedSyncFlag();
		if ((beforeName == null) || (afterName == null)) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
		try {
			if (managedObjectContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			final SdDriveContentsMOManager		moMgr		 = m_managedObjectManager;
			final Date					nowDate		 = new Date();
			final SdValue<SdError>				err			 = new SdValue<SdError>();
			managedObjectContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					// Works in stages, each in its own transaction. It creates or revives the new
					// tag at the old tag's place in the order, moves every folder named beforeName
					// with its subtree to paths using afterName, renames or drops the tag on
					// documents, and finally deletes the old tag. Any stage can stop the rest by
					// setting err and breaking out of the do-while.
					do {
						if (!SdUtils.isAvailableTagName(afterName)) {
							err.setValue(new SdError(SdErrCode.InvalidTagNameError));
							break;
						}
						final SdMOTag moBeforeTag = moMgr.getTagByName(beforeName, managedObjectContext);
						if ((moBeforeTag == null) || moBeforeTag.getDeleteFlag()) {
							err.setValue(new SdError(SdErrCode.TagNotFoundError));
							break;
						}
						try {
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									SdMOTag moAfterTag = moMgr.getTagByName(afterName, managedObjectContext);
									if ((moAfterTag != null) && !moAfterTag.getDeleteFlag()) {
										err.setValue(new SdError(SdErrCode.TagAlreadyExistsError));
									} else {
										if (moAfterTag == null) {
											moAfterTag = new SdMOTag();
										}
										moAfterTag.setName(afterName);
										moAfterTag.setColor(color);
										moAfterTag.setUpdate(nowDate);
										moAfterTag.setUpdateFlag(Boolean.TRUE);	// 上書き. 
										moAfterTag.setDeleteFlag(Boolean.FALSE);
										m_managedObjectManager.createOrUpdateTag(moAfterTag, managedObjectContext);
										
										SdMOTagOrder moTagOrder 		= m_managedObjectManager.getTagOrderByDefaultId(managedObjectContext);
										List<String> tagOrder			= SdUtils.tagsFromPath(moTagOrder.getTagOrder());
										// The new name is inserted at the old name's index, so C
										// takes B's place in [X, B, Y]. When B is not in the order
										// (index -1), C goes first.
										int index = tagOrder.indexOf(beforeName);
										if (index == -1) {
											tagOrder.add(0, afterName);
										} else {
											tagOrder.add(index, afterName);
										}
										List<String> tagNameList = m_managedObjectManager.getTagNameListWithoutDeleted(managedObjectContext);
										moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(tagNameList, tagOrder)));
										moTagOrder.setUpdate(nowDate);
										moTagOrder.setUpdateFlag(Boolean.TRUE);
										m_managedObjectManager.updateTagOrder(moTagOrder, managedObjectContext);
									}
									return null;
								}
							});
						} catch (SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag: %s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							break;
						}
						if (err.getValue() != null) {
							break;	// break to do any
						}

						// Loops until no live folder named beforeName remains. Each pass handles
						// one such folder and ends by deleting it, so the next lookup finds
						// another one or none.
						while (true) {
							// get a folder
							SdMOFolder moMatchFolder = moMgr.getFolderWithoutDeletedByName(beforeName, managedObjectContext);
							if (moMatchFolder == null) {
								break;	// break to do any
							}
							final SdMOFolder moFolder = moMatchFolder;
							
							// update matched path
							try {
								managedObjectContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										// Example: renaming B to C on a folder with tags [A, B]
										// creates or revives a folder at [A, C] that keeps the old
										// children order.
										List<String> renameTags	 = SdUtils.replaceTagFromTags(SdUtils.tagsFromPath(moFolder.getAbsPath()), beforeName, afterName);
										String renameAbsPath	 = SdUtils.pathFromTags(renameTags);
										SdMOFolder moRenameFolder = moMgr.getFolderById(renameAbsPath, managedObjectContext);
										if (moRenameFolder == null) {
											moRenameFolder = new SdMOFolder();
										}
										moRenameFolder.setAbsPath(renameAbsPath);
										moRenameFolder.setChildrenOrder(moFolder.getChildrenOrder());
										moRenameFolder.setName(renameTags.get(renameTags.size() -1));
										moRenameFolder.setDepth(renameTags.size());
										moRenameFolder.setChildrenOrderOrigin("");
										moRenameFolder.setChildrenOrderUpdate(nowDate);
										moRenameFolder.setChildrenOrderUpdateFlag(true);
										moRenameFolder.setUpdate(nowDate);
										moRenameFolder.setUpdateFlag(true);											// 上書き同期.
										moRenameFolder.setDeleteFlag(false);
										moMgr.createOrUpdateFolder(moRenameFolder, managedObjectContext);
												
										// reOrder in parent folder
										List<String> parentTags		 = SdUtils.tagsFromPath(moFolder.getAbsPath());
										SdUtils.removeLast(parentTags);
										// The parent is read with getFolderOrRootById, unlike
										// getFolderById used for the renamed folder.
										SdMOFolder moParentFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(parentTags), managedObjectContext);
										if ((moParentFolder != null) && !moParentFolder.getDeleteFlag()) {
											// rebuild children order
											List<String> children			= moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, managedObjectContext);
											// reOrder from recover order.
											List<String> chidrenOrder		= SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
											// The renamed folder takes the old folder's place in
											// the parent's order, or goes first if the old name
											// was not listed.
											int index = chidrenOrder.indexOf(moFolder.getName());
											if (index == -1) {
												chidrenOrder.add(0, moRenameFolder.getName());
											} else {
												chidrenOrder.add(index, moRenameFolder.getName());
											}
											List<String>	newOrder		= SdUtils.matchOrderWithTagList(children, chidrenOrder);
											moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
											moParentFolder.setChildrenOrderUpdate(nowDate);
											moParentFolder.setChildrenOrderUpdateFlag(true);
											moMgr.updateFolder(moParentFolder, managedObjectContext);
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								break;
							}
							
							// update paths of sub tags
							long offset = 0;
							while (true) {
								// Copying advances the offset, because copied source rows stay
								// live and would otherwise be read again. The deletion below reads
								// from offset 0 instead, since deleted rows drop out.
								final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), true, offset, 1000L, managedObjectContext);
								if (moFolders.size() == 0) {
									break;
								}
								try {
									managedObjectContext.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											for (SdMOFolder moSubFolder : moFolders) {
												// Each subfolder path has beforeName replaced by
												// afterName, so [A, B, D] becomes [A, C, D].
												List<String> renameTags	 = SdUtils.replaceTagFromTags(SdUtils.tagsFromPath(moSubFolder.getAbsPath()), beforeName, afterName);
												String renameAbsPath	 = SdUtils.pathFromTags(renameTags);
												SdMOFolder moRenameFolder = moMgr.getFolderById(renameAbsPath, managedObjectContext);
												if (moRenameFolder == null) {
													moRenameFolder = new SdMOFolder();
												}
												moRenameFolder.setAbsPath(renameAbsPath);
												moRenameFolder.setChildrenOrder(moSubFolder.getChildrenOrder());
												moRenameFolder.setName(renameTags.get(renameTags.size() -1));
												moRenameFolder.setDepth(renameTags.size());
												moRenameFolder.setChildrenOrderOrigin("");
												moRenameFolder.setChildrenOrderUpdate(nowDate);
												moRenameFolder.setChildrenOrderUpdateFlag(true);
												moRenameFolder.setUpdate(nowDate);
												moRenameFolder.setUpdateFlag(true);											// 上書き同期.
												moRenameFolder.setDeleteFlag(false);
												moMgr.createOrUpdateFolder(moRenameFolder, managedObjectContext);
											}
											return null;
										}
									});
								} catch (SQLException se) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
									err.setValue(new SdError(SdErrCode.DataSaveFailedError));
									// A failure here returns from the block at once. err is
									// already set, so the caller reports DataSaveFailedError.
									return null;
								}
								if (moFolders.size() < 1000) {
									break;
								}
								offset += 1000L;
							}
							// delete sub tags
							List<SdMOFolder> moFolders;
							do {
								moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0, 1000L, managedObjectContext);
								if (moFolders.size() == 0) {
									break;
								}
								final List<SdMOFolder> deleteFolders = moFolders;
								try {
									managedObjectContext.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											for (SdMOFolder moSubFolder : deleteFolders) {
												if (moSubFolder.getRevision() == null) {
													// delete without sync to web
													moMgr.deleteFolder(moSubFolder, managedObjectContext);
												} else {
													// update delete flag
													moSubFolder.setUpdate(nowDate);
													moSubFolder.setUpdateFlag(true);
													moSubFolder.setDeleteFlag(true);											// 上書き同期.
													moMgr.updateFolder(moSubFolder, managedObjectContext);
												}
											}
											return null;
										}
									});
								} catch (SQLException se) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
									err.setValue(new SdError(SdErrCode.DataSaveFailedError));
									return null;
								}
							} while (moFolders.size() >= 1000);
							// delete folder
							try {
								managedObjectContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										List<String> parentTags		 = SdUtils.tagsFromPath(moFolder.getAbsPath());
										SdUtils.removeLast(parentTags);
										if (moFolder.getRevision() == null) {
											// delete without sync to web
											moMgr.deleteFolder(moFolder, managedObjectContext);
										} else {
											// update delete flag
											moFolder.setUpdate(nowDate);
											moFolder.setUpdateFlag(true);
											moFolder.setDeleteFlag(true);											// 上書き同期.
											moMgr.updateFolder(moFolder, managedObjectContext);
										}
												
										// remove from parent order
										SdMOFolder moParentFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(parentTags), managedObjectContext);
										if ((moParentFolder != null) && !moParentFolder.getDeleteFlag()) {
											// rebuild children order
											List<String> children		= moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, managedObjectContext);
											List<String> newOrder		= SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
											moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
											moParentFolder.setChildrenOrderUpdate(nowDate);
											moParentFolder.setChildrenOrderUpdateFlag(true);
											moMgr.updateFolder(moParentFolder, managedObjectContext);
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								break;
							}
						}
						if (err.getValue() != null) {
							break;	// break to do any
						}
						
						// update documents
						while (true) {
							// Offset 0 each time: renamed or dropped document tags no longer match
							// beforeName, so each page is new.
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(beforeName, 0, 1000L, managedObjectContext);
							if (moDocuments.size() != 0) {
								// update name or delete beforeTag
								try {
									managedObjectContext.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											for (SdMODocument moDocument : moDocuments) {
												// get tags
												Map<String, SdMODocumentTag> map = new HashMap<String, SdMODocumentTag>();
												for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
													map.put(moDocumentTag.getName(), moDocumentTag);
												}
												SdMODocumentTag moDocumentTag = map.get(beforeName);
												if (moDocumentTag != null) {
													// A document that already carries afterName just
													// loses beforeName. Otherwise the same tag row is
													// renamed, so a document never gains an extra tag
													// row.
													if (map.containsKey(afterName)) {
														moMgr.deleteDocumentTag(moDocumentTag, managedObjectContext);
													} else {
														moDocumentTag.setName(afterName);
														moMgr.updateDocumentTag(moDocumentTag, managedObjectContext);
													}
												}
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
												moMgr.updateDocument(moDocument, managedObjectContext);
											}
											return null;
										}
									});
								} catch (SQLException se) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
									err.setValue(new SdError(SdErrCode.DataSaveFailedError));
									break;
								}
								if (moDocuments.size() < 1000) {
									break;
								}
							} else {
								break;
							}
						}
						if (err.getValue() != null) {
							break;	// break to do any
						}
						
						// delete tag
						try {
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									if (moBeforeTag.getRevision() == null) {
										// delete without sync to web
										moMgr.deleteTag(moBeforeTag, managedObjectContext);
									} else {
										// update delete flag
										moBeforeTag.setUpdateFlag(true);	// 上書き同期
										moBeforeTag.setDeleteFlag(true);	// 上書き同期
										moMgr.updateTag(moBeforeTag, managedObjectContext);
									}
	
									// re order tag
									SdMOTagOrder moTagOrder 		= moMgr.getTagOrderByDefaultId(managedObjectContext);
									List<String> tagNameList		= moMgr.getTagNameListWithoutDeleted(managedObjectContext);
									List<String> newOrder 			= SdUtils.matchOrderWithTagList(tagNameList, SdUtils.tagsFromPath(moTagOrder.getTagOrder()));
									moTagOrder.setTagOrder(SdUtils.pathFromTags(newOrder));
									moTagOrder.setUpdate(nowDate);
									moTagOrder.setUpdateFlag(true);
									moMgr.updateTagOrder(moTagOrder, managedObjectContext);
									return null;
								}
							});
						} catch (SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							break;
						}
					} while (false);
					return null;
				}
			});

			// callbacks
			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
			
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}
	
	// reOrderTag //////////////////////////////////////////////////////////

	public	void reOrderTag(final List<String> tagNames, final SdSuccessBlock success, final SdFailureBlock failure) {
		this.resetNeedSyncFlag();
		if (tagNames == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
		try {
			if (managedObjectContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			final SdDriveContentsMOManager moMgr 		= m_managedObjectManager;
			final Date					nowDate 	= new Date();
			final SdValue<SdError>				err 		= new SdValue<SdError>();
			managedObjectContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						managedObjectContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								SdMOTagOrder moTagOrder		 = moMgr.getTagOrderByDefaultId(managedObjectContext);
								List<String> tagNameList	 = moMgr.getTagNameListWithoutDeleted(managedObjectContext);
								// The caller's list is reconciled with the live tag names through
								// SdUtils.matchOrderWithTagList before it is stored.
								List<String> newOrder		 = SdUtils.matchOrderWithTagList(tagNameList, tagNames);
								moTagOrder.setTagOrder(SdUtils.pathFromTags(newOrder));
								moTagOrder.setUpdate(nowDate);
								moTagOrder.setUpdateFlag(true);	// 上書き.
								moMgr.updateTagOrder(moTagOrder, managedObjectContext);
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});

			// callbacks
			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
			
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}

  // ========================================================================
  // タグを取得します
  // ========================================================================
  // 機能説明   : 削除されていないタグを名前で取得する
  // 引数       : (tagName) タグ名
  // 返り値     : タグ情報(SdTagBean)。見つからない場合は null
  // ========================================================================
  public SdTagBean getTag(String tagName){

    // Null when no database is bound, no live tag has that name, or the lookup fails.
    SdTagBean tag = null;
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tag;

    try{
      SdMOTag moTag = m_managedObjectManager.getTagWithoutDeletedByName(tagName, moCtx);
      if( moTag != null ){
        tag = SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor());
      }
    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTag: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tag;
  }

  // ========================================================================
  // タグリストを取得します
  // ========================================================================
  // 機能説明   : 指定したタグ名のうち、削除されていないタグの取得
  // 引数       : (tagNames) 取得するタグの文字列リスト
  // 返り値     : タグ情報(SdTagBean)のListを返却する (Return Value)
  // ========================================================================
  public List<SdTagBean> getTags(List<String> tagNames){

    // Tags missing from the lookup are skipped, and a null delete flag counts as live.
    List<SdTagBean> tagList = new ArrayList<SdTagBean>();
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tagList;

    try{
      List<SdMOTag> moTagList = m_managedObjectManager.getTagsByIds(tagNames, moCtx);
      for (SdMOTag moTag : moTagList) {
        if( moTag.getDeleteFlag() != null && moTag.getDeleteFlag()){
          continue;
        }
        tagList.add(SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));

      }
    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTags: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tagList;
  }

  // ========================================================================
  // タグリストを取得します
  // ========================================================================
  // 機能説明   : 削除されていないタグをタグ順序に従って取得する
  //              (順序に含まれないタグは先頭に置く)
  // 引数       : [なし]
  // 返り値     : タグ情報(SdTagBean)のListを返却する (Return Value)
  // ========================================================================
  public List<SdTagBean> getTagList(){

    List<SdTagBean> tagList = new ArrayList<SdTagBean>();
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tagList;

    try{
      List<SdMOTag> moTagList = m_managedObjectManager.getTagListWithoutDeleted(moCtx);
      if( moTagList == null ){
        return tagList;
      }

      Map<String, SdMOTag>  moDictTag = new HashMap<String, SdMOTag>();
      for (SdMOTag moTag : moTagList) {
        moDictTag.put( moTag.getName(), moTag );

      }
      SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(moCtx);
      List<String> tags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
      for (String name : tags ){
        SdMOTag moTag = moDictTag.get(name);
        if(moTag != null ){
          moDictTag.remove(name);
          tagList.add(SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
        }
      }
      // Tags not in the stored order are inserted at the front one at a time, so among themselves
      // they come out in reverse of HashMap iteration, whose order is unspecified. Example: order
      // [B, A] with live tags A, B and C gives [C, B, A].
      for (SdMOTag moTag : moDictTag.values() ){
        tagList.add(0, SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
      }

    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTagList: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tagList;
  }

  public List<SdTagBean> getTagsInFolder(String absPath){

    List<SdTagBean> tagList = new ArrayList<SdTagBean>();
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tagList;

    try{
      List<SdMOTag> moTagList = m_managedObjectManager.getTagListWithoutDeleted(moCtx);
      if( moTagList == null ){
        return tagList;
      }

      Map<String, SdMOTag>  moDictTag = new HashMap<String, SdMOTag>();
      for (SdMOTag moTag : moTagList) {
        moDictTag.put( moTag.getName(), moTag );

      }

      //パス上のタグと直下のサブフォルダ名のタグは除外
      List<String> parentTags = SdUtils.tagsFromPath(absPath);
      // Example: absPath for [A], with a live subfolder B and live tags A, B, C and D in the order
      // [D, C, B, A], gives [D, C].
      for (String name : parentTags ){
        //自分より上の階層のタグは除外
        moDictTag.remove(name);
      }
      List<String> subFolderNames = m_managedObjectManager.getSubFolderNamesWithoutDeletedOnFolder(parentTags, moCtx);
      for (String name : subFolderNames ){
        moDictTag.remove(name);
      }

      SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(moCtx);
      List<String> tags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());

      for (String name : tags ){
        SdMOTag moTag = moDictTag.get(name);
        if(moTag != null ){
          moDictTag.remove(name);

          tagList.add(SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
        }
      }
      for (SdMOTag moTag : moDictTag.values() ){

        tagList.add(0, SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
      }

    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTagsInFolder: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tagList;
  }

  // ========================================================================
  // フォルダ作成
  // ========================================================================
  // 処理フロー : StartP
  //              (1) 引数 bean または bean.absPath が null の場合、失敗コールバックを呼び、処理中断。
  //              (2) コンテキストが取得できない場合、またはロック中の場合、失敗コールバックを呼び、処理中断。
  //              (3) 以下の条件に当てはまる場合、エラーを設定する。
  //                    tagName が使用できない文字列
  //                    親のタグに tagName が存在する
  //                    親フォルダが存在しない
  //                    同名のフォルダが既に存在する
  //                    フォルダ数 + 1 > 1000
  //                    階層 > 200
  //                    兄弟フォルダ数 > 200
  //              (4) フォルダを作成または更新する。
  //              (5) 親フォルダの childrenOrder の先頭に tagName を挿入し、
  //                    childrenOrderUpdate = Now date、childrenOrderUpdateFlag = true で更新する。
  //              (6) 成功または失敗のコールバックを呼ぶ
  //              EndP
  // ========================================================================
  public void createFolder(final SdFolderBean bean, final SdSuccessBlock success, final SdFailureBlock failure) {

    resetNeedSyncFlag();

    if( bean == null || bean.getAbsPath() == null ){
      callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
      return;
    }

    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ){
      callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
      return;
    }
    try{

      // 変更中フラグ
      if( m_locked ){
        callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
        return;
      }

      final SdDriveContentsMOManager moMgr = m_managedObjectManager;
      final Date nowDate = new Date();
      final SdValue<SdError> err = new SdValue<SdError>();

      moCtx.performBlock(new SdBlock <Void>(){

        @Override
        public Void call() throws Exception{

          try{
            moCtx.callInTransaction(new Callable<Void>() {

              @Override
              public Void call() throws Exception {

                // Splitting and rejoining the path normalizes it. The last tag names the new
                // folder and the remaining tags form the parent path.
                List<String> tags = SdUtils.tagsFromPath(bean.getAbsPath());
                String absPath = SdUtils.pathFromTags(tags);
                String tagName = tags.get(tags.size()-1);
                List<String> parentTags = new ArrayList<String>(tags);
                SdUtils.removeLast(parentTags);

                // Counts live folders before the insert. Example: with 999 the test 1000 > 1000
                // passes, with 1000 it fails.
                long allcnt =  moMgr.getFolderCountWithoutDeleted(moCtx);

                // -- タグ名チェック
                if( ! SdUtils.isAvailableTagName(tagName) ){
                  err.setValue( new SdError(SdErrCode.InvalidTagNameError) );
                  return null;
                }

                if( parentTags.contains(tagName) ){
                  err.setValue( new SdError(SdErrCode.TagAlreadyExistInParentError) );
                  return null;
                }

                // -- 親フォルダチェック
                SdMOFolder moParentFolder = moMgr.getFolderOrRootById( SdUtils.pathFromTags(parentTags), moCtx );
                if( moParentFolder == null || moParentFolder.getDeleteFlag() ){
                  err.setValue( new SdError(SdErrCode.ParentFolderNotExistsError) );
                  return null;
                }

                // -- フォルダ重複チェック
                SdMOFolder moFolder = moMgr.getFolderById(absPath, moCtx);

                if( moFolder != null && ! moFolder.getDeleteFlag() ){
                  err.setValue( new SdError(SdErrCode.TagAlreadyExistsInSiblingError) );
                  return null;
                }

                // -- フォルダ個数制限
                if( allcnt + 1 > 1000 ){
                  err.setValue( new SdError(SdErrCode.FolderCountLimitError) );
                  return null;
                }
                // -- フォルダ階層チェック
                if( tags.size() > 200 ){
                  err.setValue( new SdError(SdErrCode.FolderDepthLimitError) );
                  return null;
                }

                // -- フォルダ兄弟数チェック
                List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder( parentTags, moCtx );

                // Compares the sibling count, taken before the new folder is added, with 200.
                if( children.size() > 200 ){
                  err.setValue( new SdError(SdErrCode.FolderSiblingLimitError) );
                  return null;
                }

                // -- フォルダ追加
                if( moFolder == null ){
                  moFolder = new SdMOFolder();
                  moFolder.setAbsPath(absPath);
                }

                moFolder.setDepth( tags.size() );

                // The children order comes from the bean, unlike moveFolderFrom and
                // copyFolderFrom, which take it from the source folder.
                List<String> inChirenOrder = bean.getChildrenOrder();
                String convertedChildrenOrderStr = SdUtils.pathFromTags(inChirenOrder);

                moFolder.setChildrenOrder(convertedChildrenOrderStr);

                moFolder.setChildrenOrderOrigin("");

                moFolder.setChildrenOrderUpdate(nowDate);
                // The new folder's own children order is not marked changed, while the parent's
                // order is.
                moFolder.setChildrenOrderUpdateFlag(false);

                moFolder.setUpdate(nowDate);
                moFolder.setUpdateFlag(true);
                moFolder.setDeleteFlag(false);
                moFolder.setName(tagName);

                moMgr.createOrUpdateFolder(moFolder, moCtx);

                // 親フォルダへの処理
                List<String> childrenOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
                // The new name goes first in the parent's order and is added to the children list,
                // because that list was queried before the folder existed.
                childrenOrder.add(0, tagName);

                children.add(tagName);

                List<String> newOrder = SdUtils.matchOrderWithTagList(children, childrenOrder);

                moParentFolder.setChildrenOrder( SdUtils.pathFromTags(newOrder) );
                moParentFolder.setChildrenOrderUpdate( nowDate );
                moParentFolder.setChildrenOrderUpdateFlag( true );
                moMgr.updateFolder(moParentFolder, moCtx);
                return null;
              }
            });
          }catch(SQLException se){
            CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder:%s", se.getMessage());
            err.setValue( new SdError(SdErrCode.DataSaveFailedError) );
            return null;
          }
          return null;
        }
      });

      if( err.getValue() == null ){
        callSuccess(success, new HashMap<String,Object>());
      }
      else{
        callFailure(failure, err.getValue());
      }
    }catch (Exception ex) {
      // 失敗の時の処理
      CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder: %s", ex.getMessage() );
      callFailure(failure, new SdError(SdErrCode.UnkownError));
    }finally{
      if( moCtx != null ) moCtx.close();
    }
  }

  // ========================================================================
  // フォルダ削除
  // ========================================================================
  // 処理フロー : StartP
  //              (1) 引数 (absPath) が null の場合、失敗コールバックを呼び、処理中断。
  //              (2) コンテキストが取得できない場合、またはロック中の場合、失敗コールバックを呼び、処理中断。
  //              (3) パスが空、またはフォルダが存在しない場合、エラーを設定する。
  //              (4) フォルダ配下のフォルダを 1000 件ずつ削除する。
  //                    revision が無いものは物理削除、あるものは deleteFlag を true にして update する。
  //              (5) フォルダ自身を同様に削除する。
  //              (6) 親フォルダの childrenOrder を現存する子フォルダだけに設定する。
  //                    childrenOrderUpdate = Now、childrenOrderUpdateFlag = true
  //              (7) 成功または失敗のコールバック呼び出し
  // ========================================================================
  public void deleteFolder( final String absPath, final SdSuccessBlock success, final SdFailureBlock failure) {

    resetNeedSyncFlag();

    if( absPath == null ){
      callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
      return;
    }

    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ){
      callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
      return;
    }
    try{
      // 変更中フラグ
      if( m_locked ){
        callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
        return;
      }

      final SdDriveContentsMOManager moMgr = m_managedObjectManager;
      final Date nowDate = new Date();

      final SdValue<SdError> err = new SdValue<SdError>();

      moCtx.performBlock(new SdBlock <Void>(){

        @Override
        public Void call() throws Exception{

          List<String> tags = SdUtils.tagsFromPath(absPath);
          String path = SdUtils.pathFromTags(tags);

          // -- 引数チェック
          if( tags.size() == 0 ){
            err.setValue( new SdError(SdErrCode.FolderDeleteError) );
            return null;
          }

          // -- フォルダ存在チェック
          SdMOFolder moFolder = moMgr.getFolderById(path, moCtx);
          if( moFolder == null || moFolder.getDeleteFlag() ){
            err.setValue( new SdError(SdErrCode.FolderNotExistsError) );
            return null;
          }

          for(;;){
            // Offset 0 every time, for the same reason as in deleteTags: subfolders already
            // handled no longer match a query that skips deleted rows.
            final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder( moFolder.getAbsPath(), false,
                0L, 1000L, moCtx);
            if( moFolders.size() == 0 ){
              break;
            }
            try{
              moCtx.callInTransaction( new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                  for( SdMOFolder moSubFolder : moFolders ){
                    if( moSubFolder.getRevision() == null ){
                      moMgr.deleteFolder(moSubFolder, moCtx);
                    }
                    else{
                      moSubFolder.setUpdate(nowDate);
                      moSubFolder.setUpdateFlag(true);
                      moSubFolder.setDeleteFlag(true);
                      moMgr.updateFolder(moSubFolder, moCtx);
                    }
                  }
                  return null;
                }
              });
              // The page-size test runs only after the page is committed. A full page of 1000
              // leads to another query.
              if( moFolders.size() < 1000 ){
                break;
              }
              // 次のループへ
            }catch(SQLException se){
              CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s", se.getMessage());
              err.setValue( new SdError(SdErrCode.DataSaveFailedError) );
              return null;
            }
          }

          try{
            moCtx.callInTransaction( new Callable<Void>() {

              @Override
              public Void call() throws Exception {

                List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
                SdUtils.removeLast(parentTags);

                if( moFolder.getRevision() == null ){
                  moMgr.deleteFolder(moFolder, moCtx);
                }
                else{
                  moFolder.setUpdate(nowDate);
                  moFolder.setUpdateFlag(true);
                  moFolder.setDeleteFlag(true);
                  moMgr.updateFolder(moFolder, moCtx);
                }

                SdMOFolder moParentFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(parentTags), moCtx);

                if( moParentFolder != null && ! moParentFolder.getDeleteFlag() ){
                  // 親のvalidな子供を取得
                  List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder( parentTags, moCtx);

                  // 元のオーダー順の配列に現存するものだけを設定
                  List<String> tags = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
                  List<String> newOrder = SdUtils.matchOrderWithTagList(children, tags);

                  moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                  moParentFolder.setChildrenOrderUpdate(nowDate);
                  moParentFolder.setChildrenOrderUpdateFlag(true);

                  moMgr.updateFolder(moParentFolder, moCtx);
                }
                return null;
              }
            });
          }catch(SQLException se){
            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s", se.getMessage());
            err.setValue( new SdError(SdErrCode.DataSaveFailedError) );
            return null;
          }
          return null;
        }
      });

      if( err.getValue() == null ){
        callSuccess(success, new HashMap<String,Object>());
      }
      else{
        callFailure(failure, err.getValue());
      }
    }catch (Exception ex) {
      // 失敗の時の処理
      CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder: %s", ex.getMessage() );
      callFailure(failure, new SdError(SdErrCode.UnkownError));
    }finally{
      if( moCtx != null ) moCtx.close();
    }
  }
	
	/**
	 * 親フォルダに対する子フォルダの順序の設定
	 * 
	 * @param parentTags ルートを含む親フォルダのタグリスト
	 * @param childrenOrder 正準順序で親フォルダに対する子フォルダの順序
	 * @param success 成功した場合のコールバックブロック
	 * @param failure 失敗した場合のコールバックブロック
	 */
	public void reOrderFolderIn(final List<String> parentTags, final List<String> childrenOrder, final SdSuccessBlock success, final SdFailureBlock failure) {
		
		// Stores a new children order for one parent folder, after reconciling the caller's list
		// with the parent's live subfolder names.
		resetNeedSyncFlag();
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			if(m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			
			final SdValue<SdError> err = new SdValue<SdError>();
			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								// 親タグの検索
								SdMOFolder moParentFolder = moMgr.getFolderOrRootById(SdUtils.pathFromTags(parentTags), childContext);
								if(moParentFolder == null || moParentFolder.getDeleteFlag()) {
									err.setValue(new SdError(SdErrCode.ParentFolderNotExistsError));
									return null;
								}
								// 親タグ一覧の検索
								List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
								// 指定されたchildrenOrderとの整合性をチェック
								List<String> newOrder = SdUtils.matchOrderWithTagList(children, childrenOrder);
								moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
								moParentFolder.setChildrenOrderUpdate(nowDate);
								moParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moParentFolder, childContext);
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});
			
			if(err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderFolderIn: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if(childContext != null) {
				childContext.close();
			}
		}
	}

	/**
	 * 指定されたフォルダの移動(サブフォルダも含む)
	 * 
	 * @param fromTags 移動するフォルダのルートを含むタグ名リスト
	 * @param toParentTags 移動先の親フォルダのルートを含むタグ名リスト
	 * @param toParentChildrenOrder 移動先親フォルダに対する子フォルダの正準順序
	 * @param withMoveDocuments 紐付く文書も同時に移動する場合は true, 指定しない場合は false
	 * @param success 成功した場合のコールバックブロック (結果は空になります)
	 * @param failure 失敗した場合のコールバックブロック
	 */
	public void moveFolderFrom(final List<String> fromTags, final List<String> toParentTags, final List<String> toParentChildrenOrder,
			final boolean withMoveDocuments, final SdSuccessBlock success, final SdFailureBlock failure) {
		
		// Moves a folder by copying it and its subtree under the destination parent, then deleting
		// the source rows. Each stage runs in its own transaction. All checks run first, outside
		// any transaction: no move into itself, source and both parents live, no repeated name on
		// the destination path, depth and sibling limits, and no source subfolder clashing with
		// the destination parent tags.
		resetNeedSyncFlag();
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			if(m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			
			final SdValue<SdError> err = new SdValue<SdError>();
			
			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					// タグ名＆親タグパスを取得
					final String folderName = fromTags.get(fromTags.size() - 1);
					// fromTags must hold at least the folder's own name, which is its last entry.
					final List<String> fromParentTags = new ArrayList<String>(fromTags);
					SdUtils.removeLast(fromParentTags);

					final List<String> toTags = new ArrayList<String>(toParentTags);
					toTags.add(folderName);

					// 移動元と移動先の親が同じの場合はエラー
					final String fromPath = SdUtils.pathFromTags(fromTags);
					final String fromParentPath = SdUtils.pathFromTags(fromParentTags);
					final String toParentPath = SdUtils.pathFromTags(toParentTags);
					final String toPath = SdUtils.pathFromTags(toTags);
					// Comparing the source path with the destination parent path catches a move of
					// a folder directly into itself.
					if(fromPath.equals(toParentPath)) {
						err.setValue(new SdError(SdErrCode.CopyFolderAlreadyExistsError));
						return null;
					}
					
					// 移動元フォルダの存在確認
					final SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, childContext);
					if(moFromFolder == null || moFromFolder.getDeleteFlag()) {
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}
					// 移動元親フォルダの検索
					final SdMOFolder moFromParentFolder = moMgr.getFolderOrRootById(fromParentPath, childContext);
					if(moFromParentFolder == null || moFromParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}
					
					// 移動先親フォルダの検索
					final SdMOFolder moToParentFolder = moMgr.getFolderOrRootById(toParentPath, childContext);
					if(moToParentFolder == null || moToParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}
					
					// 移動先親フォルダに重複タグが存在しないことを確認
					if(toParentTags.contains(folderName)) {
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}
					
					// サブフォルダもふくめて階層の深さをチェック
					int childOffsetDepth = 0;
					List<SdMOFolder> moTmpFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1, childContext);
					if(moTmpFolders.size() > 0) {
						// Example: the moved folder has 2 tags and the first subfolder returned
						// has depth 5, so the subtree adds 3 levels. A destination path of 198
						// tags then gives 198 + 3 = 201, which is over 200.
						childOffsetDepth = moTmpFolders.get(0).getDepth() - fromTags.size();	// (最大の深さ)-(移動されるフォルダ深さ)
					}
					if(toTags.size() + childOffsetDepth > 200) {
						err.setValue(new SdError(SdErrCode.FolderDepthLimitError));
						return null;
					}
					
					// 移動先親フォルダの兄弟フォルダ数をチェック
					if(moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext).size() + 1 > 200) {
						// Unlike createFolder, this limit counts the folder being added: 200 live
						// siblings give 201 and fail.
						err.setValue(new SdError(SdErrCode.FolderSiblingLimitError));
						return null;
					}
					
					// 移動元配下のフォルダと移動先親タグの重複をチェック
					if(moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, childContext) > 0) {
						// A nonzero count from getFolderCountWithoutDeletedUnder for the source
						// path and the destination parent tags is reported as
						// TagAlreadyExistInParentError, the same code as the direct name clash
						// above.
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}
					
					// フォルダの作成/更新
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								// 既に移動先にデータが存在しないことを確認
								SdMOFolder moToFolder = moMgr.getFolderById(toPath, childContext);
								if(moToFolder != null && !moToFolder.getDeleteFlag()) {
									err.setValue(new SdError(SdErrCode.TagAlreadyExistsInSiblingError));
								} else {
									// フォルダ本体の移動
									if(moToFolder == null) {
										moToFolder = new SdMOFolder();
										moToFolder.setAbsPath(toPath);
									}
									// 作成/更新時に利用する情報をセット
									final String tagName = toTags.get(toTags.size() - 1);
									moToFolder.setDepth(toTags.size());
									// The moved folder keeps the source's children order.
									moToFolder.setChildrenOrder(moFromFolder.getChildrenOrder());
									moToFolder.setChildrenOrderUpdate(nowDate);
									moToFolder.setChildrenOrderUpdateFlag(true);
									moToFolder.setUpdate(nowDate);
									moToFolder.setUpdateFlag(true);
									moToFolder.setDeleteFlag(false);
									moToFolder.setName(tagName);
									
									moMgr.createOrUpdateFolder(moToFolder, childContext);
									
									// 移動先親フォルダのchildrenOrderを更新
									List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext);
									// The destination parent's order comes from the caller's
									// toParentChildrenOrder, reconciled with its live children,
									// which now include the moved folder.
									List<String> newOrder = SdUtils.matchOrderWithTagList(children, toParentChildrenOrder); // 指定されたchildrenOrderとの整合性をチェック
									moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
									moToParentFolder.setChildrenOrderUpdate(nowDate);
									moToParentFolder.setChildrenOrderUpdateFlag(true);
									moMgr.updateFolder(moToParentFolder, childContext);
								}
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						return null;
					}
					if(err.getValue() != null) {
						return null;
					}
					
					// 移動元のサブフォルダを作成/更新
					{
						long offset = 0;
						List<SdMOFolder> moFolders;
						while(true) {
							moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offset, 1000, childContext);
							if(moFolders.size() == 0) {
								break;
							}
							
							try {
								final List<SdMOFolder> list = moFolders;
								childContext.callInTransaction(new Callable<Void>() {
									public Void call() throws Exception {
										for (SdMOFolder moSubFolder : list) {
											// Example: with source path P and destination path Q,
											// a subfolder whose path is P followed by a rest is
											// recreated at Q followed by the same rest, taken as
											// the characters after P's length.
											String path = toPath + moSubFolder.getAbsPath().substring(fromPath.length()); // 移動先のパス
											List<String> tags = SdUtils.tagsFromPath(path);
											SdMOFolder moFolder = moMgr.getFolderById(path, childContext);
											if(moFolder == null) {
												moFolder = new SdMOFolder();
												moFolder.setAbsPath(path);
											}
											// 作成/更新時に使う情報をセット
											moFolder.setDepth(tags.size());
											moFolder.setChildrenOrder(moSubFolder.getChildrenOrder());	// そのまま
											moFolder.setChildrenOrderOrigin("");
											moFolder.setChildrenOrderUpdate(nowDate);
											moFolder.setChildrenOrderUpdateFlag(true);
											moFolder.setName(tags.get(tags.size() - 1));
											moFolder.setUpdate(nowDate);
											moFolder.setUpdateFlag(true);
											moFolder.setDeleteFlag(false);
											
											moMgr.createOrUpdateFolder(moFolder, childContext);
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								return null;
							}
							if(moFolders.size() < 1000) {
								break;
							}
							offset += 1000;
						}
					}
					
					// 移動元のサブフォルダを削除/削除フラグ
					while(true) {
						// Deletion reads from offset 0 each round, since handled rows drop out of
						// the query; the copy above advanced the offset because source rows stay
						// live.
						final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1000, childContext);
						if(moFolders.size() == 0) {
							break;
						}
						
						try {
							childContext.callInTransaction(new Callable<Void>() {
								public Void call() throws Exception {
									for (SdMOFolder moSubFolder : moFolders) {
										if(moSubFolder.getRevision() == null) {
											// リビジョンがない場合にはデータを削除
											moMgr.deleteFolder(moSubFolder, childContext);
										} else {
											// リビジョンがある場合には削除フラグ
											moSubFolder.setUpdate(nowDate);
											moSubFolder.setUpdateFlag(true);
											moSubFolder.setDeleteFlag(true);
										
											moMgr.updateFolder(moSubFolder, childContext);
										}
									}
									return null;
								}
							});
						} catch (SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							return null;
						}
						if(moFolders.size() < 1000) {
							break;
						}
					}
					
					// 移動元フォルダ本体を削除/削除フラグ
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								if(moFromFolder.getRevision() == null) {
									// リビジョンがない場合にはデータを削除
									moMgr.deleteFolder(moFromFolder, childContext);
								} else {
									// リビジョンがある場合には削除フラグ
									moFromFolder.setUpdate(nowDate);
									moFromFolder.setUpdateFlag(true);
									moFromFolder.setDeleteFlag(true);
								
									moMgr.updateFolder(moFromFolder, childContext);
								}
								
								// 移動元親フォルダのchildrenOrderを更新
								List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromParentTags, childContext);
								// The source parent's order is reconciled with its remaining live
								// children, which drops the moved name.
								List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moFromParentFolder.getChildrenOrder())); // 現在のchildrenOrderとの整合性をチェック
								moFromParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
								moFromParentFolder.setChildrenOrderUpdate(nowDate);
								moFromParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moFromParentFolder, childContext);
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						return null;
					}
					
					// 紐づく文書を移動する場合
					if(withMoveDocuments) {
						long offset = 0;
						while(true) {
							// With withMoveDocuments, documents under the source gain each
							// destination parent tag they lack. Their existing tags, including the
							// source's, are kept. Paging advances the offset because these
							// documents stay under the source tags.
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, offset, 1000, childContext);
							if(moDocuments.size() == 0) {
								break;
							}
							
							try {
								childContext.callInTransaction(new Callable<Void>() {
									public Void call() throws Exception {
										for (SdMODocument moDocument : moDocuments) {
											Map<String, Object> checkMap = new HashMap<String, Object>();
											for(SdMODocumentTag moDocumentTag : moDocument.getTags()) {
												checkMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
											}
											boolean isChange = false;
											for(String tagName : toParentTags) {
												if(!checkMap.containsKey(tagName)) {
													isChange = true;
													checkMap.put(tagName, SdUtils.NULL_OBJECT);
													moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
												}
											}
											
											// Only documents that gained a tag are marked and
											// saved.
											if(isChange) {
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
			
												moMgr.updateDocument(moDocument, childContext);
											}
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								return null;
							}
							if(moDocuments.size() < 1000) {
								break;
							}
							offset += 1000;
						}
					}
					
					return null;
				}
			});
			
			if(err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if(childContext != null) {
				childContext.close();
			}
			
		}
	}

	/**
	 * フォルダを配下のフォルダごとコピーします. 文書もコピーする場合は、コピー元配下の文書にコピー先の親フォルダのタグを付与します. 
	 * @param fromTags コピー元フォルダのタグリスト
	 * @param toParentTags コピー先の親フォルダのタグリスト
	 * @param toParentChildrenOrder    The string list of sibling tags relative order after pasting.
	 * @param withCopyDocuments 文書もコピーするかどうか
	 * @param success 成功した場合に空の結果で呼ばれます. 
	 * @param failure 失敗した場合にエラー情報を付けて呼ばれます. 
	 */
	public void copyFolderFrom(final List<String> fromTags
			, final List<String> toParentTags
			, final List<String> toParentChildrenOrder
			, final boolean withCopyDocuments
			, SdSuccessBlock success
			, SdFailureBlock failure
			) {

		// Copies a folder and its subtree under another parent, with the same checks and copy
		// stages as moveFolderFrom plus a drive-wide limit of 1000 folders, and without deleting
		// the source. With withCopyDocuments, documents under the source gain the destination
		// parent's tags, as in moveFolderFrom.
		resetNeedSyncFlag();
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

		try {

			if(null == childContext) {
				this.callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			if(m_locked) {
				this.callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();

			final SdValue<SdError> err = new SdValue<SdError>();

			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {

					String folderName = fromTags.get(fromTags.size() - 1);

					List<String> fromParentTags = new ArrayList<String>(fromTags);
					SdUtils.removeLast(fromParentTags);

					List<String> toTags = new ArrayList<String>(toParentTags);
					toTags.add(folderName);

					String fromPath = SdUtils.pathFromTags(fromTags);
					String fromParentPath = SdUtils.pathFromTags(fromParentTags);
					String toParentPath = SdUtils.pathFromTags(toParentTags);
					String toPath = SdUtils.pathFromTags(toTags);

					if(fromPath.equals(toParentPath)) {
						// コピー先の親がコピー元自身
						err.setValue(new SdError(SdErrCode.CopyFolderAlreadyExistsError));
						return null;
					}

					SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, childContext);
					if(null == moFromFolder || moFromFolder.getDeleteFlag()) {
						// 移動元が存在しない
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}

					SdMOFolder moFromParentFolder = moMgr.getFolderOrRootById(fromParentPath, childContext);
					if(null == moFromParentFolder || moFromParentFolder.getDeleteFlag()) {
						// 移動元の親フォルダが存在しない
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}

					SdMOFolder moToParentFolder = moMgr.getFolderOrRootById(toParentPath, childContext);
					if(null == moToParentFolder || moToParentFolder.getDeleteFlag()) {
						// 移動先の親フォルダが存在しない
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}

					if(toParentTags.contains(folderName)) {
						// 移動先の親のパスに同じ名前のタグが存在
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}

					int childOffsetDepth = 0;
					List<SdMOFolder> moTmpFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1, childContext);
					if(moTmpFolders.size() > 0) {
						childOffsetDepth = moTmpFolders.get(0).getDepth() - fromTags.size();
					}
					// フォルダ階層数上限
					if(toTags.size() + childOffsetDepth > 200) {
						err.setValue(new SdError(SdErrCode.FolderDepthLimitError));
						return null;
					}
					// 同一階層のフォルダ数上限
					if(moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext).size() + 1 > 200) {
						err.setValue(new SdError(SdErrCode.FolderSiblingLimitError));
						return null;
					}
					if(moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, childContext) > 0) {
						// 同一ツリーにフォルダが存在
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}

					long allcnt = moMgr.getFolderCountWithoutDeleted(childContext);
					// subcnt counts the live folders under the source. Example: 900 live folders
					// and 99 below the source give 900 + 1 + 99 = 1000 and pass; 100 below give
					// 1001 and fail.
					long subcnt = moMgr.getFolderCountWithoutDeletedUnder(fromPath, childContext);

					// ドライブ内フォルダ数上限
					if(allcnt + 1 + subcnt > 1000L) {
						err.setValue(new SdError(SdErrCode.FolderCountLimitError));
						return null;
					}

					try {
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								{
									SdMOFolder moToFolder = moMgr.getFolderById(toPath, childContext);
									if(null != moToFolder && !moToFolder.getDeleteFlag()) {
										// 同一階層に同じ名前のフォルダが存在
										err.setValue(new SdError(SdErrCode.TagAlreadyExistsInSiblingError));
										return null;
									}

									// フォルダ作成
									if(null == moToFolder ) {
										moToFolder = new SdMOFolder();
										moToFolder.setAbsPath(toPath);
									}
									String tagName = toTags.get(toTags.size() - 1);

									moToFolder.setDepth(toTags.size());
									moToFolder.setChildrenOrder(moFromFolder.getChildrenOrder());	// 子供順はコピー元から
									moToFolder.setChildrenOrderUpdate(nowDate);
									moToFolder.setChildrenOrderUpdateFlag(true);
									moToFolder.setUpdate(nowDate);
									moToFolder.setUpdateFlag(true);
									moToFolder.setDeleteFlag(false);	// 削除されていても有効化
									moToFolder.setName(tagName);
									moMgr.createOrUpdateFolder(moToFolder, childContext);

									// 移動先の親で子供順を更新
									List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext);
									List<String> newOrder = SdUtils.matchOrderWithTagList(children, toParentChildrenOrder);
									moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
									moToParentFolder.setChildrenOrderUpdate(nowDate);
									moToParentFolder.setChildrenOrderUpdateFlag(true);
									moMgr.updateFolder(moToParentFolder, childContext);
								}

								return null;
							}

						});
					} catch (SQLException se) {

						CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", se.getMessage());

						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						return null;
					}

					if(null != err.getValue()) {
						return null;
					}

					long offset = 0;
					while(true) {

						final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offset, 1000L, childContext);
						if(0 == moFolders.size()) {
							break;
						}

						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception {
							
									for (SdMOFolder moSubFolder : moFolders) {

										String path = toPath + moSubFolder.getAbsPath().substring(fromPath.length());
										List<String> tags = SdUtils.tagsFromPath(path);

										SdMOFolder moFolder = moMgr.getFolderById(path, childContext);
										if(null == moFolder) {
											moFolder = new SdMOFolder();
											moFolder.setAbsPath(path);
										}
										moFolder.setDepth(tags.size());
										moFolder.setChildrenOrder(moSubFolder.getChildrenOrder());
										moFolder.setChildrenOrderOrigin("");
										moFolder.setChildrenOrderUpdate(nowDate);
										moFolder.setChildrenOrderUpdateFlag(true);
										moFolder.setName(tags.get(tags.size() - 1));
										moFolder.setUpdate(nowDate);
										moFolder.setUpdateFlag(true);
										moFolder.setDeleteFlag(false);
										moMgr.createOrUpdateFolder(moFolder, childContext);
									}
									
									return null;
								}

							});
						} catch (SQLException se) {

							CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", se.getMessage());

							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							return null;
						}

						offset += 1000L;

						// The offset has already grown before this test; either way a short page
						// ends the loop.
						if(moFolders.size() < 1000) {
							break;
						}
					}

					if(!withCopyDocuments) {
						return null;
					}
					
					// 文書のコピーは、別のトランザクション単位とする

					offset = 0;
					while(true) {

						final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, offset, 1000L, childContext);
						if(0 == moDocuments.size()) {
							break;
						}

						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception {
							
									for(SdMODocument moDocument : moDocuments) {

										Map<String, Object> checkMap = new HashMap<String, Object>();

										// タグ名を記録
										Iterator<SdMODocumentTag> tagIterator = moDocument.getTags().iterator();
										while(tagIterator.hasNext()) {
											SdMODocumentTag moDocumentTag = tagIterator.next();
											checkMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
										}
										
										boolean isChange = false;
										Iterator<String> tagNameIterator = toParentTags.iterator();
										while(tagNameIterator.hasNext()) {
											String tagName = tagNameIterator.next();
											if(!checkMap.containsKey(tagName)) {
												isChange = true;
												checkMap.put(tagName, SdUtils.NULL_OBJECT);
												moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
											}
										}
										
										// ここでもタグが更新されているので直ちに更新フラグ付与
										if(isChange) {
											moDocument.setTagsUpdate(nowDate);
											moDocument.setTagsUpdateFlag(true);
											moMgr.updateDocument(moDocument, childContext);
											}
									}
									
									return null;
								}

							});
							
						} catch (SQLException se) {

							CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", se.getMessage());

							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							return null;
						}

						offset += 1000L;

						if(moDocuments.size() < 1000) {
							break;
						}
					}

					return null;
				}

			});

			if(null == err.getValue()) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom: %s", ex.getMessage());

			callFailure(failure, new SdError(SdErrCode.UnkownError));

		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}
	}												

	/**
	 * サブフォルダの一覧を取得します. 
	 * @param parentPath 親フォルダの絶対パス
	 * @return フォルダ情報の一覧が返ります. 存在しない場合は空のリストが返ります. 
	 */
	public List<SdFolderBean> getSubFolderList(String parentPath) {

		List<SdFolderBean> results = new ArrayList<SdFolderBean>();

		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		if(null == childContext) {
			return results;
		}

		try {

			SdMOFolder moParentFolder = m_managedObjectManager.getFolderOrRootById(parentPath, childContext);

			if(null == moParentFolder || moParentFolder.getDeleteFlag()) {
				return results;
			}

			List<SdMOFolder> moFolders = m_managedObjectManager.getSubFoldersWithoutDeletedByParentPath(parentPath, childContext);

			Map<String, SdMOFolder> map = new HashMap<String, SdMOFolder>();
			for(SdMOFolder moFolder : moFolders) {
				map.put(moFolder.getName(), moFolder);
			}

			// Children listed in the parent's order come first, in that order. Live subfolders
			// missing from it are inserted at the front one by one, in reverse of HashMap
			// iteration.
			List<String> childrenOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
			for(String tagName : childrenOrder) {
				SdMOFolder moFolder = map.get(tagName);
				if(null != moFolder) {
					map.remove(tagName);
					results.add(SdFolderBean.beanWithAbsPath(moFolder.getAbsPath(), SdUtils.tagsFromPath(moFolder.getChildrenOrder())));
				}
			}

			// order情報にないものは先頭に格納
			for(SdMOFolder moFolder : map.values()) {
				results.add(0, SdFolderBean.beanWithAbsPath(moFolder.getAbsPath(), SdUtils.tagsFromPath(moFolder.getChildrenOrder())));
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR getSubFolderList: %s", ex.getMessage());

		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}

		return results;
	}

	/**
	 * タグに一致するパスを取得します. 
	 * sample) タグリスト = ["a","a-a","a-a-b"] のとき以下の構成のとき["a", "a-a", "a-a-b"]が返ります. 
	 *   ・a
	 *   ・a -> a-a -> a-a-b  → HIT
	 *   ・a -> a-a -> a-a-c
	 *   ・a -> a-b -> a-b-a
	 *   ・　 -> a2 -> a2-a
	 * @param tags タグリスト
	 * @return タグに一致するパスが存在しない場合は空のリストが返ります. 
	 */
	public List<String> getAbsPathMatchTags(List<String> tags) {

		List<String> results = new ArrayList<String>();

		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		if(null == childContext) {
			return results;
		}

		try {

			// 高速な存在検索を実現するためハッシュ化
			HashMap<String, Object> hashTagMap = new HashMap<String, Object>();
			for(String tagName : tags) {
				hashTagMap.put(tagName, SdUtils.NULL_OBJECT);
			}

			// The walk starts with parentPath null, which is what getFolderOrRootById and
			// getSubFoldersWithoutDeletedByParentPath receive for the top level.
			String parentPath = null;
			Boolean isMatch = false;

			while(true) {

				SdMOFolder moParentFolder = m_managedObjectManager.getFolderOrRootById(parentPath, childContext);
	
				if(null == moParentFolder || moParentFolder.getDeleteFlag()) {
					return results;
				}
	
				List<SdMOFolder> moFolders = m_managedObjectManager.getSubFoldersWithoutDeletedByParentPath(parentPath, childContext);
	
				Map<String, SdMOFolder> map = new HashMap<String, SdMOFolder>();
				for(SdMOFolder moFolder : moFolders) {
					map.put(moFolder.getName(), moFolder);
				}

				isMatch = false;
				List<String> childrenOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
				// At each level, the first child in the parent's saved order whose name is one of
				// the tags is taken, and the walk goes into it. Live children that are not listed
				// in the order are never followed, and the walk ends at the first level with no
				// match.
				for(String tagName : childrenOrder) {
					SdMOFolder moFolder = map.get(tagName);
					if(null != moFolder && hashTagMap.containsKey(tagName)) {
						results.add(moFolder.getName());
						parentPath = moFolder.getAbsPath();
						isMatch = true;
						break;
					}
				}

				if(!isMatch) {
					break;
				}
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR getAbsPathMatchTags: %s", ex.getMessage());

		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}

		return results;
	}



	/**
	 * 文書IDで指定した文書が複数フォルダに存在するかどうかを取得します. 
	 * @param docId 文書ID
	 * @return 複数フォルダに存在する場合はtrue. 存在しないまたは、単一フォルダ存在の場合はfalse. 
	 */
	public boolean isDisplayedMultiFolders(String docId) {

		// フォルダツリーを再帰で探す
		boolean result = true;
		// Counts, starting at the root, the folders reached through the document's tags that list
		// the document, and reports true only when more than one does. result never changes, so
		// multi is simply count > 1.
		boolean multi = false;

		if(null != docId) {
			List<String> tags = getTagNameListForDocument(docId);
			int count = isDisplayedMultiFoldersCore(docId, tags, "/", 0);
			multi = (count > 1 ? result : false);
		}

		return multi;
	}

	// absPath配下でタグ名に一致するフォルダをたどり、文書が含まれるフォルダ数をcountに加算して返す
	private int isDisplayedMultiFoldersCore(String docId, List<String> tags, String absPath, int count) {

		// Recursive walk. At absPath, each remaining tag is looked up among the subfolders. If the
		// document is among that folder's first 1000 ids it is counted; otherwise the search
		// continues inside the folder with that tag removed. Only the first subfolder with a
		// matching name is used before the next tag is tried.
		if (tags==null || tags.size()==0) {
			return count;
		}

		List<SdFolderBean> subFolders = getSubFolderList(absPath);
		
		for (String tagName : tags) {
			for (SdFolderBean folder : subFolders) {
				if (!tagName.equals(folder.getFolderName())) {
					continue;
				}
				// Example: tags [A, B] with folders [A] and [B] that both list the document give
				// 2. If [A] does not list it, the search goes into [A] with tags [B] and can count
				// [A, B] instead.
				List<String> docIds = getDocumentIds(SdUtils.tagsFromPath(folder.getAbsPath()), null, 0, 1000);
				if (docIds.contains(docId)) {
					count++;
				} else {
					List<String> nextTags = new ArrayList<String>(tags);
					nextTags.remove(tagName);
					count = isDisplayedMultiFoldersCore(docId, nextTags, folder.getAbsPath(), count);
				}
				break;
			}
			
		}

		return count;
	}

	/**
	 * フォルダが存在するか否かを取得します. 
	 * @param absPath 検索するフォルダのパス
	 * @return 存在する場合はtrue. 存在しない場合はfalseが返ります
	 */
	public boolean existsFolder(String absPath) {

		boolean result = false;

		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		if(null == childContext) {
			return result;
		}

		try {
			// Uses getFolderOrRootById, the same lookup the folder editors use for parent paths.
			SdMOFolder moFolder = m_managedObjectManager.getFolderOrRootById(absPath, childContext);
			if(null != moFolder && !moFolder.getDeleteFlag()) {
				return true;
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR existsFolder: %s", ex.getMessage());
		
		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルを取得する。
	 * @param docId ドキュメントID
	 * @return ドキュメントサムネイルのパス
	 */
	public String getDocumentIconImagePath(final String docId)
	{
		String result = null;

		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				SdMODocument document = m_managedObjectManager.getDocumentById(docId, context);
				// Null means no icon: a missing or deleted document, attribute bit 1 set, a
				// protected document, a type other than the two document MIME types, or a failure.
				if (document == null || document.getDeleteFlag())
				{
					result = null;
				}
				else if (document.getContentsAttribute() != null && (document.getContentsAttribute() & 1) > 0)
				{
					// フォルダの場合は処理しない
					result = null;
				}
				else
				{
					// キャッシュパスの取得
					String contentsRevision	= document.getContentsRevision();
					// The update time becomes part of the cache name only while the contents are
					// changed locally. A local edit therefore gets a new thumbnail file, while an
					// unchanged synced document is keyed by its revision alone. Example: revision
					// "r2" with no local change maps to docId_r2_-1.
					Date   contentsUpdate	= (document.getContentsUpdateFlag() ? document.getContentsUpdate() : null);
					String iconCachePath	= thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate);

					// サムネイルファイルが有効な場合、結果とする
					File file = new File(iconCachePath);
					// An existing file is used as it is, because its name already encodes the
					// revision and the update time.
					if (file.exists())
					{
						result = iconCachePath;
					}
					else
					{
						// ドキュメントの場合のみ、この処理を行う
						if ("application/vnd.zenvitec.model.atdoc".equals(document.getContentsMimeType())
								|| "application/vnd.zenvitec.model.atshare".equals(document.getContentsMimeType()))
						{
							// サムネイルファイルがない場合はドキュメントから取り出して保存
							byte[] iconData = null;

							File   docFile  = new File(contentsPathWithDocId(docId));
							if (docFile.exists())
							{
								IDmDocumentEditor model = null;
								try
								{
									model = DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
									model.openStateFile(docId, docFile);

									// ドキュメント保護情報の取得
									boolean	isProtect = CmUtils.toBool(model.metaDataForKey("protected"), false);
									// Protected documents never get a cached thumbnail. Returning
									// here still closes the editor and the context through the
									// finally blocks.
									if (isProtect)
									{
										return null;
									}
									else
									{
										Blob data = (Blob)model.metaDataForKey("thumbnail");
										if (data != null)
										{
											iconData = data.getData();
										}
									}
								}
								finally
								{
									if (model != null)
										model.closeInMode(DmDocumentManagerCloseMode.Discard);
								}

								// A missing thumbnail passes null, which records the nothing flag
								// for this revision; isNothingThumbnailDocument reads that flag.
								if (saveDocumentThumbnailWithData(iconData, docId, contentsRevision, contentsUpdate))
								{
									result = iconCachePath;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}
	/*******************************************************
	 * ドキュメントのサムネイルを取得する。
	 * @param bean ドキュメントのメタ情報
	 * @return ドキュメントサムネイルのパス
	 */
	public String getDocumentIconImagePath(SdDocumentMetaDataBean bean)
	{
		// Same as the docId version, except that the revision, update flag, MIME type and
		// attribute come from the bean instead of the database. A protected document or another
		// type still yields null.
		String result = null;

		if (bean != null)
		{
			try
			{
				final String docId = bean.getDocId();
				if ((bean.getContentsAttribute() & 1) > 0)
				{
					// フォルダの場合は処理しない
					result = null;
				}
				else
				{
					// キャッシュパスの取得
					String contentsRevision	= bean.getContentsRevision();
					Date   contentsUpdate	= (bean.getContentsUpdateFlag() ? bean.getContentsUpdate() : null);
					String iconCachePath	= thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate);

					// サムネイルファイルが有効な場合、結果とする
					File file = new File(iconCachePath);
					if (file.exists())
					{
						result = iconCachePath;
					}
					else
					{
						// ドキュメントの場合のみ、この処理を行う
						if ("application/vnd.zenvitec.model.atdoc".equals(bean.getContentsMimeType())
								|| "application/vnd.zenvitec.model.atshare".equals(bean.getContentsMimeType()))
						{
							// サムネイルファイルがない場合はドキュメントから取り出して保存
							byte[] iconData = null;

							File   docFile  = new File(contentsPathWithDocId(docId));
							if (docFile.exists())
							{
								IDmDocumentEditor model = null;
								try
								{
									model = DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
									model.openStateFile(docId, docFile);

									// ドキュメント保護情報の取得
									boolean	isProtect = CmUtils.toBool(model.metaDataForKey("protected"), false);
									if (isProtect)
									{
										return null;
									}
									else
									{
										Blob data = (Blob)model.metaDataForKey("thumbnail");
										if (data != null)
										{
											iconData = data.getData();
										}
									}
								}
								finally
								{
									if (model != null)
										model.closeInMode(DmDocumentManagerCloseMode.Discard);
								}

								if (saveDocumentThumbnailWithData(iconData, docId, contentsRevision, contentsUpdate))
								{
									result = iconCachePath;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルをストレージに保存する
	 * @param data			データ（nullの場合は無い印を記録）
	 * @param docId			ドキュメントID
	 * @param contentsRevision	ドキュメントのリビジョン
	 * @param contentsUpdate	ドキュメントの更新日時
	 * @return				結果
	 */
	public boolean saveDocumentThumbnailWithData(final byte[] data, final String docId, final String contentsRevision, final Date contentsUpdate)
	{
		// Keeps one thumbnail per document. The cache row holds the revision and update time that
		// name the current file, and the file under the previous name is deleted. Null data writes
		// no file and sets the nothing flag. The result is true when the transaction block
		// completes without throwing.
		boolean result = false;

		// サムネイルディレクトリの存在を確保
		File thumnailDir = new File(SdDriveDocumentManager.documentThumbnailDirPathWithName(
				dirNameForDrive(m_managedObjectContextManager.getDriveId(), m_managedObjectContextManager.getLocalCacheId())));
		if (!thumnailDir.exists())
		{
			thumnailDir.mkdir();
		}

		final SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				context.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception
					{
						context.callInTransaction(new Callable<Void>()
						{
							public Void call() throws Exception
							{
								// 古いサムネイルキャッシュのファイルパス
								File    oldThumbnailCacheFile = null;

								// サムネイルキャッシュの取得
								SdMOThumbnailCache moThumbnailCache = m_managedObjectManager.getThumbnailCacheById(docId, context);
								// The old file name is built from the previous row values, so it
								// has to be taken before those values are overwritten below.
								if (moThumbnailCache != null)
								{
									// サムネイルキャッシュの情報からサムネイルファイルを取得
									oldThumbnailCacheFile = new File(thumbnailPathWithDocId(docId, moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
								}
								else
								{
									// サムネイルキャッシュの情報を初期化
									moThumbnailCache = new SdMOThumbnailCache();
									moThumbnailCache.setDocumentId(docId);
								}

								// 保存先サムネイルファイル
								File	thumbnailCacheFile = new File(thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate));

								// DBにサムネイルキャッシュ情報を保存
								moThumbnailCache.setContentsRevision(contentsRevision);
								moThumbnailCache.setContentsUpdate(contentsUpdate);
								// The nothing flag true means the document had no thumbnail at
								// this revision.
								moThumbnailCache.setNothingFlag((data == null ? Boolean.TRUE : Boolean.FALSE));

								// 古いキャッシュファイルを削除
								if (oldThumbnailCacheFile != null && oldThumbnailCacheFile.exists())
								{
									// When the old and new names are equal, the file is deleted
									// and then written again.
									oldThumbnailCacheFile.delete();
								}

								// 保存
								if (data != null)
								{
									SdUtils.writeBytesAsFile(data, thumbnailCacheFile);
								}

								m_managedObjectManager.createOrUpdateThumbnailCache(moThumbnailCache, context);

								return null;
							}
						});

						return null;
					}
				});

				result = true;
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentThumbnailWithData: %s", e.getMessage());
				result = false;
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルパスの取得
	 * @param docId ドキュメントID
	 * @return ドキュメントサムネイルのパス
	 */
	public String getDocumentThumbnailCachePathWithDocId(final String docId)
	{
		// Returns the path recorded in the cache row, and only if that file exists; no revision is
		// compared here.
		String result = null;

		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				SdMOThumbnailCache thumnailCache = m_managedObjectManager.getThumbnailCacheById(docId, context);
				if (thumnailCache != null)
				{
					String path = thumbnailPathWithDocId(docId, thumnailCache.getContentsRevision(), thumnailCache.getContentsUpdate());
					if (new File(path).exists())
					{
						result = path;
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentThumbnailCachePathWithDocId: %s", e.getMessage());
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルが無い扱いかを判断する。
	 * @param docId ドキュメントID
	 * @param contentsRevision	リビジョン
	 * @return ドキュメントにサムネイルが無い場合はtrue
	 */
	public boolean isNothingThumbnailDocument(final String docId, final String contentsRevision)
	{
		boolean result = false;

		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				// サムネイルキャッシュの取得
				SdMOThumbnailCache moThumbnailCache = m_managedObjectManager.getThumbnailCacheById(docId, context);
				// True only when the row says there was no thumbnail and was recorded for the same
				// revision. Example: a flag set at "r2" answers true for "r2" and false for "r3".
				if (moThumbnailCache != null && moThumbnailCache.getNothingFlag())
				{
					// リビジョン不一致なら存在しない場合
					if (moThumbnailCache.getContentsRevision() == null || 
							!moThumbnailCache.getContentsRevision().equals(contentsRevision))
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR isNothingThumbnailDocument: %s", e.getMessage());
				result = false;
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * 変更されたドキュメントをすべてローカルにコピーする。
	 */
	public void copyChangedDocumentsToLocal()
	{
		// The id list is read, and the context closed, before any copying, because each copy opens
		// and closes its own context.
		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			List<String> changedDocumentIdList = null;

			try
			{
				changedDocumentIdList = m_managedObjectManager.getChangedDocumentIdsWithoutDeleted(context);
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR copyChangedDocumentsToLocal: %s", e.getMessage());
			}
			finally
			{
				context.close();
			}

			if (changedDocumentIdList != null)
			{
				// ダウンロード
				for (String docId : changedDocumentIdList)
				{
					// Each changed document goes to the local store with no tags and with force
					// set, so a locked drive does not stop it. No callbacks are passed, so
					// failures are only logged.
					copyDocumentToLocalDrive(docId, new ArrayList<String>(), true, null, null);
				}
			}
		}
	}

	/*******************************************************
	 * ドライブのドキュメントの更新をチェックする。
	 * 更新チェックには専用のAPIを使う
	 */
	public boolean checkUpdate()
	{
		// True when the server reports a last-update revision that differs from the one
		// SdDriveManager stores for this drive, or when none is stored. Any API failure gives
		// false.
		boolean result = false;

		// チェックAPI
		SdGetDriveLastUpdateRevisionParams	params = new SdGetDriveLastUpdateRevisionParams();
		SdGetDriveLastUpdateRevisionResult	apiResult = (SdGetDriveLastUpdateRevisionResult)m_cloudService.executeWithAutoLoginFor("executeGetDriveLastUpdateRevisionWithParams", params);
		if (apiResult != null && apiResult.errorCode == 0)
		{
			// リビジョン比較
			String lastUpdateRevision = internalDriveLastUpdateRevision();
			if (lastUpdateRevision == null || !lastUpdateRevision.equals(apiResult.lastUpdateRevision))
			{
				// 更新あり
				result = true;
			}
		}

		return result;
	}

	/*******************************************************
	 * ドライブの最終更新リビジョンを取得する。
	 * @return ドライブのリビジョン
	 */
	private String internalDriveLastUpdateRevision()
	{
		SdDriveManager driveManager = SdDriveManager.getInstance();
		return driveManager.getLastUpdateRevisionByDriveId(m_managedObjectContextManager.getDriveId());
	}

	/*******************************************************
	 * Private Method
	 *******************************************************/

	private String generateDocumentId(SdManagedObjectContext context) throws SQLException
	{
		// Used by copyDocumentFromLocalDrive and, on the target manager, by copyDocument.
		// SQLException from id generation is passed on to the caller.
		return m_managedObjectManager.generateDocumentIdWithDriveId(m_managedObjectContextManager.getDriveId(), context);
	}

	/*******************************************************
	 * ドライブのメンバー情報を更新する。
	 */
	private void updateMembers()
	{
		Date updated = m_members.updated;
		// The elapsed time is compared with 0, so a refresh runs whenever no update time is
		// recorded or the recorded time is not in the future. Nearly every call therefore
		// refreshes.
		if (updated == null || (System.currentTimeMillis() - updated.getTime()) >= 0)
		{
			// Set before the task is queued, so the wait loop below cannot miss it.
			m_updateMemberWaiting = true;

			// 時間切れの場合は、情報を更新する
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				public void run() {
					try {
					// 問い合わせ
					CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
					param.driveId = m_managedObjectContextManager.getDriveId();
					// The member list is requested through the static CsCloudService, not through
					// this manager's m_cloudService.
					CsGetDriveMemberListResponse result = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor(
							"executeGetDriveMemberListWithParam", param);
					if (result != null && result.errorCode == 0)
					{
						// Map化
						Map<String, Object>	memberMap	= new HashMap<String, Object>();
						// The list is copied and indexed by each member's "id". A later member
						// with the same id replaces the earlier one in the map, while the list
						// keeps both.
						List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>(result.list);
						for (Map<String, Object> member : memberList)
						{
							String id = (String)member.get("id");
							memberMap.put(id, member);
						}

						// 最新更新として、情報を保持
						synchronized (m_members)
						{
							// List, map and time are replaced together under the lock, so readers
							// see either the old set or the new one.
							m_members.updated = new Date();
							m_members.memberMap = memberMap;
							m_members.memberList = memberList;
						}
					}
					else
					{
						// エラーの場合は情報をクリア
						synchronized (m_members)
						{
							m_members.updated = null;
							m_members.memberMap = null;
							m_members.memberList = null;
						}
					}

					} finally {
						m_updateMemberWaiting = false;
					}
				}
			});

			// The caller blocks here, polling every 100 ms, until the background task clears the
			// flag; an interrupt is swallowed and the wait goes on. The task clears the flag in a
			// finally block, so a failed request also ends the wait.
			while (m_updateMemberWaiting) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/*******************************************************
	 * 最新リビジョンのチェック
	 * @param docId ドキュメントID
	 * @param canceller 中断するために操作
	 * @return true：更新なし、false：更新あり、null：判定できない
	 */
	private Boolean isLatestRevision(final String docId, final SdRequestCanceller canceller)
	{
		// Three-valued. TRUE when the local row has no revision or matches the server; FALSE when
		// they differ; null when the row is missing or deleted, or the server gave no usable
		// answer.
		Boolean	result = null;

		// ドキュメント情報のリビジョンを比較
		SdDocumentMetaDataBean docInfo = getDocumentInfo(docId);
		if (docInfo != null)
		{
			if (docInfo.getContentsRevision() == null)
			{
				// リビジョンがない場合は最新とみなす
				result = Boolean.TRUE;
			}
			else
			{
				// サーバーのリビジョンを取得する
				SdGetDocumentMetaParams parms = new SdGetDocumentMetaParams();
				parms.documentId = docId;
				parms.setRequestCanceller(canceller);
				parms.contentsRevisionOnly = true;
				SdGetDocumentMetaResult res = (SdGetDocumentMetaResult)m_cloudService.executeWithAutoLoginFor("executeGetDocumentMetaWithParams", parms);
				if (res != null)
				{
					Map<String, Object> meta = null;
					if (res.errorCode == 0 && docId.equals(res.documentId))
					{
						meta = res.meta;
					}

					if (meta != null)
					{
						String revision = (String)res.meta.get("contentsRevision");
						result = ((docInfo.getContentsRevision().equals(revision)) ? Boolean.TRUE : Boolean.FALSE);
					}
				}
			}
		}

		return result;
	}

    /**
     * アーカイブファイルから対応するContentsファイルの更新
     * @param archive       更新に使用するアーカイブファイル
     * @param docId         チェックするDocumentID
     */
    private boolean saveDocumentInArchive(File archive, String docId) {
        // Unpacks a downloaded archive into the drive. The "meta.json" entry is parsed as server
        // metadata and the first "contents" entry is copied to a temporary file, each checked
        // against its CRC. The row is then updated from the metadata and the temporary file
        // renamed over the contents path. An already locked document makes this return false at
        // once.
        boolean isSaved = false;

        if (lockDocument(docId)) {
            ZipFile zipFile = null;
            JSONObject meta = null;
            File tmpContentsFile = null;
            try {
                zipFile = new ZipFile(archive);
                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                while(zipEntries.hasMoreElements()){
                    ZipEntry entry = zipEntries.nextElement();
                    String filename = entry.getName();
                    if (filename.equals("meta.json")) {
                        CheckedInputStream cis = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
                        String jsonString = SdUtils.readStreamAsString(cis);
                        cis.close();
                        // ZipEntry.getCrc returns -1 when the CRC is unknown, and that is
                        // accepted. Otherwise the checksum of the bytes just read must match.
                        if (entry.getCrc() == -1 ||
                            entry.getCrc() == cis.getChecksum().getValue()) {
                            CmLog.debug("archive data:%s %s", filename, jsonString.length() > 255 ? jsonString.substring(0, 254):jsonString);
                            meta = new JSONObject(jsonString);
                        } else {
                            CmLog.error("CRC Error %s", filename);
                            // Returning here still closes the zip, deletes the temporary file and
                            // unlocks, through the finally block.
                            return isSaved;
                        }
                    } else if (filename.equals("contents") && tmpContentsFile == null) {
                        // Only the first "contents" entry is extracted; later ones are skipped.
                        tmpContentsFile = File.createTempFile("mmj.sd.drivedocumentmanager.contents.", ".tmp", SdUtils.getTempDir());
                        FileOutputStream output = new FileOutputStream(tmpContentsFile, false);
                        CheckedInputStream cis = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
                        byte[] buff = new byte[8192];
                        int readSize;
                        while ((readSize = cis.read(buff)) != -1) {
                            output.write(buff, 0, readSize);
                        }
                        cis.close();
                        output.flush();
                        output.close();
                        if (entry.getCrc() == -1 ||
                            entry.getCrc() == cis.getChecksum().getValue()) {
                        } else {
                            CmLog.error("CRC Error %s", filename);
                            return isSaved;
                        }
                    }
                }
                // Both parts must be present. An archive missing either one leaves the local file
                // and the row unchanged and returns false.
                if (meta != null && tmpContentsFile != null) {
                    File contentsFile = new File(contentsPathWithDocId(docId));
                    SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
                    if (childContext == null) {
                        return isSaved;
                    }
                    try {
                        SdValue<Boolean> hasError = new SdValue<Boolean>(false);
                        SdValue<JSONObject> metaValue = new SdValue<JSONObject>(meta);
                        childContext.performBlock(
                            new SdBlock<Void>() {
                                public Void call() throws Exception {
                                    childContext.callInTransaction(
                                        new Callable<Void>() {
                                            public Void call() throws Exception {
                                                SdMODocument moDocument = m_managedObjectManager.getDocumentById(docId, childContext);
                                                // The server copy is applied only to a live row with
                                                // no local contents change. Otherwise hasError is
                                                // set and the local file is kept.
                                                if (moDocument != null &&
                                                    !moDocument.getContentsUpdateFlag() &&
                                                    !moDocument.getDeleteFlag()) {
                                                    JSONObject json = metaValue.getValue();
                                                    // A title edited locally, as marked by
                                                    // updateDocumentTitle or closeDocument, survives the
                                                    // download; only unchanged titles take the server's
                                                    // title, time and revision. org.json getString and
                                                    // getLong throw JSONException for a missing key,
                                                    // which ends the callable.
                                                    if (!moDocument.getTitleUpdateFlag()) {
                                                        moDocument.setTitle(json.getString("title"));
                                                        moDocument.setTitleUpdate(SdUtils.timeToDate(json.getLong("titleUpdate")));
                                                        moDocument.setTitleRevision(json.getString("titleRevision"));
                                                    }
                                                    moDocument.setContentsMimeType(json.getString("contentsMimeType"));
                                                    moDocument.setContentsCreate(SdUtils.timeToDate(json.getLong("contentsCreate")));
                                                    moDocument.setContentsUpdate(SdUtils.timeToDate(json.getLong("contentsUpdate")));
                                                    moDocument.setContentsRevision(json.getString("contentsRevision"));
                                                    // A null attribute in the metadata is stored as 0.
                                                    if (json.isNull("contentsAttribute")) {
                                                        moDocument.setContentsAttribute(0);
                                                    } else {
                                                        moDocument.setContentsAttribute(json.getInt("contentsAttribute"));
                                                    }
                                                    if (contentsFile.exists()) {
                                                        // The old contents file is removed inside the
                                                        // transaction, so the rename below does not meet an
                                                        // existing target.
                                                        contentsFile.delete();
                                                    }
                                                    m_managedObjectManager.updateDocument(moDocument, childContext);
                                                    SdMOPoolDocument moPoolDocument = m_managedObjectManager.getPoolDocumentById(docId, childContext);
                                                    if (moPoolDocument != null) {
                                                        m_managedObjectManager.deletePoolDocument(moPoolDocument, childContext);
                                                    }
                                                } else {
                                                    hasError.setValue(true);
                                                }
                                                return null;
                                            }
                                        });
                                    return null;
                                }
                            });
                        if (hasError.getValue()) {
                            return isSaved;
                        }
                        if (!contentsFile.getParentFile().exists()) {
                            contentsFile.getParentFile().mkdir();
                        }
                        // On success the temporary file has been moved, so the delete in the outer
                        // finally finds nothing to remove.
                        if (!tmpContentsFile.renameTo(contentsFile)) {
                            return isSaved;
                        }
                    } finally {
                        if (childContext != null) {
                            childContext.close();
                        }
                    }
                    isSaved = true;
                }
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentInArchive: %s", e.getMessage());
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ignore) {
                    }
                }
                if (tmpContentsFile != null) {
                    tmpContentsFile.delete();
                }
                unlockDocument(docId);
            }
        }

        return isSaved;
    }
    /**
     * 成功時のコールバックの呼び出し
     * @param success     成功時のコールバック
     * @param result      コールバックに渡す結果
     */
    private void callSuccess(SdSuccessBlock success, Map<String, Object> result) {
        // A null callback is allowed and skipped. An exception thrown by the callback is logged
        // and swallowed, so it cannot reach the caller's catch and cause a failure report after
        // success was already given.
        if (success != null) {
            success.setArgument(result);
            try {
                success.call();
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR callSuccess: %s", e.getMessage());
            }
        }
    }
    /**
     * 失敗時のコールバックの呼び出し
     * @param failure      失敗時のコールバック
     * @param sdError   エラー
     */
    private void callFailure(SdFailureBlock failure, SdError sdError) {
        // Same null and exception handling as callSuccess, for the failure side.
        if (failure != null) {
            failure.setArgument(sdError);
            try {
                failure.call();
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR failureCall: %s", e.getMessage());
            }
        }
    }

}
