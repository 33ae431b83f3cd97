/*
 * Makes a ListView reorderable by drag when sortable is enabled. A press stores the down event and
 * snapshots the row under it into a floating ImageView added to the window. Moves reposition that
 * image, auto-scroll near the top or bottom edge and report the hovered row. Release or cancel
 * removes the image, and only a release reports a drop. A SimpleDragListener sees each stage and
 * may replace the source position used by later stages.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class TagListView extends ListView implements AdapterView.OnItemLongClickListener {
	private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	/**
	 * Copy of the latest press, obtained so it outlives the original event; startDrag reads the
	 * source row from it.
	 */
	private MotionEvent mActionDownEvent;
	private boolean mSortable = false;
	private boolean mDragging = false;
	private SimpleDragListener mDragListener = new SimpleDragListener();
	private int mBitmapBackgroundColor = Color.argb(128, 255, 255, 255);

	private Bitmap mDragBitmap = null;
	private ImageView mDragImageView = null;
	private WindowManager.LayoutParams mLayoutParams = null;

	/**
	 * Adapter position being dragged, or -1; onStartDrag and onDuringDrag may overwrite it.
	 */
	private int mPositionFrom = -1;
	/**
	 * Height of the snapshotted row, used to place the floating image half a row below the touch
	 * point.
	 */
	private int _dragViewHeight = 0;

	// constructor
	public TagListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemLongClickListener(this);
	}

	public TagListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TagListView(Context context) {
		this(context, null);
	}

	//-- setter

	public void setDragListener(SimpleDragListener listener) {
		mDragListener = listener;
	}

	public void setSortable(boolean sortable) {
		mSortable = sortable;
	}

	public void setBackgroundColor(int color) {
		mBitmapBackgroundColor = color;
	}

	//-- getter

	public boolean getSortable() {
		return mSortable;
	}

	//----------------------------------------------------------------------
	// private
	//----------------------------------------------------------------------
	private int eventToPosition(MotionEvent event) {
		return pointToPosition((int)event.getX(), (int)event.getY());
	}

	// タッチイベント処理を乗っ取る
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;

		// Sortableが無効な場合は何もしない
		if (!mSortable) {
			handled = super.onTouchEvent(event);
		} else {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Storing must come first because startDrag reads the stored copy, not the event
				// passed in.
				storeMotionEvent(event);
				// 続けて通常の動作 (クリック等) も行う
				startDrag(event);
				break;

			case MotionEvent.ACTION_UP:
				// While a drag is active the event is consumed here and the list's own handling is
				// skipped; otherwise it falls through to super.
				if (stopDrag(event, true)) return handled;
				break;

			case MotionEvent.ACTION_MOVE:
				if (duringDrag(event)) return handled;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (stopDrag(event, false)) return handled;
				break;
			}
			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	/**
	 * long-click listener (ドラッグを開始する)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return startDrag(null);
	}

	/**
	 * ActionDownEventを保持する
	 * @param event
	 */
	private void storeMotionEvent(MotionEvent event) {
		if (mActionDownEvent != null) mActionDownEvent.recycle();
		mActionDownEvent = MotionEvent.obtain(event);
	}

	/**
	 * ドラッグ開始
	 * @param event
	 * @return
	 */
	private boolean startDrag(MotionEvent event) {
		// ACTION_DOWNを保持していない場合はドラッグしない
		if (mActionDownEvent == null)	return false;
		mPositionFrom = eventToPosition(mActionDownEvent);
		// A press between rows or below the last item gives a negative position and starts no
		// drag.
		if (mPositionFrom < 0)	return false;
		mDragging = true;

		View view = getChildByIndex(mPositionFrom);
		View dragView = view;

		Canvas canvas = new Canvas();
		WindowManager wm = getWindowManager();

		// view -> bitmap
		_dragViewHeight = dragView.getHeight();
		mDragBitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), DRAG_BITMAP_CONFIG);
		canvas.setBitmap(mDragBitmap);
		dragView.draw(canvas);

		// bitmap -> imageview
		if (mDragImageView != null) wm.removeView(mDragImageView);

		// A long click passes no event, so the image is placed as if touched at y = 0 until the
		// next move.
		int y = 0;
		if (event != null)	y = (int)event.getY();
		if (mLayoutParams == null) {
			initLayoutParams(y);
		} else {
			updateLayoutParams(y);
		}

		mDragImageView = new ImageView(getContext());
		mDragImageView.setBackgroundColor(mBitmapBackgroundColor);
		mDragImageView.setImageBitmap(mDragBitmap);
		wm.addView(mDragImageView, mLayoutParams);

		if (mDragListener != null) {
			mPositionFrom = mDragListener.onStartDrag(mPositionFrom);
		}

		return duringDrag(mActionDownEvent); // once fire duringDrag() with the latest action down event
	}

	/**
	 * ドラッグ中 (移動イベント捕捉)
	 * @param event
	 * @return
	 */
	private boolean duringDrag(MotionEvent event) {
		if (!mDragging || mDragImageView == null) {
			return false;
		}

		// 移動
		int x = (int)event.getX();
		int y = (int)event.getY();
		int listHeight = getHeight();
		int center = listHeight / 2;
		int hbox_end = listHeight / 9;
		int vbox_end = listHeight / 4;
		// For a 900-pixel list, hbox_end is 100 and vbox_end 225: y 50 gives -25, y 150 gives -8,
		// y 700 gives 8, y 850 gives 25, and 225 to 675 gives 0; nothing scrolls in the first 500
		// ms after the press.
		int speed = 0;

		// 0.5sec乗っかる必要あり
		if ((event.getEventTime() - event.getDownTime()) < 500) {
			speed = 0;
		} else if (y < vbox_end) {
			if (y < hbox_end) {
				speed = -25;
			} else {
				speed = -8;
			}
		} else if (y > listHeight - vbox_end) {
			if (y > listHeight - hbox_end) {
				speed = 25;
			} else {
				speed = 8;
			}
		}
		if (speed != 0) {
			int listCenter = center;
			int listCenterX = getWidth() / 2;
			int pos = pointToPosition(listCenterX, listCenter);
			// If the center lands on a divider, probe lower to find a row.
			if (pos == AdapterView.INVALID_POSITION) {
				pos = pointToPosition(listCenterX, listCenter + getDividerHeight() + 64);
			}
			View v = getChildByIndex(pos);
			if (v != null) {
				// Re-anchoring the center row at its top minus speed shifts the list by speed
				// pixels per move event; a negative speed brings earlier rows into view.
				setSelectionFromTop(pos, v.getTop() - speed);
			}
		}

		// 高さが負なら非表示
		if (mDragImageView.getHeight() < 0) {
			mDragImageView.setVisibility(View.INVISIBLE);
		} else {
			mDragImageView.setVisibility(View.VISIBLE);
		}

		// drag views (yのみ)
		updateLayoutParams(y);
		getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);

		// callback
		if (mDragListener != null) {
			int positionTo = pointToPosition(x, y);
			// The returned value becomes the source position for later moves and the drop.
			mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, positionTo, x, y);
		}

		return true;
	}

	/**
	 * ドラッグ終了
	 * @param event
	 * @param drop		true なら移動callbackする / false なら移動callbackしない
	 * @return
	 */
	private boolean stopDrag(MotionEvent event, boolean drop) {
		if (!mDragging)	return false;
		boolean result = false;

		int x = (int)event.getX();
		int y = (int)event.getY();

		// callback
		if (drop && mDragListener != null) {
			int positionTo = eventToPosition(event);
			mDragListener.onStopDrag(mPositionFrom, positionTo, x, y);
		}

		mDragging = false;

		if (mDragImageView != null) {
			// removeView can throw IllegalArgumentException when the view is no longer attached;
			// it is ignored so the references are still cleared.
			try {
				getWindowManager().removeView(mDragImageView);
			} catch (IllegalArgumentException e) {}

			mDragImageView = null;
			mDragBitmap = null;
			result = true;
		}

		// True only when a floating image existed, which makes onTouchEvent consume the event.
		return result;
	}

	/**
	 * indexからViewを取得
	 * @param index
	 * @return
	 */
	private View getChildByIndex(int index) {
		return getChildAt(index - getFirstVisiblePosition());
	}

	/**
	 * windowmanager取得
	 * @return
	 */
	private WindowManager getWindowManager() {
		return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * WMパラメータ初期化
	 * @param y
	 */
	private void initLayoutParams(int y) {
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay takes no focus or touches, so the gesture keeps reaching this list, and it
		// may extend past the screen edges.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE          | 
                              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE          |
                              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON         |
                              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mLayoutParams.format = PixelFormat.TRANSLUCENT;
		mLayoutParams.windowAnimations = 0;

		Rect r = new Rect();
		getGlobalVisibleRect(r);

		mLayoutParams.x = r.left;
		// For example, list top 100, touch y 300 and a row 80 high give y 440.
		mLayoutParams.y = getTop() + y + _dragViewHeight / 2;
	}

	/**
	 * Only y follows the finger; x keeps the list's left edge set by initLayoutParams, which must
	 * have run first.
	 */
	private void updateLayoutParams(int y) {
		mLayoutParams.y = getTop() + y + _dragViewHeight / 2; 
	}
}
