/*
 * Draws a rubber-band selection frame over a unit and turns drags on it into move, resize and
 * rotate edits. updateRubberBand lays the band out from the unit's sprite origin, size and
 * rotation on an overlay stage in the unit's viewport. While that overlay exists, the object is
 * registered for touch, long-press and viewport events. Touch points go from viewport to stage to
 * sprite coordinates and are fed to RbRubberBand. A drag starts only once the finger passes a dip
 * threshold; a shorter gesture is reported to the host as a tap inside or outside the unit. At
 * touch end the band's deltas go to the host through rubberBandChanged, which decides whether the
 * band is redrawn or the operation cancelled.
 */
package com.zenvitec.un.util;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtAutoScroller;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbHandleStyle;
import com.zenvitec.rb.RbPathStyle;
import com.zenvitec.rb.RbRubberBand;
import com.zenvitec.rb.RbRubberBandAction;

public class UnSelectRubberBand implements TouchListener, LongPressListener, ViewportListener, NtAutoScroller.Listener {

	/**
	 * Host callbacks: the unit and sprite being framed, whether the band should show, hit
	 * filtering, tap reports and committed geometry, whose boolean result decides between redraw
	 * and cancel in touchEnd.
	 */
	public interface IUnSelectRubberBandProc {
		// ラバーバンド操作対象ユニットを取得
		NtUnitController getRubberBandUnit();
		// ラバーバンド操作対象ユニットのスプライトを取得
		Sprite getRubberBandUnitSprite();
		// ラバーバンドのオーナースプライトへ新しい図形の属性を通知
		boolean rubberBandChanged(GeometricProps modelProps, GeometricProps boundsProps);
		// ラバーバンドの表示状態を取得
		boolean isVisibleRubberBand();
		// タップポイントがラバーバンドのオーナースプライト上にあることを通知
		void notifyInBoundsTapped(PointF tapPtInOwner);
		// タップポイントがラバーバンドのオーナースプライト上に無いことを通知
		void notifyOutOfBoundsTapped(PointF tapPtInStage);
		// ラバーバンドの当たり判定実行依頼
		RbConstants.Activity hitTestRubberBand(RbRubberBandAction rbAction, PointF pt);
	}

	// ラバーバンド表示に使用するビットマップ
	static Bitmap m_handleCornerBmp = null;
	/**
	 * Static, so both handle bitmaps are loaded once by setDefaultRubberBandStyle and shared by
	 * every instance.
	 */
	static Bitmap m_handleMidpointBmp = null;

	/**
	 * Every touch handler and updateRubberBand dereferences this host, so it must be set before
	 * the first update registers listeners.
	 */
	IUnSelectRubberBandProc m_selectRubberBand;

	// ラバーバンド
	RbRubberBand m_rubberBand = null;
	// ラバーバンド描画用ステージ
	Stage m_rubberBandOverlayStage = null;
	Sprite m_rubberBandOverlaySprite = null;	// ラバーバンドスプライト：m_rubberBandのオーナー
	// ラバーバンドを操作中か
	RbConstants.Activity m_rubberBandActivity = RbConstants.Activity.NONE;
	// コンテントオフセット（ラバーバンドの領域をコンテントからどれくらい離すか）
	final int RUBBERBAND_SPRITE_CONTENTOFFSET = 2;
	/**
	 * Pixel gap of 2 times the display density, e.g. 6 at density 3; it is divided by the zoom
	 * when applied so the on-screen gap stays the same.
	 */
	float m_contentOffset;
	/**
	 * Pushed to the band on every updateRubberBand, so a change shows, and changes the hit area,
	 * only after the next update.
	 */
	RbConstants.Activity m_handleVisibility = RbConstants.Activity.HANDLES_ALL;
	final float MOVE_THRESHOLD = 9.0f;
	/**
	 * Viewport point where the gesture began; together with _tempMoveStartPosEnabled it holds off
	 * dragging until the finger has moved far enough.
	 */
	final PointF _tempMoveStartPos = new PointF();

	// イベントマネージャにリスナーを登録済みか
	boolean m_listener_registered = false;

	// ラバーバンドを表示しない
	boolean m_noRubberBand = false;

