/*
 * Detects the on-screen keyboard on each measure pass by checking how much shorter this layout's
 * offered height is than the display below the status bar. The shown or hidden state lives under
 * the "softInputVisible" key of the editor window's retained data, which isSoftInputVisible also
 * reads. A listener callback is posted only when that state flips. Callbacks run later on the main
 * looper through two prebuilt runnables, and setDetectable turns the check off.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtRetainData;

public class FrameLayoutDetectableSoftInput extends FrameLayout {

	public interface OnShowHideSoftInputListener {
		public void onShowSoftInput();
		public void onHideSoftInput();
	}

	Handler _mainLooperHandler = new Handler(Looper.getMainLooper());
	OnShowHideSoftInputListener _onShowHideSoftInputListener;
	/**
	 * The callback is posted rather than called directly, so the listener runs after the current
	 * measure pass. It rechecks the listener because the listener may have been cleared before the
	 * post runs.
	 */
	Runnable _onShowSoftInputRunnable = new Runnable(){
		@Override
		public void run() {
			if (_onShowHideSoftInputListener != null) {
				_onShowHideSoftInputListener.onShowSoftInput();
			}
		}
	};
	Runnable _onHideSoftInputRunnable = new Runnable(){
		@Override
		public void run() {
			if (_onShowHideSoftInputListener != null) {
				_onShowHideSoftInputListener.onHideSoftInput();
			}
		}
	};

	public FrameLayoutDetectableSoftInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameLayoutDetectableSoftInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutDetectableSoftInput(Context context) {
		super(context);
	}

	public void setOnShowHideSoftInputListener(OnShowHideSoftInputListener lsn) {
		_onShowHideSoftInputListener = lsn;
	}
	
	private Rect _tmpRect = new Rect();
	private Point _tmpPt = new Point();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (_detectable) {
			int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);

			// The view must be created with an Activity context, because any other context type
			// makes this cast throw.
			Activity activity = (Activity) getContext();
			activity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(_tmpRect);
			int statusBarHeight = _tmpRect.top;
			activity.getWindowManager().getDefaultDisplay().getSize(_tmpPt);
			
			// Example: a display height of 1920 px, a status bar top of 72 and an offered height
			// of 1000 give a diff of 848. At density 3 the threshold is 450, so the keyboard
			// counts as shown.
			int diff = (_tmpPt.y - statusBarHeight) - proposedHeight;

			float density = getResources().getDisplayMetrics().density;
			NtRetainData retainData = NtEditorWindowController.retainData();
			if (retainData != null) {
				if (diff >= 150*density) {
					// Only a change from hidden to shown posts a callback, so repeated measures
					// with the keyboard up do not fire it again.
					if (!CmUtils.toBool(retainData.get("softInputVisible"))) {
						retainData.set("softInputVisible", true);
						_mainLooperHandler.post(_onShowSoftInputRunnable);
					}
				}
				else {
					if (CmUtils.toBool(retainData.get("softInputVisible"))) {
						retainData.set("softInputVisible", false);
						_mainLooperHandler.post(_onHideSoftInputRunnable);
					}
				}
			}
		}
	}
	
	public boolean isSoftInputVisible() {
		NtRetainData retainData = NtEditorWindowController.retainData();
		return (retainData != null) ? CmUtils.toBool(retainData.get("softInputVisible")) : false;		
	}
	
	private boolean _detectable = true;
	public void setDetectable(boolean enable) {
		_detectable = enable;
	}

}
