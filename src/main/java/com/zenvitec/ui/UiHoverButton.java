/*
 * An invisible clickable view whose size is set in code rather than by its parent: onMeasure
 * always reports the width and height stored by setSize, 40 by 40 by default, and onLayout records
 * the laid-out bounds in local coordinates in _realrect. It draws nothing itself and does not take
 * focus.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class UiHoverButton extends View {

	private Paint	_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	Rect	_realrect = new Rect();
	float	_layoutwidth = 40;
	float	_layoutheight = 40;
	boolean	_ispush = false;
	boolean	_ispush_inside = false;

	public UiHoverButton(Context context) {
		super(context);
		
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(Color.BLUE);
		this.setClickable(true);
		this.setFocusable(false);
	}

	public float get_layoutwidth() {
		return _layoutwidth;
	}

	public float get_layoutheight() {
		return _layoutheight;
	}

	public void setSize (int w, int h)
	{
		_layoutwidth = w;
		_layoutheight = h;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension((int)_layoutwidth, (int)_layoutheight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The origin is 0,0, so a view laid out from left 10 to right 50 gets right 40.
		_realrect.left = 0;
		_realrect.top = 0;
		_realrect.right = right - left;
		_realrect.bottom = bottom - top;
	}

}
