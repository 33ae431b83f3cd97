/*
 * A circular slider view whose value is the angle of the touched point around the view's centre,
 * counted counter-clockwise from the right-hand axis. Styled attributes set sizes and colours, and
 * onMeasure derives the centre, radius and margins that both onDraw and onTouchEvent read. A touch
 * becomes an angle in radians, setAngle stores it, passes the rounded degree value to the listener
 * and requests a redraw. While disabled, the ball is hidden and notifications are suppressed
 * unless forced; a touch re-enables the slider and forces a notification.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.noteanytime.R;

public class UiAngleSlider extends View {

	//--------------------------------------------------------
	// NOTE : 円の上をタッチ・ドラッグした位置の角度を値とするスライダー
	//--------------------------------------------------------

	//--------------------------------------------------------
	// [定数]
	//--------------------------------------------------------
	private static final String m0dig = "0°";
	private static final String m180dig = "180°";
	private static final String m90dig = "90°";
	private static final String m270dig = "270°";

	//--------------------------------------------------------
	// [インタフェース]
	//--------------------------------------------------------
	public interface IOnValueChanged {
		/**
		 * Receives the value from getAngleDegree, so it gets whole degrees rather than the stored
		 * radians.
		 */
		void onValueChanged(int value);
	}

	//--------------------------------------------------------
	// [レイアウト指定]
	//--------------------------------------------------------

	// コントロールの線の太さ
	float mCircleStrokeWidth = 8.0f;

	// 軸の太さ
	float mAxisStrokeWidth = 2.0f;

	// 軸のコントロールの丸の外に適用されるmargin
	float mAxisMargin = 10;

	//　ボールの半径
	float mBallRadius = 10;

	//　テキストのフォントサイズ
	float mFontSize = 10;

	//　マージンの半径に対する比率
	float mCircleMarginRatio = 0.15f;

	//　コントロールの枠線の色とテキストの色
	int mLineColor = Color.rgb(66, 76, 91);

	//　スライダーの色
	int mBallColor = Color.rgb(13, 159, 190);



	//--------------------------------------------------------
	// [Model]
	//--------------------------------------------------------

	// 角度値 : ラディアン
	float mAngle = 0.0f;

	// 中心座標
	float mCenterX = 0.0f;
	float mCenterY = 0.0f;

	// 半径
	float mRadius = 0.0f;

	// マージン
	float mCircleMargin = 50;

	//--------------------------------------------------------
	// [interface]
	//--------------------------------------------------------
	IOnValueChanged mOnValueChanged = null;

	//--------------------------------------------------------
	// [初期化]
	//--------------------------------------------------------
	public UiAngleSlider(Context context) {
		super(context);
		init(context);
	}

	public UiAngleSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UiAngleSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);

		// スタイルの取得
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiAngleSlider);
		// Each attribute falls back to the field's initial value when absent; dimensions come back
		// in pixels, while the font size and margin ratio are plain floats.
		mCircleStrokeWidth = a.getDimension(R.styleable.UiAngleSlider_circle_stroke_width,mCircleStrokeWidth);
		mAxisStrokeWidth = a.getDimension(R.styleable.UiAngleSlider_axis_stroke_width,mAxisStrokeWidth);
		mAxisMargin = a.getDimension(R.styleable.UiAngleSlider_axis_margin,mAxisMargin);
		mBallRadius = a.getDimension(R.styleable.UiAngleSlider_ball_radius,mBallRadius);
		mFontSize = a.getFloat(R.styleable.UiAngleSlider_font_size, mFontSize);
		mCircleMarginRatio = a.getFloat(R.styleable.UiAngleSlider_cirgle_margin_ratio, mCircleMarginRatio);
		mLineColor = a.getColor(R.styleable.UiAngleSlider_line_color, mLineColor);
		mBallColor = a.getColor(R.styleable.UiAngleSlider_ball_color, mBallColor);
		// Recycle only after every read, since the TypedArray can't be used afterwards.
		a.recycle();
		// Runs after mFontSize is read so the dp-to-pixel conversion uses the styled size.
		init(context);
	}

	//　ショートカットでピクセルが取得できるように
	int mFontSizePx = -1;
	/**
	 * The negative sentinel in mFontSizePx means the conversion happens only on the first call.
	 */
	private void init(Context context) {

		if (mFontSizePx<0) {
			// Treats mFontSize as dp: 10 dp on a display with density 2.0 gives 20 px.
			mFontSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mFontSize, context.getResources().getDisplayMetrics());
		}

	}

	//--------------------------------------------------------
	// [Public Interface]
	//--------------------------------------------------------

	public void setOnValueChangedListener( IOnValueChanged callback ) {
		mOnValueChanged = callback;
	}
	public void setAngleDegree(int angle) {
		setAngleDegree(angle, false);
	}
	public void setAngleDegree(int angle, boolean forceNotify) {
		// Normalises into 0..359, e.g. -90 % 360 = -90, plus 360 gives 270; 450 gives 90.
		angle = angle % 360;
		if(angle < 0) {
			angle += 360;
		}
		setAngle((float)Math.toRadians(angle),forceNotify);
	}
	public int getAngleDegree() {
		// Rounding can reach 360, e.g. 359.6° rounds to 360, and the modulo folds that back to 0.
		return (int)(Math.round(Math.toDegrees(mAngle)) % 360);
	}
	public void setAngle(float value) {
		setAngle(value,false);
	}
	public void setAngle(float value, boolean forceNotify) {
		// An unchanged value without forceNotify neither notifies nor redraws.
		if (mAngle != value || forceNotify) {
			mAngle = value;

			// mOnValueChangedがnullでない場合には通知（無効状態では強制指定時のみ）
			if (mOnValueChanged != null) {
				// Returning here also skips postInvalidate, though the stored angle has already
				// changed; the ball isn't drawn while disabled.
				if (!isEnabled() && !forceNotify) {
					return;
				}
				mOnValueChanged.onValueChanged(getAngleDegree());
			}

			// 表示のみの更新
			postInvalidate();
		}
	}

	public float getAngle() {
		return mAngle;
	}


	//--------------------------------------------------------
	// [Override]
	//--------------------------------------------------------
	private void initDimmension(int w,int h) {
		// 半径の計算（一番短い辺-マージン-線の太さ）
		// 横長の場合は2px小さくする
		mRadius = (Math.min(w,h) / 2) - (mCircleStrokeWidth / 2) -  mAxisMargin;
		if (h < w) {
			mRadius = mRadius - 2;
		}

		// The margin scales with the circle so the degree labels drawn past the axis ends keep
		// room inside the view.
		mCircleMargin = (mRadius + mAxisMargin) * mCircleMarginRatio;
		mRadius = mRadius - mCircleMargin;

		// 縦横のセンター
		mCenterX = w/2;
		mCenterY = h/2;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Geometry is recomputed on each measure pass, so draws and touches use the current size.
		initDimmension(getMeasuredWidth(),getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();

		// 背景のレンダリング
		{
			Drawable background = getBackground();
			if (background !=null) {
				// The background is drawn by hand over the full bounds before the circle.
				background.setBounds(0, 0, (int)w, (int) h);
				background.draw(canvas);
			}
		}

		// 外円描画
		Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		pen.setStyle(Paint.Style.STROKE);
		pen.setColor(mLineColor);
		pen.setStrokeWidth(mCircleStrokeWidth);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, pen);

		// 軸を表現
		// 線の端は丸くする
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setStrokeWidth(mAxisStrokeWidth);
		// Both axes overshoot the circle by mAxisMargin at each end; the labels are placed
		// relative to those ends.
		canvas.drawLine(mCenterX-mRadius-mAxisMargin, mCenterY, (mCenterX+mRadius)+mAxisMargin, mCenterY, pen);
		canvas.drawLine(mCenterX, (mCenterY-mRadius)-mAxisMargin, mCenterX, (mCenterY+mRadius)+mAxisMargin, pen);

		// ボールを表現
		if(isEnabled()) {

			// 座標の計算
			float posX = (float)Math.cos(mAngle) * mRadius;
			// Screen y grows downward, so posY is subtracted: an angle of π/2 puts the ball
			// straight above the centre.
			float posY = (float)Math.sin(mAngle) * mRadius;
			pen.setColor(mBallColor);
			canvas.drawLine(mCenterX, mCenterY, mCenterX + posX, mCenterY - posY, pen);
			// 描画
			pen.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mCenterX + posX, mCenterY - posY, mBallRadius, pen);
		}
		else {
			// Only the style changes here, so the labels below are drawn filled in either state.
			pen.setStyle(Paint.Style.FILL);
		}

		// 数値の表現
		pen.setColor(mLineColor);
		pen.setTextSize(mFontSizePx);
		pen.setTypeface(Typeface.DEFAULT_BOLD);
		Paint.FontMetrics fm = pen.getFontMetrics();

		// 各角度のラベルをレンダリング
		float cw = pen.measureText(m0dig,0,1);
		// Font ascent is negative, so subtracting a third of it lowers the baseline and roughly
		// centres the text on the horizontal axis.
		canvas.drawText(m0dig, mCenterX + mRadius + mAxisMargin + cw, mCenterY - (fm.ascent / 3) , pen);
		cw = pen.measureText(m180dig);
		// Shifted left by its full width so the text ends exactly at the left axis end.
		canvas.drawText(m180dig, mCenterX - mRadius - mAxisMargin - cw, mCenterY  - (fm.ascent/3) , pen);
		cw = pen.measureText(m90dig,0,m90dig.length()-1);
		// Width is measured without the trailing degree sign so the digits, not the whole label,
		// are centred on the vertical axis.
		canvas.drawText(m90dig, mCenterX - (cw / 2), mCenterY - mRadius - mAxisMargin - fm.descent, pen);
		cw = pen.measureText(m270dig,0,m270dig.length()-1);
		// Baseline moves below the bottom axis end by the font's top-to-bottom extent so the label
		// clears the line.
		canvas.drawText(m270dig, mCenterX - (cw / 2), mCenterY + mRadius + mAxisMargin - fm.top + fm.bottom, pen);

	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		//------------------------------------------------
		// NOTE:マルチタッチ時はイベントを奪わない
		//------------------------------------------------
		if ( e.getPointerCount() != 1 ) {
			// With more than one finger, the event is left to the default View handling.
			return super.onTouchEvent( e );
		}

		// DOWN時は親によるイベントの横取りを禁止し、DOWN/MOVE/UP以外では角度を更新しない
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Falls through to the shared break, so a DOWN also updates the angle.
			getParent().requestDisallowInterceptTouchEvent(true);
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			break;
		default:
			// Other actions, such as CANCEL, are consumed without changing the angle.
			return true;
		}

		//----------------------------------------------------------------
		// NOTE:タッチ位置の計算
		//----------------------------------------------------------------
		float x = e.getX() - mCenterX;
		// y is flipped so upward is positive, matching the angle convention used in onDraw.
		float y = -(e.getY() - mCenterY);

		// タッチした位置から距離と角度を計算
		float op = (float)Math.sqrt((x*x) + (y*y));
		// Touches within 0.01 px of the centre are ignored, which also avoids dividing by zero.
		if(op > 0.01f) {
			// acos only spans 0..π, so the sign of asin decides the half: a touch straight below
			// gives acos = π/2, asin < 0, and 2π - π/2 = 3π/2, i.e. 270°.
			float angle = (float)Math.acos(x/op);
			float angleSide = (float)Math.asin(y/op);
			// 無効状態からのタッチでは強制的に通知する
			boolean forceNotify = !isEnabled();
			setEnabled(true);
			// A touch exactly on the right axis gives asin 0 and stores 2π, which getAngleDegree
			// reports as 0.
			setAngle(angleSide > 0.0f ? angle : (float)(Math.PI*2) - angle,forceNotify);
		}

		return true;
	}
}
