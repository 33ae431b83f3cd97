/*
 * An ImageView that marks a button's place in the action bar. The actual touch target is a
 * separate 40dp ImageButton ("Body") added to an overlay layer supplied by the hosting Context,
 * which must implement IActionBarContainer. Each frame change creates the body once, then moves it
 * so it is centred on this view in the layer's coordinates. The clickable, enabled and selected
 * states and the click listener are mirrored onto the body. Body clicks reach the listener with
 * this view as the source, and presses are reported to the container.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;

public class ActionBarButton extends ImageView {
	/**
	 * Given in dip and converted with CmUtils.dipToPx when used. The body stays this size whatever
	 * this view's own size is.
	 */
	private static float BUTTON_SIZE = 40;

	public interface IActionBarContainer {
		ViewGroup getActionBarButtonsLayer();
		void setActionBarButtonPressed(View ctrl, PointF center, boolean press);
	};

	/**
	 * Kept apart from View's own flag. isClickable reports this, while the ImageView itself stays
	 * unclickable.
	 */
	private boolean _clickable = false;
	private boolean _initPos = false;
	private View _body;
	private IActionBarContainer _container;
	
	public ActionBarButton(Context context) {
		super(context);
		init();
	}
	public ActionBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActionBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		// Calling super skips the override below, so the view itself is never clickable and
		// _clickable stays false.
		super.setClickable(false);
		// A Context that does not implement IActionBarContainer fails here with a
		// ClassCastException.
		_container = (IActionBarContainer)getContext();
	}


    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
    	boolean ret = super.setFrame(l, t, r, b);
    	
    	if (!_initPos) {
    		// 初回は adjustButtonPos を遅らせて実行する
    		this.post(new Runnable() {
    			@Override
    			public void run() {
    				// _initPos is set only when the posted task runs, so several setFrame calls
    				// before then each post a task.
    				_initPos = true;
    				adjustButtonPos();
    			}
    		});
    	} else {
    		adjustButtonPos();
    	}

    	return ret;
    }
    private void adjustButtonPos() {
    	ViewGroup layer = _container.getActionBarButtonsLayer();
    	// Without a layer no body exists, so the button receives no clicks.
    	if(layer != null) {
	    	int size = (int)CmUtils.dipToPx(BUTTON_SIZE);
	    	if( _body==null ) { 
	    		_body = new Body(getContext());
	    		layer.addView(_body);
	    		// The params come from addView, and the size is set on them afterwards.
	    		ViewGroup.LayoutParams params = _body.getLayoutParams();
	    		params.width = size;
	    		params.height = size;
				_body.setBackgroundDrawable(null);
	    		_body.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_onClickListener != null) _onClickListener.onClick(ActionBarButton.this);
					}
				});
	    		_body.setClickable(_clickable);
	    		_body.setEnabled(isEnabled());
	    	}
	    	PointF center = getCenter();
	    	center = CmUtils.transformPoint(center, this, layer);
	    	// The body is offset by half its size so its centre sits on this view's centre. For
	    	// example, a centre of (60, 20) in the layer and a size of 80 px give translations of
	    	// 20 and -20.
	    	_body.setTranslationX(center.x - size/2);
	    	_body.setTranslationY(center.y - size/2);
    	}
	}
    
    View.OnClickListener _onClickListener = null;

	@Override
    public void setOnClickListener(View.OnClickListener l) {
		// A listener, even null, turns on clicking. A null listener just makes body clicks do
		// nothing.
		if(!isClickable()) setClickable(true);
		_onClickListener = l;
    }
	private PointF getCenter() {
		return new PointF(getWidth()/2, getHeight()/2);
	}
    @Override
    public boolean isClickable() {
        return _clickable;
    }
    @Override
    public void setClickable(boolean clickable) {
    	_clickable = clickable;
		if(_body!=null) _body.setClickable(clickable);
    }
    @Override
    public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(_body!=null) _body.setEnabled(enabled);
    }
    @Override
    public void setSelected(boolean selected) {
		super.setSelected(selected);
		if(_body!=null) _body.setSelected(selected);
    }
    private class Body extends ImageButton {
    	public Body(Context context) {
    		super(context);
    	}
    	@Override
    	public boolean onTouchEvent(MotionEvent ev) {
    		boolean ret = false;
    		if(super.onTouchEvent(ev)) {
        		if (!isEnabled()) {
        			ret = true;
        		} else {
        			switch (ev.getAction()) {
    					case MotionEvent.ACTION_DOWN:
    						_container.setActionBarButtonPressed(ActionBarButton.this,  getCenter(), true);
    						break;
    					case MotionEvent.ACTION_UP:
    					case MotionEvent.ACTION_CANCEL:
    						_container.setActionBarButtonPressed(ActionBarButton.this,  getCenter(), false);
    						break;
    				}
    				ret = true;
        		}
    		}
    		return ret;
    	}
    }
}
