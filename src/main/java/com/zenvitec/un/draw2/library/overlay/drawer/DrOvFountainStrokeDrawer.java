/*
 * Turns a stream of timed input points into a filled fountain-pen stroke on the drawer's sprite.
 * Callers set the style, delta, zoom, the two distances and the time list, then call begin, which
 * forwards them to a DrUtFountainer and adds one fill-only path, m_path, to the sprite's graphics.
 * Each addPoint after the first passes the point and its time to the fountainer and appends the
 * Bézier pieces it has just produced to m_path. Every moveTo, line, curve and temporary call
 * throws, so addPoint is the only way to build this stroke.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.utility.fountainer.DrUtFountainer;

import java.util.ArrayList;
import java.util.List;

public class DrOvFountainStrokeDrawer extends DrOvSpriteDrawer {
	// ストローク
	private final Path m_path = new Path();
	// 仮ストローク
	private final Path m_tmpPath = new Path();

	private final PointF m_last = new PointF();
	private final Graphics m_graphics;
	private DrUtFountainer m_fountainer;
	/**
	 * Read in begin for the pen width, colour, alpha and each begin, end and tail stay or run
	 * setting, so it must be set before begin.
	 */
	private DrStFountainPenStyle m_style;
	private boolean m_first;
	private float m_delta, m_zoom;
	private float m_scDist, m_wcDist;
	private float m_inferenceRatio;
	/**
	 * Handed to the fountainer by begin, so it has to be set before begin is called.
	 */
	private List<Long> m_times;

	public DrOvFountainStrokeDrawer() {
		super();
		m_graphics = m_sprite.getGraphics();
		m_fountainer = new DrUtFountainer();
	}

	public DrStFountainPenStyle style() { return m_style; }
	public void setStyle(DrStFountainPenStyle style) { m_style = style; }

	public float delta() { return m_delta; }
	public void setDelta(float delta) { m_delta = delta; }

	public float zoom() { return m_zoom; }
	public void setZoom(float zoom) { m_zoom = zoom; }

	public float scDist() { return m_scDist; }
	public void setScDist(float scDist) { m_scDist = scDist; }

	public float wcDist() { return m_wcDist; }
	public void setWcDist(float wcDist) { m_wcDist = wcDist; }

	public float inferenceRatio() { return m_inferenceRatio; }
	public void setInferenceRatio(float inferenceRatio) { m_inferenceRatio = inferenceRatio; }

	public List<Long> times() { return m_times; }
	public void setTimes(List<Long> times) { m_times = times; }

	@Override
	public void begin() {
		// Settings are copied into the fountainer only here; changing a field of this drawer
		// afterwards does not reach the fountainer until begin runs again.
		m_fountainer.setDelta(m_delta);
		m_fountainer.setZoom(m_zoom);
		m_fountainer.setPenWidth(m_style.lineWidth());
		m_fountainer.setScDist(m_scDist);
		m_fountainer.setWcDist(m_wcDist);
		m_fountainer.setTimes(m_times);
		m_fountainer.setTrans(m_style.trans());
		m_fountainer.setBeginStay(m_style.beginStay());
		m_fountainer.setBeginStayRate(m_style.beginStayRate());
		m_fountainer.setBeginStayDelta(m_style.beginStayDelta());
		m_fountainer.setBeginRun(m_style.beginRun());
		m_fountainer.setBeginRunRate(m_style.beginRunRate());
		m_fountainer.setBeginRunDelta(m_style.beginRunDelta());
		m_fountainer.setEndStay(m_style.endStay());
		m_fountainer.setEndStayRate(m_style.endStayRate());
		m_fountainer.setEndStayDelta(m_style.endStayDelta());
		m_fountainer.setEndRun(m_style.endRun());
		m_fountainer.setEndRunRate(m_style.endRunRate());
		m_fountainer.setEndRunDelta(m_style.endRunDelta());
		m_fountainer.setTailStay(m_style.tailStay());
		m_fountainer.setTailStayRate(m_style.tailStayRate());
		m_fountainer.setTailStayDelta(m_style.tailStayDelta());
		m_fountainer.setTailRun(m_style.tailRun());
		m_fountainer.setTailRunRate(m_style.tailRunRate());
		m_fountainer.setTailRunDelta(m_style.tailRunDelta());

		// The stroke is drawn as a filled shape only: line width and alpha are zero and no line
		// paint is set, so the style's colour and alpha fill it.
		m_path.setLineWidth(0);
		m_path.setLineAlpha(0);
		m_path.setLinePaint(null);
		m_path.setFillPaint(new PaintSolid(m_style.lineColor()));
		m_path.setFillAlpha(m_style.lineAlpha());
		m_graphics.addInstruction(m_path);

		m_first = true;
	}
	
	public void addPoint(PointF p, long time, boolean last) {
		if(m_first) {
			// The first point only starts the fountainer; its time argument is not passed on, and
			// nothing is drawn yet.
			m_fountainer.beginFountainerAtPoint(p, null);
			m_first = false;
		} else {
			m_fountainer.addPoint(p, time, last);
			m_last.set(p);

			int count = m_fountainer.addedBezierPathCount();
			if(count != 0) {
				m_graphics.removeInstruction(m_path);

				ArrayList<Path> paths = m_fountainer.bezierPaths();
				int s = paths.size();
				// Appends the last count entries of bezierPaths(); with 8 paths and count 2,
				// indices 6 and 7 are added to m_path.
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
		throw new UnsupportedOperationException();
	}
}
