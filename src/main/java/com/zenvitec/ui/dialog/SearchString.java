/*
 * Prefills a search dialog from the search condition held by MainActivity and writes the edited
 * condition back on done. The radio group chooses whether the text is matched against titles, note
 * content, or both. When the dialog is for a shared drive, the content and both options are
 * disabled.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;

public class SearchString extends UiDialog {
	
	private EditText	_editText;
	private UiRadioGroup	_targetGrp;
	private boolean		_isSharedDrive = false;
	
	public SearchString(boolean isSharedDrive) {
		_isSharedDrive = isSharedDrive;
	}
	
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		mViewId = R.layout.dialog_search_string;
		mTitleId = R.string.Cabinet_Search_String_Title;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		_editText = (EditText) dlg.findViewById(R.id.SearchString_EditText);
		_targetGrp = (UiRadioGroup) dlg.findViewById(R.id.radiogroup_target);
	
		// Prefills only a fresh dialog; restored state already holds the user's text and
		// selection.
		if (!restoreInstanceStateIfAvailable(dlg)) {
			String textStr = "";
			int targetButtonId = R.id.target_title;
			
			String titleStr = MainActivity.getSearchTitleString();
			String contentStr = MainActivity.getSearchTextString();
			// Title text takes priority for the field; for example, title "a" and content "b" give
			// text "a" with both selected, while content alone selects the note button. With
			// neither set, the field is empty and title is selected.
			if (titleStr != null || contentStr != null) {
				
				if (titleStr != null) {
					textStr = titleStr;
				}
				else {
					textStr = contentStr;
				}

				if (titleStr != null && contentStr != null) {
					targetButtonId = R.id.target_titlenote;
				}
				else if (titleStr != null) {
					targetButtonId = R.id.target_title;
				}
				else if (contentStr != null) {
					targetButtonId = R.id.target_note;
				}
			}
			
			_editText.setText(textStr);
			_targetGrp.setCurrentButton(targetButtonId);
		}
		
		// Runs after prefill or restore, so these options are disabled even when one of them was
		// prefilled or restored as selected.
		dlg.findViewById(R.id.target_note).setEnabled(_isSharedDrive ? false : true);
		dlg.findViewById(R.id.target_titlenote).setEnabled(_isSharedDrive ? false : true);
		
		return dlg;
	}
	
	public void onDone(View view) {
		String textStr = _editText.getText().toString();
		int selId = _targetGrp.getCurrentButton();
		String titleStr = null;
		// Choosing both sets title and content to the same text; title-only leaves content null,
		// and note-only leaves title null.
		if (selId == R.id.target_title || selId == R.id.target_titlenote) {
			titleStr = textStr;
		}
		
		MainActivity.setSearchCondition(null, titleStr, selId == R.id.target_note || selId == R.id.target_titlenote ? textStr : null, false);
		
		super.onDone(view);
	}
}
