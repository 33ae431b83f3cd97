/*
 * On its first size change, pins its own height (horizontal) or width (vertical) to the current
 * pixel size and makes every child fill that dimension, then posts a relayout. Every size change,
 * the first included, is then passed to onSizeChangedListener subscribers with the new and old
 * dimensions.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmEventListener;

////////////////////////////////////////////////////////////////////////////////
//
// スクリーンサイズに合わせて内部コントロールサイズを変更するLinearLayout
////////////////////////////////////////////////////////////////////////////////

public class UiFillingLinearLayout extends LinearLayout {

	/**
	 * Holds the four onSizeChanged values; the constructor is private, so only this class creates
	 * instances.
	 */
	public static class SizeChangedEventArg
	{
		public int w;
		public int h;
		public int oldw;
		public int oldh;
		private SizeChangedEventArg(int _w, int _h, int _oldw, int _oldh)
		{
			this.w = _w;
			this.h = _h;
			this.oldw = _oldw;
			this.oldh = _oldh;
		}
	}
	public CmEventListener<SizeChangedEventArg> onSizeChangedListener = new CmEventListener<SizeChangedEventArg>();

	public UiFillingLinearLayout(Context context) {
		super(context);
	}

	public UiFillingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UiFillingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Set after the first fixSize call from onSizeChanged, so later size changes only fire the
	 * listener; calling fixSize directly leaves this flag untouched.
	 */
	boolean _fixSize = false;

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// fixSize runs before the event fires, so on the first change listeners already see the
		// pinned layout params.
		if (!_fixSize) {
			fixSize();
			_fixSize = true;
		}

		// fire onSizeChangedListener event.
		this.onSizeChangedListener.fire(new SizeChangedEventArg(w, h, oldw, oldh));
	}

	// 横一列の内容物がきっちり画面に収まるように大きさを調整.
	public void fixSize()
	{
		// The existing LayoutParams object is changed in place, so the view must already have
		// params from its parent; setLayoutParams is not called, which is why a relayout is
		// requested below.
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if (this.getOrientation() == UiFillingLinearLayout.HORIZONTAL) {
			params.height = this.getHeight();

			int childCount = this.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View childView = this.getChildAt(i);
				ViewGroup.LayoutParams childParams = childView.getLayoutParams();
				childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		} else {
			params.width = this.getWidth();

			int childCount = this.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View childView = this.getChildAt(i);
				ViewGroup.LayoutParams childParams = childView.getLayoutParams();
				childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}

		// ポスト処理でRelayout.
		this.post(new Runnable(){
			@Override public void run() {
				// Posting defers requestLayout until the current layout pass has finished, since
				// fixSize is normally reached from onSizeChanged during layout.
				UiFillingLinearLayout.this.requestLayout();
			}});
	}
}
