/*
 * A plain View that adds nothing of its own; it shows only the background it is given.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.view.View;

/**
 * The frame drawn around an open action menu. CustomMenuView sets its background and lays it out
 * over the menu's scroll view.
 */
public class UiMenuFrameView extends View {
	public UiMenuFrameView(Context context) {
		super(context);
	}
}
