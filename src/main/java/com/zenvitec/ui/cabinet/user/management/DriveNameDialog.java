/*
 * Edits a drive name: the field starts with the name passed to the constructor, and the caller
 * reads the result back through getDriveName. Done with an empty field shows a message and keeps
 * the dialog open. Otherwise the text is stored in m_driveName before the base onDone runs.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

@SuppressLint("ValidFragment")
public class DriveNameDialog extends UiDialog {
	
	String m_driveName;
	TextView m_driveNameText;
	
	public String getDriveName() {
		return m_driveName;
	}
	
	public DriveNameDialog() {
		
	}
	
	public DriveNameDialog(String driveName) {
		mTitleId = R.string.CabinetSd_MakeDrive_DgTitle;
		m_driveName = driveName;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mViewId = R.layout.dialog_cabinet_rename_drive;
		mDone = true;
		mCancel = true;
		mBack = false;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		if (savedInstanceState == null) {
			// The text view is looked up only on a fresh creation, and onSaveInstanceState and
			// onDone both depend on it being set.
			m_driveNameText = (TextView) dlg.findViewById(R.id.driveNameText);
			m_driveNameText.setText(m_driveName);
			
		}
		
		return dlg;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Copies the current text into m_driveName, so getDriveName reflects what was typed even
		// if the dialog never reaches done.
		m_driveName = m_driveNameText.getText().toString();
	}

	@Override
	public void onDone(View view) {
		m_driveName = m_driveNameText.getText().toString();
		// Returning without calling super.onDone keeps the dialog open for another try.
		if (m_driveName == null || m_driveName.isEmpty()) {
			CmUtils.confirmDialog(R.string.CabinetSd_MakeDrive_DgMsg_NoInputName, 0, null);
			return;
		} 
		else {
			super.onDone(view);
		}
	}
}
