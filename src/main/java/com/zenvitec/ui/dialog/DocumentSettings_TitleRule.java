/*
 * A dialog for editing a note template's title rule. The caller sets the public titleRule before
 * showing it and reads it afterwards. On Done, non-empty text is validated as a document title,
 * and an error message keeps the dialog open.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiEditText;

/**
 * NoteTemplate title rule setting dialog.
 */
public class DocumentSettings_TitleRule extends UiDialog {

	public String titleRule;	
    private UiEditText _titleRuleText;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId  = R.layout.dialog_doc_settings_titlerule;
		mTitleId = R.string.Editor_NoteTemplate_Setting_TitleRule;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		this._titleRuleText = (UiEditText) dlg.findViewById(R.id.titleRuleText);
		this._titleRuleText.setText(titleRule);
		restoreInstanceStateIfAvailable(dlg);
		
		return dlg;
	}

	@Override
	public void onDone(View v) {
		titleRule = this._titleRuleText.getText().toString();
		
		// Empty text skips validation and closes the dialog with an empty rule.
		if(titleRule != null && titleRule.length() > 0) {
			String errorMessage = CabinetUtils.getValidDocumentTitleError(titleRule);
			if(errorMessage != null && errorMessage.length() > 0) {
				// エラーメッセージ出力
				CmUtils.confirmDialog(errorMessage, null, null);
				// Returning before super.onDone leaves the dialog open so the user can correct the
				// rule.
				return;
			}
		}
		super.onDone(v);
	}
}
