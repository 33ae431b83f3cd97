/*
 * Promotes another product at 50, 60, 70 and so on. It does so only for users whose stored
 * userType is 4 and who have not set the NoMoreGoldservicePromotion flag. The dialog needs a link
 * fetched from the system info manager, so nothing is shown offline.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.AnotherProductPromotionDialog;

public class GoldservicePromotionItem extends PromotionItem {

    static public String Tag_NotifyAddonStore = "NotifyAddonStore";

    @Override
    public int newDocumentCount() { return 50; }

    @Override
    public int intervalDocumentCount() { return 10; }

    @Override
    public int shouldPerformPromotionOnCurrentCount(int currentCount, int lastCount) {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // The same key is passed to the dialog in setUrl below.
        if (userDefaults.getBoolValue("NoMoreGoldservicePromotion", false)) return -1;

        CsDCUserInfoSettings userInfoSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSetting.getUserInfo();
        if (userInfo.userType!=4) return -1;

        return super.shouldPerformPromotionOnCurrentCount(currentCount, lastCount);
    }

    @Override
    public boolean performPromotion(double width, Activity activity) {
        String url = null;
        // The link is read only when online; otherwise url stays null.
        if(NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE)url = NtSysInfoManager.GetStringData("promo_shared_drive");
        // Returning false lets the manager try the next target in its sorted list.
        if (url==null) return false;

        FragmentManager fm = activity.getFragmentManager();

        AnotherProductPromotionDialog mypane = new AnotherProductPromotionDialog();
        mypane.setUrl(url, null, "NoMoreGoldservicePromotion");
        // A second tag is passed to the dialog, in addition to the link and flag key.
        mypane.setMoreInfoTag(Tag_NotifyAddonStore);
        mypane.show(fm, "PromotionDialog");
        return true;
    }
}
