package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipInputStream;

/** The store's page list, a page's products and a product zip, fetched through LbDownloadUtil at DevStoreServer. */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StoreServer store;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void stop() {
        store.stop();
        worker.shutdownNow();
    }

    /** LbDownloadUtil blocks its caller until the main thread has run its task: call it from a worker, as the app does. */
    private Map<String, Object> onWorker(Callable<Map<String, Object>> call) throws Exception {
        Future<Map<String, Object>> result = worker.submit(call);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    @Test
    public void pageListProductsAndAProductZipComeFromTheStoreFolder() throws Exception {
        File product = new File(tmp.getRoot(), "store/5/templates/pack1");
        product.mkdirs();
        Files.write(new File(product, "note1.xml").toPath(), "<note/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(product, "product.properties").toPath(), "title=Pack one\n".getBytes(StandardCharsets.UTF_8));
        store = new StoreServer(new File(tmp.getRoot(), "store"));
        store.start();
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_STORE_SERVER, store.baseUrl());

        assertFalse((Boolean)onWorker(() -> LbDownloadUtil.login()).get("error"));

        Map<String, Object> pages = onWorker(() -> LbDownloadUtil.downloadWithProgressDialog(
                LbInAppPurchaseUtils.storeURL(LbConstants.SERVLET_GETALLPAGES) + String.format(LbConstants.PARAM_GETALLPAGES, 5), null, null));
        JSONObject page = new JSONObject(new String((byte[])pages.get("contents"), StandardCharsets.UTF_8)).getJSONArray("pages").getJSONObject(0);
        assertEquals("templates", page.getString("pageID"));

        Map<String, Object> products = onWorker(() -> LbDownloadUtil.downloadWithProgressDialog(page.getString("pageURL"), null, null));
        JSONObject pack = new JSONObject(new String((byte[])products.get("contents"), StandardCharsets.UTF_8)).getJSONArray("products").getJSONObject(0);
        assertEquals("Pack one", pack.getString("p_title"));

        File zip = tmp.newFile("pack1.zip");
        Map<String, Object> download = onWorker(() -> LbDownloadUtil.downloadWithProgressDialog(pack.getString("p_URL"), zip, null));
        assertFalse((Boolean)download.get("error"));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertEquals("note1.xml", in.getNextEntry().getName());
            assertTrue(in.getNextEntry() == null); // product.properties stays on the server
        }

        // a product the store does not have fails instead of leaving a file that looks downloaded
        File missing = tmp.newFile("none.zip");
        assertTrue((Boolean)onWorker(() -> LbDownloadUtil.downloadWithProgressDialog(store.baseUrl() + "store/Product/5/templates/none.zip", missing, null)).get("error"));
    }
}
