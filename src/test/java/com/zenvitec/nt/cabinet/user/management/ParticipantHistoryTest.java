/*
 * Tests the participants' address history kept in user defaults, and the mail address check.
 * Entries are added, then the defaults are terminated and initialized again to simulate a restart.
 * Reading back must give the groups newest first, each as a map of group title and address list.
 * Clearing must empty the history. The address check is tested with valid, incomplete, non-address
 * and null input.
 */
package com.zenvitec.nt.cabinet.user.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvitec.nt.NtUserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The participants' address history (kept across a restart of the settings) and the mail address check. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantHistoryTest {

    @Test
    public void historyIsKeptNewestFirstAndCleared() {
        Context ctx = RuntimeEnvironment.getApplication();
        NtUserDefaults.terminate(ctx);   // drop an instance an earlier test left on its own application
        NtUserDefaults.initialize(ctx);
        UserManagement.addUserManagementHistory("Meeting", new ArrayList<String>(Arrays.asList("a@example.com", "b@example.com")));
        // An empty group title is allowed and comes back as an empty string.
        UserManagement.addUserManagementHistory("", new ArrayList<String>(Arrays.asList("c@example.com")));

        NtUserDefaults.terminate(ctx);   // as on the next start
        NtUserDefaults.initialize(ctx);
        // Each entry is a map with keys for the group title and the address list.
        List<Object> history = UserManagement.getUserManagementHistory();
        assertEquals(2, history.size());
        // Index 0 holds the entry added last.
        Map<?, ?> newest = (Map<?, ?>) history.get(0);
        Map<?, ?> oldest = (Map<?, ?>) history.get(1);
        assertEquals("", newest.get("usermgr_grouptitle"));
        assertEquals(Arrays.asList("c@example.com"), newest.get("usermgr_addresslist"));
        assertEquals("Meeting", oldest.get("usermgr_grouptitle"));
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), oldest.get("usermgr_addresslist"));

        // Clears every entry at once, leaving an empty list rather than null.
        UserManagement.allRemoveUserManagementHistory();
        assertTrue(UserManagement.getUserManagementHistory().isEmpty());
        // Terminated again so the next test does not find this application's instance.
        NtUserDefaults.terminate(ctx);
    }

    @Test
    public void mailAddressCheck() {
        assertTrue(UserManagement.isMailaddress("taro.yamada+note@example.co.jp"));
        // A local part with no domain is rejected.
        assertFalse(UserManagement.isMailaddress("taro.yamada@"));
        assertFalse(UserManagement.isMailaddress("no address"));
        // Null is answered false rather than throwing.
        assertFalse(UserManagement.isMailaddress(null));
    }
}
