/*
 * Turns touches on a tab view into one of three outcomes: selecting the tab, deleting it through
 * its close icon, or dragging it inside a container. The view inflates a layout holding a label, a
 * close icon and a document icon, then sends each touch action to a TouchInfo state machine. A
 * press sets the state to CLOSE or TAB, and a horizontal move past the threshold can change TAB to
 * DRAG. A release reports the result and resets the state to NONE. The handler and the container
 * are held weakly, and setDraggableContainer must be called before touches arrive because the
 * press reads the container.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import java.lang.ref.WeakReference;

public class HistoryTab extends LinearLayout implements IDraggableContainer.IDraggableItem
{
	// レイアウトID
	private static final int LAYOUT_ID = R.layout.control_history_tab;

	// スタイルID
	private static final int[] STYLE_ID = null;

	//------------------------------------------------------------------
	//
	// イベントハンドラ
	//
	//------------------------------------------------------------------
	/**
	 * イベントハンドラのインターフェース
	 */
	public interface IHistoryTabEventHandler {
		/**
		 * Both callbacks receive the tab itself. selectMe fires when a press that never became a
		 * drag is released inside the tab.
		 */
		void selectMe(Object backReference);
		/**
		 * Fires only when both the press and the release land in the close-icon area, so sliding
		 * off the icon before lifting deletes nothing.
		 */
		void deleteMe(Object backReference);
	}
	/**
	 * A null field and a handler that has been collected both read as "no handler", and in that
	 * case releases report nothing.
	 */
	private WeakReference<IHistoryTabEventHandler> mListener;

	/**
	 * Read without a null check by draggableContainer().
	 */
	private WeakReference<IDraggableContainer> mContainer;

	//------------------------------------------------------------------
	//
	// コンポーネント
	//
	//------------------------------------------------------------------
	/**
	 * タイトルのテキストビュー
	 */
	private TextView		mTextView;

	/**
	 * 閉じるボタン
	 */
	private ImageView		mCloseButton;

	/**
	 * ドキュメントアイコン
	 */
	private ImageView		mDocIcon;

	//------------------------------------------------------------------
	//
	// ステート
	//
	//------------------------------------------------------------------
	/**
	 * ステート
	 */
	static class State {
		/**
		 * NONE means no gesture is in progress, and press starts a new gesture only from NONE.
		 */
		static final int NONE		= 0;
		static final int CLOSE		= 1;	// クローズ ボタン操作中
		static final int TAB		= 2;	// タブ本体操作中
		static final int DRAG		= 3;	// ドラッグ中
	}

	//------------------------------------------------------------------
	//
	// 汎用データ
	//
	//------------------------------------------------------------------
	/**
	 * クライアントの任意の汎用データ
	 */
	private Object		mClientData;

	//------------------------------------------------------------------
	//
	// ダイレクトメンバー変数
	//
	//------------------------------------------------------------------
	/**
	 * タッチ情報
	 */
	TouchInfo				mTouchInfo;


	//------------------------------------------------------------------
	//
	// コンストラクタ
	//
	//------------------------------------------------------------------
	public HistoryTab(Context pContext) {
		// Passes no attributes, so the style block in init is skipped.
		super(pContext);
		init(pContext, null);
	}

	public HistoryTab(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public HistoryTab(Context pContext, AttributeSet pAttrs, int nDefStyle) {
		super(pContext, pAttrs, nDefStyle);
		init(pContext, pAttrs);
	}

	/**
	 * 初期化
	 *
	 * @param pContext
	 * @param pAttrs
	 */
	private void init(Context pContext, AttributeSet pAttrs)
	{
		// インフレート
		LayoutInflater inflater = (LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout places the children inside the tab, which lets the findViewById
		// calls below find them.
		inflater.inflate(LAYOUT_ID, this);

		// 設定をセット
		if (pAttrs != null && STYLE_ID != null) {
			TypedArray a = pContext.obtainStyledAttributes(pAttrs, STYLE_ID);
			a.recycle();
		}

		// コンポーネント
		mTextView = (TextView)findViewById(R.id.label);
		mCloseButton = (ImageView)findViewById(R.id.closeIcon);
		// The layout must define label, closeIcon and docIcon, or later calls on these fields
		// fail.
		mDocIcon = (ImageView)findViewById(R.id.docIcon);

		// タッチ情報
		mTouchInfo = new TouchInfo();
	}

	//------------------------------------------------------------------
	//
	// コンポーネント
	//
	//------------------------------------------------------------------

	/**
	 * @param data
	 */
	public void setClientData(Object data)
	{
		mClientData = data;
	}

	/**
	 * @return
	 */
	public Object getClientData()
	{
		return mClientData;
	}

	/**
	 * イベントハンドラをセットします。
	 * @param listener イベントハンドラ
	 */
	public void setHistoryTabEventListener(IHistoryTabEventHandler listener) {
		if(listener != null) {
			mListener = new WeakReference<IHistoryTabEventHandler>(listener);
		}else{
			mListener = null;
		}
	}

	/**
	 * イベントハンドラを取得します。
	 * @return イベントハンドラ
	 */
	private IHistoryTabEventHandler getHistoryTabEventListener() {
		return ((mListener != null)? mListener.get() : null);
	}

	public void setDraggableContainer(IDraggableContainer container)
	{
		// Passing null still stores a reference, and get() on it then returns null.
		mContainer = new WeakReference<IDraggableContainer>(container);
	}

	private IDraggableContainer draggableContainer()
	{
		// Throws if setDraggableContainer was never called.
		return mContainer.get();
	}

	/**
	 * テキストを設定する
	 * @param text	テキスト
	 */
	public void		setText(String text)
	{
		mTextView.setText(text);
	}

	/**
	 * 文字色・背景・ドキュメントアイコンを設定します。
	 */
	public void	setDrawables(ColorStateList cslTextColor, StateListDrawable background, StateListDrawable imgDocIcon)
	{
		setBackgroundDrawable(background);

		mTextView.setTextColor(cslTextColor);

		// Clearing the icon first makes ImageView treat the next call as a change even when the
		// same drawable instance is passed again.
		mDocIcon.setImageDrawable(null);
		mDocIcon.setImageDrawable(imgDocIcon);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// ハンドル
		boolean result = false;
		// Hover actions only toggle the hovered state and leave result false, so the superclass
		// still sees them.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				result = mTouchInfo.press(event);
				break;
			case MotionEvent.ACTION_MOVE:
				result = mTouchInfo.move(event);
				break;
			case MotionEvent.ACTION_UP:
				result = mTouchInfo.release(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				result = mTouchInfo.cancel();
				break;

			// ホバーイベント対応
			case MotionEvent.ACTION_HOVER_ENTER:
				setHovered(true);
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				setHovered(false);
				break;
		}

		// 親をコール
		return (result || super.onTouchEvent(event));
	}

	/**
	 * ドラッグドロップ用のタッチ情報
	 */
	class TouchInfo
	{
		/**
		 * 状態
		 */
		private int mState = State.NONE;

		/**
		 * 座標情報
		 */
		private float mCloseButtonWidth = 0;
		/**
		 * The id of the pointer that started the gesture. Move and release ignore events whose
		 * first pointer has a different id.
		 */
		private int mPointerId = 0;
		/**
		 * Raw screen position at press time. mNewPos is reused for every later position, and mRect
		 * is reused for every hit test.
		 */
		private PointF mOrgPos = new PointF();
		private PointF mNewPos = new PointF();

		/**
		 * ヒット判定用の矩形
		 */
		private Rect mRect = new Rect();

		public TouchInfo() {
		}

		/**
		 * 閉じるボタンがヒットしているかの判定
		 * @param pos
		 * @return
		 */
		private boolean isEventOnCloseButton(PointF pos)
		{
			if(isEventOnTab(pos)) {
				// Only the left edge of the icon is checked. For example, a touch at x = 180.9
				// floors to 180, which is at least an icon left edge of 170, so it counts as the
				// close button anywhere inside the tab.
				if(mCloseButton.getGlobalVisibleRect(mRect) && mRect.left <= (int)Math.floor(pos.x)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * タブがヒットしているかの判定
		 * @param pos
		 * @return
		 */
		private boolean isEventOnTab(PointF pos)
		{
			if(getGlobalVisibleRect(mRect) == false)
				return false;
			// The position is rounded to the nearest pixel before the containment test.
			return mRect.contains(Math.round(pos.x), Math.round(pos.y));
		}

		public boolean press(MotionEvent event)
		{
			boolean result = false;
			do
			{
				// マルチタッチの場合はドラッグドロップしない (All canceled)
				if(event.getPointerCount() > 1)
				{
					// A second finger cancels any gesture in progress and leaves the event
					// unconsumed.
					cancel();
					break;
				}

				// 状態の確認
				if(mState != State.NONE || draggableContainer().isDragging())
					break;

				// 座標情報の取得
				setPressed(true);
				// The pressed state is set before the hit test, and release or cancel clears it.
				mOrgPos.x = event.getRawX();
				mOrgPos.y = event.getRawY();
				mPointerId = event.getPointerId(0);

				// ボタン部分がヒットしているか
				if(isEventOnCloseButton(mOrgPos))
					mState = State.CLOSE;
				else
					mState = State.TAB;

				// Consuming the down event lets the later move and up events reach this view.
				result = true;
			} while(false);

			return result;
		}

		/**
		 * ドラッグ開始判定
		 *
		 * @param newPos	現在のタッチ位置
		 */
		private void tryBeginDrag(PointF newPos)
		{
			// 受け入れ先が存在する場合
			if(draggableContainer().dragBegin(HistoryTab.this, newPos))
				mState = State.DRAG;
		}

		public boolean move(MotionEvent event)
		{
			boolean result = false;
			do
			{
				// マルチタッチの場合はドラッグドロップしない (All canceled)
				if(event.getPointerCount() > 1)
				{
					cancel();
					break;
				}

				// 状態の確認
				if(mState == State.NONE || mState == State.CLOSE)
					break;
				// Moves from a different pointer are ignored.
				if(event.getPointerId(0) != mPointerId)
					break;

				// 位置がずれている場合
				mNewPos.x = event.getRawX();
				mNewPos.y = event.getRawY();
				if(mState == State.TAB)
				{
					// Only horizontal travel counts. With a press at x = 100, a move to 116 gives
					// 16 > 15 and tries to start a drag, while a move to 115 does not.
					float XShiftPrevious = mNewPos.x - mOrgPos.x;
					if(Math.abs(XShiftPrevious) > DRAG_THRESHOLD) {
						tryBeginDrag(mNewPos);
					}
				}
				else if(mState == State.DRAG)
				{
					draggableContainer().drag(HistoryTab.this, mNewPos);
				}
				// CLOSE gestures break out earlier, so their moves are never consumed.
				result = true;
			} while(false);

			return result;
		}

		public boolean release(MotionEvent event)
		{
			boolean result = false;
			do
			{
				// マルチタッチの場合はドラッグドロップしない (All canceled)
				if(event.getPointerCount() > 1)
				{
					cancel();
					break;
				}

				// 状態の確認
				if(mState == State.NONE)
					break;

				// 異常チェック
				if(event.getPointerId(0) != mPointerId)
					break;

				// 終了まで
				try
				{
					// 終了座標
					mNewPos.x = event.getRawX();
					mNewPos.y = event.getRawY();

					// ボタン部分に到達
					if(mState == State.CLOSE)
					{
						IHistoryTabEventHandler listener = getHistoryTabEventListener();
						if(listener != null) {
							if(isEventOnCloseButton(mNewPos)) {
								listener.deleteMe(HistoryTab.this);
							}
						}
					}
					// ドラッグアンドドロップ終了
					else if(mState == State.DRAG)
					{
						draggableContainer().dragEnd(HistoryTab.this, mNewPos);
					}
					// 最初のクリック
					else if(mState == State.TAB)
					{
						IHistoryTabEventHandler listener = getHistoryTabEventListener();
						if(listener != null) {
							// A tap is reported only if the finger lifts inside the tab.
							if(isEventOnTab(mNewPos)) {
								listener.selectMe(HistoryTab.this);
							}
						}
					}
				}
				catch(Throwable e)
				{
					// 例外は無視して状態を解除する
				}
				finally
				{
					// 解除
					mState = State.NONE;
					setPressed(false);
					result = true;
				}
			} while(false);

			return result;
		}

		/**
		 * Measured in raw pixels and compared with a strict greater-than.
		 */
		private static final float DRAG_THRESHOLD = 15;

		/**
		 * ドラッグ状態をキャンセル
		 * @return
		 */
		public boolean cancel()
		{
			boolean result = false;
			do
			{
				// 何もしていない状況はキャンセルしない
				if(mState == State.NONE)
					break;

				// 終了まで
				try
				{
					// ドラッグアンドドロップ終了
					if(mState == State.DRAG)
					{
						// Only a drag in progress needs the container told. The CLOSE and TAB
						// states just reset.
						draggableContainer().dragCancel(HistoryTab.this);
					}
				}
				catch(Throwable e)
				{
					// 例外は無視して状態を解除する
				}
				finally
				{
					// 解除
					mState = State.NONE;
					setPressed(false);
					result = true;
				}
			} while(false);

			return result;
		}
	}
}
