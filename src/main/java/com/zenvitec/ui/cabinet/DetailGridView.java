package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid of the detail list: as many columns of detail items as the width holds, at least one.
 */
public class DetailGridView extends NoteListGridView {
	public int _columns = 1;

	public DetailGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetailGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailGridView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Must be set before super.onMeasure so the parent's measurement sees the column count.
		_columns = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec) / CabinetDef.DETAIL_ITEM_WIDTH);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
