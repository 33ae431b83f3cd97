/*
 * Thumbnail grid that recomputes its column count after each size change, staying invisible until
 * the posted recount has run.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * ノートサムネイル表示するグリッドビューです
 */
public class NormalGridView extends NoteListGridView {

	private int mPendingResizes;
	private int mSavedVisibility;

	public NormalGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NormalGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NormalGridView(Context context) {
		this(context, null);
	}

	@Override
	protected void onSizeChanged( final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The counter lets overlapping resizes share one saved visibility: only the first saves
		// it, and only the last posted run restores it.
		if (mPendingResizes++ == 0) {
			mSavedVisibility = getVisibility();
		}
		setVisibility(View.INVISIBLE);
		post(new Runnable() {
			@Override
			public void run() {
				// Integer division drops the remainder, so a width of 2.5 selector widths gives 2
				// columns.
				int culumns = w / CabinetDef.NORMAL_SELECTOR_WIDTH;
				setNumColumns(culumns);
				requestLayout();
				if (--mPendingResizes == 0) {
					setVisibility(mSavedVisibility);
				}
			}
		});
	}

}
