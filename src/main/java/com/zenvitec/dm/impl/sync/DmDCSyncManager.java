/*
 * Runs background synchronisation of documents, library items, tagged drives and shared drives
 * with the cloud cabinet, using a bitmask sync mode that callers pick through the public start
 * methods. Every start method ends in startSyncWithType. That method refuses while runningode is
 * non-zero or any intent service is running. Otherwise it claims runningode, then on a loader
 * thread logs in and locks the user, builds one user bean per sync area, checks the home
 * collections, and starts an ordered list of intent-service controllers chosen by the mode bits.
 * The last controller, DmAfterProcessesIntentService, records sync times, unlocks the user and
 * puts runningode back to SYNC_MODE_STOPPED, which lets the next sync start. The static flags
 * _errorOccurred and _stopSync are cleared at each start and read at the end to decide whether a
 * recovery sync completed.
 */
package com.zenvitec.dm.impl.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutor;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsCloudServiceStateMachine;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.CsLockUserExecutor;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsLockUserParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmAsyncTaskLoaderHelper;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.fw.sync.DmIntentServiceRunManager;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.DmDocumentsStartSyncFireEventIntentServiceController;
import com.zenvitec.dm.impl.sync.common.DmSyncDeleteTempFolderIntentServiceController;
import com.zenvitec.dm.impl.sync.common.DmSyncEventFireControllerFactory;
import com.zenvitec.dm.impl.sync.common.DmSyncEventFireIntentServiceController;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.documents.DmDeleteDocumentUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.documents.DmNewDocumentUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.documents.DmNotEditDocumentUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.documents.DmServerDocumentDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.documents.DmUpdateDocumentUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmNewLibraryItemContentsAndMetaUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmServerLibraryItemContentsAndMetaDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmDeleteLibraryItemIndexXMLUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmNewLibraryItemIndexXMLUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmNotEditLibraryItemIndexXMLDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmServerLibraryItemIndexXMLDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmUpdateLibraryItemIndexXMLUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.taggeddrive.DmTaggedDriveSyncIntentServiceController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.sync.SyncEventService;
import com.zenvitec.sd.SdConstants;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveInvitationChecker;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdDriveUpdateChecker;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.sync.SdAllSyncIntentServiceController;
import com.zenvitec.sd.sync.SdDriveSyncIntentServiceController;
import com.zenvitec.td.manager.TdTaggedDriveManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DC同期マネージャ。
 *
 */
public class DmDCSyncManager {

	/**
	 * 同期中。
	 */
	private volatile int 	runningode;

	/**
	 * 同期モード：なし
	 */
	public static final int SYNC_MODE_STOPPED 		= 0;

	/**
	 * The five flags are single bits made by parsing binary strings, giving 1, 2, 4, 8 and 16.
	 * Modes below OR them together, and the code tests each with (mode & FLAG) == FLAG. Without
	 * this bit a run counts as manual: login warnings may prompt the user, errors are shown on
	 * screen, and isPermittedNetwork() allows any network.
	 */
	public static final int SYNC_MODE_FLG_ISAUTOMATIC = 		Integer.parseInt( "00001", 2);
	/**
	 * Value 2. Selects the server-to-local controllers in startSyncWithType, makes library items
	 * sync with start and end events, and makes the end service record lastDownloadSyncedTime.
	 */
	public static final int SYNC_MODE_FLG_ISDOWNLOAD  = 		Integer.parseInt( "00010", 2);
	/**
	 * Value 4. Selects the delete, new and update upload controllers for documents and library
	 * items, plus the documents start event.
	 */
	public static final int SYNC_MODE_FLG_ISUPLOAD =    		Integer.parseInt( "00100", 2);
	/**
	 * Value 8. Makes startSyncWithType queue the all-shared-drives controller, but only when
	 * SYNC_MODE_FLG_SELECTEDDRIVE is not also set.
	 */
	public static final int SYNC_MODE_FLG_SHAREDDRIVES = 		Integer.parseInt( "01000", 2);
	/**
	 * Value 16. Takes priority over SYNC_MODE_FLG_SHAREDDRIVES and syncs only the drive id passed
	 * to startSyncWithType. A null id queues no drive controller at all.
	 */
	public static final int SYNC_MODE_FLG_SELECTEDDRIVE = 	Integer.parseInt( "10000", 2);

	/**
	 * 同期モード[手動]：ダウンロード/アップロード
	 */
	public static final int SYNC_MODE_MANUAL 			=  	SYNC_MODE_FLG_ISDOWNLOAD | SYNC_MODE_FLG_ISUPLOAD | SYNC_MODE_FLG_SHAREDDRIVES;

	/**
	 * 同期モード：ダウンロード/アップロード
	 */
	public static final int SYNC_MODE_ALL 			=  	SYNC_MODE_FLG_ISDOWNLOAD | SYNC_MODE_FLG_ISUPLOAD;

	/**
	 * 同期モード[自動]：ダウンロード
	 */
	public static final int SYNC_MODE_AUTOMATIC_DOWNLOAD =	SYNC_MODE_FLG_ISDOWNLOAD | SYNC_MODE_FLG_ISAUTOMATIC;

	/**
	 * 同期モード[自動]：アップロード
	 */
	public static final int SYNC_MODE_AUTOMATIC_UPLOAD =	SYNC_MODE_FLG_ISUPLOAD | SYNC_MODE_FLG_ISAUTOMATIC;

	/**
	 * 同期モード[自動]：ダウンロードとアップロード
	 */
	public static final int SYNC_MODE_AUTOMATIC_ALL =	SYNC_MODE_FLG_ISDOWNLOAD | SYNC_MODE_FLG_ISUPLOAD | SYNC_MODE_FLG_ISAUTOMATIC;

	/**
	 * 同期モード[自動]：ダウンロード、アップロード、共有ドライブ
	 */
	public static final int SYNC_MODE_AUTOMATIC_FULL =	SYNC_MODE_FLG_ISDOWNLOAD | SYNC_MODE_FLG_ISUPLOAD | SYNC_MODE_FLG_ISAUTOMATIC | SYNC_MODE_FLG_SHAREDDRIVES;

	/**
	 * 同期モード[自動]：共有ドライブのみ
	 */
	public static final int SYNC_MODE_AUTOMATIC_ALL_SHARED_DRIVES =	SYNC_MODE_FLG_ISAUTOMATIC | SYNC_MODE_FLG_SHAREDDRIVES;

	/**
	 * 同期モード：共有ドライブのみ
	 */
	public static final int SYNC_MODE_ALL_SHARED_DRIVES =	SYNC_MODE_FLG_SHAREDDRIVES;

	/**
	 * 同期モード[手動]：選択ドライブのみ
	 */
	public static final int SYNC_MODE_SELECTED_DRIVE_ONLY =	SYNC_MODE_FLG_SELECTEDDRIVE;

	/**
	 * 同期モード[自動]：共有ドライブのみ
	 */
	public static final int SYNC_MODE_AUTOMATIC_SHARED_DRIVE =	SYNC_MODE_FLG_ISAUTOMATIC | SYNC_MODE_FLG_SELECTEDDRIVE;

	/**
	 * 同期モード[自動]：ダウンロードと共有ドライブ
	 */
	public static final int SYNC_MODE_AUTOMATIC_DOWNLOAD_AND_SD =	SYNC_MODE_FLG_ISDOWNLOAD | SYNC_MODE_FLG_ISAUTOMATIC | SYNC_MODE_FLG_SHAREDDRIVES;

	/**
	 * 同期モード[自動]：アップロードと共有ドライブ
	 */
	public static final int SYNC_MODE_AUTOMATIC_UPLOAD_AND_SD =	SYNC_MODE_FLG_ISUPLOAD | SYNC_MODE_FLG_ISAUTOMATIC | SYNC_MODE_FLG_SHAREDDRIVES;

	/**
	 * オプションパラメータクラス
	 */
	public static class DmSyncOptionParams {

