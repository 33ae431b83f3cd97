/*
 * A login dialog that collects an email and a password for the Tumblr account check. If either
 * field is empty, Done shows an unset-account message and keeps the dialog open. Otherwise both
 * values go to TumblrUtils.CheckAccount, which receives this dialog. Cancel hides the soft
 * keyboard for both fields before closing.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.sns.TumblrUtils;
import com.zenvitec.ui.UiCurrentActivityManager;

public class TumblrLogin extends UiDialog
{

	private Dialog _dlg;
	private EditText _editEmail;
	private EditText _editPass;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mViewId = R.layout.dialog_tumblr_login;
		mTitleId = R.string.SystemOption_Tumblr_Certify;
		_dlg = super.onCreateDialog(savedInstanceState);

		_editEmail = (EditText)_dlg.findViewById(R.id.dlg_tumblr_email_edit);
		_editPass = (EditText)_dlg.findViewById(R.id.dlg_tumblr_pass_edit);

        restoreInstanceStateIfAvailable(_dlg);

		return _dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View view)
	{
    	String email = _editEmail.getText().toString();
    	String pass = _editPass.getText().toString();

    	// Only emptiness is checked; for example, an email with no password stops here.
    	if ( 0 == email.length() || 0 == pass.length() ) {
    		// アカウント情報が不正な場合、未設定メッセージを表示する
    		Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();
			final Resources res = context.getResources();
			CmUtils.confirmDialog(res.getString(R.string.Tumblr_Msg_Account_Unset), res.getString(R.string.Tumblr_Upload_Title), null);
			return;
    	}

    	TumblrUtils tumblr = new TumblrUtils(this);
		// super.onDone is not called here; the dialog is handed to TumblrUtils instead.
		tumblr.CheckAccount(email, pass);
	}

	@Override
	public void onCancel(View view)
	{
		// virtual keyboard hide.

		InputMethodManager imm = (InputMethodManager)NtEditorWindowController.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden for both fields because either one may hold the input focus.
		imm.hideSoftInputFromWindow(_editEmail.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(_editPass.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		super.onCancel(view);
	}

}
