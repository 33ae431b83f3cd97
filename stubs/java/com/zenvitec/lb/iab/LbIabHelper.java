/*
 * Stand-in for the store billing helper com.zenvitec.lb.iab.LbIabHelper, which talks to the
 * Google Play billing service (its AIDL interface is not in the tree either). This one answers as
 * an account that has bought nothing: setup succeeds, the inventory is empty, a purchase flow ends
 * unpaid (the payment is declined: error 6) and a consume finds nothing to consume (8). Only a test may give
 * the account a purchase, through addPurchaseForTest; nothing in the app calls it. Answers come
 * later on the main thread, as the billing service's do. The public key is kept, not checked.
 */
package com.zenvitec.lb.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LbIabHelper
{
    public static final int SETUP_UNDONE  = 0;
    public static final int SETUP_STARTED = 1;
    public static final int SETUP_DONE    = 2;

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Purchases the account owns, by SKU; empty unless a test added one. */
    static final Map<String, LbPurchaseInfo> s_owned = new LinkedHashMap<String, LbPurchaseInfo>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(LbIabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(LbIabResult result, LbInventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results);
    }

    Context mContext;
    String mSignatureBase64;
    int mSetupStatus = SETUP_UNDONE;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public LbIabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /** For tests only: the account owns this purchase from now on. */
    public static void addPurchaseForTest(LbPurchaseInfo purchase)
    {
        synchronized (s_owned) {
            s_owned.put(purchase.getSku(), purchase);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        if (mSetupStatus != SETUP_UNDONE) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mSetupStatus = SETUP_STARTED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupStatus = SETUP_DONE;
                if (listener != null) {
                    listener.onIabSetupFinished(new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public int getSetupStatus()
    {
        return mSetupStatus;
    }

    public boolean isSetupDone()
    {
        return mSetupStatus == SETUP_DONE;
    }

    public boolean subscriptionsSupported()
    {
        return false;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, List<String> moreItemSkus, List<String> moreSubsSkus)
    {
        checkSetupDone("queryInventory");
        final LbInventory inv = new LbInventory();
        synchronized (s_owned) {
            for (LbPurchaseInfo purchase : s_owned.values()) {
                inv.addPurchase(purchase);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, String itemType, int requestCode, final OnIabPurchaseFinishedListener listener)
    {
        checkSetupDone("launchPurchaseFlow");
        final boolean owned;
        synchronized (s_owned) {
            owned = s_owned.containsKey(sku);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LbIabResult result = owned
                        ? new LbIabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned: " + sku)
                        : new LbIabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment declined: " + sku);
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** No billing activity is ever started, so no activity result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void consumeAsync(final LbPurchaseInfo purchase, final OnConsumeFinishedListener listener)
    {
        checkSetupDone("consume");
        final LbIabResult result = consume(purchase);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void consumeAsync(final List<LbPurchaseInfo> purchases, final OnConsumeMultiFinishedListener listener)
    {
        checkSetupDone("consume");
        final List<LbIabResult> results = new ArrayList<LbIabResult>();
        for (LbPurchaseInfo purchase : purchases) {
            results.add(consume(purchase));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeMultiFinished(purchases, results);
                }
            }
        });
    }

    LbIabResult consume(LbPurchaseInfo purchase)
    {
        synchronized (s_owned) {
            if (purchase != null && s_owned.remove(purchase.getSku()) != null) {
                return new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }
        }
        return new LbIabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
    }

    /** Purchase flows end at once here, so none is ever left half done. */
    public boolean hasIncompletePurchases()
    {
        return false;
    }

    public void clearIncompletePurchases()
    {
        // no purchase flow is ever left half done (see hasIncompletePurchases)
    }

    public void dispose()
    {
        mSetupStatus = SETUP_UNDONE;
        mContext = null;
    }

    void checkSetupDone(String operation)
    {
        if (!isSetupDone()) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public static String getResponseDesc(int code)
    {
        switch (code) {
        case 0: return "0:OK";
        case 1: return "1:User Canceled";
        case 3: return "3:Billing Unavailable";
        case 4: return "4:Item unavailable";
        case 5: return "5:Developer Error";
        case 6: return "6:Error";
        case 7: return "7:Item Already Owned";
        case 8: return "8:Item not owned";
        case -1005: return "-1005:User cancelled";
        case -1009: return "-1009:Subscriptions not available";
        default: return code + ":Unknown";
        }
    }
}
