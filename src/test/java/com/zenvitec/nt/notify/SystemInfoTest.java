package com.zenvitec.nt.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.SysInfoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The system-info keys (page URLs, versions, locale lists) come from the server the
 * DevSysInfoServer setting names; an unreachable server reads as offline (3); a changed notice
 * is flagged until it has been looked at.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SysInfoServer server;
    private File keys;

    @Before
    public void startServer() throws IOException {
        keys = tmp.newFile("sysinfo.properties");
        server = new SysInfoServer(keys);
        server.start();
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_SYSINFO_SERVER, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void serve(String notice) throws IOException {
        Files.write(keys.toPath(), ("sample_note=http://127.0.0.1/sample.atdoc\nshare_EULA_version=3\n"
                + "dc_supported_locale={\"ja\":\"Japanese\"}\nnotice=" + notice + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static int update() throws InterruptedException {
        NtSysInfoManager.updateStateAsync();
        for (int i = 0; i < 400 && NtSysInfoManager.GetState() == NtSysInfoManager.STATE_PENDING; i++) {
            Thread.sleep(25);
        }
        return NtSysInfoManager.GetState();
    }

    @Test
    public void keysComeFromTheNamedServerAndAChangedNoticeIsFlaggedUntilRead() throws Exception {
        serve("http://127.0.0.1/n1");
        assertEquals(1, update());
        assertEquals("http://127.0.0.1/sample.atdoc", NtSysInfoManager.GetStringData("sample_note"));
        assertEquals("3", NtSysInfoManager.GetStringData("share_EULA_version"));
        assertEquals("Japanese", NtSysInfoManager.GetDictionaryData("dc_supported_locale").get("ja"));
        assertTrue(NtSysInfoManager.existsNotify());

        NtSysInfoManager.markNotifyRead();
        assertEquals(1, update());
        assertFalse("same notice, already read", NtSysInfoManager.existsNotify());

        serve("http://127.0.0.1/n2");
        assertEquals(1, update());
        assertTrue(NtSysInfoManager.existsNotify());
    }

    @Test
    public void unreachableServerIsOffline() throws Exception {
        server.stop();
        assertEquals(3, update());
    }
}
