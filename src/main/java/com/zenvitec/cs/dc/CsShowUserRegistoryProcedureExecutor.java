/*
 * Shows a final-step registration message with a single OK button and blocks the calling thread
 * until the dialog is dismissed. Any dismissal records a CsLockUserResponse with NO_ERROR, so the
 * step always ends as a success unless a sub-executor's result replaces it.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;

public class CsShowUserRegistoryProcedureExecutor implements
		ICsUISyncExecutor {

	private volatile CsResponseBaseAbstract response;
	private volatile boolean waitForUICallback = false;

	@Override
	public void executeSync() throws Exception {
		// Raised before posting, so the wait loop cannot finish before the dialog is up.
		waitForUICallback = true;
		final CsShowUserRegistoryProcedureExecutor executor = this;
		CmTaskManager.getInstance().runOnUIThread( new Runnable() {
			@Override
			public void run() {
				UiCurrentActivityManager activityManager = UiCurrentActivityManager.getInstance();
				Activity activity = activityManager.getCurrentActivity();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme );
				alertDialogBuilder.setTitle( activity.getString( R.string.MMJID_MAKE_LAST_STEP_TITLE ));
				alertDialogBuilder.setMessage( activity.getString( R.string.MMJID_MAKE_LAST_STEP_MSG ) );
				// The OK button has no listener of its own; the outcome comes from the dismiss
				// listener.
				alertDialogBuilder.setPositiveButton( activity.getString( R.string.Msg_OK ), null );
				// Cancelable, so the back button also dismisses, and that path reports NO_ERROR
				// too.
				alertDialogBuilder.setCancelable(true);
				UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
				// Every dismissal path ends here, which is the only place the waiting thread is
				// released.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			        @Override
			        public void onDismiss(DialogInterface dialog) {
						executor.response = new CsLockUserResponse();
						executor.response.errorCode = CsCloudServiceErrorCode.NO_ERROR;
						executor.waitForUICallback = false;
			        }
			    });
				alertDialog.show( activity.getFragmentManager(), "EntryUser_showMsgDialog");
			}
		} );
		// Polls every 10 ms until the dismiss listener clears the flag.
		while(waitForUICallback)
		{
			Thread.sleep(10);
		}
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return response;
	}

	@Override
	public void clear() {
		response = null;
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		response =  sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		response =  sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
	}

	@Override
	public Object getCreatedView() {
		return null;
	}
}