		/**
		 * 共有ドライブの同期モード
		 */
		public int driveEntrySyncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_NORMAL;

		/**
		 * 指定したドライブID群
		 */
		public ArrayList<String> specifiedIds = null;
	}

	/**
	 * エラー発生。
	 */
	public static boolean _errorOccurred = false;

	/**
	 * ストップリクエスト発行済み
	 */
	private static boolean _stopSync = false;

	/**
	 * INSTANCE。
	 */
	private static DmDCSyncManager _instance = new DmDCSyncManager();

	/**
	 * Each relative path is appended by cloneWithContext to the server URL to form one sync area's
	 * home URL. createSyncUserInfoBaseSync gives the server URL a trailing slash, so these paths
	 * start without one.
	 */
	private static final String DOCUMENT_SYNC_DIR = "noteanytime/documents/";
	private static final String TAGGEDDRIVE_SYNC_DIR = "noteanytime/cabinets/";
	private static final String SHAREDDRIVE_SYNC_DIR = "noteanytime/shareddrive/";

	private static final String LIBRARYITEM_SYNC_DIR = "noteanytime/libraryitems/";
	private static final String LIBRARYITEMINDEX_SYNC_DIR = "noteanytime/libraryitems_index/";
	/**
	 * The sheet and template paths, with their index paths, feed only the home-collection checks
	 * in startSyncWithType. No sheet or template controller is queued from them.
	 */
	private static final String LIBRARYSHEET_SYNC_DIR = "noteanytime/librarysheets/";
	private static final String LIBRARYSHEETINDEX_SYNC_DIR = "noteanytime/librarysheets_index/";
	private static final String LIBRARYDOCUMENTTEMPLATE_SYNC_DIR = "noteanytime/librarynotestyle/";
	private static final String LIBRARYDOCUMENTTEMPLATEINDEX_SYNC_DIR = "noteanytime/librarynotestyle_index/";

	private static final String LIBRARYITEM_SYNC_DIR_4SHARE = "noteanytime/libraryitems_sa/";
	private static final String LIBRARYITEMINDEX_SYNC_DIR_4SHARE = "noteanytime/libraryitems_index_sa/";

	/**
	 * These two paths are the ones startSyncWithType uses for the library item contents bean and
	 * the index bean. Changing them moves where items are uploaded, downloaded and checked.
	 */
	private static final String LIBRARYITEM_SYNC_DIR_4NOTE2 = "noteanytime/libraryitems_na/";
	private static final String LIBRARYITEMINDEX_SYNC_DIR_4NOTE2 = "noteanytime/libraryitems_index_na/";

	/**
	 * コンストラクタ。
	 */
	private DmDCSyncManager() {
	}

	/**
	 * インスタンスの取得。
	 *
	 * @return
	 */
	public static DmDCSyncManager getInstance() {
		// The single instance is created in the static initializer. runningode lives on it, so
		// every caller shares one sync state.
		return _instance;
	}

	/**
	 * バックグラウンド処理からフォアグランドへ通知を受けるためのリスナーセット
	 *
	 * @param event 受け取るイベント名
	 * @param hEvent リスナ
	 */
	public void putEventHandler(String event, final ICmEventHandler<DmIntentServiceEventParams> hEvent) {
		// Handlers are held by DmIntentServiceRunManager, not by this class. The event names match
		// those given to initEventFireIntentService in this class, such as
		// backgroundProcessesStart and backgroundProcessesEnd.
		DmIntentServiceRunManager.getInstance().putEventHandler(event, hEvent);
	}

	/**
	 * リスナ削除
	 *
	 * @param event
	 */
	public void removeEventHandler(String event) {
		// Removal is by event name only. Whatever handler is stored for that name is dropped.
		DmIntentServiceRunManager.getInstance().removeEventHandler(event);
	}

	/**
	 * Manual full sync: download, upload and all shared drives (2|4|8 = 14), with no automatic
	 * bit, so login problems may prompt the user. Returns false without side effects when a sync
	 * is already in progress.
	 */
	public boolean startFullSync( final Context ctx ) {

		CmLog.debug("start fullsync required...");
		return startSyncWithType(ctx, DmDCSyncManager.SYNC_MODE_MANUAL, null, null);
	}

	/**
	 * Automatic full sync (15). The automatic bit makes startSyncWithType fire
	 * backgroundProcessesBeforeStart and keeps the login step from prompting the user.
	 */
	public boolean startAutomaticFullSync( final Context ctx ) {

		CmLog.debug("start automatic fullsync required...");
		return startSyncWithType(ctx, DmDCSyncManager.SYNC_MODE_AUTOMATIC_FULL, null, null);
	}

	public boolean startSelectedDriveSync( final Context ctx ) {

		CmLog.debug("start selected drive sync required...");
		// The drive id comes from the folder currently shown in FolderTreeViewFragment. The mode
		// (16) has neither the download nor the upload bit, so no document step is queued. With
		// null options, additionOnly is false, so library items are still both synced and
		// uploaded.
		return startSyncWithType(ctx, DmDCSyncManager.SYNC_MODE_SELECTED_DRIVE_ONLY, FolderTreeViewFragment.getCurrentFolder().getDriveId(), null );
	}

	public boolean startSharedDriveAutoSync( final Context ctx , String driveId) {

		CmLog.debug("start automatic shared drive sync required...");
		// Mode 1|16 = 17. If driveId is null, no drive controller is queued, but the rest of the
		// list (events, item uploads, cleanup) still runs.
		return startSyncWithType(ctx, DmDCSyncManager.SYNC_MODE_AUTOMATIC_SHARED_DRIVE, driveId, null );
	}

	public boolean startAllSharedDrivesSync( final Context ctx ) {

		CmLog.debug("start all shared drives sync required...");
		// Mode 8 with null options: shared drives sync in normal entry mode, and library items are
		// synced and uploaded through isNeedUploadItem.
		return startSyncWithType(ctx, DmDCSyncManager.SYNC_MODE_ALL_SHARED_DRIVES, null, null );
	}

	public boolean startAllSharedDriveSyncWithAdditionOnlyOption( final Context ctx ) {

		CmLog.debug("start automatic shared drive sync required...");
		DmSyncOptionParams syncOptionParams = new DmSyncOptionParams();
		// The addition-only entry mode is passed on to SdAllSyncIntentServiceController and also
		// suppresses library items. Trace: mode 8 has no download bit, SHAREDDRIVES is set and
		// additionOnly is true, so isSyncItem and isNeedUploadItem both stay false. The list is
		// then only the start event, the drive controller, notesSyncEnd, temp cleanup and after
		// processes.
		syncOptionParams.driveEntrySyncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_ADDITION_ONLRY;
		return startSyncWithType(ctx, DmDCSyncManager.SYNC_MODE_ALL_SHARED_DRIVES, null, syncOptionParams );
	}

