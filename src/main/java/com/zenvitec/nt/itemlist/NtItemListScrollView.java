package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.zenvitec.nt.itemlist.NtItemListAdapter.NtItemListListener;

import java.lang.ref.WeakReference;

// =========================================================================
// スクロールViewのためのインターフェース
// =========================================================================
public interface NtItemListScrollView {

	/**
	 * メソッド[setNtItemListListener]
	 * delegate の保存
	 *
	 * @param 	NtItemListListener
	 * @return	なし
	 */
	public void setNtItemListListener(NtItemListListener listener);
	
	/**
	 * メソッド[getScrollY(縦スクロール)/ getScrollX]
	 * スクロール開始座標の取得(X座標 or Y座標)
	 *
	 * @param 	なし
	 * @return	int	(0 以上)
	 */
	public int getDistance();

	/**
	 * メソッド[getHeight(縦スクロール) / getWidth]
	 * Viewサイズの高さ幅の取得
	 *
	 * @param 	なし
	 * @return	int	(0 以上)
	 */
	public int getLength();

	/**
	 * メソッド[isViewInScreen]
	 * スクリーン内に存在する場合
	 *
	 * @param 	View
	 * @return	boolean	(true : 存在　/ false : 存在しない)
	 */
	public boolean isViewInScreen(View v);

	//	スクロールビューの処理を終了
	public void    destroy();

	/**
	 * メソッド[isVertical()]
	 * スクロール方向の確認
	 *
	 * @param 	なし
	 * @return	boolean	 (true : 縦スクロール or false : 横スクロール)
	 */
	public boolean isVertical();
	
	/**
	 * メソッド[smoothScrollBy()]
	 * 指定量だけスムーズにスクロールする
	 *
	 * @param 	int : 横スクロール量、縦スクロール量
	 * @return	なし
	 */
	public void smoothScrollBy(int x, int y);
	
	// =========================================================================
	// スクロール垂直ビュー(縦スクロール)
	// =========================================================================
	class NtItemListVerticalScrollView extends ScrollView implements NtItemListScrollView {

		//	一度保存しておいたデリゲート(弱参照で保持)
		private WeakReference<NtItemListListener> m_listener = null;
		
		/**
		 * ・スクロールのビューのそれぞれコンストラクタ(3種類)
		 *
		 * @param 	context	: コンテキスト
		 * @param 	attrs	: XMLとかの属性
		 * @param 	defStyle: スタイル(XMLから読み込む値)
		 */
		@SuppressWarnings("unused")
		public NtItemListVerticalScrollView(Context context) {
			// The one-, two- and three-argument constructors let the view be created in code or
			// inflated from XML, with or without a style.
			super(context);
		}
		@SuppressWarnings("unused")
		public NtItemListVerticalScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		@SuppressWarnings("unused")
		public NtItemListVerticalScrollView(Context context, AttributeSet attrs, int defStyle){
			super(context, attrs, defStyle);
		}
		
		/**
		 * After destroy no callbacks are sent until a new listener is set, even if the old
		 * listener is still alive.
		 */
		public void  destroy(){
			//	リスナーの参照を解放
			if (m_listener != null) {
				m_listener.clear();
			}
			m_listener = null;
		}
		
		//	縦スクロールで判定
		@Override
		public boolean isVertical() {
			return true;
		}


		/**
		 * メソッド[getScrollY(縦スクロール)/ getScrollX]
		 * スクロール開始座標の取得(X座標 or Y座標)
		 *
		 * @param 	なし
		 * @return	int	(0 以上)
		 */
		@Override
		public int getDistance() {
			return getScrollY();
		}
		
		/**
		 * メソッド[getHeight(縦スクロール) / getWidth]
		 * Viewサイズの高さ幅の取得
		 *
		 * @param 	なし
		 * @return	int	(0 以上)
		 */
		@Override
		public int getLength() {
			// With getDistance this gives the visible span. Scroll 300 and height 800 show 300 up
			// to 1100.
			return getHeight();
		}
		
		/**
		 * メソッド[isViewInScreen(縦スクロール)]
		 * スクリーン内にViewが存在するか(引数のViewがこのScrollViewにあるか)
		 *
		 * @param 	View
		 * @return	boolean	(true : 存在　/ false : 存在しない)
		 */
		@Override
		public boolean isViewInScreen(View v) {
			// Only the child's top edge, relative to its parent, is tested. A child partly above
			// the top (negative Y) counts as off-screen. With height 800, Y 799 is inside and Y
			// 800 is outside.
			return (v.getY() >= 0 && v.getY() < getHeight());
		}
		
