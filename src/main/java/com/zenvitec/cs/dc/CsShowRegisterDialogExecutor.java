/*
 * Shows the user-registration dialog and blocks the calling thread in 10 ms steps until it
 * answers. executeSync ends at once after a cancel, waits for dismissal after a NO_ERROR result,
 * and otherwise creates an EntryUser dialog on the current activity. CsShowRegisterDialogCallback
 * stores the entered values and a CsRegisterResponse. Sub-executor results are passed to the
 * dialog and replace that response. clear must run before the shared instance is used again.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.EntryUser;

import java.util.concurrent.Callable;

class CsShowRegisterDialogExecutor implements ICsUISyncExecutor {
	// signleton
	private static CsShowRegisterDialogExecutor _instance = new CsShowRegisterDialogExecutor();
	public static CsShowRegisterDialogExecutor getInstance() { return _instance; }
	// private
	private CsShowRegisterDialogExecutor() {;}
	/**
	 * Null until a dialog is shown; executeSync creates a dialog only while this is null.
	 */
	private EntryUser ui;
	String email;
	String nickName;
	String password;
	/**
	 * The round's outcome; null means none yet.
	 */
	private volatile CsResponseBaseAbstract registerResponse;
	private volatile boolean waitForUICallback = false;
	/**
	 * Set by onDismiss and kept until clear; it lets a NO_ERROR round end at once only after the
	 * dialog has gone.
	 */
	private volatile boolean endAfterProc = false;

	@Override
	public void executeSync() throws InterruptedException {
		CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				waitForUICallback = true;

				// A recorded cancel ends the wait at once and drops the dialog reference.
				if (registerResponse != null && registerResponse.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
					waitForUICallback = false;
					closeUI();
				} else if (registerResponse != null && registerResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
					// ダイアログが閉じられた後なら終了
					if (endAfterProc) {
						waitForUICallback = false;
						closeUI();
					}
				} else {
					if (ui == null) {
						// A new callback for each dialog, so its done flag starts false.
						EntryUser eu = new EntryUser(new CsShowRegisterDialogCallback());
						Activity ctx = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
						if (ctx != null) {
							FragmentManager fm = ctx.getFragmentManager();
							eu.showDialog(fm);
							ui = eu;
							waitForUICallback = true;
						} else {
							// With no activity to host the dialog, the round is recorded as
							// CANCEL_ENTRY_USER and the wait is released.
							onHandleCancelRegister();
							waitForUICallback = false;
						}
					}
				}
				return null;
			}
		});

		// UI からのコールバックを待つ
		while (this.waitForUICallback) {
			Thread.sleep(10);
		}


	}

	public void onHandleRegister(final String nickname, final String email, final String password) {
		this.email = email;
		this.nickName = nickname;
		this.password = password;
		CsRegisterResponse response = new CsRegisterResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.TODO_REGISTER;
		this.registerResponse = response;
		this.waitForUICallback = false;
	}

	/**
	 * Does not release the wait; after a dismissal, the callback calls onDismiss for that.
	 */
	public void onHandleCancelRegister() {
		CsRegisterResponse response = new CsRegisterResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.CANCEL_ENTRY_USER;
		this.registerResponse = response;
	}

	@Override
	public void clear() {
		this.ui = null;
		this.registerResponse = null;
		this.waitForUICallback = false;
		this.endAfterProc = false;
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return this.registerResponse;
	}

	@Override
	public Object getCreatedView() {
		return this.ui;
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		final EntryUser _ui = this.ui;
		final CsRegisterResponse registerResponse = (CsRegisterResponse)sub.getResponseState();
		if(_ui != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					_ui.onHandleEntryResponseFail(registerResponse);
				}
			});
			this.registerResponse = registerResponse;
			sub.clear();
		}
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		final EntryUser _ui = this.ui;
		final CsRegisterResponse registerResponse = (CsRegisterResponse)sub.getResponseState();;
		if(_ui != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					_ui.onHandleEntryResponseSuccess(registerResponse);
				}
			});
		}
		this.registerResponse = registerResponse;
		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		this.registerResponse = sub.getResponseState();
		sub.clear();
	}

	/**
	 * Clears only the reference, on the UI thread.
	 */
	private void closeUI() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (ui != null) {
					ui = null;
				}
			}
		});
	}

	/**
	 * Marks the dialog as gone before the wait is released, so a later NO_ERROR round ends at
	 * once.
	 */
	public void onDismiss() {
		this.closeUI();
		this.endAfterProc = true;
		this.waitForUICallback = false;
	}

}
