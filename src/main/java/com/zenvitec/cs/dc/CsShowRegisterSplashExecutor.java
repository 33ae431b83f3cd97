/*
 * Shows a splash UserView fragment where the user chooses to register, log in or cancel, and
 * blocks the calling thread until a choice arrives. executeSync adds the fragment over the current
 * activity's content, then checks waitForUICallback every 10 ms. CsShowRegisterSplashCallback
 * calls the onHandle methods, which store one of the nested response types in showUIResponse and
 * release the wait. The caller reads the choice through getResponseState, and each sub-executor
 * outcome replaces it.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.os.Bundle;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.UserView;

import java.util.concurrent.Callable;

class CsShowRegisterSplashExecutor implements ICsUISyncExecutor {
	// signleton
	private static CsShowRegisterSplashExecutor _instance = new CsShowRegisterSplashExecutor();
	public static CsShowRegisterSplashExecutor getInstance() { return _instance; }
	// private
	private CsShowRegisterSplashExecutor() {;}
	/**
	 * Null means no choice yet; executeSync skips the splash for NO_ERROR and CANCEL_FROM_USER.
	 */
	private volatile CsResponseBaseAbstract showUIResponse;
	private volatile boolean waitForUICallback = false;

	@Override
	public void executeSync() throws InterruptedException {
		CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				waitForUICallback = true;
				if (showUIResponse != null && showUIResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
					// The flag was set true above; closeUI clears it in a later UI-thread task, so
					// the loop ends once that task runs.
					closeUI();
				} else if (showUIResponse != null && showUIResponse.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
					waitForUICallback = false;
				} else {
					final Activity x = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();

					if (x != null) {
						final UserView uv = new UserView();
						final Bundle args = new Bundle();
						final CsShowRegisterSplashCallback cb = new CsShowRegisterSplashCallback();
						args.putSerializable(UserView.Key_UserViewTaskCallBack, cb);
						uv.setArguments(args);

						final String tag = "UserView";
						// The fragment goes on the back stack under the same tag that names it.
						x.getFragmentManager().beginTransaction().add(android.R.id.content, uv, tag).addToBackStack(tag).commit();
					} else {
						// error
						onHandleCancelRegister();
						waitForUICallback = false;
					}
				}
				return null;
			}
		});

		// UI からのコールバックを待つ
		while (this.waitForUICallback) {
			// Each pass sleeps 10 ms until a callback or onDestroyView clears the flag.
			Thread.sleep(10);
		}
	}


	/**
	 * Only releases the wait, on the UI thread; it does not remove the fragment.
	 */
	private void closeUI() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				waitForUICallback = false;
			}
		});
	}

	/**
	 * Each nested response fixes its code in the constructor, and only that code tells them apart.
	 */
	static class CsShowSplashDialogResponseToDoRegister extends CsResponseBaseAbstract {
		public CsShowSplashDialogResponseToDoRegister() {
			this.errorCode = CsCloudServiceErrorCode.TODO_SHOW_REGISTERDIALOG;
		}
	}
	static class CsShowSplashDialogResponseToDoLogin extends CsResponseBaseAbstract {
		public CsShowSplashDialogResponseToDoLogin() {
			this.errorCode = CsCloudServiceErrorCode.TODO_SHOW_LOGINDIALOG;
		}
	}
	static class CsShowSplashDialogResponseCancel extends CsResponseBaseAbstract {
		public CsShowSplashDialogResponseCancel() {
			this.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
		}
	}

	public void onHandleShowRegisterDialog() {
		CsShowSplashDialogResponseToDoRegister showRegister = new CsShowSplashDialogResponseToDoRegister();
		this.showUIResponse = showRegister;
		this.waitForUICallback = false;
	}

	public void onHandleCancelRegister() {
		// Logged at error level; the response below is what the caller sees.
		CmLog.error("splash canceld");
		CsShowSplashDialogResponseCancel response = new CsShowSplashDialogResponseCancel();
		response.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
		this.showUIResponse = response;
		this.waitForUICallback = false;
	}

	public void onHandleDoLogin() {
		CsShowSplashDialogResponseToDoLogin showRegister = new CsShowSplashDialogResponseToDoLogin();
		this.showUIResponse = showRegister;
		this.waitForUICallback = false;
	}

	@Override
	public void clear() {
		this.showUIResponse = null;
		this.waitForUICallback = false;
	}

	@Override
	public Object getCreatedView() {
		// Returns the current activity, not the fragment, because this executor keeps no reference
		// to the fragment.
		return UiCurrentActivityManager.getInstance().getCurrentActivity();
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return this.showUIResponse;
	}

	public void onDestroyView() {
		// Ends the wait without setting a response, so the caller sees the last stored choice, or
		// null if there was none.
		CmLog.error("splash ondestroy");
		this.waitForUICallback = false;
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		// Each sub-executor outcome replaces the splash choice, and the sub-executor is cleared.
		this.showUIResponse = sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		this.showUIResponse = sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		this.showUIResponse = sub.getResponseState();
		sub.clear();
	}


}
