package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.nt.NtUserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app counts as bought, and where it finds the store. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseStateTest {

    private NtUserDefaults defaults;

    @Before
    public void init() {
        defaults = NtUserDefaults.getInstance();
        for (String key : defaults.getStorage().getAll().keySet()) defaults.removeValue(key);
    }

    @Test
    public void onlyPurchasedOrSyncedProductsCount() {
        String pen = LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX;
        String monthly = LbInAppPurchaseConstants.PRODUCTID_SUBSCRIPTION_ITEMALL;
        assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(pen));
        assertFalse(LbInAppPurchaseUtils.isContentsUnlimited());

        defaults.setValue("SyncPurchaseProduct:" + pen, true);
        assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(pen));
        assertFalse("synced, not bought here", LbInAppPurchaseUtils.isPurchaseProductActually(pen));

        LbInAppPurchaseUtils.purchasedProduct(monthly);
        LbInAppPurchaseUtils.savePurchaseDate(monthly, 0L);
        assertTrue(LbInAppPurchaseUtils.isPurchaseProductActually(monthly));
        assertTrue(LbInAppPurchaseUtils.isContentsUnlimited());
        assertEquals("1970-01-01T00:00:00.000Z", defaults.getStringValue("SubsPurchaseDate:" + monthly));

        // share extension for the months left: this month, then 1 to 12 months
        assertEquals(LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH, LbInAppPurchaseUtils.canPurchaseShareExtentionTermProductId(0));
        assertEquals(LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH, LbInAppPurchaseUtils.canPurchaseShareExtentionTermProductId(12));
        assertNull(LbInAppPurchaseUtils.canPurchaseShareExtentionTermProductId(13));
    }

    @Test
    public void storeUrlsFollowTheStoreServerSetting() {
        assertEquals("https://server.example/store/GetAllPages", LbInAppPurchaseUtils.storeURL("/GetAllPages"));
        defaults.setValue("DevDigitalCabinetServer", "http://127.0.0.1:8081/");
        assertEquals("empty means the DC server's", "http://127.0.0.1:8081/store/PostReceipt", LbInAppPurchaseUtils.storeURL("/PostReceipt"));
        defaults.setValue("DevStoreServer", "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/store/Login?id=guest&pass=", LbInAppPurchaseUtils.loginURL());
        assertEquals("http://127.0.0.1:8080/mmjeditor2/Purchase", LbInAppPurchaseUtils.purchaseURL("/Purchase"));
    }
}
