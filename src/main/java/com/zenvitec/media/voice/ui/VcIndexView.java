/*
 * Draws one index marker on a wave view and lets the user drag it, where the marker is either a
 * single point in time or a start–end range. draw() turns the two times into x positions through
 * VcWaveView and paints a translucent band between them, a vertical line at each end, and a small
 * handle shape at each end: the start handle hangs from the top and the end handle sits on the
 * bottom. The touch methods must be called in order. TouchStart() picks which edge is being
 * dragged and stores that choice in mDragIsStart and mIsRange. TouchMove() then rewrites
 * mStartTime or mEndTime from the finger's x position, clamped against the other edge and a
 * caller-supplied current time.
 */
package com.zenvitec.media.voice.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

public class VcIndexView
{
	/**
	 * Times are in the wave view's time units; the marker is a point while start equals end and a
	 * range otherwise.
	 */
	String mIndexId;
	double mStartTime, mEndTime;
	Paint mPaint, mPaint2;
	/**
	 * Neither field is read in this class; draw() and the touch methods compute pixel positions
	 * afresh from the times on every call.
	 */
	int mStartPoint, mEndPoint;
	boolean mDragIsStart = false;
	boolean mIsRange = false;
	boolean mCanEdit;

	/**
	 * Height from the most recent draw(); TouchStart() reads it, so it is 0 until the marker has
	 * been drawn once.
	 */
	int mHeight;
	Path mStartPath, mEndPath;
	float mDragOffset;
	private int lineColor;
	private int fillColor;

	private final static int TOUCH_MARGIN = 20;
	/**
	 * Handle geometry in pixels: half width IDX_BHW, the point of the handle at IDX_H, the
	 * shoulders at IDX_BH and the flat edge at IDX_LHW, measured from the top for the start handle
	 * and from the bottom for the end handle.
	 */
	private static float IDX_R = 4.0f, IDX_BHW = 6.5f, IDX_BH
			= 11.0f, IDX_H = 18.0f, IDX_LHW = 0.5f;

	public VcIndexView(String id, double start, double end, boolean CanEdit)
	{
		mIndexId = id;
		mStartTime = start;
		mEndTime = end;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		lineColor = Color.argb( 0xFF, 0x0d, 0x9f, 0xbe );
		fillColor = lineColor;
		mPaint.setColor( Color.argb( 0xFF, 0x0d, 0x9f, 0xbe ) );
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Style.FILL);

		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setColor(Color.argb(0x50, 0x0d, 0x9f, 0xbe));
		mPaint2.setStrokeWidth(0);
		mPaint2.setStyle(Style.FILL);
		
