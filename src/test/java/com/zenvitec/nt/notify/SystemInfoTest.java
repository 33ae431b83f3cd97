package com.zenvitec.nt.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The system-info keys (page URLs, versions, locale lists) come from the server the
 * DevSysInfoServer setting names; an unreachable server reads as offline (3); a changed notice
 * is flagged until it has been looked at.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    private static final class App implements ICmApplication, ICmAppLowMemory {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
    }

    private HttpServer server;
    private volatile String body;

    @Before
    public void startServer() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        App app = new App();
        CmUtils.initialize(app, ctx);
        NtUserDefaults.initialize(ctx);
        CmTaskManager.initialize(null, app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sysinfo.json", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(b); }
            }
        });
        server.start();
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_SYSINFO_SERVER,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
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
        body = "{\"sample_note\":\"http://127.0.0.1/sample.atdoc\",\"share_EULA_version\":\"3\","
                + "\"dc_supported_locale\":{\"ja\":\"Japanese\"},\"notice\":\"http://127.0.0.1/n1\"}";
        assertEquals(1, update());
        assertEquals("http://127.0.0.1/sample.atdoc", NtSysInfoManager.GetStringData("sample_note"));
        assertEquals("3", NtSysInfoManager.GetStringData("share_EULA_version"));
        assertEquals("Japanese", NtSysInfoManager.GetDictionaryData("dc_supported_locale").get("ja"));
        assertTrue(NtSysInfoManager.existsNotify());

        NtSysInfoManager.markNotifyRead();
        assertEquals(1, update());
        assertFalse("same notice, already read", NtSysInfoManager.existsNotify());

        body = body.replace("/n1", "/n2");
        assertEquals(1, update());
        assertTrue(NtSysInfoManager.existsNotify());
    }

    @Test
    public void unreachableServerIsOffline() throws Exception {
        server.stop(0);
        assertEquals(3, update());
    }
}
