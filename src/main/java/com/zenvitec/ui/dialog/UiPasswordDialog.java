/*
 * Shows a password-entry dialog and lets a background thread block until the user enters a
 * password that matches a reference, or gives up. checkPassword and getDecrypter post work to the
 * UI thread, which shows a non-cancelable dialog. The dialog's listener is kept in CmUtils
 * retained data under an int handle stored in the arguments. That listener validates each entry
 * and either completes the shared SyncPbe latch or opens a fresh dialog with an error message. The
 * waiting thread then returns the PBE, or null on cancel. sCurrent lets dismissAllDialogs close
 * the pending dialog, which also reports null so the waiter is released.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiEditText;

import java.util.concurrent.CountDownLatch;

/**
 * パスワードダイアログクラス
 */
public class UiPasswordDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_TITLE = "TitleId";
	private static final String KEY_MESSAGE = "Messageid";
	private static final String KEY_LISTENER = "Listener";
	/**
	 * Set in onCreateDialog and cleared when that instance's listener is taken, so it points at
	 * the shown dialog whose result is still pending.
	 */
	private static UiPasswordDialog sCurrent = null;

	public static interface IOnResult {
		public void onResult(String result);
	}

	public static interface IPbeResult {
		public void onResult(PBE result);
	}

	// UIスレッドで得た結果を待機中のサブスレッドに受け渡す。
	private static class SyncPbe {
		/**
		 * Count of one: the first setResult releases waitFor, and result() then returns the PBE or
		 * null for a cancelled prompt.
		 */
		private CountDownLatch mLatch = new CountDownLatch(1);
		private PBE mPbe = null;
		/**
		 * Set by the waiting thread when its wait fails, so a later answer in a dialog is reported
		 * as null instead of being validated.
		 */
		private boolean mCancelling = false;

		public SyncPbe() {
		}
		public void setResult(PBE pbe) {
			mPbe = pbe;
			mLatch.countDown();
		}
		public void waitFor() throws InterruptedException {
			mLatch.await();
		}
		public PBE result() {
			return mPbe;
		}
		public void cancel() {
			mCancelling = true;
		}
		public boolean isCancelling() {
			return mCancelling;
		}
	};

	View mView;
	/**
	 * Holds the typed text across activity recreation: onSaveInstanceState captures it and
	 * onCreateDialog puts it back, which works because the instance is retained.
	 */
	String mPwd = null;

	/**
	 * Must be called before the dialog is shown. The listener is not put into the Bundle;
	 * setRetainData hands back an int handle that is stored under KEY_LISTENER.
	 */
	public void setParams(int titleId, int messageId, IOnResult onResult) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		args.putInt(KEY_TITLE, titleId);
		args.putInt(KEY_MESSAGE, messageId);
		args.putInt(KEY_LISTENER, CmUtils.setRetainData(onResult));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retaining the instance keeps mPwd and the arguments when the activity is recreated.
		setRetainInstance(true);

		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		Bundle args = getArguments();
		int titleId = 0;
		int messageId = 0;
		if (args != null) {
			titleId = args.getInt(KEY_TITLE);
			messageId = args.getInt(KEY_MESSAGE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
		builder.setTitle(titleId);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.Msg_OK, this);
		builder.setNegativeButton(R.string.Msg_CANCEL, this);

		AlertDialog dlg = builder.create();
		mView = dlg.getLayoutInflater().inflate(R.layout.dialog_password, null);
		UiEditText te = (UiEditText) mView.findViewById(R.id.password);
		te.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's GO action acts like OK: onClick reports the entered text, and the
				// explicit dismiss closes the dialog because no button did.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					UiPasswordDialog.this.onClick(null, Dialog.BUTTON_POSITIVE);
					UiPasswordDialog.this.dismiss();
					return true;
				}
				return false;
			}
		});
		// The first prompt passes 0, so no message is shown; retries pass Password_Error_Wrong.
		if (messageId != 0) {
			((TextView) mView.findViewById(R.id.message)).setText(messageId);
		}
		if (mPwd != null) {
			te.setText(mPwd);
		}
		dlg.setView(mView);

		sCurrent = this;
		return dlg;
	}

	@Override
	public void onDestroyView() {
		// 回避対応: retainInstance 時は dismiss メッセージを消す。
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mPwd = ((EditText) mView.findViewById(R.id.password)).getText().toString();
	}

	/**
	 * Looks up the listener by its handle with getAndRemoveRetainData. It also clears sCurrent
	 * when it points here, so dismissAllDialogs no longer targets a dialog that has already
	 * reported.
	 */
	private IOnResult getOnResultListener() {
		IOnResult listener = null;
		Bundle args = getArguments();
		if (args != null) {
			if (this == sCurrent) {
				sCurrent = null;
			}
			listener = (IOnResult) CmUtils.getAndRemoveRetainData(args.getInt(KEY_LISTENER));
		}
		return listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		IOnResult listener = getOnResultListener();
		if (listener != null) {
			String pwd = null;
			// Any other button leaves pwd null, which both prompt loops treat as a cancel.
			if (which == Dialog.BUTTON_POSITIVE) {
				EditText te = (EditText) mView.findViewById(R.id.password);
				pwd = te.getText().toString();
			}
			listener.onResult(pwd);
		}
	}

