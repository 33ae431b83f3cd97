/*
 * Edits a bookmark's title and address in a dialog. The caller sets both values before showing it,
 * and onStart copies them into the two text fields. onSaveInstanceState and onDone copy the fields
 * back, so the getters then return what the user typed.
 */
package com.zenvitec.un.web;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

public class BookmarkEditDialog extends UiDialog {
	private String _title;
	private String _address;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getAddress() {
		return _address;
	}
	
	public void setAddress(String address) {
		_address = address;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These ids are assigned before the base class builds the dialog, so it is created with
		// the bookmark edit layout and title.
		mViewId = R.layout.dialog_bookmark_edit;
		mTitleId = R.string.BookmarkEdit_Title;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		restoreInstanceStateIfAvailable(dlg);
		
		return dlg;
	}
	
	/**
	 * With true, it reads both text fields into the fields; with false, it writes the fields into
	 * the views. It does nothing while no dialog exists.
	 */
	private void updateData(boolean saveAndVaildate) {
		Dialog dlg = this.getDialog();
		if (dlg == null) return;
		
		EditText title = (EditText) dlg.findViewById(R.id.bookmark_title);
		EditText address = (EditText) dlg.findViewById(R.id.bookmark_address);
		
		if (saveAndVaildate) {
			_title = title.getText().toString();
			_address = address.getText().toString();
		} else {
			title.setText(_title);
			address.setText(_address);
		}
	}
	
	@Override
	public void onStart() {
		// The stored values are pushed into the views before the base start runs, so the fields
		// show the values that were set before show.
		updateData(false);
		
		super.onStart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		updateData(true);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override 
	public void onDone(View view) {
		// The typed text is pulled into the fields before the base class handles Done, so the
		// close listener can read the edited values through the getters.
		updateData(true);
		
		super.onDone(view);
	}
}
