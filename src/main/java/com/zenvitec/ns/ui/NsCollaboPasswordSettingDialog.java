/*
 * Shows a modal, non-cancelable dialog that turns password protection on or off for the
 * collaboration document being created in m_createDlg. Checkbox and edit-field listeners discard
 * the stored hash (m_passwordHash) whenever the user starts a new entry. On OK or Back, onCancel
 * checks the typed password on a background thread and closes the dialog through onDone only when
 * checkPassword succeeds. checkPassword then writes the new hash and encryptor back to
 * m_createDlg. Across recreation, the checkbox state and typed text are kept in fields by
 * onSaveInstanceState and restored once.
 */
package com.zenvitec.ns.ui;

import android.annotation.SuppressLint;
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
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.security.NoSuchAlgorithmException;

@SuppressWarnings("serial")
public class NsCollaboPasswordSettingDialog extends UiDialog
{

	/**
	 * This must be set before the dialog is shown. Every listener and onCancel read or clear its
	 * m_passwordHash without a null check.
	 */
	public NsCreateCollaboDocumentDialogEx  m_createDlg = null;


	EditText m_passwordText;
	CheckBox m_passwordCheckBox;
	/**
	 * Written by onSaveInstanceState and used by the next first-time setup in onCreateDialog,
	 * which then sets it back to null so it applies only once.
	 */
	Boolean  m_savePasswordCheck = null;
	String   m_savedPassword     = null;

	// *** Dialog Delegate ***

	private static final String PASSWORD_DUMMY = "●●●●●●●●●●";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		setModal(true);
		setCancelable(false);

		mViewId = R.layout.dialog_collabo_password_setting;

		boolean protocolVersion3 = NsCollaboManager.getInstance().isSupportedProtocolVersion(3);
		// The title depends on whether the server supports protocol version 3.
		mTitleId = (protocolVersion3) ? R.string.CreateShareNoteDlg_Btn_Password : R.string.CreateShareNoteDlg_Btn_More;
		mDone = false;
		mCancel = false;
		mBack = true;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// On recreation, the method returns before the view lookups and listener setup below run.
		if (savedInstanceState != null) {
			// ダイアログ再表示時(画面回転対応)
			return dlg;
		}