	/**
	 * 同期開始
	 * @param ctx
	 * @param syncMode 同期タイプ
	 * @param driveId 選択されたドライブID
	 * @param syncOptionParams オプションパラメータ
	 * @return
	 */
	private boolean startSyncWithType( final Context ctx, final int syncMode, final String driveId, final DmSyncOptionParams syncOptionParams ) {

		// The in-progress check and the claim of runningode are made inside the same Callable,
		// before any background work is started. The Boolean it returns is unboxed for the caller.
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				// Refuses when runningode is not SYNC_MODE_STOPPED or when any intent service is
				// still running. The caller sees false and nothing is started.
				if ( isProcessing() ) {
					return false;
				}

				// From here on, every way out must put runningode back to SYNC_MODE_STOPPED, or
				// isProcessing stays true and no later sync can start. Early failures do this
				// directly. Otherwise the unlock callback in DmAfterProcessesIntentService does
				// it.
				runningode = syncMode;

				// This copy is what the loader's Callable hands to createSyncUserInfoBaseSync to
				// choose login behaviour.
				final int rm = runningode;

				// エラーフラグを初期化する。
				_errorOccurred = false;
				// Both static flags are reset for each run because DmAfterProcessesIntentService
				// reads them to decide completeRecovery. A true value left over from an earlier
				// run would keep recovery from being marked complete.
				_stopSync = false;

				Intent is = new Intent( ctx, SyncEventService.class );
				// SyncEventService is started before any event controller fires. didnotStartSync
				// does the same before its events.
				ctx.startService( is );

				// Clears the run manager for the new controller list.
				// DmAfterProcessesIntentService.afterProcess calls init again once the run is
				// over.
				DmIntentServiceRunManager.getInstance().init();

				// Only automatic runs fire backgroundProcessesBeforeStart. It is started here,
				// before the login and lock work on the loader.
				if ( (syncMode & SYNC_MODE_FLG_ISAUTOMATIC) == SYNC_MODE_FLG_ISAUTOMATIC ) {
					DmSyncEventFireIntentServiceController ctrl = DmSyncEventFireControllerFactory.getInstance().createController("backgroundProcessesBeforeStart");
					ctrl.initEventFireIntentService("backgroundProcessesBeforeStart", null , true);
					ctrl.startServices();
				}

				// Login, locking and queueing run in the loader's Callable. This method returns
				// true as soon as the load is requested, so later failures are reported only
				// through events and, for manual runs, error dialogs.
				DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper( ctx, new Callable<Void>() {

					public Void call() throws Exception {

						// A null base means the user-info refresh or the lock failed.
						// backgroundProcessesEnd is fired and runningode is reset so a later start
						// is allowed. For manual runs the error was already posted to the screen
						// inside createSyncUserInfoBaseSync.
						DmSyncUserInfoBean base = createSyncUserInfoBaseSync( ctx, rm );
						if ( base == null ) {
							DmSyncEventFireIntentServiceController ctrl = DmSyncEventFireControllerFactory.getInstance().createController( "backgroundProcessesEnd" );
							ctrl.initEventFireIntentService("backgroundProcessesEnd", null , true );
							ctrl.startServices();
							runningode = SYNC_MODE_STOPPED;
							return null;
						}
						CabinetUserUtils.updateUserInfoUseSync(true);

						// Each sync area gets its own clone with its own home URL, so setting the
						// URL for one area does not touch another. For example, a server URL "h/"
						// plus the documents path gives "h/" followed by that path.
						DmSyncUserInfoBean taggeddriverSyncUserBean = cloneWithContext(base, TAGGEDDRIVE_SYNC_DIR);
						DmSyncUserInfoBean shareddriveSyncUserBean = cloneWithContext(base, SHAREDDRIVE_SYNC_DIR);
						DmSyncUserInfoBean documentSyncUserBean = cloneWithContext(base, DOCUMENT_SYNC_DIR);
						DmSyncUserInfoBean libraryitemSyncUserBean = cloneWithContext(base, LIBRARYITEM_SYNC_DIR_4NOTE2);
						DmSyncUserInfoBean libraryitemIndexSyncUserBean = cloneWithContext(base, LIBRARYITEMINDEX_SYNC_DIR_4NOTE2);
						DmSyncUserInfoBean librarysheetSyncUserBean = cloneWithContext(base, LIBRARYSHEET_SYNC_DIR);
						DmSyncUserInfoBean librarysheetIndexSyncUserBean = cloneWithContext(base, LIBRARYSHEETINDEX_SYNC_DIR);
						DmSyncUserInfoBean libraryTemplateSyncUserBean = cloneWithContext(base, LIBRARYDOCUMENTTEMPLATE_SYNC_DIR);
						DmSyncUserInfoBean libraryTemplateIndexSyncUserBean = cloneWithContext(base, LIBRARYDOCUMENTTEMPLATEINDEX_SYNC_DIR);

						// createSyncUserInfoBaseSync stored needRecovery in settings from the lock
						// response. Reading settings again picks it up and hands it to the sync
						// services through the static setter.
						CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
						boolean isRecovery = userInfo.needRecovery;
						DmDigitalCabinetSyncIntentService.setRecovery( isRecovery );

						// One utility instance serves all six checks. checkHomeCollectionExists
						// re-initialises it with each bean before checking.
						DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();

						// Stays false unless every check passes, so the finally block can tell
						// success apart from an early return or an exception.
						boolean checkHomeCollection = false;

						try {

							//同期URLチェック
							if ( !checkHomeCollectionExists( libraryitemSyncUserBean, util ) ) {
								return null;
							}
							if ( !checkHomeCollectionExists( libraryitemIndexSyncUserBean, util ) ) {
								return null;
							}
							if ( !checkHomeCollectionExists( librarysheetSyncUserBean, util ) ) {
								return null;
							}
							if ( !checkHomeCollectionExists( librarysheetIndexSyncUserBean, util ) ) {
								return null;
							}
							if ( !checkHomeCollectionExists( libraryTemplateSyncUserBean, util ) ) {
								return null;
							}
							if ( !checkHomeCollectionExists( libraryTemplateIndexSyncUserBean, util ) ) {
								return null;
							}

							checkHomeCollection = true;
						}
						finally {

							// 同期URLチェックに失敗した場合は終了イベントを発行して同期を止める
							if ( !checkHomeCollection ) {
								DmSyncEventFireIntentServiceController ctrl = DmSyncEventFireControllerFactory.getInstance().createController( "backgroundProcessesEnd" );
								ctrl.initEventFireIntentService("backgroundProcessesEnd", null , true );
								ctrl.startServices();
								runningode = SYNC_MODE_STOPPED;
							}
						}


						// Controllers are collected first and started together at the end, one
						// after another in the order they were added. The order of the add calls
						// below is therefore the order in which steps are started.
						ArrayList<DmIntentServiceController> cntrollerList = new ArrayList<DmIntentServiceController>();

						DmSyncEventFireIntentServiceController ctrl = DmSyncEventFireControllerFactory.getInstance().createController( "backgroundProcessesStart" );
						// backgroundProcessesStart is always the first entry, so handlers see it
						// before any drive or document step.
						ctrl.initEventFireIntentService( "backgroundProcessesStart", null, true);
						cntrollerList.add( ctrl );


						//
						// ＃＃　１/ドライブ同期・アップロード
						//
						if ( (syncMode & SYNC_MODE_FLG_SELECTEDDRIVE) == SYNC_MODE_FLG_SELECTEDDRIVE ) {

							// 選択されたドライブを同期する場合
							if ( driveId != null ) {
								// This branch wins over SYNC_MODE_FLG_SHAREDDRIVES, so a mode with
								// both bits syncs only the chosen drive, and only when driveId is
								// non-null.
								SdDriveSyncIntentServiceController sharedDriveSync = SdDriveSyncIntentServiceController.getInstance();
								sharedDriveSync.initIntentServices(shareddriveSyncUserBean, driveId );
								cntrollerList.add( sharedDriveSync );
							}
						}
						else {

							//
							// 共有ドライブ全体を同期する場合
							//
							if ( (syncMode & SYNC_MODE_FLG_SHAREDDRIVES) == SYNC_MODE_FLG_SHAREDDRIVES ) {
								SdAllSyncIntentServiceController sharedDriveSync = SdAllSyncIntentServiceController.getInstance();
								// The options may be null. When present, they carry the entry mode
								// and, for SPECIFIED_IDS, the drive ids collected in
								// startAutoSyncForChanges or startAutoSyncForChangesAndInterval.
								sharedDriveSync.initIntentServices(shareddriveSyncUserBean, syncOptionParams );
								cntrollerList.add( sharedDriveSync );
							}
						}

						//
						// ＃＃　２/ドキュメント同期開始イベント
						//
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD ) {
							// With the upload bit only, the documents start event is queued ahead
							// of every document upload step.
							DmDocumentsStartSyncFireEventIntentServiceController ctrl1 = DmDocumentsStartSyncFireEventIntentServiceController.getInstance();
							ctrl1.initIntentServices(documentSyncUserBean );
							cntrollerList.add( ctrl1 );
						}

						//
						// ＃＃　３/アップロード：削除分
						//
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD ) {

							// ドキュメントを削除
							DmDeleteDocumentUploadIntentServiceController delDocCtrl = DmDeleteDocumentUploadIntentServiceController.getInstance();
							// Deletions are queued first among uploads, for documents and then for
							// library item contents and index.
							delDocCtrl.initIntentServices( documentSyncUserBean );
							cntrollerList.add( delDocCtrl );

							// ライブラリアイテムの実体・meta
							DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController delItem = DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController.getInstance();
							delItem.initIntentServices( libraryitemSyncUserBean );
							cntrollerList.add( delItem );

							// ライブラリアイテムのindex
							DmDeleteLibraryItemIndexXMLUploadIntentServiceController delItemIndex = DmDeleteLibraryItemIndexXMLUploadIntentServiceController.getInstance();
							delItemIndex.initIntentServices( libraryitemIndexSyncUserBean );
							cntrollerList.add( delItemIndex );
						}

						//
						// ### ４/タグ付きドライブの同期
						//
						if ((syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD || (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD) {
							// Tagged drives sync whenever either the upload or the download bit is
							// set. Modes made only of drive and automatic bits, such as 9 or 17,
							// skip them.
							DmTaggedDriveSyncIntentServiceController taggedSync = DmTaggedDriveSyncIntentServiceController.getInstance();
							taggedSync.initIntentServices( taggeddriverSyncUserBean );
							cntrollerList.add( taggedSync );
						}

						//
						// ＃＃　５/アップダウンロード:個人ドライブ
						//

						//
						// ＃＃　６/ダウンロード：サーバのドキュメント
						//
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD) {
							// The server document download is queued before the new-document
							// upload and before the update upload.
							DmServerDocumentDownloadIntentServiceController serverDocCtrl = DmServerDocumentDownloadIntentServiceController.getInstance();
							serverDocCtrl.initIntentServices( documentSyncUserBean );
							cntrollerList.add( serverDocCtrl );
						}

						//
						// ＃＃　７/アップロード：新規作成ファイル
						//
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD) {
							DmNewDocumentUploadIntentServiceController newDocCtrl = DmNewDocumentUploadIntentServiceController.getInstance();
							newDocCtrl.initIntentServices( documentSyncUserBean );
							cntrollerList.add( newDocCtrl );
						}

						//
						// ＃＃　８/ダウンロード：更新でアップロードしなかったファイル：ローカルの更新フラグをクリアする
						//
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD) {
							// Queued only with the download bit, between the new-document upload
							// and the update upload.
							DmNotEditDocumentUploadIntentServiceController notEditDocCtrl = DmNotEditDocumentUploadIntentServiceController.getInstance();
							notEditDocCtrl.initIntentServices( documentSyncUserBean );
							cntrollerList.add( notEditDocCtrl );
						}

						//
						// ＃＃　９/アップロード：更新分
						//
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD) {
							DmUpdateDocumentUploadIntentServiceController updateCnController = DmUpdateDocumentUploadIntentServiceController.getInstance();
							updateCnController.initIntentServices( documentSyncUserBean );
							cntrollerList.add( updateCnController );
						}

