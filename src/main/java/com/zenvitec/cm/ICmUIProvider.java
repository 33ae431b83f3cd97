/*
 * Supplies dialog strings by resource id, creates alert dialog builders, and shows a built dialog
 * under a tag, with an optional dismiss listener.
 */
package com.zenvitec.cm;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * cm のダイアログ表示をアプリのリソースと画面につなぐ.
 */
public interface ICmUIProvider {
	enum ResourceId {
		OK,
		CANCEL,
	}
	
	String getResourceString(ResourceId resId);
	AlertDialog.Builder createAlertDialogBuilder();
	void showAlertDialog(AlertDialog.Builder builder, String tag);
	void showAlertDialog(AlertDialog.Builder builder, DialogInterface.OnDismissListener dismissListener, String tag);
}
