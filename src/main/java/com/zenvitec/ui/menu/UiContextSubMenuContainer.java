/*
 * Stacks submenu items vertically, each laid out at one shared width, in one of two modes chosen
 * by setMenuTypeAction. In action mode the shared width is capped at the screen width less frame
 * and shadow margins on both sides. Otherwise the stack is inset by a padding on every side, and
 * after the items are placed a path joining one frame outline per visible item is built and
 * painted with the shared shadow paint. onMeasure measures every child with the incoming specs and
 * also hands the resulting size to set_contextSubMenuGroupSize.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.CustomMenuView;

public class UiContextSubMenuContainer extends ViewGroup {

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Path path = new Path();

	/**
	 * Vertical gap added after each laid-out item.
	 */
	int _itemMargin = 0;
	/**
	 * True by default, so a container acts as an action menu until setMenuTypeAction(false) is
	 * called.
	 */
	boolean _isActionMenu = true;
	MenuUtils _mutl;
	int _maxWidth = 0;
	int _minWidth = 0;

	int _zurashi;
	BlurMaskFilter _blur;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);

	}

	public UiContextSubMenuContainer(Context context, MenuUtils menucontroler) {
		super(context);

		this.setLayerType( View.LAYER_TYPE_SOFTWARE, null );

		// Required for onDraw to be called on a ViewGroup.
		setWillNotDraw(false);


		_mutl = menucontroler;

		_zurashi = (int) _mutl.CTX_SHADOW_OFFSET_Y;
		_blur = new BlurMaskFilter(_mutl.CTX_SHADOW_RADIUS, BlurMaskFilter.Blur.NORMAL);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MenuUtils.CTX_SHADOW_COLOR);
		paint.setMaskFilter(_blur);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Only context mode builds a frame path; in action mode nothing is drawn here.
		if (!_isActionMenu) {
			canvas.drawPath(path, _mutl._paintShadow);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int count = this.getChildCount();
		if( count == 0 ) return;
		int left		= 0;
		int top	= 0;
		View item;
		int itemMaxWidth = 0;
		int sizelimit = 0;
		final int _vm = _itemMargin;
		if (!_isActionMenu) {

			int ctxm = (int) _mutl.rv(MenuUtils.Def.CTX_SUB_M_L);
			left = ctxm;
			top = ctxm;

		} else {
			DisplayMetrics dm = CmUtils.getDisplayMetrics();

			// Example: a 1080-pixel-wide screen with frame plus shadow margin 30 gives a width
			// limit of 1080 − 60 = 1020.
			int actsm = (int) (_mutl.rv(MenuUtils.Def.ACT_FRAME_M)+ _mutl.rv(MenuUtils.Def.ACT_SHADOW_M) );
			
				sizelimit = dm.widthPixels - (actsm * 2);

			
		}

		// The widest measured child sets the width every item is laid out at.
		for (int i = 0, w = 0; i < count; ++i) {
			item = this.getChildAt(i);
			w = item.getMeasuredWidth();

			if (w > itemMaxWidth)
				itemMaxWidth = w;
		}
		if( _isActionMenu && itemMaxWidth > sizelimit ) itemMaxWidth = sizelimit;

		{

			for (int i = 0, h = 0; i < count; ++i) {

				item = this.getChildAt(i);
				if (item.getVisibility() == GONE)
					continue;

				h = item.getMeasuredHeight();

				// Items are stacked top to bottom; GONE children take no space and add no gap.
				item.layout(left, top, left + itemMaxWidth, top + h);

				top += h;
				top += _vm;
			}
		}
		if (!_isActionMenu) {

			int ctxm = (int) _mutl.rv(MenuUtils.Def.CTX_SUB_M_L);
			path.reset();
			// Runs after layout because it reads each item's final left and top; only VISIBLE
			// MenuItemView children add an outline, offset to where the item sits.
			for (int i = 0; i < count; ++i) {
				View view = this.getChildAt(i);
				if (view.getVisibility() != VISIBLE)
					continue;

				if (view instanceof CustomMenuView.MenuItemView) {

					CustomMenuView.MenuItemView menu = (CustomMenuView.MenuItemView) view;

					int vll = menu.getLeft();
					int vlt = menu.getTop();
					path.addPath(_mutl.newFramePathWithStyle(menu.get_realrect().width(), menu.get_realrect().height(), menu.get_style(),0), vll, vlt);
				}
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int count = this.getChildCount();

		View item;
		int itemWidth = 0, itemHeight = 0;
		
		for (int i = 0; i < count; ++i) {

				
			item = this.getChildAt(i);
			item.measure(widthMeasureSpec, heightMeasureSpec);
			
			int w = item.getMeasuredWidth();

			if (w > itemWidth)
				itemWidth = w;

			if (item.getVisibility() == GONE)
				continue;

			int h = item.getMeasuredHeight();
			// Each non-GONE child adds its height plus the item margin.
			itemHeight += h;
			itemHeight += this._itemMargin;

		}

		if (!_isActionMenu) {
			itemWidth = (int) (itemWidth + (_mutl.rv(MenuUtils.Def.CTX_SUB_M_L) * 2f));
			// Context mode adds the padding twice and drops one trailing margin; e.g. three
			// 40-pixel items, margin 4 and padding 8 give 3 × 44 + 16 − 4 = 144.
			itemHeight = (int) (itemHeight + (_mutl.rv(MenuUtils.Def.CTX_SUB_M_L) * 2f - this._itemMargin));
		}

		_mutl.set_contextSubMenuGroupSize(itemWidth, itemHeight);
			
		setMeasuredDimension(itemWidth, itemHeight);
	}

	public void setItemMargin(int value) {

		_itemMargin = value;

	}

	public void setMenuTypeAction(boolean mode) {
		_isActionMenu = mode;
	}

	public boolean isMenuTypeAction() {
		return _isActionMenu;
	}
}
