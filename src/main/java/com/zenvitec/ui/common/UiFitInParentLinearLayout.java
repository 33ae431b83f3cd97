/*
 * After normal measuring, rescales itself to fit inside the parent's measured box while keeping
 * its own aspect ratio, and writes the chosen height or width into its layout params. A non-zero
 * minimum height selects height fitting; otherwise a non-zero minimum width selects width fitting,
 * clamped between that minimum and the parent size. When the fitted size differs from the current
 * one by more than 5 px, onMeasure sets mReLayout. onSizeChanged then posts a requestLayout so the
 * next pass measures with the new params.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;

///////////////////////////////////////////////////////////
// 親コントロールの枠に収まるようにサイズを変更するLinearLayout
///////////////////////////////////////////////////////////
public class UiFitInParentLinearLayout extends LinearLayout {

	public UiFitInParentLinearLayout(Context context) {
		this(context, null);
	}

	public UiFitInParentLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	
	}
	
	/**
	 * The two shorter constructors chain here, so the styled minHeight and minWidth attributes are
	 * always read, defaulting to 0 when absent.
	 */
	public UiFitInParentLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(
			attrs, R.styleable.UiFitInParentLinearLayout);

		try
		{
			mMinHeight = a.getDimensionPixelSize(R.styleable.UiFitInParentLinearLayout_android_minHeight, 0);
			mMinWidth = a.getDimensionPixelSize(R.styleable.UiFitInParentLinearLayout_android_minWidth, 0);
		}
		finally
		{
			// Recycled in finally so the TypedArray is released even if reading a dimension
			// throws.
			a.recycle();
		}
	}
	
	/**
	* レイアウト実行時の再描画を許すエラー幅(Width用)
	*/
	private final int RELAYOUT_WIDTH_MIN_ERROR = 5;
	/**
	* レイアウト実行時の再描画を許すエラー幅(Height用)
	*/
	private final int RELAYOUT_HEIGHT_MIN_ERROR = 5;

	int mMinHeight = 0;
	int mMinWidth = 0;
	/**
	 * These overrides keep mMinHeight and mMinWidth in step with runtime setter calls, so later
	 * onMeasure passes use the new minimum.
	 */
	@Override public void setMinimumHeight(int minHeight)
	{
		super.setMinimumHeight(minHeight);
		mMinHeight = minHeight;
	}
	@Override public void setMinimumWidth(int minWidth)
	{
		super.setMinimumWidth(minWidth);
		mMinWidth = minWidth;
	}

	/**
	* 再レイアウトするかどうかのフラグ
	*/
	boolean mReLayout = false;
	
	/** サイズが変更された時のコールバック. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The flag is cleared after posting, so one oversized change causes a single extra layout
		// rather than a loop.
		if (this.mReLayout)
		{
			// キックレイアウト
			this.post(new Runnable(){
				@Override public void run() {
					UiFitInParentLinearLayout.this.requestLayout();
				}});
			
			// フラグ更新
			this.mReLayout = false;
		}
	}
	
	/** サイズを計るメソッド. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int ret_width = this.getMeasuredWidth();
		int ret_height = this.getMeasuredHeight();
		ViewParent viewParent = this.getParent();
		if (viewParent != null)
		{
			if (viewParent instanceof ViewGroup)
			{
				ViewGroup parent = (ViewGroup)viewParent;
				
				float thisWidth   = this.getMeasuredWidth();
				float thisHeight  = this.getMeasuredHeight();
				float parantWidth = (float)parent.getMeasuredWidth();
				float parantHeight= (float)parent.getMeasuredHeight();
				
				ViewGroup.LayoutParams param = this.getLayoutParams();
				
				// A parent not yet measured (zero size) leaves the normal measurement untouched.
				if (parantHeight > 0 && parantWidth > 0)
				{
					// Cross-multiplying compares aspect ratios without dividing: true when this
					// view is relatively wider than the parent, so it is fitted to the parent's
					// width. Equal ratios skip both branches, but the params and measured size are
					// still set below.
					if (((thisWidth*parantHeight) > (thisHeight*parantWidth)))
					{
						if (this.mMinHeight > 0)
						{
							// Example: 400x100 inside a 300x300 parent with mMinHeight 50 gives
							// height round(300*100/400)=75 and width round(75*400/100)-1=299.
							// Because |100-75|=25 exceeds 5, mReLayout is set.
							ret_height = Math.round((parantWidth * thisHeight) / thisWidth);
							ret_width = Math.round(parantWidth);
							
							// 最小サイズ???
							if (this.mMinHeight > ret_height) ret_height = this.mMinHeight;
							
							//親コントロールのサイズを超えない
							if (Math.round(parantHeight) < ret_height) ret_height = Math.round(parantHeight);

							// 幅の調整
							ret_width = Math.round(ret_height * thisWidth / thisHeight);
							// The width is reduced by one pixel after the aspect-preserving
							// rounding.
							ret_width -= 1;
							param.height = ret_height;
							if (Math.abs(Math.round(thisHeight)-ret_height) > this.RELAYOUT_HEIGHT_MIN_ERROR)
							{
								// 再レイアウト
								this.mReLayout = true;
							}						
						}
						else if (this.mMinWidth > 0)
						{
							ret_height = Math.round((parantWidth * thisHeight) / thisWidth);
							ret_width = Math.round(parantWidth);
							
							// 最小サイズ???
							if (this.mMinWidth > ret_width) ret_width = this.mMinWidth;
						
							//親コントロールのサイズを超えない
							if (Math.round(parantWidth) < ret_width) ret_width = Math.round(parantWidth);
							
							// 高さの調整
							ret_height = Math.round(ret_width * thisHeight / thisWidth);
							ret_height -= 1;
							param.width = ret_width;
							if (Math.abs(Math.round(thisWidth)-ret_width) > this.RELAYOUT_WIDTH_MIN_ERROR)
							{
								// 再レイアウト
								this.mReLayout = true;
							}
						}
					}
					else if ((thisWidth*parantHeight) < (thisHeight*parantWidth))
					{
						if (this.mMinHeight > 0)
						{
							ret_width = Math.round((parantHeight * thisWidth) / thisHeight);
							ret_height = Math.round(parantHeight);
							
							// 最小サイズ???
							if (this.mMinHeight > ret_height) ret_height = this.mMinHeight;
							
							//親コントロールのサイズを超えない
							if (Math.round(parantHeight) < ret_height) ret_height = Math.round(parantHeight);
							
							// 幅の調整
							ret_width = Math.round(ret_height * thisWidth / thisHeight);
							ret_width -= 1;
							param.height = ret_height;
							if (Math.abs(Math.round(thisHeight)-ret_height) > this.RELAYOUT_HEIGHT_MIN_ERROR)
							{
								// 再レイアウト
								this.mReLayout = true;
							}
						}
						else if (this.mMinWidth > 0)
						{
							ret_width = Math.round((parantHeight * thisWidth) / thisHeight);
							ret_height = Math.round(parantHeight);
							
							//最小サイズ???
							if (this.mMinWidth > ret_width) ret_width = this.mMinWidth;
							
							//親コントロールのサイズを超えない
							if (Math.round(parantWidth) < ret_width) ret_width = Math.round(parantWidth);
							
							// 高さの調整
							ret_height = Math.round(ret_width * thisHeight / thisWidth);
							ret_height -= 1;
							param.width = ret_width;
							if (Math.abs(Math.round(thisWidth)-ret_width) > this.RELAYOUT_WIDTH_MIN_ERROR)
							{
								// 再レイアウト
								this.mReLayout = true;
							}
						}
					}

					//Layoutパラメータをセット
					this.setLayoutParams(param);

					//サイズを設定
					this.setMeasuredDimension(ret_width, ret_height);
				}
			}
		}
	}
}
