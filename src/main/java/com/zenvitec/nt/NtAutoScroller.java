/*
 * Scrolls the current page while a drag sits near the viewport edges. autoScrollingBegan sizes the
 * edge band and the step from dip constants and records whether the drag started outside the band.
 * autoScrollingMoved picks a direction for each axis and starts or stops a repeating UiTimer, and
 * autoScrollingEnded cancels that timer. On each tick, scrollTimerFired shifts the page's viewport
 * offset by the step divided by zoom when CMD_CHANGE_VIEW_LOCATION is enabled, and calls the
 * listener before and after the shift. Begin must come before any move, because it sets the inset,
 * step and top margin, which all start at zero.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;

public class NtAutoScroller implements IAutoScrollSupporter {
	
	/////////////////////////////////////////////////////////////////////////////////////////
	public static interface Listener {
		public void willAutoScroll(float dx, float dy);
		public void didAutoScroll(float dx, float dy);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	private static final float AUTOSCROLL_INSET = 50;			// page is scrolled when captured point goes beyond this distance from border
	private static final float AUTOSCROLL_VELOCITY = 50;   		// velocity in dip per second
	private static final long AUTOSCROLL_TIMER_INTERVAL = 300;  // scroll timer fires at this interval

	
	/////////////////////////////////////////////////////////////////////////////////////////
	NtNoteController _noteController;
	
	
	boolean _canScroll;
	UiTimer _scrollTimer;
	/**
	 * autoScrollingMoved writes these values and the timer reads them, so a change of direction
	 * takes effect without restarting the timer.
	 */
	float _dx, _dy;  // length to scroll in pixel units when timer fires

	float _inset;
	float _step;
	float _topMargin;
	
	private Listener _listener;

	
	/////////////////////////////////////////////////////////////////////////////////////////
	public NtAutoScroller(NtNoteController noteController) {

		_noteController = noteController;

		_canScroll = false;
		_scrollTimer = null;
		_dx = _dy = 0;

		_inset = _step = _topMargin = 0;
	}
	
	@Override
	public void autoScrollingBegan(PointF pt, View view) {

		_inset = CmUtils.dipToPx(AUTOSCROLL_INSET);
		// The step is the distance moved per tick; for example, if dipToPx turns 50 dip into 100
		// px, then 100 * 300 / 1000 gives 30 px per tick.
		_step = CmUtils.dipToPx(AUTOSCROLL_VELOCITY) * AUTOSCROLL_TIMER_INTERVAL / 1000;
		
		INtEditor editorPage = _noteController.getEditorDelegate();
		_topMargin = editorPage.getTopAppBarHeight();
		View viewport = _noteController.getViewport();
		// The point is moved from the caller's view into viewport coordinates, so it can be
		// compared against the viewport's width and height.
		PointF pt1 = CmUtils.transformPoint(pt, view, viewport);

		// scrolling starts only after the drag has once been inside the non-scroll area
		_canScroll = !(pt1.x < _inset || pt1.x > viewport.getWidth() - _inset ||
					   pt1.y < _inset + _topMargin || pt1.y > viewport.getHeight() - _inset);
	}

	@Override
	public void autoScrollingMoved(PointF pt, View view) {

		View viewport = _noteController.getViewport();
		PointF pt1 = CmUtils.transformPoint(pt, view, viewport);

		boolean needsScroll = false;

		// Each axis is decided on its own, so a drag in a corner scrolls diagonally, and the top
		// band is made deeper by _topMargin.
		if (pt1.x < _inset) {
			needsScroll = true;
			_dx = -_step;
		}
		else if (pt1.x > viewport.getWidth() - _inset) {
			needsScroll = true;
			_dx = _step;
		}
		else {
			_dx = 0;
		}

		if (pt1.y < _inset + _topMargin) {
			needsScroll = true;
			_dy = -_step;
		}
		else if (pt1.y > viewport.getHeight() - _inset) {
			needsScroll = true;
			_dy = _step;
		}
		else {
			_dy = 0;
		}

		// If the drag began inside the edge band, no timer starts until a move first reaches the
		// inner area, which sets _canScroll.
		if (_canScroll) {
			if (needsScroll) {
				// Only one timer runs at a time; further moves within the band reuse it. It first
				// fires after 300 ms and then every 300 ms.
				if (_scrollTimer == null) {
					_scrollTimer = new UiTimer();
					_scrollTimer.schedule(new Runnable() {
						@Override
						public void run() {
							scrollTimerFired();
						}
					}, AUTOSCROLL_TIMER_INTERVAL, AUTOSCROLL_TIMER_INTERVAL);
				}
			}
			else {
				if (_scrollTimer != null) {
					_scrollTimer.cancel();
					_scrollTimer = null;
				}
			}
		}
		else {
			if (!needsScroll) {
				_canScroll = true;
			}
		}
	}

	@Override
	public void autoScrollingEnded() {
		
		if (_scrollTimer != null) {
			_scrollTimer.cancel();
			_scrollTimer = null;
		}
	}
	
	void scrollTimerFired() {
		// While the command is disabled, each tick does nothing, but the timer keeps running.
		if (_noteController.getCommandManager().isCommandEnabled(NtCommand.CMD_CHANGE_VIEW_LOCATION)) {
			NtPageController pageController = _noteController.getCurrentPage();
			float zoom = _noteController.getStage().getZoom();
			PointF ofst = new PointF();
			// The pixel step is divided by zoom; at zoom 2, a 30 px step moves the offset by 15.
			float dx = _dx / zoom;
			float dy = _dy / zoom;
 			ofst.x = pageController.getViewportOffsetX() + dx;
 			ofst.y = pageController.getViewportOffsetY() + dy;
 			// The listener receives the deltas after zoom is applied, both before and after
 			// setViewportOffset.
 			willAutoScroll(dx, dy);
 			pageController.setViewportOffset(ofst, false);
 			didAutoScroll(dx, dy);
		}
	}

	@Override
	public void setListener(Listener listener) {
		_listener = listener;
	}
	
	private void willAutoScroll(float x, float y) {
		if (_listener != null) {
			_listener.willAutoScroll(x, y);
		}
	}
	
	private void didAutoScroll(float x, float y) {
		if (_listener != null) {
			_listener.didAutoScroll(x, y);
		}
	}
}
