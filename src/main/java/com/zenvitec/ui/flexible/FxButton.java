/*
 * A clickable, non-focusable view that sizes itself from a stored width and height (40 by 40 until
 * setSize is called) and ignores the parent's measure specs. Its look comes from a state-list
 * background. setSize only stores the size, and onMeasure reports it on the next measure pass.
 * onLayout keeps the view's local bounds in _realrect. setButtonImage turns one image resource
 * into normal, selected, selected-pressed and disabled bitmaps through HoverCm, then binds them to
 * combinations of the enabled, selected and pressed states.
 */
package com.zenvitec.ui.flexible;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.HoverCm;

public class FxButton extends View {
	
	Rect _realrect = new Rect();
	private Paint _paint;
	float _layoutwidth = 40;
	float _layoutheight = 40;
	boolean _ispush = false;
	boolean _ispush_inside = false;
	
	FxManagerDef.FxId _fxid;
	
	public FxButton(Context con, FxManagerDef.FxId fxid) {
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

	public FxManagerDef.FxId get_fxid() {
		return _fxid;
	}
	
	
	public void setSize(int width, int height) {
		_layoutwidth = width;
		_layoutheight = height;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The stored floats are truncated by the cast, so a width of 40.9 measures as 40.
		this.setMeasuredDimension((int)_layoutwidth, (int)_layoutheight);
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// _realrect holds the view's own size with its origin at zero; for example, left 10 and
		// right 60 give right 50.
		_realrect.left = 0;
		_realrect.top = 0;
		_realrect.right = right-left;
		_realrect.bottom = bottom-top;
	}


	public void setButtonImage(int resource, int width, int height, boolean isselected) {
		Bitmap image;
		// A selected button starts from HoverCm.makeMaskImage with opaque light grey; otherwise
		// the resource goes through getRealSizeImage.
		if(isselected) {
			image = HoverCm.makeMaskImage(resource, width, height, Color.argb(255, 0xf0, 0xf0, 0xf0));
		}
		else {
			image = HoverCm.getRealSizeImage(resource);
		}
		Resources res = CmUtils.getApplicationContext().getResources();
		BitmapDrawable normal = new BitmapDrawable(res, image);

		Bitmap image_p = HoverCm.selectImage(width, height, image, isselected);
		BitmapDrawable select = new BitmapDrawable(res, image_p);
		Bitmap selectmask = HoverCm.makePushImage(image_p);
		BitmapDrawable select_p = new BitmapDrawable(res, HoverCm.margBitmap(image_p,selectmask, width, height));
		BitmapDrawable disable = new BitmapDrawable(res, HoverCm.makeDisableImage(image));
		
		StateListDrawable bkDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose states all match, so each entry states
		// enabled, selected and pressed explicitly. An enabled, unselected button that is pressed
		// reuses the selected image, and the disabled image matches only when the button is
		// neither selected nor pressed.
		bkDrawable.addState(new int[]{android.R.attr.state_enabled,android.R.attr.state_selected, -android.R.attr.state_pressed}, select);
		bkDrawable.addState(new int[]{android.R.attr.state_enabled,android.R.attr.state_selected, android.R.attr.state_pressed}, select_p);
		
		bkDrawable.addState(new int[]{android.R.attr.state_enabled,-android.R.attr.state_selected,-android.R.attr.state_pressed}, normal);
		bkDrawable.addState(new int[]{android.R.attr.state_enabled,-android.R.attr.state_selected,android.R.attr.state_pressed}, select);
		
		bkDrawable.addState(new int[]{-android.R.attr.state_enabled,-android.R.attr.state_selected,-android.R.attr.state_pressed}, disable);
		this.setBackgroundDrawable(bkDrawable);
	}
}
