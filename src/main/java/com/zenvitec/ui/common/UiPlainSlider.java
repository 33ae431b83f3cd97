/*
 * A slider control that draws a colored bar, tick marks with value labels, a tracker handle and,
 * in horizontal mode, a balloon showing the current value. The position is kept on a fixed 0-1000
 * scale and mapped to a value either linearly between min and max or piecewise between the entries
 * of a tick list. Touch events are first passed to UiDragInterceptionInhibitor; when it accepts
 * one, the touch coordinate becomes a position through the inner UiPlainBar, and setCurrentPos
 * stores it, redraws and notifies the listener. The bar object and the inhibitor are created by
 * init, which the XML constructor calls at once and the code-only constructor defers until the
 * view is attached to a window. onLayout recomputes the bar geometry and delivers any position the
 * listener has not yet been told about.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;

import java.text.DecimalFormat;

/**
 * スライダー＋ラベルコントロール(マルチカラー対応)
 */
public class UiPlainSlider extends View
{
    /**
     * Receives each accepted position change; finished is false while a drag is in progress and
     * true for programmatic changes and for the release that ends a drag which moved the slider.
     */
    public interface IOnValueChanged {
    	/**
    	 * @param pos		指定した値(0-1000)
    	 * @param value		指定した値(min-max)
    	 * @param finished	true でエンドイベント
    	 */
        void onValueChanged(int pos, int value, boolean finished);
    }
    
    /**
     * Every position in this class is on this 0-1000 scale; POS_RANGE is the divisor in all the
     * rounded position, value and pixel conversions.
     */
    public static final int POS_MIN	= 0;
    public static final int POS_MAX	= 1000;
    public static final int POS_RANGE	= (POS_MAX - POS_MIN);

    /**
     * Default sizes in dp, converted to pixels by initMetrics and overridable by XML attributes.
     */
    private static final int	DP_TICK_WIDTH			= 2;
    private static final int	DP_TICK_HEIGHT			= 4;
    private static final int	DP_TRACKER_WIDTH		= 12;
    private static final int	DP_TRACKER_HEIGHT		= 10;
    private static final int	DP_LABEL_HEIGHT			= 40;
    private static final int	DP_BAR_HEIGHT			= 18;
    private static final int	DP_LABEL_TEXT_SIZE		= 15;
    private static final int	DP_BALLOON_TEXT_SIZE	= 18;
    private static final int	DP_BALLOON_WIDTH		= 40;
    private static final int	DP_BALLOON_HEIGHT		= 35;
    private static final int	DP_BALLOON_SPACING		= 3;
    private static final int	DP_INNER_MARGIN_LEFT	= 30;
    private static final int	DP_INNER_MARGIN_TOP		= 25;
    private static final int	DP_INNER_MARGIN_RIGHT	= 30;
    private static final int	DP_INNER_MARGIN_BOTTOM	= 30;
    
    /**
     * 縦表示？
     */
    private boolean				mVertical		= false;
    
    /**
     * 分割数(ティック位置を指定しないとき)
     */
    private int					mDivision		= 4;
    
    /**
     * 色
     */
    private int					mColor0			= 0xffd0d0d0;
    /**
     * End color of the bar gradient; when it equals mColor0 the bar is filled with a single solid
     * color.
     */
    private int					mColor1			= 0xffd0d0d0;
    
    /**
     * 値の範囲(ティック位置を指定しないとき)
     */
    private int					mValueMin		= 0;
    /**
     * The constructor keeps mValueMin strictly below mValueMax, so value2pos never divides by zero
     * in linear mode.
     */
    private int					mValueMax		= 100;
    
    /**
     * スライダー値精度
     * 1 : 整数のみ、それ以外 : 値をこの数で割り、小数１位まで表示
     */
    private int					mPrecision		= 1;
    
    /**
     * 基準値
     */
    private int					mDefaultValue	= -1;
    
    /**
     * 値なし?
     */
    private boolean				mNoValue		= false;
    
    /**
     * スクロールを抑制(ドラッグ開始の閾をゼロに)
     */
    private boolean				mBlockParentScroll = false;
    
    /**
     * スライダー値ラベルの背景色
     */
    private int					mLabelBgColor	= 0;

    /**
     * 目盛り線の色
     */
    private int					mTickColor		= 0xff808080;
    
    /**
     * 目盛り線の幅
     */
    private int					mTickWidth		= 3;

    /**
     * スライダー値ラベル「文字」の色
     */
    private int					mLabelColor		= 0xff000000;
    
    /**
     * バルーンの文字色
     */
    private int					mBalloonTextColor = 0xffffffff;
    
    /**
     * デフォルトのときのバルーンの文字色
     */
    private int					mBalloonTextColorOnDefault = 0xffff8050;
    
    /**
     * 目盛り位置
     */
    private TickInfo[]			mTickList		= null;
    
    /**
     * 現在の設定位置
     */
    private int					mCurrentPos 	= 0;
    /**
     * Last position delivered to the listener, starting at -1 so the first layout sends an event.
     * It only advances when a listener is set and mNoValue is false, so until then each layout
     * retries.
     */
    private int					mNotifiedPos 	= -1;
    
    /**
     * 描画コンテキスト
     */
    private UiPlainBar			mBar			= null;

    /**
     * ドラッグ阻害エリア
     */
    private UiDragInterceptionInhibitor	mInterceptionInhibiter = null;

    /**
     * 値変更中
     */
    private boolean				mValueChanging 	= false;
    
    /**
     * 原点
     */
    private int					mOrgPos			= 0;
    
    /**
     * 初期化済み？
     */
    private boolean				mInitialized	= false;
    
