/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK's listener interface
 * (com.amazon.device.iap.PurchasingListener). The SDK is not on Maven Central; only the callbacks
 * that LbIabHelperKindle implements are declared.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);
    void onProductDataResponse(ProductDataResponse response);
    void onPurchaseResponse(PurchaseResponse response);
    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
