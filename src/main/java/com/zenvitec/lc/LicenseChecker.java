/*
 * Decides whether a license check is needed, runs it on a background AsyncTask and reports the
 * result with a key-entry dialog or a toast. A recent cached online result lets checkLicense skip
 * the network entirely. At most one task exists at a time in the static mLicenceCheckTask. A
 * caller that is not on the UI thread blocks on mLicesneCheckUserThreadLock until onPostExecute
 * notifies it. While checking, a network failure with UI enabled shows an alert and parks the
 * worker thread on the task object's monitor. The dialog button releases it through
 * stopLicenseChechkTask, and the check is then retried.
 */
package com.zenvitec.lc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvitec.lc.ui.LicenseInfoDialog;
import com.zenvitec.lc.ui.LicenseKeyDialog;
import com.zenvitec.noteanytime.R;

import java.util.Calendar;
import java.util.Date;

public class LicenseChecker {

    /**
     * Gates every log() call; when false, nothing is written to the system log.
     */
    private static boolean LOG_DEBUG = false;
    /**
     * When false, checkLicense only logs its start and end and never runs a check.
     */
    public static boolean ENABLE_LICENSE_CODE = true;
    /**
     * Non-null from executeOnExecutor until onPostExecute. A second checkLicense call during that
     * time returns at once.
     */
    private static AsyncTask<Void, Void, Void> mLicenceCheckTask = null;
    protected static LicenseUtil.ExpirationStatus mLastStatus = LicenseUtil.ExpirationStatus.Error;
    /**
     * @return
     * true: UIスレッドの場合
     * false: UIスレッド以外からの呼び出しの場合。
     */
    public static boolean isMainThread() {
        // A thread that never prepared a Looper gets null here, so it counts as a non-UI thread.
        if(Looper.myLooper() == Looper.getMainLooper()) return true;
        return false;
    }
	public interface LicenseCheckCallback {
		public void onProcess();
    }

    /**
     * Created only by a non-UI caller of checkLicense and notified and cleared in onPostExecute.
     */
    private static Object mLicesneCheckUserThreadLock = null;
    /**
     * With isStop true, the calling thread blocks on the task object's monitor until another call
     * passes false and notifies it. Any InterruptedException is swallowed. When no task is
     * running, both forms do nothing.
     */
    public static void stopLicenseChechkTask(boolean isStop) {
        if( mLicenceCheckTask==null ) {
            return;
        }
        try {
            synchronized(mLicenceCheckTask) {
                if( isStop )
                    mLicenceCheckTask.wait();
                else
                    mLicenceCheckTask.notify();
                }
        } catch(Exception e) {

        }

    }
	public static boolean isLicenseCacheValid(final Activity activity){
		return true;
	}
    protected static void checkLicense(final Context context,final boolean showUI) {
        log("checkLicense: <start>");
        if( mLicenceCheckTask!=null) {
            log("checkLicense: <aborted> mLicenseCheckTask != null");
            return;
        }

        if( ENABLE_LICENSE_CODE ) {
            boolean isNeedCheck = true;
            final LicenseUtil license = new LicenseUtil(context);
            // Skip rule: the last valid online check must be in the current calendar month, and if
            // the cache is expiring it must also be on the current day. Example: last check 10
            // March and today 25 March gives no check when not expiring and a check when expiring;
            // on 1 April a check always runs.
            if(license.isOnlineLicenseCacheValid(context) == true) {
                Date last = license.getLastCheckedDateOfValidOnlineLicense(context);
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());

                Calendar lastcal = Calendar.getInstance();
                lastcal.setTime(last);
                boolean isExpired = license.isOnlineLicenseCacheExpiring(context);
                if( now.get(Calendar.YEAR) == lastcal.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == lastcal.get(Calendar.MONTH) ){
                    if( isExpired ) {
                        if( now.get(Calendar.DATE) == lastcal.get(Calendar.DATE) )isNeedCheck=false;
                    }
                    else {
                        isNeedCheck=false;
                    }
                }
            }

            if( isNeedCheck ){


                // The task's only job is checkLicenseTask. onPostExecute runs on the UI thread and
                // is the only place that clears the shared static fields.
                mLicenceCheckTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        log("checkLicenseTask: <start>");
                        checkLicenseTask(context, license, showUI);
                        log("checkLicenseTask: <end>");
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Wakes the non-UI caller that is waiting below, then resets both fields
                        // so a later checkLicense can start a new task.
                        if( mLicesneCheckUserThreadLock!=null ) {
                            synchronized(mLicesneCheckUserThreadLock ) {
                                mLicesneCheckUserThreadLock.notify();
                            }
                        }
                        mLicesneCheckUserThreadLock = null;
                        mLicenceCheckTask = null;
                    }
                };
                // The thread-pool executor matters: LicenseKeyInputProxyActivity calls
                // checkLicense from an AsyncTask on the serial executor. A second serial task
                // would queue behind that blocked caller and never run.
                mLicenceCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                //
                // UIスレッド以外から呼ばれている場合はチェック完了まで待つ。
                //
                if( !isMainThread() ) {
                    try {
                        mLicesneCheckUserThreadLock = new Object();
                        synchronized(mLicesneCheckUserThreadLock) {
                            mLicesneCheckUserThreadLock.wait();
                        }
                    } catch(Exception e) {
                    }
                }
            }
        }

        log("checkLicense: <end>");
    }
    public static void checkLicenseTask(Context context, LicenseUtil license, boolean showUI) {
        LicenseUtil.ExpirationStatus status = LicenseUtil.ExpirationStatus.Error;
        // The loop ends only on a non-Error status or, without UI, on the first exception. An
        // Error status returned without an exception is retried at once.
        while(status == LicenseUtil.ExpirationStatus.Error) {
            try {
                status = license.checkExpirationDate(context);
            } catch (Exception e) {
                // With UI, showAlertDialog blocks this worker until the dialog button is pressed,
                // and then the loop tries the network again.
                if( showUI ) showAlertDialog(context, R.string.licensekey_err_network);
                else return;
            }
        }
        log("checkLicenseTask: status = " + status);

        // Keys can be entered only through the dialog, and only when showUI is set; otherwise the
        // status message is shown as a single toast.
        if( license.canActivate(context) ) {
            //
            // ライセンスキーを入力してもらうダイアログを出す
            //
            if( showUI )LicenseKeyDialog.showLicenseInputDialog(context, license, status);
        }
        else {
            String[] msg = LicenseInfoDialog.getMessage(license, status);
            if( msg!=null ) {
                // The message array needs at least three entries; they are joined one per line.
                String strToast = msg[0] + "\n" + msg[1] + "\n" + msg[2];
                LicenseUtil.showToast(context, strToast);
            }
        }
    }
	/**
	 * Must be called from the check task's worker thread, because the final
	 * stopLicenseChechkTask(true) blocks the caller until the button's handler releases it.
	 */
	private static void showAlertDialog(Context context, int resId) {
		String title = context.getString(R.string.lisence_title_license_info);
		String msg = context.getString(resId);
		LicenseUtil.showAlertDialog(context, title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
                // The Handler binds to the thread that delivers the click, and the release runs
                // 100 ms after the click handler returns.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLicenseChechkTask(false);
                    }
                }, 100);
			}
		});
        stopLicenseChechkTask(true);
	}

	// 以下は debug 用
	private static void log(String msg) {
		// All output uses the tag "mmjlicense" at info level.
		if(LOG_DEBUG) Log.i("mmjlicense",msg);
	}
}
