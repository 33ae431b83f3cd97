/*
 * Promotes the digital cabinet only to users whose stored userType is 1, then starts a sync when
 * the dialog closes with success. Below 50 documents it follows the base schedule of 10, 20, 30
 * and 40. From 50 on it asks to be shown on every new document.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.ui.dialog.DigitalCabinetPromotionDialog;
import com.zenvitec.ui.dialog.UiDialog;

public class DigitalCabinetPromotionItem extends PromotionItem {
    enum DigitalCabinetPromotionType {
        DigitalCabinetPromotionTypeFree,
        DigitalCabinetPromotionTypeBasic,
    }
    @Override
    public int promotionPriority() { return 30; }

    @Override
    public int newDocumentCount() { return 10; }

    @Override
    public int intervalDocumentCount() { return 10; }

    @Override
    public int shouldPerformPromotionOnCurrentCount(int currentCount, int lastCount) {
        CsDCUserInfoSettings userInfoSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSetting.getUserInfo();
        if (userInfo.userType!=1)
            return -1;

        // From 50 on, the count itself is returned whenever it grew: last 52 and current 53 give
        // 53, while an unchanged count gives -1.
        if (currentCount>=50) {
            return currentCount > lastCount ? currentCount:-1;
        }
        return super.shouldPerformPromotionOnCurrentCount(currentCount, lastCount);
    }

    @Override
    public boolean performPromotion(double width, Activity activity) {
        DigitalCabinetPromotionDialog mypane = new DigitalCabinetPromotionDialog();
        mypane.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean success) {
                if (success)
                    MainActivity.startDCSync(activity);
            }
        });
        FragmentManager fm = activity.getFragmentManager();
        mypane.show(fm, "PromotionDialog");
        return true;
    }
}
