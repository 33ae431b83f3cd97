/*
 * A dialog that asks for a new folder name and lets it finish only when the name is non-empty. The
 * typed text is copied into the stored name on pause, on Done and on recreation, and getFolderName
 * returns it.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;

public class UiFileSelectionCreateFolder extends UiDialog {

	private EditText _editText;
	private String _folderName = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_file_selection_create_folder;
		mTitleId = R.string.Cabinet_CreateFolder_Title;

		//Create Dialog
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		_editText = (EditText)dlg.findViewById(R.id.CreateFolder_EditText);
		
		// 保存されたフォルダ名を復元
		if (savedInstanceState != null) {
			_folderName = savedInstanceState.getString("folderName");
		}
		// A saved value takes precedence; otherwise a name passed to setFolderName beforehand is
		// shown.
		if (_folderName != null) {
			_editText.setText(_folderName);
		}
		return dlg;
	}

	@Override
	public void onDone(View view) {
		// An empty name shows an alert and skips super.onDone, so the dialog stays open.
		if(isInputCheck()) {
			super.onDone(view);
		}
	}

	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	@SuppressWarnings("static-access")
	private boolean isInputCheck(){
		// Stored even when empty, so getFolderName returns the empty text after a rejected Done.
		_folderName = _editText.getText().toString();
		
		if(_folderName == null || _folderName.length() == 0)
		{
			CabinetUtils.showMsgDialog(
				getActivity(),
				getResources().getString(R.string.Cabinet_CreateFolder_Alert_No_Title));
			return false;
		}
		return true;
	}

	public String getFolderName() {
		return _folderName;
	}

	public void setFolderName(String _folderName) {
		this._folderName = _folderName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// 情報保存
		outState.putBoolean(Key_ReconstructDialogFlag, true);
		// Uses the same key that onCreateDialog reads back.
		outState.putString("folderName", _editText.getText().toString());
	}

	@Override
	public void onPause() {
		super.onPause();

		_folderName = _editText.getText().toString();

	}
}
