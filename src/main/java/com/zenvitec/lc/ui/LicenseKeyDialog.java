/*
 * Asks for an ID and password and, when the password matches one derived from the ID, activates
 * the license on a background thread. showLicenseInputDialog creates the non-cancelable dialog on
 * the UI thread for the current activity and stops the license check task with true. The login
 * button checks the password locally, disables the inputs, formats the ID into a license code and
 * calls LicenseUtil.activate. A successful callback dismisses the dialog and stops the check task
 * with false. Typed text survives recreation through onSaveInstanceState and the bundle read back
 * in onCreateDialog.
 */
package com.zenvitec.lc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.lc.LicenseUtil;
import com.zenvitec.lc.StringUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * ライセンスキー入力ダイアログを表示するクラスです。
 *
 */
public class LicenseKeyDialog extends UiDialog {

    private LicenseUtil mLicense;
    /**
     * Defaults to NoRegistryKey, which selects the purchase-new message when no status is given;
     * any other status selects the extend-and-input message.
     */
    private LicenseUtil.ExpirationStatus mStatus = LicenseUtil.ExpirationStatus.NoRegistryKey;
    /**
     * Last typed ID and password, copied from the views in onSaveInstanceState and used to refill
     * the fields when no bundle is passed; empty until then.
     */
    private String mUserid = "";
    private String mPassword = "";

    /**
     * ライセンスキー入力ダイアログを最前面に表示します。
     *
     * @param context  コンテキスト
     * @param license ライセンス情報
     * @param status  ライセンスの状態
     */
    public static void showLicenseInputDialog(final Context context, final LicenseUtil license, final LicenseUtil.ExpirationStatus status) {

        LicenseUtil.runOnUiThread(
            new Runnable() {

                @Override
                public void run() {

                    LicenseKeyDialog dialog = new LicenseKeyDialog();

                    Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    
                    dialog.setCancelable(false);
                    dialog.mStatus = status;
                    dialog.mLicense = license;
                    dialog.show(act.getFragmentManager(), "license_info");
                }
            },
            context
        );

        // Called on the caller's thread right after posting, so it does not wait for the dialog to
        // appear.
        LicenseChecker.stopLicenseChechkTask(true);
    }

    /**
     * 指定されたuseridからパスワードを作成します。
     *
     * @return パスワード
     */

    private String createPasswordForUserId(String userid) {

        // The click handler uppercases the ID before calling this, so the result depends on the
        // uppercase form; the hash text must be at least 24 characters long or charAt throws.
        String text = StringUtil.md5(userid);

        // Takes eight characters of the hash at the fixed positions listed and joins them in that
        // order into an eight-character password.
        return String.format("%c%c%c%c%c%c%c%c",
            text.charAt(3),
            text.charAt(5),
            text.charAt(7),
            text.charAt(11),
            text.charAt(13),
            text.charAt(17),
            text.charAt(19),
            text.charAt(23)
        );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId  = R.layout.licensekey_input_dialog;
        mDone    = false;
        mCancel  = false;
        mBack    = false;
        mClose   = false;
        mDoneOnTouchOutsize = true;
        mTitleId = R.string.lisence_title_input_licensekey;

        // 閉じる確認のリスナーを設定する
        this.setPreCloseConfirmListener(new IPreCloseConfirm() {
            @Override
            public boolean confermBeforeClose(UiDialog dlg) {
                return false;
            }
        });

        final Dialog dlg = super.onCreateDialog(savedInstanceState);

        // ユーザーID,パスワード入力
        final EditText editUserid   = (EditText) dlg.findViewById(R.id.editUserId);
        final EditText editPassword = (EditText) dlg.findViewById(R.id.editPassword);

        // A restored bundle wins over the fields, but missing or empty saved values are skipped so
        // those views keep their default text.
        if(savedInstanceState != null) {

            String userid = savedInstanceState.getString("userid");

            if (userid != null && !userid.isEmpty()) {
                editUserid.setText(userid);
            }

            String password = savedInstanceState.getString("password");

            if (password != null && !password.isEmpty()) {
                editPassword.setText(password);
            }
        }
        else {

            editUserid.setText(mUserid);
            editPassword.setText(mPassword);
        }

        // ログインボタン
        final UiButton buttonOK = (UiButton) dlg.findViewById(R.id.license_login_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View view) {

                final Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();
                // Both inputs are uppercased; the ID is used in this form both for the password
                // check and as the license code.
                final String userid   = editUserid.getText().toString().toUpperCase();
                String password       = editPassword.getText().toString().toUpperCase();

                String correctPassword = createPasswordForUserId(userid);

                // equalsIgnoreCase makes the check independent of the case the hash text is in,
                // since the typed password is already uppercased.
                if (!correctPassword.equalsIgnoreCase(password)) {

                    String title   = context.getString(R.string.lisence_title_input_licensekey);
                    String message = context.getString(R.string.licensekey_err_invalid_key);

                    // On a mismatch only an alert is shown; the inputs stay enabled and no
                    // activation starts.
                    LicenseUtil.showAlertDialog(context, title, message, null);
                }
                else {

                    // ユーザーID、パスワードのEdit及びボタンを無効にする
                    final Context ctx = context;
                    // Inputs and button are disabled before activation starts so the login cannot
                    // be triggered again while a request is running.
                    LicenseUtil.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            editUserid.setEnabled(false);
                            editPassword.setEnabled(false);
                            buttonOK.setEnabled(false);
                        }
                    }, ctx);

