/*
 * Receives button and lifecycle events from both the email login view and the login page view, and
 * forwards each one to the shared login dialog executor instance. Form values are read from the
 * event map by key. onDone records whether the view finished normally, so that destroying the view
 * without finishing counts as a cancel before the executor is told the view is gone.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.LoginPageTaskCallBack;
import com.zenvitec.nt.cabinet.user.LoginUserTaskCallBack;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;

import java.io.Serializable;
import java.util.Map;

public class CsShowLoginDialogCallback implements LoginUserTaskCallBack, LoginPageTaskCallBack, Serializable {
	private static final long serialVersionUID = 3145066708997046780L;
	/**
	 * Stays false until a done callback arrives. It is checked when the view is destroyed.
	 */
	private boolean onDone = false;
	/**
	 * Optional action run with false whenever the email login view is destroyed. The login page
	 * view never runs it.
	 */
	private ICabinetUserAction m_afterAction;
	
	public CsShowLoginDialogCallback() {
		super();
	}
	
	public CsShowLoginDialogCallback(ICabinetUserAction action) {
		super();
		this.m_afterAction = action;
	}
	
	@Override
	public void OnClickLoginButton_LoginUserTaskCallBack(
			Map<String, Object> paramMap) {
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		// The values are cast straight to String, so a missing key gives null, and a value of
		// another type throws a ClassCastException.
		String email = (String)(paramMap.get("mailaddress"));
		String password = (String)(paramMap.get("password"));
		sle.onHandleLogin(email,password);
	}

	@Override
	public void OnClickCancelButton_LoginUserTaskCallBack() {
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onHandleCancelLogin();
	}

	@Override
	public void OnClickReentryButton_LoginUserTaskCallBack() {
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onHandleRegister();
	}

	@Override
	public void OnDestroyView_LoginUserTaskCallBack() {
		// A view closed without a done signal, for example dismissed, is reported as a cancelled
		// login.
		if (onDone == false) {
			CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
			sle.onHandleCancelLogin();
		}
		if (m_afterAction!=null) {
			m_afterAction.action(false);
		}
		
		// The destroy notice is sent after any cancel, so the executor sees the cancel first.
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onDestroyView();
	}

	@Override
	public void OnClickForgotPassButton_LoginUserTaskCallBack(
			Map<String, Object> paramMap) {
		String email = (String)(paramMap.get("mailaddress"));
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onHandleResetPassword(email);
	}

	@Override
	public void OnDone_LoginUserTaskcallback() {
		this.onDone = true;
	}

	@Override
	public void OnClickLoginButton_LoginPageTaskCallBack(
			Map<String, Object> paramMap) {
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		// The login page sends a cologinid and a login name in place of an email, and it uses the
		// three-argument onHandleLogin.
		String coLoginId = (String)(paramMap.get("cologinid"));
		String name =  (String)(paramMap.get("loginname"));
		String password = (String)(paramMap.get("password"));
		sle.onHandleLogin(coLoginId, name, password);
	}

	@Override
	public void OnClickCancelButton_LoginPageTaskCallBack() {
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onHandleCancelLogin();
	}

	@Override
	public void OnClickReentryButton_LoginPageTaskCallBack() {
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onHandleRegister();
	}

	@Override
	public void OnDestroyView_LoginPageTaskCallBack() {
		if (this.onDone == false) {
			CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
			sle.onHandleCancelLogin();
		}
		CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
		sle.onDestroyView();
	}

	@Override
	public void OnDone_LoginPageTaskcallback() {
		this.onDone = true;
	}

}
