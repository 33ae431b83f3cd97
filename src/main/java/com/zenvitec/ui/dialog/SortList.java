/*
 * Lets the user choose the note list sort field and direction with two radio groups, and stores
 * the choice in MainActivity when Done is pressed. The constructor reads the current settings and
 * onCreateDialog checks the matching buttons. onDestroyView records the checked buttons, so a view
 * rebuilt for the same instance shows them instead of the stored settings. Cancel leaves the
 * stored settings unchanged.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;

/** ノートリスト並び順のソートリストダイアログクラス
 */

public class SortList extends UiDialog 
{
	private String _sortKey;
	private boolean _ascending;
	/**
	 * -1 means no view has been destroyed yet, so buttons come from _sortKey and _ascending;
	 * otherwise these hold the checked button IDs.
	 */
	private int _sortKeyId = -1;
	private int _sortOrderId = -1;
	private UiRadioGroup _sortKeyGroup;
	private UiRadioGroup _sortOrderGroup;
	
	public SortList()
	{
		super();
		_sortKey 	= MainActivity.getNoteListSortKey();
		_ascending 	= MainActivity.getNoteListAscending();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId	= R.layout.dialog_sort_list;
		mTitleId = R.string.Cabinet_Sort_Dialog_Title;
	    Dialog dlg = super.onCreateDialog(savedInstanceState);
	    
	    _sortKeyGroup = (UiRadioGroup)dlg.findViewById(R.id.cabinet_radiogroup_sort_subtitle);
	    _sortOrderGroup = (UiRadioGroup)dlg.findViewById(R.id.cabinet_radiogroup_sort_order);
	    // Dialogが閉じる直前に保存する
	    if    (-1 == _sortKeyId) {
	    	// Any key other than "title" or "update", including the "create" written by onDone,
	    	// checks the created button.
	    	if ("title".equals(_sortKey)) {
	    		_sortKeyGroup.setCurrentButton(R.id.cabinet_sort_title_btn);
	    	}
	    	else if ("update".equals(_sortKey)) {
	    		_sortKeyGroup.setCurrentButton(R.id.cabinet_sort_updated_btn);
	    	}
	    	else {
	    		_sortKeyGroup.setCurrentButton(R.id.cabinet_sort_created_btn);
	    	}
	    }
	    else {
	    	_sortKeyGroup.setCurrentButton(_sortKeyId);
	    }
	    if    (-1 == _sortOrderId) {
	    	if (_ascending) {
	    		_sortOrderGroup.setCurrentButton(R.id.cabinet_sort_ascending_btn);
	    	}
	    	else {
	    		_sortOrderGroup.setCurrentButton(R.id.cabinet_sort_descending_btn);
	    	}
	    }
	    else {
	    	_sortOrderGroup.setCurrentButton(_sortOrderId);
	    }
	    
	    return dlg;
	}
	
	@Override
	public void	onDestroyView() {
		super.onDestroyView();
	    // Read after the base teardown, keeping the selection so the next onCreateDialog on this
	    // instance restores it.
	    _sortKeyId = _sortKeyGroup.getCheckedRadioButtonId();
	    _sortOrderId = _sortOrderGroup.getCheckedRadioButtonId();
	}
	
	@Override
	public void	onDone(View view){
		int sortKeyId = _sortKeyGroup.getCheckedRadioButtonId();
	    int sortOrderId = _sortOrderGroup.getCheckedRadioButtonId();
		// Maps the checked button back to a key string; anything but title or updated is stored as
		// "create", and anything but ascending as descending.
		if     (R.id.cabinet_sort_title_btn == sortKeyId) {
			MainActivity.setNoteListSortKey("title");
		}
		else if (R.id.cabinet_sort_updated_btn == sortKeyId) {
			MainActivity.setNoteListSortKey("update");
		}
		else {
			MainActivity.setNoteListSortKey("create");
		}
		
		if    (R.id.cabinet_sort_ascending_btn == sortOrderId) {
			MainActivity.setNoteListAscending(true);
		}
		else {
			MainActivity.setNoteListAscending(false);
		}
		
		super.onDone(view);
	}
	
	@Override
	public void	onCancel(View view){
		super.onCancel(view);
	}
}
