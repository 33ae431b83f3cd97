/*
 * Lets a caller drag a folder or note thumbnail out of the grid and drop it. The caller sets
 * _selectedPosition and calls startDrag, which adds a translucent image as a separate window.
 * onTouchEvent then sends each move to duringDrag, which moves that image, scrolls the grid one
 * step toward the finger, highlights the folder cell under it and reports to the listener. Lifting
 * the finger calls stopDrag, which removes the image, reports the drop target and clears the drag
 * flags, while cancel ends the drag without a drop report.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;

public class NoteListGridView extends GridView {

	// ドラッグタイプ
	final static int DRAG_FOLDER = 0;
	/**
	 * Drag type that startDrag uses to pick the floating image: a folder icon for DRAG_FOLDER,
	 * otherwise a note image.
	 */
	final static int DRAG_NOTE = 1;

	// ドラッグ終了時に使用する画面外座標
	private static final int OFF_SCREEN = -100;

	// ノートリストサムネイルドラッグ用
	private WindowManager _windowManager;
	private WindowManager.LayoutParams _layoutParams;
	private ImageView _dragImage;
	/**
	 * Adapter index of the cell being dragged, set from outside; it is sent as the source in both
	 * callbacks and never highlighted as a drop target.
	 */
	public int _selectedPosition = GridView.INVALID_POSITION;
	/**
	 * _dragStarted is set by startDrag, _dragging only by the first move after it; stopDrag
	 * reports a drop only when _dragging is set, so lifting without moving just clears the state.
	 */
	private boolean _dragStarted = false;
	boolean _dragging = false;
	private int _dragType = DRAG_FOLDER;

	/**
	 * A default instance means callbacks fire even if setDragListener is never called; passing
	 * null to setDragListener turns them off.
	 */
	SimpleDragListener _dragListener = new SimpleDragListener();
	/**
	 * Auto-scroll target that moves at most one index per move event toward the finger's cell; it
	 * is not reset between drags.
	 */
	int _scrollToPosition = 0; 

	// ドラッグ背景
	private Resources _res;
	/**
	 * Highlight bitmap, stretched to the size of the folder cell under the finger.
	 */
	private Bitmap _onDragBackGround;


	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public NoteListGridView(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public NoteListGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle デフォルトのスタイル
	 */
	public NoteListGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// ドラッグ背景
		_res = CmUtils.getApplicationContext().getResources();
		_onDragBackGround = BitmapFactory.decodeResource(_res, R.drawable.cabinet_new_select_drag);

		// ドラッグ表示
		_dragImage = new ImageView(context);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		_dragImage.setLayoutParams(layoutParams);
		_dragImage.setImageResource(R.drawable.cabinet_thumb_folder);
		_dragImage.setAlpha(0.5f);
		_dragImage.setBackgroundResource(0);
		_dragImage.setAdjustViewBounds(true);	// 縦横比を保つ
		// Together with adjustViewBounds this caps the image height while keeping its aspect
		// ratio.
		_dragImage.setMaxHeight(CabinetDef.NORMAL_THUMBNAIL_HIGHT);
		_dragImage.setScaleType(ScaleType.CENTER_INSIDE);
		_dragImage.setVisibility(View.GONE);

		// ドラッグ用オブジェクト
		initLayoutParams();
		_windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * ドラッグ用 LayoutParams の初期化
	 */
	private void initLayoutParams() {
		_layoutParams = new WindowManager.LayoutParams();
		// TOP|LEFT makes x and y offsets from the screen's top-left corner, matching the screen
		// coordinates computed in duringDrag.
		_layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		_layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		_layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so touch events keep reaching this grid under the
		// floating image; NO_LIMITS lets the image go past the screen edges.
		_layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		_layoutParams.format = PixelFormat.TRANSLUCENT;
		_layoutParams.windowAnimations = 0;
	}


	/**
	 * ドラッグリスナーの登録
	 * ドラッグの結果に応じた処理を行う場合にリスナーを登録する。
	 * 
	 * @param dragListener
	 */
	void setDragListener(SimpleDragListener dragListener) {
		_dragListener = dragListener;
	}

	/**
	 * ドラッグ背景の設定
	 * @param resId ドラッグ背景のリソースID
	 */
	void setDragBackgroundResource(int resId) {
		_onDragBackGround = BitmapFactory.decodeResource(_res, resId);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret;
		// The action is not masked, so multi-touch pointer actions fall through to the normal
		// GridView handling.
		switch (event.getAction()) {

		case MotionEvent.ACTION_UP:
			if (stopDrag(event, true))
				return true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (duringDrag(event))
				return true;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// Cancel and outside touches end the drag without calling onStopDrag.
			if (stopDrag(event, false))
				return true;
			break;
		}

		ret = super.onTouchEvent(event);
		return ret;
	}

	/**
	 * Returns false and changes nothing while a drag is started or running. The image is added
	 * while hidden at the last position and first appears on the next move event.
	 */
	boolean startDrag(int dragType, String thumbnailFileName, MotionEvent event, boolean isMultipleSelect) {
		if (_dragStarted || _dragging)
			return false;

		_dragType = dragType;

		// ドラッグ時のサムネイル表示
		if (_dragType == DRAG_FOLDER) {
			_dragImage.setImageResource(R.drawable.cabinet_thumb_folder);
		} else if (isMultipleSelect) {
			_dragImage.setImageResource(R.drawable.cabinet_thumb_note_plural);
		} else {
			if (thumbnailFileName != null) {

				// ファイル名からBitmap生成
				Bitmap bitmap = ImageUtils.createBitmapFromFile2(thumbnailFileName,
						CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
						CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);

				_dragImage.setImageDrawable(drawable);

			} else {
				_dragImage.setImageResource(R.drawable.cabinet_thumb_note_paper);
			}
		}

		// If the window manager throws IllegalStateException, the exception is ignored and the
		// drag is still marked as started.
		try {
			_windowManager.addView(_dragImage, _layoutParams);
		} catch (IllegalStateException e) {
		}
		_dragStarted = true;
		return true;
	}

	private boolean duringDrag(MotionEvent event) {
		// A move with no drag started leaves normal grid scrolling to super.
		if (!_dragStarted) {
			_dragging = false;
			return false;
		}
		_dragging = true;

		int event_x = (int)event.getX();	// イベント発生時のx座標（グリッドview内でのx座標）
		int event_y = (int)event.getY();	// イベント発生時のy座標（グリッドview内でのy座標）
		// The floating window is placed in screen coordinates, so the grid-local touch point is
		// shifted by the grid's visible top-left corner.
		Rect r = new Rect();
		getGlobalVisibleRect(r);
		int x = event_x + r.left;			// イベント発生時のx座標（画面全体でのx座標）
		int y = event_y + r.top;			// イベント発生時のy座標（画面全体でのy座標）
		int nodeCount = getCount();			// GridView内ノード数
		int currentPosition = pointToPosition(event_x, event_y);	// イベント発生したセルのインデックス(該当セルなしは-1)
		// Example: with 20 items, a finger below the grid's visible bottom gives currentPosition
		// 20, which the clamp below brings to 19, the last item.
		if(y > r.bottom){	// GridView内の一番下の段以下にドラッグした場合は、GridView内の最後のセルをスクロール位置にする。
			currentPosition = nodeCount;
		}

		// 現在のスクロール位置とイベントの発生位置関連から、スクロール先の位置を決定
		if(_scrollToPosition < currentPosition){
			_scrollToPosition++;
		}else if(_scrollToPosition > currentPosition){
			_scrollToPosition--;
		}

		// スクロール位置の許容範囲
		if(_scrollToPosition < 0){
			_scrollToPosition = 0;
		}else if(nodeCount-1 <= _scrollToPosition){
			_scrollToPosition = nodeCount -1;
		}

		// 指を移動している方向にスクロールする
		if(0 < event_x){
			smoothScrollToPosition(_scrollToPosition);
		}

		if (_dragImage.getHeight() < 0) {
			_dragImage.setVisibility(View.GONE);
		}else {
			_dragImage.setVisibility(View.VISIBLE);
		}

		updateLayoutParams(x, y);

		// ドラッグ中のセルをUIに反映
		for (int i = 0; i < nodeCount; i++) {
			View view = getItemView(i);
			if ( view == null ) continue;
			final NoteListViewFragment.ViewHolder viewHolder = ( NoteListViewFragment.ViewHolder )view.getTag();
			if ( viewHolder.getType() == NoteListViewFragment.Item.FOLDER_TYPE ) {	// フォルダ
				if (currentPosition == i && _selectedPosition != i) {
					// The cell is measured without limits to get the size for scaling the
					// highlight bitmap.
					view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
					Bitmap bitmap = Bitmap.createScaledBitmap(_onDragBackGround, view.getMeasuredWidth(),
							view.getMeasuredHeight(), false);
					BitmapDrawable backGround = new BitmapDrawable(_res, bitmap);
					view.setBackgroundDrawable(backGround);
				} else {
					view.setBackgroundResource(0);
				}
				view.requestLayout();
			}
		}

		_windowManager.updateViewLayout(_dragImage, _layoutParams);

		// コールバック
		if (_dragListener != null) {
			// The target is -1 over no cell and getCount() below the grid; x and y are screen
			// coordinates.
			_dragListener.onDuringDrag(_selectedPosition, currentPosition, x, y);
		}

		return true;
	}

	public boolean stopDrag(MotionEvent event, boolean doDrop) {

		// 画面上のイメージをクリア
		try {
			// The image is removed on every stop, even without a move; the exception when it is
			// not attached is ignored.
			_windowManager.removeView(_dragImage);
		} catch (Exception ex) {
		}

		if (!_dragging) {
			clearDragState();
			return false;
		}

		int x = (int)event.getX();
		int y = (int)event.getY();
		int positionTo = pointToPosition(x, y);

		// GridView内でセル以外の位置にドロップした場合はOFF_SCREENとする
		if ((x > 0) && (GridView.INVALID_POSITION == positionTo)) {
			positionTo = OFF_SCREEN;
		}
		if (x < 0) {
			// x, y を画面内座標に変換
			Rect r = new Rect();
			getGlobalVisibleRect(r);
			x += r.left;
			y += r.top;
		}

		// ドロップ時のコールバック
		if (doDrop && _dragListener != null) {
			_dragListener.onStopDrag(_selectedPosition, positionTo, x, y);
		}

		// ドラッグ状態をクリアする
		clearDragState();

		// ドロップ先のフォルダの下地を消す
		View view = getItemView(positionTo);
		if (view != null) {
			final NoteListViewFragment.ViewHolder viewHolder = ( NoteListViewFragment.ViewHolder )view.getTag();
			if ( NoteListViewFragment.Item.FOLDER_TYPE == viewHolder.getType() ) {	// フォルダ
				view.setBackgroundResource(0);
			}
		}
		return true;
	}

	// ドラッグ状態をクリアする
	void clearDragState() {
		// The floating window is not removed here; stopDrag does that.
		_dragStarted = false;
		_dragging = false;
		_dragImage.setVisibility(View.GONE);
	}

	View getItemView(int index) {

		// Maps an adapter position to a child index. Example: first visible 12, position 15 gives
		// child 3; positions off screen give null because only visible rows have views.
		index = index - getFirstVisiblePosition();
		if (index < 0 || index >= getChildCount()) {
			return null;
		}
		return getChildAt(index);
	}

	/**
	 * GridViewで指定のIndex番目のViewの選択状態を設定する
	 *
	 * @param position 対象のIndex
	 * @param value 選択状態
	 */
	public void setItemViewActivated(int position, boolean value) {
		View view = getItemView(position);
		if (view == null) return;

		view.setActivated(value);
	}

	// ドラッグイメージの表示位置の変更
	void updateLayoutParams(int x, int y) {
		// Example: an 80x100 image touched at (500, 900) is placed at (460, 800), centered over
		// the finger with its bottom edge at the finger.
		_layoutParams.x = x - _dragImage.getWidth() / 2;	// タッチ位置を中心に表示
		_layoutParams.y = y - _dragImage.getHeight();		// タッチ位置を基準に上に表示
	}

	// 現在の選択位置にスクロール
	void updateScrollPosition() {
		if (getFirstVisiblePosition() == 0 && DRAG_NOTE == _selectedPosition)
			return;

		// Skips positions outside the adapter, including INVALID_POSITION.
		if (_selectedPosition < 0 || _selectedPosition >= getCount())
			return;

		setSelection(_selectedPosition);
	}
}
