/*
 * Tracks one drag gesture on a rubber band. The base action records where the touch started and
 * waits until the touch has moved farther than a threshold, and subclasses then turn later touch
 * points into a move, resize or extra-handle change. Callers set the rubber band, handle and
 * touch, call prepare, and then call update on each touch change; update calls start once, on the
 * first crossing of the threshold. Results are read back through the public getters, and cancel
 * marks the action as canceled.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;

public class DrOvRubberBandAction {
	public enum Type {
		FRAME_MOVED,
		FRAME_RESIZED,
		FRAME_ROTATED,
		EXTRA_HANDLE_MOVED,
		CANCELED,
	}
	
	public Type				type						()							{return m_type;}
	void					setType						(Type value)				{m_type = value;}
	public DrOvRubberBand	rubberBand					()							{return m_rubberband;}
	void					setRubberBand				(DrOvRubberBand value)		{m_rubberband = value;}
	public DrOvRubberBandHandle	rubberBandHandle		()								{return m_handle;}
	void					setRubberBandHandle			(DrOvRubberBandHandle value)	{m_handle = value;}
	public DrOvTouch		touch						()							{return m_touch;}
	void					setTouch					(DrOvTouch value)			{m_touch = value;}
	public float			translateX					()							{return m_translateX;}
	public float			translateY					()							{return m_translateY;}
	public float			scaleWidth					()							{return m_scaleWidth;}
	public float			scaleHeight					()							{return m_scaleHeight;}
	public PointF			fixedPoint					()							{return m_fixedPoint;}
	public float			angleInRadians				()							{return m_deltaAngle;}
	
	//--------------------------------------------------------------------------------
	//
	//	static
	//
	//--------------------------------------------------------------------------------
	static DrOvRubberBandAction actionForType	(Type type) {
		// Builds a fresh action for the type. CANCELED and any other value give null, so callers
		// must check the result.
		DrOvRubberBandAction	action;
		switch (type) {
			case FRAME_MOVED:			action = new DrOvRubberBandMoveAction();	break;
			case FRAME_RESIZED:			action = new DrOvRubberBandResizeAction();	break;
			case FRAME_ROTATED:			action = new DrOvRubberBandRotateAction();	break;
			case EXTRA_HANDLE_MOVED:	action = new DrOvRubberBandExtraAction();	break;
			case CANCELED:				action = null;								break;
			default:					action = null;								break;
			}
		return action;
		}
	
	//--------------------------------------------------------------------------------
	//
	//	Variables
	//
	//--------------------------------------------------------------------------------
	Type				m_type							= Type.CANCELED;
	/**
	 * The threshold is stored squared so update can compare it with dx*dx+dy*dy without a square
	 * root; a threshold of 10 is stored as 100.
	 */
	float				m_thresholdSquared;
	DrOvRubberBand		m_rubberband;
	DrOvRubberBandHandle		m_handle;
	boolean				m_thresholdExceeded;
	DrOvTouch			m_touch;
	final PointF		m_start							= new PointF();
	final PointF		m_point							= new PointF();
	float				m_translateX					= 0;
	float				m_translateY					= 0;
	float				m_scaleWidth					= 1;
	float				m_scaleHeight					= 1;
	PointF				m_fixedPoint;
	float				m_deltaAngle					= 0;
	
	float threshold() {return ((float)Math.sqrt(m_thresholdSquared));}
	void setThreshold(float threshold) {m_thresholdSquared = threshold*threshold;}
	
	void prepare() {
		// m_touch must already be set. This point is the reference for every delta that update
		// computes.
		m_start.set(m_touch.point());
		}
	
	void start() {}
	
	boolean update() {
		m_point.set(m_touch.point());
		if (!m_thresholdExceeded) {
			float dx = m_point.x - m_start.x;
			float dy = m_point.y - m_start.y;
			// The test is strict: a move of (6, 8) has a squared distance of 100 and does not
			// exceed a threshold of 10. Once the flag is true it stays true, so start runs at most
			// once.
			m_thresholdExceeded = (((dx*dx) + (dy*dy)) > m_thresholdSquared);
			if (m_thresholdExceeded) {
				start();
				}
			}
		return m_thresholdExceeded;
		}
	
	void cancel() {
		// Only the type changes here; subclasses override cancel to put the rubber band or handle
		// back.
		m_type = Type.CANCELED;
		}
	}
