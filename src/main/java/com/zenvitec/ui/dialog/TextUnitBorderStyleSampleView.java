/*
 * Draws a preview of a UnitBorderStyle as one horizontal line across the middle of the view.
 * setUnitBorderStyle stores the style and invalidates the view. onDraw then picks a color and an
 * optional dash pattern for that style and strokes the line. The Paint and the scratch Rect are
 * reused for every draw, so each draw sets the path effect and the color again before stroking.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.un.text.model.UnitBorderStyle;

public class TextUnitBorderStyleSampleView extends View {

	public TextUnitBorderStyleSampleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TextUnitBorderStyleSampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextUnitBorderStyleSampleView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Renders this view on a software layer; the dotted styles rely on DashPathEffect.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Starts as None, so the view stays blank until a style is set.
		unitBorderStyle = UnitBorderStyle.None;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		float density = context.getResources().getDisplayMetrics().density;
		// The stroke is one density-independent pixel wide, for example 2.0 px when density is
		// 2.0.
		paint.setStrokeWidth(1.0f * density);
	}

	public void setUnitBorderStyle(UnitBorderStyle unitBorderStyle) {
		this.unitBorderStyle = unitBorderStyle;
		invalidate();
	}

	/**
	 * Scratch rect, reused on each draw so onDraw allocates no Rect.
	 */
	Rect tmpRect = new Rect();
	private Paint paint;
	private UnitBorderStyle unitBorderStyle;

	@Override
	protected void onDraw(Canvas canvas) {
		// The border line is drawn before super.onDraw, so anything the base View draws lands on
		// top of it.
		drawUnitBorder(canvas);
		super.onDraw(canvas);
	}

	private void drawUnitBorder(Canvas canvas) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// Style1 to Style5 draw solid lines in different colors, and Style6 and Style7 draw gray
		// dashed lines; None, and any constant not listed here, draw nothing.
		switch(unitBorderStyle){
		case None:
			break;

		case Style1:
			drawNormalUnitBorder(canvas, 0xaa, 0xcc, 0xff, null);
			break;
		case Style2:
			drawNormalUnitBorder(canvas, 0x99, 0xee, 0xbb, null);
			break;
		case Style3:
			drawNormalUnitBorder(canvas, 0xff, 0xaa, 0xcc, null);
			break;
		case Style4:
			drawNormalUnitBorder(canvas, 0xff, 0xcc, 0xaa, null);
			break;
		case Style5:
			drawNormalUnitBorder(canvas, 0xcc, 0xcc, 0xcc, null);
			break;
		case Style6:
			{
				// The intervals alternate on and off lengths: 1dp dash, 1dp gap, which is 3 px
				// each at density 3.
				float dashs[] = { 1.0f * density, 1.0f * density };
				drawNormalUnitBorder(canvas, 0xcc, 0xcc, 0xcc, dashs);
			}
			break;
		case Style7:
			{
				float dashs[] = { 3.0f * density, 3.0f * density };
				drawNormalUnitBorder(canvas, 0xcc, 0xcc, 0xcc, dashs);
			}
			break;
		}
	}

	private void drawNormalUnitBorder(Canvas canvas, int r, int g, int b, float[] dashs) {
		// Because the paint is shared, a null pattern must clear any dash effect left over from an
		// earlier style; phase 0 starts the pattern at the left edge.
		if (dashs != null) {
			paint.setPathEffect(new DashPathEffect(dashs, 0));
		} else {
			paint.setPathEffect(null);
		}
		paint.setColor(Color.argb(0xff, r, g, b));

		Rect rect = tmpRect;
		getDrawingRect(rect);
		// Centers the line vertically, for example top 0 and height 41 gives y 20.5.
		float yy = rect.top + rect.height() / 2.0f;
		canvas.drawLine(rect.left, yy, rect.right, yy, paint);
	}
}
