/*
 * Shows a bitmap inside a margin and lets the user pick a region of it, either as a rectangle or
 * as a freehand lasso outline made of quadratic curves. In rectangle mode the user resizes it with
 * eight handles, moves it by dragging inside, and scales it with a two-finger pinch. Touch events
 * are shifted into bitmap coordinates and passed to DragRecognizer, which dispatches to handle
 * moves, mask moves or lasso drawing. In rectangle mode, ScalingInfo handles two-pointer events
 * that the recognizer declines. After every change to _maskRect or the lasso path, calcHandleRects
 * and updateMask rebuild the handle boxes and the even-odd _clip path that onDraw shades. The zoom
 * is the view's own scaleX, set from or reported to the parent UiScrollView, and stroke widths,
 * dashes, handle sizes and repaint insets are divided by it so they keep a constant size on
 * screen.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenvitec.cm.MinMaxF;
import com.zenvitec.cm.PointArray;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UiImageEditorView extends View implements UiScrollView.IOnZoomed {
	/**
	 * Margin in dp on every side of the bitmap; init converts it to pixels, and it is added to the
	 * measured size and to every invalidate rectangle.
	 */
	private static final int IMAGE_MARGIN_DP = 45;
	private static final int HANDLE_DIAMETER_DP = 15;
	private static final int MID_HANDLE_DIAMETER_DP = 12;
	/**
	 * Edge bits: indexToBits combines them per handle, and moveHandle tests them to decide which
	 * edges of _maskRect move.
	 */
	private static final int BBit = 8;
	private static final int LBit = 1;
	private static final int TBit = 4;
	private static final int RBit = 2;
	/**
	 * Indices into _handleRects: four corners first, then the four edge midpoints.
	 */
	private static final int LT = 0;
	private static final int RT = 1;
	private static final int LB = 2;
	private static final int RB = 3;
	private static final int LM = 4;
	private static final int TM = 5;
	private static final int RM = 6;
	private static final int BM = 7;
	/**
	 * Handles whose rectangles depend on that edge, repainted before and after the edge moves; TM
	 * and BM follow both left and right because they sit at the centre X, and LM and RM follow top
	 * and bottom for the same reason.
	 */
	private static final int[] Lefts = {LT, LB, LM, TM, BM};
	private static final int[] Rights = {RT, RB, RM, TM, BM};
	private static final int[] Tops = {LT, RT, TM, RM, LM};
	private static final int[] Bottoms = {LB, RB, BM, RM, LM};
	/**
	 * Order of the relaxed hit test: corners before midpoints, so where enlarged boxes overlap
	 * near a corner the corner wins.
	 */
	private static final int[] HitPriority = {RB, RT, LB, LT, RM, BM, LM, TM};
	/**
	 * Smallest width and height, in bitmap units, that moveHandle leaves between opposite edges.
	 */
	private static final float MIN_H = 10;
	private static final float MIN_V = 10;
	private static final float STROKE_WIDTH = 3;
	private static final float DASH_LENGTH = 6;
	private static final String KEY_SELECT_MODE = "selectMode";
	private static final String KEY_MASK_RECT = "maskRect";
	private static final String KEY_MASK_QCURVE_PATH = "maskQCurvePath";
	private static final String KEY_ALPHA = "alpha";

	public static final int SELECTMODE_RECT = 0;
	public static final int SELECTMODE_LASSO = 1;

	private Bitmap _bitmap = null;
	private Bitmap _handle = null;
	/**
	 * Even-odd path whose filled area is the shaded, unselected part of the bitmap; rebuilt by
	 * updateMask.
	 */
	private Path _clip = new Path();
	private int _imageMargin = 40;
	private int _handleDiameter;
	private int _midHandleDiameter;
	private int _touchSlop;
	private int _alpha = 255;
	
	/**
	 * Rectangle selection in bitmap coordinates, with the origin at the bitmap's top-left rather
	 * than the view's.
	 */
	RectF _maskRect = new RectF();
	/**
	 * Lasso outline stored as points: index 0 is the start, odd indices are control points and
	 * even indices are curve endpoints; _maskPath is the Path built from it by setMaskQCurvePath.
	 */
	PointArray _maskQCurvePath = null;
	Path _maskPath = null;
	/**
	 * Scratch rectangles shared by many methods; any call may overwrite them, so their contents do
	 * not outlive the method that filled them.
	 */
	final RectF _rcWork = new RectF();
	final RectF _rcWork2 = new RectF();
	/**
	 * _start is the first touch of the lasso stroke; _prev is the last raw touch point, used as
	 * the control point of the next curve segment.
	 */
	final PointF _start = new PointF();
	final PointF _prev = new PointF();
	private int _selectMode = SELECTMODE_RECT;
	private DragRecognizer _dragRecognizer;
	private ScaleGestureDetector _scaleGesture;
	
	RectF _bitmapRect = new RectF();
	private RectF[] _handleRects = new RectF[8];
	final Rect _rcWork3 = new Rect();
	final Rect _rcHandle = new Rect();
	final Paint _fill = new Paint();
	final Paint _imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	final Paint _lasso = new Paint(Paint.ANTI_ALIAS_FLAG);
	DashPathEffect _dash = new DashPathEffect(new float [] {DASH_LENGTH, DASH_LENGTH}, STROKE_WIDTH-1);
	/**
	 * Lasso stroke in progress: the drawn path and the same curve as points, in the alternating
	 * layout of _maskQCurvePath.
	 */
	Path _drawingPath = null;
	List<PointF> _drawingPoints;
	
	private ScalingInfo _scalingInfo = null;
	
	/**
	 * Rectangle-mode pinch: scales the mask recorded at pinch start about its centre by the ratio
	 * of current to initial finger distance, clamped to the bitmap. Example: mask width 100 with
	 * distance going from 200 to 300 gives zoom 1.5 and dw 50, so each side moves out by 25 unless
	 * it hits a bitmap edge.
	 */
	private class ScalingInfo {
		int _pid1;
		int _pid2;
		float _orgDistance;
		float _prevZoom;
		RectF _orgMask;
		
		public ScalingInfo(MotionEvent event) {
			_pid1 = event.getPointerId(0);
			_pid2 = event.getPointerId(1);
			_orgMask = new RectF(_maskRect);
			_orgDistance = getDistance(event);
			_prevZoom = 1.0f;
		}
		
		public boolean update(MotionEvent event) {
			if(!checkPid(event))
				return false;

			float distance = getDistance(event);
			float zoom = distance / _orgDistance;
			if(zoom != _prevZoom) {
				float dw = (zoom-1.0f)*_orgMask.width();
				float dh = (zoom-1.0f)*_orgMask.height();
				RectF newMask = new RectF(
						limitMin(_orgMask.left - 0.5f*dw, _bitmapRect.left),
						limitMin(_orgMask.top - 0.5f*dh, _bitmapRect.top),
						limitMax(_orgMask.right + 0.5f*dw, _bitmapRect.right), 						
						limitMax(_orgMask.bottom + 0.5f*dh, _bitmapRect.bottom));
				// Old handle positions are invalidated before _maskRect changes, and new ones
				// after calcHandleRects, so both places get repainted.
				if(!newMask.equals(_maskRect)) {
					invalidateMask(newMask);
					invalidateHandles();
					_maskRect = newMask;
					calcHandleRects();
					updateMask();
					invalidateHandles();
				}
			}
			return true;	//continuable
		}

		/**
		 * Accepts the same two pointers in either order; any other pair makes update return false.
		 */
		private boolean checkPid(MotionEvent event) {
			int pid1 = event.getPointerId(0);
			int pid2 = event.getPointerId(1);
			if(pid1 == _pid1 && pid2 == _pid2)
				return true;
			else if(pid1 == _pid2 && pid2 == _pid1)
				return true;
			else
				return false;
		}

		private float getDistance(MotionEvent event) {
			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);
			return (float) Math.hypot(dx,  dy);
		}
	}

	/**
	 * Single-pointer drag tracking. Distances are passed as previous minus current position, so
	 * dragging from x=50 to x=53 gives distanceX -3, and moveHandle then sets the edge to right -
	 * (-3), that is right + 3.
	 */
	private class DragRecognizer {
		int _pointerId = -1;
		boolean _dragging = false;
		boolean _disturbed = false;
		PointF _touchPos = new PointF();
		int _dragItem = 0;
		boolean _movingMask = false;

		public boolean onTouchEvent(MotionEvent event) {	//returns whether to continue
			boolean result = false;

			// Any event with more than one pointer marks the gesture disturbed, drops a lasso in
			// progress and returns false, so onTouchEvent may treat it as a pinch.
			if(event.getPointerCount() != 1) {
				_disturbed = true;
				clearDrawing();
				result = false;
			} else {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				float x = event.getX();
				float y = event.getY();
				int id = event.getPointerId(0);
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					_disturbed = false;
					_pointerId = id;
					_dragging = false;
					_touchPos.set(x, y);
					result = onDragStart(_touchPos);
					_dragging = result;
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					if(_dragging) {
						// After a disturbance or a change of pointer id the anchor is reset
						// without moving anything, so the jump between fingers is not applied as a
						// drag.
						if(id != _pointerId || _disturbed) {
							_disturbed = false;

							//pointer changed - restart gesture
							_pointerId = id;
							_touchPos.set(x, y);
							result = true;
						} else {
							if(action == MotionEvent.ACTION_MOVE)
								result = onDrag(x, y, _touchPos.x - x, _touchPos.y - y);
							else
								result = onDragEnd(x, y, _touchPos.x - x, _touchPos.y - y);
							_touchPos.set(x, y);
						}
					}
					break;
				default:
					break;
				}
			}
			return result;
		}

		/**
		 * In rectangle mode, a touch inside the mask moves the mask; otherwise handleHitTest picks
		 * the edges to drag, and a miss returns false so the gesture is not taken. Lasso mode
		 * always accepts and starts a fresh stroke from this point.
		 */
		public boolean onDragStart(PointF pos) {	//returns whether to continue
			boolean result = true;

			_dragItem = 0;
			_movingMask = false;
			if(_selectMode == SELECTMODE_RECT) {
				if(_maskRect.contains(pos.x, pos.y))
					_movingMask = true;
				else {
					int index = handleHitTest(pos.x, pos.y);	//returns index of _handleRects
					if(index >= 0)
						_dragItem = indexToBits(index);
					else
						result = false;
				}
			} else {
				_start.set(pos);
				_prev.set(pos);
				clearDrawing();
			}
			return result;
		}

		public boolean onDrag(float x, float y, float distanceX, float distanceY) {	//returns whether to continue
			boolean result = true;

			if(_selectMode == SELECTMODE_RECT) {
				if(_dragItem != 0) {
					moveHandle(_dragItem, distanceX, distanceY);
				} else if(_movingMask) {
					moveMask(distanceX, distanceY);
				} else {
					result = false;
				}
			} else {
				addLassoPoint(x, y);
			}
			return result;
		}

		/**
		 * Always returns false, ending the gesture; in lasso mode the lift point closes the
		 * stroke.
		 */
		public boolean onDragEnd(float x, float y, float distanceX, float distanceY) {
			if(_selectMode == SELECTMODE_LASSO) {	//close lasso
				closeLasso(x, y);
			}
			return false;
		}
	}

	/**
	 * Unknown indices give 0, meaning no edge.
	 */
	private int indexToBits(int index) {
		// Corners map to two bits and midpoints to one; for example, RB gives RBit|BBit = 10.
		switch(index) {
		case LT:	return LBit|TBit;
		case RT:	return RBit|TBit;
		case LB:	return LBit|BBit;
		case RB:	return RBit|BBit;
		case LM:	return LBit;
		case TM:	return TBit;
		case RM:	return RBit;
		case BM:	return BBit;
		default:return 0;
		}
	}

	public UiImageEditorView(Context context) {
		super(context);
		init(context);
	}
	
	public UiImageEditorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public UiImageEditorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Converts bitmap coordinates to view coordinates by adding the margin; floor and ceil widen
	 * the area to whole pixels.
	 */
	void invalidate(RectF rc) {
		invalidate(
				(int) Math.floor(rc.left) + _imageMargin,
				(int) Math.floor(rc.top) + _imageMargin,
				(int) Math.ceil(rc.right) + _imageMargin,
				(int) Math.ceil(rc.bottom) + _imageMargin);
	}
	
	void invalidateHandles(int[] handles) {
		for(int handle: handles) {
			invalidate(_handleRects[handle]);
		}
	}
	
	void invalidateHandles() {
		for(RectF rc: _handleRects) {
			invalidate(rc);
		}
	}
	
	/**
	 * Repaints only the strips between the old and new mask edges instead of their whole union.
	 * The top and bottom strips span the full union width. The left and right strips are limited
	 * to the rows between the inner top and bottom. Example: a top moving from 10 to 20
	 * invalidates the rows from 10 to 20.
	 */
	void invalidateMask(RectF newMask) {
		_rcWork2.set(_maskRect);
		RectF rcUnion = _rcWork2;
		RectF rc = _rcWork;
		
		float top = newMask.top, bottom = newMask.bottom;
		rcUnion.union(newMask);
		// Stroke width in bitmap units, so that the outline drawn on screen is covered; at scale 2
		// this is 1.5.
		float inset = STROKE_WIDTH / getScaleX();
		
		//Top
		if(newMask.top != _maskRect.top) {
			rc.set(rcUnion);
			top = Math.max(newMask.top, _maskRect.top);
			rc.bottom = top;
			rc.inset(-inset, -inset);
			invalidate(rc);
		}
		
		//Bottom
		if(newMask.bottom != _maskRect.bottom) {
			rc.set(rcUnion);
			bottom = Math.min(newMask.bottom, _maskRect.bottom);
			rc.top = bottom;
			rc.inset(-inset, -inset);
			invalidate(rc);
		}
		
		//Left
		if(newMask.left != _maskRect.left) {
			rc.set(rcUnion.left,
					top,
					Math.max(newMask.left, _maskRect.left),
					bottom);
			rc.inset(-inset, -inset);
			invalidate(rc);
		}

		//Right
		if(newMask.right != _maskRect.right) {
			rc.set(Math.min(newMask.right, _maskRect.right),
					top,
					rcUnion.right,
					bottom);
			rc.inset(-inset, -inset);
			invalidate(rc);
		}
	}
	
	/**
	 * At most one of right or left and one of bottom or top moves, with the horizontal edge
	 * applied first. The candidate edge is limited by range, built from the bitmap edge and the
	 * opposite edge offset by MIN_H or MIN_V. rh or rv is then set to the strip between the old
	 * and new edge positions.
	 */
	private void moveHandle(int dragItem, float distanceX, float distanceY) {
		RectF rh = null, rv = null;
		MinMaxF range = new MinMaxF();

		if((dragItem & RBit) == RBit) {
			invalidateHandles(Rights);
			range.set(_bitmapRect.right, _maskRect.left + MIN_H);
			float nv = range.limit(_maskRect.right - distanceX);
			range.set(_maskRect.right, nv);
			rh = _rcWork;
			rh.set(range.getMin(), _maskRect.top, range.getMax(), _maskRect.bottom);
			_maskRect.right = nv;
		} else if((dragItem & LBit) == LBit) {
			invalidateHandles(Lefts);
			range.set(_bitmapRect.left, _maskRect.right - MIN_H);
			float nv = range.limit(_maskRect.left - distanceX);
			range.set(_maskRect.left, nv);
			rh = _rcWork;
			rh.set(range.getMin(), _maskRect.top, range.getMax(), _maskRect.bottom);
			_maskRect.left = nv;
		}
		if((dragItem & BBit) == BBit) {
			invalidateHandles(Bottoms);
			range.set(_bitmapRect.bottom, _maskRect.top + MIN_V);
			float nv = range.limit(_maskRect.bottom - distanceY);
			range.set(_maskRect.bottom, nv);
			rv = _rcWork2;
			rv.set(_maskRect.left, range.getMin(), _maskRect.right, range.getMax());
			_maskRect.bottom = nv;
		} else if((dragItem & TBit) == TBit) {
			invalidateHandles(Tops);
			range.set(_bitmapRect.top, _maskRect.bottom - MIN_V);
			float nv = range.limit(_maskRect.top - distanceY);
			range.set(_maskRect.top, nv);
			rv = _rcWork2;
			rv.set(_maskRect.left, range.getMin(), _maskRect.right, range.getMax());
			_maskRect.top = nv;
		}
		// For a corner drag, the vertical strip is widened to the horizontal strip's span so the
		// corner area between them is also repainted.
		if(rv != null && rh != null) {
			if(rh.left < rv.left)
				rv.left = rh.left;
			if(rh.right > rv.right)
				rv.right = rh.right;
		}
		float inset = STROKE_WIDTH / getScaleX();
		if(rv != null && !rv.isEmpty()) {
			rv.inset(-inset, -inset);
			invalidate(rv);
		}
		if(rh != null && !rh.isEmpty()) {
			rh.inset(-inset, -inset);
			invalidate(rh);
		}
		// Handle boxes and clip are rebuilt only after _maskRect holds both new edges; the
		// affected handles are then invalidated at their new places.
		calcHandleRects();
		updateMask();
		if((dragItem & RBit) == RBit) {
			invalidateHandles(Rights);
		} else if((dragItem & LBit) == LBit) {
			invalidateHandles(Lefts);
		}
		if((dragItem & BBit) == BBit) {
			invalidateHandles(Bottoms);
		} else if((dragItem & TBit) == TBit) {
			invalidateHandles(Tops);
		}
	}

	/**
	 * The distances are negated into a displacement and then clamped so the mask stays inside the
	 * bitmap. Example: with mask right at 190 and bitmap right at 200, a move of +20 becomes +10.
	 * The old and new mask areas and all handles are repainted.
	 */
	private void moveMask(float distanceX, float distanceY) {
		invalidateHandles();
		invalidate(_maskRect);
		distanceX = -distanceX;
		distanceY = -distanceY;
		if(distanceX > 0)
			distanceX = limitMax(distanceX, _bitmapRect.right - _maskRect.right);
		else
			distanceX = limitMin(distanceX, _bitmapRect.left - _maskRect.left);
		if(distanceY > 0)
			distanceY = limitMax(distanceY, _bitmapRect.bottom - _maskRect.bottom);
		else
			distanceY = limitMin(distanceY, _bitmapRect.top - _maskRect.top);
		_maskRect.offset(distanceX, distanceY);
		calcHandleRects();
		updateMask();
		invalidate(_maskRect);
		invalidateHandles();
	}

	/**
	 * Converts dp sizes to pixels; at density 2 the margin is 90 px and the corner handle is 30
	 * px.
	 */
	void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		_handleDiameter = Math.round(HANDLE_DIAMETER_DP * density);
		_midHandleDiameter = Math.round(MID_HANDLE_DIAMETER_DP * density);
		_imageMargin = Math.round(IMAGE_MARGIN_DP * density);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		initDrawResources(context);

		_dragRecognizer = new DragRecognizer();

		// Pinch zoom of the view itself, used only in lasso mode. Each step's scale factor is
		// multiplied into the current scale, and the result is handed to the parent when the pinch
		// ends.
		_scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			float _initialSpan;
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				_initialSpan = Math.abs(detector.getCurrentSpan());
				return true;
			}
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Each step multiplies into the current scale, so the factors compound over the
				// pinch.
				float scale = detector.getScaleFactor() * getScaleX();
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// The parent must be a UiScrollView for this cast to succeed.
				UiScrollView parent = (UiScrollView) getParent();
				parent.setScale(getScaleX(), true);
			}
		});
	}

	/**
	 * Repaints the area covered by the stroke, plus the stroke width, and then drops it; does
	 * nothing when no stroke exists.
	 */
	private void clearDrawing() {
		if(_drawingPath != null) {
			RectF rc = _rcWork;
			_drawingPath.computeBounds(rc, true);
			float inset = STROKE_WIDTH / getScaleX();
			rc.inset(-inset, -inset);
			invalidate(rc);
			_drawingPath = null;
			_drawingPoints = null;
		}
	}

	private void addLassoPoint(PointF cur) {
		addLassoPoint(cur.x, cur.y);
	}
	
	/**
	 * Smooths the stroke: each raw touch becomes a control point, and the midpoint between it and
	 * the previous touch becomes a curve endpoint. Example: prev (0,0) and touch (10,0) give
	 * endpoint (5,0). The first call only starts the path at that midpoint. Later calls append a
	 * control point and an endpoint, and invalidate only that segment's bounds.
	 */
	private void addLassoPoint(float x, float y) {
		PointF next = new PointF((_prev.x + x) / 2, (_prev.y + y) / 2);
		if(_drawingPoints == null) {
			_drawingPath = new Path();
			_drawingPath.moveTo(next.x, next.y);
			_drawingPoints = new ArrayList<PointF>();
			_drawingPoints.add(next);
		} else {
			PointF last = _drawingPoints.get(_drawingPoints.size()-1);
			_drawingPath.quadTo(_prev.x, _prev.y, next.x, next.y);
			_drawingPoints.add(new PointF(_prev.x, _prev.y));
			_drawingPoints.add(next);
			RectF rc = _rcWork;
			rc.set(last.x, last.y, last.x, last.y);
			rc.union(_prev.x, _prev.y);
			rc.union(next.x, next.y);
			float inset = STROKE_WIDTH / getScaleX();
			rc.inset(-inset, -inset);
			invalidate(rc);
		}
		_prev.set(x, y);
	}

	/**
	 * Treats the stroke as empty unless its extent on either axis, converted to screen pixels with
	 * scaleX, exceeds the touch slop; the loop stops at the first axis that does. Example: with
	 * slop 16 at scale 2, it needs more than 8 bitmap units.
	 */
	private boolean isLassoEmpty() {
		boolean result = true;
		if(_drawingPoints != null) {
			float zoom = getScaleX();
			float minX, maxX, minY, maxY;
			PointF pt = _drawingPoints.get(0);
			minX = maxX = pt.x;
			minY = maxY = pt.y;
			for(PointF pt2: _drawingPoints) {
				if(minX > pt2.x) minX = pt2.x;
				if(minY > pt2.y) minY = pt2.y;
				if(maxX < pt2.x) maxX = pt2.x;
				if(maxY < pt2.y) maxY = pt2.y;
				if((maxX - minX) * zoom > _touchSlop) {
					result = false;
					break;
				}
				if((maxY - minY) * zoom > _touchSlop) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * A stroke counted as empty, such as a tap, clears the lasso mask entirely. Otherwise the lift
	 * point is added, and the stroke either becomes a new mask or is merged into the existing one.
	 * A stroke whose bounds miss the bitmap is discarded and the previous mask is kept.
	 */
	private void closeLasso(float x, float y) {
		if(isLassoEmpty()) {
			_drawingPath = null;
			_drawingPoints = null;
			_maskQCurvePath = null;
			_maskPath = null;
			updateMask();
			invalidate();
		} else {
			// Adding the lift point brings the list to at least three points here, so index 1
			// exists below.
			addLassoPoint(x, y);
			if(_maskQCurvePath == null) {
				// For a new outline, the start point and the first control point are added so the
				// curve runs back over its beginning before the path is closed.
				addLassoPoint(_start);
				addLassoPoint(_drawingPoints.get(1));
				_drawingPath.close();
			}
			RectF cross = _rcWork;
			_drawingPath.computeBounds(cross, true);
			if(!RectF.intersects(cross, _bitmapRect)) {
				clearDrawing();
			} else {
				PointArray path = new PointArray(_drawingPoints);
				if(_maskQCurvePath == null) {
					path = DrUtPathGenerator.simplifyBezierPointArray(path);
				} else {
					path = DrUtPathGenerator.mergeBezierPointArray(_maskQCurvePath, path, true);
				}
				setMaskQCurvePath(path);
				clearDrawing();

				updateMask();
				invalidate();
			}
		}
	}
	
	/**
	 * Exact containment wins first. Otherwise each handle box is grown by twice its size on every
	 * side, making it five times as wide, and tested in HitPriority order. Returns -1 on a miss.
	 */
	int handleHitTest(float x, float y) {
		//pass #1: strict test
		for(int i = 0; i < _handleRects.length; i++)
			if(_handleRects[i].contains(x, y))
				return i;
		
		//pass #2: relaxed test in priority
		for(int i = 0; i < HitPriority.length; i++) {
			int index = HitPriority[i];
			_rcWork.set(_handleRects[index]);
			_rcWork.inset(-_rcWork.width()*2, -_rcWork.height()*2);
			if(_rcWork.contains(x, y))
				return index;
		}
		return -1;
	}
	/**
	 * Sizes are zero without a bitmap; the screen sizes add the margin on both sides.
	 */
	private int rawBitmapWidth() {
		return _bitmap != null ? _bitmap.getWidth() : 0;
	}

	private int rawBitmapHeight() {
		return _bitmap != null ? _bitmap.getHeight() : 0;
	}

	private Rect rawBitmapRect() {
		if(_bitmap != null)
			return new Rect(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		else
			return new Rect(0, 0, 0, 0);
	}
	
	private int rawScreenWidth() {
		return rawBitmapWidth() + _imageMargin*2;
	}
	
	private int rawScreenHeight() {
		return rawBitmapHeight() + _imageMargin*2;
	}
	
	public int getSelectMode() {
		return _selectMode;
	}
	
	/**
	 * Switching mode rebuilds the handles and clip and repaints the whole view.
	 */
	public void setSelectMode(int selectMode) {
		_selectMode = selectMode;
		calcHandleRects();
		updateMask();
		invalidate();
	}

	/**
	 * The bitmap must not be null. The mask defaults to the whole bitmap, and the mode follows
	 * whether a lasso path is given. setSelectMode runs after the path is set so updateMask uses
	 * it, and requestLayout is needed because the measured size depends on the bitmap size.
	 */
	public void setBitmap(Bitmap bitmap, Rect maskRect, PointArray maskQCurvePath) {
		_bitmap = bitmap;
		setMaskQCurvePath(maskQCurvePath);
		if(maskRect != null)
			_maskRect.set(maskRect.left, maskRect.top, maskRect.right, maskRect.bottom);
		else
			_maskRect.set(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		_bitmapRect.set(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		setSelectMode(maskQCurvePath != null ? SELECTMODE_LASSO : SELECTMODE_RECT);
		requestLayout();
	}
	
	/**
	 * Keeps a clone and builds the path from the point layout. Example: 5 points give moveTo p0,
	 * quadTo(p1,p2), quadTo(p3,p4) and close; with 4 points the last one is not used. With 3 or
	 * fewer points the path stays empty but is not null.
	 */
	public void setMaskQCurvePath(PointArray maskQCurvePath) {
		if(maskQCurvePath == null) {
			_maskQCurvePath = null;
			_maskPath = null;
		} else {
			_maskQCurvePath = maskQCurvePath.clone();
			_maskPath = new Path();
			int count = maskQCurvePath.size();
			if(count > 3) {
				_maskPath.moveTo(maskQCurvePath.get(0).x, maskQCurvePath.get(0).y);
				for(int j = 2; j < count; j += 2)
					_maskPath.quadTo(maskQCurvePath.get(j-1).x, maskQCurvePath.get(j-1).y,
							maskQCurvePath.get(j).x, maskQCurvePath.get(j).y);
				_maskPath.close();
			}
		}
	}
	
	/**
	 * Only the bitmap area is repainted, since the alpha applies to the image alone.
	 */
	public void setImageAlpha(int alpha) {
		_alpha = alpha;
		invalidate(_bitmapRect);
	}
	
	float limitMax(float v, float max) {
		return v > max ? max : v;
	}
	
	float limitMin(float v, float min) {
		return v < min ? min : v;
	}
	
	/**
	 * If either side is EXACTLY, each side is sized on its own by calcMeasuredSize. Otherwise one
	 * scale keeps the aspect ratio. Example: raw size 1000x500 with AT_MOST 800 for the width and
	 * an unspecified height gives scale 0.8 and a size of 800x400.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		if(modeW == MeasureSpec.EXACTLY || modeH == MeasureSpec.EXACTLY) {
			setMeasuredDimension(
					calcMeasuredSize(widthMeasureSpec, rawScreenWidth()),
					calcMeasuredSize(heightMeasureSpec, rawScreenHeight()));
		} else {
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
			int specHeight = MeasureSpec.getSize(heightMeasureSpec);
			int sw = rawScreenWidth(), sh = rawScreenHeight();
			float scale = 1.0f;
			if(modeW == MeasureSpec.AT_MOST)
				scale = (float) Math.min(specWidth, sw) / sw;
			if(modeH == MeasureSpec.AT_MOST)
				scale = Math.min(scale, (float) Math.min(specHeight, sh) / sh);
			setMeasuredDimension((int) Math.floor(sw * scale), (int) Math.floor(sh * scale));
		}
	}
	
	private int calcMeasuredSize(int measureSpec, int mySize) {
		int size;
		int mode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (mode) {
        case MeasureSpec.EXACTLY:
        	size = specSize;
            break;
        case MeasureSpec.AT_MOST:
        	size = Math.min(specSize, mySize);
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
        	size = mySize;
            break;
	    }
		return size;
	}

	/**
	 * Rounds _maskRect whatever the mode; getResultMaskRect instead reports the region that
	 * actually applies in the current mode.
	 */
	public Rect getMaskRect() {
		Rect result = new Rect();
		_maskRect.round(result);
		return result;
	}
	
	public Rect getResultMaskRect() {
		Rect result = new Rect();
		if(_selectMode == SELECTMODE_RECT)
			_maskRect.round(result);
		else if(_maskPath == null) {
			// Lasso mode with no outline selects the whole bitmap.
			_bitmapRect.round(result);
		} else {
			RectF rect = new RectF();
			_maskPath.computeBounds(rect, true);
			// Lasso bounds are clipped to the bitmap before rounding.
			rect.intersect(_bitmapRect);
			rect.round(result);
		}
		return result;
	}

	public PointArray getMaskQCurvePath() {
		return _maskQCurvePath;
	}

	/**
	 * Returns null in rectangle mode or when there is no lasso; otherwise it returns the stored
	 * array itself.
	 */
	public PointArray getResultMaskQCurvePath() {
		if(_selectMode == SELECTMODE_RECT || _maskPath == null)
			return null;
		else
			return _maskQCurvePath;
	}

	/**
	 * Corner handles are ddx squares just outside each mask corner, and midpoint handles are ddy
	 * boxes centred on each edge. Sizes are divided by scaleX so they stay constant on screen; for
	 * example, 30 px at scale 2 is 15 units. Nothing changes in lasso mode.
	 */
	void calcHandleRects() {
		if(_maskRect != null && _selectMode == SELECTMODE_RECT) {
			float ddx = _handleDiameter / getScaleX();
			float ddy = _midHandleDiameter / getScaleX();
			_handleRects[LT].right = _handleRects[LB].right = _handleRects[LM].right = _maskRect.left;
			_handleRects[LT].left = _handleRects[LB].left = _maskRect.left-ddx;
			_handleRects[LM].left = _maskRect.left-ddy;
			_handleRects[RT].left = _handleRects[RB].left = _handleRects[RM].left = _maskRect.right;
			_handleRects[RT].right = _handleRects[RB].right = _maskRect.right+ddx;
			_handleRects[RM].right = _maskRect.right+ddy;
			_handleRects[LT].bottom = _handleRects[RT].bottom = _handleRects[TM].bottom = _maskRect.top;
			_handleRects[LT].top = _handleRects[RT].top = _maskRect.top-ddx;
			_handleRects[TM].top = _maskRect.top-ddy;
			_handleRects[LB].top = _handleRects[RB].top = _handleRects[BM].top = _maskRect.bottom;
			_handleRects[LB].bottom = _handleRects[RB].bottom = _maskRect.bottom+ddx;
			_handleRects[BM].bottom = _maskRect.bottom+ddy;
			_handleRects[LM].top = _handleRects[RM].top = _maskRect.centerY() - ddy/2;
			_handleRects[LM].bottom = _handleRects[RM].bottom = _maskRect.centerY() + ddy/2;
			_handleRects[TM].left = _handleRects[BM].left = _maskRect.centerX() - ddy/2;
			_handleRects[TM].right = _handleRects[BM].right = _maskRect.centerX() + ddy/2;
		}
	}

	/**
	 * The outer rectangle is the bitmap grown by 10 units. With EVEN_ODD filling, the area inside
	 * both shapes is left unfilled, so only the unselected part is shaded. In lasso mode with no
	 * outline, the same rectangle is added twice, so nothing is shaded.
	 */
	private void updateMask() {
		_clip.reset();
		_clip.setFillType(Path.FillType.EVEN_ODD);
		RectF rect = new RectF(_bitmapRect);
		rect.inset(-10, -10);
		_clip.addRect(rect, Path.Direction.CW);
		if(_selectMode == SELECTMODE_RECT) {
			_clip.addRect(_maskRect, Path.Direction.CCW);
		} else if(_maskPath == null) {
			_clip.addRect(rect, Path.Direction.CCW);
		} else {
			_clip.addPath(_maskPath);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
	}

	private void initDrawResources(Context context) {
		_fill.setStyle(Style.FILL);
		_fill.setColor(Color.WHITE);

		_lasso.setStyle(Style.STROKE);
		_lasso.setColor(context.getResources().getColor(R.color.lasso_line));
		
		_handle = BitmapFactory.decodeResource(context.getResources(), R.drawable.resize_corner);
		
		for(int i = _handleRects.length-1; i >= 0; i--) {
			_handleRects[i] = new RectF();
		}
    }
	
	/**
	 * Nothing is drawn without a bitmap or when the clip is empty. After the translate, all
	 * drawing is in bitmap coordinates, in this order: white background, image at _alpha, shade
	 * and outline clipped to the bitmap, then handles or the lasso stroke.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(_bitmap == null)
			return;

		if(!canvas.getClipBounds(_rcWork3))
			return;

		canvas.translate(_imageMargin, _imageMargin);

		//Background rect
		_fill.setAlpha(255);
		canvas.drawRect(_bitmapRect, _fill);
		
		//Image
		_imagePaint.setAlpha(_alpha);
		canvas.drawBitmap(_bitmap, rawBitmapRect(), _bitmapRect, _imagePaint);
		//Mask back ground
		{
			canvas.save();
			canvas.clipRect(_bitmapRect);
			_fill.setAlpha(128);
			canvas.drawPath(_clip, _fill);
			canvas.drawPath(_clip, _lasso);
			canvas.restore();
		}
		if(_selectMode == SELECTMODE_RECT) {
			//Handles
			{
				_imagePaint.setAlpha(255);
				_rcHandle.set(0, 0, _handle.getWidth(), _handle.getHeight());
				for(int i = 0, ci = _handleRects.length; i < ci; i++) {
					canvas.drawBitmap(_handle, _rcHandle, _handleRects[i], _imagePaint);
				}
			}
		} else { 
			//Lasso
			if(_drawingPath != null) {
				canvas.drawPath(_drawingPath, _lasso);
			}			
		}
	}
	
	/**
	 * The event is shifted into bitmap coordinates first. The scale detector runs only in lasso
	 * mode. In rectangle mode a pinch is tried only when the drag recognizer declines: the first
	 * two-pointer event creates ScalingInfo, later ones update it, and any other pointer count
	 * discards it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {	//returns whether to continue
		event.offsetLocation(-_imageMargin, -_imageMargin);

		if(_selectMode == SELECTMODE_LASSO)
			_scaleGesture.onTouchEvent(event);
		boolean result = _dragRecognizer.onTouchEvent(event);
		
		//Scaling 
		if(!result && _selectMode == SELECTMODE_RECT) {
			if(event.getPointerCount() == 2) {
				if(_scalingInfo == null) {
					_scalingInfo = new ScalingInfo(event);
				} else {
					result = _scalingInfo.update(event);
				}
			} else {
				_scalingInfo = null;
			}
		}
		return result;
	}

	/**
	 * The parent must be a UiScrollView; the view limits its minimum scale to 0.8 and registers
	 * for zoom callbacks, and detaching unregisters.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		UiScrollView parent = (UiScrollView) getParent();
		parent.setMinScale(0.8f);
		parent.addOnZoomedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		UiScrollView parent = (UiScrollView) getParent();
		parent.removeOnZoomedListener(this);
	}

	/**
	 * Recomputes the stroke width, dash length and handle sizes in bitmap units for the new scale,
	 * then repaints.
	 */
	@Override
	public void onZoomed(float oldScale, float newScale) {
		_lasso.setStrokeWidth(STROKE_WIDTH / getScaleX());
		float dashLen = DASH_LENGTH / getScaleX();
		_dash = new DashPathEffect(new float [] {dashLen, dashLen}, STROKE_WIDTH-1);
		_lasso.setPathEffect(_dash);
		calcHandleRects();
		invalidate();
	}

	/**
	 * Nothing is stored for a null array, so restorePointArray returns null for that key.
	 */
	public static void storePointArray(Bundle bundle, String key, PointArray pathArray) {
		if(pathArray != null) {
			List<PointF> list = pathArray.getBackingStoreList();
			Parcelable[] points = list.toArray(new Parcelable[list.size()]);
			bundle.putParcelableArray(key, points);
		}
	}

	/**
	 * The parcelables are viewed as a list of PointF and wrapped in a PointArray.
	 */
	public static PointArray restorePointArray(Bundle bundle, String key) {
		Parcelable[] points = bundle.getParcelableArray(key);
		if(points == null)
			return null;
		else {
			@SuppressWarnings("unchecked")
			List<PointF> list = (List<PointF>) (List<?>) Arrays.asList(points);
			return new PointArray(list);
		}
	}

	/**
	 * _maskRect is replaced by the restored object. The path is restored before the mode, so
	 * setSelectMode's updateMask builds the clip from it.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(null);
        if(state instanceof Bundle) {
        	Bundle bundle = (Bundle) state;
    		_maskRect = bundle.getParcelable(KEY_MASK_RECT);
    		setMaskQCurvePath(restorePointArray(bundle, KEY_MASK_QCURVE_PATH));
    		setSelectMode(bundle.getInt(KEY_SELECT_MODE));
    		setImageAlpha(bundle.getInt(KEY_ALPHA));
        }
	}
	
	/**
	 * The bundle holds the mode, mask rectangle, lasso points when there are any, and alpha, under
	 * the keys read back by onRestoreInstanceState.
	 */
	@Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        Bundle bundle = new Bundle();
		bundle.putInt(KEY_SELECT_MODE, _selectMode);
		bundle.putParcelable(KEY_MASK_RECT, _maskRect);
		storePointArray(bundle, KEY_MASK_QCURVE_PATH, _maskQCurvePath);
		bundle.putInt(KEY_ALPHA, _alpha);
        return bundle;
	}
}
