/*
 * Draws a small overview map of the current note page in a corner of the editor, with the visible
 * viewport shown as a tinted rectangle; it fades in while the user scrolls or zooms and fades out
 * after about a second without activity. bind attaches it to a NtNoteController and subscribes to
 * preference changes and, when the map is enabled, to page, scroll, zoom, work area, paper size
 * and orientation events; unbind reverses this and frees the thumbnail. Scroll, zoom and layout
 * events go through updateNoteDimension, which computes page and scope rectangles with calcRange,
 * stores them with setPageDimension, and requests show or hide. Showing is posted to the UI
 * thread, and a repeating timer started by show fades the view out once _closing is set or touch
 * has not been called for LIFETIME milliseconds.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;

import java.util.Date;
import java.util.TimerTask;

public class UiDungeonMapView extends View {
	/**
	 * _noteRect is the fitted page and _scopeRect the viewport, both in this view's pixel
	 * coordinates as last stored by setPageDimension; onDraw paints from them.
	 */
	private Rect	_noteRect = new Rect();
	private Rect	_scopeRect = new Rect();
	private NtNoteController	_mainSheet = null;
	private Bitmap	_thumbnail;
	private Date	_lastActionTime = new Date();
	private boolean	_closing = false;
	/**
	 * _visible tracks the fade state set by show and hide, separately from the View visibility
	 * flag.
	 */
	private boolean	_visible = false;
	/**
	 * Makes onDraw paint only a transparent rectangle while the scope covers the whole page; set
	 * by the page-change listener when the new page fits, cleared by requestShow.
	 */
	private boolean _hideViolently = false;
	/**
	 * Tells show to rebuild the layout params before the next fade-in; loadSettings sets it
	 * whenever the position or edge margin changes or the map is turned off.
	 */
	private boolean _needtoinitpos = true;
	private int		_edgeMargin = 0;
	private boolean _visibilityState = true;
	private int		_position = Position.RightBottom;
	/**
	 * Non-null only between show starting the hide poller and the poller cancelling itself.
	 */
	private UiTimer	_timer = null;
	
	/**
	 * Guards against adding the same handlers twice or removing handlers that were not added.
	 */
	boolean			_eventListenerRegistered = false;
	
	private static final int LIFETIME = 1000;
	private static final int FADEOUT_DURATION = 300;
	private static final int MAX_WIDTH_PHONE = 80;
	private static final int MAX_HEIGHT_PHONE = 80;
	private static final int MAX_WIDTH_TABLET = 150;
	private static final int MAX_HEIGHT_TABLET = 150;
	private static final int MARGIN_X_PHONE = 5;
	private static final int MARGIN_Y_PHONE = 5;
	private static final int MARGIN_X_TABLET = 15;
	private static final int MARGIN_Y_TABLET = 15;
	private static final int EDGE_MARGIN = 15;
	private static final int EDGE_MARGIN2 = 42;
	private static final int TOP_MARGIN = 75;
	private static final int BOTTOM_MARGIN = 60;
	
	/**
	 * These sizes are static, so once any instance is constructed on a phone-sized screen the
	 * phone values apply to every instance.
	 */
	private static int MAX_WIDTH = MAX_WIDTH_TABLET;
	private static int MAX_HEIGHT = MAX_HEIGHT_TABLET;
	private static int MARGIN_X = MARGIN_X_TABLET;
	private static int MARGIN_Y = MARGIN_Y_TABLET;
	
	/**
	 * Positions are a bit set: value 16 means left and 1 means top, so RightBottom 0 has neither
	 * bit and LeftTop 17 has both.
	 */
	class Position
	{
		private static final int RightBottom = 0;
		private static final int RightTop = 1;
		private static final int LeftBottom = 16;
		private static final int LeftTop = 17;
	}
	
	ShowInvoker		_showInvoker = new ShowInvoker();

	public UiDungeonMapView(final Context context) {
		super(context);

		if (!CmUtils.isTabletSize()) {
			MAX_WIDTH = MAX_WIDTH_PHONE;
			MAX_HEIGHT = MAX_HEIGHT_PHONE;
			MARGIN_X = MARGIN_X_PHONE;
			MARGIN_Y = MARGIN_Y_PHONE;
		}
		loadSettings();
		_needtoinitpos = true;
		setVisibility(View.INVISIBLE);
	}
	
	private boolean isPositionLeft()
	{
		// Masks bit 16: LeftTop 17 & 16 = 16 gives true, RightTop 1 & 16 = 0 gives false.
		return ((_position & Position.LeftBottom) == Position.LeftBottom);
	}
	
	private boolean isPositionTop()
	{
		// Masks bit 1: LeftTop 17 & 1 = 1 gives true, LeftBottom 16 & 1 = 0 gives false.
		return ((_position & Position.RightTop) == Position.RightTop);
	}
	
	public void loadSettings()
	{
		/* ユーザデフォルト取得　*/
		NtUserDefaults userDef = NtUserDefaults.getInstance();		
		
		// Without the PositionMap feature the map stays off whatever the stored DungeonMapState
		// preference says.
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.PositionMap)) {
			_visibilityState = userDef.getBoolValue("DungeonMapState", true);
		} else {
			_visibilityState = false;
		}
		
		int position = userDef.getIntValue("DungeonMapPos", Position.RightBottom);
		if (position != _position)
			_needtoinitpos = true;
		// Turning the map off forces a layout rebuild on the next show, so placement is taken from
		// fresh settings.
		if (!_visibilityState)
			_needtoinitpos = true;
		
		_position = position;
		
		boolean otpVisible = EditorActivity.isOneTapScrollerEnabled();
		int  otpPos = userDef.getIntValue("OneTapScrollerLocation", 0);

        int margin;
		// A bottom-placed map shares its side with the one-tap scroller when the scroller is
		// enabled and its stored location is 0 for a left map or 1 for a right one; then it gets
		// the wider 42 dp margin, otherwise 15 dp, and top placement always gets 15 dp.
		if (!isPositionTop() && otpVisible && otpPos == (isPositionLeft() ? 0 : 1))
			margin = (int)CmUtils.dipToPx(EDGE_MARGIN2);
		else 
			margin = (int)CmUtils.dipToPx(EDGE_MARGIN);
		
		if (margin != _edgeMargin)
			_needtoinitpos = true;
		_edgeMargin = margin;

	}

	public void bind(NtNoteController sheet) {
		// Unbinding first removes listeners from any previous sheet and recycles its thumbnail, so
		// binding again does not leave duplicate registrations.
		unbind();
		_mainSheet = sheet;

		// ユーザデフォルト設定リスナーを登録
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		defaults.addOnChangeListener("DungeonMapState", _mapStateChangedListener);
		defaults.addOnChangeListener("DungeonMapPos", _mapPositionChangedListener);
		// The one-tap scroller settings share the position listener because they change the edge
		// margin chosen in loadSettings.
		defaults.addOnChangeListener("OneTapScroller", _mapPositionChangedListener);
		defaults.addOnChangeListener("OneTapScrollerLocation", _mapPositionChangedListener);
		
		// リスナー登録
		if (defaults.getBoolValue("DungeonMapState", true)) {
			registerEventListeners();
		}
		// Clears any bitmap, so the thumbnail of the current page is loaded by updateThumbnail
		// when requestShow first runs.
		setThumbnail(null);
	}

	public void unbind() {
		if (_mainSheet != null) {
			// ユーザデフォルト設定リスナー解除
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			defaults.removeOnChangeListener("DungeonMapState", _mapStateChangedListener);
			defaults.removeOnChangeListener("DungeonMapPos", _mapPositionChangedListener);
			defaults.removeOnChangeListener("OneTapScroller", _mapPositionChangedListener);
			defaults.removeOnChangeListener("OneTapScrollerLocation", _mapPositionChangedListener);

			// リスナー解除
			if (defaults.getBoolValue("DungeonMapState", true)) {
				unregisterEventListeners();
			}

			_mainSheet = null;
		}
		// Runs even with no sheet bound, so the bitmap memory is released on every unbind.
		if (_thumbnail != null) {
			_thumbnail.recycle();
			_thumbnail = null;
		}
	}

	public void registerEventListeners() {
		if (_mainSheet != null && !_eventListenerRegistered) {
			_eventListenerRegistered = true;
			_mainSheet.onPageChangedEventListener.add(_pageEventListener);
			_mainSheet.onViewportScrollStartEventListener.add(_contextEventHandler);
			_mainSheet.onViewportScrollChangedEventListener.add(_contextEventHandler);
			_mainSheet.onViewportScrollEndEventListener.add(_contextEventHandler);
			// The scroll and zoom "changing" events carry no payload, hence the Void handler;
			// every handler registered here ends in updateNoteDimension.
			_mainSheet.onViewportScrollChangingEventListener.add(_voidEventHandler);
			_mainSheet.onViewportZoomStartEventListener.add(_contextEventHandler);
			_mainSheet.onViewportZoomEndEventListener.add(_contextEventHandler);
			_mainSheet.onViewportZoomChangedEventListener.add(_contextEventHandler);
			_mainSheet.onViewportZoomChangingEventListener.add(_voidEventHandler);
			_mainSheet.onWorkareaChangedEventListener.add(_pageControllerEventHandler);
			_mainSheet.onPaperSizeChangedEventListener.add(_pageControllerEventHandler);
			_mainSheet.onOrientationChangeEventListener.add(_contextEventHandler);
		}
	}

	public void unregisterEventListeners() {
		if (_mainSheet != null && _eventListenerRegistered) {
			_eventListenerRegistered = false;
			_mainSheet.onPageChangedEventListener.remove(_pageEventListener);
			_mainSheet.onViewportScrollStartEventListener.remove(_contextEventHandler);
			_mainSheet.onViewportScrollChangedEventListener.remove(_contextEventHandler);
			_mainSheet.onViewportScrollEndEventListener.remove(_contextEventHandler);
			_mainSheet.onViewportScrollChangingEventListener.remove(_voidEventHandler);
			_mainSheet.onViewportZoomStartEventListener.remove(_contextEventHandler);
			_mainSheet.onViewportZoomEndEventListener.remove(_contextEventHandler);
			_mainSheet.onViewportZoomChangedEventListener.remove(_contextEventHandler);
			_mainSheet.onViewportZoomChangingEventListener.remove(_voidEventHandler);
			_mainSheet.onWorkareaChangedEventListener.remove(_pageControllerEventHandler);
			_mainSheet.onPaperSizeChangedEventListener.remove(_pageControllerEventHandler);
			_mainSheet.onOrientationChangeEventListener.remove(_contextEventHandler);
		}
	}

	private void touch() {
		// The hide timer compares against this time, so each call pushes the fade-out back by up
		// to LIFETIME.
		_lastActionTime.setTime(System.currentTimeMillis());
	}

	private void show() {
		/* 表示設定が必要か確認　*/
		if (!_visibilityState) return;
		
		if (_mainSheet == null) return;
		if (_mainSheet.isCollabo())
			return;
		
		NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();

		// Skips a repeat fade-in while already visible; requestShow only extends the lifetime in
		// that case.
		if (editorWindow != null && !_visible) {
			touch();
	
			if (_needtoinitpos) {
				_needtoinitpos = false;
				// Size is MAX_WIDTH by MAX_HEIGHT dp, anchored to the parent corner given by
				// _position, inset horizontally by _edgeMargin and vertically by 75 dp from the
				// top or 60 dp from the bottom.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)CmUtils.dipToPx(MAX_WIDTH), (int)CmUtils.dipToPx(MAX_HEIGHT));
	
				if (isPositionLeft()) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.leftMargin = _edgeMargin;
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					lp.rightMargin = _edgeMargin;
				}
	
				if (isPositionTop()) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					lp.topMargin = (int)CmUtils.dipToPx(TOP_MARGIN);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					lp.bottomMargin = (int)CmUtils.dipToPx(BOTTOM_MARGIN);
				}
	
	
				this.setLayoutParams(lp);
			}
		
			_visible = true;
	
			AlphaAnimation am = new AlphaAnimation(0.0f, 1.0f);
			am.setDuration(FADEOUT_DURATION);
			am.setFillEnabled(true);
			// Fill-after keeps the view at full opacity once the 300 ms fade-in ends instead of
			// returning to its pre-animation state.
			am.setFillAfter(true);
	
			this.startAnimation(am);
			
			// Only one poller runs at a time; it starts after 1000 ms and checks every 200 ms, so
			// the map hides between about 1000 and 1200 ms after the last touch, or at the next
			// tick after requestHide sets _closing.
			if (_timer == null) {
				_timer = new UiTimer();
				_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (_closing || System.currentTimeMillis() - _lastActionTime.getTime() > LIFETIME) {
							// Nulling _timer before hide lets the next show start a fresh poller.
							if (_timer != null) {
								_timer.cancel();
								_timer = null;
								hide();
							}
						}
					}
				}, LIFETIME, 200);
			}
		}
	}

	public void hide() {
		if (_visible) {
			_visible = false;
			// Fades opacity from 1 to 0 over 300 ms and holds it at 0.
			AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
			am.setDuration(FADEOUT_DURATION);
			am.setFillEnabled(true);
			am.setFillAfter(true);
			this.startAnimation(am);
		}
	}

	private boolean isVisible() {
		return _visible;
	}

	private void requestShow() {
		_closing = false;
		// A new show request cancels any pending close and the transparent-drawing mode.
		_hideViolently = false;

		if (isVisible()) {
			touch();
		} else {
			// The thumbnail is reloaded before the fade-in so the map shows the current page; show
			// runs through CmTaskManager on the UI thread because it sets layout params and starts
			// animations.
			updateThumbnail(false);
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(_showInvoker);
		}
	}

	private void requestHide() {
		if (isVisible()) {
			// Only marks the map for closing; the hide timer performs the fade-out on its next
			// tick.
			_closing = true;
		}
	}

	private void setThumbnail(Blob thumbnail) {
		// Recycles the previous bitmap before replacing it; passing null leaves no thumbnail, so
		// onDraw paints a plain white page.
		if (_thumbnail != null) {
			_thumbnail.recycle();
			_thumbnail = null;
		}
		if (thumbnail != null) {
			_thumbnail = ImageUtils.createBitmapFromBlob(thumbnail, 0, 0, null);
		}
	}

	private boolean setPageDimension(Rect page, Rect scope, boolean invalidate) {
		boolean result = false;

		// Returns false and changes nothing when both rectangles equal the stored ones, which
		// keeps requestShow from firing on events that moved nothing.
		if (scope.equals(_scopeRect) && page.equals(_noteRect)) {
			result = false;
		} else {
			_scopeRect.set(scope);
			_noteRect.set(page);

			// Redraw is requested only when asked for and the map is visible; postInvalidate may
			// be called from any thread.
			if (invalidate) {
				if (_visible) {
					postInvalidate();
				}
			}
			result = true;
		}

		return result;
	}

	private boolean calcRange(Rect pageRect, Rect scopeRect) {
		Viewport vp = _mainSheet.getViewport();
		float vpz = vp.getZoomScale();
		float vpw = vp.getWidth();
		float vph = vp.getHeight();

		NtPageController pc = _mainSheet.getCurrentPage();

		// Paper size is scaled by the viewport zoom before fitting; the viewport width, height and
		// content offset are used unscaled.
		float pcz = vpz;
		float pcw = pc.getPaperWidth() * pcz;
		float pch = pc.getPaperHeight() * pcz;

		float w = getWidth();
		float h = getHeight();
		float marginx = CmUtils.dipToPx(MARGIN_X);
		float marginy = CmUtils.dipToPx(MARGIN_Y);
		float ww = w - marginx * 2;
		float hh = h - marginy * 2;

		// Fits the paper inside this view minus MARGIN_X and MARGIN_Y on each side, keeping aspect
		// ratio: with a 150x150 px view and 15 px margins, a 1000x2000 paper at zoom 1 gives
		// ratiox 120/1000 = 0.12 and ratioy 120/2000 = 0.06, so ratio 0.06 and the page becomes
		// 60x120 placed at (45, 15).
		float ratiox = ww / pcw;
		float ratioy = hh / pch;
		float ratio = Math.min(ratioy, ratiox);
		pcw *= ratio;
		pch *= ratio;


		// page centered within this view
		RectEx.setRect(pageRect, (w - pcw) / 2, (h - pch) / 2, pcw, pch);

		// Offset and viewport size use the same ratio, so the scope sits over the page as the
		// viewport sits over the paper; with ratio 0.06 an offset of (100, 500) puts the scope's
		// top left at (51, 45).
		PointF vpctnt = vp.getContentOffset();

		// viewport bounds in map coordinates
		RectEx.setRect(scopeRect, pageRect.left + vpctnt.x * ratio, pageRect.top + vpctnt.y * ratio, vpw * ratio, vph * ratio);

		// true when the page sticks out of the viewport both horizontally and vertically
		boolean result = (pageRect.left < scopeRect.left || scopeRect.right < pageRect.right)
				&& (pageRect.top < scopeRect.top || scopeRect.bottom < pageRect.bottom);

		return result;
	}

	private boolean updateNoteDimension(boolean invalidate) {
		touch(); // postpone fadeout

		boolean result = false;
		try {
			result = calcRange(_pageRectTemp, _scopeRectTemp);
			// requestShow is reached only when the rectangles changed and the page overflows the
			// viewport; a fitting page requests hide on every call, changed or not.
			if (setPageDimension(_pageRectTemp, _scopeRectTemp, invalidate)) {
				if (result) {
					requestShow();
				}
			}
			if (!result) {
				requestHide();
			}
		} catch (Exception e) {
			CmLog.error(e);
		}

		return result;
	}

	private void updateThumbnail(boolean invalidate) {
		setThumbnail(null); // set default (plain)

		NtPageController page = _mainSheet.getCurrentPage();
		if (page.getParent() != null) { // page exists?
			Blob thumbnail = page.getThumbnail();

			setThumbnail(thumbnail);

			if (invalidate) {
				if (_visible) {
					postInvalidate();
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Prefers MAX_WIDTH by MAX_HEIGHT dp, within the limits of the parent's measure specs.
		this.setMeasuredDimension(calcMeasuredSize(widthMeasureSpec, (int)CmUtils.dipToPx(MAX_WIDTH)), calcMeasuredSize(heightMeasureSpec, (int)CmUtils.dipToPx(MAX_HEIGHT)));
	}

	private int calcMeasuredSize(int specsize, int mysize) {
		int result = mysize;

		int mode = MeasureSpec.getMode(specsize);
		int size = MeasureSpec.getSize(specsize);

		// EXACTLY takes the parent's size, AT_MOST caps the preferred size (spec 100 with
		// preferred 150 gives 100), and UNSPECIFIED uses the preferred size.
		switch (mode) {
		case MeasureSpec.EXACTLY:
			result = size;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(size, mysize);
			break;
		case MeasureSpec.UNSPECIFIED:
			result = mysize;
			break;
		}

		return result;
	}

	/**
	 * Paint and rects are reused across draws to avoid allocating in onDraw; mRect2 serves first
	 * as the bitmap source rect and then as the clipped scope.
	 */
	private Paint mPaint = new Paint();
	private Rect mRect = new Rect(0, 0, 0, 0);
	private Rect mRect2 = new Rect(0, 0, 0, 0);

	@Override
	protected void onDraw(Canvas canvas) {
		final Paint paint = mPaint;
		final Rect rc = mRect;

		final float STROKE_WIDTH = 1f;

		// The frame is inset by 1 px so the 1 px stroke stays inside the view bounds.
		rc.set(1, 1, getWidth() - 1, getHeight() - 1);

		paint.setStrokeWidth(STROKE_WIDTH);

		// When hiding abruptly and the viewport covers the whole page, only a fully transparent
		// fill is drawn, so no map appears.
		if (_hideViolently && _scopeRect.contains(_noteRect)) {
			// ignore alignments, just draw transparent bg.
			paint.setColor(0x00000000);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(rc, paint);
		} else {

			final int COLOR_PAPER_BOUNDS = 0xFF0D9FBE;
			final int COLOR_PAPER = 0xFFFFFFFF;
			final int COLOR_PAPER_BACKGROUND = 0xFFD0D4D4;
			final int COLOR_SCOPE_BACKGROUND = 0x330D9FBE;

			// ------background
			paint.setColor(COLOR_PAPER_BACKGROUND);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(rc, paint);

			// ------page & preview thumbnail
			if (_thumbnail != null) {

				final Rect bmpDstRect = _noteRect;
				final Rect bmpSrcRect = mRect2;

				// The whole bitmap is the source and is stretched to _noteRect, so the thumbnail
				// takes the fitted page size.
				RectUtils.setSize(bmpSrcRect, _thumbnail.getWidth(), _thumbnail.getHeight());

				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);
				canvas.drawBitmap(_thumbnail, bmpSrcRect, bmpDstRect, paint);
				// Filtering and antialiasing are reset so the shared paint draws the following
				// rectangles without them.
				paint.setFilterBitmap(false);
				paint.setAntiAlias(false);
			} else {
				paint.setColor(COLOR_PAPER);
				canvas.drawRect(_noteRect, paint);
			}

			// ------stroke paper
			paint.setColor(COLOR_PAPER_BOUNDS);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rc, paint);

			// ------clipped scope
			final Rect scopeClip = mRect2;
			// mRect2 is free again here because the thumbnail has already been drawn; the scope is
			// clipped against the frame rect before the tinted fill and outline.
			scopeClip.set(_scopeRect);
			RectUtils.clipRect(scopeClip, rc);

			paint.setColor(COLOR_SCOPE_BACKGROUND);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(scopeClip, paint);

			paint.setColor(COLOR_PAPER_BOUNDS);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(scopeClip, paint);
		}

	}

	private class PageEventListener implements ICmEventHandler<PageEventContext> {
		@Override
		public void invoke(PageEventContext arg) {
			// Only a change of current page index is handled; other page events leave the map as
			// it is.
			if (arg.isCurrentPageIndexChanged()) {
				_scopeRect.set(0, 0, 0, 0); // reset scope so the new page always counts as changed
				// A new page that fits entirely in the viewport sets _hideViolently, so onDraw
				// paints nothing in place of the map until a later requestShow clears it.
				if (updateNoteDimension(false) == false) {
					_hideViolently = true;
				}
				// The thumbnail is reloaded here only while visible; a hidden map reloads it in
				// requestShow.
				if (_visible) {
					updateThumbnail(true);
				}
			}
		}
	}

	class VoidEventHandler implements ICmEventHandler<Void> {
		@Override
		public void invoke(Void arg) {
			updateNoteDimension(true);
		}
	}

	class PageControllerEventHandler implements ICmEventHandler<DfPageController> {
		@Override
		public void invoke(DfPageController arg) {
			updateNoteDimension(true);
		}
	}

	class CmContextEventHandler implements ICmEventHandler<CmContext> {
		@Override
		public void invoke(final CmContext pageController) {
			updateNoteDimension(true);
		}
	}

	/**
	 * Posted by requestShow so that show runs on the UI thread.
	 */
	class ShowInvoker implements Runnable {
		@Override
		public void run() {
			show();
		}
	}

	/**
	 * Handlers are held in fields so the same instances can be removed in unregisterEventListeners
	 * and unbind.
	 */
	CmContextEventHandler	_contextEventHandler = new CmContextEventHandler();
	PageControllerEventHandler	_pageControllerEventHandler = new PageControllerEventHandler();
	VoidEventHandler	_voidEventHandler = new VoidEventHandler();
	PageEventListener	_pageEventListener = new PageEventListener();
	/**
	 * Scratch rects filled by calcRange and then copied into _noteRect and _scopeRect, which lets
	 * setPageDimension compare old and new values.
	 */
	private Rect	_pageRectTemp = new Rect();
	private Rect	_scopeRectTemp = new Rect();
	
	
	// リスナー
	private class MapStateChangedEventListener	implements ICmEventHandler<NtUserDefaults> {
		@Override
		public void invoke(NtUserDefaults arg) {
			/* 表示モードの変更をリロード　*/
			loadSettings();

			// Settings are re-read first so _visibilityState is current, then sheet listeners are
			// added or removed to match the new preference.
			if (arg.getBoolValue("DungeonMapState", true)) {
				registerEventListeners();
			} else {
				unregisterEventListeners();
			}
		}
	}
	private MapStateChangedEventListener	_mapStateChangedListener	= new MapStateChangedEventListener();
	
	
	private class MapPositionChangedEventListener	implements ICmEventHandler<NtUserDefaults> {
		/**
		 * Only reloads settings; a changed position or margin takes effect through _needtoinitpos
		 * at the next show.
		 */
		@Override
		public void invoke(NtUserDefaults arg) {
			/* 表示モードの変更をリロード　*/
			loadSettings();
		}
	}
	private MapPositionChangedEventListener	_mapPositionChangedListener	= new MapPositionChangedEventListener();


}
