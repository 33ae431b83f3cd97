/*
 * Checks the cloud service for drive invitations on a single background thread. It acts only for
 * users whose userType is 4 and at most once per five minutes after a successful check. doCheck
 * queues a Task when none is waiting. The Task calls the drive-entry API, records the time of a
 * response with errorCode 0, and, when an invitation is reported, fetches the invited drive list
 * and posts to the UI thread. Errors are logged, not thrown.
 */
package com.zenvitec.sd;

import android.app.Activity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 招待ドライブチェック
 */
public final class SdDriveInvitationChecker {
    //インターバル
    private static final long INVITATION_CHECK_MIN_INTERVAL = 5 * 60 * 1000L;

    /**
     * Created eagerly when the class loads, so every caller shares one executor and one last-check
     * time.
     */
    private static SdDriveInvitationChecker s_instance = new SdDriveInvitationChecker();
    /**
     * One thread with an unbounded queue, so tasks run one at a time in submission order.
     */
    private ThreadPoolExecutor m_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    //最終チェック時刻
    private long m_lastInvitaionCheck = 0;

    private SdDriveInvitationChecker() {
    }

    /**
     * インスタンス取得
     */
    public static SdDriveInvitationChecker getInstance() {
        return s_instance;
    }

    /**
     * チェック検証
     */
    public Future<?> doCheck() {
        Future<?> future = null;
        try {
            CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = settings.getUserInfo();
            // Null user info, or any userType other than 4, skips the check, and the method
            // returns null.
            if ((userInfo != null) && (userInfo.userType == 4)) {
                // The interval is 5 * 60 * 1000 = 300000 ms. A value of 0 means no successful
                // check yet, so the first call always passes.
                if ((m_lastInvitaionCheck == 0) || ((System.currentTimeMillis() - m_lastInvitaionCheck) >= INVITATION_CHECK_MIN_INTERVAL)) {
                    // Only waiting tasks are counted, so a task that is already running does not
                    // stop one more from being queued, and at most one waits behind it.
                    if (m_executor.getQueue().size() <= 0) {
                        future = m_executor.submit(new Task());
                    }
                }
            }
        } catch (Exception ex) {
            CmLog.error("[SdDriveInvitationChecker] :: ERROR doCheck:%s", ex.getMessage());
        }
        return future;
    }

    /**
     * タスククリア
     */
    public void clearTask() {
        // Removes only queued tasks. A task that is already running finishes.
        m_executor.getQueue().clear();
    }

    //タスク
    private class Task implements Runnable {
        @Override
        public void run() {
            try {
                //API実行
                CsGetDriveEntryParam param = new CsGetDriveEntryParam();
                CsGetDriveEntryResponse responce = CsCloudService.executeGetDriveEntryWithParam(param);
                if ((responce != null) && (responce.errorCode == 0)) {
                    // Set only when errorCode is 0, so after a failure the next doCheck may retry
                    // at once.
                    m_lastInvitaionCheck = System.currentTimeMillis();
                    if (responce.isInvited) {
                        final SdDriveManager dmgr = SdDriveManager.getInstance();
                        // Fetched on the worker thread so the posted UI runnable does no request
                        // itself.
                        final List<Map<String, Object>> list = dmgr.invitedDriveListUsingRequest();
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                //キャビネット表示中なら招待ありを通知
                                Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
                                // On any other screen the fetched list is dropped and no signal is
                                // given.
                                if (activity instanceof CabinetActivityInterface) {
                                    if (list != null) {
                                        dmgr.setInvitedDriveList(list);
                                    }
                                    MainActivity.handleHasInvitation(activity);
                                }
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                CmLog.error("[SdDriveInvitationChecker] :: ERROR run:%s", ex.getMessage());
            }
        }
    }
}