    /**
     * 値変更コールバック
     */
    private IOnValueChanged		mValueChangedListener;
    
    /**
     * DPI metrics
     */
    private float				mDensity		= 1.0f;
	
    /**
     * With precision 10 a value of 25 prints as "2.5" and 30 as "3", because '#' drops a zero
     * fraction.
     */
    private final DecimalFormat	mDecimalFormat = new DecimalFormat("0.#");	// 小数点以下は最大１桁

    /**
     * この属性値達はピクセル単位です
     */
    private int				mLabelHeight;
    /**
     * Filled from the dp defaults by initMetrics, then replaced by XML dimension attributes in the
     * three-argument constructor.
     */
    private int				mBarHeight;
    private int				mTickHeight;
    private int				mTrackerWidth;
    private int				mTrackerHeight;
    private int				mLabelTextSize;
    private int				mBalloonTextSize;
    private int				mBalloonHeight;
    private int				mBalloonWidth;
    private int				mBalloonSpacing;
    private int				mInnerMarginLeft;
    private int				mInnerMarginTop;
    private int				mInnerMarginRight;
    private int				mInnerMarginBottom;
    
	/**
	 * コンストラクタ
	 * @param context
	 */
    public UiPlainSlider(Context context)
    {
        super(context);
        
        mInitialized = false;
        
        // Pixel sizes must exist before anything measures or draws.
        initMetrics(context);
            
        // This constructor defers init until attachment, so setVertical and blockParentScroll
        // called after construction are still read when the inhibitor is created.
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewDetachedFromWindow(View v) {}
			
			@Override
			public void onViewAttachedToWindow(View v) {
				// The flag keeps a detach and re-attach from building a second bar and inhibitor.
				if(!mInitialized) init(getContext());
			}
		});
    }
    
    /**
     * コンストラクタ
     * @param context
     * @param attrs
     * @param defStyle
     */
    public UiPlainSlider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        mInitialized = false;

        initMetrics(context);
            
        // Each attribute falls back to the field's current value, so an absent attribute keeps the
        // built-in default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiPlainSlider);
        mVertical	= a.getBoolean(R.styleable.UiPlainSlider_vertical, mVertical);
        mDivision	= a.getInteger(R.styleable.UiPlainSlider_division, mDivision);
        mColor0		= a.getColor(R.styleable.UiPlainSlider_color0, mColor0);
        // color1 falls back to the color0 just read, so setting only color0 gives a solid bar.
        mColor1		= a.getColor(R.styleable.UiPlainSlider_color1, mColor0);
        mValueMin	= a.getInteger(R.styleable.UiPlainSlider_value_min, mValueMin);
        mValueMax	= a.getInteger(R.styleable.UiPlainSlider_value_max, mValueMax);
        // Reversed bounds are swapped, and equal bounds become a span of 100: value_min 5 with
        // value_max 5 yields 5 to 105.
        if(mValueMin > mValueMax){
        	int temp = mValueMin; //swap
        	mValueMin = mValueMax;
        	mValueMax = temp;
        }else if(mValueMin == mValueMax) mValueMax = mValueMin + 100;
        
        // Only 1 and 10 are accepted here; any other value is logged and replaced by 1.
        mPrecision	= a.getInteger(R.styleable.UiPlainSlider_value_precision, 1);
        if(mPrecision != 1 && mPrecision != 10){
        	CmLog.error("MadSlider: unknown precision %d", mPrecision);
        	mPrecision = 1;
        }
        
        mLabelColor		= a.getInteger(R.styleable.UiPlainSlider_label_text_color, mLabelColor);
        mLabelBgColor	= a.getColor(R.styleable.UiPlainSlider_label_bg_color, mLabelBgColor);
        mBalloonTextColor	= a.getColor(R.styleable.UiPlainSlider_balloon_text_color, mBalloonTextColor);
        mTickColor		= a.getColor(R.styleable.UiPlainSlider_tick_color, mTickColor);

        // Dimension attributes fall back to the pixel sizes initMetrics just computed from the dp
        // constants.
        mLabelHeight	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_label_height, mLabelHeight);
        mBarHeight		= a.getDimensionPixelSize(R.styleable.UiPlainSlider_bar_height, mBarHeight);
        mTickWidth		= a.getDimensionPixelSize(R.styleable.UiPlainSlider_tick_width, mTickWidth);
        mTickHeight		= a.getDimensionPixelSize(R.styleable.UiPlainSlider_tick_height, mTickHeight);
        mTrackerWidth	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_tracker_width, mTrackerWidth);
        mTrackerHeight	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_tracker_height, mTrackerHeight);
        mLabelTextSize	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_label_text_size, mLabelTextSize);
        mBalloonTextSize = a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloon_text_size, mBalloonTextSize);
        mBalloonHeight	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloon_height, mBalloonHeight);
        mBalloonWidth	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloon_width, mBalloonWidth);
        mBalloonSpacing	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloon_spacing, mBalloonSpacing);
        mInnerMarginLeft	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_inner_margin_left, mInnerMarginLeft);
        mInnerMarginTop		= a.getDimensionPixelSize(R.styleable.UiPlainSlider_inner_margin_top, mInnerMarginTop);
        mInnerMarginRight	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_inner_margin_right, mInnerMarginRight);
        mInnerMarginBottom	= a.getDimensionPixelSize(R.styleable.UiPlainSlider_inner_margin_bottom, mInnerMarginBottom);
        
        mBlockParentScroll	= a.getBoolean(R.styleable.UiPlainSlider_block_parent_scroll, mBlockParentScroll);
        
        a.recycle();

        // init runs immediately here, so the orientation and scroll-block settings read from XML
        // decide how the inhibitor is built; later setter calls do not rebuild it.
        init(context);
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 15 dp gives 22.5, which rounds to 23.
     */
    private int dip2px(float dip) { return Math.round(dip * mDensity); }

    /**
     * Calling this again resets every pixel size to its dp default, discarding XML and setter
     * values.
     */
    public void initMetrics(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mLabelHeight = dip2px(DP_LABEL_HEIGHT);
        mBarHeight = dip2px(DP_BAR_HEIGHT);
        mLabelTextSize = dip2px(DP_LABEL_TEXT_SIZE);
        mBalloonTextSize = dip2px(DP_BALLOON_TEXT_SIZE);
        mTickWidth = dip2px(DP_TICK_WIDTH);
        mTickHeight = dip2px(DP_TICK_HEIGHT);
        mTrackerWidth = dip2px(DP_TRACKER_WIDTH);
        mTrackerHeight = dip2px(DP_TRACKER_HEIGHT);
        mBalloonHeight = dip2px(DP_BALLOON_HEIGHT);
        mBalloonWidth = dip2px(DP_BALLOON_WIDTH);
        mBalloonSpacing = dip2px(DP_BALLOON_SPACING);
        mInnerMarginLeft = dip2px(DP_INNER_MARGIN_LEFT);
        mInnerMarginRight = dip2px(DP_INNER_MARGIN_RIGHT);
        mInnerMarginTop = dip2px(DP_INNER_MARGIN_TOP);
        mInnerMarginBottom = dip2px(DP_INNER_MARGIN_BOTTOM);
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public UiPlainSlider(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * 値変更コールバックを指定
     * @param listener
     */
    public void setValueChangedListener(IOnValueChanged listener)
    {
    	mValueChangedListener = listener;
    }
    
    /**
     * 初期化
     * @param context
     */
    private void init(Context context)
    {
	    // The bar loads its nine-patch drawables in its constructor, so resources must be
	    // reachable at this point.
	    mBar	= new UiPlainBar(this);
	    // The second argument is 1 for vertical and 2 for horizontal layout.
	    mInterceptionInhibiter = new UiDragInterceptionInhibitor(this, mVertical ? 1 : 2);
	    // A zero threshold is applied only when parent scrolling is to be blocked.
	    if(mBlockParentScroll) mInterceptionInhibiter.setThreshold(0);
	    
	    mInitialized = true;
    }
    
    /**
     * 値からラベル文字列を構成する
     * @param value
     * @return
     */
    private String composeLabelString(int value)
    {
    	// Precision 1 prints the integer; otherwise the value is divided by the precision and
    	// formatted to one decimal, so 125 with precision 10 becomes "12.5".
    	String s;
    	
		if(mPrecision == 1) s = Integer.toString(value);
		else				s = mDecimalFormat.format((float) value / (float) mPrecision);
		
		return s;
    }

    /**
     * 場所・値が変更時に呼ばれる
     */
    private void onValueChanged(boolean finished)
    {
        // 再描画
        postInvalidate();
        
        // 通知イベント
        fireValueChangedEvent(finished);
    }
    
    /**
     * 値変更コールバック
     */
    private void fireValueChangedEvent(boolean finished)
    {
        // 通知イベント
        if(mValueChangedListener != null && !mNoValue)
        {
        	// Recorded before the callback so onLayout does not resend this position; skipped
        	// entirely when no listener is set or mNoValue is true.
        	mNotifiedPos = mCurrentPos;
        	mValueChangedListener.onValueChanged(mCurrentPos, pos2value(mCurrentPos), finished);
        }
    }
    
    /**
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Bar geometry must be refreshed from the new size before any notification or drawing uses
        // it.
        mBar.initDimmension();
        
        // Delivers, as a finished event, a position set before a listener existed or while
        // notification was suppressed.
        if(mNotifiedPos != mCurrentPos) fireValueChangedEvent(true);
    }

    /**
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The super call supplies the default measurement for the axis along the slider; only the
        // cross axis is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Cross-axis size is label area plus bar plus the two margins on that axis: at density 1
        // horizontally, 40 + 18 + 25 + 30 = 113 px.
        int size = mLabelHeight + mBarHeight;
        if(mVertical)
        {
        	setMeasuredDimension(calcMeasuredSize(widthMeasureSpec, size + mInnerMarginLeft + mInnerMarginRight), getMeasuredHeight());
        }
        else
        {
        	setMeasuredDimension(getMeasuredWidth(), calcMeasuredSize(heightMeasureSpec, size + mInnerMarginTop + mInnerMarginBottom));
        }
    }
    
    /**
     * EXACTLY keeps the parent's size, AT_MOST caps the wanted size (limit 80 with 113 wanted
     * gives 80), and UNSPECIFIED uses the wanted size.
     */
    private int calcMeasuredSize(int measureSpec, int mySize)
    {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
        case MeasureSpec.EXACTLY:
        	break;

        case MeasureSpec.AT_MOST:
            size = Math.min(size, mySize);
            break;

        case MeasureSpec.UNSPECIFIED:
        default:
            size = mySize;
            break;
        }
        return size;
    }
    
    /**
     * 分割数を指定(2以上のときのみ有効)
     * @param division
     */
    public void setDivision(int division)
    {
    	// Values below 2 are ignored; mDivision is the divisor for tick spacing in onDraw.
    	if(division >= 2) mDivision = division;
    }
    
    /**
     * スライダーバー色を指定
     * @param color0	左
     * @param color1	右
     */
    public void setSliderColor(int color0, int color1)
    {
    	// Redraw is requested only after init has created the bar; earlier calls just store the
    	// colors.
    	mColor0 = color0;
    	mColor1 = color1;
        if(mBar != null) postInvalidate();
    }

    /**
     * スライダーバー色を指定
     * @param color0
     */
    public void setSliderColor(int color0)
    {
    	mColor0 = mColor1 = color0;
        if(mBar != null) postInvalidate();
    }
    
    /**
     * ラベル表示域高さを指定(px)
     * @param height
     */
    public void setLabelHeight(int height)
    {
    	// Like the other size setters, this only invalidates and does not request a new layout, so
    	// the measured size is not recalculated here.
    	mLabelHeight = height;
        if(mBar != null) postInvalidate();
    }
    
    /**
     * ティック高さを指定(px)
     * @param height
     */
    public void setTickHeight(int height)
    {
    	mTickHeight = height;
        if(mBar != null) postInvalidate();
    }
    
    /**
     * スライダーバー高さを指定(px)
     * @param height
     */
    public void setBarHeight(int height)
    {
    	mBarHeight = height;
        if(mBar != null) postInvalidate();
    }
    
    /**
     * ラベル文字サイズを指定(px)
     * @param size
     */
    public void setLabelSize(int size)
    {
    	mLabelTextSize = size;
        if(mBar != null) postInvalidate();
    }
    
    /** @see #mInnerMarginLeft */
    public void setInnerMargin(int left, int top, int right, int bottom) {
    	// The margins shift both the drawing origin in onDraw and the touch-to-position mapping in
    	// onTouchEvent.
    	mInnerMarginLeft = left;
    	mInnerMarginTop = top;
    	mInnerMarginRight = right;
    	mInnerMarginBottom = bottom;
        if(mBar != null) postInvalidate();
    }
    
    /** @see #mInnerMarginLeft */
    public void setInnerMarginLeft(int left, boolean redraw) {
        mInnerMarginLeft = left;
        // The redraw flag lets a caller change both margins and request one redraw at the end.
        if(mBar != null) if (redraw) postInvalidate();
    }
    
    /** @see #mInnerMarginRight */
    public void setInnerMarginRight(int right, boolean redraw) {
        mInnerMarginRight = right;
        if(mBar != null) if (redraw) postInvalidate();
    }

    /**
     * ティック位置情報を指定。setDivision()に優先する
     * @param ticklist
     */
    public void setTickList(TickInfo[] ticklist)
    {
    	// The array must hold at least one tick; mDivision becomes the interval count and the
    	// value bounds come from the first and last ticks, swapped if descending. The lookups in
    	// pos2value and value2pos search intervals between neighbouring ticks, so ticks should
    	// rise in both pos and value.
    	mTickList = ticklist;
    	mDivision = mTickList.length - 1;
    	
    	mValueMax = mTickList[mDivision].value;
    	mValueMin = mTickList[0].value;
    	if(mValueMax < mValueMin){
    		int temp = mValueMax; //swap
    		mValueMax = mValueMin;
    		mValueMin = temp;
    	}
    }
    
    /**
     * 基準値を指定。
     * @param value
     */
    public void setDefaultValue(int value)
    {
    	// Redraws only on a real change; the default value picks a different balloon text color.
    	if(mDefaultValue != value){
    		mDefaultValue = value;
            postInvalidate();
        }
    }
    
    /**
     * スライダー値精度を指定 1 : 整数のみ、それ以外 : 値をこの数で割り、小数１位まで表示
     * @param precision
     */
    public void setPrecision(int precision)
    {
    	// Unlike the constructor, this accepts any value; every value other than 1 is used as a
    	// divisor in composeLabelString.
    	mPrecision = precision;
    }
    
    /**
     * 縦表示？
     * 必ずレイアウトに組み込まれる前のタイミングで設定すること
     */
    public void setVertical(boolean vertical)
    {
        // Only takes effect on the inhibitor if set before init runs, and on the measured size
        // only at the next measure pass.
        mVertical = vertical;
    }

    /**
     * 親のスクロールを抑制するか
     * @param block
     */
    public void blockParentScroll(boolean block)
    {
    	// Read only by init, so it must be set before init runs.
    	mBlockParentScroll = block;
    }
    
    // 位置
    
    /**
     * 設定されている位置を返す(0-1000)
     * @return 設定中位置(0-1000)
     */
    public int getCurrentPos() { return mCurrentPos; }

    /**
     * 設定されている値を返す
     * @return
     */
    public int getCurrentValue() { return pos2value(mCurrentPos); }
    
    /**
     * 位置設定
     * @param pos (0-1000)
     */
    public void setCurrentPos(int pos) { setCurrentPos(pos, false); }

    /**
     * 位置設定
     * @param pos (0-1000)
     */
    public void setCurrentPos(int pos, boolean force)
    {
    	// Positions are clamped first: 1200 becomes 1000 and -5 becomes 0.
    	boolean finished = false;
    	// 位置範囲チェック
    	if(pos < POS_MIN)		pos = POS_MIN;
    	else if(pos > POS_MAX)	pos = POS_MAX;
    	
    	// An unchanged position is ignored unless forced.
    	if(mCurrentPos != pos || force){
    		mCurrentPos = pos;
    		// A disabled view stores the new position but neither redraws nor notifies, unless
    		// forced.
    		if(isEnabled() || force) {
    			// Any accepted position clears the no-value state, so the balloon text and
    			// notifications return.
    			mNoValue = false;
    			// During a drag the event is marked unfinished; outside a drag every accepted
    			// change is finished.
    			if(mValueChanging) finished = false;
    			else finished = true;
    			onValueChanged(finished);
    		}
    	}
    }
    
    /**
     * 値設定
     * @param value (min-max)
     */
    public void setCurrentValue(int value) { setCurrentValue(value, false); }

    /**
     * 値設定
     * @param value(min-max), force
     */
    public void setCurrentValue(int value, boolean force) { setCurrentPos(value2pos(value), force); }

    /**
     * 未設定
     */
    public void setNoValue() { mNoValue = true; }
    
    /**
     * 位置から値へ変換
     * @param pos (0-1000)
     */
    public int pos2value(int pos)
    {   	
    	// Linear mode rounds to the nearest value: with range 0-100, pos 333 gives (100*333 +
    	// 500)/1000 = 33 and pos 335 gives 34.
    	int ret = 0;
    	
    	if(mTickList == null)
    	{
    		if(pos <= POS_MIN)			ret = mValueMin;
    		else if(pos >= POS_MAX)		ret = mValueMax;
    		else						ret = mValueMin + ((mValueMax - mValueMin) * pos + POS_RANGE / 2) / POS_RANGE;
    	}
    	else
    	{
    		// POS_MIN is 0, so this indexes the first tick.
    		if(pos <= POS_MIN)			ret = mTickList[POS_MIN].value;
    		else if(pos >= POS_MAX)		ret = mTickList[mTickList.length - 1].value;
    		else{
    			// 位置からティック区間を逆引き
    			for(int i = mTickList.length - 1; i > 0; i--){
    				// Intervals are scanned from the last down and the first match wins; a
    				// position covered by no interval leaves the result at 0.
    				final TickInfo tickLower = mTickList[i - 1];
    				final TickInfo tickUpper = mTickList[i];
    				if(tickLower.pos <= pos && pos <= tickUpper.pos) {
    					// With ticks (0,0), (500,10), (1000,100), pos 750 gives 10 + (90*250 +
    					// 250)/500 = 10 + 45 = 55.
    					ret = tickLower.value + 
    							((tickUpper.value - tickLower.value) * (pos - tickLower.pos) + (tickUpper.pos - tickLower.pos) / 2) / 
    							(tickUpper.pos - tickLower.pos);
    					break;
    				}
    			}
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * 値から位置へ変換
     * @param value (min-max)
     */
    public int value2pos(int value)
    {   	
    	// Linear mode rounds to the nearest position: with range 0-100, value 33 gives (33*1000 +
    	// 50)/100 = 330.
    	int ret = 0;
    	
    	if(mTickList == null)
    	{
    		if(value <= mValueMin)		ret = POS_MIN;
    		else if(value >= mValueMax)	ret = POS_MAX;
    		else						ret = POS_MIN + ((value - mValueMin) * POS_RANGE + (mValueMax - mValueMin) / 2) / (mValueMax - mValueMin);
    	}
    	else
    	{
    		// In tick mode mValueMin and mValueMax are the bounds taken from the tick list in
    		// setTickList.
    		if(value <= mValueMin)		ret = POS_MIN;
    		else if(value >= mValueMax)	ret = POS_MAX;
    		else{
    			// 値からティック区間を逆引き
    			for(int i = mTickList.length - 1; i > 0; i--){
    				// With ticks (0,0), (500,10), (1000,100), value 55 gives 500 + (500*45 +
    				// 45)/90 = 500 + 250 = 750.
    				final TickInfo tickLower = mTickList[i - 1];
    				final TickInfo tickUpper = mTickList[i];
    				if(tickLower.value <= value && value <= tickUpper.value) {
    					ret = tickLower.pos + 
    							((tickUpper.pos - tickLower.pos) * (value - tickLower.value) + (tickUpper.value - tickLower.value) / 2) / 
    							(tickUpper.value - tickLower.value);
    					break;
    				}
    			}
    		}
    	}
    	
    	return ret;
    }

    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event the inhibitor accepts is reported as consumed, including actions that are
        // ignored.
        boolean ret = true;

        // Events the inhibitor does not accept get the default View handling.
        if(mInterceptionInhibiter.onTouchEvent(event))
        {
        	boolean finished = false;
        	
        	int action = event.getAction();
        	switch(action)
            {
        	    case MotionEvent.ACTION_DOWN:
                	// The drag start is recorded so ACTION_UP can tell whether the drag moved; the
                	// down event then also moves the tracker to the touch point.
                	mOrgPos = mCurrentPos;
                	mValueChanging = true;
                	break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                	break;
                // A cancel ends the drag without updating the position, so no finished event is
                // sent for it.
                case MotionEvent.ACTION_CANCEL:
                    mValueChanging = false;
                    return ret;
                default:
                    return ret;
            }
        	int pos;
        	// Subtracting the inner margin turns view-local event coordinates into an
        	// offset from the bar's drawn origin, which is the same origin onDraw translates to.
        	if(mVertical)	pos = mBar.raw2pos((int) event.getY() - mInnerMarginTop);
        	else			pos = mBar.raw2pos((int) event.getX() - mInnerMarginLeft);
        	
        	// This flag is passed as the force argument of setCurrentPos, not as the finished flag
        	// of the event.
        	finished = false;
        	if(!isEnabled()){
        		finished = true;
        	}
        	// mValueChanging is cleared first so the notification carries finished true. Forcing
        	// when the position differs from the drag start sends the end event even if a move
        	// already reached it: down at 300, move to 500, up at 500 still reports (500, value,
        	// true).
        	if(action == MotionEvent.ACTION_UP){
        		mValueChanging = false;
        		if(mCurrentPos != mOrgPos) finished = true;
        		else finished = false;
        	}
        	// A touch enables the view before the position is applied, so setCurrentPos always
        	// sees it enabled.
        	setEnabled(true);
            setCurrentPos(pos, finished);
        }
        else
        {
            ret = super.onTouchEvent(event);
        }
        
        return ret;
    }
    
    // (Parcelable)

    /**
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Only mCurrentPos is saved; the state returned by the superclass is not kept.
        super.onSaveInstanceState();
        return new UiIntParcelable(mCurrentPos);
    }
    
    /**
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(null);
        UiIntParcelable parcel = (UiIntParcelable)state;
        // Restoring goes through the unforced setter, so it notifies only when the position
        // changes.
        setCurrentPos(parcel.value);
    }    

    // (描画)
    
    /**
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Translating to the inner margin makes every bar coordinate start at 0, the same origin
        // raw2pos receives from onTouchEvent.
        if(mBar != null){
		    // 原点移動
            canvas.translate(mBar.getLeft(), mBar.getTop());
            // バー領域
            mBar.onDraw(canvas);
        }
    }

    /**
     * バーコントロール
     */
	class UiPlainBar
	{
	    /**
	     * コントロール
	     */
	    View slider_view;
	    
		/**
		 * ウィジット横幅(px), 縦幅(px, 縦表示時)
		 */
	    int mTotalWidth = 0;
	    
	    /**
	     * Scratch rectangle reused within each draw for the bar, label and balloon bounds.
	     */
	    Rect mWorkRect = new Rect();
		/**
		 * Built lazily by getCheckerBitmap and then reused for every draw.
		 */
		private BitmapDrawable		mChecker = null;
		private BitmapDrawable		mGradient = null;
		/**
		 * Side of one checker cell in pixels; the tile is twice this.
		 */
		final int					mCheckerSize = 8;
		NinePatchDrawable			mTrackerDrawable = null;
		NinePatchDrawable			mBalloonDrawable = null;
		
		/**
		 * The casts require both drawable resources to be nine-patches.
		 */
		public UiPlainBar(View v)
		{
			slider_view = v;
			
			mTrackerDrawable = (NinePatchDrawable) getResources().getDrawable(
					R.drawable.design1_handle_slider_horizontal);

			mBalloonDrawable = (NinePatchDrawable) getResources().getDrawable(
					R.drawable.design1_indicator_slider);
		}

	    /**
	     * These accessors describe the inner bar area: left and top are the margins, width and
	     * height are the view size minus the margins.
	     */
	    int getLeft() {
	    	return mInnerMarginLeft;
	    }

	    int getRight() {
	    	return slider_view.getWidth() - mInnerMarginRight;
	    }

	    int getTop() {
	    	return mInnerMarginTop;
	    }

	    int getBottom() {
	    	return slider_view.getHeight() - mInnerMarginBottom;
	    }

	    int getWidth() {
	    	return slider_view.getWidth() - mInnerMarginLeft - mInnerMarginRight;
	    }

	    int getHeight() {
	    	return slider_view.getHeight() - mInnerMarginTop - mInnerMarginBottom;
	    }

	    /**
	     * 実データ計算
	     */
	    void initDimmension()
	    {
	    	int size, totalWidth;
	    	
	    	// size is the thickness across the slider and totalWidth its length along it, which
	    	// becomes the span of the bar, label area and gradient.
	    	if(mVertical){
	    		size		= getWidth();
	    		totalWidth	= getHeight();
	    	}else{
	    		size		= getHeight();
	    		totalWidth	= getWidth();
	    	}
	    	mTotalWidth = totalWidth;
	    	
	        // ラベルの標準サイズを設定
	    	int labelHeight_view = mLabelHeight + mBarHeight;
	    	if(size != labelHeight_view){
	    		mLabelHeight = labelHeight_view - mBarHeight;
	        }
	    }

	    /**
	     * バーの領域を返す
	     * @param r
	     */
	    void getBarRect(Rect r)
	    {
	        // The bar sits at the far edge of the cross axis (bottom when horizontal, right when
	        // vertical), mBarHeight thick and spanning the full length, in translated coordinates.
	        if(mVertical)
	        {
	        	r.top = 0;
	        	r.bottom = mTotalWidth;
	            r.right = getWidth();
	            r.left = r.right - mBarHeight;
	        }
	        else
	        {
	        	r.left = 0;
	        	r.right = mTotalWidth;
	            r.bottom = getHeight();
	            r.top = r.bottom - mBarHeight;
	        }
	    }

	    /**
	     * ラベルの領域を返す
	     * @param r
	     */
	    void getLabelRect(Rect r)
	    {
	        // The label area sits at the near edge (top or left), mLabelHeight thick.
	        if(mVertical)
	        {
	        	r.top = 0;
	        	r.bottom = mTotalWidth;
	        	r.left = 0;
	        	r.right = mLabelHeight;
	        }
	        else
	        {
	        	r.left = 0;
	        	r.right = mTotalWidth;
	        	r.top = 0;
	            r.bottom = mLabelHeight;
	        }
	    }

	    /**
	     * 位置計算
	     */
        public int raw2pos(int rawpos)
        {
        	// Horizontal: a width of 400 and raw 100 give (100000 + 200)/400 = 250. Vertical is
        	// inverted so the top is 1000. The result is not clamped; setCurrentPos clamps it.
        	int pos = 0;
        	if(mVertical){
                int total = getHeight();
        		pos = ((total - rawpos) * POS_RANGE + total / 2) / total;
        	}else{
                int total = getWidth();
        		pos = (rawpos * POS_RANGE + total / 2) / total;
        	}
        	return pos;
        }
	    
        /**
         * Inverse of raw2pos: a width of 400 and pos 250 give (400*250 + 500)/1000 = 100 px;
         * vertical positions are measured up from the bottom.
         */
        public int pos2raw(int pos)
        {
        	int rawpos = 0;
        	if(mVertical){
                int total = getHeight();
        		rawpos = total - (total * pos + POS_RANGE / 2) / POS_RANGE;
        	}else{
                int total = getWidth();
        		rawpos = (total * pos + POS_RANGE / 2) / POS_RANGE;
        	}
        	return rawpos;
        }
	    
	    /**
	     * 背景作成
	     */
		BitmapDrawable getCheckerBitmap()
	    {
	        // A 16x16 tile of two black cells on white, repeated behind a translucent gradient so
	        // its transparency is visible.
	        if(mChecker == null){
		    	int checkerSize = mCheckerSize * 2;	// 二倍サイズ
		    	Bitmap bitmap = Bitmap.createBitmap(checkerSize, checkerSize, Bitmap.Config.ARGB_4444);
		    	Canvas canvas = new Canvas(bitmap);
		    	
		    	Paint paint = new Paint();
		    	paint.setColor(0xffffffff);
		    	canvas.drawRect(0, 0, checkerSize, checkerSize, paint);
		    	paint.setColor(0xff000000);
		    	canvas.drawRect(0, 0, mCheckerSize, mCheckerSize, paint);
		    	canvas.drawRect(mCheckerSize, mCheckerSize, checkerSize, checkerSize, paint);
		    	
		        mChecker = new BitmapDrawable(getContext().getResources(), bitmap);
		        mChecker.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        }
	        return mChecker;
		}

	    /**
	     * Draws a horizontal tick line at height raw, from baseX to the label edge minus the tick
	     * height, then a right-aligned label beside it.
	     */
	    void drawVertTick(Canvas canvas, Paint brush, Paint pen, float raw, float baseX, float gwidth, String label, Paint.FontMetrics fontMetrix, int width, int height) {
	        // 目盛り（右）
	        canvas.drawLine(baseX, raw, gwidth - mTickHeight, raw, brush);

	        // スライダー値ラベル（右）
	        if(mLabelHeight > 0){
		        // ascent is negative, so the baseline moves down by a third of it, roughly
		        // centering the text on the tick.
		        float yt = raw - fontMetrix.ascent / 3;
		        // The baseline is clamped so the text stays between 0 and the width parameter,
		        // which the callers fill with the bar area's height.
		        if(yt + fontMetrix.top < 0) yt = - fontMetrix.top;
		        else if(yt + fontMetrix.bottom > width) yt = width - fontMetrix.bottom;
		        // The label is right-aligned to the label edge minus the tick height, and the
		        // negative top metric widens that gap.
		        float labelWidth = pen.measureText(label);
		        // 右にマージンを取って寄せる
		        canvas.drawText(label, gwidth - labelWidth + fontMetrix.top - mTickHeight, yt, pen);
	        }
	    }

	    /**
	     * Draws a vertical tick line at x raw from baseY up to the label edge minus the tick
	     * height, then a label centered on it with its descent just above the tick.
	     */
	    void drawHorzTick(Canvas canvas, Paint brush, Paint pen, float raw, float baseY, float gheight, String label, Paint.FontMetrics fontMetrix, int width, int height) {
	        // 目盛り（下）
	        canvas.drawLine(raw, baseY, raw, gheight - mTickHeight, brush);

	        // スライダー値ラベル（中）
	        if(mLabelHeight > 0){
	        	float xp = raw - pen.measureText(label) / 2;
	        	canvas.drawText(label, xp, gheight - fontMetrix.bottom - mTickHeight, pen);
	        }
	    }

	    /**
         * 描画
         */
        protected void onDraw(Canvas canvas)
	    {
		    // Drawing order is background, bar, ticks with labels, tracker, then the balloon, so
		    // later parts overlap earlier ones.
		    int width = getWidth();
			int height= getHeight();

		    Paint brush = new Paint();
		    
		    // 一旦塗りつぶし
			brush.setAntiAlias(false);
			// Paints the whole inner area with the label background color; the default 0 is fully
			// transparent.
			brush.setColor(mLabelBgColor);
		    canvas.drawRect(0, 0, width, height, brush);

		    // (1)スライダーバー domain

		    if(mBarHeight > 0)	// ラベルだけのケースがあり
		    {
		    	brush.setStyle(Paint.Style.FILL);
		        
			    getBarRect(mWorkRect);

			    // Equal colors give a solid fill; different colors give a gradient.
			    if(mColor0 == mColor1){
			    	brush.setColor(mColor0);
			    }else{
			    	// 背景
			        if(Color.alpha(mColor0) != 255 || Color.alpha(mColor1) != 255){
			            // The checker is drawn only when either color is not fully opaque.
			            BitmapDrawable checker = getCheckerBitmap();
			            checker.setBounds(mWorkRect);
			            checker.draw(canvas);
			        }

				    // バーのグラデーション表示
				    brush.setColor(0xffffffff);
				    Shader gradient;
				    // The vertical gradient runs from the bottom up with mColor0 at the bottom,
				    // matching the vertical position scale; horizontal runs left to right.
				    if(mVertical) gradient = new LinearGradient(0, mTotalWidth, 0, 0, mColor0, mColor1, Shader.TileMode.REPEAT);
				    else gradient = new LinearGradient(0, 0, mTotalWidth, 0, mColor0, mColor1, Shader.TileMode.REPEAT);
				    brush.setShader(gradient);
				}
			    canvas.drawRect(mWorkRect, brush);
			    
			    // The shader is cleared so the brush can be reused for the tick lines.
			    brush.setShader(null);
		    }
			
		    // (2)目盛り出力
			getLabelRect(mWorkRect);
	        
	    	// ペン初期化
		    brush.reset();
		    // The brush becomes the tick pen; pen below is the text paint.
		    brush.setStyle(Paint.Style.STROKE);
		    brush.setColor(mTickColor);
		    brush.setStrokeWidth(mTickWidth);
		    
	        Paint pen = new Paint();
	        pen.setAntiAlias(true);

	    	// ラベルサイズとタイポフェイス設定
	        pen.setTextSize(mLabelTextSize);
	        pen.setTypeface(Typeface.DEFAULT);
	        pen.setColor(mLabelColor);
	        Paint.FontMetrics fontMetrix = pen.getFontMetrics();
	        // Height of one line of label text, used later to lift the balloon above the labels.
	        float ttw = fontMetrix.bottom - fontMetrix.top;
	        
	        if(mTickList == null)
	        {
	        	// Even spacing with integer division: division 4 over 0-100 gives positions 0,
	        	// 250, 500, 750, 1000 and labels 0 to 100 in steps of 25, while division 3 gives
	        	// 0, 333, 666, 999 and labels 0, 33, 66, 99.
	        	int size = POS_MAX / mDivision;
	        	int size_val = (mValueMax - mValueMin) / mDivision;
		        for(int i = 0; i <= mDivision; i++) {
			        // 座標位置
		            float raw = pos2raw(size * i);
			        String label = composeLabelString(size_val * i + mValueMin);
			        
			        // The last two arguments fill drawVertTick's width and height parameters with
			        // this area's height and width.
			        if(mVertical) drawVertTick(canvas, brush, pen, raw, width, mWorkRect.right, label, fontMetrix, height, width);
			        else drawHorzTick(canvas, brush, pen, raw, height, mWorkRect.bottom, label, fontMetrix, height, width);
		        }
	        }
	        else
	        {
		        // Tick-list mode draws one tick per entry at its own position and value.
		        for(int i = 0; i < mTickList.length; i++) {
			        // 座標位置
		            float raw = pos2raw(mTickList[i].pos);
			        String label = composeLabelString(mTickList[i].value);
			        
			        if(mVertical) drawVertTick(canvas, brush, pen, raw, width, mWorkRect.right, label, fontMetrix, height, width);
			        else drawHorzTick(canvas, brush, pen, raw, height, mWorkRect.bottom, label, fontMetrix, height, width);
		        }
	        }
	        
		    // (3)フォーカス位置トラッカー
	        float raw = pos2raw(mCurrentPos);
		    // The tracker is mTrackerWidth long along the slider, centered on the current
		    // position.
		    final int BW = mBarHeight;
		    int ystart = Math.round(raw - mTrackerWidth / 2.0f);
		    int yend = ystart + mTrackerWidth;
	        
	        // Across the axis it spans from mTrackerHeight inside the bar's inner edge to
	        // mTrackerHeight beyond the far edge, into the margin: at density 1 with height H,
	        // from H-28 to H+10.
	        if(mVertical) mTrackerDrawable.setBounds(width - BW - mTrackerHeight, ystart, mTrackerHeight + width, yend);
		    else mTrackerDrawable.setBounds(ystart, height - BW - mTrackerHeight, yend, mTrackerHeight + height);

		    mTrackerDrawable.draw(canvas);
		    
	        // (4)フォーカス位置の文字値

		    // 表示文字列
		    final int value = getCurrentValue();
		    // The balloon text switches to the default-value color when the value equals
		    // mDefaultValue, which starts at -1.
		    String val = composeLabelString(value);
	    	// フォント初期化
	        pen.setTextSize(mBalloonTextSize);
	        pen.setTypeface(Typeface.DEFAULT);
	        // 基準値のときは文字色を変える
	        if(mDefaultValue == value) pen.setColor(mBalloonTextColorOnDefault);
	        else pen.setColor(mBalloonTextColor);
	        fontMetrix = pen.getFontMetrics();
	        
	        float w = pen.measureText(val);
	        float h = fontMetrix.bottom - fontMetrix.top;
	    	
	        // バルーン吹き出し
	    	float wb = mBalloonWidth;
	    	float hb = mBalloonHeight;
	        
	        // The balloon and its text are drawn only in horizontal mode.
	        if(!mVertical)
	        {
	        	// The balloon is centered on the tracker and placed above the label text area,
	        	// leaving a gap of mBalloonSpacing below it.
	        	mWorkRect.left   = Math.round(raw - wb / 2);
	        	mWorkRect.top    = Math.round(height - mBarHeight - ttw - mBalloonSpacing - hb);
	        	mWorkRect.right  = mWorkRect.left + Math.round(wb);
	        	mWorkRect.bottom = mWorkRect.top + Math.round(hb);
		    	
	        	mBalloonDrawable.setBounds(mWorkRect);
		    	mBalloonDrawable.draw(canvas);

	            // 指示線の高さ分
	            float cross = mWorkRect.height() * 4.0f / 66.0f;
                
                // スライダー値
		        if(!mNoValue){
		 	        // Text is centered across the balloon and vertically within its height minus
		 	        // the pointer part; a 35 px balloon loses 35*4/66, about 2.1 px. The balloon
		 	        // itself is still drawn when mNoValue is set.
		 	        float xp = mWorkRect.left + (mWorkRect.width() - w) / 2.0f;
		 	        // Subtracting the negative top metric turns the top of the text box into a
		 	        // baseline.
		 	        float yp = mWorkRect.top + (mWorkRect.height() - cross - h) / 2.0f - fontMetrix.top;
		        	canvas.drawText(val, xp, yp, pen);
		        }
	        }
	    }
    }	// UiPlainBar

	/**
	 * One tick of a custom scale: pos on the 0-1000 scale and the value shown there.
	 */
	public static class TickInfo
	{
		public int pos = 0;		// 位置(0-1000)
		public int value = 0;	// 値

		public TickInfo(){}
		public TickInfo(int pos, int value){ this.pos = pos; this.value = value; }
	}
}
