/*
 * A common view of touch input given to listeners, with five implementations: a fixed single
 * point, the midpoint of two points, a wrapper around a whole MotionEvent, a tracker for one
 * pointer ID across MotionEvents, and one historical sample of the first pointer. Three shared
 * static instances (MOTION, WithID, WithHistory) are reinitialised through init and update instead
 * of being allocated per event, so a reference kept past the next update sees the new data. The
 * classes that extend PointF return the event itself from getPoint.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * タッチイベント。MotionEventや固定座標から生成される各形態を提供する。
 */

public interface TouchEvent {
	// 使い回し用のインスタンス
	public static final OnMotion MOTION = new OnMotion();
	/**
	 * init(id) must be called before update, because update looks up the pointer by the stored ID,
	 * which otherwise stays 0.
	 */
	public static final TouchEventWithID WithID = new TouchEventWithID();
	public static final TouchEventWithHistory WithHistory = new TouchEventWithHistory();

	/** 座標値 */
	public float getX();
	
	/** 座標値 */
	public float getY();
	
	/** イベント時刻 */
	public long getEventTime();
	
	/** ポインターの数 */
	public int getPointerCount();

	/** ポインターのID */
	public int getPointerId(int index);

	/** mainの座標を返す。 */
	public PointF getPoint();
	
	/** ポインターIDに対応する座標を返す。 */
	public PointF getPointer(int id);

	/** ポインターIDからインデックスの取得 */
	public int indexOf(int pointerId);
	
	
	/** 履歴はあるか？ */
	public boolean isHistorical();	
		
	/** ダブルタップになったかどうかを返す */
	public boolean doubleTapped();

	/**
	 * A single fixed point with no MotionEvent behind it: time -1, one pointer, and ID 0 and index
	 * 0 for any argument.
	 */
	class OnPoint extends PointF implements TouchEvent {
		OnPoint(float x, float y) {
			this.x = x; this.y = y;
		}
		
		/** 座標値 */
		@Override
		public float getX() {
			return x;
		}
		
		/** 座標値 */
		@Override
		public float getY() {
			return y;
		}
		
		/** イベント時刻 */
		@Override
		public long getEventTime() {
			return -1L;
		}
		
		/** ポインターの数 */
		@Override
		public int getPointerCount() {
			return 1;
		}

		/** ポインターのID */
		@Override
		public int getPointerId(int index) {
			return 0;
		}

		/** ポインターIDからインデックスの取得 */
		@Override
		public int indexOf(int pointerId) {
			return 0;
		}
		
		/** mainの座標を返す。 */
		@Override
		public PointF getPoint() {
			// Returns the event object itself, so changing the returned point moves the event.
			return this;
		}
		
		/** ポインターIDに対応する座標を返す。 */
		@Override
		public PointF getPointer(int id) {
			return getPoint();
		}

		/** 履歴はあるか？ */
		@Override
		public boolean isHistorical() {
			return false;
		}

		@Override
		public boolean doubleTapped() {
			return false;
		}
		
		@Override
		public String toString() {
			return "{TouchEvent(timeout)" + " point=" + Geometry.toString(getPoint()) + "}";
		}
	}
	
	// 2点の中点を代表点とするイベント
	class OnTwoPoints implements TouchEvent {
		private PointF p1;
		private PointF p2;
		OnTwoPoints(PointF p1, PointF p2) {
			this.p1 = p1;
			this.p2 = p2;
		}
		
		/** 座標値 */
		@Override
		public float getX() {
			// The midpoint of the two points; e.g. p1 (0,0) and p2 (10,4) give (5,2).
			return (p1.x + p2.x)/2;
		}
		
		/** 座標値 */
		@Override
		public float getY() {
			return (p1.y + p2.y)/2;
		}
		
		/** イベント時刻 */
		@Override
		public long getEventTime() {
			return -1L;
		}

		/** ポインターの数 */
		@Override
		public int getPointerCount() {
			return 2;
		}

