/*
 * Image view used as a separator bar that passes every touch to a GestureDetector; what a swipe or
 * tap does is set by the listener given to setOnGestureListener.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ClassName: CabinetSeparatorView
 * Function:  leftとcenterの画面を切り替える分離バー
 */
public class CabinetSeparatorView extends ImageView {

	/** GestureDetector */
	private GestureDetector _gestureDetector;
	
	/** Context */
	private Context _context;
	
	public CabinetSeparatorView(Context context) {
		this(context, null);
    }

    public CabinetSeparatorView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public CabinetSeparatorView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	_context = context;
    }

    /**
   	 * onTouchEvent
   	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// ジェスチャー検出へ渡す
        _gestureDetector.onTouchEvent(event);
        // Consuming every event, ACTION_DOWN included, keeps the rest of each gesture coming to
        // this view.
        return true;
    }

    /**
   	 * OnGestureListenerのセット
   	 */
    void setOnGestureListener(GestureDetector.OnGestureListener onGesture) {
        // Replaces any earlier detector; must be called before the first touch, since onTouchEvent
        // uses the field without a null check.
        _gestureDetector = new GestureDetector(_context, onGesture);
    }
    
}
