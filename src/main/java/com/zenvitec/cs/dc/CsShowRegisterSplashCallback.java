/*
 * Same role as CsShowRegisterShplashCallback, but for the view-based splash. After the base class
 * handles each event, it reports the user's choice to the shared CsShowRegisterSplashExecutor, and
 * destroy only ends the wait.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.UserViewTaskCallBack;

import java.io.Serializable;

public class CsShowRegisterSplashCallback extends UserViewTaskCallBack implements Serializable {

	private static final long serialVersionUID = 1551354975815518939L;

	@Override
	public void OnClickEntryUserButton_UserViewTaskCallBack() {
		// executeSync places this callback in the UserView arguments, so it keeps working when the
		// fragment is restored from them.
		super.OnClickEntryUserButton_UserViewTaskCallBack();

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onHandleShowRegisterDialog();
	}

	@Override
	public void OnClickLoginUserButton_UserViewTaskCallBack() {
		super.OnClickLoginUserButton_UserViewTaskCallBack();

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onHandleDoLogin();
	}

	@Override
	public void OnClickCancelButton_UserViewTaskCallBack(){
		super.OnClickCancelButton_UserViewTaskCallBack();

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onHandleCancelRegister();
	}

	@Override
	public void OnDestroy_UserViewTaskCallBack() {
		super.OnDestroy_UserViewTaskCallBack();

		CsShowRegisterSplashExecutor executor = CsShowRegisterSplashExecutor.getInstance();
		executor.onDestroyView();
	}
}
