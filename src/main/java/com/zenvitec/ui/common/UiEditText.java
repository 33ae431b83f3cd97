/*
 * A plain EditText subclass that adds no behaviour: its three constructors hand their arguments
 * straight to the matching EditText constructors, so it can be built in code or inflated from a
 * layout.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the app's dialogs.
 */
public class UiEditText extends EditText {
	public UiEditText(Context context) {
		super(context);
	}
	public UiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public UiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
