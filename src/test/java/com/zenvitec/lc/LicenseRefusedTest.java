/*
 * Checks online activation against a local LicenseServer: a key the server refuses makes
 * onlineActivate return false and bumps the server's refusal counter once, and after the server is
 * stopped the same call must throw, so silence is never reported as a refusal.
 */
package com.zenvitec.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The online licence activation at the setting DevLicenseServer: refused stays refused, silence is a network error. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRefusedTest {

    @Test
    public void aRefusedKeyIsNotActivatedAndAnUnreachableServerIsANetworkError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // User defaults are initialised first, because the server URL is stored through them
        // before LicenseUtil reads it.
        NtUserDefaults.initialize(app);
        LicenseServer server = new LicenseServer();
        server.start();
        // The developer key redirects activation to the local server's base URL.
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_LICENSE_SERVER, server.baseUrl());

        LicenseUtil license = new LicenseUtil(app);
        assertFalse(license.onlineActivate(app, "MA0000000000000000000000000"));
        // Exactly one refusal counted, so the single call made exactly one activation request.
        assertEquals(1, server.refused.get());

        // With the server stopped the request cannot connect; onlineActivate must then throw
        // rather than return false.
        server.stop();
        try {
            license.onlineActivate(app, "MA0000000000000000000000000");
            fail("no reply must not pass as a refusal");
        } catch (Exception networkError) {
            // LicenseUtil.activate shows licensekey_err_network for this
        }
    }
}
