/*
 * Passes the EULA dialog's button and view-lifecycle events on to the shared singleton executor.
 * Yes records an agreement and No records a cancellation. If the view is destroyed before OnDone
 * was called, a cancellation is recorded first, so a dialog closed any other way still releases
 * the waiting thread with a response.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.RequiredEulaTaskCallBack;

import java.io.Serializable;

public class CsShowRequiredEULADialogCallback implements RequiredEulaTaskCallBack, Serializable {

	private static final long serialVersionUID = -8451445668460995131L;
	private boolean onDone = false;

	@Override
	public void OnClickYesButton_RequiredEulaTaskCallBack() {
		CsShowRequiredEulaDialogExecutor executor = CsShowRequiredEulaDialogExecutor.getInstance();
		executor.onHandeAgree();
	}

	@Override
	public void OnClickNoButton_RequiredEulaTaskCallBack() {
		CsShowRequiredEulaDialogExecutor executor = CsShowRequiredEulaDialogExecutor.getInstance();
		executor.onHandleCancel();
	}

	@Override
	public void OnDestroyView_RequiredEulaTaskCallBack() {
		// onDone is never reset, so after OnDone has been called once, later view destroys skip
		// the cancellation.
		if( !onDone ) {
			CsShowRequiredEulaDialogExecutor.getInstance().onHandleCancel();
		}
		CsShowRequiredEulaDialogExecutor executor = CsShowRequiredEulaDialogExecutor.getInstance();
		executor.onDestroyView();
	}

	@Override
	public void OnDone_RequiredEulaTaskCallBack() {
		onDone = true;
	}
}
