/*
 * Pairs a hotspot's text range with the rectangles it covers, so that a touch point can be tested
 * against it.
 */
package com.zenvitec.un.text.hotspot;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.un.text.model.TextRange;

import java.util.ArrayList;
import java.util.List;

public class HotSpotLocation {

    public TextRange range;

    /*
    * ホットスポットの座標
    */
    public List<RectF> rects;

    public HotSpotLocation(TextRange r) {
    	range = r;
    	rects = new ArrayList<RectF>();
    }

    /**
     * Stops at the first rectangle that contains the point; with no rectangles it returns false.
     */
    public boolean rectsContainsPoint(PointF pt) {

    	boolean ret = false;
    	
        for (RectF rect : rects) {
        	ret = rect.contains(pt.x, pt.y);
        	
        	if (ret == true) {
        		break;
        	}
        }
        
        return ret;
    }
}
