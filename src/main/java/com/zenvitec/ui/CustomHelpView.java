/*
 * Overlay frame in which a HelpController draws its help content, and which dismisses the help on
 * any touch. The touch listener is a static inner class that holds this view only until dispose.
 * onDetachedFromWindow unregisters the listener and then calls dispose. Touches are never
 * consumed, and the help is hidden 100 ms later through the view's handler.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.ui.help.HelpController;

public class CustomHelpView extends FrameLayout {

	private Context _context = null;
	Paint _paint;
	HelpController _helpcontroller;

	float _viewwidth;
	float _viewheight;

	public CustomHelpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomHelpView(Context context) {
		super(context);
		init(context);
	}

	void init(Context context) {
		_paint = new Paint();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// FrameLayout skips onDraw by default; without this the controller would never get a
		// chance to draw.
		this.setWillNotDraw(false);
		//
		// イベントハンドラ登録
		//
		mOnCustomTouchListener = new OnCustomTouchListener(this);
		this.setOnTouchListener(mOnCustomTouchListener);
		_context = context;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mOnCustomTouchListener != null) {
			this.setOnTouchListener(null);
			mOnCustomTouchListener.dispose();
			mOnCustomTouchListener = null;
		}
	}

	// -----------------------------------------------------------------------------
	//
	//  OnCustomTouchListener - inner class
	//
	// -----------------------------------------------------------------------------

	private static class OnCustomTouchListener implements View.OnTouchListener {
		/**
		 * Cleared by dispose; after that onTouch forwards nothing and returns false.
		 */
		CustomHelpView mOwner;

		OnCustomTouchListener(CustomHelpView owner) {
			mOwner = owner;
		}

		void dispose() {
			mOwner = null;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return (mOwner != null)
					? mOwner.onTouch(v, event)
					: false;
		};
	}
	private OnCustomTouchListener			mOnCustomTouchListener = null;

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn while the view is not VISIBLE or before setHelpController has been
		// called.
		boolean ishide = (this.getVisibility() != View.VISIBLE) ? true : false;
		if (!ishide && _helpcontroller != null) {
			_helpcontroller.drawRect(canvas, null);
		}
	}

	/**
	 * Returns false so the touch passes on to other handlers. Each event of a gesture (down, each
	 * move, up) posts its own delayed hide, so hideHelp can run several times for one touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		//
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CloseHelp();
			}
		}, 100);

		//
		return ret;
	}

	private void CloseHelp() {
		// 非表示
		_helpcontroller.hideHelp();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// Stores the right and bottom edges in parent coordinates; these equal the size only when
		// left and top are 0.
		_viewwidth = right;
		_viewheight = bottom;
	}

	public void setHelpController(HelpController helpController){
		_helpcontroller = helpController;
	}

}
