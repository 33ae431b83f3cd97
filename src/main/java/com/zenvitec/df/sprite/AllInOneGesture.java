/*
 * Turns an Android MotionEvent stream into single-finger tap, drag and hold gestures and
 * two-finger pan and pinch gestures, reported to the listener fields. onTouchEvent maps each
 * masked action to a method of the current State and replaces the state with whatever that method
 * returns. The states share the thresholds, the dragCanceled flag and two timers posted on the
 * owner View's Handler. Every first finger down starts a drag at once; if the touch turns into a
 * hold, pan or pinch, the drag is withdrawn with a dragCancel. The listener fields are used
 * without null checks, so each listener a gesture can reach must be set before events arrive.
 */
package com.zenvitec.df.sprite;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class AllInOneGesture {
	
	//
	// LISTENER TYPES
	//
	
	interface DragListener {
		/**
		 * Fires on every first down, before the gesture is known; it is later closed by dragEnd,
		 * or by dragCancel when the touch becomes a hold, pan or pinch.
		 */
		void dragStart(TouchEvent event);
		void dragMove(TouchEvent event);
		void dragEnd(TouchEvent event);
		void dragCancel(TouchEvent event);
	}
	
	interface HoldListener {
		void holdStart(TouchEvent event);
		void holdMove(TouchEvent event);
		void holdEnd(TouchEvent event);
		void holdCancel(TouchEvent event);
	}
	
	interface PinchListener {
		void pinchStart(TouchEvent event);
		void pinchMove(TouchEvent event);
		void pinchEnd(TouchEvent event);
		void pinchCancel(TouchEvent event);
		
		/**
		 * The pinchSingle calls cover a pinch where one finger lifts and the other keeps moving;
		 * pinchSingleEnd fires when a second finger comes back.
		 */
		void pinchSingleStart(TouchEvent event);
		void pinchSingleMove(TouchEvent event);
		void pinchSingleEnd(TouchEvent event);
	}
	
	interface PanListener {
		void panStart(TouchEvent event);
		void panMove(TouchEvent event);
		void panEnd(TouchEvent event);
		void panCancel(TouchEvent event);
	}
	
	interface TapListener {
		void tap(TouchEvent event);
	}
	
	
	//
	
	private static String TAG = "AllInOneGesture";

	// タッチがHoldと判断されるまでの遅延時間
	int holdTimeout = 1000;
	
	// タッチがDragに入ったと判断される移動量のしきい値(pixel)
	float dragThreshold = 25;

	// ダブルタッチのDrag/Zoomが成立する最小移動量のしきい値(pixel)
	float panThreshold = 100;
	
	// ダブルタッチのZoomだと判断される距離の比率のしきい値(この範囲外ならZoom)
	float zoomMinThreshold = 0.99f;
	/**
	 * Example: a starting finger span of 200 px that becomes 203 px gives 1.015, which is above
	 * 1.01 and counts as zoom; 201 px gives 1.005 and does not.
	 */
	float zoomMaxThreshold = 1.01f;
	
	// Dragと判断される前の移動もdragMoveで通知するか否か
	boolean sensitive = true;
	
	// 履歴のタッチ情報もdragMoveで通知するか否かのフラグ
	boolean useHistory = true;
	
	// ダブルタッチのタイムアウトのデフォルト値
	int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	
	// ダブルタッチ判定のフラグ
	// タップ後 doubleTapTimeout経過するまでの間は true に設定され、
	// doubleTapTimeout経過した後は false に設定される
	boolean doubleTapped = false;
	
	
	/**
	 * Runs on the Handler's thread when the hold timer fires, and feeds the timeout into the
	 * current state like a touch event.
	 */
	private void fireHoldTimeout() {
		state = state.timeout();
	}
	private HoldTimeoutJob holdTimeoutJob;
	/**
	 * With no owner, or an owner that has no Handler (for example a detached view), no timer is
	 * posted, so a hold can never be recognised.
	 */
	private void startHoldTimeout() {
		if (owner == null) return;
		Handler handler = owner.getHandler();
		if (handler == null) return;
		// A job that was already posted cannot be removed from the Handler here; cancelling it
		// only makes its run() do nothing.
		cancelHoldTimeout();
		holdTimeoutJob = new HoldTimeoutJob(this);
		handler.postDelayed(holdTimeoutJob, holdTimeout);
	}
	private void cancelHoldTimeout() {
		if (holdTimeoutJob != null) {
			holdTimeoutJob.cancel();
			holdTimeoutJob = null;
		}
	}
	static class HoldTimeoutJob implements Runnable {
		private AllInOneGesture gesture;
		HoldTimeoutJob(AllInOneGesture gesture) {
			this.gesture = gesture;
		}
		public void run() {
			if (gesture != null) {
				gesture.fireHoldTimeout();
				// Clears holdTimeoutJob so that a later cancelHoldTimeout does not act on a job
				// that has already run.
				gesture.cancelHoldTimeout();
				gesture = null;
			}
		}
		/**
		 * Drops the back reference, so a job still queued on the Handler has no effect when it
		 * runs.
		 */
		void cancel() {
			gesture = null;
		}
	}
	
	
	private void fireDoubleTapTimeout() {
	    doubleTapped = false;
	}
	private DoubleTapTimeoutJob doubleTapTimeoutJob;
	private void startDoubleTapTimeout() {
	    if (owner == null) return;
	    Handler handler = owner.getHandler();
	    if (handler == null) return;
	    // Set only when the timer can actually be posted, so the flag cannot be left true with
	    // nothing to clear it.
	    doubleTapped = true;
	    cancelDoubleTapTimeout();
	    doubleTapTimeoutJob = new DoubleTapTimeoutJob(this);
	    handler.postDelayed(doubleTapTimeoutJob, doubleTapTimeout);
	}
	private void cancelDoubleTapTimeout() {
	    if (doubleTapTimeoutJob != null) {
	        doubleTapTimeoutJob.cancel();
	        doubleTapTimeoutJob = null;
	    }
	}
	static class DoubleTapTimeoutJob implements Runnable {
		private AllInOneGesture gesture;
		DoubleTapTimeoutJob(AllInOneGesture gesture) {
			this.gesture = gesture;
		}
		public void run() {
			if (gesture != null) {
				gesture.fireDoubleTapTimeout();
				gesture.cancelDoubleTapTimeout();
				gesture = null;
			}
		}
		void cancel() {
			gesture = null;
		}
	}
	
	
	/**
	 * Source of the Handler for both timers; dispose() clears it, after which no new timers start.
	 */
	private View owner;
	
	AllInOneGesture(View owner) {
		this.owner = owner;
	}
	
	public void dispose() {
		owner = null;
	}
	
	//
	
	static class State {
		/**
		 * Each default returns this, so an event that a state does not override leaves the state
		 * as it is.
		 */
		State setup       (MotionEvent ev) { return this; }
		State down        (MotionEvent ev) { return this; }
		State plus        (MotionEvent ev) { return this; }
		State minus       (MotionEvent ev) { return this; }
		State up          (MotionEvent ev) { return this; }
		State move        (MotionEvent ev) { return this; }
		State cancel      (MotionEvent ev) { return this; }
		//
		State timeout() { return this; }
	}
	
	//
	
	private final State idle = new State() {
		@Override
		State down(MotionEvent ev) {
			// Reset for each new touch, so dragCancel reports at most one cancel per touch
			// sequence.
			dragCanceled = false;
			dragListener.dragStart(TouchEvent.WithID.init(ev.getPointerId(0)).update(ev));
			startHoldTimeout();
			// Hands the same event to singleTap so it records the start point and trip distance.
			return singleTap.down(ev);
		}
	};
	
	private final State singleTap = new State() {
		// trip is the total path length, not the net distance: moving 10 px right and then 10 px
		// back gives 20, which is not yet the 25 px drag threshold.
		private float trip;
		private float prevX;
		private float prevY;
		@Override
		State down(MotionEvent ev) {
			prevX = ev.getX();
			prevY = ev.getY();
			trip = 0;
			return this;
		}
		@Override
		State plus(MotionEvent ev) {
			cancelHoldTimeout();
			// A second finger before the drag threshold leads to two-finger detection; the drag is
			// cancelled only once that becomes a pan or a pinch.
			return doubleTap.plus(ev);
		}
		@Override
		State move(MotionEvent ev) {
			float dx = ev.getX() - prevX;
			float dy = ev.getY() - prevY;
			prevX = ev.getX();
			prevY = ev.getY();
			float d = (float)Math.sqrt(dx * dx + dy * dy);
			trip += d;
			if (trip >= dragThreshold) {
				cancelHoldTimeout();
				// The event that crosses the threshold is passed on, so singleDrag reports it as
				// well.
				return singleDrag.move(ev);
			} else {
				// Below the threshold, moves are still reported as dragMove when sensitive is set.
				if (sensitive) {
					dragListener.dragMove(TouchEvent.WithID.update(ev));
				}
			}
			return this;
		}
		@Override
		State minus(MotionEvent ev) {
			// Moves the baseline to this event so the next move measures from here and not from
			// the older position.
			prevX = ev.getX();
			prevY = ev.getY();
			return this;
		}
		@Override
		State up(MotionEvent ev) {
			cancelHoldTimeout();
			TouchEvent.OnMotion evt = TouchEvent.MOTION.init(ev);
			// The flag is read before startDoubleTapTimeout sets it again, so it reports whether
			// the previous tap ended less than doubleTapTimeout ago.
			evt.doubleTapped = doubleTapped;
			dragListener.dragEnd(evt);
			tapListener.tap(evt);
			startDoubleTapTimeout();
			return idle;
		}
		@Override
		State cancel(MotionEvent ev) {
			cancelHoldTimeout();
			dragCancel(TouchEvent.MOTION.init(ev));
			return idle;
		}
		@Override
		State timeout() {
			// The timer event has no coordinates, so the last recorded position is used.
			TouchEvent evt = new TouchEvent.OnPoint(prevX, prevY);
			dragCancel(evt);
			holdListener.holdStart(evt);
			return singleHold;
		}
	};
	
	private final State singleHold = new State() {
		@Override
		State move(MotionEvent ev) {
			holdListener.holdMove(TouchEvent.MOTION.init(ev));
			return this;
		}
		@Override
		State up(MotionEvent ev) {
			holdListener.holdEnd(TouchEvent.MOTION.init(ev));
			return idle;
		}
		@Override
		State cancel(MotionEvent ev) {
			TouchEvent evt = TouchEvent.MOTION.init(ev);
			dragCancel(evt);
			holdListener.holdCancel(evt);
			return idle;
		}
	};
	
	private final State singleDrag = new State() {
		@Override
		State move(MotionEvent ev) {
			// Samples batched into this event are reported oldest first, before the current
			// position.
			if (useHistory) {
				for (int h = 0, hsize = ev.getHistorySize(); h < hsize; h++) {
					dragListener.dragMove(TouchEvent.WithHistory.update(ev, h));
				}
			}
			dragListener.dragMove(TouchEvent.WithID.update(ev));
			return this;
		}
		@Override
		State plus(MotionEvent ev) {
			dragListener.dragCancel(TouchEvent.WithID.update(ev));
			return doubleTap.plus(ev);
		}
		@Override
		State up(MotionEvent ev) {
			dragListener.dragEnd(TouchEvent.WithID.update(ev));
			return idle;
		}
		@Override
		State cancel(MotionEvent ev) {
			dragCancel(TouchEvent.WithID.update(ev));
			return idle;
		}
	};
	
	//
	
	private final State doubleTap = new State() {
		private float x0;
		private float y0;
		private float d0;
		// Records the first pointer's position and the span between pointers 0 and 1, as baselines
		// for move.
		@Override
		State plus(MotionEvent ev) {
			x0 = ev.getX();
			y0 = ev.getY();
			float x = ev.getX(1) - ev.getX(0);
			float y = ev.getY(1) - ev.getY(0);
			d0 = (float)Math.sqrt(x * x + y * y);
			return this;
		}
		@Override
		State move(MotionEvent ev) {
			float x = ev.getX() - x0;
			float y = ev.getY() - y0;
			float d = (float)Math.sqrt(x * x + y * y);
			// Movement is checked before span, so a finger that travels at least dragThreshold
			// makes a pan even if the span also changed.
			if (d >= dragThreshold) {
				TouchEvent.OnMotion evt = TouchEvent.MOTION.init(ev);
				dragCancel(evt);
				panListener.panStart(evt);
				return doublePan.setup(ev);
			} else {
				x = ev.getX(1) - ev.getX(0);
				y = ev.getY(1) - ev.getY(0);
				float d1 = (float)Math.sqrt(x * x + y * y);
				// Ratio of the current span to the starting span; 1 means the fingers kept their
				// distance.
				float scale = d1 / d0;
				if (scale < zoomMinThreshold || zoomMaxThreshold < scale) {
					TouchEvent.OnMotion evt = TouchEvent.MOTION.init(ev);
					dragCancel(evt);
					pinchListener.pinchStart(evt);
					return doublePinch.setup(ev);
				}
			}
			return this;
		}
		@Override
		State minus(MotionEvent ev) {
			// Lifting one finger before a pan or pinch is recognised goes back to single-tap
			// handling, so a later up still fires dragEnd and tap.
			return singleTap.minus(ev);
		}
		@Override
		State up(MotionEvent ev) {
			return singleTap.up(ev);
		}
		@Override
		State cancel(MotionEvent ev) {
			return singleTap.cancel(ev);
		}
	};
	
	//
	
	private final State doublePan = new State() {
		private float x0;
		private float y0;
		private float d0;
		// Moves the baseline to the point where the pan was recognised, so panThreshold is
		// measured from there.
		@Override
		State setup(MotionEvent ev) {
			x0 = ev.getX();
			y0 = ev.getY();
			float x = ev.getX(1) - ev.getX(0);
			float y = ev.getY(1) - ev.getY(0);
			d0 = (float)Math.sqrt(x * x + y * y);
			return this;
		}
		@Override
		State move(MotionEvent ev) {
			float x = ev.getX() - x0;
			float y = ev.getY() - y0;
			float d = (float)Math.sqrt(x * x + y * y);
			// Once the first finger is 100 px from the pan start, the gesture is fixed as a pan
			// and span changes no longer matter; before that, leaving the zoom band turns it into
			// a pinch.
			if (d >= panThreshold) {
				return doublePanCarved.move(ev);
			} else {
				x = ev.getX(1) - ev.getX(0);
				y = ev.getY(1) - ev.getY(0);
				float d1 = (float)Math.sqrt(x * x + y * y);
				float scale = d1 / d0;
				TouchEvent.OnMotion evt = TouchEvent.MOTION.init(ev);
				if (scale < zoomMinThreshold || zoomMaxThreshold < scale) {
					panListener.panCancel(evt);
					pinchListener.pinchStart(evt);
					return doublePinch.setup(ev);
				} else {
					panListener.panMove(evt);
				}
			}
			return this;
		}
		@Override
		State minus(MotionEvent ev) {
			// No pan event is sent here; the remaining finger keeps the pan going through
			// singlePan.
			return singlePan;
		}
		@Override
		State up(MotionEvent ev) {
			return singlePan.up(ev);
		}
		@Override
		State cancel(MotionEvent ev) {
			panListener.panCancel(TouchEvent.MOTION.init(ev));
			return idle;
		}
	};
	
	/**
	 * A pan that can no longer become a pinch: every move is a panMove.
	 */
	private final State doublePanCarved = new State() {
		@Override
		State move(MotionEvent ev) {
			panListener.panMove(TouchEvent.MOTION.init(ev));
			return this;
		}
		@Override
		State minus(MotionEvent ev) {
			return singlePan;
		}
		@Override
		State up(MotionEvent ev) {
			return singlePan.up(ev);
		}
		@Override
		State cancel(MotionEvent ev) {
			return singlePan.cancel(ev);
		}
	};
	
	private final State singlePan = new State() {
		@Override
		State plus(MotionEvent ev) {
			// A finger coming back resumes the fixed pan with no new baseline.
			return doublePanCarved;
		}
		@Override
		State move(MotionEvent ev) {
			panListener.panMove(TouchEvent.MOTION.init(ev));
			return this;
		}
		@Override
		State up(MotionEvent ev) {
			panListener.panEnd(TouchEvent.MOTION.init(ev));
			return idle;
		}
		@Override
		State cancel(MotionEvent ev) {
			panListener.panCancel(TouchEvent.MOTION.init(ev));
			return idle;
		}
	};
	
	//
	
	private final State doublePinch = new State() {
		@Override
		State setup(MotionEvent ev) {
			return this;
		}
		@Override
		State move(MotionEvent ev) {
			pinchListener.pinchMove(TouchEvent.MOTION.init(ev));
			return this;
		}
		@Override
		State minus(MotionEvent ev) {
			// The pinch continues with one finger; singlePinch reports its moves.
			pinchListener.pinchSingleStart(TouchEvent.MOTION.init(ev));
			return singlePinch;
		}
		@Override
		State up(MotionEvent ev) {
			return singlePinch.up(ev);
		}
		@Override
		State cancel(MotionEvent ev) {
			return singlePinch.cancel(ev);
		}
	};
	
	private final State singlePinch = new State() {
		@Override
		State plus(MotionEvent ev) {
			// Two fingers again: the one-finger phase ends and full pinch moves resume.
			pinchListener.pinchSingleEnd(TouchEvent.MOTION.init(ev));
			return doublePinch;
		}
		@Override
		State move(MotionEvent ev) {
			pinchListener.pinchSingleMove(TouchEvent.MOTION.init(ev));
			return this;
		}
		@Override
		State up(MotionEvent ev) {
			pinchListener.pinchEnd(TouchEvent.MOTION.init(ev));
			return idle;
		}
		@Override
		State cancel(MotionEvent ev) {
			pinchListener.pinchCancel(TouchEvent.MOTION.init(ev));
			return idle;
		}
	};
	
	//
	
	void dragCancel(TouchEvent ev) {
		// Guards against a second dragCancel, since hold, pan and pinch transitions can each try
		// to cancel the drag.
		if (!dragCanceled) {
			dragCanceled = true;
			dragListener.dragCancel(ev);
		}
	} private boolean dragCanceled = false;
	
	//------------

	DragListener dragListener;
	HoldListener holdListener;
	PinchListener pinchListener;
	PanListener panListener;
	TapListener tapListener;
	/**
	 * Every touch sequence starts and ends in idle; each handler result is stored here.
	 */
	private State state = idle;
	
	/**
	 * Always returns true, so the view keeps receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			state = state.down(ev);
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The count includes the pointer going down, so only the change from one finger to two
			// is handled; a third finger is logged and ignored.
			if (ev.getPointerCount() == 2) {
				state = state.plus(ev);
			} else {
				Log.w(TAG, "ev=" + ev + " count=" + ev.getPointerCount());
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// The count still includes the lifting pointer, so only the change from two fingers to
			// one is handled.
			if (ev.getPointerCount() == 2) {
				state = state.minus(ev);
			} else {
				Log.w(TAG, "ev=" + ev + " count=" + ev.getPointerCount());
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			state = state.move(ev);
			break;
		}
		case MotionEvent.ACTION_UP: {
			state = state.up(ev);
			break;
		}
		case MotionEvent.ACTION_CANCEL: {	// Parentがインターセプトした場合に呼ばれる
			state = state.cancel(ev);
			break;
		}
		default: {
			Log.w(TAG, "UNKNOWN ev=" + ev);	// OUTSIDEの場合もここにくる
			break;
		}
		}
		return true;
	}

}
