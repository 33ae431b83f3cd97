/*
 * Supplies the dialog services behind ICmUIProvider: it maps the OK and CANCEL resource ids to
 * localized strings from the application context, and builds and shows alert dialogs on whichever
 * activity UiCurrentActivityManager reports as current. One lazily created instance is reached
 * through getInstance. Callers get a builder from createAlertDialogBuilder, fill it, then pass it
 * to showAlertDialog, which wraps it in a UiAlertDialog fragment.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiAlertDialog;

public class UiDialogProvider implements ICmUIProvider {
	private static UiDialogProvider sInstance = null;
	
	private UiDialogProvider() {
	}
	
	public static UiDialogProvider getInstance() {
		if (sInstance == null) {
			sInstance = new UiDialogProvider();
		}
		return sInstance;
	}
	
	
	

	@Override
	public String getResourceString(ResourceId resId) {
		// Stays null for any ResourceId other than OK and CANCEL, since only those two cases
		// assign it.
		String str = null;
		
		switch (resId) {
		case OK:
			str = getResourceString(R.string.Msg_OK);
			break;
		case CANCEL:
			str = getResourceString(R.string.Msg_CANCEL);
			break;
		}
		
		return str;
	}
	
	private String getResourceString(int resId) {
        return CmUtils.getApplicationContext().getString(resId);
	}

	@Override
	public AlertDialog.Builder createAlertDialogBuilder() {
		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		return new AlertDialog.Builder(act, R.style.UiAlertDialogTheme);
	}

	@Override
	public void showAlertDialog(AlertDialog.Builder builder, String tag) {
		showAlertDialog(builder, null, tag);
	}
	
	@Override
	public void showAlertDialog(AlertDialog.Builder builder, DialogInterface.OnDismissListener dismissListener, String tag) {
		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
		UiAlertDialog dlg = new UiAlertDialog(builder);
		if (dismissListener != null) {
			dlg.setOnDismissListener(dismissListener);
		}
		dlg.show(act.getFragmentManager(), "selectDialog");
	}

}
