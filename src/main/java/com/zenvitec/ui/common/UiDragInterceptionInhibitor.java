/*
 * Helper fed with a view's touch events: once a single-finger drag passes mThreshold pixels in the
 * configured orientation, it asks the target's parent not to intercept, so the gesture stays with
 * the target. The start point and dragging flag set on ACTION_DOWN persist across the gesture
 * until UP or CANCEL resets the flag.
 */
package com.zenvitec.ui.common;

import android.view.MotionEvent;
import android.view.View;

public class UiDragInterceptionInhibitor {
	View mTarget;
	int mDragOrientation;
	float mStartX = 0.0f;
	float mStartY = 0.0f;
	/**
	 * A threshold of 0 claims the gesture immediately on DOWN.
	 */
	int mThreshold = 20;
	boolean mDragging = false;

	//-------------------------------------------------------------------------------
	// [Definitions]
	//-------------------------------------------------------------------------------
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 1<<1;
	/**
	 * BOTH is 3; the switch below matches exact values, so any orientation other than 1, 2 or 3
	 * never starts a drag.
	 */
	public static final int BOTH = VERTICAL | HORIZONTAL;

	//-------------------------------------------------------------------------------
	// [Constructor]
	//-------------------------------------------------------------------------------
	public UiDragInterceptionInhibitor(View target,int orientation) {
		mTarget = target;
		mDragOrientation = orientation;
	}

	//-------------------------------------------------------------------------------
	// [Accesors]
	//-------------------------------------------------------------------------------
	public void setThreshold(int px) {
		mThreshold = px;
	}

	//-------------------------------------------------------------------------------
	// [View Event]
	//-------------------------------------------------------------------------------
	public boolean onTouchEvent(MotionEvent e) {

		//------------------------------------------------
		// NOTE:マルチタッチ時はイベントを奪わない
		//------------------------------------------------
		if ( e.getPointerCount() != 1 ) {
			// Multi-touch events are left unhandled.
			return false;
		}

		// 指定方向へのドラッグを検出したら親によるイベントの横取りを禁止する
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mThreshold==0) {
				mDragging = true;
				mTarget.getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				mDragging = false;
				mStartX = e.getX();
				mStartY = e.getY();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Clearing the flag lets the next DOWN start fresh detection.
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				float x = e.getX();
				float y = e.getY();

				float dx = Math.abs(x-mStartX);
				float dy = Math.abs(y-mStartY);

				switch(mDragOrientation) {
				case VERTICAL:
					// With threshold 20: dy=25, dx=10 counts as vertical; dy=25, dx=30 does not.
					if (dy>mThreshold&&dy>dx) {
						mDragging = true;
					}
					break;
				case HORIZONTAL:
					if (dx>mThreshold&&dx>dy) {
						mDragging = true;
					}
					break;
				case BOTH:
					// Either axis passing the threshold counts, with no dominance test.
					if (dx>mThreshold||dy>mThreshold) {
						mDragging = true;
					}
					break;
				}

				// Once mDragging is set, later MOVE events skip detection, so the request is made
				// once per gesture.
				if (mDragging) {
					mTarget.getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		}

		// Every single-pointer event is reported as consumed, including actions the switch
		// ignores.
		return true;
	}
}
