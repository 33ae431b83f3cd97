/*
 * Checks the licence gate: LicenseKeyInputProxyActivity.show starts a proxy activity through an
 * explicit intent, the test rebuilds that activity from the captured intent, waits for its licence
 * dialog fragment, and checks that the dialog asks for a new purchase's key while the activity
 * stays open. A local waitFor polls a condition while draining the main looper.
 */
package com.zenvitec.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import com.zenvitec.lc.ui.LicenseKeyDialog;
import com.zenvitec.noteanytime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** The licence check LicenseKeyInputProxyActivity runs: no licence on the device asks for a key and holds the start. */
@RunWith(RobolectricTestRunner.class)
public class LicenseKeyInputTest {

    /**
     * Polls up to 400 times, about 10 s of real time, running pending main-looper tasks before
     * each check, and fails naming what it waited for.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out: " + what);
    }

    @Test
    public void withoutALicenceTheCheckShowsTheKeyDialogAndHoldsTheStart() throws Exception {
        // not exported: only the app's own explicit intent starts it
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // show only starts the proxy; Robolectric records the started intent instead of launching
        // it, and the next line fetches it.
        LicenseKeyInputProxyActivity.show(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The manifest entry for the intent's component must not be exported, so only an explicit
        // intent from inside the app can start it.
        assertFalse(app.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);

        // The proxy is built from the very intent show produced, so its extras and component are
        // the ones the app would send.
        final LicenseKeyInputProxyActivity proxy = Robolectric.buildActivity(LicenseKeyInputProxyActivity.class, intent).setup().get();
        // The dialog fragment is added asynchronously under the tag "license_info", so the test
        // waits for it before reading it.
        waitFor("licence dialog", () -> proxy.getFragmentManager().findFragmentByTag("license_info") != null);
        Fragment dialog = proxy.getFragmentManager().findFragmentByTag("license_info");
        assertEquals(LicenseKeyDialog.class, dialog.getClass());
        TextView message = (TextView)((LicenseKeyDialog)dialog).getDialog().findViewById(R.id.licenseinput_message);
        // Without a licence on the device the dialog shows the purchase-new text, not another
        // key-input message.
        assertEquals(proxy.getString(R.string.dialog_msg_input_licensekey_purchase_new), message.getText().toString());

        // the check holds the start: no key, no app
        assertFalse(proxy.isFinishing());
    }
}
