/*
 * Shows a dialog that picks a header or footer style from six radio buttons. Index 0 means no
 * text, indexes 1 to 4 are preset styles whose text is their format string, and index 5 is custom
 * text typed in HeaderFooterCustom. _selectIndex and _text are the selection state; they are saved
 * and restored across recreation. On Done the title id and text go to the DocumentSettings
 * fragment found by its tag. The custom sub-dialog calls back set_customString or back_fromCustom.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;

public class HeaderFooter extends UiDialog {

    /**
     * HeaderFooterCustom finds this dialog by this tag, so the dialog must be shown under it.
     */
    public static final String TAG = "HeaderFooterDialog";
    /**
     * Title id of the dialog, also handed to DocumentSettings together with the text on Done.
     */
    private int _dlgtitleid = R.string.DocumentSetting_Header;
    /**
     * Index into _buttonid; 5 is the custom button.
     */
    private int _selectIndex = 0;
    private String _text;

    /**
     * _nameid and _styleid run in parallel and are indexed by button index minus one.
     */
    private int[] _nameid = {R.string.DocSetting_Style_Page1,R.string.DocSetting_Style_Page2,
            R.string.DocSetting_Style_Title,R.string.DocSetting_Style_TitleAndDate};
    private int[] _styleid = {R.string.DocSetting_Format_Page1,R.string.DocSetting_Format_Page2,
            R.string.DocSetting_Format_Title,R.string.DocSetting_Format_TitleAndDate};
    private int[] _buttonid = {R.id.dlg_doc_hed_btn_0,R.id.dlg_doc_hed_btn_1,R.id.dlg_doc_hed_btn_2,R.id.dlg_doc_hed_btn_3,
                                R.id.dlg_doc_hed_btn_4,R.id.dlg_doc_hed_btn_5};

    UiRadioGroup _group;                    //グループバインダ。
    UiRadioButton _custumBtn;

    public void set_dlgtitleid(int _dlgtitleid) {
        this._dlgtitleid = _dlgtitleid;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the values written in onSaveInstanceState.
        if (savedInstanceState != null) { // SECOND PASS
            _dlgtitleid = savedInstanceState.getInt("DialogTitleId");
            _text = savedInstanceState.getString("EditString");
            _selectIndex = savedInstanceState.getInt("SelectIndex");
        }

        //----------------------------------------------------------------
        mViewId = R.layout.dialog_header_footer;
        mTitleId = _dlgtitleid;

        Resources res = CmUtils.getApplicationContext().getResources();

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // buttons 1-4 show the preset styles; the last button is the custom one
        for (int i=1; i< 5;i++) {
            // Each preset title joins its name and its format string. For example, button 2 uses
            // _nameid[1] and _styleid[1].
            UiRadioButton btn = (UiRadioButton) dlg.findViewById(_buttonid[i]);
            String title = String.format("%s %s", res.getString(_nameid[i-1]),res.getString(_styleid[i-1]));
            btn.setMainTitle(title);
        }

        //ラジオボタンの設定

        _group = (UiRadioGroup) dlg.findViewById(R.id.dlg_doc_hed_grp);
        // _selectIndex must be in the range 0 to 5 here, or the array lookup throws.
        _group.setCurrentButton(_buttonid[_selectIndex]);

        _custumBtn = (UiRadioButton) dlg.findViewById(R.id.dlg_doc_hed_btn_5);
        if (_custumBtn != null) {
            _custumBtn.setOnClickListener(new UiRadioButton.OnClickedListener() {
                @Override
                public void onClick(int id) {
                    // Opens the custom sub-dialog only if none is showing; it is shown under the
                    // tag "HeaderFooter".
                    if (getFragmentManager().findFragmentByTag("HeaderFooter") == null) {
                        HeaderFooterCustom subdlg = new HeaderFooterCustom();
                        subdlg.set_dlgtitleid(_dlgtitleid);
                        // Earlier custom text is prefilled only when custom is the current choice.
                        if (_selectIndex == 5) {
                            subdlg.set_text(_text);
                        }
                        subdlg.show(getFragmentManager(), "HeaderFooter");
                    }
                }
            });

            if (_selectIndex == 5) {
                _custumBtn.setSubTitle(_text);
            }
        }

        _group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The last (custom) button is outside this loop; its index is set only by
                // set_customString. Leaving custom clears its subtitle.
                for (int i = 0; i < _buttonid.length-1; i++) {
                    if (checkedId == _buttonid[i]) {
                        if (_selectIndex == 5 && i != 5) {
                            if (_custumBtn != null) {
                                _custumBtn.setSubTitle(null);
                            }
                        }
                        _selectIndex = i;

                        Resources res = CmUtils.getApplicationContext().getResources();
                        // Presets take their format string as the text. For example, index 3 gives
                        // _styleid[2]; index 0 sets the text to null.
                        if (_selectIndex > 0) {
                            _text = res.getString(_styleid[_selectIndex - 1]);
                        } else {
                            _text = null;
                        }
                    }
                }
            }
        });

        restoreInstanceStateIfAvailable(dlg);

        return dlg;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreateDialog.
        outState.putInt("DialogTitleId", _dlgtitleid);
        outState.putString("EditString", _text);
        outState.putInt("SelectIndex", _selectIndex);
    }

    @Override
    public void onDone(View v) {
        super.onDone(v);

        // The text reaches DocumentSettings only if that fragment is currently attached under its
        // TAG.
        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            DocumentSettings dlg = (DocumentSettings) activity.getFragmentManager().findFragmentByTag(DocumentSettings.TAG);
            if (dlg != null) {
                dlg.set_HeaderFooterString(_dlgtitleid, _text);
            }
        }
    }

    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }


    /**
     * Recomputes the index from the checked button and stores it; it gives -1 if no button id
     * matches.
     */
    public int get_selectIndex(){
        int id = _group.getCurrentButton();
        _selectIndex = -1;
        for (int i=0; i < _buttonid.length; i++){
            if(_buttonid[i] == id){
                _selectIndex = i;
                break;
            }
        }
        return _selectIndex;
    }


    /**
     * An empty value selects index 0 and leaves _text unchanged. Any other value is matched
     * against the preset format strings, and when none match the loop ends at 5, the custom index.
     * For example, "abc" gives 5.
     */
    public void set_string(String footer){
        if (footer == null || footer.length() == 0){
            _selectIndex = 0;
        } else {
            _text = footer;

            Resources res = CmUtils.getApplicationContext().getResources();
            int i=1;
            for (; i<5; i++) {
                if (res.getString(_styleid[i-1]).equals(_text)) {
                    break;
                }
            }
            _selectIndex = i;
        }
    }

    public String get_text(){
        return _text;
    }

    /**
     * Needs the dialog's views to be built, because it writes the subtitle of _custumBtn.
     */
    public void set_customString(String text){
        _selectIndex = 5;
        _text = text;
        _custumBtn.setSubTitle(_text);
    }

    /**
     * Checks the button for the stored index again; a cancelled custom entry leaves that index
     * unchanged.
     */
    public void back_fromCustom(){
        _group.setCurrentButton(_buttonid[_selectIndex]);
    }
}
