/*
 * Resizes the rubber band by dragging a frame handle. start caches the band's options, the fixed
 * point in parent space and two matrices. update maps the touch through the first matrix to
 * per-axis scale factors, clamps them to the minimum scale, and maps them through the second
 * matrix to the new bounds center. cancel restores the bounds captured in prepare.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;

class DrOvRubberBandResizeAction extends DrOvRubberBandAction {
	private	boolean			m_keepAspectRatio;
	private	boolean			m_invertible;
	private	PointF			m_minScale;
	private final RectEx	m_bounds0 = new RectEx();	// 操作開始時のバウンディングボックス
	private final RectEx	m_bounds = new RectEx();
	private final PointF	m_offset = new PointF();
	private final Matrix	m_normalize = new Matrix();
	private final Matrix	m_displace = new Matrix();
	private final float[]	m_xy = {0, 0};
	
	@Override
	void prepare() {
		m_type = DrOvRubberBandAction.Type.FRAME_RESIZED;
		super.prepare();
		m_bounds0.set(m_rubberband.contentBounds());
		}
	
	@Override
	void start() {
		m_keepAspectRatio = m_rubberband.keepAspectRatio();
		m_invertible = m_rubberband.isReversible();
		m_minScale = m_rubberband.minScale();
		// When the aspect ratio is kept, both axes share one factor, so x takes the larger of the
		// two minimums, and update clamps against that.
		if (m_keepAspectRatio && m_minScale.x < m_minScale.y) m_minScale.x = m_minScale.y;
		// 伸縮の起点に関する計算			//	起点は変化しないので、最初にキャッシュしておく
		float	target_x = m_handle.origin.x * m_bounds0.width;
		float	target_y = m_handle.origin.y * m_bounds0.height;
		PointF	origin = new PointF(-target_x, -target_y);
		// For square scale
		float direction_x = 2 * target_x;
		float direction_y = 2 * target_y;
		// A handle whose origin is 0 on an axis gets an inverse of 0, so that axis always maps to
		// 1 and keeps its size.
		float invW = direction_x == 0 ? 0 : 1/direction_x;
		float invH = direction_y == 0 ? 0 : 1/direction_y;
		m_fixedPoint = m_rubberband.sprite().localToParent(origin);
		float angle = m_rubberband.angleInRadians();
		// ringedHandle位置も補正する
		if (m_invertible) {
			RectF handleFrame = m_handle.frame();
			m_offset.x = (handleFrame.centerX() - target_x) * invW;
			m_offset.y = (handleFrame.centerY() - target_y) * invH;
			}
		else {
			m_offset.set(0f, 0f);
			}
		// アフィンマトリックスの組み立て		//	変化しないので、最初にキャッシュしておく
		//	発生方向を正規化し→相対移動量に変換し→回転を相殺する
		m_normalize.setTranslate(m_offset.x+1, m_offset.y+1);				//fromのハンドルからT(-1,-1)した分(方向)補正
		m_normalize.preScale(invW, invH);									//sign反転へのscale（-360度相当）
		m_normalize.preRotate((float) -Math.toDegrees(angle));
		m_normalize.preTranslate(-m_start.x, -m_start.y);					//移動量に変換
		//	縦横比維持の計算					//	返還後の変形量を再現する
		//	起点で逆変換して → 移動量を戻し → 回転を回して → 起点で変換しtoのハンドルを補正する
		m_displace.set(m_rubberband.sprite().getMatrix());
		// A scale pair (sx, sy) becomes ((sx-1)*target_x, (sy-1)*target_y) and then goes through
		// the sprite matrix, so (1, 1) maps to the sprite's local origin in parent space.
		m_displace.preScale(-origin.x, -origin.y);
		m_displace.preTranslate(-1, -1);
		}
	
	@Override
	boolean update() {
		boolean		result = false;
		if (super.update()) {
			// 観測点の移動量を取得する
			m_xy[0] = m_point.x;
			m_xy[1] = m_point.y;
			m_normalize.mapPoints(m_xy);
			// 変換結果よりオフセット分を補正する
			float x = m_xy[0];
			float y = m_xy[1];
			if (m_invertible) {
				if (m_offset.x != 0) {
					// Subtracts the offset from the magnitude, floors it at 0 and keeps the sign;
					// 1.25 with an offset of 0.25 gives 1.0, so the start touch maps to 1.
					x = Math.copySign(Math.max(0, Math.abs(x) - m_offset.x), x);
					}
				if (m_offset.y != 0) {
					y = Math.copySign(Math.max(0, Math.abs(y) - m_offset.y), y);
					}
				}
			if (m_keepAspectRatio) {	// 縦横比を維持する
				// The axis with the larger magnitude drives both; x 1.2 and y -1.5 give -1.5,
				// subject to the minimum.
				float s = limit_scale((Math.abs(x) > Math.abs(y)) ? x : y,							m_minScale.x, Float.POSITIVE_INFINITY, m_invertible);
				x = y = s;
				}
			else {						// 縦横を個別で制限する
				x = limit_scale(x,																	m_minScale.x, Float.POSITIVE_INFINITY, m_invertible);
				y = limit_scale(y,																	m_minScale.y, Float.POSITIVE_INFINITY, m_invertible);
				}
			// Factors equal to the previous update leave the bounds alone and return false.
			if (m_scaleWidth != x || m_scaleHeight != y) {
				// 変更があったので、輪郭形状だけ先に修正する
				m_scaleWidth = x;
				m_scaleHeight = y;
				float	w = m_bounds0.width * Math.abs(m_scaleWidth);
				float	h = m_bounds0.height * Math.abs(m_scaleHeight);
				
				// 修正後のバウンディングボックスを求める
				m_xy[0] = x;
				m_xy[1] = y;
				m_displace.mapPoints(m_xy);
				// The new bounds are centered on the mapped point, with the start size times each
				// absolute factor.
				m_bounds.set(m_xy[0]-w/2, m_xy[1]-h/2, w, h);
				m_rubberband.setContentBounds(m_bounds);
				result = true;
				}
			}
		return result;
		}
	
	@Override
	void cancel() {
		super.cancel();
		m_rubberband.setContentBounds(m_bounds0);
		}
	
	/**
	 * Clamps to [min, max]; when negatable, only the magnitude is clamped and the sign is kept, so
	 * -0.05 with a minimum of 0.1 becomes -0.1.
	 */
	private static float limit_scale(float dimension, float min, float max, boolean negatable) {
		float	limited;
		if (negatable) {
			limited = Math.copySign(limit_scale(Math.abs(dimension), min, max, false), dimension);
			}
		else {
			if (dimension < min) {
				limited = min;
				}
			else if (dimension > max) {
				limited = max;
				}
			else {
				limited = dimension;
				}
			}
		return limited;
		}

	} // DrOvRubberBandResizeAction
