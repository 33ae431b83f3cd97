/*
 * Shows the customer rating dialog once, when the new-document counter first reaches 15, because
 * the base schedule repeats only when an interval is set.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.ui.dialog.CustomerRatingPromotionDialog;

public class CustomerRatingPromotionItem extends PromotionItem {
    @Override
    public int newDocumentCount() { return 15; }

    @Override
    public boolean performPromotion(double width, Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        CustomerRatingPromotionDialog mypane = new CustomerRatingPromotionDialog();
        // The tag PromotionDialog lets the manager see that this dialog is already open.
        mypane.show(fm, "PromotionDialog");
        return true;
    }
}
