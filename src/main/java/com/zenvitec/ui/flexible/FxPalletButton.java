/*
 * A clickable, non-focusable view that measures itself from a stored size, as FxButton does, but
 * sets up no image of its own. Its onDraw paints nothing, so only a background assigned elsewhere
 * is visible. setSize stores the size that the next onMeasure reports, and onLayout keeps the
 * local bounds in _realrect.
 */
package com.zenvitec.ui.flexible;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class FxPalletButton extends View {
	
	Rect _realrect = new Rect();
	private Paint _paint;
	float _layoutwidth = 40;
	float _layoutheight = 40;
	boolean _ispush = false;
	boolean _ispush_inside = false;
	
	FxManagerDef.FxId _fxid;
	
	public FxPalletButton(Context con, FxManagerDef.FxId fxid) {
		super(con);
		_fxid = fxid;
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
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

	public com.zenvitec.ui.flexible.FxManagerDef.FxId get_fxid() {
		return _fxid;
	}

	public void setSize(int populationWidth, int populationHeight) {
		_layoutwidth = populationWidth;
		_layoutheight = populationHeight;
	}
	
	/**
	 * Nothing is drawn here; View still draws any background before it calls onDraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, and the stored floats are truncated, so 40.5 by 40.5
		// measures as 40 by 40.
		this.setMeasuredDimension((int)_layoutwidth, (int)_layoutheight);
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		_realrect.left = 0;
		_realrect.top = 0;
		_realrect.right = right-left;
		_realrect.bottom = bottom-top;
	}
}
