/*
 * Draws a small arrow preview for a pen style by passing the view's whole drawing area to
 * UIUtils.drawArrow. setArrowStyle forces the style to black, width 1 and full alpha, then asks
 * for a redraw.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;

public class ShapeArrowSampleView extends View {

	private Paint			mPaint;

	private NtPenStyle		mStyle;

	Rect mTmpRect = new Rect();

	public ShapeArrowSampleView(Context context) {
		super(context);

		init(context);
	}

	public ShapeArrowSampleView(Context context, AttributeSet attrs){
		super(context, attrs);

		init(context);
	}

	public ShapeArrowSampleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context){

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);

		float density = context.getResources().getDisplayMetrics().density;
		// One density-independent pixel: 1 pixel at density 1, 3 at density 3.
		mPaint.setStrokeWidth(1.f * density);
	}

	public void setArrowStyle(NtPenStyle penStyle){

		mStyle = penStyle;

		// The given style object itself is changed, not a copy.
		mStyle.setLineColor(0xFF000000);
		mStyle.setLineWidth(1.f);
		mStyle.setLineAlpha(1.f);
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		drawArrow(canvas);

		super.onDraw(canvas);
	}

	private void drawArrow(Canvas canvas){

		// The Rect is reused, so each draw allocates only the RectF.
		Rect rect = mTmpRect;
		getDrawingRect(rect);

		RectF rectf = new RectF(rect);
		UIUtils.drawArrow(canvas, mPaint, rectf, mStyle, null);
	}

}