						//
						// ＃＃　１０/アップダウンロード：ライブラリアイテム
						//

						//
						// [ドキュメントシンクの終了]
						//
						{
							// Added with no condition, so notesSyncEnd fires even in runs that
							// sync only shared drives.
							DmSyncEventFireIntentServiceController ctrl1 = DmSyncEventFireControllerFactory.getInstance().createController("notesSyncEnd");
							ctrl1.initEventFireIntentService("notesSyncEnd", null, false);
							cntrollerList.add( ctrl1 );
						}

						// isSyncItem decides whether libraryItemsSyncStart and libraryItemsSyncEnd
						// wrap the item steps. isNeedUploadItem adds the item upload steps for
						// modes that lack the upload bit.
						boolean isSyncItem = false;
						boolean isNeedUploadItem = false;

						// Any mode with the download bit sets isSyncItem. An upload-only mode such
						// as SYNC_MODE_AUTOMATIC_UPLOAD (5) has no drive bits, so both flags stay
						// false. Its item upload controllers are still queued through the upload
						// bit, but without the start and end events.
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD || (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD ) {

							isSyncItem = true;
						}
						else {

							// 選択された（ドライブのみ） || 共有ドライブの全体同期：共有ドライブのみの同期からのライブラリアイテム単体のアップロードのみの処理
							if ( ((syncMode & SYNC_MODE_FLG_SELECTEDDRIVE) == SYNC_MODE_FLG_SELECTEDDRIVE) || ((syncMode & SYNC_MODE_FLG_SHAREDDRIVES) == SYNC_MODE_FLG_SHAREDDRIVES) ) {

								//
								// 追加のみの指定でない場合はライブラリアイテムも同期する
								//
								boolean additionOnly = ( syncOptionParams != null && syncOptionParams.driveEntrySyncMode
										== SdConstants.DRIVE_ENTRY_SYNC_MODE_ADDITION_ONLRY )?true:false;
								// Example: SYNC_MODE_AUTOMATIC_UPLOAD_AND_SD (13) with
								// SPECIFIED_IDS options is not addition-only, so both flags become
								// true. SYNC_MODE_ALL_SHARED_DRIVES with ADDITION_ONLRY leaves
								// both false.
								if( additionOnly == false ) {
									isSyncItem = true;
									isNeedUploadItem = true;
								}
							}
						}

						if ( isSyncItem ) {

							//
							// [ライブラリアイテムシンクの開始]
							//
							DmSyncEventFireIntentServiceController ctrl1 = DmSyncEventFireControllerFactory.getInstance().createController("libraryItemsSyncStart");
							// The third argument is false here and for the other mid-run events,
							// while the run-level events in this class pass true.
							ctrl1.initEventFireIntentService("libraryItemsSyncStart", null, false);
							cntrollerList.add( ctrl1 );
						}

