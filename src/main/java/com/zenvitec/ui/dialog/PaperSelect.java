/*
 * Offers twelve paper sizes as radio buttons and reports the chosen paper and print size to the
 * editor. Callers can preselect a size with set_selectIndex or set_paperSize before showing it,
 * and onCreateDialog checks the matching button. On Done, the checked button's position indexes
 * the UiPaperSize table. The dialog then passes itself in the command context, so the handler
 * reads the results through get_paperSize and get_printSize.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiPaperSize;
import com.zenvitec.ui.common.UiRadioGroup;

public class PaperSelect extends UiDialog {

    private SizeF _paperSize = new SizeF();
    private SizeF _printSize = new SizeF();
    private int _selectIndex = -1;
    private UiPaperSize _paperlist = new UiPaperSize();
    UiRadioGroup _group;
    /**
     * Button order must match the UiPaperSize table: position i here is paper size i there.
     */
    private int[] _buttonid = 
    {
            R.id.editor_dlg_paperselect_btn_1,
            R.id.editor_dlg_paperselect_btn_2,
            R.id.editor_dlg_paperselect_btn_3,
            R.id.editor_dlg_paperselect_btn_4,
            R.id.editor_dlg_paperselect_btn_5,
            R.id.editor_dlg_paperselect_btn_6,
            R.id.editor_dlg_paperselect_btn_7,
            R.id.editor_dlg_paperselect_btn_8,
            R.id.editor_dlg_paperselect_btn_9,
            R.id.editor_dlg_paperselect_btn_10,
            R.id.editor_dlg_paperselect_btn_11,
            R.id.editor_dlg_paperselect_btn_12,
    };
    
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {   
        mViewId  = R.layout.dialog_paperselect;
        mTitleId = R.string.Menu_Paper_Size_Prop;
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        _group = (UiRadioGroup)dlg.findViewById(R.id.radiogroup_papersize);
        // -1 means no preselection, so no button is checked.
        if (_selectIndex >= 0){
            _group.setCurrentButton(_buttonid[_selectIndex]);
        }
        
        restoreInstanceStateIfAvailable(dlg);
        return dlg;
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDone(View view) {
        super.onDone(view);     
        
        NtEditorWindowController editor = NtEditorWindowController.getInstance();

        if (editor != null) {
            _selectIndex = get_selectIndex();
            // If no button is checked, the sizes keep their earlier values, from the setters or a
            // previous Done.
            if(_selectIndex >= 0){
                UiPaperSize.PaperSize papersize = _paperlist.GetPaperSize(_selectIndex);
                _paperSize.width = papersize.width;
                _paperSize.height = papersize.height;
                _printSize.width = papersize.printWidth;
                _printSize.height = papersize.printHeight;
            }
            CmContext context = new CmContext();


            // The dialog itself is the payload; the handler reads its getters under this key.
            context.setExtData("PaperSizeSettings", this);

            editor.performCommand(NtCommand.CMD_PAPER_SIZE_SETTING_DONE, context);
            
        }

    }
    
    @Override
    public void onCancel(View view) {
        super.onCancel(view);
        
        
    }
    
    
    /**
     * Resets the index to -1 and then searches the button ids, so an unmatched or missing
     * selection yields -1. The result is also stored in _selectIndex.
     */
    private int get_selectIndex(){
    	int id = _group.getCurrentButton();
    	_selectIndex = -1;
    	for(int i = 0 ; i < _buttonid.length; i++){
    		if(_buttonid[i] == id){
    			_selectIndex = i;
    			break;
    		}
    	}
    	return _selectIndex;
    }
    
    
    
    public void set_selectIndex(int index){
    	// Values outside 0 to 11 are ignored and leave the previous index in place.
    	if((index >= 0) && (index < _buttonid.length)){
    		_selectIndex = index;
    	}
    }
    
    public void set_paperSize(float width,float height){
    	_paperSize.width = width;
    	_paperSize.height = height;
    	// Derives the preselected button by looking the new size up in the UiPaperSize table.
    	_selectIndex = _paperlist.GetIndex(_paperSize);
    }

    public void set_printSize(float width,float height){
    	_printSize.width = width;
    	_printSize.height = height;
    }

    /**
     * Returns the internal SizeF object itself, so a caller's changes also change the dialog's
     * value.
     */
    public SizeF get_paperSize(){
    	return _paperSize;
    }

    public SizeF get_printSize(){
    	return _printSize;
    }

    
    
    
}
