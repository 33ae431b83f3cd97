/*
 * Shows the social media dialog once, when the count first reaches 3.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.ui.dialog.SNSPromotionDialog;

public class SNSPromotionItem extends PromotionItem {
    @Override
    public int newDocumentCount() { return 3; }

    @Override
    public boolean performPromotion(double width, Activity activity) {
        // 日本語ロケールでは表示しない
        if (NtLocaleUtils.getCurrentLocale() == NtLocale.ja)return false;

        FragmentManager fm; 
        fm = activity.getFragmentManager();
        SNSPromotionDialog mypane = new SNSPromotionDialog();
        mypane.show(fm, "PromotionDialog");
        return true;
    }

}
