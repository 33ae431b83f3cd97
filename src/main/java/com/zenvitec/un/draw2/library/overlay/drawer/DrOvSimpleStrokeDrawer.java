/*
 * Draws an ordinary path from moveTo, line and quadratic-curve calls, styled by a
 * DrStSimplePenStyle. begin clears the path, applies the style and draws it; each later segment
 * clears the sprite's graphics and draws the whole path again, and close seals the path with the
 * even-odd rule. Preview calls do nothing.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

import com.zenvitec.df.sprite.FillRule;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

public class DrOvSimpleStrokeDrawer extends DrOvSpriteDrawer {
	private final Graphics m_graphics;
	private final Path m_path;
	private DrStSimplePenStyle m_style;

	private final PointF m_start = new PointF();
	private final PointF m_last = new PointF();

	public DrOvSimpleStrokeDrawer() {
		super();

		m_graphics = m_sprite.getGraphics();
		m_path = new Path();
	}

	public DrStSimplePenStyle style() { return m_style; }
	public void setStyle(DrStSimplePenStyle style) { m_style = style; }

	@Override
	public void begin() {
		m_path.clear();
		m_style.applyTo(m_path);
		m_graphics.drawPath(m_path);
	}

	@Override
	public void moveToPoint(PointF p) {
		m_path.moveTo(p.x, p.y);
		m_start.set(p);
		m_last.set(p);
	}

	@Override
	public void addLineToPoint(PointF p) {
		m_path.lineTo(p.x, p.y);
		m_graphics.clear();
		m_graphics.drawPath(m_path);

		m_last.set(p);
	}

	@Override
	public void addQuadCurveToPoint(PointF p, PointF c) {
		m_path.quadTo(p.x, p.y, c.x, c.y);
		m_graphics.clear();
		m_graphics.drawPath(m_path);

		m_last.set(p);
	}

	@Override
	public void cancel() {
		m_graphics.clear();
	}

	/**
	 * After closing, m_last goes back to the start point, which is where the closed path ends.
	 */
	public void close() {
		m_path.close();
		m_path.setFillRule(FillRule.EVEN_ODD);
		m_graphics.clear();
		m_graphics.drawPath(m_path);
		
		m_last.set(m_start);
	}

	@Override
	public void addTemporaryLineToPoint(PointF p) { }

	@Override
	public void addTemporaryQuadCurveToPoint(PointF p, PointF c) { }

	/**
	 * Only reapplies the style to the path; it neither clears nor redraws the graphics.
	 */
	@Override
	public void repaint() {
		m_style.applyTo(m_path);
	}
}
