/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK's entry point
 * (com.amazon.device.iap.PurchasingService), which is not on Maven Central and talks to the
 * Appstore app. This one answers as an account that has bought nothing: the user data request
 * succeeds, the purchase updates hold no receipt, the catalogue holds no product (every asked SKU
 * is unavailable) and a purchase ends as FAILED, which the app reads as cancelled. It issues no
 * receipt, so a fulfilment has nothing to fulfil. Like the SDK, it answers later on the main
 * thread, through the listener given to registerListener.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    /** The one local user this stand-in knows. */
    private static final UserData s_user = new UserData("local-user");
    private static PurchasingListener s_listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        s_listener = listener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                s_listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, s_user));
            }
        });
        return requestId;
    }

    /**
     * The reset flag is ignored here; in the SDK true asks for the whole purchase history, false
     * only for changes since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                s_listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, s_user, new ArrayList<Receipt>(), false));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Set<String> unavailable = new HashSet<String>(skus);
        deliver(new Runnable() {
            @Override
            public void run() {
                s_listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>(), unavailable));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                s_listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, s_user, null));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Only logs here; in the SDK this call reports to the Appstore whether the receipt's item
        // was delivered.
        Log.d(TAG, "notifyFulfillment " + result + ": no receipt " + receiptId + " was issued, nothing to fulfil");
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
