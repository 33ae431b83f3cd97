/*
 * Shows a free-text dialog for a custom header or footer, prefilled with any earlier custom text.
 * Done passes the typed text to the HeaderFooter dialog through set_customString, and Cancel asks
 * it to re-check its previous button. The title id and the text survive recreation through the
 * saved state.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

public class HeaderFooterCustom extends UiDialog {

    private int _dlgtitleid;
    private String _text;
    private EditText _editText;

    public void set_dlgtitleid(int _dlgtitleid) {
        this._dlgtitleid = _dlgtitleid;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the title and the text saved from the edit box.
        if (savedInstanceState != null) { // SECOND PASS
            _dlgtitleid = savedInstanceState.getInt("DialogTitleId");
            _text = savedInstanceState.getString("EditString");
        }

        //----------------------------------------------------------------
        mViewId = R.layout.dialog_header_footer_custom;
        mTitleId = _dlgtitleid;

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        _editText = (EditText)dlg.findViewById(R.id.dlg_hed_cst_edit);
        // Prefills the box with the text set by set_text or restored from saved state.
        if (_editText != null) {
            _editText.setText(_text);
        }

        restoreInstanceStateIfAvailable(dlg);

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("DialogTitleId", _dlgtitleid);
        // Saves the box's current contents rather than _text, so unsaved typing survives
        // recreation.
        outState.putString("EditString", _editText.getText().toString());
    }

    @Override
    public void onDone(View v) {
        super.onDone(v);

        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            // Finds the parent dialog by HeaderFooter.TAG; if it is not found, the typed text is
            // dropped.
            HeaderFooter dlg = (HeaderFooter) activity.getFragmentManager().findFragmentByTag(HeaderFooter.TAG);
            if (dlg != null) {
                dlg.set_customString(_editText.getText().toString());
            }
        }
    }

    @Override
    public void onCancel(View v) {
        super.onCancel(v);

        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            HeaderFooter dlg = (HeaderFooter) activity.getFragmentManager().findFragmentByTag(HeaderFooter.TAG);
            if (dlg != null) {
                dlg.back_fromCustom();
            }
        }
    }

    /**
     * Copies the box's current text into _text before returning it.
     */
    public String get_text() {
        _text = _editText.getText().toString();
        return _text;
    }

    public void set_text(String text) {
        this._text = text;
    }
}
