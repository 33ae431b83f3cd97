/*
 * Draws a context-menu body as a rounded rectangle with a small triangular pointer, and places its
 * menu item children inside it. The view is padded by margins on every side: shadow space left and
 * right, shadow space plus the shadow's vertical offset below, and arrow height plus spacing
 * above. Callers set the origin with SetPoint and the body size with SetSize, then SetEtc builds
 * the outline from both. onDraw paints that outline twice, shadow first and fill second.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.Size;
import com.zenvitec.ui.CustomMenuView;

public class UiContextMenuViewGroup extends ViewGroup {

	/**
	 * Top-left of the whole view including margins, in the same coordinates as the x and y given
	 * to SetPoint.
	 */
	Point _point = new Point();
	MenuUtils _mutl;
	/**
	 * Full view size with margins included; set by SetSize and reported unchanged by onMeasure
	 * whatever the parent's specs are.
	 */
	Size size = new Size();

	int _margin_l, _margin_r, _margin_u, _margin_d;

	private Paint m_paintBack;
	private Path m_backPath;

	public UiContextMenuViewGroup(Context context, MenuUtils mutl) {
		super(context);

		this.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		// Without this a ViewGroup skips onDraw and the outline would never be painted.
		setWillNotDraw(false);
		_mutl = mutl;

		_margin_l = (int) _mutl.CTX_SHADOW_MARGIN;
		_margin_r = (int) _mutl.CTX_SHADOW_MARGIN;
		_margin_u = (int) (_mutl.ARROW_H + _mutl.ARROW_SPACE + _mutl.CTX_SHADOW_MARGIN);
		_margin_d = (int) (_mutl.CTX_SHADOW_MARGIN + _mutl.CTX_SHADOW_OFFSET_Y);

		m_paintBack = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		m_paintBack.setStyle(Paint.Style.FILL);
		m_paintBack.setColor(MenuUtils.CTX_BACK_COLOR);
		m_backPath = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// draw shadow
		canvas.drawPath(m_backPath, _mutl._paintShadow);

		// draw back
		canvas.drawPath(m_backPath, m_paintBack);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int count = getChildCount();
		if( count == 0 ) return;

		for (int i = 0; i < count; ++i) {

			CustomMenuView.MenuItemView mv = (CustomMenuView.MenuItemView) this.getChildAt(i);
			if (mv.getVisibility() == GONE)
				continue;
			Rect rect = mv.get_realrect();

			// Each item's real rect is relative to the body, so it is shifted by the left and top
			// margins to clear the shadow and arrow space.
			mv.layout(rect.left +_margin_l, rect.top + _margin_u, rect.right +_margin_l, rect.bottom + _margin_u);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		setMeasuredDimension(size.width, size.height);
	}

	public void SetPoint(int x, int y, int anchorx) {
		// Keeps x at most half an arrow width left of the anchor, then at least zero; e.g. anchorx
		// 100, ARROW_W 20 and x 120 give x 90.
		if (anchorx - _mutl.ARROW_W / 2f < x) {
			x = anchorx - (int) (_mutl.ARROW_W / 2f);
		}
		if (x < 0)
			x = 0;

		// The stored origin is moved up and left by the margins so the body itself lands at (x,
		// y); GetBodyPoint adds them back.
		_point.x = x - _margin_l;
		_point.y = y - _margin_u;
	}

	public Point GetPoint() {
		return _point;
	}

	public void SetSize(int w, int h) {
		size.width = _margin_l + w + _margin_r;
		size.height = _margin_u + h + _margin_d;
	}

	/**
	 * Must run after SetPoint and SetSize, since the outline uses both the origin and the full
	 * size.
	 */
	public void SetEtc() {
		Rect ar = _mutl.get_arrowRect();

		m_backPath.reset();
		float c = _mutl.rv(MenuUtils.Def.CTX_R);

		float l = _margin_l;
		float t = _margin_u;
		float r = size.width - _margin_r;
		float b = size.height - _margin_d;

		// Arrow centre converted to this view's local x.
		float bx = ar.centerX() - _point.x;
		float bw = _mutl.rv(MenuUtils.Def.BALLOON_SIZE);
		// _point.y + t equals the y passed to SetPoint, so an arrow whose top is above the body
		// puts the pointer on the top edge, otherwise on the bottom edge.
		boolean balloonUp = ar.top < _point.y + t;
		if( balloonUp ) {
			// Triangle of half-width bw pointing up from the top edge, then corners clockwise from
			// top-right; each arcTo joins the previous point with a straight line.
			m_backPath.moveTo(bx - bw,	t);
			m_backPath.lineTo(bx,		t - bw);
			m_backPath.lineTo(bx + bw,	t);
			m_backPath.arcTo(new RectF(r - c * 2, t,				r, c * 2 +t),		270, 90);
			m_backPath.arcTo(new RectF(r - c * 2, b - c * 2,	r, b),				0, 90);
			m_backPath.arcTo(new RectF(l,	b -c * 2,	c * 2 +l, b),				90, 90);
			m_backPath.arcTo(new RectF(l,	t,				c * 2 +l, c * 2 +t),	180, 90);
		} else {
			// Mirror case: the triangle points down from the bottom edge and the corners are
			// traced from bottom-left onward.
			m_backPath.moveTo(bx + bw,	b);
			m_backPath.lineTo(bx,		b + bw);
			m_backPath.lineTo(bx - bw,	b);
			m_backPath.arcTo(new RectF(l,	b -c * 2,	c * 2 +l, b),				90, 90);
			m_backPath.arcTo(new RectF(l,	t,				c * 2 +l, c * 2 +t),	180, 90);
			m_backPath.arcTo(new RectF(r - c * 2, t,				r, c * 2 +t),		270, 90);
			m_backPath.arcTo(new RectF(r - c * 2, b - c * 2,	r, b),				0, 90);
		}
		m_backPath.close();
	}

	public Point GetBodyPoint() {
		return new Point(_point.x + _margin_l, _point.y + _margin_u);
	}

}