// パスワードチェック用
	private static void asyncCheckPassword(final String hashPwd, final IPbeResult onResult, final SyncPbe syncPbe, final int errorMessage) {
		UiPasswordDialog dlg = new UiPasswordDialog();
		dlg.setParams(R.string.Password_Input, errorMessage,
				new IOnResult() {
					@Override
					public void onResult(String pwd) {
						// A null pwd comes from Cancel or dismissAllowingStateLoss; isCancelling
						// means the waiting thread has given up.
						if (pwd == null || syncPbe.isCancelling()) {
							onResult.onResult(null);
							return;
						}
						try {
							HashGenerator hash = new HashGenerator(HashGenerator.Algorithm.SHA1);
							hash.append(pwd);
							hash.appendSecretSeed();
							if (hash.getHashString().equals(hashPwd)) {
								PBE pbe = new PBE();
								pbe.setPassword(pwd);
								onResult.onResult(pbe);
								return;
							}
						} catch (Exception e) {
							CmLog.error(e);
						}
						asyncCheckPassword(hashPwd, onResult, syncPbe, R.string.Password_Error_Wrong);
					}
				});
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Not cancelable, so the back key or an outside touch cannot close the dialog without a
		// result being reported.
		dlg.setCancelable(false);
		dlg.show(activity.getFragmentManager(), "acheckPassword");
	}

	/**
	 * Blocks the calling thread, so it refuses to run on any thread other than a background one.
	 * The wait screen is suppressed while the dialog is up. If posting or waiting throws, the
	 * SyncPbe is marked cancelled so a late answer is discarded, the wait screen is restored, and
	 * the exception is rethrown.
	 */
	public static PBE checkPassword(final String hashPwd) throws Exception {
		final CmTaskManager tm = CmTaskManager.getInstance();
		if (!tm.isBackgroundThread()) {
			throw new IllegalThreadStateException("syncCheckPasseord() / must be called from sub-thread.");
		}
		final SyncPbe syncPbe = new SyncPbe();
		tm.suppressWaitScreen(true);
		try {
			tm.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					asyncCheckPassword(hashPwd,
							new IPbeResult() {
								@Override
								public void onResult(PBE pbe) {
									syncPbe.setResult(pbe);
								}
							}, syncPbe, 0);
				}
			});
			syncPbe.waitFor();
		} catch (Exception e) {
			CmLog.error(e);
			syncPbe.cancel();
			tm.suppressWaitScreen(false);
			throw e;
		}
		tm.suppressWaitScreen(false);
		return syncPbe.result();
	}
	
	/**
	 * Same retry loop as asyncCheckPassword, except one PBE is reused across attempts: each
	 * candidate is set on it and verified with pbe.checkPassword against refPwd.
	 */
	private static UiPasswordDialog asyncGetDecrypter(final byte[] refPwd, final IPbeResult onResult, final SyncPbe syncPbe, final PBE pbe, final int errorMessage) {
		UiPasswordDialog dlg = new UiPasswordDialog();
		dlg.setParams(R.string.Password_Input, errorMessage, 
				new IOnResult() {
					@Override
					public void onResult(String pwd) {
						if (pwd == null || syncPbe.isCancelling()) {
							onResult.onResult(null);
							return;
						}
						try {
							pbe.setPassword(pwd);
							if (pbe.checkPassword(refPwd)) {
								onResult.onResult(pbe);
								return;
							}
						} catch (Exception e) {
							CmLog.error(e);
						}
						asyncGetDecrypter(refPwd, onResult, syncPbe, pbe, R.string.Password_Error_Wrong);
					}
				});
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		dlg.setCancelable(false);
		dlg.show(activity.getFragmentManager(), "getDecrypter");
		return dlg;
	}

	public static PBE getDecrypter(final byte[] refPwd) throws Exception {
		final CmTaskManager tm = CmTaskManager.getInstance();
		if (!tm.isBackgroundThread()) {
			throw new IllegalThreadStateException("getDecrypter() / must be called from sub-thread.");
		}
		final SyncPbe syncPbe = new SyncPbe();
		tm.suppressWaitScreen(true);
		try {
			// The PBE is created inside the UI-thread task and then shared by every retry dialog
			// in the chain.
			tm.safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					PBE pbe = new PBE();
					asyncGetDecrypter(refPwd, 
							new IPbeResult() {
								@Override
								public void onResult(PBE pbe) {
									syncPbe.setResult(pbe);
								}
							}, syncPbe, pbe, 0);
				}
			});
			syncPbe.waitFor();
		} catch (Exception e) {
			CmLog.error(e);
			syncPbe.cancel();
			tm.suppressWaitScreen(false);
			throw e;
		}
		tm.suppressWaitScreen(false);
		return syncPbe.result();
	}

	/**
	 * Reports null before closing, so a thread blocked in checkPassword or getDecrypter is
	 * released even though no button was pressed.
	 */
	@Override
	public void dismissAllowingStateLoss() {
		IOnResult listener = getOnResultListener();
		if (listener != null) {
			listener.onResult(null);
		}
		super.dismissAllowingStateLoss();
	}
	
	/**
	 * Only the dialog referenced by sCurrent is closed.
	 */
	public static void dismissAllDialogs() {
		if(sCurrent != null){
			sCurrent.dismissAllowingStateLoss();
		}
	}

}