                    // ライセンスの有効化処理
                    final Context cont = context;
                    // Activation runs off the UI thread; every view change made from inside it
                    // goes back through LicenseUtil.runOnUiThread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            String licenseCode = userid;
                            // 25文字以上なら先頭25文字を5文字ごとにハイフンで区切る
                            if(userid.length() >= 25) {
                                licenseCode = userid.substring(0,5) + "-" +
                                              userid.substring(5,10) + "-" +
                                              userid.substring(10,15) + "-" +
                                              userid.substring(15,20)+ "-" +
                                              userid.substring(20,25);
                            }

                            // A false return from activate re-enables the inputs so the user can
                            // try again; a true return leaves them disabled and waits for the
                            // callback.
                            if (!mLicense.activate(cont, licenseCode, new LicenseUtil.ActivateCallback() {

                                @Override
                                public void onResult(boolean isOK) {

                                    // Only a true result dismisses the dialog and stops the check
                                    // task; a false result does nothing in this callback.
                                    if (isOK) {
                                        // ダイアログを閉じる
                                        LicenseUtil.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                dlg.dismiss();
                                                LicenseChecker.stopLicenseChechkTask(false);
                                            }
                                        }, cont);
                                    }
                                }
                            })) {
                                // ユーザーID、パスワードのEdit及びボタンの無効を解除する
                                LicenseUtil.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        editUserid.setEnabled(true);
                                        editPassword.setEnabled(true);
                                        buttonOK.setEnabled(true);
                                    }
                                }, cont);
                            }
                        }
                    }).start();
                }
            }
        });

        TextView message = (TextView) dlg.findViewById(R.id.licenseinput_message);

        // mStatus selects the explanatory text: NoRegistryKey asks for a new purchase, and every
        // other status asks to extend and enter a key.
        switch (mStatus) {

        case NoRegistryKey:
            message.setText(R.string.dialog_msg_input_licensekey_purchase_new);
            break;

        default:
            message.setText(R.string.dialog_msg_input_licensekey_purchase_extend_and_inputkey);
            break;
        }

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Reads the current text from the live dialog's views and stores it both in the fields and
        // in the bundle, under the userid and password keys that onCreateDialog reads back.
        Dialog dlg = getDialog();
        EditText editUserid = (EditText) dlg.findViewById(R.id.editUserId);
        mUserid = editUserid.getText().toString();
        outState.putString("userid", mUserid);

        EditText editPassword = (EditText) dlg.findViewById(R.id.editPassword);
        mPassword = editPassword.getText().toString();
        outState.putString("password", mPassword);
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
