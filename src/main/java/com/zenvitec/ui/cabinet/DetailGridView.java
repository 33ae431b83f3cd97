/*
 * Sets the column count and the tag layout in public fields just before the grid's normal
 * measurement runs, so that measurement and the detail items can read them.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid of the detail list: as many columns of detail items as the width holds, at least one.
 * An item shows its tags as named tags when there is room for all of them, else as small marks.
 */
public class DetailGridView extends NoteListGridView {
	public int _columns = 1;
	public int _tagLayout = 0;	// 0: 小タグ, 1: タグ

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
		// Each column's share of the width, minus the thumbnail and date widths, is the room left
		// for tags; the max with 1 above keeps this from dividing by zero when the width is below
		// one item.
		int tagRoom = View.MeasureSpec.getSize(widthMeasureSpec) / _columns - CabinetDef.DETAIL_THUMBNAIL_WIDTH - CabinetDef.DETAIL_DATE_TEXT_WIDTH;
		_tagLayout = (tagRoom >= CabinetDef.TAG_WIDTH * CabinetDef.DETAIL_VIEW_TAG_COUNT) ? 1 : 0;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
