/*
 * Acts like a plain ImageButton when it has a background. Without one, it darkens its image while
 * pressed and clears the filter on up, cancel or outside, and every event still goes to super, so
 * click handling runs as usual.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class UiImageButton extends ImageButton {
	ColorFilter mColorFilter = null;

	public UiImageButton(Context context){
		super(context);
	}
	public UiImageButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){

		// darken the image while pressed when there is no background
		if (getBackground() == null){
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mColorFilter == null) {
					// Scales each channel by 0xCC/0xFF, about 80%. The filter is created once and
					// reused for later presses.
					mColorFilter = new LightingColorFilter(0xFFCCCCCC, 0x00000000);
				}
				setColorFilter(mColorFilter);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				clearColorFilter();
				break;
			default:
				break;
		
			}
		}
		return super.onTouchEvent(ev);
	}
}
