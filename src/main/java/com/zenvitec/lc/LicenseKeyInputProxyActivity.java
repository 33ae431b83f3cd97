/*
 * An activity with no layout that runs LicenseChecker.checkLicense with UI from a background
 * AsyncTask, then starts StartupActivity and finishes itself. The call comes from a worker thread,
 * so checkLicense blocks until its own check task ends, and StartupActivity opens only after the
 * check. The activity is registered with UiCurrentActivityManager while in the foreground. The
 * back key is swallowed so the user cannot leave mid-check.
 */
package com.zenvitec.lc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;

public class LicenseKeyInputProxyActivity extends Activity {
    public static void show(Activity act) {
        Intent intent = new Intent(act, LicenseKeyInputProxyActivity.class);
        // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        act.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and again in onResume, and unregistered in onPause, so the manager sees
        // this activity only while it is in the foreground.
        UiCurrentActivityManager.getInstance().registerActivity(this);

        final Activity activity = this;

        // Runs on the serial executor; the check itself must use another executor, which
        // LicenseChecker does.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LicenseChecker.checkLicense(activity,true);
                Intent intent = new Intent(activity, StartupActivity.class);
                startActivity(intent);
                finish();
                return null;
            }
        }.execute();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UiCurrentActivityManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismisses dialogs only when the activity is really closing, not on a temporary pause.
        if( isFinishing() ){
            // この画面が終了する場合、すべてのダイアログを閉じる。
            UiDialog.dismissAllDialogs();
        }

        UiCurrentActivityManager.getInstance().unregisterActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super means the default back handling never sees this
        // key, so back cannot close the screen.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
