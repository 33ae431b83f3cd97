/*
 * Draws a preview of a RuledLineStyle inside its own bounds. setRuledLineStyle stores the style
 * and invalidates the view. onDraw picks a color and pattern for the style and strokes horizontal
 * lines at the vertical center. L20 draws two parallel lines, and the other styles draw one line.
 * The Paint and the scratch Rect are shared by all draw paths, so each path sets its own color and
 * path effect.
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

import com.zenvitec.un.text.model.RuledLineStyle;

public class TextUnitRuledLineStyleSampleView extends View {

	public TextUnitRuledLineStyleSampleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TextUnitRuledLineStyleSampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextUnitRuledLineStyleSampleView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Renders this view on a software layer; several styles below depend on DashPathEffect.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		ruledLineStyle = RuledLineStyle.None;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		float density = context.getResources().getDisplayMetrics().density;
		// The stroke is 1dp wide, for example 3 px at density 3.
		paint.setStrokeWidth(1.0f * density);
	}

	public void setRuledLineStyle(RuledLineStyle ruledLineStyle) {
		this.ruledLineStyle = ruledLineStyle;
		invalidate();
	}

	Rect tmpRect = new Rect();
	private Paint paint;
	private RuledLineStyle ruledLineStyle;

	@Override
	protected void onDraw(Canvas canvas) {
		drawRuledLine(canvas);
		super.onDraw(canvas);
	}

	private void drawRuledLine(Canvas canvas) {
		// None, and any constant not matched below, leave the view blank.
		if (RuledLineStyle.None != ruledLineStyle) {
			float density = getContext().getResources().getDisplayMetrics().density;
			switch(ruledLineStyle){
			case L10:
				drawRuledLineSolid(canvas, 0xaa, 0xcc, 0xff);
				break;
			case L11:
				drawRuledLineSolid(canvas, 0x99, 0xee, 0xbb);
				break;
			case L12:
				drawRuledLineSolid(canvas, 0xff, 0xaa, 0xcc);
				break;
			case L13:
				drawRuledLineSolid(canvas, 0xff, 0xcc, 0xaa);
				break;
			case L14:
				drawRuledLineSolid(canvas, 0xdd, 0xdd, 0xdd);
				break;
			case L15:
				{
					// L15 uses 3dp dashes with 3dp gaps, and L16 uses 8dp with 8dp; the pattern
					// alternates on and off lengths.
					float dashs[] = { 3.0f * density, 3.0f * density };
					drawRuledLineDashed(canvas, 0xdd, 0xdd, 0xdd, dashs);
				}
				break;

			case L16:
				{
					float dashs[] = { 8.0f * density, 8.0f * density };
					drawRuledLineDashed(canvas, 0xdd, 0xdd, 0xdd, dashs);
				}
				break;
			case L17:
				{
					// L17 uses long dashes with short gaps: at density 2 that is a 32 px dash and
					// an 8 px gap.
					float dashs[] = { 16.0f * density, 4.0f * density };
					drawRuledLineDashed(canvas, 0xdd, 0xdd, 0xdd, dashs);
				}
				break;
			case L20:
				drawRuledLineStyledLine20(canvas);
				break;
			case L22:
				drawRuledLineSolid(canvas, 0xaa, 0xaa, 0xaa);
				break;
			}
		}
	}
	private void drawRuledLineSolid(Canvas canvas, int r, int g, int b) {
		// Passing null dashes makes drawRuledLineDashed clear any path effect left by an earlier
		// style.
		drawRuledLineDashed(canvas, r, g, b, null);
	}

	private void drawRuledLineDashed(Canvas canvas, int r, int g, int b, float[] dashs) {
		if (dashs != null) {
			paint.setPathEffect(new DashPathEffect(dashs, 0));
		} else {
			paint.setPathEffect(null);
		}
		paint.setColor(Color.argb(0xff, r, g, b));

		Rect rect = tmpRect;
		getDrawingRect(rect);
		// Vertical center of the drawing rect, for example top 0 and height 40 gives y 20.
		float yy = rect.top + rect.height() / 2.0f;
		canvas.drawLine(rect.left, yy, rect.right, yy, paint);
	}

	private void drawRuledLineStyledLine20(Canvas canvas) {
		paint.setColor(Color.argb(0xff, 0xdd, 0xdd, 0xdd));
		// Clears any dash pattern left on the shared paint by an earlier dashed style.
		paint.setPathEffect(null);

		float density = getContext().getResources().getDisplayMetrics().density;

		Rect rect = tmpRect;
		getDrawingRect(rect);
		float yy;

		yy = rect.top + rect.height()/2.0f;
		yy -= 1.0f * density;
		canvas.drawLine(rect.left, yy, rect.right, yy, paint);

		yy += 2.0f * density;
		canvas.drawLine(rect.left, yy, rect.right, yy, paint);
	}
}
