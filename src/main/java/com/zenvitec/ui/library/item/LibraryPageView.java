/*
 * Shows one library page as a vertical ScrollView holding a grid of LibraryPartView thumbnails,
 * plus an optional grey guidance comment that is hidden once the grid grows too tall. Each part is
 * placed in a FrameLayout grid by translation to its slot, and m_partViewArray is kept in the same
 * order as the page dictionary's "partsArray" list. A long press on empty space enters arrangement
 * mode, in which touching a thumbnail lifts it into the handler's top layer. Dragging it reorders
 * both lists live and auto-scrolls near the edges, and releasing it drops it back into the grid.
 * Selection, bookmarking, info and deletion are forwarded to the ILibraryPageViewHandler, with
 * deletion confirmed by a dialog first.
 */
package com.zenvitec.ui.library.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.LibraryConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * ライブラリページのView
 */
public class LibraryPageView extends ScrollView {
	/**
	 * ライブラリページViewハンドラ
	 *
	 */
	public interface ILibraryPageViewHandler {
		public boolean isPortrait();
		public Activity getDlgActivity();

		/**
		 * Layer the held part is reparented into while it is dragged; drag positions are converted
		 * into its coordinates.
		 */
		public ViewGroup getTopLayer();
		/**
		 * Called with true when a drag starts and with false when the drag ends or arrangement
		 * mode stops.
		 */
		public void lockScroll(boolean isLocaked);

		/**
		 * Called only after this page has itself entered arrangement mode, so the handler can
		 * spread the mode to the other pages.
		 */
		public void startArrangementModeAllPages();
		public void stopArrangementModeAllPages();

		public void selectPart(Map<String, Object> partDic);
		public CustomMenuView getCustomMenuView();
		public void addBookmark(Map<String, Object> partDic);
		public void deletePart(LbPageType pageType, String entityId);
		public void partInfo(Map<String, Object> partDic);
		public boolean longPressPart(Map<String, Object> partDic);
		public void showCCLicense();
	}
	/**
	 * Holds "type" (an LbPageType) and "partsArray" (a list of part dictionaries); the same map
	 * passed to createContents is stored, so reordering and removal here change the caller's list
	 * too.
	 */
	public Map<String, Object>	m_pageDic;	// ページデータ辞書(子に部品辞書リストを持つ)
	public int					m_index;	// ページインデックス

	/**
	 * Result of a hit test: index stays -1 and partView stays null when no part is under the
	 * point.
	 */
	protected class ItemInfo {
		public int	categoryNo = -1;
		public int	index = -1;
		public LibraryPartView	partView = null;
	}
	/**
	 * Width is the usable page width split evenly across m_perLine columns; height follows the
	 * aspect ratio of getBasicThumbnailSize.
	 */
	protected Size				m_thumbnailSize;			// 部品ビューのサイズ(サムネイルのアスペクト比で変化する)

	static final float COMMENT_LABEL_FONT_SIZE = 12.0f;		//コメントのフォントサイズ(sp)
	static final int COMMENT_LABEL_MARGIN_WIDTH = 8;		//コメントテキストの左右辺のマージン(dp)
	static final int COMMENT_LABEL_MARGIN_BOTTOM = 30;	//コメントテキストの下端のマージン(dp)

	public static final int THUMBNAIL_WIDTH	= 80;	//サムネイル規定サイズ(横)
	public static final int THUMBNAIL_HEIGHT	= 80;	//サムネイル規定サイズ(縦)

	/**
	 * Tablets always use 6 columns; other devices use 3 in portrait and 6 in landscape.
	 */
	static final int THUMBNAIL_HORIZONTAL_MAX	= 6;		//サムネイル同時表示数(横方向)

	/**
	 * Used both as the first delay and as the repeat period of the auto-scroll timer.
	 */
	static final int DELAYTIME_MILISEC_AUTOSCROLL = 20;	//ドラッグ中の自動サムネイルスクロールの間引き時間(msec)

	protected int				m_marginWidth;			// 部品ビューの左右辺マージン
	protected int				m_marginHeight;			// 部品ビューの上辺マージン

	private boolean				m_hasDownload;

    // 自動スクロールのための定義
	static final float AUTOSCROLL_AREA = 30;			//エリア幅

	/**
	 * Static, so it is shared by every page view; each init rewrites it with the same converted
	 * value.
	 */
	protected static int		m_autoScrollArea;			//下方向エリア幅

    TextView		m_commentLabel;				// コメントテキスト
    /**
     * Captured from the label's first reported size only, so later text or size changes do not
     * update it.
     */
    int				m_commentLabelHeight = 0;	// コメントラベルの高さ
    /**
     * Parts are positioned inside it by setTranslationX/Y, not by layout gravity or margins.
     */
    FrameLayout		m_partViewGrid;				// 移動グリッド(page1)
    boolean			m_isArrangementMode;		// 整理モードフラグ
	UiTimer				m_scrollTimer;				// スクロール用タイマー

	int				m_heldPartCategoryNo = -1;	// 移動中の部品のカテゴリ番号
	/**
	 * -1 while nothing is held; during a drag it follows the slot the held part currently
	 * occupies, because moveUnheldPartsAwayFromPointOfView updates it.
	 */
	int				m_heldPartIndex = -1;		// 移動中の部品の元インデックス

