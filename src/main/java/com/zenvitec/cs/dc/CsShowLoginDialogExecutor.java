/*
 * Runs a login dialog as a blocking step. executeSync asks the UI thread to show a LoginUser
 * dialog, then sleeps the calling thread in 10 ms steps until a UI callback clears
 * waitForUICallback. The UI callbacks store the entered credentials in the volatile fields and
 * record the outcome as a CsLoginResponse in loginResponsee, which the caller reads through
 * getResponseState. Results from CsReLoginExecutor and CsResetPasswordExecutor come back through
 * the sub-executor callbacks, which pass them to the open dialog. All state lives in one shared
 * instance, so clear must run between rounds to drop the previous dialog and response.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.cabinet.user.LoginUser;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class CsShowLoginDialogExecutor implements ICsUISyncExecutor {
	/**
	 * Map keys read by onClickLoginButton and onClickForgotPassButton from the parameter map the
	 * dialog passes in.
	 */
	public static final String Key_Mailaddress = "mailaddress";
	public static final String Key_Password = "password";
	public static final String Key_SavePassword = "savepassword";

	/**
	 * onDismiss invokes this with false after every dismissal, whether or not the login finished;
	 * null means no action.
	 */
	private ICabinetUserAction m_afterAction;
	/**
	 * Copied into each new LoginUser when executeSync creates it, so a change affects only dialogs
	 * created afterwards.
	 */
	private boolean m_startUpMode = false;

	/**
	 * Set by onDone, or by onCloseDialog when registration is chosen; if it is still false when
	 * onDismiss runs, the dismissal is recorded as a user cancel.
	 */
	private boolean mDone = false;
	/**
	 * Passed to the LoginUser constructor for each new dialog.
	 */
	private boolean _notRecovery = false;

//	signleton
	private static CsShowLoginDialogExecutor _instance = new CsShowLoginDialogExecutor();
	public static CsShowLoginDialogExecutor getInstance() { return _instance; }
//	private
	private CsShowLoginDialogExecutor() {;}
//	field
	// TODO_REFACTOR ui への依存をなくして、command でかく
	private LoginPageActivity pi;
	/**
	 * Non-null while a dialog is pending or shown; executeSync creates a dialog only when this is
	 * null, and closeUI and clear reset it.
	 */
	private LoginUser ui;
	/**
	 * UI callbacks write these fields and another thread reads them while it waits, so they are
	 * volatile.
	 */
	volatile String email;
	volatile String coLoginId;
	volatile String loginName;
	volatile String password;
	volatile boolean autoLogin;
	/**
	 * Condition of the poll loop in executeSync; the UI-thread task sets it true, and any callback
	 * that ends the round clears it.
	 */
	private volatile boolean waitForUICallback = false;
	/**
	 * Null means no outcome yet; executeSync ends the round without showing anything when the code
	 * is CANCEL_FROM_USER or NO_ERROR.
	 */
	private volatile CsResponseBaseAbstract loginResponsee;

	public void setAfterAction(ICabinetUserAction afterAction) {
		this.m_afterAction = afterAction;
	}

	public void setStartupMode(boolean startUpMode) {
		this.m_startUpMode = startUpMode;
	}

	/**
	 * Releases the waiting thread without changing the recorded response.
	 */
	void endProcess() {
		this.waitForUICallback = false;
	}

	@Override
	public void executeSync() throws InterruptedException {
		CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				waitForUICallback = true;
				// 既にキャンセルされているなら後始末
				if (loginResponsee != null && loginResponsee.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
					waitForUICallback = false;
					closeUI();
				} else {
					CsDCUserInfoSettings settings = 	CsDCUserInfoSettings.getInstanceFromSystemSettings();
					final CsDCUserInfo userInfo = settings.getUserInfo();
					// 既に成功しているなら後始末
					if (loginResponsee != null && loginResponsee.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
						waitForUICallback = false;
						closeUI();
					// Fragmentがまだ無ければ表示する
					} else if (ui == null) {
						// ui is assigned right after the inner task is posted, so a second
						// executeSync call does not create a second dialog while the first is
						// still pending.
						// A new dialog starts undone; onDismiss may run more than once per close,
						// so the flag is not reset there.
						mDone = false;
						final LoginUser lu =  new LoginUser(_notRecovery);
						lu.set_startUpMode(m_startUpMode);

						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								// The current activity is looked up inside the posted task, so the
								// activity in front when the task runs hosts the dialog.
								Activity ctx = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
								if (ctx != null) {
									FragmentManager fm = ctx.getFragmentManager();
									// userType 1 gives NONE_SIGNUP, 2 gives INTERIM_REGISTRATION,
									// and any other value, such as 0, gives REGISTRATION; the
									// initial value is always overwritten.
									LoginUser.DisplayTypeOfLogin option = LoginUser.DisplayTypeOfLogin.NONE_SIGNUP;
									// TODO_REFACTOR マジック定数

									// 登録ユーザ
									if (userInfo.userType == 1) {
										option = LoginUser.DisplayTypeOfLogin.NONE_SIGNUP;
									// 仮登録ユーザ
									} else if (userInfo.userType == 2) {
										option = LoginUser.DisplayTypeOfLogin.INTERIM_REGISTRATION; // 仮登録
									} else {
										option = LoginUser.DisplayTypeOfLogin.REGISTRATION; // 登録
									}
									lu.showDialog(fm, option);
								} else {
									// With no activity to host the dialog, the round is recorded
									// as a user cancel and the wait is released, so executeSync
									// returns with CANCEL_FROM_USER.
									onHandleCancelLogin();
									waitForUICallback = false;
								}
							}
						});
						ui = lu;
					}
				}
				return null;
			}
		});

			// UI からのコールバックを待つ
			while (waitForUICallback) {
				// Each pass sleeps 10 ms; an interrupt ends the wait with InterruptedException,
				// and loginResponsee keeps whatever value it had.
				Thread.sleep(10);
			}
	}

	/**
	 * Only clears the reference, on the UI thread, so that the next executeSync builds a new
	 * dialog; it does not close a dialog that is on screen.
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

	public void onHandleLogin(final String email, final String password) {
		this.email = email;
		this.password = password;
		this.autoLogin = true;
		CsLoginResponse response = new CsLoginResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.TODO_DO_OLGIN;
		this.loginResponsee = response;
		this.waitForUICallback = false;
	}

	/**
	 * Same response and release as the two-argument form, but it fills coLoginId and loginName and
	 * leaves email and autoLogin unchanged.
	 */
	public void onHandleLogin(String coLoginId, String loginName, String password) {
		this.coLoginId = coLoginId;
		this.loginName = loginName;
		this.password = password;
		CsLoginResponse response = new CsLoginResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.TODO_DO_OLGIN;
		this.loginResponsee = response;
		this.waitForUICallback = false;
	}

	/**
	 * Only replaces the response and leaves the wait flag alone; onDismiss releases the wait
	 * afterwards through onDestroyView.
	 */
	public void onHandleCancelLogin() {
		CsLoginResponse response = new CsLoginResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
		this.loginResponsee = response;
	}

	public void onHandleRegister() {
		CsLoginResponse response = new CsLoginResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.TODO_SHOW_REGISTERDIALOG;
		this.loginResponsee = response;
	}

	public void onHandleResetPassword(final String email) {
		this.email = email;
		CsLoginResponse response = new CsLoginResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.TODO_RESET_PASSWORD;
		this.loginResponsee = response;
		this.waitForUICallback = false;
	}

	/**
	 * Unlike onHandleCancelLogin, this also releases the waiting thread.
	 */
	public void closeDialog() {
		CsLoginResponse response = new CsLoginResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
		this.loginResponsee = response;
		this.waitForUICallback = false;
	}

