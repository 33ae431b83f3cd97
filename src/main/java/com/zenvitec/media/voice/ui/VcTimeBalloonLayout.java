/*
 * Draws a filled balloon with a downward pointer that shows an hh:mm:ss time above a point on a
 * VcWaveView. init builds the balloon outline once, in coordinates local to the balloon. setPos
 * places a rectangle above the given x in the wave view, maps it into this layout with
 * CmUtils.transformRect, formats the time and invalidates the old and new areas. onDraw then
 * translates to that rectangle and draws the path and the centred text.
 */
package com.zenvitec.media.voice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;

public class VcTimeBalloonLayout extends FrameLayout {
	private static int Baloon_HalfOfWidth = 46; // 半分だけにしてるのは、0 を中心にするため
	/**
	 * These sizes are used as raw pixels with no dip conversion. The outline is 92 wide and 28 + 8
	 * = 36 tall.
	 */
	private static int Baloon_HeightOfBody = 28;
	private static int Baloon_SizeOfStackOut = 8;

	float _viewwidth,_viewheight;
	Paint mPaint, mTextPaint;
	Path mPath;
	RectF mRect;
	String mText;
	double mTime;
	public VcTimeBalloonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public VcTimeBalloonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public VcTimeBalloonLayout(Context context) {
		super(context);
		init(context);
	}
	void init(Context context) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// ViewGroups skip onDraw by default, so this is needed for the balloon to be drawn at all.
		setWillNotDraw(false);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.argb(255, 13, 159, 190));
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		// This size is in pixels and pairs with the fixed baseline of 20 in onDraw, which keeps
		// the text inside the 28 px body.
		mTextPaint.setTextSize(20.0f);

		mPath = new Path();
		makeBalloon(mPath);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getVisibility() == VISIBLE) {
			canvas.save();
			// The path is built relative to the balloon's own top-left, so the canvas is moved to
			// mRect first.
			canvas.translate(mRect.left, mRect.top);
			canvas.drawPath(mPath, mPaint);
			if (mText != null) {
				float w = mTextPaint.measureText(mText);
				// This centres the text in the 92 px width. For example, a width of 80 gives x =
				// (92 - 80) / 2 = 6.
				canvas.drawText(mText,  (Baloon_HalfOfWidth*2-w)/2.0f, 20.0f, mTextPaint);
			}
			canvas.restore();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		_viewwidth = right;
		_viewheight = bottom;
	}
	/**
	 * The rectangle spans x ± 46 and runs from 40 above the point (28 + 8 + 4) down to it. The
	 * outline is only 36 tall, so the pointer tip stops 4 px above the point. For example, x = 100
	 * gives left 54, right 146, top -40, bottom 0 in the wave view.
	 */
	public void setPos(VcWaveView view, float x, double time) {
			// Invalidating the previous area first erases the old balloon when it moves.
			if (mRect != null ) invalidate(new Rect((int)mRect.left, (int)mRect.top, (int)mRect.right, (int)mRect.bottom));
			int offsetH = (Baloon_HeightOfBody+Baloon_SizeOfStackOut+4);
			RectF rc = new RectF(x-Baloon_HalfOfWidth, -offsetH, x+Baloon_HalfOfWidth, 0);
			mRect = CmUtils.transformRect(rc, view, this);
			mTime = time;
			// The time is cut to whole seconds. For example, 3725.9 gives 3725, then hour 1,
			// minute (125) / 60 = 2, sec 125 % 60 = 5, so the text is "01:02:05". Hours above 99
			// print more than two digits.
			int elapsedTime = (int)mTime;
			int hour = elapsedTime / 3600;
			int minute = (elapsedTime - hour*3600) / 60;
			int sec = (elapsedTime - hour*3600) % 60;
			mText = String.format("%1$02d:%2$02d:%3$02d", hour, minute, sec);
			invalidate(new Rect((int)mRect.left, (int)mRect.top, (int)mRect.right, (int)mRect.bottom));
	}

	/**
	 * The outline starts at the pointer tip (46, 36), rises to the left edge of the pointer base
	 * at y = 28 and goes clockwise around four corner arcs. It then comes back to the right edge
	 * of the base, and close() returns to the tip. Each arc oval is cd*2 - rnd_offset = 6 px
	 * square.
	 */
	void makeBalloon(Path path) {
		final float cd = 6.0f; // 角丸の大きさ

		int hw = Baloon_HalfOfWidth;
		int h = Baloon_HeightOfBody;
		int w = hw*2;
		int t = Baloon_SizeOfStackOut; // 突き出し長さ
		final float rnd_offset = cd;
		int offsetH = Baloon_HeightOfBody+Baloon_SizeOfStackOut;
		path.moveTo(hw, offsetH);
		path.lineTo(hw-t,offsetH-t);
		path.arcTo(new RectF(0, h-rnd_offset, cd*2-rnd_offset, h), 90, 90);
		path.arcTo(new RectF(0, 0, cd*2-rnd_offset, cd*2-rnd_offset), 180, 90);
		path.arcTo(new RectF(w-rnd_offset, 0, w, cd*2-rnd_offset), 270, 90);
		path.arcTo(new RectF(w-rnd_offset, h-rnd_offset, w, h), 0, 90);
		path.lineTo(hw+t, h);
		path.close();
	}
}
