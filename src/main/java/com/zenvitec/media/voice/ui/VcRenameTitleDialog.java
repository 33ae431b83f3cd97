package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * Dialog for editing a recording's title. init() provides the starting text, and getTitle() reads
 * the edited text back from the field. getTitle() works only after onCreateDialog() has created
 * the field.
 */
public class VcRenameTitleDialog extends UiDialog
{
  private static String Key_VcRenameTitle = "VcRenameTitle";

  private String _initialTitle;
  private UiEditText _titleEditText;

  /**
   * Must be called before the dialog is created for the title to appear in the field.
   */
  public void init(String title)
  {
    _initialTitle = title;
  }

  public String getTitle()
  {
    return _titleEditText.getText().toString();
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    mViewId = R.layout.dialog_voice_rename_title;
    mTitleId = R.string.VOICE_RENAME_TITLE_TITLE;
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    restoreInstanceStateIfAvailable(dlg);
    // 復元
    if(savedInstanceState != null){
      _initialTitle = savedInstanceState.getString(Key_VcRenameTitle);
    }

    _titleEditText = (UiEditText)dlg.findViewById(R.id.voice_title);
    if(_initialTitle != null){
      _titleEditText.setText(_initialTitle);
    }
    // The hint shows whenever the field is empty, including when no initial title was given.
    _titleEditText.setHint(R.string.Cabinet_NoTitle);

    return dlg;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // 再構築フラグを立てる
    outState.putBoolean(Key_ReconstructDialogFlag, true);
    outState.putString(Key_VcRenameTitle, _titleEditText.getText().toString());
  }

}
