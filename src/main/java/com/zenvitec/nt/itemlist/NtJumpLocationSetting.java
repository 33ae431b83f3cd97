/*
 * Shows a rotatable selection frame (rubber band) around one box on an overlay stage of the editor
 * viewport, and turns touches on it into move, resize or rotate results that it hands back through
 * IUnSelectRubberBandProc. setSelectRubberBand must be called before updateRubberBand or any touch
 * callback, because those use the proc without a null check. updateRubberBand builds or removes
 * the overlay and adds or removes this object as touch, long-press and viewport listener to match.
 * A gesture runs touchStart (hit test and activity), touchMove (ignored below a threshold,
 * auto-scroll for body drags), then touchEnd (applies deltas to the bounds captured at the last
 * update, or reports a tap inside or outside the box).
 */
package com.zenvitec.nt.itemlist;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtAutoScroller;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbHandleStyle;
import com.zenvitec.rb.RbPathStyle;
import com.zenvitec.rb.RbRubberBand;
import com.zenvitec.rb.RbRubberBandAction;

/**
 * A drag is in progress exactly while m_rubberBandActivity is not NONE; a shown frame whose
 * threshold was never passed ends as a tap.
 */
public class NtJumpLocationSetting
								implements TouchListener, LongPressListener, ViewportListener, NtAutoScroller.Listener {

	/**
	 * The owner supplies the box geometry and coordinate conversions, and it decides the hit-test
	 * result and whether a change is accepted.
	 */
	public static interface IUnSelectRubberBandProc {

		void contextShowDelay();

		NtNoteController getNoteController();

		PointF viewportToSprite(PointF pt);

		/**
		 * The props carry only what changed: origin for a move, size and possibly origin for a
		 * resize, rotation for a rotate; a false result leads to cancelRubberBandOperation, which
		 * also rebuilds the frame.
		 */
		boolean rubberBandChanged(GeometricProps props);		//trueが返るとRubberBand表示が更新される
		RbConstants.Activity hitTestRubberBand(RbRubberBandAction rbAction, PointF pt);
		void notifyInBoundsTapped(PointF ptLocal);
		void notifyOutOfBoundsTapped(PointF ptGlobal);

		SizeF get_size();
		PointF get_point();	//最小のXY

		PointF localToGlobal(PointF ptLocal);
		PointF globalToLocal(PointF ptLocal);
	}

	/**
	 * A Stage subclass that also holds another Stage and a Sprite through plain accessors.
	 */
	static public class	UnSelectRubberBandDisplay extends Stage	{
		public Stage get_stage() {
			return m_stage;
		}

		public void set_stage(Stage _stage) {
			m_stage = _stage;
		}

		public Sprite get_sprite() {
			return m_sprite;
		}

		public void set_sprite(Sprite _sprite) {
			m_sprite = _sprite;
		}

		Stage m_stage;
		Sprite m_sprite;
	}

	/**
	 * Non-null only from the first body-drag move until touchEnd or touchCancel; while set, this
	 * object is its listener.
	 */
	IAutoScrollSupporter _autoScrollSupporter;	//オートスクロールサポータ

	/**
	 * Given in dp; the constructor multiplies it by screen density, so density 2 gives 4 px.
	 */
	final int RUBBERBAND_SPRITE_CONTENTOFFSET = 2;

	/**
	 * In dp; touchMove converts it with dipToPx, so at density 2 the threshold is 18 px.
	 */
	final float MOVE_THRESHOLD = 9.0f;	//この距離以下の移動はタップ扱い
	/**
	 * True from touchStart on a shown frame until the finger passes the threshold; while true,
	 * moves are swallowed and touchEnd treats the gesture as a tap.
	 */
	boolean _tempMoveStartPosEnabled;
	final PointF _tempMoveStartPos = new PointF();
	/**
	 * Viewport coordinates, kept so didAutoScroll can replay the last position shifted by the
	 * scroll amount.
	 */
	PointF _tapPtOnTouchMove = new PointF();				//ムービングの最新のポイント

	RbRubberBand					m_rubberBand = null;	//オレオレ回転選択枠
	Stage							m_rubberBandOverlayStage = null;
	Sprite							m_rubberBandOverlaySprite = null;
	/**
	 * Set away from NONE only in touchStart, and only for the handle and body values listed there.
	 */
	RbConstants.Activity m_rubberBandActivity = RbConstants.Activity.NONE;
	RbConstants.Activity m_handleVisibility = RbConstants.Activity.HANDLES_ALL;

	IUnSelectRubberBandProc m_selectRubberBand = null;

	float						m_contentOffset;

	boolean						m_listener_registered = false;

	/**
	 * Only disposeRubberBand sets this, and nothing here clears it again.
	 */
	boolean						m_noRubberBand = false;		//RubberBandの表示を出さない

	/**
	 * Snapshot of the frame bounds taken by each updateRubberBand; touchEnd adds the action's
	 * deltas to it.
	 */
	RectEx						m_startBaseBounds = new RectEx();

	public NtJumpLocationSetting() {
		float density = CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
		m_contentOffset = RUBBERBAND_SPRITE_CONTENTOFFSET * density;
	}

	public IUnSelectRubberBandProc getSelectRubberBand() {
		return m_selectRubberBand;
	}

	public void setSelectRubberBand(IUnSelectRubberBandProc value) {
		m_selectRubberBand = value;
	}

	public RbConstants.Activity getHandleVisibility() {
		return m_handleVisibility;
	}

	public void setHandleVisibility(RbConstants.Activity value) {
		m_handleVisibility = value;
	}

	float getContentOffset() {
		return m_contentOffset;
	}

	void setCOntentOffset(float value) {
		m_contentOffset = value;
	}

	/**
	 * Through updateRubberBand this removes the overlay and unregisters the listeners, since the
	 * frame can no longer be visible.
	 */
	public void disposeRubberBand()	{
		m_noRubberBand = true;
		updateRubberBand();
	}

		//------------------------------------------------------------
		//TouchHandler

	PointF getTapPoint(TouchEvent e) {
		// The rubber band works in sprite coordinates, so every point passed to it goes through
		// the owner's conversion.
		return m_selectRubberBand.viewportToSprite(e.getPoint());
	}
	@Override
	public void touchStart(TouchEvent e)
	{
		// Both resets come first, so a touch while the frame is hidden ends as neither a drag nor
		// a tap.
		_tempMoveStartPosEnabled = false;
		m_rubberBandActivity = RbConstants.Activity.NONE;
		if (isShowRubberBand()) {
			_tempMoveStartPosEnabled = true;
			PointUtils.set(_tempMoveStartPos, e.getPoint());
			PointF tapPoint = getTapPoint(e);
			RbRubberBandAction rbAction = m_rubberBand.touchStart(tapPoint);
			if (null != rbAction) {
				// The owner's result only gates the operation; the stored activity is the one from
				// the rubber band's own action, and any other value leaves it NONE.
				RbConstants.Activity activity = m_selectRubberBand.hitTestRubberBand(rbAction, tapPoint);
				switch (activity) {
					case HANDLE_LEFT: case HANDLE_RIGHT: case HANDLE_TOP: case HANDLE_BOTTOM:
					case HANDLE_UPPER_LEFT: case HANDLE_UPPER_RIGHT: case HANDLE_LOWER_LEFT: case HANDLE_LOWER_RIGHT:
					case BODY:
					case HANDLE_ROTATION_LEFT: case HANDLE_ROTATION_RIGHT:
					case HANDLE_STEP_ROTATION_LEFT: case HANDLE_STEP_ROTATION_RIGHT:
					case HANDLE_SCALE_LOWER_RIGHT: case HANDLE_SCALE_UPPER_LEFT:
						m_rubberBandActivity = rbAction.activity();
						break;
				}
			}
		}
	}


	@Override
	public void touchMove(TouchEvent e)
	{
		// Example at density 2: a move of (10,10) is 14.1 px and is swallowed, while (15,12) is
		// 19.2 px and starts the drag.
		if (_tempMoveStartPosEnabled) {
			float dx = e.getX() - _tempMoveStartPos.x;
			float dy = e.getY() - _tempMoveStartPos.y;
			float dist = (float)Math.sqrt(dx * dx + dy * dy);
			if (dist > CmUtils.dipToPx(MOVE_THRESHOLD)) {
				_tempMoveStartPosEnabled = false;
			}
			else {
				return;		//移動後の座標取得ができるようになるまでスルー
			}
		}
		if (isOperatingRubberBand()) {
			PointUtils.set(_tapPtOnTouchMove, e.getPoint());
			// Only body drags auto-scroll: the first such move fetches the main sheet's supporter
			// and begins scrolling, later moves just report the new point.
			if(RbConstants.Activity.BODY == m_rubberBandActivity)
			{
				PointF veiwPt = PointUtils.PointF(e.getPoint());
				NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
				INtEditor editor = editorViewController.getEditorDelegate();
				Viewport viewport = editor.getViewport();

				if(_autoScrollSupporter == null) {
					NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
					NtNoteController noteController = editorWindow.getDocument().getMainSheet();
					_autoScrollSupporter = noteController.getAutoScrollSupporter();
					_autoScrollSupporter.setListener(this);
					_autoScrollSupporter.autoScrollingBegan(veiwPt, viewport);
				} else {
					_autoScrollSupporter.autoScrollingMoved(veiwPt, viewport);
				}
			}
			PointF tapPoint = getTapPoint(e);
			RbRubberBandAction rbAction = m_rubberBand.touchMove(tapPoint);
			if (null != rbAction) {
				// The action returned during a move is not acted on; geometry is only applied at
				// touchEnd.
				switch (rbAction.type()) {
					default:
						break;
				}
			}
		}
	}


	@Override
	public void touchEnd(TouchEvent e)
	{
		try {
			// Auto-scroll is stopped first in every case, so no didAutoScroll can arrive after the
			// gesture.
			if(_autoScrollSupporter != null) {
				_autoScrollSupporter.setListener(null);
				_autoScrollSupporter.autoScrollingEnded();
				_autoScrollSupporter = null;
			}

			if (!_tempMoveStartPosEnabled && isOperatingRubberBand()) {
				PointF tapPoint = getTapPoint(e);
				RbRubberBandAction rbAction = m_rubberBand.touchEnd(tapPoint);
				if (null != rbAction) {
					GeometricProps baseBoundsProps = new GeometricProps();
					float x = m_startBaseBounds.x;
					float y = m_startBaseBounds.y;
					float width = m_startBaseBounds.width;
					float height = m_startBaseBounds.height;
					// The frame is always built with angle 0 in updateRubberBand, so da alone is
					// the resulting rotation.
					float rotation = (0.0f);
					{
						float dx = rbAction.dx();
						float dy = rbAction.dy();
						float dw = rbAction.dw();
						float dh = rbAction.dh();
						float da = rbAction.da();

						boolean modified = false;
						// Example: start bounds (100,50,200,80) and a resize with dw 20, dh -10,
						// dx -20, dy 0 give size 220×70 and origin (80,50); any other action type
						// leaves modified false and cancels.
						switch (rbAction.type()) {
							case MOVED:
								if ((0.0f) != dx || (0.0f) != dy) {
									x += dx;
									y += dy;
									baseBoundsProps.origin = new PointF(x, y);
									modified = true;
								}
								break;
							case RESIZED:
								if ((0.0f) != dw || (0.0f) != dh) {
									width += dw;
									height += dh;
									baseBoundsProps.size = new SizeF(width, height);
									modified = true;
								}
								// A resize from a left or top handle also shifts the origin, so it
								// is applied after the size.
								if ((0.0f) == dx && (0.0f) == dy)
									break;
								x += dx;
								y += dy;
								baseBoundsProps.origin = new PointF(x, y);
								modified = true;
								break;
							case ROTATED:
								if ((0.0f) != da) {
									rotation += da;
									baseBoundsProps.rotation = rotation;
									modified = true;
								}
								break;
						}
						if (modified) {
							boolean updateFrame = m_selectRubberBand.rubberBandChanged(baseBoundsProps);
							if (updateFrame) {
								updateRubberBand();
							} else {
								cancelRubberBandOperation();
							}
						} else {
							cancelRubberBandOperation();
						}
					}
					return;
				}
			} else if(_tempMoveStartPosEnabled) {
				// Tap branch: the frame was shown but the finger never passed the threshold.
				NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
				INtEditor editor = editorWindow.getEditorDelegate();
				Viewport viewport = editor.getViewport();

				// Example: stage point (130,70) with origin (100,50) gives local (30,20), inside a
				// 200×80 box; the test is half-open, so local x 200 counts as outside.
				PointF tapPointGlobal = viewport.viewportToStage(e.getPoint());	//座標をステージ座標に変換
				PointF origin = m_selectRubberBand.get_point();
				PointF tapPointLocal = new PointF(tapPointGlobal.x, tapPointGlobal.y);
				tapPointLocal.offset(-origin.x, -origin.y);	//相対座標に変換

				SizeF size = m_selectRubberBand.get_size();
				if( 0 <= tapPointLocal.x && 0 <= tapPointLocal.y && tapPointLocal.x < size.width && tapPointLocal.y < size.height) {
					m_selectRubberBand.notifyInBoundsTapped(tapPointLocal);
				} else {
					m_selectRubberBand.notifyOutOfBoundsTapped(tapPointGlobal);
				}
			}
		} finally {
			// Clearing here means the next gesture starts clean even if a callback above throws.
			_tempMoveStartPosEnabled = false;
		}
	}

	@Override
	public void touchCancel(TouchEvent e)
	{
		if(_autoScrollSupporter != null) {
			_autoScrollSupporter.setListener(null);
			_autoScrollSupporter.autoScrollingEnded();
			_autoScrollSupporter = null;
		}
		// Cancelling also rebuilds the frame from the owner's geometry, dropping any half-done
		// drag.
		cancelRubberBandOperation();
	}
	
	
	// LongPressListener
	@Override
	public void longPressStart(TouchEvent ev) {
		// Long presses enter through touchStart, so they set the same start state and activity as
		// a plain touch.
		touchStart(ev);
	}
	
	
	@Override
	public void longPressMove(TouchEvent ev) {
		// Body drags are left to the plain touch callbacks; forwarding them here as well would
		// feed the same drag twice.
		if(RbConstants.Activity.BODY != m_rubberBandActivity) { // 移動以外の時（リサイズなど）時  // 枠移動時はスクロールを優先させる
			touchMove(ev);
		}
	}
	
	
	@Override
	public void longPressEnd(TouchEvent ev) {
		if(RbConstants.Activity.BODY != m_rubberBandActivity) { // 移動以外の時（リサイズなど）時
			touchEnd(ev);
		}
	}
	
	
	@Override
	public void longPressCancel(TouchEvent ev) {
		if(RbConstants.Activity.BODY != m_rubberBandActivity) { // 移動以外の時（リサイズなど）時
			touchCancel(ev);
		}
	}

	public void setRubberBandStyle(
		RbPathStyle		frameStyle,
		RbHandleStyle	handleStyle
	)
	{
		// Created once with a 15 handle margin and aspect ratio kept on every handle; later calls
		// only replace the styles.
		if(m_rubberBand == null)
		{
			m_rubberBand = new RbRubberBand();
			m_rubberBand.setHandleMargin(15f);
			m_rubberBand.setKeepAspectRatio(RbConstants.Activity.HANDLES_ALL.toValule());
		}

		m_rubberBand.setFrameStyle(frameStyle);
		m_rubberBand.setHandleStyle(handleStyle);
	}

	/**
	 * 標準のハンドル画像でラバーバンドのスタイルを設定する
	 */
	public void setDefaultRubberBandStyle()
	{
		RbPathStyle		pstyle = new RbPathStyle();
		RbHandleStyle	hstyle = new RbHandleStyle();

		// The bitmaps are static, so they load once and all instances share them.
		if(m_handleCornerBmp == null) {
			m_handleCornerBmp = ImageUtils.loadAssetBitmap(R.drawable.handle_circle);
		}
		PointF cCenter = new PointF();
		cCenter.x = m_handleCornerBmp.getWidth() / 2.0f;
		cCenter.y = m_handleCornerBmp.getHeight() / 2.0f;
		// Corner hit radius is 1.2 times half the bitmap width: a 25 px wide image gives 12.5 ×
		// 1.2 = 15.
		float radius = cCenter.x * 15.0f/12.5f;

		hstyle.setImage(m_handleCornerBmp, RbConstants.Activity.HANDLES_CORNER, cCenter, radius);
		
		if(m_handleMidpointBmp == null) {
			m_handleMidpointBmp = ImageUtils.loadAssetBitmap(R.drawable.handle_circle_small);
		}
		PointF mCenter = new PointF();
		mCenter.x = m_handleMidpointBmp.getWidth() / 2.0f;
		mCenter.y = m_handleMidpointBmp.getHeight() / 2.0f;
		// Midpoint handles use exactly half the bitmap width as radius.
		radius = mCenter.x * 12.0f/12.0f;

		hstyle.setImage(m_handleMidpointBmp, RbConstants.Activity.HANDLES_MIDPOINT, mCenter, radius);
		setRubberBandStyle(pstyle, hstyle);
	}

	//------------------------------------------------------------
	//RubberBand

	//RubberBand表示状態を取得
	private boolean isVisibleRubberBand()
	{
		return !m_noRubberBand;
	}

	/**
	 * 状態に応じラバーバンドの表示を行う
	 */
	public void updateRubberBand()
	{
		boolean oldVisible = isShowRubberBand();
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		INtEditor editor = editorViewController.getEditorDelegate();
		Viewport viewport = editor.getViewport();
		Stage stage = viewport.getStage();
		if(this.isVisibleRubberBand())
		{
			// Without an earlier setRubberBandStyle the band is created here with default
			// settings.
			if(m_rubberBand == null) {
				m_rubberBand = new RbRubberBand();
			}

			// The overlay sprite covers the whole stage and is reused until the frame is hidden.
			if(m_rubberBandOverlayStage == null)	//オーバーレイstageを生成する必要がある
			{

				m_rubberBandOverlaySprite = new Sprite();
				m_rubberBandOverlaySprite.setX(0);
				m_rubberBandOverlaySprite.setY(0);
				m_rubberBandOverlaySprite.setWidth(stage.getWidth());
				m_rubberBandOverlaySprite.setHeight(stage.getHeight());
				m_rubberBandOverlayStage = new Stage();
				m_rubberBandOverlayStage.setSprite(m_rubberBandOverlaySprite);
				viewport.getOverLayer().setStage(m_rubberBandOverlayStage);
			}

			float stageZoom = stage.getZoom();
			m_rubberBandOverlayStage.setZoom(stageZoom);
			m_rubberBand.setHandleVisibility(m_handleVisibility.toValule());

			{
				// The rotation is fixed at 0 here, so the center correction below never runs.
				PointF unitPoint = m_selectRubberBand.localToGlobal(new PointF(0.0f, 0.0f));	//ボックス基準点をStage座標系に変換
				SizeF unitSize = m_selectRubberBand.get_size();
				double rotation = 0;
				//--- 回転時処理(回転枠表示時の修正)
				if(0 != rotation)
				{
					PointF srcCenter = new PointF(unitSize.width / 2, unitSize.height / 2);
					PointF destCenter = new PointF(
							(float)(srcCenter.x * Math.cos(rotation) - srcCenter.y * Math.sin(rotation)),
							(float)(srcCenter.x * Math.sin(rotation) + srcCenter.y * Math.cos(rotation)));

					unitPoint.x += destCenter.x - srcCenter.x;
					unitPoint.y += destCenter.y - srcCenter.y;
				}
				RectEx baseBounds = new RectEx(unitPoint, unitSize);

				m_rubberBand.setAngle((float)rotation);
				m_rubberBand.setBaseBounds(baseBounds);
				m_startBaseBounds.set(baseBounds);
				// The margin is fixed in screen pixels, so it is divided by zoom: offset 4 at zoom
				// 2 turns box (100,50,200,80) into (98,48,204,84).
				m_rubberBand.setContentBounds(new RectEx(
					baseBounds.x - m_contentOffset/stageZoom,
					baseBounds.y - m_contentOffset/stageZoom,
					baseBounds.width + m_contentOffset*2/stageZoom,
					baseBounds.height + m_contentOffset*2/stageZoom));
				m_rubberBand.setZoom(stageZoom);
			}
			m_rubberBandOverlaySprite.addChild(m_rubberBand.sprite());
		}
		else	//rubberBandをhide
		{
			if(m_rubberBandOverlaySprite != null)
			{
				// Hiding drops the band's sprite, resets the overlay layer and clears both overlay
				// fields, which makes isShowRubberBand false.
				m_rubberBandOverlaySprite.removeChild(m_rubberBand.sprite());

				if(m_rubberBandOverlayStage != null) {
					viewport.resetOverLayer();
					m_rubberBandOverlayStage.setSprite(null);
					m_rubberBandOverlayStage = null;
				}

				m_rubberBandOverlaySprite = null;
			}
		}

		if(oldVisible != isShowRubberBand())
		{
		}

		//listener登録/削除
		if(isShowRubberBand())
		{
			if(!this.m_listener_registered)
			{
				m_listener_registered = true;
				NtInteractiveEventManager iem = this.getAppFrame().getInteractiveEventManager();
				iem.addTouchListener(this);
				iem.addLongPressListener(this);
				iem.addViewportListener(this);
			}
			m_selectRubberBand.contextShowDelay();
		}
		else
		{
			if(this.m_listener_registered)
			{
				m_listener_registered = false;
				NtInteractiveEventManager iem = this.getAppFrame().getInteractiveEventManager();
				iem.removeTouchListener(this);
				iem.removeLongPressListener(this);
				iem.removeViewportListener(this);
			}
		}
	}


	public void updateRubberBandWithUpdate() {
		this.updateRubberBand();
	}


	//RubberBandを表示しているか否か
	public boolean isShowRubberBand()
	{
		// Shown means the overlay exists; zoomStart only hides the band's sprite and leaves this
		// true.
		return m_rubberBandOverlaySprite != null;
	}

	//RubberBandを操作しているか否か
	public boolean isOperatingRubberBand()
	{
		return RbConstants.Activity.NONE != m_rubberBandActivity;
	}

	/**
	 * ラバーバンドの操作を中断する
	 */
	public void cancelRubberBandOperation()
	{
		// Only an active drag is cancelled; the rebuild puts the frame back on the owner's current
		// geometry.
		if(this.isOperatingRubberBand())
		{
			m_rubberBandActivity = RbConstants.Activity.NONE;
			this.updateRubberBand();
		}
	}



	//ViewportListener
	@Override
	public void scrollStart() {}

	@Override
	public void scrollChanging() {

	}

	@Override
	public void scrollEnd(boolean inertia) {

	}

	@Override
	public void scrollInertiaStart() {

	}

	@Override
	public void scrollInertiaEnd(boolean complete) {

	}

	@Override
	public void scrollChanged() {
		
	}

	@Override
	public void zoomStart()
	{
		// m_rubberBand must exist here, which holds once updateRubberBand has run and registered
		// this listener.
		m_rubberBand.setVisible(false);	//ズーム中は不可視
	}
	@Override
	public void zoomChanging() {}
	@Override
	public void zoomEnd(boolean rebound)
	{
		// A zoom that ends in a rebound waits for zoomReboundEnd to restore the frame.
		if (!rebound){
			zoomEnd();
		}
	}
	private void zoomEnd()
	{
		this.updateRubberBand();
		m_rubberBand.setVisible(true);
	}

	@Override
	public void zoomReboundStart() { }
	@Override
	public void zoomReboundEnd(boolean complete)
	{
		zoomEnd();
	}
	@Override
	public void zoomChanged()
	{
		// Each zoom step rebuilds the frame so its margin and handles follow the new zoom.
		this.updateRubberBand();
	}

	/**
	 * ノート領域の表示サイズが変化した時に送信されます。
	 */
	@Override
	public void sizeChanged(int width, int height) {
		
	}

	@Override
	public void willAutoScroll(float dx, float dy) {

	}
	@Override
	public void didAutoScroll(float dx, float dy) {

		// Replays the last touch shifted by the scroll, so the body follows the content while the
		// finger is still: last (300,500) with dy 12 becomes (300,512).
		PointF tapPt = new PointF(_tapPtOnTouchMove.x+dx, _tapPtOnTouchMove.y+dy);
		tapPt = m_selectRubberBand.viewportToSprite(tapPt);

		m_rubberBand.touchMove(tapPt);	// BODYの移動処理はこれを呼ぶだけでいい

	}
	public INtAppFrame getAppFrame() {
		// The note controller is returned as the app frame that owns the interactive event
		// manager.
		return m_selectRubberBand.getNoteController();
	}


	/**
	 * Shared by all instances and filled on the first setDefaultRubberBandStyle call.
	 */
	static Bitmap	m_handleCornerBmp = null;
	static Bitmap	m_handleMidpointBmp = null;
}