// ICsUISyncExecutor

	@Override
	public void clear() {
		this.ui = null;
		this.email = null;
		this.password = null;
		this.waitForUICallback = false;
		this.loginResponsee = null;
	}

	@Override
	public Object getCreatedView() {
		return this.ui;
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return this.loginResponsee;
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		final LoginUser _ui = this.ui;
		if(sub instanceof CsReLoginExecutor) {
			final CsReLoginExecutor reloginExecutor = (CsReLoginExecutor)sub;
			if(_ui != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						_ui.onHandleLoginResponseSuccess(reloginExecutor.getResponseState());
					}
				});
			}
			this.loginResponsee = sub.getResponseState();
		} else if(sub instanceof CsResetPasswordExecutor) {
			final CsResetPasswordExecutor resetPassExecutor = (CsResetPasswordExecutor)sub;
			if(_ui != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						_ui.onHandleResetPasswordSuccess(resetPassExecutor.getResponseState());
					}
				});
			}
		this.loginResponsee = null;
		}
		sub.clear();
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		final LoginUser _ui = this.ui;
		if(_ui != null) {
			// TODO_REFACTOR クラスで判定 = 良くない
			if(sub instanceof CsReLoginExecutor) {
				final CsReLoginExecutor reloginExecutor = (CsReLoginExecutor)sub;
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						_ui.onHandleLoginResponseFail(reloginExecutor.getResponseState());
					}
				});
			} else if(sub instanceof CsResetPasswordExecutor) {
				final CsResetPasswordExecutor resetPassExecutor = (CsResetPasswordExecutor)sub;
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						_ui.onHandleResetPasswordFail(resetPassExecutor.getResponseState());
					}
				});
			}
			this.loginResponsee = sub.getResponseState();
			sub.clear();
		}
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		this.loginResponsee = sub.getResponseState();
		sub.clear();
	}


	// ui call back

	public void onDestroyView() {
		this.closeUI();
		this.waitForUICallback = false;
	}

	/**
	 * Only onDone false with retry true acts: (false, true) marks the round done and stores the
	 * register request, and the other three combinations do nothing.
	 */
	public void onCloseDialog(boolean onDone, boolean retry) {
		if (!onDone && retry) {
			mDone = true;
			// 登録処理
			this.onHandleRegister();
		}
	}

	public void onClickLoginButton(HashMap<String, Object> paramMap) {
		// A missing key gives null, and a value that is not a String throws ClassCastException.
		final String email = (String)paramMap.get(Key_Mailaddress);
		final String password = (String)paramMap.get(Key_Password);
		this.onHandleLogin(email, password);
	}

	public void onClickForgotPassButton(HashMap<String, Object> paramMap) {
		final String email = (String)paramMap.get(Key_Mailaddress);
		this.onHandleResetPassword(email);
	}

	public void onDone() {
		mDone = true;
	}

	/**
	 * The cancel is recorded before onDestroyView releases the wait, so the waiting thread already
	 * sees the final response when it wakes.
	 */
	public void onDismiss() {
		if (!mDone) {
			onHandleCancelLogin();
		}
		if (m_afterAction != null) {
			m_afterAction.action(false);
		}
		onDestroyView();
	}

	public void setNotRecovery(boolean notRecovery) {
		this._notRecovery = notRecovery;
	}
}