	LibraryPartView	m_heldPartView;				// 移動中の部品のビュー
	/**
	 * Offset of the touch inside the held part, subtracted while dragging so the part does not
	 * jump under the finger.
	 */
	PointF			m_touchPointInPart = new PointF();		// 手に持った部品(の親)を離した位置の左上からのオフセット

	GestureDetector	m_gestureDetector;
	/**
	 * Index i here is grid slot i and matches entry i of "partsArray".
	 */
	protected List<LibraryPartView> m_partViewArray;	// 部品ビューの配列
	protected ILibraryPageViewHandler m_handler;
	/**
	 * Column count, set by init from getHorizontalMaxCount.
	 */
	protected int m_perLine;	// 一行あたり

	// ========================================================================
	// Public
	// ========================================================================
	public LibraryPageView(Context context) {
		super(context);

		// 背景を透明色に設定
		setBackgroundColor(Color.TRANSPARENT);

		// The detector sees every touch first; onTouchEvent passes an event on to the arrangement
		// and ScrollView handling only when the listener reports it unhandled.
		m_gestureDetector = new GestureDetector(context,
				// Gestureリスナー
				new GestureDetector.SimpleOnGestureListener() {
					// A true result (a drag started) makes onTouchEvent return without calling
					// super, so the ScrollView never receives that ACTION_DOWN.
					@Override
					public boolean onDown(MotionEvent event) {
						// ドラッグを開始する
						return onPointerPressed(event);
					}

					// True only when an arrangement-mode tap on empty space ended the mode.
					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						// タップした
						return onTapped(event);
					}

					@Override
					public void onLongPress(MotionEvent event) {
						// 長押しされた
						onLongPressed(event);
					}

					// 移動された
					@Override
					public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
						// Returning false leaves move events unconsumed, so they reach
						// onPointerMoved and the ScrollView's own scrolling.
						return false;
					}

					// フリックされた
					@Override
					public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
						CmLog.debug("[LibraryPageView] onFling");
						return false;
					}
				});
	}
	protected boolean hasDownload(){
		return m_hasDownload;
	}
	protected void setHasDownload(boolean hasDownload){
		m_hasDownload = hasDownload;
	}
	/**
	 * ライブラリーページViewを作成する
	 *
	 * @param context コンテキスト
	 * @param handler ページViewハンドラ
	 * @param pageDic デフォルトページデータ辞書(LbLibraryManagerから取得)
	 * @param width ページViewの横幅
	 * @param height ページViewの縦幅
	 */
	public void createContents(Context context, ILibraryPageViewHandler handler, Map<String, Object> pageDic, int width, int height) {

		// ----------------------------------------------------------------
		// 初期化
		// ----------------------------------------------------------------
		int commentLabelMarginWidth = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_WIDTH));
		int commentLabelMarginBottom = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_BOTTOM));
		// init must run first: the margins and thumbnail size it computes are used below for the
		// comment frame and by configurePage.
		init(handler, width, height);
		// Must be stored before guidanceStringId and configurePage, which both read it.
		m_pageDic = pageDic;
		m_hasDownload = LibraryConstants.getInstance().hasDownload(pageDic);
		// ----------------------------------------------------------------
		// 部品View配列を生成する
		// ----------------------------------------------------------------
		m_partViewArray = new ArrayList<LibraryPartView>();

		// スクロールコンテントの追加(ページビューの初期状態は上部固定にしコメントテキストと重なり状態で表示する)
		FrameLayout scrollContent = new FrameLayout(context);
		// The comment frame and the part grid are both added at the top left of this one
		// FrameLayout, so the grid is drawn over the comment area.
		addView(scrollContent, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
		// コメント枠の配置
		int strId = guidanceStringId();
		// A value of 0 means no guidance for this page type; m_commentLabel then stays null and
		// updateCommentLabel does nothing.
		if (strId > 0) {
			// ガイダンスコメントの追加
			RelativeLayout commentFrame = new RelativeLayout(context);
			commentFrame.setPadding(commentLabelMarginWidth, 0, commentLabelMarginWidth, commentLabelMarginBottom);
			// The frame spans the page height minus the top margin, and the label is aligned to
			// its bottom, so the text sits near the bottom of the visible page above the bottom
			// padding.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height - m_marginHeight);
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			scrollContent.addView(commentFrame, layoutParams);

			// コメントテキストラベルの枠を設定
			m_commentLabel = new TextView(context) {
				@Override
				protected void onSizeChanged(int w, int h, int oldw, int oldh) {
					super.onSizeChanged(w, h, oldw, oldh);
					// If the first reported height is 0 the field stays 0, and a later size change
					// will set it.
					if (m_commentLabelHeight == 0) {
						m_commentLabelHeight = h;
					}
				}
			};
			m_commentLabel.setText(strId);
			m_commentLabel.setTextColor(Color.GRAY);	// ガイドテキストブラシ: Gray
			m_commentLabel.setTextSize(COMMENT_LABEL_FONT_SIZE);			// フォントサイズを設定
			m_commentLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			// テキストViewをコメント枠へ追加
			RelativeLayout.LayoutParams rlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			commentFrame.addView(m_commentLabel, rlayoutParams);
		}

		// 部品View配置範囲の追加
		m_partViewGrid = new FrameLayout(context) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// Each time adjustGridHeight changes the grid height and layout applies it, the
				// comment visibility is rechecked.
				updateCommentLabel(h);
			}
		};
		// Parts that are animated or resized are not clipped to the grid's bounds.
		m_partViewGrid.setClipChildren(false);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		scrollContent.addView(m_partViewGrid, layoutParams);

		// ページ構成を行う
		configurePage(context);
	}

	int init(ILibraryPageViewHandler handler, int width, int height){
		// MARGIN_WIDTH and MARGIN_HEIGHT are dp values converted to pixels here.
		m_marginWidth = Math.round(CmUtils.dipToPx(MARGIN_WIDTH));
		m_marginHeight = Math.round(CmUtils.dipToPx(MARGIN_HEIGHT));
		m_autoScrollArea = Math.round(CmUtils.dipToPx(AUTOSCROLL_AREA));
		// Set before getHorizontalMaxCount, which reaches the handler through isPortrait.
		m_handler = handler;
		m_isArrangementMode = false;		// 整理モードフラグ
		m_heldPartIndex = -1;		// 移動中の部品のインデックス
		m_heldPartView = null; // 移動中の部品のビュー

		// 部品ビューのサイズを設定
		int maxCount = getHorizontalMaxCount();
		m_perLine = maxCount;
		Size basicSize = getBasicThumbnailSize();
		// Integer division drops the remainder, e.g. width 1080, margin 24 and 3 columns give
		// (1080 - 48) / 3 = 344.
		int w = (width - m_marginWidth*2) / maxCount;
		// With the default 80x80 basic size the height equals the width (344 in the example); a
		// subclass returning 80x120 would give 344 * 1.5 = 516.
		int h = (int)(w * ((float)(basicSize.height) / basicSize.width));
		m_thumbnailSize = new Size(w, h);
		return m_perLine;
	}
	protected Size getBasicThumbnailSize(){
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}
	// ページ構成を行う
	void configurePage(Context context) {
		// コンテントの部品辞書リストを取得
		List<Object> partsArray = (List<Object>)m_pageDic.get("partsArray");

        // 部品ビューグリッド高さを設定
		adjustGridHeight(m_partViewGrid, partsArray.size());

		// パーツから部品ビューを作成しグリッドに配置
		for (Object obj : partsArray) {
			Map<String, Object> partDic = (Map<String, Object>)obj;
			this.appendPartViewWithDic(context, partDic, false);
		}
	}
	/**
	 * Maps the page type to its guidance text, and returns 0 for types without one such as the
	 * store page; a null type makes the switch throw NullPointerException.
	 */
	protected int guidanceStringId(){
		int retId = 0;
		switch ((LbPageType)m_pageDic.get("type")) {
			case LbPageType_HISTORY:	// 履歴
				retId = R.string.Library_Comment_History;
				break;

			case LbPageType_BOOKMARK:	// ブックマーク
				retId = R.string.Library_Comment_Bookmark;
				break;


			case LbPageType_USER:
				// 自由入力
				retId = R.string.Library_Comment_User;
				break;

			case LbPageType_SYSTEM:
				// システムが提供するページ
				retId = R.string.Library_Comment_System;
				break;

			case LbPageType_DOWNLOAD:
				// ダウンロードしたページ
				retId = R.string.Library_Comment_Download;
				break;
			default:
				retId = 0;
				break;
		}
		return retId;
	}
	/**
	 * サムネイルサイズの取得
	 */
	public Size getThumbnailSize() {
		return m_thumbnailSize;
	}
	/**
	 * Reads the orientation through the handler, so m_handler must already be set.
	 */
	protected int getHorizontalMaxCount(){
		//タブレット以外の縦向きでは半分とする
		return CmUtils.isTabletSize() ? THUMBNAIL_HORIZONTAL_MAX : THUMBNAIL_HORIZONTAL_MAX/(this.isPortrait() ? 2 : 1);
	}
	/**
	 * 部品ビューを追加する
	 *
	 * @param context コンテキスト
	 * @param partDic 部品辞書
	 * @param needAdjust グリッド高さとスクロール位置を調整するか
	 */
	public void appendPartViewWithDic(Context context, Map<String, Object> partDic, boolean needAdjust) {
		// 部品View生成
		LibraryPartView partView = createPartView(context, partDic);
		// The slot comes from the grid's child count, which matches m_partViewArray.size() only
		// while every part view is a child of the grid.
		int index = m_partViewGrid.getChildCount();		// 末尾
		PointF pos = pointOfIndex(index);	// 位置を計算
		// 部品Viewオブジェクトの位置を設定 x,y座標で制御
		partView.setTranslationX(pos.x);
		partView.setTranslationY(pos.y);

		// FrameLayoutレイアウトで部品Viewオブジェクトを追加
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(m_thumbnailSize.width, m_thumbnailSize.height);
		m_partViewGrid.addView(partView, layoutParams);
		// 部品Viewの配列リストに追加
		m_partViewArray.add(partView);

		// With needAdjust true, the grid grows to fit the new part and the page scrolls so that
		// part is visible.
		if(needAdjust)
		{
			adjustGridHeight(m_partViewGrid, m_partViewArray.size());
			updateContentOffsetByPartView(partView);
		}
	}
	/**
	 * 部品View生成
	 */
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic){
		// 新規に部品Viewオブジェクトを生成
		LibraryPartView partView = new LibraryPartView(context);
		// コンポーネントの生成と配置
		partView.createContents(this, partDic);
		return partView;
	}
	/**
	 * 部品Viewを削除する
	 *
	 * @param partView 部品Viewオブジェクト
	 */
	protected void removePartView(LibraryPartView partView) {
		// 削除する部品のインデックスを配列リストから調べる
		int index = m_partViewArray.indexOf(partView);

		// グリッドから部品Viewオブジェクトを削除
		m_partViewGrid.removeView(partView);

		// 部品Viewオブジェクトの後の部品Viewオブジェクトをずらす
		PointF pos = new PointF();
		// Each later part animates one slot back; e.g. removing index 2 of 5 moves the part at 3
		// to slot 2 and the one at 4 to slot 3.
		for(int i = index + 1; i < m_partViewArray.size(); i++) {
			// 指定した部品View
			LibraryPartView	movingPartView = m_partViewArray.get(i);
			// インデックス毎の部品の位置を取得
			pointOfIndex((i - 1), pos);
			// 部品Viewオブジェクトの位置移動
			movingPartView.animate().x(pos.x).y(pos.y);
		}

		// 部品リストから辞書を削除
		List<Object> partsArray = (List<Object>)m_pageDic.get("partsArray");
		// The part's dictionary is removed from the page's shared list by equality.
		partsArray.remove(partView.m_partDic);

		// リストから削除
		m_partViewArray.remove(partView);

		adjustGridHeight(m_partViewGrid, m_partViewArray.size());
	}
	/**
	 * Removes only the first part whose "entityId" matches; the break is also needed because
	 * removePartView changes m_partViewArray, and continuing the for-each would throw
	 * ConcurrentModificationException.
	 */
	public void removePartViewWithEntityId(String entityId){
		//指定したEntityIdと一致するPartViewを探す
		for (LibraryPartView partView : m_partViewArray)
		{
			if(entityId.equals(partView.m_partDic.get("entityId")))
			{
				removePartView(partView);
				break;
			}
		}
	}
	/**
	 * 辞書を使って、部品Viewを更新する
	 *
	 * @param index 部品Viewのインデックス
	 * @param partDic 部品辞書
	 */
	public void updatePartViewWithDic(int index, Map<String, Object> partDic) {
		// 指定した部品View
		LibraryPartView partView = m_partViewArray.get(index);
		// 部品辞書を更新
		partView.m_partDic = partDic;

		// グリッドの高さを更新
		adjustGridHeight(m_partViewGrid, m_partViewArray.size());
		// 更新する部品View位置により、スクロールポジションの変更が必要な場合がある
		updateContentOffsetByPartView(partView);
		// パーティションを再表示
		partView.invalidate();
	}

	public void updatePartViewTitle(LbPageType page, int index) {
	}

	// コメントの表示/非表示を調整する
	void updateCommentLabel(int partViewGridHeight) {
		int contentsHeight;
		int commentMarginBottom;
		int maxHeight;

		// コメントラベルが生成済みの場合のみ
		if (m_commentLabel != null) {
			// コメントテキストの下端余白(px)
			commentMarginBottom = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_BOTTOM));
			// コンテンツの高さ
			contentsHeight = m_marginHeight + partViewGridHeight;
			// コメント表示可能な高さ
			maxHeight = getHeight() - m_commentLabelHeight - commentMarginBottom + m_marginHeight;
			m_commentLabel.setVisibility((contentsHeight > maxHeight) ? View.GONE : View.VISIBLE);
		}
	}
	protected List<LibraryPartView> getPartViewArray(){return m_partViewArray;}
	protected List<Object> getPartsArray(){
		return (List<Object>)m_pageDic.get("partsArray");
	}
	protected ViewGroup getPartViewGrid(){return m_partViewGrid;}
	protected int getTotalCount() {
		// パーツ数
		return m_partViewArray.size();
	}
	// エンティティIDをもとにコンテントオフセット調整
	void updateContentOffsetByEntityId(String entityId) {
		for (LibraryPartView partView : m_partViewArray) {
			String id = (String)partView.m_partDic.get("entityId");
			if (entityId.equals(id)) {
				updateContentOffsetByPartView(partView);
				break;
			}
		}
	}
	/**
	 * Scrolls the least distance needed to bring the part fully into view; e.g. with height 1200
	 * and scroll 0, a part spanning 2000 to 2344 scrolls to 1144.
	 */
	protected void updateContentOffsetByPartView(final LibraryPartView partView) {

		// UIのプロパティ設定がレイアウトを実行するので遅延処理する(キューにタスクを追加して実行)
		this.post(new Runnable() {
			@Override
			public void run() {
				int visibleBottom;
				int visibleTanop;
				// 指定した部品Viewの位置
				float y = partView.getTranslationY();
				RectF rect = new RectF(0, y, m_thumbnailSize.width, y + m_thumbnailSize.height);
				// The rectangle built from the part's grid translation is converted into this page
				// view's coordinates before it is compared with the scroll range.
				rect = CmUtils.transformRect(rect, (View)partView.getParent(), LibraryPageView.this);

				// 現在の表示範囲でスクロール処理
				visibleTanop = getScrollY();
				visibleBottom = getScrollY() + getHeight();
				// Nothing is scrolled when the part already lies fully between the visible top and
				// bottom.
				if (rect.top < visibleTanop) {
					scrollTo(0, (int)Math.floor(rect.top));
				} else if (rect.bottom > visibleBottom) {
					scrollTo(0, (int)Math.ceil(rect.bottom) - getHeight());
				}
			}
		});
	}

	// ========================================================================
	// レスポンダ
	// ========================================================================
	/**
	 * タッチイベントが発生した
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// ジェスチャーオブジェクトに処理させる
		if (!m_gestureDetector.onTouchEvent(event)) {
			do {
				// 整理モード?
				if (m_isArrangementMode) {
					// イベント種別を識別
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// ドラッグを終了する
						if (onPointerReleased(event)) return true;
						break;
					case MotionEvent.ACTION_MOVE:
						// ドラッグ中
						if (onPointerMoved(event)) return true;
						break;
					}
				}

				// 親にイベントを渡す
				result = super.onTouchEvent(event);

			} while (false);
		}

		return result;
	}

	// タップされた
	protected boolean onTapped(MotionEvent event) {
		boolean result = false;

		// 整理モード?
		if (m_isArrangementMode) {
			// コンテンツ座標位置を算出
			PointF location = getContentsPoint(event);

			// タッチ位置のアイテムを取得
			ItemInfo item = hitPartIndex(location);
			if (item.index < 0) {
				// 整理モードを終了する
				stopArrangementModeAllPages();
				result = true;
			}
		}
		return result;
	}

	// 長押しされた
	protected void onLongPressed(MotionEvent event) {
		// 整理モードじゃない?
		if (!m_isArrangementMode) {
			// コンテンツ座標位置を算出
			PointF location = getContentsPoint(event);

			// タッチ位置のアイテムを取得
			ItemInfo item = hitPartIndex(location);
			if (item.index < 0) {
				if(getTotalCount() != 0)startArrangementModeAllPages();
			}
		}
	}

	// 縦向きか?
	public boolean isPortrait() {
		return m_handler.isPortrait();
	}

	// 整理モード中か?
	public boolean isArrangementMode() {
		return m_isArrangementMode;
	}

	// このページのページタイプを取得
	public LbConstants.LbPageType pageType() {
		return (LbPageType)m_pageDic.get("type");
	}

	// インデックスの位置を取得
	void pointOfIndex(int index, PointF point) {
		int ix = index % m_perLine;
		int iy = index / m_perLine;
		point.x = m_marginWidth + (m_thumbnailSize.width * ix);
		point.y = m_marginHeight + (m_thumbnailSize.height * iy);
	}

	PointF pointOfIndex(int index) {
		PointF point = new PointF();
		pointOfIndex(index, point);
		return point;
	}

	// 整理モードを開始する(ページクラスの継承分岐も含み全ページで開始)
	public void startArrangementModeAllPages() {
		if (startArrangementMode()) {
			m_handler.startArrangementModeAllPages();
		}
	}

	// このページの整理モードを開始する
	public boolean startArrangementMode() {
		boolean result = false;

		// ページ種別で分岐
		switch (pageType()) {

		case LbPageType_HISTORY:
			// 履歴ページは整理モードを無効にする
			break;

		case LbPageType_STORE:
			// ストアページは整理モードを無効にする
			break;

		default:
			do {
				// 体験版モード?
				if (NtTrialManager.getInstance().isTrialMode()) {
					break;
				}

				// 整理モード中?
				if (m_isArrangementMode) {
					result = true;
					break;
				}

				// 全ての部品Viewオブジェクトの整理モードを開始
				int index = 0;
				for (LibraryPartView partView : m_partViewArray) {
					// Each part is handed its current slot index.
					partView.startArrangementMode(index++);
				}

				// 整理モードフラグ
				m_isArrangementMode = true;
				m_heldPartIndex = -1;		// 移動中の部品のインデックス
				m_heldPartView = null; // 移動中の部品のビュー

				result = true;

			} while (false);
			break;
		}

		return result;
	}

	// 全ページの整理モードを解除する
	protected void stopArrangementModeAllPages() {
		stopArrangementMode();
		m_handler.stopArrangementModeAllPages();
	}

	// このページの整理モードを解除する
	public void stopArrangementMode() {
		// 整理モード中?
		if (m_isArrangementMode) {
			// 自動スクロール停止
			cancelAutoScrollTimer();
			//部品をグリッドに戻す
			backHeldItemToGrid();
			// 全ての部品Viewオブジェクトの整理モードを解除
			for (LibraryPartView partView : m_partViewArray) {
				partView.stopArrangementMode();
			}

			// スクロール停止を解除
			m_handler.lockScroll(false);
			// 整理モードを解除
			m_heldPartIndex = -1;
			m_heldPartView = null;
			m_isArrangementMode = false;
		}
	}
	protected PointF getPoint(MotionEvent event){
		// タッチ位置
		return new PointF(event.getX(), event.getY());
	}
	// コンテンツ座標位置を算出
	protected PointF getContentsPoint(MotionEvent event) {
		// タッチ位置をコンテンツ座標位置へ移す
		float x = event.getX() + getScrollX();
		float y = event.getY() + getScrollY();
		return new PointF(x,y);
	}
	// ドラッグを開始する
	protected boolean onPointerPressed(MotionEvent event) {
		boolean result = false;

		// 整理モード?
		if (m_isArrangementMode) {
			ItemInfo item = null;
			PointF location;

			do {
				// コンテンツ座標位置を算出
				location = getContentsPoint(event);
				// タッチ位置のアイテムを取得
				item = hitPartIndex(location);

				// サムネイルのタッチ位置かを調査
				if (item.index >= 0) {
					PointF hitTest;
					// タッチ位置を変換
					hitTest = CmUtils.transformPoint(location, this, item.partView);
					if (item.partView.containsThumbnailPoint(hitTest)) {
						// 移動する部品を情報を暗記する
						m_heldPartCategoryNo = item.categoryNo;
						m_heldPartIndex = item.index;
						m_heldPartView = item.partView;
						// 移動中の部品のビュー上の、部品がタッチされた位置
						// (移動時の見栄えのする位置から部品を表示するため配置のされた位置の左上座標とタッチされた位置とのオフセットを示す)
						m_touchPointInPart = CmUtils.transformPoint(location, this, m_heldPartView);
						// ページビューのスクロールをロックする
						m_handler.lockScroll(true);

						// 移動中のアイテムを最上位面に移動する
						bringHeldItemToTop();

						// 移動する部品をドラッグ中の見た目にする
						m_heldPartView.appearDraggable();

						// 他の部品を縮小する
						List<LibraryPartView> partViewArray = getPartViewArray();
						for (int index = 0; index < partViewArray.size(); index++) {
							// 移動する部品以外のアイテムのサイズを縮小する
							if(index != m_heldPartIndex){
								LibraryPartView partView = partViewArray.get(index);
								partView.appearSmall();
							}
						}

						result = true;
					}
				}

			} while (false);
		}

		return result;
	}

	// ドラッグ中
	protected boolean onPointerMoved(MotionEvent event) {
		boolean result = false;

		//移動を開始している場合
		if (m_isArrangementMode && m_heldPartIndex >= 0) {
			PointF location;
			PointF pos;

			do {
				// コンテンツ座標位置を算出
				location = getContentsPoint(event);

				// 移動中の部品のビューの位置を変更
				pos = CmUtils.transformPoint(location, LibraryPageView.this, m_handler.getTopLayer());
				// The finger position in top-layer coordinates minus the stored offset keeps the
				// same point of the part under the finger.
				m_heldPartView.setTranslationX(pos.x - m_touchPointInPart.x);
				m_heldPartView.setTranslationY(pos.y - m_touchPointInPart.y);

				// 移動中の部品の予定位置に合わせて他の部品を移動させる
				moveUnheldPartsAwayFromPointOfView(m_heldPartView, location);

				// 現在の表示範囲で自動スクロール設定
				int visibleTanop = getScrollY();
				int visibleBottom = getScrollY() + getHeight();

				// Edge zones are m_autoScrollArea deep; e.g. scroll 500, height 1200 and area 90
				// scroll up above y 590 and down below y 1610.
				if (location.y < visibleTanop + m_autoScrollArea) {
					// ページを上にスクロール
					setAutoScrollTimer(scrollPageUp);
				} else
				if (location.y > visibleBottom - m_autoScrollArea) {
					// ページを下にスクロール
					setAutoScrollTimer(scrollPageDown);
				} else {
					// 自動スクロール停止
					cancelAutoScrollTimer();
				}
				result = true;

			} while (false);
		}

		return result;
	}

	// ドラッグを終了する
	protected boolean onPointerReleased(MotionEvent event) {
		boolean result = false;
		List<LibraryPartView>	partViewArray;

		//移動を開始している場合
		if (m_isArrangementMode && m_heldPartIndex >= 0) {
			do {
				// 自動スクロール停止
				cancelAutoScrollTimer();
				//部品をグリッドに戻す
				backHeldItemToGrid();

				PointF pos;
				// 部品を配置位置へ戻す
				pos = pointOfIndex(m_heldPartIndex);
				m_heldPartView.animate().x(pos.x).y(pos.y);

				// 移動中を解除
				m_heldPartIndex = -1;
				m_heldPartView = null;

				// 他の部品のサイズを戻す
				partViewArray = getPartViewArray();
				for (LibraryPartView partView : partViewArray) {
					partView.appearNormal();
				}

				// スクロールポジションのロック解除
				m_handler.lockScroll(false);

				result = true;

			} while (false);
		}

		return result;
	}
	// 移動中のアイテムに合わせて他のアイテムを避ける
	void moveUnheldPartsAwayFromPointOfView(LibraryPartView view, PointF location) {



		// 配置を変更すべきインデックスを取得する
		int frameIndex = moveToIndex(location);
		// 移動中のアイテムのインデックスと異なる場合は他アイテムの移動を行う
		if (frameIndex != m_heldPartIndex) {
			List<LibraryPartView>	partViewArray = getPartViewArray();
			List<Object>			partsArray = getPartsArray();

			LibraryPartView	movingPartView;
			PointF pos = new PointF();

			if (frameIndex < m_heldPartIndex) {

				// 指定インデックスから移動中のアイテムのインデックスまで逆順に移動させる
				for (int i = m_heldPartIndex; i > frameIndex; i--) {

					// 移動させる部品View
					movingPartView = partViewArray.get(i - 1);
					// 部品の位置を取得
					pointOfIndex(i, pos);
					// 部品Viewオブジェクトの位置移動
					movingPartView.animate().x(pos.x).y(pos.y);

					//配置グリッドリスト内での位置を移動
					partViewArray.set(i, movingPartView);
					//部品データリスト内での位置を移動
					partsArray.set(i, movingPartView.m_partDic);
				}

			} else if (m_heldPartIndex < frameIndex) {

				// 移動中のアイテムのインデックスから指定インデックスまで順に移動させる
				for (int i = m_heldPartIndex; i < frameIndex; i++) {

					// 移動させる部品View
					movingPartView = partViewArray.get(i + 1);
					// 部品の位置を取得
					pointOfIndex(i, pos);
					// 部品Viewオブジェクトの位置移動
					movingPartView.animate().x(pos.x).y(pos.y);

					//配置グリッドリスト内での位置を移動
					partViewArray.set(i, movingPartView);
					//部品データリスト内での位置を移動
					partsArray.set(i, movingPartView.m_partDic);
				}
			}

			// 移動中のアイテムのインデックスを更新
			m_heldPartIndex = frameIndex;

			// The held view and its dictionary take the target slot in both lists, so they stay in
			// the same order.
			partViewArray.set(m_heldPartIndex, view);
			partsArray.set(m_heldPartIndex, view.m_partDic);


		}
	}
	// アイテム判定を行う
	protected ItemInfo hitPartIndex(PointF pos) {

		// 返却値の初期化
		ItemInfo retInfo = new ItemInfo();
		retInfo.index = hitPartIndexInGrid(pos, m_partViewArray.size());
		if (retInfo.index >= 0) {
			retInfo.partView = m_partViewArray.get(retInfo.index);
		}
		return retInfo;
	}
	// アイテム判定を行う(inPartsArrayのみ)
	protected int hitPartIndexInGrid(PointF pos, int count) {
		int index;

		do {
			// y位置が マージンより上にある?
			if (pos.y < m_marginHeight) {
				index = -1;
				break;
			}

			// x位置が マージンより左にある?
			if (pos.x < m_marginWidth) {
				index = -1;
				break;
			}

			// x,y位置に対応するアイテムインデックスに変換(左上の0オリジンでのインデックス)
			int ix = (int)(Math.floor((pos.x - m_marginWidth) / m_thumbnailSize.width));
			int iy = (int)(Math.floor((pos.y - m_marginHeight) / m_thumbnailSize.height));

			// 判定可能エリア以外?
			if(ix >= m_perLine)
			{
				index = -1;
				break;
			}
			// インデックスを変換
			index = m_perLine * iy + ix;
			// 要素数を超えている場合もＮＧとする
			if(index >= count){
				index = -1;
				break;
			}
		} while (false);

		return index;
	}
	// 移動すべきアイテムのインデックス位置を得る
	protected int moveToIndex(PointF pos) {

		int index;
		do {
			// グリッドの上端
			float top = getPartViewGrid().getTop();
			// 要素数
			int count = getPartViewArray().size();
			int ix, iy;

			// y位置が マージンより上にある?
			if (pos.y < m_marginHeight + top) {
				index = 0;
				break;
			}
			// y方向の判定インデックスに変換
			iy = (int)(Math.floor((pos.y - top - m_marginHeight) / m_thumbnailSize.height));

			// x位置が マージンより左にある?
			if (pos.x < m_marginWidth) {
				index = count - 1;
				break;
			}
			// x,y位置に対応するアイテムインデックスに変換(左上の0オリジンでのインデックス)
			ix = (int)(Math.floor((pos.x - m_marginWidth) / m_thumbnailSize.width));

			// 判定可能エリア以外?
			if(ix >= m_perLine)
			{
				index = count - 1;
				break;
			}
			// インデックスを変換
			index = m_perLine * iy + ix;
			// 要素数を超えている場合は末尾とする
			if(index >= count){
				index = count - 1;
				break;
			}

		} while (false);

		return index;
	}

	// 移動中のアイテムを最上位面に移動する
	protected void bringHeldItemToTop() {
		ViewGroup layer = m_handler.getTopLayer();
		PointF pos = new PointF(m_heldPartView.getTranslationX(), m_heldPartView.getTranslationY());

		pos = CmUtils.transformPoint(pos, getPartViewGrid(), layer);

		getPartViewGrid().removeView(m_heldPartView);
		m_heldPartView.setTranslationX(pos.x);
		m_heldPartView.setTranslationY(pos.y);

		layer.addView(m_heldPartView);
	}

	// 移動中のアイテムを最上位面から元の位置に戻す
	protected void backHeldItemToGrid() {
		if (m_heldPartView != null) {
			ViewGroup layer = (ViewGroup)m_heldPartView.getParent();
			ViewGroup grid = getPartViewGrid();

			// 親が違っている時?
			if (layer != grid) {
				// 移動中に設定されたアニメーションを停止
				m_heldPartView.animate().cancel();

				PointF pos = new PointF(m_heldPartView.getTranslationX(), m_heldPartView.getTranslationY());

				pos = CmUtils.transformPoint(pos, layer, grid);

				layer.removeView(m_heldPartView);
				m_heldPartView.setTranslationX(pos.x);
				m_heldPartView.setTranslationY(pos.y);

				grid.addView(m_heldPartView);

				// 部品を配置位置へ戻す
				pointOfIndex(m_heldPartIndex, pos);
				m_heldPartView.animate().x(pos.x).y(pos.y);
			}
		}
	}

	// 自動スクロールタイマをストップする
	private int m_scrollCount = 0;
	/**
	 * Also resets the step counter, so the next auto-scroll starts its step sequence again.
	 */
	protected void cancelAutoScrollTimer() {
		if (m_scrollTimer != null) {
			m_scrollTimer.cancel();
			m_scrollTimer = null;
		}
		m_scrollCount = 0;
	}

	// 自動スクロールタイマをセットする
	protected void setAutoScrollTimer(Runnable job) {
		// Does nothing while a timer is already running, so repeated move events do not stack
		// timers.
		if (m_scrollTimer == null) {
			m_scrollTimer = new UiTimer();
			m_scrollTimer.schedule(job, DELAYTIME_MILISEC_AUTOSCROLL, DELAYTIME_MILISEC_AUTOSCROLL);
		}
	}
    // 自動スクロール(上に)
	protected final Runnable scrollPageUp = new Runnable() {
		@Override
		public void run() {
			// Scrolls toward the grid's top and stops the timer once it is reached.
			int target = getPartViewGrid().getTop();
			if (getScrollY() > target) {
				//加速
				m_scrollCount++;
				//10フレームで1セル移動できる速度とする
				int velosity = ((m_thumbnailSize.height * m_scrollCount)/10) - ((m_thumbnailSize.height  * (m_scrollCount-1))/10);
				// スクロールする
				scrollTo(0, Math.max(target, getScrollY() - velosity));
			} else {
				// 自動スクロール停止
				cancelAutoScrollTimer();
			}
		}
	};

    // 自動スクロール(下に)
	protected final Runnable scrollPageDown = new Runnable() {
		@Override
		public void run() {
			// Scrolls toward the grid's bottom; the target is clamped between 0 and the grid
			// bottom minus the page height.
			int target = getPartViewGrid().getBottom();
			if (getScrollY() + getHeight() < target) {
				//加速
				m_scrollCount++;
				//10フレームで1セル移動できる速度とする
				int velosity = ((m_thumbnailSize.height * m_scrollCount)/10) - ((m_thumbnailSize.height  * (m_scrollCount-1))/10);
				// スクロールする
				scrollTo(0, Math.max(0, Math.min(target - getHeight(), getScrollY() + velosity)));
			} else {
				// 自動スクロール停止
				cancelAutoScrollTimer();
			}
		}
	};

	// 部品ビューのマージン(左右辺、上端)
	protected final static float MARGIN_WIDTH = 8.0f;
	protected final static float MARGIN_HEIGHT = 8.0f;

    // 選択された
	public void selectPart(LibraryPartView partView) {
		m_handler.selectPart(partView.m_partDic);
	}
	// ブックマークに追加
	public void addBookmark(LibraryPartView partView){
		m_handler.addBookmark(partView.m_partDic);
	}
	// 情報表示
	public void showPartInfoDlg(LibraryPartView partView){
		m_handler.partInfo(partView.m_partDic);
	}
	// 削除
	public void deletePart(final LibraryPartView partView){
		// Deletion waits for confirmation; the fragment tag lets only one delete dialog be open at
		// a time.
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();

		if (fm.findFragmentByTag("LibraryPageView#deletePart") != null) return; // アラートが表示済みなら何もしない

		final String entityId = (String) partView.m_partDic.get("entityId");
		final DmLibraryItemMetaData itemMetaData = LbLibraryItemManager.getInstance().itemMetaData(entityId);

		// 表示文字列の取得
		final String msg;
		final int dlgTitleStrId;
		final String name;
		int i;
		{
			Resources res = getResources();
			boolean isBookmarkPage = pageType() == LbPageType.LbPageType_BOOKMARK;
			{
				String msg1 = res.getString(isBookmarkPage ? R.string.Library_DeleteAlert_Msg_Bookmark : R.string.Library_DeleteAlert_Msg);
				String msg2 = res.getString(isBookmarkPage ? R.string.Library_DeleteAlert_Msg_With_Name_Bookmark : R.string.Library_DeleteAlert_Msg_With_Name);
				// The resource uses "%@" as its placeholder, so it is changed to "%s" for
				// String.format.
				msg2 = msg2.replace("%@", "%s"); // Java用フォーマット文字列に変換
				dlgTitleStrId = isBookmarkPage ? R.string.Library_DeleteAlert_Title_Bookmark : R.string.Library_DeleteAlert_Title;
				name = itemMetaData.getName();
				// The message naming the item is used only when the item has a non-empty name;
				// otherwise the generic text is used.
				msg = (name != null && name.length() != 0) ? String.format(msg2, name) : msg1; // メッセージ生成
			}
			i = isBookmarkPage ? R.string.Library_DeleteAlert_Delete_Bookmark : R.string.Library_DeleteAlert_Delete;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(), R.style.UiAlertDialogTheme);

		// タイトルの設定
		alertDialogBuilder.setTitle(getResources().getString(dlgTitleStrId));

		// メッセージの設定
		alertDialogBuilder.setMessage(msg);

		// ボタンの表示（positive=右  neutral=中央 negative=左）
		alertDialogBuilder.setPositiveButton(getResources().getString(i), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// パーツ削除＆再表示
				removePartView(partView);
				m_handler.deletePart(pageType(), entityId);
				// そのページのパーツが空になった
				if(m_partViewArray.size() == 0) stopArrangementModeAllPages();
			}
		});


		// A null listener means Cancel only closes the dialog.
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.Msg_CANCEL), null);
		UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
		alertDialog.show(fm,"LibraryPageView#deletePart");
	}
	
	public boolean longPressPart(LibraryPartView partView){
		// コンテキストメニューを表示する
		return m_handler.longPressPart(partView.m_partDic);
	}
	public CustomMenuView getCustomMenuView(){
		return m_handler.getCustomMenuView();
	}
	// 部品ビューグリッド高さを設定
	protected void adjustGridHeight(ViewGroup grid, int count) {
		// 行数
		int lines = (count + m_perLine - 1) / m_perLine;

		// サイズを変更
		ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
		layoutParams.height = (m_marginHeight) * 2 + m_thumbnailSize.height * lines;
	}
}
