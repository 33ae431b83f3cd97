/*
 * Checks the current drive for updates on a background thread and then starts the matching
 * automatic sync. Callers use the singleton's doCheck, which debounces requests: each call cancels
 * the pending check and schedules a new one three seconds later on one shared single-thread
 * scheduler. A burst of calls therefore leads to a single check for the last drive id given.
 */
package com.zenvitec.sd;

import android.app.Activity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * カレントドライブのアップデートをチェックするクラス。
 */
public final class SdDriveUpdateChecker {

	private static SdDriveUpdateChecker s_instance = new SdDriveUpdateChecker();
	
	private ScheduledExecutorService m_service = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> m_future = null;
	
	public static SdDriveUpdateChecker getInstance() {
		return s_instance;
	}
	
	private SdDriveUpdateChecker() {
	}
	
	private class Task implements Runnable {
		private String m_driveId = null;
		Task(String driveId) {
			m_driveId = driveId;
		}
		@Override
		public void run() {
			try {
				boolean isUpdate = false;
				// A null drive id skips the update check, so the task falls through to the
				// change-only sync below.
				if (m_driveId != null) {
					SdDriveDocumentManager ddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(m_driveId);
					if (ddmgr != null) {
						isUpdate = ddmgr.checkUpdate();
					}
						
				}
				// 変更がなかった場合も変更分の自動同期を開始する
				DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
				// Sync and the invitation check run only while some activity is current and no
				// sync is already processing; otherwise the task ends without doing anything.
				if (activity != null && !syncMgr.isProcessing()) {
					if (isUpdate) {
						if (syncMgr.canSync()) {
							syncMgr.startSharedDriveAutoSync(activity, m_driveId);
						}
					} else {
						if (syncMgr.canSync()) {
							syncMgr.startAutoSyncForChanges(activity);
						}
					}
					SdDriveInvitationChecker.getInstance().doCheck();
				}
			} catch(Exception ex) {
				CmLog.error("[SdDriveUpdateChecker] :: ERROR run:%s", ex.getMessage());
			}
		}
	}
	
	public synchronized ScheduledFuture<?> doCheck(String driveId) {
		ScheduledFuture<?> future = null;
		try {
			if(m_future != null) {
				// Passing false lets a check that has already started run to the end; only a check
				// that is still waiting is dropped.
				m_future.cancel(false);
			}
			m_future = m_service.schedule(new Task(driveId), 3, TimeUnit.SECONDS);
			future = m_future;
		} catch(Exception ex) {
			CmLog.error("[SdDriveUpdateChecker] :: ERROR doCheck:%s", ex.getMessage());
		}
		return future;
	}

}
