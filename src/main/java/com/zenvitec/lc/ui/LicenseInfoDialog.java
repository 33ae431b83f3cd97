/*
 * Shows a non-cancelable license information dialog over whichever activity is current, but only
 * for statuses other than Error and Valid. showLicenseInfo builds the dialog on the UI thread and
 * hands it the license and status through its fields before show. Right after posting that work,
 * it stops the license check task with true. onCreateDialog configures the base UiDialog and fills
 * three message views when getMessage yields text. It also wires the OK button to dismiss the
 * dialog and stop the check task again, this time with false.
 */
package com.zenvitec.lc.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.lc.LicenseUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * ライセンス情報を表示するダイアログです。
 *
 */
public class LicenseInfoDialog extends UiDialog {

    /**
     * Status and license are assigned by showLicenseInfo before show and read in onCreateDialog;
     * neither is written to the instance state.
     */
    LicenseUtil.ExpirationStatus mStatus;
    LicenseUtil                  mLicense;

    /**
     * ライセンス情報ダイアログを表示します
     *
     * @param context コンテキスト
     * @param license ライセンス情報
     * @param status ライセンスの状態
     */
    public static void showLicenseInfo(final Context context, final LicenseUtil license, final LicenseUtil.ExpirationStatus status) {

        // Error and Valid show nothing and leave the check task untouched, because the return
        // comes before the stop call at the end.
        if (status == LicenseUtil.ExpirationStatus.Error ||
            status == LicenseUtil.ExpirationStatus.Valid) {
            return;
        }

        // The dialog is created and shown inside the posted Runnable, so the current activity is
        // looked up when the UI thread runs it, not when this method is called.
        LicenseUtil.runOnUiThread(
            new Runnable() {

                @Override
                public void run() {

                    LicenseInfoDialog dialog = new LicenseInfoDialog();
                    
                    Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    
                    dialog.setCancelable(false);
                    dialog.mStatus  = status;
                    dialog.mLicense = license;
                    dialog.show(act.getFragmentManager(), "license_info");
                }
            },
            context
        );

        // Runs on the caller's thread right after posting, so it can happen before the dialog is
        // actually on screen.
        LicenseChecker.stopLicenseChechkTask(true);
    }

    public static String[] getMessage(final LicenseUtil license, final LicenseUtil.ExpirationStatus status) {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId  = R.layout.license_info_dialog;
        mDone    = false;
        mCancel  = false;
        mBack    = false;
        mClose   = false;
        mDoneOnTouchOutsize = true;
        mTitleId = R.string.lisence_title_license_info;

        // 閉じる確認のリスナーを設定する
        this.setPreCloseConfirmListener(new IPreCloseConfirm() {
            @Override
            public boolean confermBeforeClose(UiDialog dlg) {
                return false;
            }
        });

        // The fields above are assigned before this call; the message views and the button below
        // are looked up in the Dialog it returns.
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        TextView msg1 = (TextView)dlg.findViewById(R.id.license_message1);
        TextView msg2 = (TextView)dlg.findViewById(R.id.license_message2);
        TextView msg3 = (TextView)dlg.findViewById(R.id.license_message3);

        // With a null result the three TextViews keep whatever the layout gives them; a non-null
        // array must hold at least three entries or the indexing below throws.
        String[] messages = getMessage(mLicense, mStatus);

        if (messages != null) {
            msg1.setText(messages[0]);

            msg2.setText(messages[1]);

            msg3.setText(messages[2]);
        }

        UiButton button = (UiButton)dlg.findViewById(R.id.license_info_ok_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LicenseInfoDialog.this.dismiss();
                // Dismisses first, then stops the check task with false, the opposite flag from
                // the one passed when the dialog was requested.
                LicenseChecker.stopLicenseChechkTask(false);
            }
        });
        
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDone(View view) {
        super.onDone(view);
    }

    @Override
    public void onCancel(View view) {
        super.onCancel(view);
    }
}
