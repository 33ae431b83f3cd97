/*
 * Keeps a single selection among views whose ids are listed, looked up inside either a Dialog or a
 * View. At construction every listed view is marked unselected and, if it is an IUiRadioItem, gets
 * this controller as its listener, so a tap on an item comes back through onSelected into select.
 * select clears the selected state of the previous id, sets it on the new one, stores it and
 * notifies the optional listener. The id array is kept as given and backs the index and id
 * conversions.
 */
package com.zenvitec.ui.common;

import android.app.Dialog;
import android.view.View;

import java.util.Arrays;

public class UiRadioContoller implements IUiRadioItem.IUiSelectChanged {
	private int[]	mButtonIds;
	private int		mSelected = -1;
	private Dialog	mContainerDialog;
	private View	mContainerView;

	private IUiRadioItem.IUiSelectChanged	mSelectChangedListener;

	public UiRadioContoller(final Dialog dlg, int[] buttons)
	{
		mButtonIds = buttons;
		mContainerDialog = dlg;
		mContainerView = null;
		init(-1);
	}

	public UiRadioContoller(final View view, int[] buttons)
	{
		mButtonIds = buttons;
		mContainerView = view;
		mContainerDialog = null;
		init(-1);
	}

	/**
	 * The dialog wins when both containers are set; with neither, every lookup gives null and
	 * views are simply skipped.
	 */
	private View findViewById(int id) {
		return mContainerDialog != null ?
				mContainerDialog.findViewById(id) :
				mContainerView != null ? mContainerView.findViewById(id) : null;
	}

	public void setSelectChangedListener(IUiRadioItem.IUiSelectChanged listener) {
		mSelectChangedListener = listener;
	}

	public void select(int id)
	{
		select(id, false);
	}

	public void select(int id, boolean force)
	{
		// force re-applies and re-notifies even when id equals the current selection.
		if (force || id != mSelected) {
			// Only ids above zero are looked up, so passing -1 or 0 clears the selection without
			// marking any view.
			if (mSelected > 0) {
				final View v = findViewById(mSelected);
				if (v != null) {
					v.setSelected(false);
				}
			}
			if (id > 0) {
				final View v = findViewById(id);
				if (v != null) {
					v.setSelected(true);
				}
			}
			mSelected = id;
			if (mSelectChangedListener != null) {
				mSelectChangedListener.onSelected(mSelected);
			}
		}
	}

	private void init(int id)
	{
		// Since init is only called with -1 here, no listed view can match and all are unselected.
		for (int i = mButtonIds.length - 1; i >= 0; --i)
		{
			final View v = findViewById(mButtonIds[i]);
			if (v != null) {
				v.setSelected(mButtonIds[i] == id);
    			if (v instanceof IUiRadioItem) {
    				(((IUiRadioItem)v)).setSelectChangedListener(this);
    			}
			}
		}
		// At construction mSelected is already -1 and no listener is set yet, so nothing fires
		// then.
		if (mSelected != id){
			mSelected = id;
			if (mSelectChangedListener != null) {
				mSelectChangedListener.onSelected(mSelected);
			}
		}
	}

	public int getSelected() {
		return mSelected;
	}

	@Override
	public void onSelected(int id)
	{
		select(id);
	}

	/**
	 * Searches mButtonIds in their given order; a missing id gives a negative value.
	 */
	public int indexFromId(int id) {
		for (int i = 0; i < mButtonIds.length; ++i) {
			if (mButtonIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public int idFromIndex(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside the array.
		return mButtonIds[index];
	}

}
