/*
 * Checks that restore works with no store server traffic. A local HttpServer counts every request
 * and answers each with 500, and the DevStoreServer setting points at it. A purchase is added to
 * LbIabHelper, restoreProductsAsync is started, and the main looper is drained so its callback
 * collects the restored purchases. The restored product must be marked bought, another add-on must
 * not be, and the request count must still be zero.
 */
package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenvitec.lb.iab.LbIabHelper;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Restoring asks the billing helper for the account's purchases and marks those products bought,
 * without a request to the store server. (A purchase answering unpaid goes through the screens:
 * AddonStoreTest, TrialModeTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private HttpServer store;
    /**
     * Atomic, because the server's handler runs on its own thread while the test reads the count.
     */
    private final AtomicInteger storeRequests = new AtomicInteger();

    @Before
    public void init() throws Exception {
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/", exchange -> {
            storeRequests.incrementAndGet();
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        store.start();
        NtUserDefaults.getInstance().setValue("DevStoreServer", "http://127.0.0.1:" + store.getAddress().getPort() + "/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiCurrentActivityManager.getInstance().registerActivity(activity);
    }

    @After
    public void stop() {
        store.stop(0);
    }

    @Test
    public void restoreMarksTheAccountsPurchasedProducts() throws Exception {
        String productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
        // The purchase JSON has purchaseState 0 and the add-on's productId, which is read back
        // through getSku.
        LbIabHelper.addPurchaseForTest(new LbPurchaseInfo(
                "{\"orderId\":\"1\",\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0}", "signature"));
        final List<LbPurchaseInfo> restored = new ArrayList<LbPurchaseInfo>();
        LbInAppPurchaseManager.getInstance().restoreProductsAsync(new LbInAppPurchaseManager.OnRestoredListener() {
            public void onRestoreFailed() { }
            public void onRestoreFinished(List<LbPurchaseInfo> purchases, boolean noConsumablePurchases) {
                restored.addAll(purchases);
            }
        }, false);
        // Idling the main looper runs the posted restore work, so restored is filled before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(productId, restored.get(0).getSku());
        assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(productId));
        // Only the restored add-on counts as bought; another add-on of the same kind stays
        // unpurchased.
        assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE));
        assertEquals(0, storeRequests.get());
    }
}
