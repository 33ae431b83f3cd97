package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;

public class CsShowSyncConflictAlertDialogExecutor implements ICsUISyncExecutor {

	private volatile CsResponseBaseAbstract response;
	private volatile boolean waitForUICallback = false;

	@Override
	public void executeSync() throws Exception {
		// Set before the UI work is posted, so the poll below cannot see false before the dialog
		// exists.
		waitForUICallback = true;
		final CsShowSyncConflictAlertDialogExecutor executor = this;
		CmTaskManager.getInstance().runOnUIThread( new Runnable() {
			@Override
			public void run() {
				UiCurrentActivityManager activityManager = UiCurrentActivityManager.getInstance();
				Activity activity = activityManager.getCurrentActivity();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme );
				alertDialogBuilder.setMessage( activity.getResources().getString( R.string.Cabinet_Msg_Confrict_SyncProcess ) );
				alertDialogBuilder.setPositiveButton( activity.getResources().getString( R.string.Msg_YES ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id) {
						// The button handlers write through the captured executor and then clear
						// the flag, which releases executeSync.
						executor.response = new CsLockUserResponse();
						executor.response.errorCode = CsCloudServiceErrorCode.TODO_LOCK_FORCE;
						executor.waitForUICallback = false;
					}
				});
				
				alertDialogBuilder.setNegativeButton( activity.getResources().getString( R.string.Msg_NO ), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick( DialogInterface dialog, int id) {
						executor.response = new CsLockUserResponse();
						executor.response.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
						executor.waitForUICallback = false;
					}
				});

				// ダイアログ表示
				CabinetUtils.showCabinetAlertDialog( activity, alertDialogBuilder );
			}
		} );
		// Checks every 10 ms; only a button press clears the flag.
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