		setCanEdit(CanEdit);
	}
	
	public void draw(VcWaveView waveview, Canvas canvas, int width, int height)
	{
		int start, end;

		start = waveview.getLocationFromTime(mStartTime);
		end = waveview.getLocationFromTime(mEndTime);

		// Skips the marker when both edges lie more than 10 pixels outside the visible width.
		if( end+10 < 0 || width < start-10 )
			return;
		mHeight = height;
		
		// mStartPath などの Path は型が固定なので使い回す
		if( mStartPath == null ) makeTumami(0,0,height);
		
		// A point marker has start equal to end, so no band is drawn for it.
		if (start != end)
		{
			canvas.drawRect(start, 0, end, mHeight, mPaint2);
		}

		//線だけ
		mPaint.setColor(lineColor);

		Canvas ncanvas;
		ncanvas = canvas;

		ncanvas.save();
		ncanvas.translate(end, 0);
		ncanvas.drawLine(0, 0, 0, mHeight, mPaint);
		ncanvas.restore();
		
		ncanvas.save();
		ncanvas.translate(start, 0);
		ncanvas.drawLine(0, 0, 0, mHeight, mPaint);
		ncanvas.restore();

		//つまみ
		ncanvas.save();
		ncanvas.translate(end, 0);
		mPaint.setColor( fillColor );
		mPaint.setStyle(Style.FILL);
		canvas.drawPath(mEndPath, mPaint);
		mPaint.setColor(lineColor);
		mPaint.setStyle(Style.STROKE);
		ncanvas.drawPath(mEndPath, mPaint);
		ncanvas.restore();
		
		ncanvas.save();
		ncanvas.translate(start, 0);
		mPaint.setColor( fillColor );
		mPaint.setStyle(Style.FILL);
		ncanvas.drawPath( mStartPath, mPaint);
		mPaint.setColor(lineColor);
		mPaint.setStyle(Style.STROKE);
		ncanvas.drawPath( mStartPath, mPaint);
		ncanvas.restore();
	}

	/**
	 * Both paths are built around x = 0, and draw() translates the canvas to each edge before
	 * painting them.
	 */
	void makeTumami(float startpoint, float endpoint, float height)
	{
		mStartPath = new Path();
		mEndPath = new Path();
		makeStartTumami( mStartPath, startpoint, height );
		makeEndTumami(mEndPath, endpoint, height);
	}

	void makeStartTumami(Path StartPath, float startpoint, float height)
	{
		float x1, y1, y3, y5;
		y1 = IDX_H;
		y3 = IDX_BH;
		y5 = IDX_LHW;
		x1 = IDX_BHW;
		StartPath.moveTo(startpoint, y1);
		StartPath.lineTo(startpoint - x1, y3);
		StartPath.lineTo(startpoint - x1, y5);
		StartPath.lineTo(startpoint + x1, y5);
		StartPath.lineTo(startpoint + x1, y3);
		StartPath.close();
	}

	void makeEndTumami(Path EndPath, float endpoint, float height)
	{
		float x1, y1, y3, y5;
		// Measured up from the bottom so that the end handle's point sits IDX_H above the bottom
		// edge; for example, with height 300 the tip is at y 282.
		y1 = height - IDX_H;
		y3 = height - IDX_BH;
		y5 = height - IDX_LHW;
		x1 = IDX_BHW;
		EndPath.moveTo(endpoint, y1);
		EndPath.lineTo(endpoint + x1, y3);
		EndPath.lineTo(endpoint + x1, y5);
		EndPath.lineTo(endpoint - x1, y5);
		EndPath.lineTo(endpoint - x1, y3);
		EndPath.close();
	}

	/**
	 * Returns the time of the grabbed edge, or -1 when editing is off or the touch misses both
	 * edges; a hit is any x within TOUCH_MARGIN (20 px) of an edge, and y only matters when both
	 * edges share a position.
	 */
	public double TouchStart(VcWaveView waveview, float x, float y)
	{
		int spos, epos;
		double ret = -1.0f;

		if(mCanEdit == false){
			return ret;
		}
		spos = waveview.getLocationFromTime(mStartTime);
		epos = waveview.getLocationFromTime(mEndTime);
		
		// 開始と終了が同じ位置なら、下側 1/3 のタッチだけを終了側として扱う
		if (epos - TOUCH_MARGIN <= x && x <= epos + TOUCH_MARGIN
				&& (spos != epos || y > mHeight * 2/3))
		{
			mDragIsStart = false;
			mDragOffset = epos - x;
			ret = mEndTime;
		}
		else if (spos - TOUCH_MARGIN <= x && x <= spos + TOUCH_MARGIN)
		{
			mDragIsStart = true;
			mDragOffset = spos - x;
			// mIsRange is set only when the two edges are apart, so dragging a point marker later
			// moves both times together.
			if(spos != epos)
				mIsRange = true;
			ret = mStartTime;
		}
		return ret;
	}

	/**
	 * curTime is an upper bound for the dragged edge; the returned value is the time actually
	 * applied after clamping.
	 */
	public double TouchMove(VcWaveView waveview, float x, double curTime)
	{
		double targetTime;

		if (mDragIsStart == false)
		{
			int pos = (int) x;
			targetTime = waveview.getTimeFromLocation(pos);
			// The end edge is held between the start time and curTime; for example, with start 2.0
			// and curTime 10.0, a finger mapping to 12.0 gives 10.0 and one mapping to 1.0 gives
			// 2.0.
			if (mStartTime > targetTime)
				targetTime = mStartTime;
			else if (targetTime >= curTime)
				targetTime = curTime;
			mEndTime = targetTime;
			waveview.invalidate();
		}
		else
		{
			int pos = (int) x;
			targetTime = waveview.getTimeFromLocation(pos);
			// The start edge is held between 0 and curTime, and for a range it is also held at or
			// below mEndTime so the two edges never cross.
			if (targetTime < 0.0)
				targetTime = 0.0;
			else if (targetTime >= curTime)
				targetTime = curTime;
			if (mIsRange && mEndTime < targetTime)
				targetTime = mEndTime;
			if (!mIsRange)
			{
				mStartTime = targetTime;
				mEndTime = targetTime;
			}
			else
			{
				mStartTime = targetTime;
			}
			waveview.invalidate();
		}

		return targetTime;
	}

	public void TouchEnd(VcWaveView waveview)
	{
	}

	public String getIndexId()
	{
		return mIndexId;
	}

	public double getStartTime()
	{
		return mStartTime;
	}

	public double getEndTime()
	{
		return mEndTime;
	}

	/**
	 * Editable markers fill their handles with the line color; non-editable ones get an opaque
	 * fill that differs from it.
	 */
	public void setCanEdit( boolean CanEdit )
	{
		mCanEdit = CanEdit;
		if(mCanEdit == true){
			fillColor = Color.argb( 0xFF, 0x0d, 0x9f, 0xbe );
		}else{
			fillColor = Color.argb( 0xFF, 0xff, 0xff, 0xff );
		}
	}
}
