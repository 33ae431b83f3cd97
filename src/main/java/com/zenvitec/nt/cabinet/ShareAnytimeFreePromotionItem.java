/*
 * Promotes another product on the very first new document and then at 8, 18, 28 and so on, until
 * the NoMoreShareAnytimeFreePromotion flag is set.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.AnotherProductPromotionDialog;

public class ShareAnytimeFreePromotionItem extends PromotionItem {
    private static String URL_GET_SHAREANYTIME_FREE = "http://share-app.example/?app=SF";

    @Override
    public int newDocumentCount() { return 8; }

    @Override
    public int intervalDocumentCount() { return 10; }

    @Override
    public int shouldPerformPromotionOnCurrentCount(int currentCount, int lastCount) {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        int firstTerm = 1;
        if (userDefaults.getBoolValue("NoMoreShareAnytimeFreePromotion", false)) return -1;
        // An extra one-off milestone: last 0 and current 1 return 1 before the base schedule,
        // which starts at 8, is consulted.
        if (lastCount<firstTerm && firstTerm<=currentCount) return firstTerm;

        return super.shouldPerformPromotionOnCurrentCount(currentCount, lastCount);
    }

    @Override
    public boolean performPromotion(double width, Activity activity) {
        String url = null;
        if(NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE)url = NtSysInfoManager.GetStringData("promo_safree");
        // When offline or with no promo_safree entry, this returns false so the manager tries the
        // next target.
        if (url==null) return false;

        FragmentManager fm = activity.getFragmentManager();
        AnotherProductPromotionDialog mypane = new AnotherProductPromotionDialog();
        // The flag key given here is the same one checked above.
        mypane.setUrl(url, URL_GET_SHAREANYTIME_FREE, "NoMoreShareAnytimeFreePromotion");
        mypane.show(fm, "PromotionDialog");
        return true;
    }
}
