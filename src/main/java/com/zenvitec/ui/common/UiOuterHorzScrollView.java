/*
 * A horizontal scroll view that takes a touch away from its children only when the base class
 * would intercept it and UiOuterScrollView.checkInnerScrollView, given the touch position and the
 * list of classes, also returns true.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;

public class UiOuterHorzScrollView extends HorizontalScrollView {
	// scrollview内の、サブビューのスクロールを優先(コンシューム)させるビューのクラスリストを管理する
	ArrayList<Class> mTargetClasses = new ArrayList<Class>(){{ add(HorizontalScrollView.class);add(SeekBar.class); }};

	public UiOuterHorzScrollView(Context context) {
		super(context);
	}

	public UiOuterHorzScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UiOuterHorzScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Appends in reverse array order and does not filter duplicates.
	 */
	public void addTargetClasses(Class[] classes) {
		for (int i = classes.length - 1; i >= 0; --i) {
			mTargetClasses.add(classes[i]);
		}
	}
	public void addTargetClass(Class clazz) {
		mTargetClasses.add(clazz);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b = super.onInterceptTouchEvent(ev);
		// When the base class declines, return at once; the class check can only narrow
		// interception, never add to it.
		if (b == false) return false;

		float x = ev.getX();
		float y = ev.getY();

		return UiOuterScrollView.checkInnerScrollView(x, y, this, mTargetClasses);
	}
}
