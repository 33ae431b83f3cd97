/*
 * A Button whose onDraw override only delegates to Button's own drawing, adding no behaviour.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Button;

public class UiHookButton extends Button {


	public UiHookButton(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas c)
	{
		super.onDraw(c);
	}
}