		/** ポインターのID */
		@Override
		public int getPointerId(int index) {
			// Index and ID are the same here: 0 selects p1 and 1 selects p2.
			return index;
		}

		/** ポインターIDからインデックスの取得 */
		@Override
		public int indexOf(int pointerId) {
			return pointerId;
		}
		
		/** mainの座標を返す。 */
		@Override
		public PointF getPoint() {
			// Allocates a new point on each call, unlike the PointF-based events.
			return new PointF(getX(), getY());
		}
		
		/** ポインターIDに対応する座標を返す。 */
		@Override
		public PointF getPointer(int id) {
			// Any ID other than 0 gives p2.
			return (id == 0) ? p1 : p2;
		}
		
		/** 履歴はあるか？ */
		@Override
		public boolean isHistorical() {
			return false;
		}

		@Override
		public boolean doubleTapped() {
			return false;
		}

		@Override
		public String toString() {
			return "{TouchEvent(wheel)" + " p1=" + Geometry.toString(p1) + ",p2=" + Geometry.toString(p2) + "}";
		}

	}
	
	// MotionEventを保持するイベント
	class OnMotion extends PointF implements TouchEvent {
		private MotionEvent motion;
		/**
		 * Visible to the package and set outside this class; init does not reset it, so a value
		 * set on the shared instance stays until it is changed.
		 */
		boolean doubleTapped;

		/**
		 * Must be called before any query other than getX and getY, since the others read the
		 * stored MotionEvent directly.
		 */
		TouchEvent.OnMotion init(MotionEvent motion) {
			this.motion = motion;
			this.x = motion.getX();
			this.y = motion.getY();     // x, y以外はこの中から取り出す
			return this;
		}
		
		/** 座標値 */
		@Override
		public float getX() {return x;		}
		
		/** 座標値 */
		@Override
		public float getY() {return y;		}
		
		/** mainの座標を返す。 */
		@Override
		public PointF getPoint() {return this;}

		/** イベント時刻 */
		@Override
		public long getEventTime() {return motion.getEventTime();}
		
		/** ポインターの数 */
		@Override
		public int getPointerCount() {return motion.getPointerCount();}

		/** ポインターのID */
		@Override
		public int getPointerId(int index) {return motion.getPointerId(index);}

		/** ポインターIDからインデックスの取得 */
		@Override
		public int indexOf(int pointerId) {return motion.findPointerIndex(pointerId);}

		/** ポインターIDに対応する座標を返す。 */
		@Override
		public PointF getPointer(int pointerId) {
			int index = motion.findPointerIndex(pointerId);
			// Null when the ID is not among this event's pointers.
			return index >= 0 ? new PointF(motion.getX(index), motion.getY(index)) : null;
		}

		/** 履歴はあるか？ */
		@Override
		public boolean isHistorical() {
			return false;
		}

		/** ダブルタップになったかどうかを返す */
		@Override
		public boolean doubleTapped() {
			return doubleTapped;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("{TouchEvent ");
			// Lists every pointer of the event by ID, using each pointer's current coordinates.
			for (int n = motion.getPointerCount(), i = 0; i < n; i++) {
				int id = getPointerId(i);
				PointF p = getPointer(id);
				buf.append(" p" + id + "=" + Geometry.toString(p));
			}
			buf.append("}");
			return buf.toString();
		}
		
	}	

	// 指定したポインターIDの座標を追うイベント
	class TouchEventWithID extends PointF implements TouchEvent {


		/** タッチイベント */
		private MotionEvent motion;
		private int id;
		
		/**
		 * Only the ID changes here; the coordinates keep their previous values until update finds
		 * the pointer.
		 */
		TouchEvent.TouchEventWithID init(int id) {
			this.id = id;
			return this;
		}
		
		TouchEvent.TouchEventWithID update(MotionEvent motion) {
			this.motion = motion;
			// If the tracked pointer is absent, x and y keep their last known values while motion
			// is replaced, so the point can lag behind the event.
			int index = motion.findPointerIndex(id);			
			if (index >= 0) {				
				this.x = motion.getX(index);
				this.y = motion.getY(index);				
			}
			return this;
		}
		