		// 初回表示時
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// チェックボックス
		m_passwordCheckBox = (CheckBox) dlg.findViewById(R.id.dlg_docinfo_pass_chk);
		// パスワード入力
		m_passwordText = (EditText) dlg.findViewById(R.id.dlg_docinfo_pass_edit);
		// Any edit to the text discards a stored hash, so the old password can no longer be kept
		// once the user types.
		m_passwordText.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The length check treats an empty hash the same as null.
				if (m_createDlg.m_passwordHash != null && 0 < m_createDlg.m_passwordHash.length()) {
					// DB内のハッシュ値も破棄する
					m_createDlg.m_passwordHash = null;
					m_passwordText.setHint(null);		// 強制的に消す
				}
			}
		});
		m_passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// フォーカスを当てたタイミングで●●●を消す
					m_passwordText.setHint(null);
					// DB内のハッシュ値も破棄する
					m_createDlg.m_passwordHash = null;
				}
			}
		});

		// ダイアログが呼び出されるたびにパスワードの有無に応じてチェックボックスを初期化する
		boolean hasPassword = (m_createDlg.m_passwordHash != null && 0 < m_createDlg.m_passwordHash.length());
		// When a hash is already stored, the dummy bullets appear only as a hint. The user sees
		// that a password is set, and the field itself stays empty.
		m_passwordText.setHint((hasPassword) ? PASSWORD_DUMMY : null);
		// The checkbox starts checked when a hash exists or when the saved checkbox state was
		// checked. Otherwise it keeps its layout default.
		if (hasPassword || (m_savePasswordCheck != null && m_savePasswordCheck)) {
			m_passwordCheckBox.setChecked(true);
			m_passwordText.setEnabled(true);
		}
		m_savePasswordCheck = null;

		// パスワードも前回編集されたものを復元する
		if (m_savedPassword != null && 0 < m_savedPassword.length()) {
			m_passwordText.setText(m_savedPassword);
			m_passwordText.setHint(null);		// 強制的に消す
		}
		m_savedPassword = null;

		// パスワード入力チェックボックス： クリック可否
		m_passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The edit field is enabled only while the box is checked. Unchecking the box also
				// drops the stored hash, so re-checking it requires a new password.
				m_passwordText.setEnabled(isChecked);
				if (isChecked) {
					m_passwordText.requestFocus();		// すぐ入力できるようにフォーカスを当てておく
					m_passwordCheckBox.setFocusableInTouchMode(false);	// 矢印が消えないようにする
					// パスワード入力のソフトキーボードを出す
					InputMethodManager inputMethodManager = (InputMethodManager) NtEditorWindowController.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
						inputMethodManager.showSoftInput(m_passwordText, InputMethodManager.SHOW_IMPLICIT);
					}
				} else {
					m_passwordCheckBox.setFocusableInTouchMode(true);	// 他のコントロールにいくようにする
					m_passwordCheckBox.requestFocus();					// 矢印が消えないようにする
					// DB内のハッシュ値も破棄する
					m_createDlg.m_passwordHash = null;
					m_passwordText.setHint(null);		// 強制的に消す
				}
			}
		});

		return dlg;
	}

	@Override
	@SuppressLint("UseValueOf")
	public void onSaveInstanceState(Bundle outState) {

		// The checkbox state and typed text are copied into fields, not into the Bundle, and
		// onCreateDialog reads them back on its next first-time setup.
		m_savePasswordCheck = new Boolean(m_passwordCheckBox.isChecked());
		m_savedPassword     = m_passwordText.getText().toString();

		super.onSaveInstanceState(outState);
	}

	/**
	 * This handles both OK and Back. If the box is unchecked, the hash is cleared and the dialog
	 * closes. If the box is checked and text was typed, the text is verified asynchronously and
	 * the method returns without closing. If the box is checked and the field is empty, the
	 * existing hash is kept, or a warning is shown when there is none.
	 */
	@Override
	public void onCancel(final View view) {
		// ＯＫまたはＢａｃｋ

		// パスワード設定チェックボックス[あり]なら、パスワードの設定チェックと「未入力」チェックを行う
		if (m_passwordCheckBox.isChecked()) {

			// 入力値によるパスワードの設定
			final String password = m_passwordText.getText().toString();

			// パスワードの判定処理開始
			if (password == null || password.length() == 0) {
				// Example: when the dialog was opened with a stored hash and OK is pressed without
				// focusing or typing, the hash is still set, so the dialog closes and keeps the
				// old password.
				if (m_createDlg.m_passwordHash == null) {							// 今のところパスワードが未設定である場合のみNG
					// パスワード未入力を警告
					CmUtils.confirmDialog(
							R.string.Password_Error_Empty,
							0,
							null);
					m_passwordText.requestFocus();
					return;
				}
			}
			else {
				// パスワード判定はBackgroundで実施
				CmTaskManager.getInstance().runOnBackground(
						new Runnable() {
							// If checkPassword returns false, nothing is posted, so the dialog
							// stays open.
							public void run() {
								// パスワード解析ロジック
								if (checkPassword(password)) {
									// 成功時に閉じる[ＯＫへメインスレッド]
									CmTaskManager.getInstance().safeRunOnUIThread(
											new Runnable() { public void run() { NsCollaboPasswordSettingDialog.super.onDone(view); }}
										);
								}
							}
						}
					);
				// 非同期の処理でダイアログを閉じるため、ここで抜ける
				return;
			}
		}
		else {
			// パスワード無し
			m_createDlg.m_passwordHash = null;
		}

		super.onCancel(view);
	}

	/**
	 * The password plus the seed from appendSecretSeed is hashed with SHA-1. The hash string is
	 * then passed to UiPasswordDialog.checkPassword, which must return a PBE. A missing algorithm,
	 * a null PBE or any exception yields false, and m_createDlg is left untouched.
	 */
	boolean checkPassword(final String password)
	{
		HashGenerator gen;
		try {
			gen = new HashGenerator(HashGenerator.Algorithm.SHA1);
		} catch (NoSuchAlgorithmException e1) {
			CmLog.error(e1, "NsCollaboPasswordSettingDialog#new HashGenerator");		// SHA-1では発生しないはずである
			return false;
		}
		gen.append(password);
		gen.appendSecretSeed();
		String newPasswordHash = gen.getHashString();						// ここでHash値が得られる

		PBE pbe = null;
		// パスワードとの突合
		try {
			pbe = UiPasswordDialog.checkPassword( newPasswordHash );
			if( pbe == null ) {
				return false;
			}
		}
		catch (final Exception e) {
			CmLog.error(e);
			return false;
		}

		// This runs on the background thread from onCancel. The hash and encryptor are written
		// here before onDone is posted to the UI thread.
		m_createDlg.m_passwordHash = newPasswordHash;
		m_createDlg.m_encryptor    = pbe;

		return true;
	}
}
