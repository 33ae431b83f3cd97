/*
 * Turns a stream of input points into a filled calligraphic stroke drawn on the drawer's sprite.
 * Callers set the style, delta, zoom and inference ratio, then call begin, which copies them into
 * a DrUtCalligrapher and adds two fill-only paths to the sprite's graphics: m_path for the
 * committed stroke and m_tmpPath for a preview. Each addPoint after the first appends the Bézier
 * pieces the calligrapher has just produced to m_path, and addTemporaryQuadCurveToPoint replaces
 * the preview. The moveTo, line and plain curve calls throw, so the stroke is built only through
 * these two methods.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.utility.calligrapher.DrUtCalligrapher;

import java.util.ArrayList;

public class DrOvCalligraphicStrokeDrawer extends DrOvSpriteDrawer {
	// ストローク
	private final Path m_path = new Path();
	// 仮ストローク
	private final Path m_tmpPath = new Path();

	private final PointF m_last = new PointF();
	private final Graphics m_graphics;
	private DrUtCalligrapher m_calligrapher;
	/**
	 * Must be set before begin, which reads the width, angle, rate, colour and alpha from it; a
	 * change made after begin reaches neither the calligrapher nor the paths until begin runs
	 * again.
	 */
	private DrStCalligraphicPenStyle m_style;
	/**
	 * Set by begin so that the next addPoint only starts the calligrapher at that point and draws
	 * nothing.
	 */
	boolean m_first;
	private float m_delta, m_zoom;
	private float m_inferenceRatio;

	public DrOvCalligraphicStrokeDrawer() {
		super();
		m_graphics = m_sprite.getGraphics();
		m_calligrapher = new DrUtCalligrapher();
	}

	public DrStCalligraphicPenStyle style() { return m_style; }
	public void setStyle(DrStCalligraphicPenStyle style) { m_style = style; }

	public float delta() { return m_delta; }
	public void setDelta(float delta) { m_delta = delta; }

	public float zoom() { return m_zoom; }
	public void setZoom(float zoom) { m_zoom = zoom; }

	public float inferenceRatio() { return m_inferenceRatio; }
	public void setInferenceRatio(float inferenceRatio) { m_inferenceRatio = inferenceRatio; }

	@Override
	public void begin() {
		m_calligrapher.setDelta(m_delta);
		m_calligrapher.setZoom(m_zoom);
		m_calligrapher.setPenWidth(m_style.lineWidth());
		m_calligrapher.setPenAngle(m_style.penAngle());
		m_calligrapher.setPenRate(m_style.penRate());
		m_calligrapher.setInferenceRatio(m_inferenceRatio);

		// Both paths are drawn as filled shapes only: line width and alpha are zero and no line
		// paint is set, so only the fill in the style's colour and alpha shows.
		m_path.setLineWidth(0);
		m_path.setLineAlpha(0);
		m_path.setLinePaint(null);
		m_path.setFillPaint(new PaintSolid(m_style.lineColor()));
		m_path.setFillAlpha(m_style.lineAlpha());
		m_graphics.addInstruction(m_path);

		m_tmpPath.setLineWidth(0);
		m_tmpPath.setLineAlpha(0);
		m_tmpPath.setLinePaint(null);
		m_tmpPath.setFillPaint(new PaintSolid(m_style.lineColor()));
		m_tmpPath.setFillAlpha(m_style.lineAlpha());
		m_graphics.addInstruction(m_tmpPath);

		m_first = true;
	}
	
	public void addPoint(PointF p, boolean last) {
		if(m_first) {
			m_calligrapher.beginCalligrapherAtPoint(p);
			m_first = false;
		} else {
			m_calligrapher.addPoint(p, last);
			m_last.set(p);

			int count = m_calligrapher.addedBezierPathCount();
			if(count != 0) {
				m_graphics.removeInstruction(m_path);

				ArrayList<Path> paths = m_calligrapher.bezierPaths();
				int s = paths.size();
				// Appends the last count entries of bezierPaths(); with 10 paths and count 3,
				// indices 7, 8 and 9 are added.
				for(int i = s - count; i < s; i++) {
					m_path.addPath(paths.get(i));
				}
				
				m_graphics.addInstruction(m_path);
			}
		}
	}

	@Override
	public void cancel() {
		m_graphics.clear();
	}

	@Override
	public void moveToPoint(PointF p) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addLineToPoint(PointF p) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addQuadCurveToPoint(PointF p, PointF c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addTemporaryLineToPoint(PointF p) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addTemporaryQuadCurveToPoint(PointF p, PointF c) {
		// The point c is not used, and the preview is rebuilt from p alone; when the calligrapher
		// returns null, the preview stays empty and out of the graphics.
		m_graphics.removeInstruction(m_tmpPath);
		m_tmpPath.getPath().resolve().reset();

		Path path = m_calligrapher.createInferentialPathToPoint(p);
		if(path != null) {
			m_tmpPath.addPath(path);
			m_graphics.addInstruction(m_tmpPath);
		}
	}
}