		/**
		 * delegateの保存
		 *
		 * @param 	リスナー(WeakReferenceとして登録される)
		 * @return	なし
		 */
		@Override
		public void setNtItemListListener(NtItemListListener listener) {
			// The listener is held weakly, so this view does not keep it alive. Something else
			// must hold a strong reference, or callbacks silently stop.
			m_listener = new WeakReference<NtItemListListener>(listener);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// super runs first, so the scroll position has already moved when the listener is
			// told.
			super.onScrollChanged(l, t, oldl, oldt);
			if (m_listener != null) {
				NtItemListListener listener = m_listener.get();
				if (listener != null) {
					listener.onScrollViewScrollChanged(l, t, oldl, oldt);
				}
			}
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// super runs first, so the view's size is already updated when the listener is told.
			super.onSizeChanged(w , h, oldw, oldh);
			if (m_listener != null) {
				NtItemListListener listener = m_listener.get();
				if (listener != null) {
					listener.onScrollViewSizeChanged(w, h, oldw, oldh);
				}
			}
		}
	}
	
	// =========================================================================
	// スクロール水平ビュー(横スクロール)
	// =========================================================================
	class NtItemListHorizontalScrollView extends HorizontalScrollView implements NtItemListScrollView {

		//	一度保存しておいたデリゲート(弱参照で保持)
		private WeakReference<NtItemListListener> m_listener = null;
		
		/**
		 * ・スクロールのビューのそれぞれコンストラクタ(3種類)
		 *
		 * @param 	context	: コンテキスト
		 * @param 	attrs	: XMLとかの属性
		 * @param 	defStyle: スタイル(XMLから読み込む値)
		 */
		@SuppressWarnings("unused")
		public NtItemListHorizontalScrollView(Context context) {
			// The one-, two- and three-argument constructors let the view be created in code or
			// inflated from XML, with or without a style.
			super(context);
		}
		@SuppressWarnings("unused")
		public NtItemListHorizontalScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		@SuppressWarnings("unused")
		public NtItemListHorizontalScrollView(Context context, AttributeSet attrs, int defStyle){
			super(context, attrs, defStyle);
		}
		
		/**
		 * After destroy no callbacks are sent until a new listener is set, even if the old
		 * listener is still alive.
		 */
		public void destroy(){
			//	リスナーの参照を解放
			if (m_listener != null) {
				m_listener.clear();
			}
			m_listener = null;
		}
		
		//	横スクロールで判定
		@Override
		public boolean isVertical() {
			return false;
		}

		/**
		 * メソッド[getScrollY(縦スクロール)/ getScrollX]
		 * スクロール開始座標の取得(X座標 or Y座標)
		 *
		 * @param 	なし
		 * @return	int	(0 以上)
		 */
		@Override
		public int getDistance() {
			return getScrollX();
		}
		
		/**
		 * メソッド[getHeight(縦スクロール) / getWidth]
		 * Viewサイズの高さ幅の取得
		 *
		 * @param 	なし
		 * @return	int	(0 以上)
		 */
		@Override
		public int getLength() {
			// With getDistance this gives the visible span. Scroll 200 and width 600 show 200 up
			// to 800.
			return getWidth();
		}
		
		/**
		 * メソッド[isViewInScreen(横スクロール)]
		 * スクリーン内にViewが存在するか(引数のViewがこのScrollViewにあるか)
		 *
		 * @param 	View
		 * @return	boolean	(true : 存在　/ false : 存在しない)
		 */
		@Override
		public boolean isViewInScreen(View v) {
			// Only the child's left edge is tested. A child partly past the left edge (negative X)
			// counts as off-screen. With width 600, X 599 is inside and X 600 is outside.
			return (v.getX() >= 0 && v.getX() < getWidth());
		}

		/**
		 * delegateの保存
		 *
		 * @param 	リスナー(WeakReferenceとして登録される)
		 * @return	なし
		 */
		@Override
		public void setNtItemListListener(NtItemListListener l) {
			m_listener = new WeakReference<NtItemListListener>(l);
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// super runs first, so the scroll position has already moved when the listener is
			// told.
			super.onScrollChanged(l, t, oldl, oldt);			
			if (m_listener != null) {
				NtItemListListener listener = m_listener.get();
				if (listener != null) {
					listener.onScrollViewScrollChanged(l, t, oldl, oldt);
				}
			}
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// super runs first, so the view's size is already updated when the listener is told.
			super.onSizeChanged(w , h, oldw, oldh);
			if (m_listener != null) {
				NtItemListListener listener = m_listener.get();
				if (listener != null) {
					listener.onScrollViewSizeChanged(w, h, oldw, oldh);
				}
			}
		}
	}
}
