/*
 * Passes the registration dialog's callbacks on to the shared CsShowRegisterDialogExecutor. The
 * entry button forwards nickname, mail address and password from the map. On dismissal a cancel is
 * recorded unless OnDone came first, and the executor is then told to end its wait.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.EntryUserTaskCallBack;

import java.io.Serializable;
import java.util.Map;

public class CsShowRegisterDialogCallback implements EntryUserTaskCallBack, Serializable {
	private static final long serialVersionUID = 6829061843900729332L;
	/**
	 * Each dialog gets a new callback, so this flag starts false for every dialog.
	 */
	private boolean onDone = false;
	@Override
	public void OnClickEntryButton_EntryUserTaskCallBack(
			Map<String, Object> paramMap) {
		final String nickname = (String) paramMap.get("nickname");
		final String email = (String) paramMap.get("mailaddress");
		final String password = (String) paramMap.get("password");
		CsShowRegisterDialogExecutor.getInstance().onHandleRegister(nickname, email, password);
	}

	@Override
	public void OnClickCancelButton_EntryUserTaskCallBack() {
		CsShowRegisterDialogExecutor.getInstance().onHandleCancelRegister();
	}

	@Override
	public void OnDismiss_EntryUserTaskCallBack() {
		if (!onDone) {
			CsShowRegisterDialogExecutor.getInstance().onHandleCancelRegister();
		}
		CsShowRegisterDialogExecutor.getInstance().onDismiss();	}

	@Override
	public void OnDone_EntryUserTaskCallBack() {
		this.onDone = true;
	}
}
