/*
 * A ScrollView for context submenus that, on each touch, clears the pressed state of any pushed
 * MenuItemView inside a UiContextSubMenuContainer before normal scrolling runs.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.zenvitec.ui.CustomMenuView.MenuItemView;

public class UiMenuScrollView extends ScrollView {

    /**
     * タッチ時に押下状態のサブメニュー項目の状態をクリアする
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// Only the first child is checked, because a ScrollView holds a single direct child.
    	if(getChildCount() > 0) {
    		View	v = getChildAt(0);
    		if(v instanceof UiContextSubMenuContainer) {
	    		UiContextSubMenuContainer	c = (UiContextSubMenuContainer)v;
	    		int	count = c.getChildCount();
	    		for(int i = 0;i < count;i ++) {
	    			View	vv = c.getChildAt(i);
	    			if(vv instanceof MenuItemView) {
	    				MenuItemView	m = (MenuItemView)vv;
	    				if(m.is_ispush()) {
	    					m.clearState();
	    				}
	    			}
	    		}
    		}
    	}
    	return  super.onTouchEvent(e);
    }

    public UiMenuScrollView(Context context) {
        super(context);
    }

}
