/*
 * Holds three public ImageView references, grouped without any behaviour.
 */
package com.zenvitec.un.text;

import android.widget.ImageView;

public class TextCursors{
	public ImageView _ins;
	public ImageView _selL;
	public ImageView _selR;
};
