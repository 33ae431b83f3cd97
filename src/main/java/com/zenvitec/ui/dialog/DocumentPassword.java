/*
 * Lets the user turn a document password on or off and enter a new one, handing the result to a
 * DocumentSettings2 parent through setReturnPassword. The caller sets the parent and the stored
 * hash before the dialog is shown. A stored hash only shows as a masked hint, and focusing or
 * editing the field clears it. On OK with text, the password is hashed off the UI thread and
 * verified through UiPasswordDialog.checkPassword; only on success does the parent receive the
 * password and hash and the dialog close. Unchecking the box gives the parent nulls, removing the
 * password.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;

import java.security.NoSuchAlgorithmException;

public class DocumentPassword extends UiDialog {
	// ------------------------------------------------------------------------------
	// メンバー変数   
	// ------------------------------------------------------------------------------
	private DocumentSettings2 _parent;	
	private CheckBox _chkPassword;
	private EditText _txtPassword;
	
	/**
	 * A non-empty value means a password exists; it becomes null once the field is focused or
	 * edited, so the old password is no longer kept.
	 */
	private String _passwordHash;		// 登録されているパスワード 
	
	private static final String KEY_ISCHECKED = "ischecked";
	private static final String KEY_PASSWORD = "password";
	
	/* Dialogを表示する */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	boolean isChecked;
    	String password;
    	// On recreation the typed text and checkbox state come from the bundle instead of the
    	// hash.
    	if (savedInstanceState != null) {
    		// 再表示
    		isChecked = savedInstanceState.getBoolean(KEY_ISCHECKED);
    		password = savedInstanceState.getString(KEY_PASSWORD);
		}
		else {
    		// 新規表示
    		isChecked = (_passwordHash != null && _passwordHash.length() > 0);
    		// On a first show this is the hash, used only to decide the checkbox and the hint; it
    		// is never put into the field.
    		password = _passwordHash;
    	}

    	mViewId = R.layout.dialog_doc_password;
    	mTitleId = R.string.Password_Title;
    	Dialog dlg = super.onCreateDialog(savedInstanceState);
    	// The keyboard stays hidden at opening and is shown only when the checkbox is turned on.
    	dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	_chkPassword = (CheckBox)dlg.findViewById(R.id.dlg_doc_password_chk);
    	_txtPassword = (EditText)dlg.findViewById(R.id.dlg_doc_password_txt);
    	assert(_chkPassword != null);
    	assert(_txtPassword != null);
    	
    	final String initialPassword = password;
    	_txtPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only when a password existed at opening: typing drops the stored hash, so OK
				// must verify the new text.
				if (initialPassword != null && initialPassword.length() > 0) {
					_passwordHash = null;
					_txtPassword.setHint(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
    	_txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Focus alone also drops the stored hash and the masked hint.
					_passwordHash = null;
					_txtPassword.setHint(null);
				}
			}
		});

    	
    	// Password
    	if (password != null && password.length() > 0) {
    		_txtPassword.setHint("●●●●●●●●●●");
    	}
    	
    	// checkbox
    	_chkPassword.setChecked(isChecked);

    	_txtPassword.setEnabled(isChecked);
    	// Focus starts on the checkbox so the field does not take focus at opening.
    	_chkPassword.requestFocus();
   	
    	// Add Event
    	_chkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_txtPassword.setEnabled(isChecked);
				
				// キーボード表示設定
				if (isChecked) {
					_txtPassword.requestFocus();
					// Stops the checkbox from taking focus back from the field while typing; this
					// is undone when the box is unchecked.
					_chkPassword.setFocusableInTouchMode(false);
					
					InputMethodManager imm = (InputMethodManager)CmUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if ( imm != null ) {
	                    imm.showSoftInput(_txtPassword, InputMethodManager.SHOW_IMPLICIT);
	                }
				} else {
					_chkPassword.setFocusableInTouchMode(true);
					_chkPassword.requestFocus();
				}
			}
		});
    
    	restoreInstanceStateIfAvailable(dlg);
    	
		return dlg;
	}

	/* OKボタンを押した時に実行する */
	@Override
	public void onDone(final View view) {
		//! done時の処理
		if (_chkPassword.isChecked()) {
	    	final String password = _txtPassword.getText().toString();    	
	    	if (password != null && password.length() != 0) {
	    		// The dialog closes only from the UI thread after the check succeeds; a failed
	    		// check leaves it open. The return skips the final super.onDone.
	    		CmTaskManager.getInstance().runOnBackground(new Runnable() {
					@Override public void run() {
						if (checkPassword(password)) {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override public void run() {
									DocumentPassword.super.onDone(view);
								}
							});
						}
					}
				});
		    	return;
		    	
	    	} else {
	    		// Empty text with no stored hash is an error. Empty text with the hash still set
	    		// falls through and closes without calling the parent, keeping the existing
	    		// password.
	    		if ( _passwordHash == null) {
	    			CmUtils.confirmDialog(R.string.Password_Error_Empty, 0, null);
	    			_txtPassword.requestFocus();
	    			return;
	    		}
	    	}
		} else {
			_parent.setReturnPassword(null, null);	//　削除する
		}

		super.onDone(view);
	}
	
	/* Cancelする時の処理 */
	@Override public void onCancel(View view) {
		super.onCancel(view);
	}
	
    /* Fragmentインスタンスを保存 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the typed text, never the hash, so recreation restores what the user entered.
    	outState.putBoolean(KEY_ISCHECKED, _chkPassword.isChecked());
    	outState.putString(KEY_PASSWORD, _txtPassword.getText().toString());
    }
     
	// ------------------------------------------------------------------------------
	// 公開メソッド
	// ------------------------------------------------------------------------------
	
	public void setParent(DocumentSettings2 parent) {
		_parent = parent;
	}
	
	public void setPasswordHash(String passwordHash) {
		_passwordHash = passwordHash;
	}
	
	// ------------------------------------------------------------------------------
	// 非公開メソッド
	// ------------------------------------------------------------------------------
	
	private boolean checkPassword(final String password) {
		
		HashGenerator gen;
		try {
			// If SHA1 is unavailable the password counts as not verified.
			gen = new HashGenerator(HashGenerator.Algorithm.SHA1);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		gen.append(password);
		// The hash covers the typed text followed by the secret seed.
		gen.appendSecretSeed();
		final String newPasswordHash = gen.getHashString();
	

		PBE pbe;
		try {
			// Both an exception and a null result count as a failed check.
			pbe = UiPasswordDialog.checkPassword(newPasswordHash);
		} catch (Exception e) {
			CmLog.error(e);
			return false;
		}
		if (pbe == null) {
			return false;
		}
		
		// Posted to the UI thread because this method runs on the background task from onDone.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {	// UIの変更なので　メインスレッドで実行
			@Override public void run() {
				_parent.setReturnPassword(password, newPasswordHash);
			}
		});
		
		return true;
	}
}
