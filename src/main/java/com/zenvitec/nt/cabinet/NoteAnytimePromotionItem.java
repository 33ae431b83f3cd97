/*
 * Promotes another product at 13, 23, 33 and so on, until the NoMoreNoteAnytimeFreePromotion flag
 * is set.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.AnotherProductPromotionDialog;

public class NoteAnytimePromotionItem extends PromotionItem {
    private static String URL_GET_NOTEANYTIME = "http://notes-app.example/?app=NP";

    @Override
    public int newDocumentCount() { return 13; }

    @Override
    public int intervalDocumentCount() { return 10; }

    @Override
    public int shouldPerformPromotionOnCurrentCount(int currentCount, int lastCount) {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // This is checked before the schedule, so once the flag is set no further prompts are
        // made.
        if (userDefaults.getBoolValue("NoMoreNoteAnytimeFreePromotion", false)) return -1;

        return super.shouldPerformPromotionOnCurrentCount(currentCount, lastCount);
    }

    @Override
    public boolean performPromotion(double width, Activity activity) {
        String url = null;
        if(NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE)url = NtSysInfoManager.GetStringData("promo_na");
        // When offline or with no promo_na entry, this returns false so the manager moves on.
        if (url==null) return false;

        FragmentManager fm = activity.getFragmentManager();
        AnotherProductPromotionDialog mypane = new AnotherProductPromotionDialog();
        // Passes the fetched link, the fixed download link and the flag key that the check above
        // reads.
        mypane.setUrl(url, URL_GET_NOTEANYTIME, "NoMoreNoteAnytimeFreePromotion");
        mypane.show(fm, "PromotionDialog");
        return true;
    }
}