	/**
	 * Non-null only during a body drag: fetched on the first body move and released in touchEnd or
	 * touchCancel.
	 */
	IAutoScrollSupporter _autoScrollSupporter;
	/**
	 * Last viewport point seen by touchMove, replayed with the scroll delta in didAutoScroll.
	 */
	PointF _tapPtOnTouchMove = new PointF();
	/**
	 * True from touchStart on a shown band until the move passes the threshold; if still true at
	 * touchEnd the gesture is handled as a tap.
	 */
	boolean _tempMoveStartPosEnabled;
	/**
	 * Snapshot of the bounds from the last layout; touchEnd adds the band's deltas to this, not to
	 * the live band.
	 */
	RectEx m_startBaseBounds = new RectEx();

	public UnSelectRubberBand() {
		float density = CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
		m_contentOffset = density * RUBBERBAND_SPRITE_CONTENTOFFSET;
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
	 * Sets a flag that makes isVisibleRubberBand false, so the update removes the overlay and
	 * unregisters the listeners; nothing here clears the flag again.
	 */
	public void disposeRubberBand() {
		m_noRubberBand = true;
		updateRubberBand();
	}

	/**
	 * Maps the event point from viewport to stage and then to the sprite space of the unit's
	 * stage, which is the space the band is laid out in.
	 */
	PointF getTapPoint(TouchEvent e) {
		NtUnitController unitCtrl = m_selectRubberBand.getRubberBandUnit();
		// ビューポート座標からステージ座標、スプライト座標へ変換
		return unitCtrl.getStage().stageToSprite(unitCtrl.getViewport().viewportToStage(e.getPoint()));
	}

	@Override
	public void touchStart(TouchEvent e) {
		// Cleared first so tap state from an earlier gesture cannot leak into this one.
		_tempMoveStartPosEnabled = false;

		// Stays NONE unless the hit test below accepts the touch; with NONE, touchMove and
		// touchEnd do nothing.
		m_rubberBandActivity = RbConstants.Activity.NONE;
		// 表示中であるか
		if (isShowRubberBand()) {
			_tempMoveStartPosEnabled = true;
			PointUtils.set(_tempMoveStartPos, e.getPoint());
			PointF unitPt = getTapPoint(e);

			RbRubberBandAction rbAction = m_rubberBand.touchStart(unitPt);
			if (null != rbAction) {

				// ヒットテスト
				// 戻り値：ラバーバンドのヒット箇所種別（ハンドル左、右、上、下、左上、右上、左下、右下、ボディ、どこでもない）
				switch (getSelectRubberBand().hitTestRubberBand(rbAction, unitPt)) {
				case HANDLE_LEFT:
				case HANDLE_RIGHT:
				case HANDLE_TOP:
				case HANDLE_BOTTOM:
				case HANDLE_UPPER_LEFT:
				case HANDLE_UPPER_RIGHT:
				case HANDLE_LOWER_LEFT:
				case HANDLE_LOWER_RIGHT:
				case BODY:
				case HANDLE_ROTATION_LEFT:
				case HANDLE_ROTATION_RIGHT:
				case HANDLE_STEP_ROTATION_LEFT:
				case HANDLE_STEP_ROTATION_RIGHT:
				case HANDLE_SCALE_LOWER_RIGHT:
				case HANDLE_SCALE_UPPER_LEFT:
					{
						m_rubberBandActivity = rbAction.activity();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void touchMove(TouchEvent e) {
		// Historical (batched) samples are skipped so only the current position drives the band.
		if (e.isHistorical()) return;
		if (_tempMoveStartPosEnabled) {
			// 移動距離がしきい値を超えるまでは操作を開始しない
			float dx = e.getX() - _tempMoveStartPos.x;
			float dy = e.getY() - _tempMoveStartPos.y;
			float d = (float)Math.sqrt(dx * dx + dy * dy);
			// Threshold is 9 dip. E.g. a move of (6,6) px gives d ≈ 8.49, which at density 1 is
			// below 9, so the event is dropped; once passed, the flag stays off for the rest of
			// the gesture.
			if (CmUtils.dipToPx(9.0f) < d) {
				_tempMoveStartPosEnabled = false;
			} else {
				return;
			}
		}
		
		if (isOperatingRubberBand()) {
			PointUtils.set(_tapPtOnTouchMove, e.getPoint());
			// Only body drags auto scroll: the first move fetches the main sheet's supporter,
			// becomes its listener and begins scrolling; later moves report positions.
			if (RbConstants.Activity.BODY == m_rubberBandActivity) {
				PointF pt = PointUtils.PointF(e.getPoint());
				NtUnitController unitController = m_selectRubberBand.getRubberBandUnit();
				Viewport viewport = unitController.getViewport();
				if (null == _autoScrollSupporter) {
					NtEditorWindowController editingController = NtEditorWindowController.getInstance();
					NtNoteController noteController = editingController.getDocument().getMainSheet();
					_autoScrollSupporter = noteController.getAutoScrollSupporter();
					_autoScrollSupporter.setListener(this);
					_autoScrollSupporter.autoScrollingBegan(pt, viewport);
				} else {
					_autoScrollSupporter.autoScrollingMoved(pt, viewport);
				}
			}
			PointF unitPt = getTapPoint(e);
			// The band keeps its own drag state from these calls; geometry is committed to the
			// host only in touchEnd.
			RbRubberBandAction rbAction = m_rubberBand.touchMove(unitPt);
			if (null != rbAction) {
				switch (rbAction.type()) {
				default:
					break;
				}
			}
		}
	}

	@Override
	public void touchEnd(TouchEvent e) {
		try {
			// Auto scroll is stopped and its listener detached before anything else, whether or
			// not an operation is then committed.
			if (null != _autoScrollSupporter) {
				_autoScrollSupporter.setListener(null);
				_autoScrollSupporter.autoScrollingEnded();
				_autoScrollSupporter = null;
			}
			// Commits only when the threshold was passed and touchStart chose an activity.
			if (! _tempMoveStartPosEnabled && isOperatingRubberBand()) {
				PointF unitPt = getTapPoint(e);
				RbRubberBandAction rbAction = m_rubberBand.touchEnd(unitPt);
				if (null != rbAction) {
					
					GeometricProps modelProps = new GeometricProps();
					GeometricProps boundsProps = new GeometricProps();
					// Deltas are applied to two copies at once: the bounds from the last layout
					// and the model's values, each of which defaults to 0 when missing.
					float x = m_startBaseBounds.x;
					float y = m_startBaseBounds.y;
					float w = m_startBaseBounds.width;
					float h = m_startBaseBounds.height;
					
					IModel model = m_selectRubberBand.getRubberBandUnit().getModel();
					float mx = (float) model.getPropertyAsDouble("x", 0.0d);
					float my = (float) model.getPropertyAsDouble("y", 0.0d);
					float mw = (float) model.getPropertyAsDouble("width", 0.0d);
					float mh = (float) model.getPropertyAsDouble("height", 0.0d);
					float mr = (float) model.getPropertyAsDouble("rotation", 0.0d);
					
					float dx = rbAction.dx();
					float dy = rbAction.dy();
					float dw = rbAction.dw();
					float dh = rbAction.dh();
					float da = rbAction.da();
					
					boolean modified = false;
					// E.g. MOVED with dx=10, dy=0, bounds x=100 and model x=40 gives a bounds
					// origin of 110 and a model origin of 50; all-zero deltas leave modified
					// false.
					switch (rbAction.type()) {
					case MOVED:
						if (0.0f != dx || 0.0f != dy) {
							x += dx;
							y += dy;
							mx += dx;
							my += dy;
							boundsProps.origin = new PointF(x, y);
							modelProps.origin = new PointF(mx, my);
							modified = true;
						}
						break;
						
					// A resize can shift the origin as well as the size, so both are checked on
					// their own and either one sets modified.
					case RESIZED:
						if (0.0f != dw || 0.0f != dh) {
							w += dw;
							h += dh;
							mw += dw;
							mh += dh;
							boundsProps.size = new SizeF(w, h);
							modelProps.size = new SizeF(mw, mh);
							modified = true;
						}
						if (0.0f != dx || 0.0f != dy) {
							x += dx;
							y += dy;
							mx += dx;
							my += dy;
							boundsProps.origin = new PointF(x, y);
							modelProps.origin = new PointF(mx, my);
							modified = true;
						}
						break;
						
					// Both props get the model rotation plus da, because baseBounds carries no
					// rotation of its own.
					case ROTATED:
						if (0.0f != da) {
							mr += da;
							boundsProps.rotation = mr;
							modelProps.rotation = mr;
							modified = true;
						}
						break;

					default:
						break;
					}
					// If the host accepts, the band is laid out again from the new unit geometry;
					// if nothing changed or the host refuses, cancel resets the activity and
					// redraws at the old geometry.
					if (modified && m_selectRubberBand.rubberBandChanged(modelProps, boundsProps)) {
						updateRubberBand();
					} else {
						cancelRubberBandOperation();
					}
				}
			} else if (_tempMoveStartPosEnabled) {
				NtUnitController unitController = m_selectRubberBand.getRubberBandUnit();
				PointF tapPtGlobal = unitController.getStage().stageToSprite(unitController.getViewport().viewportToStage(e.getPoint()));
				PointF tapPt = unitController.getBaseSprite().globalToLocal(tapPtGlobal);
				if (0.0f <= tapPt.x && 0.0f <= tapPt.y && tapPt.x < unitController.getWidth() && tapPt.y < unitController.getHeight()) {
					m_selectRubberBand.notifyInBoundsTapped(tapPt);
				} else {
					m_selectRubberBand.notifyOutOfBoundsTapped(tapPtGlobal);
				}
			}
		} finally {
			// Cleared in finally so the tap state ends even if a host callback throws.
			_tempMoveStartPosEnabled = false;
		}
	}

	@Override
	public void touchCancel(TouchEvent e) {
		if (null != _autoScrollSupporter) {
			_autoScrollSupporter.setListener(null);
			_autoScrollSupporter.autoScrollingEnded();
			_autoScrollSupporter = null;
		}
		// Redraws only if an operation was in progress.
		cancelRubberBandOperation();
	}
	
	@Override
	public void longPressStart(TouchEvent ev) {
		// A long press starts exactly like a touch, including the hit test.
		touchStart(ev);
	}
	
	@Override
	public void longPressMove(TouchEvent ev) {
		// While a body drag is active, long-press move, end and cancel events are ignored.
		if (RbConstants.Activity.BODY != m_rubberBandActivity) {
			touchMove(ev);
		}
	}

	@Override
	public void longPressEnd(TouchEvent ev) {
		if (RbConstants.Activity.BODY != m_rubberBandActivity) {
			touchEnd(ev);
		}
	}

	@Override
	public void longPressCancel(TouchEvent ev){
		if (RbConstants.Activity.BODY != m_rubberBandActivity) {
			touchCancel(ev);
		}
	}

	// ラバーバンド：pathstyle、handlestyleを設定する
	public void setRubberBandStyle(RbPathStyle frameStyle, RbHandleStyle handleStyle) {
		// The handle margin of 15 is set only when the band is created here, not when
		// updateRubberBand creates it.
		if (null == m_rubberBand) {
			m_rubberBand = new RbRubberBand();
			final float RUBBERBAND_SPRITE_HANDLEMARGIN = 15;
			m_rubberBand.setHandleMargin(RUBBERBAND_SPRITE_HANDLEMARGIN);
		}
		m_rubberBand.setFrameStyle(frameStyle);
		m_rubberBand.setHandleStyle(handleStyle);
	}

	// ラバーバンド：初期設定
	public void setDefaultRubberBandStyle() {

		{
			RbPathStyle pstyle = new RbPathStyle();

			RbHandleStyle hstyle = new RbHandleStyle();

			// ハンドルを追加：角
			if (null == m_handleCornerBmp) {
				m_handleCornerBmp = ImageUtils.loadAssetBitmap(R.drawable.handle_circle);
			}
			PointF cCenter = new PointF();
			cCenter.x = m_handleCornerBmp.getWidth() / 2.0f;
			cCenter.y = m_handleCornerBmp.getHeight() / 2.0f;
			// Radius is half the bitmap width scaled by 15/12.5; e.g. a 50 px bitmap gives a
			// centre of 25 and a radius of 30.
			float cRadius = (cCenter.x * 15.0f) / 12.5f;	// BITMAPの半径
			hstyle.setImage(m_handleCornerBmp, RbConstants.Activity.HANDLES_CORNER, cCenter, cRadius);

			// ハンドルを追加：辺中心
			if (null == m_handleMidpointBmp) {
				m_handleMidpointBmp = ImageUtils.loadAssetBitmap(R.drawable.handle_circle_small);
			}
			PointF mCenter = new PointF();
			mCenter.x = m_handleMidpointBmp.getWidth() / 2.0f;
			mCenter.y = m_handleMidpointBmp.getHeight() / 2.0f;
			// A factor of 12/12 makes this radius equal to half the bitmap width.
			float mRadius = (mCenter.x * 12.0f) / 12.0f;	// BITMAPの半径
			hstyle.setImage(m_handleMidpointBmp, RbConstants.Activity.HANDLES_MIDPOINT, mCenter, mRadius);
			
			setRubberBandStyle(pstyle, hstyle);
		}
	}

	// ラバーバンドの表示状態、位置、サイズを更新し、リスナーの登録・解除を行う
	public void updateRubberBand() {

		boolean bShowPrevious = isShowRubberBand();

		NtUnitController unitController = m_selectRubberBand.getRubberBandUnit();
		Viewport viewport = unitController.getViewport();
		Stage stage = viewport.getStage();

		if (isVisibleRubberBand()) {

			// ラバーバンドが点灯
			if (null == m_rubberBand) {
				m_rubberBand = new RbRubberBand();
			}

			// ステージ未生成の場合
			if (null == m_rubberBandOverlayStage) {
				m_rubberBandOverlaySprite = new Sprite();
				m_rubberBandOverlaySprite.setX(0.0f);
				m_rubberBandOverlaySprite.setY(0.0f);
				// 画面幅いっぱい
				m_rubberBandOverlaySprite.setWidth(stage.getWidth());
				m_rubberBandOverlaySprite.setHeight(stage.getHeight());

				m_rubberBandOverlayStage = new Stage();
				m_rubberBandOverlayStage.setSprite(m_rubberBandOverlaySprite);
				viewport.getOverLayer().setStage(m_rubberBandOverlayStage);
				
			}
			float stageZoom = stage.getZoom();
			m_rubberBandOverlayStage.setZoom(stageZoom);
			// ラバーバンドハンドル種別を設定
			m_rubberBand.setHandleVisibility(m_handleVisibility.toValule());	// 当たり判定範囲も変化する

			PointF unitPoint = m_selectRubberBand.getRubberBandUnitSprite().localToGlobal(new PointF(0.0f, 0.0f));
			SizeF unitSize = new SizeF(unitController.getWidth(), unitController.getHeight());
			double angle = unitController.getRotation();
			SizeF S = new SizeF(unitSize.width / 2.0f, unitSize.height / 2.0f);
			PointF P0 = new PointF(S.width, S.height);
			PointF P1;
			// P0 is the half size and P1 is P0 rotated by angle in radians; their difference
			// shifts the origin. E.g. a 100×60 unit at π/2 gives P0=(50,30) and P1=(-30,50), a
			// shift of (-80,20).
			if (0.0 != angle) {
				// 回転による中心位置のずれを補正
				P1 = new PointF((float)(P0.x * Math.cos(angle) - P0.y * Math.sin(angle)), (float)(P0.x * Math.sin(angle) + P0.y * Math.cos(angle)));
				unitPoint.x += (P1.x - P0.x);
				unitPoint.y += (P1.y - P0.y);
			}
			
			// The rect itself is unrotated; the angle goes to the band separately.
			RectEx baseBounds = new RectEx(unitPoint, unitSize);
			// ラバーバンド
			m_rubberBand.setAngle((float)angle);
			m_rubberBand.setBaseBounds(baseBounds);
			// Kept so touchEnd can add deltas to the geometry the user actually saw.
			m_startBaseBounds.set(baseBounds);
			// コンテントサイズ：基準サイズをコンテントオフセット分広げる
			m_rubberBand.setContentBounds(new RectEx(	baseBounds.x - m_contentOffset / stageZoom,
														baseBounds.y - m_contentOffset / stageZoom,
														baseBounds.width + ((m_contentOffset * 2.0f) / stageZoom),
														baseBounds.height + ((m_contentOffset * 2.0f) / stageZoom)));
			// ラバーバンド：ステージのズーム値を設定
			m_rubberBand.setZoom(stageZoom);
			
			m_rubberBandOverlaySprite.addChild(m_rubberBand.sprite());
		} else {
			// Detaching the band and dropping the overlay stage and sprite makes isShowRubberBand
			// false, which unregisters the listeners below.
			if (null != m_rubberBandOverlaySprite) {
				m_rubberBandOverlaySprite.removeChild(m_rubberBand.sprite());
				if (null != m_rubberBandOverlayStage) {
					viewport.resetOverLayer();
					m_rubberBandOverlayStage.setSprite(null);
					m_rubberBandOverlayStage = null;
				}
				m_rubberBandOverlaySprite = null;
			}
		}

		if (bShowPrevious != isShowRubberBand()) {
		}

		// Registration follows the shown state; the flag keeps each add paired with exactly one
		// remove.
		if (isShowRubberBand()) {
			// リスナーの登録
			if (! m_listener_registered) {
				m_listener_registered = true;
                NtInteractiveEventManager iem = unitController.getAppFrame().getInteractiveEventManager();
				iem.addTouchListener(this);
				iem.addLongPressListener(this);
				iem.addViewportListener(this);
			}
		} else {
			if (m_listener_registered) {
				m_listener_registered = false;
                NtInteractiveEventManager iem = unitController.getAppFrame().getInteractiveEventManager();
				iem.removeTouchListener(this);
				iem.removeLongPressListener(this);
				iem.removeViewportListener(this);
			}
		}
	}

	public void updateRubberBandWithUpdate() {
		updateRubberBand();
	}
	
	private boolean isVisibleRubberBand() {
		return m_noRubberBand ? false : m_selectRubberBand.isVisibleRubberBand();	// ＲＢの表示状態を外部クラスに照会
	}

	// ラバーバンドが存在しているか
	public boolean isShowRubberBand() {
		// Shown means the overlay sprite exists, even while zoomStart has hidden the band itself.
		return (null != m_rubberBandOverlaySprite);
	}

	// ラバーバンド操作中か
	public boolean isOperatingRubberBand() {
		return (RbConstants.Activity.NONE != m_rubberBandActivity);
	}

	// ラバーバンドの操作をキャンセル
	public void cancelRubberBandOperation() {
		if (isOperatingRubberBand()) {
			m_rubberBandActivity = RbConstants.Activity.NONE;
			updateRubberBand();
		}
	}
	
	@Override
	public void scrollStart() {
	}

	@Override
	public void scrollChanging() {
	}

	@Override
	public void scrollEnd(boolean willZooming) {
	}

	@Override
	public void scrollInertiaStart() {
	}

	@Override
	public void scrollInertiaEnd(boolean isSuppressedOverScroll) {
	}

	@Override
	public void scrollChanged() {
	}

	@Override
	public void zoomStart() {
		// The band is hidden for the whole zoom and shown again in zoomEnd after a fresh layout;
		// m_rubberBand must already exist.
		m_rubberBand.setVisible(false);
	}
	
	@Override
	public void zoomChanging() {
	}
	
	@Override
	public void zoomEnd(boolean willRebound) {
		// When a rebound follows, the layout waits for zoomReboundEnd.
		if (! willRebound) {
			zoomEnd();
		}
	}
	
	/*Zoom動作が完全に終了したときの処理*/
	private void zoomEnd() {
		updateRubberBand();
		m_rubberBand.setVisible(true);
	}

	@Override
	public void zoomReboundStart() {
	}
	
	@Override
	public void zoomReboundEnd(boolean complete) {
		zoomEnd();
	}
	
	@Override
	public void zoomChanged() {
		updateRubberBand();
	}
	
	@Override
	public void sizeChanged(int width, int height) {
	}

	@Override
	public void willAutoScroll(float dx, float dy) {
	}
	@Override
	public void didAutoScroll(float dx, float dy) {
		// Scrolling moves the content under a still finger, so the last touch point is offset by
		// the scroll deltas, mapped to sprite space and fed to the band to keep the drag going.
		PointF tapPt = new PointF(_tapPtOnTouchMove.x + dx, _tapPtOnTouchMove.y + dy);
		NtUnitController unitController = m_selectRubberBand.getRubberBandUnit();
		tapPt = unitController.getStage().stageToSprite(unitController.getViewport().viewportToStage(tapPt));
		m_rubberBand.touchMove(tapPt);
	}
		
	/**
	 * Stage subclass that only holds a stage and a sprite reference behind plain getters and
	 * setters.
	 */
	public static class UnSelectRubberBandDisplay extends Stage {
		Stage m_stage;

		public Stage get_stage() {
			return m_stage;
		}

		public void set_stage(Stage m_stage) {
			this.m_stage = m_stage;
		}

		Sprite m_sprite;

		public Sprite get_sprite() {
			return m_sprite;
		}

		public void set_sprite(Sprite m_sprite) {
			this.m_sprite = m_sprite;
		}

	}

}
