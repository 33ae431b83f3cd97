/*
 * Relays sync-progress events from the DmDCSyncManager singleton to static callbacks on
 * MainActivity, moving each one onto the UI thread. onCreate registers one ICmEventHandler per
 * event name. Each handler logs the event and queues a Runnable through CmTaskManager. That
 * Runnable looks up the activity currently in front, which may be null, and passes it with the
 * event parameters to the matching MainActivity method. The service stays started (START_STICKY)
 * until the backgroundProcessesEnd handler calls stopSelf, and then onDestroy removes handlers
 * from the manager using the same name strings.
 */
package com.zenvitec.nt.cabinet.sync;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.ui.UiCurrentActivityManager;

/**
 * A started, not bound, service: handlers are registered in onCreate, and the removal list runs in
 * onDestroy. The handlers therefore depend on this instance being alive between those two
 * callbacks.
 */
public class SyncEventService extends Service {
	static final String TAG = "SyncEventService";
	
	/**
	 * Returning null means no client can bind. The service is reached only by being started, and
	 * its work is driven by sync events rather than by callers.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		CmLog.debug("SyncEventService_onCreate");
		
		// イベント定義.
		final DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		// Every registration below has the same shape. The key is the event name the sync manager
		// dispatches on. The handler's arg is final so the inner Runnable can capture it. The
		// MainActivity call is deferred to the UI thread, so the handler itself only logs, posts
		// and returns.
		syncMgr.putEventHandler("backgroundProcessesBeforeStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				// The log label is separate text from the event key, so searching the logs for the
				// key string will not find these lines.
				CmLog.debug("SyncEventService_PROCESSES_BEFORE_START");
				// Posting through safeRunOnUIThread makes the MainActivity callback run on the UI
				// thread, whatever thread invoked this handler.
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    // The activity is fetched inside run, so it is the one in front when the
	                    // UI thread reaches this task, not when the event was raised. If no
	                    // activity is current it is null, and that null goes to MainActivity
	                    // unchanged.
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_BeforeProcess(curActivity, arg);
	                }
	            });
			}
		});
		// Tagged-drive events come as start, end and error (this key, taggedDriveSyncEnd and
		// taggedDriveSyncError). Each maps to its own MainActivity callback, and the params object
		// is handed over untouched.
		syncMgr.putEventHandler("taggedDriveSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PROCESSES_TAGGEDDRIVE_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_TaggedDriveStart(curActivity, arg);
	                }
	            });
			}
		});
		// Same relay as the start event, but routed to syncEventHandler_TaggedDriveEnd. Start and
		// end are separate keys, so either can arrive without the other being handled here.
		syncMgr.putEventHandler("taggedDriveSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PROCESSES_TAGGEDDRIVE_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_TaggedDriveEnd(curActivity, arg);
	                }
	            });
			}
		});
		// The key is backgroundProcessDidNotStarted, spelled exactly so. The removal in onDestroy
		// only matches it because it uses the identical string.
		syncMgr.putEventHandler("backgroundProcessDidNotStarted", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PROCESSES_NOT_STARTED");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ProcessNotStarted(curActivity, arg);
	                }
	            });
			}
		});
		// Forwards the payment-required stop to MainActivity with the current activity. In this
		// class only the backgroundProcessesEnd handler stops the service, so this event leaves
		// the service running.
		syncMgr.putEventHandler("syncStopPaymentRequired", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_STOP_ERROR_PAYMENT_REQUIRED");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_StopErrorPaymentRequired(curActivity, arg);
	                }
	            });
			}
		});
		// The error event gets its own callback, separate from the tagged-drive end. A maintainer
		// adding error handling should not expect taggedDriveSyncEnd to fire in its place.
		syncMgr.putEventHandler("taggedDriveSyncError", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_TAGGEDDRIVE_ERROR");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_TaggedDriveError(curActivity, arg);
	                }
	            });
			}
		});
		// The shared-drive group uses the Sd_ callbacks, and keys and callbacks do not match word
		// for word. For example, sharedOnenoteSyncStart goes to syncEventHandler_Sd_OneNoteStart,
		// and sharedDriveSyncEnd goes to syncEventHandler_Sd_DrivesEnd with no start key for it
		// registered here.
		syncMgr.putEventHandler("sharedOneDriveSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_SHAREDDRIVE_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_OneDriveStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("sharedOneDriveSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_SHAREDDRIVE_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_OneDriveEnd(curActivity, arg);
	                }
	            });
			}
		});
		// Distinct from sharedOneDriveSyncEnd just above: that key goes to Sd_OneDriveEnd, while
		// this one goes to Sd_DrivesEnd. Swapping the two strings would route each end event to
		// the other callback.
		syncMgr.putEventHandler("sharedDriveSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_SHAREDDRIVE_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_DrivesEnd(curActivity, arg);
	                }
	            });
			}
		});
		// Shared-notes start and end relay to Sd_NotesStart and Sd_NotesEnd. They are separate
		// from the plain notesSyncStart and notesSyncEnd keys registered further down.
		syncMgr.putEventHandler("sharedNotesSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_NOTES_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_NotesStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("sharedNotesSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_NOTES_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_NotesEnd(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("sharedOnenoteSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_NOTE_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_OneNoteStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("sharedOnenoteSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_NOTE_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_Sd_OneNoteEnd(curActivity, arg);
	                }
	            });
			}
		});
		
		// From here on come the main background-pass events. A start/end pair covers the whole
		// run, followed by start/end pairs for notes, single notes, folders, tag definitions,
		// library items, library sheets, library templates, product license and ink amount.
		syncMgr.putEventHandler("backgroundProcessesStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PROCESSES_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ProcessStart(curActivity, arg);
	                }
	            });
			}
		});
		// Of all the handlers in this class, only this one ends the service; every other handler
		// only forwards its event.
		syncMgr.putEventHandler("backgroundProcessesEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PROCESSES_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ProcessEnd(curActivity, arg);
	                    // stopSelf runs on the UI thread after syncEventHandler_ProcessEnd
	                    // returns, so MainActivity sees the end of the run before the service is
	                    // torn down and onDestroy runs its removals. A later start creates a fresh
	                    // instance whose onCreate registers the handlers again.
	                    stopSelf();
	                }
	            });
			}
		});
		// Notes start and end relay to syncEventHandler_NotesStart and syncEventHandler_NotesEnd,
		// each with the activity found at the time the UI thread runs the task.
		syncMgr.putEventHandler("notesSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_NOTES_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_NotesStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("notesSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_NOTES_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_NotesEnd(curActivity, arg);
	                }
	            });
			}
		});
		// The onenoteSyncStart key maps to syncEventHandler_ANoteStart, and onenoteSyncEnd maps to
		// ANoteEnd. The callback names use "ANote" rather than the key's wording.
		syncMgr.putEventHandler("onenoteSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_A_NOTE_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ANoteStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("onenoteSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_A_NOTE_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ANoteEnd(curActivity, arg);
	                }
	            });
			}
		});
		// Folder sync start and end relay to syncEventHandler_FoldersStart and
		// syncEventHandler_FoldersEnd.
		syncMgr.putEventHandler("foldersSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_FOLDERS_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_FoldersStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("foldersSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_FOLDERS_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_FoldersEnd(curActivity, arg);
	                }
	            });
			}
		});
		// The tagDefs keys map to the TagsStart and TagsEnd callbacks.
		syncMgr.putEventHandler("tagDefsSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_TAGS_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_TagsStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("tagDefsSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_TAGS_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_TagsEnd(curActivity, arg);
	                }
	            });
			}
		});
		// Library items, sheets and templates each have a start/end pair that relays to a matching
		// MainActivity callback.
		syncMgr.putEventHandler("libraryItemsSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_LIBITEMS_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_LibraryItemsStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("libraryItemsSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_LIBITEMS_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_LibraryItemsEnd(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("librarySheetsSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_LIBSHEETS_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_LibrarySheetsStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("librarySheetsSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_LIBSHEETS_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_LibrarySheetsEnd(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("libraryTemplatesSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_LIBTEMPLATES_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_LibraryTemplatesStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("libraryTemplatesSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_LIBTEMPLATES_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_LibraryTemplatesEnd(curActivity, arg);
	                }
	            });
			}
		});
		// Product-license start and end relay to MainActivity like the other pairs. The onDestroy
		// list as written has no removeEventHandler call for these two names.
		syncMgr.putEventHandler("productLicenseSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PRODUCTLICENSE_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ProductLicenseStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("productLicenseSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_PRODUCTLICENSE_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_ProductLicenseEnd(curActivity, arg);
	                }
	            });
			}
		});
		// Ink-amount start and end relay to syncEventHandler_InkStart and syncEventHandler_InkEnd.
		// As with the product-license pair, the onDestroy list has no removeEventHandler call for
		// these names.
		syncMgr.putEventHandler("inkAmountSyncStart", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_INKAMOUNT_START");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_InkStart(curActivity, arg);
	                }
	            });
			}
		});
		syncMgr.putEventHandler("inkAmountSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>(){
			@Override
			public void invoke(final DmIntentServiceEventParams arg) {
				CmLog.debug("SyncEventService_INKAMOUNT_END");
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
	                    MainActivity.syncEventHandler_InkEnd(curActivity, arg);
	                }
	            });
			}
		});
	}
	
	
	/**
	 * Start requests do no work here because registration already happened in onCreate. onCreate
	 * runs once per service instance, so repeated starts of a running service do not register
	 * handlers twice.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CmLog.debug("SyncEventService_onStartCommand");
		// START_STICKY asks the system to recreate the service if its process is killed while it
		// is started. The new instance goes through onCreate and registers again, and
		// onStartCommand may then receive a null intent, which this method never reads.
		return Service.START_STICKY;
	}
	
	/**
	 * Runs after stopSelf or an outside stop request. Removal is keyed only on the event-name
	 * string, so it reaches only names spelled exactly as they were passed to putEventHandler in
	 * onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		CmLog.debug("SyncEventService_onDestroy");
		
		// イベント解除.
		final DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		// The main background-pass names are removed first, grouped in the same start/end pairs as
		// their registration.
		syncMgr.removeEventHandler("backgroundProcessesStart");
		syncMgr.removeEventHandler("backgroundProcessesEnd");
		syncMgr.removeEventHandler("notesSyncStart");
		syncMgr.removeEventHandler("notesSyncEnd");
		syncMgr.removeEventHandler("onenoteSyncStart");
		syncMgr.removeEventHandler("onenoteSyncEnd");
		syncMgr.removeEventHandler("tagDefsSyncStart");
		syncMgr.removeEventHandler("tagDefsSyncEnd");
		syncMgr.removeEventHandler("foldersSyncStart");
		syncMgr.removeEventHandler("foldersSyncEnd");
		syncMgr.removeEventHandler("libraryItemsSyncStart");
		syncMgr.removeEventHandler("libraryItemsSyncEnd");
		syncMgr.removeEventHandler("librarySheetsSyncStart");
		syncMgr.removeEventHandler("librarySheetsSyncEnd");
		syncMgr.removeEventHandler("libraryTemplatesSyncStart");
		syncMgr.removeEventHandler("libraryTemplatesSyncEnd");
		// Next come the names registered at the top of onCreate: before-start, the tagged-drive
		// trio, not-started, payment-required and the shared-drive pairs.
		syncMgr.removeEventHandler("backgroundProcessesBeforeStart");
		syncMgr.removeEventHandler("taggedDriveSyncStart");
		syncMgr.removeEventHandler("taggedDriveSyncEnd");
		syncMgr.removeEventHandler("backgroundProcessDidNotStarted");
		syncMgr.removeEventHandler("syncStopPaymentRequired");
		syncMgr.removeEventHandler("taggedDriveSyncError");
		syncMgr.removeEventHandler("sharedOneDriveSyncStart");
		syncMgr.removeEventHandler("sharedOneDriveSyncEnd");
		syncMgr.removeEventHandler("sharedDriveSyncEnd");
		syncMgr.removeEventHandler("sharedNotesSyncStart");
		syncMgr.removeEventHandler("sharedNotesSyncEnd");
		syncMgr.removeEventHandler("sharedOnenoteSyncStart");
		syncMgr.removeEventHandler("sharedOnenoteSyncEnd");
	}
	
}
