/*
 * Resets the public _columns field to 1 at the start of every measure pass, then lets
 * NoteListGridView measure.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

public class SimpleGridView extends NoteListGridView {
	public int _columns;

	public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimpleGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleGridView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set before super.onMeasure so the value is already in place while the parent measures.
		_columns = 1;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
