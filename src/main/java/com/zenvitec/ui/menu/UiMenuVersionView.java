/*
 * A centred dark-grey label showing the app name, a space, then ModelInfo's product version,
 * padded evenly on every side.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;

/**
 * The version row of the action menu: the app's name and its version.
 */
public class UiMenuVersionView extends TextView {
	public UiMenuVersionView(Context context) {
		super(context);
		setText(context.getString(R.string.app_name) + " " + ModelInfo.getProductVersion());
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
		// 8dp in pixels; at density 2 this gives 16px.
		int pad = (int)(8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
	}
}