						// ライブラリアイテムサーバコンテンツダウンロード
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD ) {

							// ライブラリアイテムのサーバコンテンツのダウンロード処理
							DmServerLibraryItemContentsAndMetaDownloadIntentServiceController serverItemCtrl = DmServerLibraryItemContentsAndMetaDownloadIntentServiceController.getInstance();
							// Server item downloads depend only on the download bit, not on
							// isNeedUploadItem. Drive-only modes therefore upload items without
							// downloading them.
							serverItemCtrl.initIntentServices( libraryitemSyncUserBean );
							cntrollerList.add( serverItemCtrl );
						}


						// 新規ライブラリアイテムのアップロード
						if ( ( syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD || isNeedUploadItem ) {

							// ライブラリアイテムのnewファイルアップロード
							DmNewLibraryItemContentsAndMetaUploadIntentServiceController newItemCtrl = DmNewLibraryItemContentsAndMetaUploadIntentServiceController.getInstance();
							// Queued for the upload bit or for isNeedUploadItem. The same test
							// gates the three other item upload steps below.
							newItemCtrl.initIntentServices( libraryitemSyncUserBean );
							cntrollerList.add( newItemCtrl );
						}

						//
						// ＃＃　１１/アップダウンロード：ライブラリアイテムの未編集分・更新分・index
						//

						// アップロードしなかったアイテムの　ローカルのupdated状態を解除する。
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD ) {

							// ライブラリアイテムの実体・metaの未編集分の処理
							DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController notEditItemCtrl = DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController.getInstance();
							// Queued only with the download bit, after new item uploads and before
							// updated item uploads.
							notEditItemCtrl.initIntentServices( libraryitemSyncUserBean );
							cntrollerList.add( notEditItemCtrl );
						}

						// 変更されたライブラリアイテムの実体・metaをアップロード
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD || isNeedUploadItem ) {

							// ライブラリアイテムの実体・metaの更新アップロード
							DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController updateItemCtrl = DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController.getInstance();
							// Updated item contents are uploaded after new items and after the
							// not-edited pass.
							updateItemCtrl.initIntentServices(libraryitemSyncUserBean);
							cntrollerList.add(updateItemCtrl);
						}

						// ライブラリアイテムのindexファイルをサーバ同期
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD ) {

							// ライブラリアイテムのindexファイルのサーバコンテンツのダウンロード処理
							DmServerLibraryItemIndexXMLDownloadIntentServiceController serverItemIndexCtrl = DmServerLibraryItemIndexXMLDownloadIntentServiceController.getInstance();
							// Index steps follow the contents steps in the same download, new,
							// not-edited, update pattern, all using the index bean.
							serverItemIndexCtrl.initIntentServices( libraryitemIndexSyncUserBean );
							cntrollerList.add( serverItemIndexCtrl );
						}

						// 新規ライブラリアイテムのindexをアップロード
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD || isNeedUploadItem ) {

							// ライブラリアイテムのindexのnewファイルアップロード
							DmNewLibraryItemIndexXMLUploadIntentServiceController newItemCtrl = DmNewLibraryItemIndexXMLUploadIntentServiceController.getInstance();
							newItemCtrl.initIntentServices( libraryitemIndexSyncUserBean );
							cntrollerList.add( newItemCtrl );
						}

						// 	変更対象の同期アイテムを同期せず、ローカルのフラグをクリアする
						if ( (syncMode & SYNC_MODE_FLG_ISDOWNLOAD) == SYNC_MODE_FLG_ISDOWNLOAD ) {

							// ライブラリアイテムのindexの未編集分の処理
							DmNotEditLibraryItemIndexXMLDownloadIntentServiceController notEditItemIndexCtrl = DmNotEditLibraryItemIndexXMLDownloadIntentServiceController.getInstance();
							notEditItemIndexCtrl.initIntentServices( libraryitemIndexSyncUserBean );
							cntrollerList.add( notEditItemIndexCtrl );
						}

						// 変更されたライブラリアイテムのindexをアップロード
						if ( (syncMode & SYNC_MODE_FLG_ISUPLOAD) == SYNC_MODE_FLG_ISUPLOAD || isNeedUploadItem ) {

							// ライブラリアイテムのindexの更新アップロード
							DmUpdateLibraryItemIndexXMLUploadIntentServiceController updateItemIndexCtrl = DmUpdateLibraryItemIndexXMLUploadIntentServiceController.getInstance();
							updateItemIndexCtrl.initIntentServices(libraryitemIndexSyncUserBean);
							cntrollerList.add(updateItemIndexCtrl);
						}

						// The end event is added only when the matching start event was added
						// above, so handlers always see the two as a pair.
						if ( isSyncItem ) {

							//
							// [ライブラリアイテムシンクの終了]
							//
							DmSyncEventFireIntentServiceController ctrl1 = DmSyncEventFireControllerFactory.getInstance().createController("libraryItemsSyncEnd");
							ctrl1.initEventFireIntentService("libraryItemsSyncEnd", null, false);
							cntrollerList.add( ctrl1 );
						}

						//
						// ＃＃　１６/同期終了　全体一時フォルダーの削除処理
						//
						DmSyncDeleteTempFolderIntentServiceController ctrl2 = DmSyncDeleteTempFolderIntentServiceController.getInstance();
						// Temporary folder cleanup is always queued and takes no user bean.
						ctrl2.initIntentServices( null );
						cntrollerList.add( ctrl2 );

						//
						// ＃＃　１７/同期終了(DCロック解除・各種クリーンナップ)
						//
						DmAfterProcessesIntentServiceController ctrl3 = new DmAfterProcessesIntentServiceController();
						// Must stay the last entry. Its service unlocks the user, resets
						// runningode and fires backgroundProcessesEnd, which ends the run for
						// isProcessing and for listeners.
						ctrl3.initIntentServices( null );
						cntrollerList.add( ctrl3 );

						for ( int i = 0; i < cntrollerList.size(); i++ ) {
							// Starting happens only after the whole list is built, so a failure
							// while building leaves no half-started sequence.
							cntrollerList.get( i ).startServices();
						}

						return null;
					}
				});
				// forceLoad starts the loader's Callable. true is returned at once and means only
				// that a sync was begun.
				helper.forceLoad();
				return true;
			}
		}).booleanValue();
	}

	private boolean checkHomeCollectionExists(DmSyncUserInfoBean userInfo, DmDigitalCabinetAccessUtils utils) {

		// Points the shared utility at this bean's URLs before checking. A false result makes the
		// caller stop the sync through its finally block.
		utils.init(userInfo);
		return utils.checkHomeCollectionExists();
	}

	/**
	 * 同期マネージャ自動実行
	 */
	// ダウンロード同期
	public boolean startDownloadAutoSync(final Context ctx) {

		// Mode 2|1 = 3: automatic download only. Upload steps and shared drives are skipped, and
		// items sync with start and end events.
		return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_DOWNLOAD, null, null );
	}

	// アップロード同期
	public synchronized boolean startUploadAutoSync(final Context ctx) {

		// Mode 4|1 = 5: automatic upload of documents and items, with no drive step and no item
		// start or end events.
		return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_UPLOAD, null, null );
	}

	// DC同期
	public synchronized boolean startAllSync(final Context ctx) {

		// Mode 2|4 = 6 has no automatic bit, so it behaves as a manual run for login prompts,
		// error dialogs and the network check in isPermittedNetwork().
		return startSyncWithType( ctx, SYNC_MODE_ALL, null, null );
	}

	// DC同期
	public synchronized boolean startAllAutoSync(final Context ctx) {

		// Mode 7: automatic download and upload, with no shared-drive step.
		return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_ALL, null, null );
	}

	public synchronized boolean startAutoSyncForChanges( final Context ctx ) {

		boolean ret = toDoSync();

		// 更新確認をする共有ドライブのID対応リストを作成
		ArrayList<String> driveIds = new ArrayList<String>();
		SdDriveManager dmgr = SdDriveManager.getInstance();
		// Collects the ids of drives whose document manager has needSyncFlag set. Drives without a
		// document manager are skipped.
		for( SdDriveBean bean : dmgr.getDriveAll() ) {
			SdDriveDocumentManager ddmgr = dmgr.getDocumentManagerByDriveId(bean.getDriveId());
			if( (ddmgr != null) && ddmgr.needSyncFlag() ) {
				driveIds.add(bean.getDriveId());
			}
		}

		// Four cases. Local changes plus flagged drives give mode 13, limited to those ids. Only
		// local changes give 5. Only flagged drives give 9, limited to those ids. Neither returns
		// false without starting anything.
		if( ret && (driveIds.size() > 0) ) {
			DmSyncOptionParams syncOptionParams = new DmSyncOptionParams();
			syncOptionParams.driveEntrySyncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS;
			syncOptionParams.specifiedIds = driveIds;
			return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_UPLOAD_AND_SD, null, syncOptionParams );
		}
		else if( ret ) {
			return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_UPLOAD, null, null );
		}
		else if( driveIds.size() > 0 ) {
			DmSyncOptionParams syncOptionParams = new DmSyncOptionParams();
			syncOptionParams.driveEntrySyncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS;
			syncOptionParams.specifiedIds = driveIds;
			return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_ALL_SHARED_DRIVES, null, syncOptionParams );
		}
		return false;
	}

	public synchronized boolean startAutoSyncForChangesAndInterval( final Context ctx ) {

		boolean isNeedSync = toDoSync();
		boolean isNeedDownloadSync = toDoDownloadSync();

		// 更新確認をする共有ドライブのID対応リストを作成
		ArrayList<String> needSyncDriveIds = new ArrayList<String>();
		SdDriveManager dmgr = SdDriveManager.getInstance();
		for( SdDriveBean bean : dmgr.getDriveAll() ) {
			SdDriveDocumentManager ddmgr = dmgr.getDocumentManagerByDriveId(bean.getDriveId());
			if( (ddmgr != null) && ddmgr.needSyncFlag() ) {
				needSyncDriveIds.add(bean.getDriveId());
			}
		}

		// 全体同期すべきかの判定と実行
		if( (isNeedDownloadSync || isNeedSync) && (needSyncDriveIds.size() > 0) ) {
			// 全体同期と共有ドライブの同期
			DmSyncOptionParams syncOptionParams = new DmSyncOptionParams();
			syncOptionParams.driveEntrySyncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS;
			syncOptionParams.specifiedIds = needSyncDriveIds;
			// With flagged drives, the mode is picked from the two needs: both give 15, local
			// changes only give 13, interval only gives 11. Each limits the drive step to
			// needSyncDriveIds.
			if( isNeedSync && isNeedDownloadSync ) {
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_FULL, null, syncOptionParams );
			}
			else if( isNeedSync ) {
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_UPLOAD_AND_SD, null, syncOptionParams );
			}
			else {
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_DOWNLOAD_AND_SD, null, syncOptionParams );
			}
		}
		else if( !isNeedDownloadSync && !isNeedSync ) {
			// Nothing local and no interval due: start mode 9 only if some drive is flagged.
			// Otherwise fall through to false.
			if( needSyncDriveIds.size() > 0 ) {
				DmSyncOptionParams syncOptionParams = new DmSyncOptionParams();
				syncOptionParams.driveEntrySyncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS;
				syncOptionParams.specifiedIds = needSyncDriveIds;
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_ALL_SHARED_DRIVES, null, syncOptionParams );
			}
		}
		else {
			// No flagged drives but something due: both needs give 7, changes only give 5,
			// interval only gives 3. None of these has a shared-drive step.
			if( isNeedSync && isNeedDownloadSync ) {
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_ALL, null, null );
			}
			else if( isNeedSync ) {
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_UPLOAD, null, null );
			}
			else {
				return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_DOWNLOAD, null, null );
			}
		}

		return false;
	}

	public boolean startDownloadAndSharedDriveAutoSync( Context ctx ) {
		// Mode 11 with null options: shared drives in normal entry mode, and items are synced
		// because the download bit is set.
		return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_DOWNLOAD_AND_SD, null, null );
	}

	public synchronized boolean startUploadAndSharedDriveAutoSync( Context ctx ) {
	  // Mode 13 with null options, so the drive step syncs in normal entry mode rather than for
	  // specific ids.
	  return startSyncWithType( ctx, SYNC_MODE_AUTOMATIC_UPLOAD_AND_SD, null, null );
	}

	/**
	 * For callers that decided not to sync. It fires backgroundProcessDidNotStarted and then the
	 * same backgroundProcessesEnd event a finished run fires, without touching runningode.
	 */
	public void didnotStartSync(Context ctx) {

		Intent is = new Intent( ctx, SyncEventService.class );
		ctx.startService( is );

		DmSyncEventFireIntentServiceController ctrl = DmSyncEventFireControllerFactory.getInstance().createController("backgroundProcessDidNotStarted");
		ctrl.initEventFireIntentService("backgroundProcessDidNotStarted", null , true);
		ctrl.startServices();


		ctrl = DmSyncEventFireControllerFactory.getInstance().createController("backgroundProcessesEnd");
		ctrl.initEventFireIntentService("backgroundProcessesEnd", null , true);
		ctrl.startServices();
	}

	private static DmSyncUserInfoBean cloneWithContext( DmSyncUserInfoBean base, String contextRoot ) {

		// The home URL is set on the result of base.clone(). Since the server URL already ends
		// with "/", contextRoot is appended directly.
		DmSyncUserInfoBean cloned = base.clone();

		String serverURL = cloned.getServerUrl();
		String userHomeURL = serverURL + contextRoot;

		cloned.setUserHomeUrl( userHomeURL );

		return cloned;
	}

	/**
	 * 同期実行前にシンク用のインテントサービス群のユーザ情報を作成する。
	 * @param ctx
	 * @param runningMode
	 * @return
	 */
	private static DmSyncUserInfoBean createSyncUserInfoBaseSync( Context ctx, final int runningMode ) {

		CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();

		CsResponseBaseAbstract response;
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();

		synchronized ( stateMachine ) {

			DmSyncUserInfoBean bean = new DmSyncUserInfoBean();

			CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();

			CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior mode;
			// Manual runs allow user interaction when login raises a warning. Automatic runs must
			// not show anything, so they use the non-interactive behaviour.
			if ( ( SYNC_MODE_FLG_ISAUTOMATIC & runningMode ) !=  SYNC_MODE_FLG_ISAUTOMATIC ) {
				mode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING;
			}
			else {
				mode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
			}

			// Refreshes the cached user info from the server. A null response or a non-zero
			// errorCode ends the attempt with null.
			response = mgr.updateUserInfoCacheSync( mode );

			if ( response == null || response.errorCode != 0 ) {

				// Only manual runs report the failure, posted as a Runnable against the current
				// activity. A response with errorCode -200 is returned there without analysis, and
				// automatic runs report nothing here.
				if ( ( SYNC_MODE_FLG_ISAUTOMATIC & runningMode ) !=  SYNC_MODE_FLG_ISAUTOMATIC ) {
					final CsResponseBaseAbstract crba = response;

					CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {

						@Override
						public void run() {
							if( crba != null && crba.errorCode == -200 ) {
								return;
							}
							CabinetUserUtils.analiseCabinetUserError( UiCurrentActivityManager.getInstance().getCurrentActivity(), crba );
						}
					});
				}

				return null;
			}

			// A successful response is cast to CsGetUserInfoResponse. The user id, key and home
			// directory come from it, and the password comes from stored settings.
			CsGetUserInfoResponse getUserInfoResponse = (CsGetUserInfoResponse) response;
			CsDCUserInfo userInfo = settings.getUserInfo();

			bean.setUserId( getUserInfoResponse.userId );
			bean.setPassword( userInfo.loginedPassword );
			bean.setApplicationAuthKey( getUserInfoResponse.appAuthKey );

			String serverURL = getUserInfoResponse.homeDir;
			// Normalises the home directory to end with "/" so cloneWithContext can append paths.
			// For example, "h" becomes "h/" and "h/" stays as is.
			if ( !serverURL.endsWith( "/" )) {
				serverURL = serverURL + "/";
			}

			bean.setServerUrl( serverURL );
			bean.setKey(getUserInfoResponse.key );

			// Cleared before the lock executor is pushed, so only the lock request runs in the
			// next executeWithState.
			stateMachine.clear();

			userInfo = settings.getUserInfo();

			String lockToken = userInfo.userLockToken;

			// An existing stored token is reused. When there is none, a random id is generated,
			// and it is saved to settings below so later runs reuse it.
			if ( lockToken == null ) {
				lockToken = CmLocalIdManager.generateRandomId();
			}

			CsLockUserParam lockUserParam = new CsLockUserParam();
			lockUserParam.lockToken = lockToken;

			CsCloudServiceExecutor executeLockUserWithParams = new CsLockUserExecutor( lockUserParam );
			stateMachine.pushExecutor(executeLockUserWithParams);

			// The first argument is true only for manual runs, the same interaction rule as the
			// user-info refresh above.
			response = stateMachine.executeWithState( ( SYNC_MODE_FLG_ISAUTOMATIC & runningMode ) !=  SYNC_MODE_FLG_ISAUTOMATIC, false );
			if ( response == null || response.errorCode != 0 ) {

				// Same reporting rule as the earlier failure, but every error code is passed on to
				// analiseCabinetUserError.
				if ( ( SYNC_MODE_FLG_ISAUTOMATIC & runningMode ) !=  SYNC_MODE_FLG_ISAUTOMATIC ) {
					final CsResponseBaseAbstract crba = response;

					CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {

						@Override
						public void run() {
							CabinetUserUtils.analiseCabinetUserError( UiCurrentActivityManager.getInstance().getCurrentActivity(), crba );
						}
					});
				}

				return null;
			}

			if (response instanceof CsLockUserResponse) {
				// Recovery is needed only if the lock response asks for it and recovery has not
				// already been completed. Any other response type clears the flag.
				// DmAfterProcessesIntentService later sets completeRecovery.
				userInfo.needRecovery = ((CsLockUserResponse) response).needRecovery && !userInfo.completeRecovery;
			}
			else {
				userInfo.needRecovery = false;
			}

			bean.setUserLockToken( lockToken );

			userInfo.userLockToken = lockToken;
			// Saves the token and needRecovery before returning, since startSyncWithType reads
			// needRecovery back from settings.
			settings.updateUserInfoForSettings(userInfo);

			return bean;
		}
	}

	/**
	 * 同期実行中かどうかを判定する。
	 *
	 * @return boolean
	 */
	public boolean isProcessing() {
		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {
				// In progress while runningode is not SYNC_MODE_STOPPED, or while the run manager
				// reports any service running.
				return runningode != SYNC_MODE_STOPPED || DmIntentServiceRunManager.getInstance().isRunningAny();
			}}).booleanValue();
	}

	/**
	 * 実行中の同期をストップする。
	 */
	public void stopSync() {

		CmLog.debug("sync stop required....");
		// Stops the services through the run manager and then sets _stopSync, which keeps the end
		// service from marking recovery complete. runningode itself is not changed here.
		DmIntentServiceRunManager.getInstance().stopServices();

		_stopSync = true;
	}

	/**
	 * 同期が必要か否かを判定する
	 */
	public boolean toDoSync() {
		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				// Sums pending document entries and pending library item entries. For example, 0
				// documents and 2 items gives true.
				return getDocumentSyncCount() + getLibrarySyncCount() > 0;
			}}).booleanValue();
	}

	/**
	 * 現在の同期モードを示す値を返す
	 */
	public int getRunningSyncMode() {

		// Returns the raw bitmask, 0 when stopped. isPermittedNetwork() uses it to tell manual
		// runs from automatic ones.
		return runningode;
	}

	private long getDocumentSyncCount() {
		DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
		ArrayList<String> newSyncList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.New);
		ArrayList<String> updateSyncList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Update);
		ArrayList<String> deleteSyncList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Delete);
		// Counts New, Update and Delete entries, so one new document plus one deleted document
		// gives 2.
		return newSyncList.size() + updateSyncList.size() + deleteSyncList.size();
	}

	private long getLibrarySyncCount() {
		return getLibrarySyncCount( DmLibraryType.LibraryTypeItem );
	}

	private long getLibrarySyncCount( DmLibraryType type ) {

		DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
		ArrayList<String> newSyncList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.New, type);
		ArrayList<String> updateSyncList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Update, type);
		ArrayList<String> deleteSyncList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Delete, type);
		return newSyncList.size() + updateSyncList.size() + deleteSyncList.size();
	}

	/*
	 *ＤＣユーザの場合は最終同期時間を返す。それ以外の場合はnullとする。
	 */
	public Date getLastSyncedTime() {

		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Date>(){

			@Override
			public Date call() throws Exception {

				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo userInfo = settings.getUserInfo();
		 		// Only a userType of 4 gets a time. Every other user type gets null.
		 		if (userInfo.userType != 4) {
		 			return null;
		 		}
				return userInfo.lastSyncedTime;
			}
		});
	}

	/*
	 * アップロード同期必要か判定をする。
	 * 検討）
	 * ローカルの状態のみで判定可能か否かは再考の余地あり。
	 */
	public boolean toDoUploadSync() {
 		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {

				if ( !canSync() ) {
					return false;
				}
				// Counts documents only. Pending library items alone do not make this true.
				return getDocumentSyncCount() > 0;
			}}).booleanValue();
 	}

	/**
	 * ダウンロード同期必要か判定をする。
	 */
	public boolean toDoDownloadSync() {
 		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {

				if ( !canSync() ) {
					return false;
				}
				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo userInfo = settings.getUserInfo();
		 		if ( userInfo == null ) {
		 			return false;
		 		}

		 		// A user never download-synced is treated as last synced at time 0, so the
		 		// interval has always passed.
		 		Date syncedDate = userInfo.lastDownloadSyncedTime;
		 		if ( syncedDate == null ) {
		 			syncedDate = new Date( 0 );
		 		}

		 		// Both times are in DmUtils number units, and the interval is added to the last
		 		// sync time. For example, synced 100, interval 5, now 106 gives true, while now
		 		// 104 gives false.
		 		double now = DmUtils.nowDateAsNumber();
		 		double syncedtime = DmUtils.dateAsNumber(syncedDate);
		 		//課金状態を判定して自動同期インターバルを変更する
		 		double interval;
		 		NtFeatureManager nfm = NtFeatureManager.getInstance();
		 		// The interval is chosen by feature availability: autoSyncInterval when
		 		// AnyTrialOrGold is available, otherwise autoSyncIntervalForFree.
		 		if( nfm.isAvailable( NtFeature.AnyTrialOrGold ) ) {
		 			interval = userInfo.autoSyncInterval;		//トライアル・ゴールド

		 		}
		 		else {
		 			interval = userInfo.autoSyncIntervalForFree;
		 		}

		 		return ( interval + syncedtime ) < now;
			}}).booleanValue();
 	}

	/**
	 *
	 * 共有ドライブの同期が必要か判定をする。
	 *
	 * @param driveId :　同期をとる共有ドライブのID
	 *
	 */
	public boolean toDoDriveSync( final String driveId ) {

 		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {

				if ( !canSync() ) {
					return false;
				}
				// canSync is checked first. The answer then comes from hasChangedContents of that
				// drive's document manager.
				SdDriveDocumentManager dmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId( driveId );
		 		return dmgr.hasChangedContents();
			}}).booleanValue();
 	}

	/**
	 * 同期可能かどうかを判定する。
	 * @return
	 */
	public boolean canSync() {
 		return CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {

				// No new sync may start while one is in progress. The remaining checks read the
				// stored user info.
				if ( isProcessing() ) {
					return false;
				}
				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo userInfo = settings.getUserInfo();
		 		// Only a userType of 4 can sync.
		 		if (userInfo.userType != 4) {
		 			return false;
		 		}

		 		if ( !CabinetUserUtils.isUseSync() ) {
		 			return false;
		 		}

		 		// Automatic sync needs both autologin and autoSync to be enabled in the stored
		 		// user info.
		 		if ( !userInfo.autologin || !userInfo.autoSync ) {
		 			return false;
		 		}

		 		// Uses the static check against the user's cellular setting regardless of mode, so
		 		// a disallowed network blocks automatic sync.
		 		if ( !isPermittedNetwork( userInfo ) ) {
		 			return false;
		 		}

		 		return true;
			}}).booleanValue();
 	}
	/**
	 * Called with isStart true, it only checks the given drive for updates. With isStart false, it
	 * starts an automatic sync when canSync allows one, and then always checks drive invitations.
	 * Nothing runs while a sync is in progress.
	 */
	public void checkAndRunAutoSync( final Context ctx, final boolean isStart, final String driveId ) {

		CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {

			@Override
			public void run() {

				if ( isProcessing() ) {
					return;
				}

				// The work runs in a loader's Callable, so the drive checks and the sync decision
				// happen off the caller.
				DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper( ctx, new Callable<Void>() {

					public Void call() throws Exception {

						if ( isStart ) {
							// アクティビティが開始した場合

							// 共有ドライブの更新チェック
							SdDriveUpdateChecker.getInstance().doCheck( driveId );
						}
						else {
							// アクティビティが切り替えられた場合
							if ( canSync() ) {

								// 共有ドライブの同期要求フラグをリセット
								if ( driveId != null ) {
									SdDriveDocumentManager dmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId( driveId );
									// The drive's need-sync flag is reset before the start.
									// startAutoSyncForChanges then collects only flagged drives,
									// so this drive is left out of the specified ids.
									dmgr.resetNeedSyncFlag();
								}

								// With no drive id, the interval-aware variant can also start
								// download sync. With a drive id, only pending local changes and
								// flagged drives are considered.
								if ( driveId == null ) {
									startAutoSyncForChangesAndInterval( ctx );
								}
								else {
									startAutoSyncForChanges( ctx );
								}
							}
							// 共有ドライブの招待チェック
							SdDriveInvitationChecker.getInstance().doCheck();
						}
						return null;
					}
				});
				helper.forceLoad();
			}}
		);
	}

 	/**
 	 * 自動同期処理であるかどうかを判定する
 	 * @return
 	 */
	public boolean isProcessingAsAutomatic() {
		// Tests only the automatic bit. When stopped, runningode is 0, so this returns false.
		return (runningode & SYNC_MODE_FLG_ISAUTOMATIC) == SYNC_MODE_FLG_ISAUTOMATIC;
	}


	/**
	 * ネットワークの利用が許可されているか否か判定する。
	 * @return
	 */
	public boolean isPermittedNetwork() {

		boolean ret;
 		int syncMode = getRunningSyncMode();

 		// Manual runs, and the stopped state of 0, always get network permission. Automatic runs
 		// follow the user's network setting.
 		if ( (SYNC_MODE_FLG_ISAUTOMATIC & syncMode) != SYNC_MODE_FLG_ISAUTOMATIC ) {
 			ret = true;
 		}
 		else {
 			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
 			ret = isPermittedNetwork( userInfo );
 		}

 		return ret;
	}

	public static boolean isPermittedNetwork( CsDCUserInfo userInfo ) {

		boolean ret = false;
		// Wi-Fi is always allowed. WiMAX and the mobile types follow syncWithCellular. Other types
		// and no active connection give false.
		ConnectivityManager cm = (ConnectivityManager) CmUtils.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ( ni != null && ni.isConnected()) {
			int type = ni.getType();
			if ( type == ConnectivityManager.TYPE_WIFI) {
				ret = true;
			}
			else if ( type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_MOBILE|| type == ConnectivityManager.TYPE_MOBILE_DUN|| type == ConnectivityManager.TYPE_MOBILE_HIPRI|| type == ConnectivityManager.TYPE_MOBILE_SUPL ) {

				ret = userInfo.syncWithCellular;
			}
		}

		return ret;
	}

	/**
	 * 削除処理の一環として。同期用のテーブル・テーブル内のレコードの同期状態等の変更を行う。
	 *
	 */
	public void resetAllSyncInfo() {

		// Holds the document manager lock so that document, library content, index and
		// tagged-drive sync info are all reset under one lock.
		synchronized ( DmDocumentManager._lockObject ) {

			//document
			DmDocumentSyncDataManager.getInstance().disconnectAndResetAllSyncInfo();

			//item・sheet・template
			DmLibraryContentsSyncDataManager.getInstance().disconnectAndResetAllSyncInfo();

			//index.xml
			DmLibraryIndexXMLSyncDataManager.getInstance().disconnectAndResetAllSyncInfo();

			//タグ付きドライブ
			TdTaggedDriveManager.getInstance().disconnectAndResetAllSyncInfo();
		}
	}

	public void handleConnectivityChange(boolean networkExists) {
		// Renews the connections of both the cloud service client and the WebDAV client.
		CsCloudService.renewConnection();
		FMWebDAVRequest.renewConnection();
	}

	private static class DmAfterProcessesIntentServiceController extends DmIntentServiceController {

		@Override
		public void initIntentServices(DmSyncUserInfoBean userInfo) {
			// Registers DmAfterProcessesIntentService with empty extras and license checking on.
			// startSyncWithType passes null as the user info.
			Class cls = DmAfterProcessesIntentService.class;
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();

			boolean checkLicense = true;
			this.pushService( "DmAfterProcessesIntentService", cls, extra, checkLicense);
		}

	}



	/**
	 *
	 * 同期処理の終了時に、同期日時の記録とDCのロック解除を行うIntentService
	 *
	 */
	public static class DmAfterProcessesIntentService extends DmDigitalCabinetSyncIntentService {
		/**
		 * Set true before the unlock request and cleared in its callback. processOne polls it so
		 * the service does not finish before the unlock answer arrives. It is volatile so the poll
		 * sees the callback's write.
		 */
		private volatile boolean waitForEnd = false;

		@Override
		public StatusCode beforeProcess() {

			return StatusCode.Success;
		}

		@Override
		public StatusCode processOne() {

			// The mode of the run being finished is still set here, because runningode is reset
			// only in the unlock callback below.
			int currentRunningMode = DmDCSyncManager.getInstance().runningode;
			CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			CsDCUserInfo userInfo = settings.getUserInfo();
			// Modes are matched exactly: MANUAL (14), ALL (6), AUTOMATIC_ALL (7) and
			// AUTOMATIC_FULL (15). Recovery is marked complete only when the run was not stopped,
			// recovery was needed and no error occurred, so for example mode 3 never completes
			// recovery.
			if (currentRunningMode == SYNC_MODE_MANUAL) {
				if ( !_stopSync && userInfo.needRecovery && !_errorOccurred ){
					userInfo.completeRecovery = true;
				}
			}
			else if (currentRunningMode == SYNC_MODE_ALL || currentRunningMode == SYNC_MODE_AUTOMATIC_ALL || currentRunningMode == SYNC_MODE_AUTOMATIC_FULL) {
				if (!_stopSync && userInfo.needRecovery && !_errorOccurred) {
					userInfo.completeRecovery = true;
				}
			}

			if ( ( SYNC_MODE_FLG_ISDOWNLOAD & currentRunningMode ) == SYNC_MODE_FLG_ISDOWNLOAD ) {

				userInfo.lastDownloadSyncedTime = new Date();
			}

			// lastSyncedTime is updated for every run that reaches this service, and
			// getLastSyncedTime returns it.
			userInfo.lastSyncedTime = new Date();
			settings.updateUserInfoForSettings(userInfo);

			// DCのロック解錠
			waitForEnd = true;

			final CsDigitalCabinetUserManager um = new CsDigitalCabinetUserManager();
			ICsCloudServiceExecutorCallBack unlockUserCallback = new ICsCloudServiceExecutorCallBack(){

				@Override
				public void callBack(CsResponseBaseAbstract csResponse) {

					CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior mode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;

					um.getDirectMessage( mode, CmUtils.getApplicationContext(), null );

					// The run is marked stopped only after the unlock response arrives, and then
					// backgroundProcessesEnd is fired. Together with the run manager, this is what
					// lets isProcessing become false.
					DmDCSyncManager.getInstance().runningode = SYNC_MODE_STOPPED;

					waitForEnd = false;
					DmSyncEventFireIntentServiceController ctrl = DmSyncEventFireControllerFactory.getInstance().createController( "backgroundProcessesEnd" );
					ctrl.initEventFireIntentService("backgroundProcessesEnd", null , true );
					ctrl.startServices();
				}
			};

			CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior mode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;

			um.unlockUser( mode, CmUtils.getApplicationContext(), unlockUserCallback);
			// Polls every 10 ms and ignores interruptions. processOne returns only after the
			// unlock callback has cleared waitForEnd.
			while( waitForEnd ) {

				try {
					Thread.sleep( 10 );
				}
				catch (Exception e) {
				}
			}

			return StatusCode.Success;
		}

		@Override
		public StatusCode afterProcess() {

			// Resets the run manager after the run, matching the init call in startSyncWithType.
			DmIntentServiceRunManager.getInstance().init();

			return StatusCode.Success;
		}

		@Override
		protected IDmSyncClientContentsCproxy getContentsProxy() {
			// This service works on no contents, so it supplies no contents proxy.
			return null;
		}

	}

}
