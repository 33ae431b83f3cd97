/*
 * Base for sync services that run an SdSyncProcess one step at a time inside the framework's
 * service lifecycle. processOne gets a process from the subclass factory and runs its setup. It
 * then loops over steps while work remains and the run manager says the service is still active,
 * stops early on a fatal step result, and always runs teardown. Events and messages from the
 * process come back through this service as broadcasts and system notifications.
 */
package com.zenvitec.sd.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmIntentServiceRunManager;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.noteanytime.R;

import java.io.Serializable;
import java.util.HashMap;

public abstract class SdSyncIntentService extends DmDigitalCabinetSyncIntentService {
    public abstract String getName();
    public abstract void setName(String name);

    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
        return null;
    }

    @Override
    public StatusCode beforeProcess() {
        // 特別な処理はなし
        return DmIntentService.StatusCode.Success;
    }


    protected abstract SdSyncProcess createSyncProcess();

    @Override
    public StatusCode processOne() {
        DmIntentServiceRunManager runMg = DmIntentServiceRunManager.getInstance();
        // A new process is built on every call, so no step state carries over from one call to the
        // next.
        SdSyncProcess syncProcess = createSyncProcess();
        // Setup runs outside the try block, so if it throws, afterProcesses is not called.
        syncProcess.beforeProcesses();
        try {

            // 1つずつ実処理を行う
            while(syncProcess.hasMoreNext() && runMg.inService()) {
                int rtn = syncProcess.processOne();
                // PROCESS_SUCCESS and PROCESS_FAIL_SKIP_TO_NEXT both let the loop continue.
                if(rtn == SdSyncProcess.PROCESS_FATAL_ERROR) {
                    // 実処理でエラーが発生した場合、同期処理をストップさせる
                    break;
                }
            }
        }
        finally {
                // Teardown runs after normal completion, after a fatal break, after a stop, and
                // when a step throws.
                syncProcess.afterProcesses();

        }
        // 異常があっても、全体の処理自体が停止しないようにする必要あり。常にSuccessを返す
        return DmIntentService.StatusCode.Success;
    }

    @Override
    public StatusCode afterProcess() {
        // 特別な処理はなし
        return DmIntentService.StatusCode.Success;
    }

    public void fireEvent(String eventName, String extJsonStr) {
        // Uses the broadcast overload that takes no extra parameter map.
        sendBroadcast(eventName, extJsonStr);
    }

    public void fireEvent( String eventStr, String extParam, HashMap<String, Serializable> exParams ) {
        sendBroadcast(eventStr, extParam, exParams);
    }

    public void notifyMessage(String message) {
        NotificationManager nm = (NotificationManager)CmUtils.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();
        // Wraps an empty intent with request code 0 and no flags, so the notification's content
        // action has no target set.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
        Notification n = new Notification.Builder(getBaseContext())
        .setSmallIcon(R.drawable.ic_launcher)
        .setTicker(message)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(CmUtils.loadString(R.string.app_name))
        .setContentText(message)
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .getNotification();
        // The tag holds the current time in milliseconds and the id is 0. Each call therefore
        // posts a separate notification rather than replacing the last one, unless two calls fall
        // in the same millisecond.
        nm.notify("sdnm_" + System.currentTimeMillis(), 0, n);
    }
}
