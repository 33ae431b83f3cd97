/*
 * Shows a color-wheel background with a small circular knob child, and turns a position on the
 * wheel into a color. Hue comes from the angle around the center, saturation from the distance to
 * the center, and brightness is held separately in mBrightness. onLayout sets mCenter and mRadius;
 * until that happens, colors come from mDefaultColor. A touch goes through setTouchPoint, which
 * clamps it to the wheel and moves the knob, and then the listener gets getCurrentColor.
 * setCurrentColor goes the other way, from a color to a touch point.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;

public class UiISColorWheel extends FrameLayout{
	private UiColorSelectionView2.IColorWheelSelectionChanged mOuterSelectEventListener;

	/**
	 * Knob sizes are in dp and are converted with dip2px. The height is one dp more than the
	 * width, which leaves room for the one-dp downward shadow that the knob's onDraw takes off its
	 * drawing height.
	 */
	static final int KNOB_ELLIPSE_SIZE = 20;
	static final int KNOB_ELLIPSE_LINE_WIDTH = 2;
	static final int KNOB_WIDTH = KNOB_ELLIPSE_SIZE;
	static final int KNOB_HEIGHT = KNOB_ELLIPSE_SIZE + 1;
	static final int KNOB_SHADOW_OFFSET_X = 0;
	static final int KNOB_SHADOW_OFFSET_Y = 1;
	static final int KNOB_SHADOW_WIDTH = KNOB_SHADOW_OFFSET_X;
	static final int KNOB_SHADOW_HEIGHT =  KNOB_SHADOW_OFFSET_Y;
	static final int KNOB_SHADOW_SIZE = 1;
	/**
	 * Screen density from the display metrics, used by dip2px; it stays 1.0 until init runs.
	 */
	private float mDensity = 1.0f;

	/* ---------- ---------- ---------- ----------
		コンストラクタ
	 ---------- ---------- ---------- ---------- */
	public UiISColorWheel(Context context){
		super(context);
		init(context);
	}
	public UiISColorWheel(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	public UiISColorWheel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Both constructor paths reach here. The knob starts hidden, and mTouchPoint (-1,-1) means no
	 * position yet, so the first onLayout places the knob from mDefaultColor.
	 */
	private void init(Context context){
        mDensity = context.getResources().getDisplayMetrics().density;

		mBrightness = 1.0f;
		mKnobRect = new Rect();
		mKnobPen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mKnobSize = new Size(dip2px(KNOB_ELLIPSE_SIZE), dip2px(KNOB_HEIGHT));
		mTouchPoint = new Point(-1, -1);
		mCenter = new Point();
		setKnobView(new UiISColorKnob(context));
		if (mKnobView != null){
			mKnobView.setVisibility(View.GONE);
		}
		mSelected = false;
		mHSV = new float[3];
		mDefaultColor = Color.WHITE;
		setBackgroundResource(R.drawable.colorwheel);
		// Lets the knob draw past the wheel's bounds, because a knob centered on the rim sticks
		// out by half its size.
		setClipChildren(false);
	}

	public void setSelectionChangedListener(UiColorSelectionView2.IColorWheelSelectionChanged l){
		mOuterSelectEventListener = l;
	}
	
	/**
	 * HSV value component applied to every color read from the wheel; the wheel position itself
	 * carries only hue and saturation.
	 */
	float mBrightness;
	Rect mKnobRect;
	Paint mKnobPen;
	Size mKnobSize;
	/**
	 * Euclidean distance between two points, in whatever space both share.
	 */
	static double UiISColorWheel_PointDistance(Point a, Point b) {
		return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
	}

	/**
	 * Inner (non-static) view, so when it draws it uses the wheel's shared mKnobRect, mKnobPen and
	 * current color.
	 */
	public class UiISColorKnob extends View {
		
		public UiISColorKnob(Context context) {
			super(context);
		}
		public UiISColorKnob(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}
		public UiISColorKnob(Context context, AttributeSet attrs, int defStyle){
			super(context, attrs, defStyle);
		}
		
		@Override
		protected void onDraw(Canvas canvas){
			int w = getWidth();
			int h = getHeight();
			// Trims the shadow area off the drawing box, then insets it by the stroke width so
			// both rings stay inside the view.
			mKnobRect.set(0, 0, w - dip2px(KNOB_SHADOW_WIDTH), h - dip2px(KNOB_SHADOW_HEIGHT));
			mKnobRect.inset(dip2px(KNOB_ELLIPSE_LINE_WIDTH), dip2px(KNOB_ELLIPSE_LINE_WIDTH));

			// 不透明な塗りつぶし
			mKnobPen.setStyle(Paint.Style.FILL);
			mKnobPen.setColor(getCurrentColor(1.0f));                   // 明るさ100%にする
			canvas.drawCircle(mKnobRect.centerX(), mKnobRect.centerY(), mKnobRect.width()/2, mKnobPen);

			// 黒いふち取り
			mKnobPen.setStyle(Paint.Style.STROKE);
			mKnobPen.setColor(Color.BLACK);
			mKnobPen.setStrokeWidth(CmUtils.dipToPx(KNOB_ELLIPSE_LINE_WIDTH));
			mKnobPen.setShadowLayer(1.0f, CmUtils.dipToPx(KNOB_SHADOW_OFFSET_X), CmUtils.dipToPx(KNOB_SHADOW_OFFSET_Y), Color.argb(255, 0, 0, 0));
			canvas.drawCircle(mKnobRect.centerX(), mKnobRect.centerY(), mKnobRect.width()/2, mKnobPen);

			// 白いふち取り
			mKnobPen.setStyle(Paint.Style.STROKE);
			mKnobPen.setColor(Color.WHITE);
			mKnobPen.setStrokeWidth(CmUtils.dipToPx(KNOB_ELLIPSE_LINE_WIDTH));
			canvas.drawCircle(mKnobRect.centerX(), mKnobRect.centerY(), mKnobRect.width()/2, mKnobPen);
		}

	}
	Point mCenter;
	int mRadius;                     // radius in pixels
	
	int mDefaultColor;
	
	float[] mHSV;
	
	int colorAtPoint(Point point) {
		return colorAtPoint(point, mBrightness);
	}
	/**
	 * The point must already be in image space (see viewToImageSpace). For radius 100 and a point
	 * 50 px from the center, sat = 0.5. atan2 + PI lies in [0, 2PI]; dividing by 2PI gives [0, 1],
	 * capped just under 1 so the hue stays below 360.
	 */
	int colorAtPoint(Point point, float brigtness) {
		// not laid out yet: use the default color
		if (mCenter.x == 0 || mCenter.y == 0){
			Color.colorToHSV(mDefaultColor, mHSV);
			mHSV[2] = brigtness;
			return Color.HSVToColor(mHSV);
		}
		// Works on a copy because viewToImageSpace overwrites its argument.
		Point c = viewToImageSpace(new Point(mCenter));
		double a = Math.atan2((double)(point.x - c.x), (double)(point.y - c.y)) + Math.PI;
		double d = UiISColorWheel_PointDistance(point, c);

		double hue = Math.max(Math.min(a / (2 * Math.PI), 0.9999998807907104), 0);
		double sat = Math.max(Math.min(d / mRadius, 1), 0);

		mHSV[0] = (float)hue * 360.0f;
		mHSV[1] = (float)sat;
		mHSV[2] = brigtness;
		return Color.HSVToColor(mHSV);
	}

	/**
	 * Mutates and returns the same Point. It flips y to point upward, then moves the origin to the
	 * top-left of the wheel's bounding square. Example: a 200x180 view with radius 89 gives an
	 * offset of (11,1), so view point (100,90) becomes (89,89).
	 */
	Point viewToImageSpace(Point point) {
		int max = getWidth();
		int may = getHeight();

		point.y = may - point.y;

		Point r = new Point(Math.round((float)(max/2.0 - mRadius)),
							Math.round((float)(may/2.0 - mRadius)));
		
		point.x -= r.x;
		point.y -= r.y;
		
		return point;
	}

	Point mTouchPoint;
	UiISColorKnob mKnobView;

	/**
	 * Sets the knob's bounds directly, centered on mTouchPoint. At density 2 the knob is 40x42 px;
	 * a touch at (100,90) gives left 80, top 69, right 120, bottom 111. Does nothing when there is
	 * no knob.
	 */
	void updateKnob(){
		if (mKnobView != null){
			int w = mKnobSize.width / 2;
			int h = mKnobSize.height / 2;
			mKnobView.setLeft(mTouchPoint.x - w);
			mKnobView.setTop(mTouchPoint.y - h);
			mKnobView.setRight(mTouchPoint.x + w);
			mKnobView.setBottom(mTouchPoint.y + h);
		}
	}

	int getCurrentColor() {
		return getCurrentColor(mBrightness);
	}
	/**
	 * Converts a copy, so mTouchPoint itself is never shifted. Alpha is forced to 255.
	 */
	public int getCurrentColor(float brightness) {
		Point p = viewToImageSpace(new Point(mTouchPoint));
		int c = colorAtPoint(p, brightness);
		return Color.argb(255, Color.red(c), Color.green(c), Color.blue(c));
	}

	/**
	 * The argument is a color. Its V becomes mBrightness. Before layout the color is only stored
	 * as the default. After layout, hue becomes an angle and saturation a distance s*mRadius from
	 * mCenter; for example, s = 0.5 with radius 89 gives about 44 px.
	 */
	void setCurrentColor(int channel) {
		float h, s, b;
		Color.colorToHSV(channel, mHSV);
		h = mHSV[0] / 360.0f;
		s = mHSV[1];
		b = mHSV[2];
		mBrightness = b;
		if (mCenter.x == 0 || mCenter.y == 0){
			mDefaultColor = channel;
		}else{
			double angle = h * (2 * Math.PI) + (Math.PI / 2);
			float dis = s * mRadius;
			Point point = new Point();
			point.x = mCenter.x + (int)Math.round(dis * Math.cos(angle));
			point.y = mCenter.y + (int)Math.round(dis * Math.sin(angle));
			
			setTouchPoint(point);
			updateKnob();
		}
	}
	
	boolean mSelected;
	/**
	 * A point inside the radius is kept as it is. Any other point is moved onto the rim along the
	 * same direction: with center (100,100) and radius 50, point (200,100) becomes (150,100).
	 */
	void setTouchPoint(Point point){
		if (UiISColorWheel_PointDistance(mCenter, point) < mRadius){
			mTouchPoint = point;
		}else{
			// clamp to the edge of the wheel
			Point relPoint = new Point(point.x - mCenter.x, point.y - mCenter.y);
			double length = Math.sqrt(relPoint.x * relPoint.x + relPoint.y * relPoint.y);
			double nx = relPoint.x / length;
			double ny = relPoint.y / length;
			mTouchPoint = new Point(mCenter.x + Math.round((float)(nx * mRadius)),
									mCenter.y + Math.round((float)(ny * mRadius)));
		}
		updateKnob();
	}

	/**
	 * Replaces any previous knob child; passing null leaves the wheel without a knob.
	 */
	void setKnobView(UiISColorKnob knob){
		if (mKnobView != null){
			this.removeView(mKnobView);
		}
		mKnobView = knob;
		if (mKnobView != null){
			LayoutParams parm = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(mKnobView, parm);
		}
		updateKnob();
	}
	@Override
	public void setSelected(boolean flag) {
		if (mKnobView != null){
			mKnobView.setVisibility(flag ? View.VISIBLE : View.GONE);
		}
		mSelected = flag;
	}
	@Override
	public boolean isSelected() {
		return mSelected;
	}
	
	/**
	 * Changes only the brightness used by later color reads, not the knob position.
	 */
	public void setBrightness(float value) {
		mBrightness = value;
		updateKnob();
	}
	public float getBrightness() {
		return mBrightness;
	}

	/**
	 * Changes visibility without touching mSelected.
	 */
	public void showKnob(boolean flag){
		if (mKnobView != null){
			mKnobView.setVisibility(flag ? View.VISIBLE : View.GONE);
		}
	}
	
	private int dip2px(float dp){
		return Math.round(dp * mDensity);
	}
	/* ---------- ---------- ---------- ----------
			View override
	 ---------- ---------- ---------- ---------- */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b){
		if (changed){
			mRadius = Math.min(getWidth(), getHeight()) / 2 - 1;
			mCenter.x = getWidth() / 2;
			mCenter.y = getHeight() / 2;
            if (mTouchPoint.x < 0 && mTouchPoint.y < 0){
                setCurrentColor(mDefaultColor);
            }
			updateKnob();
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent ev){

		boolean consumed = true;

		if (ev.getPointerCount() == 1){
			switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				setTouchPoint(new Point((int)ev.getX(), (int)ev.getY()));

                setSelected(true);

                if (mOuterSelectEventListener != null){
                    mOuterSelectEventListener.onColorWheelSelected(getCurrentColor());
                }
				break;
			default:
				break;
			}
		}else{
			consumed = super.onTouchEvent(ev);
		}
		
		return consumed;
	}

}
