package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class UiImageRadioButton extends UiImageToggleButton implements IUiRadioItem{
	private View.OnClickListener mOuterListener = null;
	
	public UiImageRadioButton(Context context){
		super(context);
	}
	public UiImageRadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public UiImageRadioButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l){
		// l is kept here only: the base class's outer listener stays this class's internal
		// listener, so a click selects the item, tells the group, then calls l.
		mOuterListener = l;
	}

	/**
	 * Manual reset means a click can select this item but never deselect it; deselection is left
	 * to whoever handles onSelected, such as a radio group.
	 */
	@Override protected void init(){
		super.init();
		setManualReset(true);
		super.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) {
					// The group is told before the outer listener, so by the time the outer
					// listener runs the selection is already settled.
					if (mSelectChanged != null){
						mSelectChanged.onSelected(getId());
					}
					if (mOuterListener != null){
						mOuterListener.onClick(v);
					}
				}
			});
	}

	private IUiRadioItem.IUiSelectChanged mSelectChanged = null;
	@Override public void setSelectChangedListener(IUiRadioItem.IUiSelectChanged listener) {
		mSelectChanged = listener;
	}
}