		/** 座標値 */
		@Override
		public float getX() {return x;	}
		
		/** 座標値 */
		@Override
		public float getY() {return y;		}
		
		/** イベント時刻 */
		@Override
		public long getEventTime() {return motion.getEventTime();}
		
		/** ポインターの数 */
		@Override
		public int getPointerCount() {return motion.getPointerCount();}

		/** ポインターのID */
		@Override
		public int getPointerId(int index) {return motion.getPointerId(index);}

		
		/** ポインターIDからインデックスの取得 */
		@Override
		public int indexOf(int pointerId) {return motion.findPointerIndex(pointerId);}
		
		/** mainの座標を返す。 */
		@Override
		public PointF getPoint() {return this;}
		
		/** ポインターIDに対応する座標を返す。 */
		@Override
		public PointF getPointer(int pointerId) {
			int index = motion.findPointerIndex(pointerId);
			return index >= 0 ? new PointF(motion.getX(index), motion.getY(index)) : null;
		}
		
		/** 履歴はあるか？ */
		@Override
		public boolean isHistorical() {return false;}
			
		/** ダブルタップになったかどうかを返す */
		@Override
		public boolean doubleTapped() {return false;}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("{TouchEvent(" + id + ") ");
			for (int n = motion.getPointerCount(), i = 0; i < n; i++) {
				int pointerId = getPointerId(i);
				PointF p = getPointer(pointerId);
				buf.append(" p" + pointerId + "=" + Geometry.toString(p));
			}
			buf.append("}");
			return buf.toString();
		}

	}
	
	// MotionEventの履歴の1点を表すイベント
	class TouchEventWithHistory extends PointF implements TouchEvent {

		/** タッチイベント */
		private MotionEvent motion;
		private int id;
		private int history;			

		/**
		 * history selects one batched sample; the ID and coordinates always come from pointer
		 * index 0, and history must lie within the event's history size.
		 */
		TouchEvent.TouchEventWithHistory update(MotionEvent motion, int history) {
			this.motion= motion;
			this.history= history;
			
			this.id = motion.getPointerId(0);
			this.x = motion.getHistoricalX(0, history);
			this.y = motion.getHistoricalY(0, history);			
			return this;
		}
		
		/** 座標値 */
		@Override
		public float getX() {return x;}
		
		/** 座標値 */
		@Override
		public float getY() {return y;}

		/** 履歴のイベント時刻 */
		@Override
		public long getEventTime() {return motion.getHistoricalEventTime(history);}
		
		/** ポインターの数 */
		@Override
		public int getPointerCount() {return motion.getPointerCount();}

		/** ポインターのID */
		@Override
		public int getPointerId(int index) {return motion.getPointerId(index);}

		/** ポインターIDからインデックスの取得 */
		@Override
		public int indexOf(int pointerId) {return motion.findPointerIndex(pointerId);}
		
		/** mainの座標を返す。 */
		@Override
		public PointF getPoint() {return this;}
		
		/** ポインターIDに対応する座標を返す。 */
		@Override
		public PointF getPointer(int pointerId) {
			// Unlike getX and getY, this gives the pointer's current coordinates, not the
			// historical sample.
			int index = motion.findPointerIndex(pointerId);
			return index >= 0 ? new PointF(motion.getX(index), motion.getY(index)) : null;
		}
		
		/** 履歴はあるか？ */
		@Override
		public boolean isHistorical() {return true;}
		
		/** ダブルタップになったかどうかを返す */
		@Override
		public boolean doubleTapped() {return false;}
		
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("{TouchEvent(" + id + ") ");
			for (int n = motion.getPointerCount(), i = 0; i < n; i++) {
				int pointerId = getPointerId(i);
				PointF p = getPointer(pointerId);
				buf.append(" p" + pointerId + "=" + Geometry.toString(p));
			}
			buf.append("}");
			return buf.toString();
		}
	}
}
