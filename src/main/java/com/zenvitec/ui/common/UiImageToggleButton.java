/*
 * An ImageButton whose selected state changes on each click before the caller's click listener
 * runs. A single internal listener does both steps, so selection updates even when no outer
 * listener is set.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/*
==============================================================================
 ToggleButton に、他のオブジェクトからのイベントでセレクトを操作したときに本物のボタン同様に振る舞わせるようにしたい。

 一つのクリックリスナで isSelected 反転 と クリックリスナのファンクションを呼ぶ
============================================================================== */
public class UiImageToggleButton extends ImageButton {
	/**
	 * When true, a click can select the button but never deselect it; only a setSelected(false)
	 * call from other code clears it.
	 */
	private boolean mManualReset = false;
	private View.OnClickListener mOuterListener = null;

	public UiImageToggleButton(Context context) {
		super(context);
		init();
	}
	public UiImageToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public UiImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Only stores l; the internal listener from init stays registered and calls l after updating
	 * the selection.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l){
		mOuterListener = l;
	}

	/**
	 * Constructors call this, so an overriding init runs before that subclass's own field
	 * initializers.
	 */
	protected void init(){
		super.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) {
					if (!mManualReset){
						boolean selected = isSelected();
						selected = !selected;
						setSelected(selected);
					}else{
						boolean selected = isSelected();
						if (!selected){
							setSelected(true);
						}
					}
					if (mOuterListener != null){
						mOuterListener.onClick(v);
					}
				}
			});
	}

	protected void setManualReset(boolean s){
		mManualReset = s;
	}
}
