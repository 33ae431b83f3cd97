/*
 * Activity-based splash callback. After the base class handles each event, it reports the user's
 * choice to the shared CsShowRegisterSplashExecutor. Entry asks for the register dialog, login
 * asks for the login dialog, and cancel records a cancel. Destroy ends the executor's wait without
 * setting a response.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;

import com.zenvitec.nt.cabinet.user.UserViewActivityTaskCallBack;

import java.io.Serializable;

public class CsShowRegisterShplashCallback extends UserViewActivityTaskCallBack implements Serializable {

	private static final long serialVersionUID = 1551354975815518939L;

	@Override
	public void OnClickEntryUserButton_UserViewActivityTaskCallBack(Activity activity) {
		// The superclass handler runs first, so the executor's wait is released only after it
		// returns.
		super.OnClickEntryUserButton_UserViewActivityTaskCallBack(activity);

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onHandleShowRegisterDialog();
	}

	@Override
	public void OnClickLoginUserButton_UserViewActivityTaskCallBack(Activity activity) {
		super.OnClickLoginUserButton_UserViewActivityTaskCallBack(activity);

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onHandleDoLogin();
	}

	@Override
	public void OnClickCancelButton_UserViewActivityTaskCallBack(Activity activity){
		super.OnClickCancelButton_UserViewActivityTaskCallBack(activity);

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onHandleCancelRegister();
	}

	@Override
	public void OnDestroy_UserViewActivityTaskCallBack() {
		super.OnDestroy_UserViewActivityTaskCallBack();

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onDestroyView();
	}
}
