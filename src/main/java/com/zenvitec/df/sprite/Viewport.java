/*
 * Hosts a stack of layer views, a main layer plus up to two overlays, and turns touch, mouse-wheel
 * and programmatic input into scrolling, zooming and page turns over the main layer's stage. An
 * AllInOneGesture recognizer feeds the inner listener objects, which move the shared
 * scrollTranslate and the stage zoom; every change to scrollTranslate drops the cached viewport
 * matrices and invalidates the layers. When a pan or pinch is released, it hands off to tweens
 * that rebound into the scrollable range, coast with inertia or turn a page, and their end
 * callbacks post cleanup and listener calls to the view's handler. Two background threads drive
 * the rest: a tick loop that ticks the main layer, runs queued repaint callbacks and steps the
 * tweener, and a monitor loop that refreshes the overlays.
 */
package com.zenvitec.df.sprite;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class Viewport extends ViewGroup
{
    /**
     * Bit masks within flags: DETAIL mirrors the detail setting handed to each layer, and the two
     * ENABLED_ bits mark the cached forward and inverse viewport matrices as valid.
     */
    static private final int DETAIL			= 8;
    static private final int ENABLED_MATRIX	= 16;
    static private final int ENABLED_INVERSE_MATRIX	= 32;
    /**
     * Period shared by the tick loop's sleep and the monitor loop's wait; it is passed straight to
     * Thread.sleep and Object.wait, so it is in milliseconds.
     */
    static private final long TIMEOUT		= 33L;

    private int 				flags;

    private boolean IS_DETAIL()				{return (flags & DETAIL)!=0;}
    private int SET_DETAIL(boolean x)		{return x ? (flags|=DETAIL):(flags&=~DETAIL);}

    private boolean IS_ENABLED_MATRIX()				{return (flags & ENABLED_MATRIX)!=0;}
    private int SET_ENABLED_MATRIX(boolean x)		{return x ? (flags|=ENABLED_MATRIX):(flags&=~ENABLED_MATRIX);}
    private boolean IS_ENABLED_INVERSE_MATRIX()				{return (flags & ENABLED_INVERSE_MATRIX)!=0;}
    private int SET_ENABLED_INVERSE_MATRIX(boolean x)		{return x ? (flags|=ENABLED_INVERSE_MATRIX):(flags&=~ENABLED_INVERSE_MATRIX);}

    private	AllInOneGesture	gesture;
    /**
     * Translation of the stage inside the view, in view pixels; the public content offset is its
     * negation. The pan, pinch and tween code in this class writes it through setScrollTranslate
     * so the matrix cache stays consistent.
     */
    private PointF			scrollTranslate = new PointF();
    /**
     * No-op pan listener swapped in by setPanEnabled(false); isPanEnabled tests for this exact
     * instance, so the enabled state is kept by identity, not by a flag.
     */
    private static final AllInOneGesture.PanListener PAN_EMPTY = new AllInOneGesture.PanListener() {
        @Override public void panStart (TouchEvent ev) {}
        @Override public void panMove  (TouchEvent ev) {}
        @Override public void panEnd   (TouchEvent ev) {}
        @Override public void panCancel(TouchEvent ev) {}
    };
    /**
     * No-op pinch listener; setPinchEnabled and isPinchEnabled use it by identity the same way as
     * PAN_EMPTY.
     */
    private static final AllInOneGesture.PinchListener PINCH_EMPTY = new AllInOneGesture.PinchListener() {
        @Override public void pinchStart      (TouchEvent ev) {}
        @Override public void pinchMove       (TouchEvent ev) {}
        @Override public void pinchEnd        (TouchEvent ev) {}
        @Override public void pinchSingleStart(TouchEvent ev) {}
        @Override public void pinchSingleMove (TouchEvent ev) {}
        @Override public void pinchSingleEnd  (TouchEvent ev) {}
        @Override public void pinchCancel     (TouchEvent ev) {}
    };

    /**
     * With exactly one touch a single-finger drag pans; any other value sends single-finger drags
     * to the touch listener instead (see _GESTURE_DRAG_PAN).
     */
    private int				numberOfTouchesPanGesture = 2;
    /**
     * Limits that pinchZoomRebound animates the zoom back into after a pinch ends; during the
     * pinch itself the zoom may pass them.
     */
    private float			minZoomScale = (float)0.1;
    private float			maxZoomScale = (float)10;
    private Tweener			tweener = new Tweener();
    private DirectionalLock	dirLock = new DirectionalLock();
    /**
     * Extra scrollable space around the zoomed stage, in view pixels, used by every range
     * calculation: loosened, decelerate and getMinMaxScrollTranslate.
     */
    private RectF			margin = new RectF(0, 0, 0, 0);
    /**
     * When true, pan and pinch ask the main layer for a screen shot at their start, and each end
     * path calls endScreenShot.
     */
    public boolean			useScreenShotPanPinch = true;
    private boolean			enabledTurnOver = true;


    /**
     * Guarded by its own monitor; postRepaintCallback fills it and fireRepaintCallback drains it
     * on the tick thread.
     */
    private ArrayList<Runnable>	repaintCallback	= new ArrayList<Runnable>();
    private Matrix				matrix			= new Matrix();
    private Matrix				inverseMatrix	= new Matrix();

    private Layer				overlay;
    private Layer				overlay2;
    private Layer				mainLayer;
    private TurnOverMediator	turnOver;
    private Glimpse				glimpse;

	/**
	 * Non-null from the first setMainLayer until stopThread; onTouchEvent ignores input while it
	 * is null.
	 */
	private TickRunnable	loop;
    private Thread			monitorThread;

 	/**
 	 * Forwards raw single-pointer drags to the client touch listener; reached only when pan needs
 	 * more than one touch.
 	 */
 	private AllInOneGesture.DragListener _GESTURE_DRAG = new AllInOneGesture.DragListener() {

		@Override public void dragStart (TouchEvent ev) {touchListener.touchStart (ev);}
		@Override public void dragMove  (TouchEvent ev) {touchListener.touchMove  (ev);}
		@Override public void dragEnd   (TouchEvent ev) {touchListener.touchEnd   (ev);}
		@Override public void dragCancel(TouchEvent ev) {touchListener.touchCancel(ev);}
	};

 	/**
 	 * Pan state: the ids of up to two pointers with a velocity tracker each, and whether any move
 	 * arrived since panStart.
 	 */
 	private AllInOneGesture.PanListener _GESTURE_PAN = new AllInOneGesture.PanListener() {
 		private int		idA;
 		private int		idB;
 		private boolean	moved;
 		private Velocity vA = new Velocity(3);
 		private Velocity vB = new Velocity(3);

		@Override
		public void panStart(TouchEvent ev) {
			moved = false;
			int n = ev.getPointerCount();
			idA = ev.getPointerId(0);
			PointF pA = ev.getPointer(idA);
			vA.start(pA.x, pA.y, ev.getEventTime());
			// The second tracker starts only when two pointers are down; otherwise idB keeps its
			// value from an earlier pan.
			if (n > 1) {
				idB = ev.getPointerId(1);
				PointF pB = ev.getPointer(idB);
				vB.start(pB.x, pB.y, ev.getEventTime());
			}
			float x = pA.x;
			float y = pA.y;
			// The directional lock starts from pointer A and the current translation; on each move
			// its x and y become the new translation.
			dirLock.begin(x, y, scrollTranslate);
			if (useScreenShotPanPinch  &&  mainLayer != null)
				mainLayer.beginScreenShot();
			// The Glimpse is drawn over the main layer for the whole pan and later decides in
			// panEnd whether the page should turn.
			if (enabledTurnOver  &&  turnOver != null) {
				glimpse = new Glimpse(turnOver);
				mainLayer.setOverRenderer(glimpse);
			}
			viewportListener.scrollStart();
		}
		@Override
		public void panMove(TouchEvent ev) {
			moved = true;
			PointF pA = null;
			long t = ev.getEventTime();
			int n = ev.getPointerCount();
			// Only one pointer is in this event, so only the tracker with its id advances; the
			// translation follows pointer A, so a lone move of pointer B leaves the scroll
			// unchanged.
			if (n == 1) {	// 同位相update！
				int id = ev.getPointerId(0);
				PointF p = ev.getPointer(id);
				if (id == idA) {
					vA.move(p.x, p.y, t);
					pA = p;
				}
				else
				if (id == idB) {
					vB.move(p.x, p.y, t);
				}
			}
			else {	// 一括update！
				// With several pointers both trackers advance, and a pointer missing from the
				// event is skipped.
				pA = ev.getPointer(idA);
				if (pA != null)
					vA.move(pA.x, pA.y, t);
				PointF pB = ev.getPointer(idB);
				if (pB != null)
					vB.move(pB.x, pB.y, t);
			}
			if (pA != null) {
				float x = pA.x;
				float y = pA.y;
				dirLock.move(x, y);
				setScrollTranslate(dirLock.x, dirLock.y);

				viewportListener.scrollChanging();
			}
		}
		@Override
		public void panEnd(TouchEvent ev) {
			long t = ev.getEventTime();
			if (ev.getPointerCount() == 1) {	// 同位相update！
				int id = ev.getPointerId(0);
				PointF p = ev.getPointer(id);
				if (id == idA)
					vA.end(p.x, p.y, t);
				else
				if (id == idB)
					vB.end(p.x, p.y, t);
			}
			else {	// 一括update！
				PointF pA = ev.getPointer(idA);
				PointF pB = ev.getPointer(idB);
				vA.end(pA.x, pA.y, t);
				vB.end(pB.x, pB.y, t);
			}

			// Uses the velocity of the tracker updated last, e.g. vA last at 100 and vB last at
			// 120 picks vB; a pan that never moved flings with zero velocity.
			PointF v = vA.getLastTime() > vB.getLastTime() ? vA.value : vB.value;
			if (!moved)
				v.set(0, 0);
			// Release takes the first case that applies: a page turn, a rebound into range, an
			// inertia glide, else immediate cleanup. The first three leave the screen shot and
			// Glimpse in place for their tween's end callback to remove.
			Glimpse.Required req = turnOverPage();
			if (req != null) {
				viewportListener.scrollEnd(true);
				turnOver.turnOverStart(req.next);
			}
			else
			if (panScrollRebound()) {
				viewportListener.scrollEnd(true);
				viewportListener.scrollInertiaStart();
			}
			else
			if (decelerate(v)) {
				viewportListener.scrollEnd(true);
				viewportListener.scrollInertiaStart();
			}
			else {
				if (mainLayer != null)
					mainLayer.endScreenShot();
				if (glimpse != null) {
					mainLayer.setOverRenderer(null);
					glimpse = null;
				}
				viewportListener.scrollEnd(false);
			}
		}
		@Override
		public void panCancel(TouchEvent ev) {
			// Unlike panEnd, a cancel never animates; it drops the screen shot and Glimpse at
			// once.
			if (mainLayer != null)
				mainLayer.endScreenShot();
			if (glimpse != null) {
				mainLayer.setOverRenderer(null);
				glimpse = null;
			}
			viewportListener.scrollEnd(false);
		}
	};

	// PINCH動作
	private AllInOneGesture.PinchListener _GESTURE_PINCH = new AllInOneGesture.PinchListener() {

		// prevA and prevB hold the two pointers' positions from the last handled move; prevPos
		// holds the last position during a one-finger phase.
		private PointF	prevA, prevB, prevPos;
		private int		idA, idB;
		private PinchSolver.ScaleTranslate st1 = new PinchSolver.ScaleTranslate();
		private PinchSolver.ScaleTranslate st2 = new PinchSolver.ScaleTranslate();

		@Override
		public void pinchStart(TouchEvent ev) {
			// Stops any running rebound or inertia tween so it does not fight the fingers.
			tweener.cancel();
			Stage	stage = getStage();
			if (stage != null) {
				idA		= ev.getPointerId(0);
				idB		= ev.getPointerId(1);
				prevA	= ev.getPointer(idA);
				prevB	= ev.getPointer(idB);
				if (useScreenShotPanPinch  &&  mainLayer != null)
					mainLayer.beginScreenShot();
				viewportListener.zoomStart();
			}
		}

		@Override
		public void pinchMove(TouchEvent ev) {
			Stage	stage = getStage();
			if (stage != null) {
				PointF a = ev.getPointer(idA);
				if (a != null) {
					PointF b = ev.getPointer(idB);
					if (b != null) {
						PinchSolver solver = PinchSolver.getInstance();
						// A positive detect result is handled as a joint drag: the translation
						// moves by the mean of both pointer deltas and the zoom stays, e.g. a
						// moving (+10,0) and b moving (+20,0) shifts it by (+15,0).
						if (solver.detect(a, b, prevA, prevB) > 0) {
							PointF d = Geometry.div(Geometry.plus(Geometry.minus(a, prevA)
											 ,Geometry.minus(b, prevB)
											 )
											,2
											);
							PointF t = Geometry.plus(scrollTranslate, d);
							setScrollTranslate(t.x, t.y);
						}
						else {
							// Otherwise the solver derives a new zoom and translation from the
							// current ones and the old and new pointer pairs.
							st1.scale	= stage.getZoom();
							st1.tx		= scrollTranslate.x;
							st1.ty 		= scrollTranslate.y;
							solver.solve(st2, a, b, prevA, prevB, st1);
							stage.setZoom(st2.scale);
							setScrollTranslate(st2.tx, st2.ty);
						}
						// The pair is saved only after a handled move, so the next delta is
						// measured from the last applied state.
						prevA = a;
						prevB = b;
						viewportListener.zoomChanging();
					}
				}
			}
		}

		@Override
		public void pinchEnd(TouchEvent ev) {
			// The rebound pivots on the midpoint of the last handled pair, not on the end event's
			// points.
			if (pinchZoomRebound(Geometry.div(Geometry.plus(prevA, prevB), 2))) {
				viewportListener.zoomEnd(true);
				viewportListener.zoomReboundStart();
			}
			else {
				if (mainLayer != null)
					mainLayer.endScreenShot();
				viewportListener.zoomEnd(false);
			}
		}

		@Override
		public void pinchSingleStart(TouchEvent ev) {
			// Cleared so the first one-finger move only records a position and does not jump.
			prevPos = null;
		}

		@Override
		public void pinchSingleMove(TouchEvent ev) {
			float x = ev.getX();
			float y = ev.getY();
			if (prevPos == null) {
				prevPos = new PointF(x,y);
			}
			else {
				// A single finger left on the screen during a pinch pans by its delta since the
				// previous event.
				float tx = scrollTranslate.x + (x - prevPos.x);
				float ty = scrollTranslate.y + (y - prevPos.y);
				setScrollTranslate(tx, ty);
				viewportListener.zoomChanging();
				prevPos.set(x, y);
			}
		}

		@Override
		public void pinchSingleEnd(TouchEvent ev) {
			// Back to two fingers: both ids and positions are read again so the next pinchMove
			// measures from here and not from before the one-finger phase.
			idA		= ev.getPointerId(0);
			idB		= ev.getPointerId(1);
			prevA	= ev.getPointer(idA);
			prevB	= ev.getPointer(idB);
		}

		@Override
		public void pinchCancel(TouchEvent ev) {
			if (mainLayer != null)
				mainLayer.endScreenShot();
			viewportListener.zoomEnd(false);
		}
	};

 	private final AllInOneGesture.TapListener _GESTURE_TAP = new AllInOneGesture.TapListener() {

		@Override
		public void tap(TouchEvent ev) {
			tapListener.tap(ev);
		}
	};

	// 1本指移動、または、2点移動
 	private final AllInOneGesture.DragListener _GESTURE_DRAG_PAN = new AllInOneGesture.DragListener() {

		@Override public void dragStart(TouchEvent ev) {
			tweener.cancel();
			// With pan needing two or more touches, a one-finger drag becomes a plain touch; with
			// one, it goes to whichever pan listener is installed, so a disabled pan swallows it.
			if (numberOfTouchesPanGesture > 1) {
				_GESTURE_DRAG.dragStart(ev);
			}
			else
				gesture.panListener.panStart(ev);
		}

		@Override public void dragMove(TouchEvent ev) {
			if (numberOfTouchesPanGesture > 1)
				_GESTURE_DRAG.dragMove(ev);
			else
				gesture.panListener.panMove(ev);
		}

		@Override public void dragEnd(TouchEvent ev) {
			if (numberOfTouchesPanGesture > 1)
				_GESTURE_DRAG.dragEnd(ev);
			else
				gesture.panListener.panEnd(ev);
		}

		@Override public void dragCancel(TouchEvent ev) {
			if (numberOfTouchesPanGesture > 1)
				_GESTURE_DRAG.dragCancel(ev);
			else
				gesture.panListener.panCancel(ev);
		}
	};

	/**
	 * Forwards hold events to the client long-press listener unchanged.
	 */
	private final AllInOneGesture.HoldListener _GESTURE_HOLD = new AllInOneGesture.HoldListener() {

		@Override public void holdStart(TouchEvent ev) {
			longPressListener.longPressStart(ev);
		}

		@Override public void holdMove(TouchEvent ev) {
			longPressListener.longPressMove(ev);
		}

		@Override public void holdEnd(TouchEvent ev) {
			longPressListener.longPressEnd(ev);
		}

		@Override public void holdCancel(TouchEvent ev) {
			longPressListener.longPressCancel(ev);
		}
	};

	/**
	 * Returns c - (c - o) * r, the translation that keeps view point c over the same stage point
	 * when the zoom scales by r. Example: c=(100,0), o=(0,0), r=2 gives (-100,0); the stage point
	 * once at 100 lands at 200 and is shifted back to 100.
	 */
	private static PointF translatePosition(PointF c, float r, PointF o) {
		return Geometry.minus(c, Geometry.mul(Geometry.minus(c, o), r));
	}

	/**
	 * Queues a tween that clamps the zoom into [minZoomScale, maxZoomScale] around center and
	 * brings the translation back into range; returns true only if a tween was queued, which tells
	 * the caller an end callback will follow.
	 */
	private boolean pinchZoomRebound(PointF center) {
		// ズームを規定範囲内に収める
		Stage stage = getStage();
		if (stage == null)
			return false;
		final Stage _stage = stage;
		float zoom = stage.getZoom();
		float targetZoom = zoom;
		if (zoom < minZoomScale)
			targetZoom = minZoomScale;
		else if (maxZoomScale < zoom)
			targetZoom = maxZoomScale;
		Tweener.Tween t = new Tweener.Tween(200) {
			protected void onEnd(boolean complete) {
				onEndOfPinchZoomRebound(complete);
			}
		};
		// newT is the translation after clamping the zoom about center; loosened checks it against
		// the bounds for the clamped zoomed size.
		final PointF newT = translatePosition(center, targetZoom / zoom, scrollTranslate);
		PointF size = stage.zoomedSize(targetZoom);
		final PointF pos = new PointF();
		// Out of range: translation and zoom tween independently toward their clamped values, so
		// the zoom is set on the stage directly without recentering.
		if (loosened(pos, size, newT)) {
			t.add(new Tweener.Prop(scrollTranslate.x, pos.x, Equations.easeOutQuad) {
				protected void set(float value) {
					setScrollTranslate(value, scrollTranslate.y);
				}
			});
			t.add(new Tweener.Prop(scrollTranslate.y, pos.y, Equations.easeOutQuad) {
				protected void set(float value) {
					setScrollTranslate(scrollTranslate.x, value);
				}
			});
			if (targetZoom != zoom) {
				t.add(new Tweener.Prop(zoom, targetZoom, Equations.easeOutQuad) {
					protected void set(float value) {
						_stage.setZoom(value);
					}
				});
			}
		} else if (targetZoom != zoom) {
			final Target target = new Target(this, stage, center);
			t.add(new Tweener.Prop(zoom, targetZoom, Equations.easeOutQuad) {
				protected void set(float value) {
					target.setZoom(value);
				}
			});
		}
		if (!t.isEmpty()) {
			tweener.add(t);
			return true;
		}
		else
			return false;
	}

	/**
	 * Queues a tween that moves the current translation back into the scrollable range for the
	 * current zoom; returns false when it is already in range.
	 */
	private boolean panScrollRebound() {
		Stage stage = getStage();
		if (stage != null) {
			Tweener.Tween t = new Tweener.Tween(200) {
				protected void onEnd(boolean complete) {
					onEndOfPanScrollRebound(complete);
				}
			};
			PointF o = new PointF();
			if (loosened(o, stage.zoomedSize(stage.getZoom()), scrollTranslate)) {
				t.add(new Tweener.Prop(scrollTranslate.x, o.x, Equations.easeOutQuad) {
					protected void set(float value) {
						setScrollTranslate(value, scrollTranslate.y);
					}
				});
				t.add(new Tweener.Prop(scrollTranslate.y, o.y, Equations.easeOutQuad) {
					protected void set(float value) {
						setScrollTranslate(scrollTranslate.x, value);
					}
				});
			}
			if (!t.isEmpty()) {
				tweener.add(t);
				return true;
			}
		}
		return false;
	}

	private void onEndOfPinchZoomRebound(final boolean complete) {
    	// Posted through the view's handler so the layer cleanup and listener call run on the UI
    	// thread, not where the tween ended.
    	getHandler().post(new Runnable() {
			public void run() {
    			if (mainLayer != null)
    				mainLayer.endScreenShot();
    			if (glimpse != null) {
    				mainLayer.setOverRenderer(null);
    				glimpse = null;
    			}
    			viewportListener.zoomReboundEnd(complete);
			}
    	});
    }

	private void onEndOfPanScrollRebound(final boolean complete) {
    	getHandler().post(new Runnable() {
			public void run() {
    			if (mainLayer != null)
    				mainLayer.endScreenShot();
    			if (glimpse != null) {
    				mainLayer.setOverRenderer(null);
    				glimpse = null;
    			}
    			viewportListener.scrollInertiaEnd(complete);
			}
    	});
    }

    /**
     * Rebound outside a gesture: it opens a screen shot and closes it at once when nothing needs
     * to move; otherwise the tween's end callback closes it.
     */
    public boolean startReboundScroll() {
        if (mainLayer != null) {
            mainLayer.beginScreenShot();
            if (panScrollRebound())
            	return true;
            mainLayer.endScreenShot();
        }
        return false;
    }

    public boolean startReboundZoom(PointF center) {
        if (mainLayer != null) {
            mainLayer.beginScreenShot();
            if (pinchZoomRebound(center))
            	return true;
            mainLayer.endScreenShot();
        }
        return false;
    }

	/**
	 * Clamps translation t for content of size sz into the main layer's size, writing p only when
	 * the result differs and returning whether it did. Per axis, content plus margins narrower
	 * than the view is centered, e.g. view 1000 and content 600 with no margins gives x=200; wider
	 * content is held in [view - (margin.right + width), margin.left], so width 1500 gives [-500,
	 * 0], turning x=50 into 0 and x=-700 into -500.
	 */
	private boolean loosened(PointF p, PointF sz, PointF t) {
		Point vs = mainLayer.getSize();
		int sx = vs.x;
		int sy = vs.y;
		float x = t.x;
		float y = t.y;
		float w = sz.x + margin.left + margin.right;
		float h = sz.y + margin.top  + margin.bottom;

		// 左右へのスクロールワークエリア超え処理
		if (w < sx)
			x = (sx - w) / 2 + margin.left;
		else
		if (margin.left < x)
			x = margin.left;
		else
		if (x < sx - (margin.right + sz.x))
			x = sx - (margin.right + sz.x);

		// 上下へのスクロールワークエリア超え処理
		if (h < sy)
			y = (sy - h) / 2 + margin.top;
		else
		if (margin.top < y)
			y = margin.top;
		else
		if (y < sy - (margin.bottom + sz.y))
			y = sy - (margin.bottom + sz.y);

		if (x != t.x || y != t.y) {
			p.set(x, y);
			return true;
		}
		else
			return false;
	}

	/**
	 * Projects the translation by the release velocity times 200, clamps it against the margins
	 * using the stage's getWidth and getHeight, and animates there; e.g. v.x=0.5 moves x by 100
	 * before clamping. Unlike loosened it does not center small content.
	 */
	private boolean decelerate(PointF v) {
		if (mainLayer != null) {
 			Point vs = mainLayer.getSize();
 			int vpw = vs.x;
 			int vph = vs.y;
			Stage stage = mainLayer.getStage();
			if (stage != null) {
				float w = stage.getWidth();
				float h = stage.getHeight();
				float x = scrollTranslate.x;
				float y = scrollTranslate.y;
				float rate = 200;
				x += v.x * rate;
				y += v.y * rate;
				// 左右へのスクロールワークエリア超え処理
				if (margin.left < x)
					x = margin.left;
				else
				if (x + w < vpw - margin.right)
					x = vpw - margin.right - w;

				// 上下へのスクロールワークエリア超え処理
				if (margin.top < y)
					y = margin.top;
				else
				if (y + h < vph - margin.bottom)
					y = vph - margin.bottom - h;

				return scrollToAnimated(x, y);
			}
		}
		return false;
	}

	/**
	 * Tweens only the axes that differ from the target; when both already match it queues nothing
	 * and returns false, so no end callback fires.
	 */
	private boolean scrollToAnimated(float x,float y) {
        Tweener.Tween t = new Tweener.Tween(200) {
            protected void onEnd(boolean complete) {
                onEndOfScrollAnimation(complete);
            }
        };
        if (scrollTranslate.x != x) {
            t.add(new Tweener.Prop(scrollTranslate.x, x, Equations.easeOutQuad) {
                protected void set(float value) {
                    setScrollTranslate(value, scrollTranslate.y);
                }
            });
        }
        if (scrollTranslate.y != y) {
            t.add(new Tweener.Prop(scrollTranslate.y, y, Equations.easeOutQuad) {
                protected void set(float value) {
                    setScrollTranslate(scrollTranslate.x, value);
                }
            });
        }
        if (!t.isEmpty()) {
            tweener.add(t);
            return true;
        }
        else
    		return false;
    }

	private void onEndOfScrollAnimation(final boolean complete) {
    	getHandler().post(new Runnable() {
			public void run() {
    			if (mainLayer != null)
    				mainLayer.endScreenShot();
    			if (glimpse != null) {
    				mainLayer.setOverRenderer(null);
    				glimpse = null;
    			}
    			viewportListener.scrollInertiaEnd(complete);
			}
    	});
    }

	/**
	 * Closes the screen shot, then lets the mediator finish the turn, passing it a callback that
	 * drops the Glimpse.
	 */
	private void onEndOfTurnAnimation(final Glimpse.Required req) {
    	getHandler().post(new Runnable() {
			public void run() {
    			if (mainLayer != null)
    				mainLayer.endScreenShot();
				turnOver.turnOverEnd(req.next, new Runnable() {
					public void run() {
						clearGlimpse();
					}
				});
			}
    	});
    }

	private void clearGlimpse() {
		if (glimpse != null) {
			mainLayer.setOverRenderer(null);
			glimpse = null;
		}
	}

    public TapListener		getTapListener()		{return tapListener;}
	/**
	 * A null listener is replaced by the Nil instance, so the gesture code calls listeners without
	 * null checks.
	 */
	public void				setTapListener(TapListener l)		{tapListener = l!=null?l:TapListener.Nil;}
	public TouchListener		getTouchListener()		{return touchListener;}
	public void				setTouchListener(TouchListener l)		{touchListener = l!=null?l:TouchListener.Nil;}
	public LongPressListener		getLongPressListener()		{return longPressListener;}
	public void				setLongPressListener(LongPressListener l)		{longPressListener = l!=null?l:LongPressListener.Nil;}
	public ViewportListener	getViewportListener()			{return viewportListener;}
	public void				setViewportListener(ViewportListener l)	{viewportListener = l!=null?l:ViewportListener.Nil;}

	public long				getHoldThreshold()				{return gesture.holdTimeout;}
	/**
	 * The gesture stores the timeout as an int, so the long argument is narrowed.
	 */
	public void				setHoldThreshold(long holdThreshold)	{gesture.holdTimeout = (int)holdThreshold;}

	public float			getDragThreshold()				{return gesture.dragThreshold;}
	public void				setDragThreshold(float dragThreshold){gesture.dragThreshold= dragThreshold;}

	public float			getPanThreshold()				{return gesture.panThreshold;}
	public void				setPanThreshold(float panThreshold)	{gesture.panThreshold = panThreshold;}

	public float			getZoomMinThreshold()			{return gesture.zoomMinThreshold;}
	public void				setZoomMinThreshold(float zoomMinThreshold){gesture.zoomMinThreshold= zoomMinThreshold;}

	public float			getZoomMaxThreshold()			{return gesture.zoomMaxThreshold;}
	public void				setZoomMaxThreshold(float zoomMaxThreshold){gesture.zoomMaxThreshold= zoomMaxThreshold;}

	/**
	 * Always false; setPartialRedraw ignores its argument.
	 */
	public boolean			getPartialRedraw()				{return false;}
	public void				setPartialRedraw(boolean partialRedraw)		{}

	public TurnOverMediator	getTurnOverMediator()				{return turnOver;}
	public void				setTurnOverMediator(TurnOverMediator turnOver)	{ this.turnOver = turnOver;	}

    public boolean 			isEnabledTurnOver() {
		return enabledTurnOver;
	}

    public void 			setEnabledTurnOver(boolean enabledTurnOver) {
		this.enabledTurnOver = enabledTurnOver;
	}

    public boolean 			isPanEnabled() {
		return gesture.panListener != PAN_EMPTY;
	}

    public void 			setPanEnabled(boolean panEnabled) {
		gesture.panListener = panEnabled ? _GESTURE_PAN : PAN_EMPTY;
	}

    public boolean 			isPinchEnabled() {
		return gesture.pinchListener != PINCH_EMPTY;
	}

    public void 			setPinchEnabled(boolean pinchEnabled) {
		gesture.pinchListener = pinchEnabled ? _GESTURE_PINCH : PINCH_EMPTY;
	}

    public boolean isDetail() {
		return IS_DETAIL();
	}

	public void setDetail(boolean x) {
		SET_DETAIL(x);
	}

	/**
	 * Appends under the queue's lock; the callback runs on a later tick in which the main layer's
	 * tick returns true.
	 */
	public void postRepaintCallback(Runnable callback) {
		synchronized (repaintCallback) {
			repaintCallback.add(callback);
		}
	}

    /**
     * Runs on the tick thread. Every queued callback runs in order inside the lock, bracketed by
     * eventStart and eventStop on the overlays; if one throws, clear is skipped so the queue keeps
     * all its entries, and the finally block still stops the overlays.
     */
    void fireRepaintCallback() {
		synchronized (repaintCallback) {//lock
			if (!repaintCallback.isEmpty()) {
				try {
					if (overlay != null)
						overlay.eventStart();
					if (overlay2 != null)
						overlay2.eventStart();
					int n = repaintCallback.size();
					for (int i = 0; i < n; i++) {
						Runnable callback = repaintCallback.get(i);
						callback.run();
					}

					repaintCallback.clear();
				}
				finally {
					if (overlay != null)
						overlay.eventStop();
					if (overlay2 != null)
						overlay2.eventStop();
				}

			}
		}// unlock
    }

    /** 親のScrollTranslate設定 */
    PointF getScrollTranslate() {return scrollTranslate;}
    /**
     * Throws Error on NaN. An unchanged value returns early with no matrix rebuild or redraw; any
     * change drops both cached matrices and invalidates every layer.
     */
    void setScrollTranslate(float x, float y) {
		if (Float.isNaN(x))
			throw new Error("setScrollTranslate::x=NaN");
		if (Float.isNaN(y))
			throw new Error("setScrollTranslate::y=NaN");
		if (!scrollTranslate.equals(x, y)) {
			scrollTranslate.set(x,y);
			clearViewportMatrix();
			setNeedsDisplay();
		}
	}

    private void setNeedsDisplay() {
    	if (mainLayer != null)
    		mainLayer.invalidate();
    	if (overlay != null)
    		overlay.invalidate();
    	if (overlay2 != null)
    		overlay2.invalidate();
    }

	/**
	 * The viewport matrix is a pure translation; the zoom lives in the stage.
	 */
	private void buildViewportMatrix(Matrix m) {
		m.reset();
		m.postTranslate(scrollTranslate.x, scrollTranslate.y);
	}

	/**
	 * Rebuilt lazily after setScrollTranslate clears the flag; the returned Matrix is the shared
	 * cached instance, so callers must not modify it.
	 */
	public Matrix getViewportMatrix() {
		synchronized(this) {
			if (!IS_ENABLED_MATRIX()) {
				buildViewportMatrix(matrix);
				SET_ENABLED_MATRIX(true);
			}
			return matrix;
		}
	}

	public Matrix getViewportInverseMatrix() {
		synchronized(this) {
			if (IS_ENABLED_INVERSE_MATRIX())
				return inverseMatrix;
			else {
				// The inverse is derived from the forward matrix, which that call rebuilds first
				// if needed.
				getViewportMatrix().invert(inverseMatrix);
				SET_ENABLED_INVERSE_MATRIX(true);
				return inverseMatrix;
			}
		}
	}

	private void clearViewportMatrix() {
		synchronized(this) {
			SET_ENABLED_MATRIX(false);
			SET_ENABLED_INVERSE_MATRIX(false);
		}
	}

	public PointF viewportToStage(PointF p) {
		return Geometry.transform(getViewportInverseMatrix(), p);
	}

	public PointF stageToViewport(PointF p) {
		return Geometry.transform(getViewportMatrix(), p);
	}

	public RectF viewportToStage(RectF r) {
		return Geometry.transform(getViewportInverseMatrix(), r);
	}

	public RectF stageToViewport(RectF r) {
		return Geometry.transform(getViewportMatrix(), r);
	}

    RectF stageToViewport(RectF out, RectF in) {
		out.set(in);
		getViewportMatrix().mapRect(out);
		return out;
	}

	/**
	 * Counts Viewport instances created in this process; tname appends the count at the time of
	 * the call to background thread names.
	 */
	private static int vid;
	private static String tname(String s) {
		return s + vid;
	}

    public Viewport(Context context) {
        super(context);
        setup(context);
    }
    public Viewport(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
    public Viewport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private TapListener	tapListener = TapListener.Nil;
    private TouchListener	touchListener = TouchListener.Nil;
    private LongPressListener	longPressListener = LongPressListener.Nil;
    private ViewportListener	viewportListener = ViewportListener.Nil;

    /**
     * Removes and disposes the layers, resets all four listeners to Nil and stops both threads.
     */
    public void dispose() {
		if (mainLayer != null) {
			removeLayer(mainLayer);
			mainLayer.dispose();
			mainLayer = null;
		}
		if (overlay != null) {
			removeLayer(overlay);
			overlay.dispose();
			overlay = null;
		}
		if (overlay2 != null) {
			overlay2.dispose();
			overlay2 = null;
		}

		tapListener = TapListener.Nil;
		touchListener = TouchListener.Nil;
		longPressListener = LongPressListener.Nil;
		viewportListener = ViewportListener.Nil;

		stopThread();
    }
    
    public void stopThread() {
    	// The tick thread exits after its current tick and sleep; the monitor field is cleared
    	// before the notify so the woken loop sees null and ends.
    	if (loop != null) {
    		loop.stop();
    		loop = null;
    	}
    	if (monitorThread != null) {
    		monitorThread = null;
    		monitorNotify();
    	}
    }

	private void setup(Context context) {
		vid++;
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The focus only takes key input; the platform's default focus highlight (API 26 on) would
		// cover the whole page outside touch mode.
		if (26 <= android.os.Build.VERSION.SDK_INT) {
			setDefaultFocusHighlightEnabled(false);
		}
		// All five gesture callbacks go to this class's listeners; setPanEnabled and
		// setPinchEnabled swap the pan and pinch ones later.
		gesture = new AllInOneGesture(this);
 		gesture.tapListener = _GESTURE_TAP;
 		gesture.dragListener = _GESTURE_DRAG_PAN;
 		gesture.holdListener = _GESTURE_HOLD;
 		gesture.panListener = _GESTURE_PAN;
 		gesture.pinchListener = _GESTURE_PINCH;
 	}

	// Handlerがある場合はUIスレッドへポストし、ない場合は直接追加する
	private void addLayer(final Layer layer) {
		// The layer is bound to this viewport at once; only adding its view waits for the UI
		// thread when a handler exists.
		layer.setViewport(this);
		Handler handler = getHandler();
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					View v = layer.getView();
					if (v != null)
						addView(v);
				}
			});
		else {
			View v = layer.getView();
			if (v != null)
				addView(v);
		}
	}

	/**
	 * Same as addLayer, but the view goes in at child index i.
	 */
	private void insertLayer(final int i, final Layer layer) {
		layer.setViewport(this);
		Handler handler = getHandler();
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					View v = layer.getView();
					if (v != null)
						addView(v, i);
				}
			});
		else {
			View v = layer.getView();
			if (v != null)
				addView(v, i);
		}
	}

	private void removeLayer(final Layer layer) {
		// Unbinds at once; the view is looked up with getViewNoCreate, and nothing is removed when
		// the layer has no view.
		layer.setViewport(null);
		Handler handler = getHandler();
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					View v = layer.getViewNoCreate();
					if (v != null)
						removeView(v);
				}
			});
		else {
			View v = layer.getViewNoCreate();
			if (v != null)
				removeView(v);
		}
	}

	public Stage getStage() {
		return mainLayer != null  ?  mainLayer.getStage()  :  null;
	}

	/**
	 * Wraps the stage in a new Layer that replaces the current main layer.
	 */
	public void setStage(Stage stage) {
		setMainLayer(new Layer(stage));
	}

	public PointF getContentOffset() {
		// The content offset is the negated translation, e.g. translation (-100,-50) is offset
		// (100,50).
		return new PointF(-scrollTranslate.x, -scrollTranslate.y);
	}

	public void setContentOffset(PointF contentOffset) {
		setContentOffset(contentOffset.x, contentOffset.y, false);
	}

	// TODO: tween animation
	public void show() {
	}

	public void hide() {
	}

	public void setWidth(float width) {
		// TODO:
	}

	public void setHeight(float height) {
		// TODO:
	}

	public int getNumberOfTouchesPanGesture() {return numberOfTouchesPanGesture;}
	public void setNumberOfTouchesPanGesture(int n) {
		if (numberOfTouchesPanGesture != n) {
			numberOfTouchesPanGesture = n;
			// gesture.sensitive is false only when exactly one touch pans.
			gesture.sensitive = numberOfTouchesPanGesture != 1;
		}
	}

	public boolean isUseHistorycalTouchMovePoints() {return gesture.useHistory;}
	public void setUseHistorycalTouchMovePoints(boolean value)
	{
		gesture.useHistory = value;
	}

	public int getDoubleTapTimeout()				{return gesture.doubleTapTimeout;}
	public void setDoubleTapTimeout(int t)		{ gesture.doubleTapTimeout = t; }

	public void setShowVerticalScrollIndicator(boolean svsi) {
		// TODO: vScrollBar, hScrollBar をいじるだけ.
	}

	public void setShowHorizontalScrollIndicator(boolean shsi) {
		// TODO: vScrollBar, hScrollBar をいじるだけ.
	}

	public float getMinZoomScale() {
		return minZoomScale;
	}

	public void setMinZoomScale(float minZoomScale) {
		this.minZoomScale = minZoomScale;
	}

	public float getMaxZoomScale() {
		return maxZoomScale;
	}

	public void setMaxZoomScale(float maxZoomScale) {
		this.maxZoomScale = maxZoomScale;
	}

	public float getZoomScale() {
		Stage stage = getStage();
		return stage != null? stage.getZoom() : 1;
	}

	/**
	 * Sets the zoom at once, without clamping or recentering; zoomChanged is posted to the
	 * handler.
	 */
	public void setZoomScale(float zoomScale) {
		Stage stage = getStage();
		if (stage != null) {
			stage.setZoom(zoomScale);
    		getHandler().post(new Runnable() {
    			public void run() {
    	    		viewportListener.zoomChanged();
				}
    		});
		}
	}

	public void setContentWidth(float contentWidth) {
		// TODO:
	}

	public void setContentHeight(float contentHeight) {
		// TODO:
	}

	public void setDecelerationRate(float rate) {
		// TODO:
	}

	public void setDirectionalLockEnabled(boolean dle) {
		dirLock.setEnabled(dle);
	}

	public void scrollTo(float x, float y) {
		setContentOffset(x, y, false);
	}

	public void setContentOffset(float x, float y, boolean animated) {
		// Animated scrolling goes through scrollToAnimated without range clamping; the immediate
		// path sets the translation and posts scrollChanged.
		if (animated)
			scrollToAnimated(-x, -y);
		else {
			setScrollTranslate(-x, -y);
    		getHandler().post(new Runnable() {
    			public void run() {
    				viewportListener.scrollChanged();	
				}
    		});
		}
	}

	/**
	 * Negates the translation bounds, so left and top hold one offset limit and right and bottom
	 * the other. Example: view 1000 and width 1500 with no margins gives left 0 and right 500;
	 * centered content gets equal values.
	 */
	public RectF getMinMaxContentOffset() {
		RectF r = new RectF();
		getMinMaxScrollTranslate(r);
		r.left = -r.left;
		r.top = -r.top;
		r.right = -r.right;
		r.bottom = -r.bottom;
		return r;
	}

	/**
	 * Uses the same rules as loosened as a range: r.left and r.top are the largest allowed
	 * translation and r.right and r.bottom the smallest, equal when the content is centered.
	 */
	private void getMinMaxScrollTranslate(RectF r) {
		// contentSizeの矩形範囲を参照するには、
		// scrollTranslateで所定のスクロール範囲を超えないよう制限する
 		Point vs = mainLayer.getSize();
 		int sx = vs.x;
 		int sy = vs.y;
 		Stage stage = getStage();
 		PointF sz = stage.zoomedSize(stage.getZoom());
		float w = sz.x + margin.left + margin.right;
		float h = sz.y + margin.top + margin.bottom;


		// 左右へのスクロールワークエリアの定義
		if (w < sx)
			r.right = r.left = (sx - w)/2 + margin.left;
		else {
			r.left = margin.left;
			r.right = sx - (margin.right + sz.x);
		}

		// 上下へのスクロールワークエリアの定義
		if (h < sy)
			r.bottom = r.top = (sy - h)/2 + margin.top;
		else {
			r.top = margin.top;
			r.bottom = sy - (margin.bottom + sz.y);
		}
	}

	public RectF getScrollableMargin() {
		return margin;
	}

	/**
	 * Keeps the given RectF itself, so later changes to it change the scroll range; the four-float
	 * overload writes into whichever object is held.
	 */
	public void setScrollableMargin(RectF margin) {
		this.margin = margin;
	}

	public void setScrollableMargin(float left, float top, float right, float bottom) {
		margin.set(left,top,right,bottom);
	}

	public Layer getMainLayer() {
		return mainLayer;
	}

	/**
	 * The old main layer is unbound and its view removed, but it is not disposed. With overlays
	 * present the new view goes to index 0, so it is drawn under them; the tick loop starts if it
	 * is not running.
	 */
	public void setMainLayer(Layer layer) {
		if (mainLayer != null)
			removeLayer(mainLayer);
		mainLayer = layer;
		if (mainLayer != null) {
			mainLayer.setOverlay(false);
			mainLayer.setDetail(IS_DETAIL());
			if (overlay == null && overlay2 == null)
				addLayer(mainLayer);
			else
				insertLayer(0, mainLayer);
			startLoop();
		}
	}

	public Layer getOverLayer() {
		// Created lazily with no stage on first request, which also starts the monitor thread.
		if (overlay == null) {
			Layer layer = new Layer(null);
			setOverLayer(layer);
		}
		return overlay;
	}
	
	public void resetOverLayer() {
		// Keeps the overlay layer but detaches its stage.
		if (overlay != null) {
			overlay.setStage(null);
		}
	}

	private void setOverLayer(Layer layer) {
		overlay = layer;
		if (overlay != null) {
			overlay.setOverlay(true);
			overlay.setDetail(IS_DETAIL());
			addLayer(overlay);
			startMonitor();
		}
	}

	public Layer getOverLayer2() {
		return overlay2;
	}

	public void setOverLayer2(Layer layer) {
		// Replacing removes the previous overlay2 view; a non-null layer also starts the monitor
		// thread if none runs.
		if (overlay2 != null)
			removeLayer(overlay2);
		overlay2 = layer;
		if (overlay2 != null) {
			overlay2.setOverlay(true);
			overlay2.setDetail(IS_DETAIL());
			addLayer(overlay2);
			startMonitor();
		}
	}

	/**
	 * Asks the Glimpse whether the pan should turn a page; if so, it tweens only x to
	 * req.translate and returns req so panEnd starts the mediator's turn. It returns null
	 * otherwise, leaving rebound or inertia to run.
	 */
	private Glimpse.Required turnOverPage() {
		if (glimpse != null) {
			final Glimpse.Required req = glimpse.required();
			if (req != null) {
				Tweener.Tween t = new Tweener.Tween(200) {
					protected void onEnd(boolean complete) {
						onEndOfTurnAnimation(req);
					}
				};

				t.add(new Tweener.Prop(scrollTranslate.x, req.translate, Equations.easeOutQuad) {
					protected void set(float value) {
						setScrollTranslate(value, scrollTranslate.y);
					}
				});

				tweener.add(t);
				return req;
			}
		}
		return null;
	}

	/**
	 * Zoom setter for a rebound tween that keeps one view point fixed on the stage.
	 */
	static class Target {
		private Viewport	viewport;
		private Stage		stage;
		private PointF		center;

		Target(Viewport viewport, Stage stage, PointF center) {
			this.viewport = viewport;
			this.stage = stage;
			this.center = center;
		}

		void setZoom(float newScale) {
			// 一旦ズームアップ/ダウンして
			// 再びscrollTranslateの値を設定し直す
			float oldScale = stage.getZoom();
			stage.setZoom(newScale);
			float r = newScale / oldScale;
			PointF oldT = viewport.getScrollTranslate();
			PointF newT = translatePosition(center, r, oldT);
			viewport.setScrollTranslate(newT.x, newT.y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
		// Input is ignored while no tick loop runs, that is before a main layer is set or after
		// stopThread.
		if (loop != null) {
        	try {
 				if (overlay != null) {
    				overlay.eventStart();
    			}
    			if (overlay2 != null) {
    				overlay2.eventStart();
    			}
	            ret = gesture.onTouchEvent(ev);
        	}
        	finally {
 				if (overlay != null) {
    				overlay.eventStop();
    			}
    			if (overlay2 != null) {
    				overlay2.eventStop();
    			}
        	}
		}
		return ret;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		switch (event.getAction()) {
		// A wheel step becomes a three-event pinch around the cursor: two points 32 px either
		// side, then spread by 8 per scroll unit twice, e.g. av=1 gives 32, 40, 48. pinchMove
		// works from the 32 pair to the 40 pair, and pinchEnd only rebounds around that last pair.
		case MotionEvent.ACTION_SCROLL: {
			// ホイール操作を擬似的なピンチとして扱う
			float x = event.getX();
			float y = event.getY();
			float av = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			float dx = 32;
			float ex = dx + av * 8;
			float fx = ex + av * 8;

			_GESTURE_PINCH.pinchStart(new TouchEvent.OnTwoPoints(new PointF(x-dx,y), new PointF(x+dx,y)));
			_GESTURE_PINCH.pinchMove (new TouchEvent.OnTwoPoints(new PointF(x-ex,y), new PointF(x+ex,y)));
			_GESTURE_PINCH.pinchEnd  (new TouchEvent.OnTwoPoints(new PointF(x-fx,y), new PointF(x+fx,y)));

			return true;
		}
		}
		
		return super.onGenericMotionEvent(event);
	}

	/**
	 * 実質的に何もしない.
	 */
	@Deprecated
	public void setZOrderMediaOverlay(boolean z) {
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Every child gets the same rectangle, so the layers stack on top of one another.
    	final int n = getChildCount();
    	for (int i = 0; i < n; ++i) {
    		View child = getChildAt(i);
    		child.layout(l, t, r, b);
    	}
    }
 
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewportListener.sizeChanged(w, h);
	}

    private void startMonitor() {
		// Starts at most one monitor thread; stopThread clears the field so a later overlay can
		// start a new one.
		if (monitorThread == null) {
			MonitorJob job = new MonitorJob(this);
			monitorThread = new Thread(job, tname("monitorThread"));
			monitorThread.start();
		}
    }

    static class MonitorJob implements Runnable {
    	private Viewport viewport;

    	MonitorJob(Viewport viewport) {
			this.viewport = viewport;
		}

		public void run() {
			viewport.monitorLoop();
			// Drops the viewport reference once the loop ends.
			viewport = null;
		}
    }

	/**
	 * Runs until stopThread clears monitorThread; each pass refreshes the overlays, then waits up
	 * to TIMEOUT or until monitorNotify wakes it.
	 */
	private void monitorLoop() {
		while (monitorThread != null) {
			{
 				updateFromMonitor();
				synchronized(monitor) {
					try {
						monitor.wait(TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void updateFromMonitor() {
		if (overlay != null)
			overlay.updateFromMonitor();
		if (overlay2 != null)
			overlay2.updateFromMonitor();
	}

	private Object monitor = new Object();

	void monitorNotify() {
		synchronized(monitor) {
			monitor.notify();
		}
	}

	/**
	 * Calls tick every TIMEOUT until stop clears the loop flag; stop does not interrupt, so the
	 * thread ends after its current tick and sleep.
	 */
	static class TickRunnable implements Runnable {
		Viewport viewport;
    	boolean loop = true;

    	TickRunnable(Viewport vp) {
    		viewport = vp;
    	}

    	public void run() {
    		while (loop) {
    			viewport.tick();
	        	try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    		viewport = null;
		}

    	public void stop() {
			loop = false;
		}
    }

    private void startLoop() {
		if (loop == null) {
			TickRunnable job = new TickRunnable(this);
			Thread thread = new Thread(job, tname("ViewportLoop"));
			thread.start();
			loop = job;
		}
    }

    private void tick() {
	    // Runs on the loop thread: repaint callbacks fire only when the main layer's tick returns
	    // true, while the tweener steps on every pass.
	    if (mainLayer != null)
	    	if (mainLayer.tick())
	    		fireRepaintCallback();
		tweener.step();
    }

	public long getMinPaintInterval() {
		return LayerViewTextureView.MIN_PAINT_INTERVAL;
	}

	public void setMinPaintInterval(long v) {
		// Writes a static field, so the value applies to every LayerViewTextureView, not just this
		// viewport.
		LayerViewTextureView.MIN_PAINT_INTERVAL = v;
	}

	public void entanglement() {
	}

}
