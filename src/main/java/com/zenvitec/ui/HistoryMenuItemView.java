/*
 * Shows one entry of a document history menu, inflated from a layout with a label, a document icon
 * and a close icon. It turns touches into either a select or a delete callback for its history
 * item. setMenuItemInfo supplies the handler and the item, and both are held weakly. A press that
 * starts and ends in the close button's horizontal band reports a delete; any other press released
 * while still pressed reports a select.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtMRUDocList;

import java.lang.ref.WeakReference;

public class HistoryMenuItemView extends FrameLayout {
    public interface HistoryMenuEventHandler {
        void onMenuItemSelect(NtMRUDocList.Item mruItem);
        void onMenuItemDelete(NtMRUDocList.Item mruItem);
    }

	
	final static private int LAYOUT_ID = R.layout.control_history_menu;
	final static private int[] STYLE_ID = null;
	
	private ImageView mCloseButton;
    private WeakReference<HistoryMenuEventHandler> mHistoryMenuEventHandler;
	private WeakReference<NtMRUDocList.Item> mMruItem;
	
	private boolean mClosing;
	
    public HistoryMenuItemView(Context context) {
        super(context);
        this.init(context, null);
    }
 
    public HistoryMenuItemView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
     }
    
    public HistoryMenuItemView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
         this.init(context, attrs);
     }
    
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LAYOUT_ID, this);
 
        if(attrs != null && STYLE_ID != null){
        	TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ID);
        	a.recycle();
        }
 
        mCloseButton = (ImageView)findViewById(R.id.closeIcon);
        mRect = new Rect();
    }
    

    public void setText(String title) {
    	TextView tv = (TextView)findViewById(R.id.label);
    	tv.setText(title);
    }

    /**
     * Must be called before a press completes, since ACTION_UP reads both references; this view
     * does not keep either object alive.
     */
    public void setMenuItemInfo(NtMRUDocList.Item mruItem, HistoryMenuEventHandler handler){
    	mHistoryMenuEventHandler = new WeakReference<HistoryMenuEventHandler>(handler);
		mMruItem = new WeakReference<>(mruItem);
    }
    
    /**
     * Turns the offered width into an upper bound of the same size, so an exact 400 becomes at
     * most 400 and the view may measure narrower.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    };

    private Rect mRect;
    /**
     * Works in screen coordinates: mRect receives the view's visible rectangle, and a view that is
     * not visible at all never counts as hit.
     */
    private boolean isEventOnItem(int x, int y){
    	if(!this.getGlobalVisibleRect(mRect)){
    		return false;
    	}else{
    		return mRect.contains(x, y);
    	}
    }
    
    private boolean isEventOnCloseButton(MotionEvent event){
    	int x = Math.round(event.getRawX());
    	int y = Math.round(event.getRawY());
    	// A point counts as on the close button when it is inside the item and at or right of the
    	// close icon's left edge, at any height; the second lookup overwrites mRect.
    	if(isEventOnItem(x, y) && mCloseButton.getGlobalVisibleRect(mRect) && mRect.left <= x){
			return true;
    	}else{
    		return false;
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean consumed = true;
    	int eventAction = event.getAction();
        switch(eventAction) {
	        case MotionEvent.ACTION_DOWN:
	    		setPressed(true);
				// The close decision is recorded at press start and checked again at release, so
				// sliding onto or off the button turns the press into a select.
				mClosing = isEventOnCloseButton(event);
	        	break;
	        case MotionEvent.ACTION_MOVE:
	            final int x = (int)event.getX();
	            final int y = (int)event.getY();
	            // Uses local coordinates; leaving the bounds clears the pressed state, which makes
	            // ACTION_UP skip both callbacks.
	            boolean isInView = 0 <= x && 0 <= y && getWidth() >= x && getHeight() >= y;
	            setPressed(isInView);
	            break;
	        case MotionEvent.ACTION_HOVER_ENTER:
	        	setHovered(true);
	        	break;
	        case MotionEvent.ACTION_HOVER_EXIT:
	        	setHovered(false);
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        	setPressed(false);
	            break;
	        case MotionEvent.ACTION_UP:
				if(this.isPressed()){
	                HistoryMenuEventHandler handler =
	                		mHistoryMenuEventHandler.get();
	                if(handler != null){
	                	if(mClosing && isEventOnCloseButton(event)){
	    					handler.onMenuItemDelete(mMruItem.get());
	
	                	}else{
	    					handler.onMenuItemSelect(mMruItem.get());
	                	}
	                }
				}
	            setPressed(false);
	            break;
	        // Actions not listed go to FrameLayout's handling; every listed action is consumed.
	        default:
	            consumed = false;
	            break;
        }
        return consumed || super.onTouchEvent(event);
    }

	/**
	 * Applies the label's text colour, the item view's background and the document icon;
	 * state-list values can show a different appearance per view state.
	 */
	public void setDrawables(ColorStateList fgColor,
			StateListDrawable backColor, StateListDrawable icon) {
		View v = null;
		v = findViewById(R.id.itemView);
		v.setBackgroundDrawable(backColor);
		TextView t = (TextView)findViewById(R.id.label);
		t.setTextColor(fgColor);
		ImageView img = (ImageView)findViewById(R.id.docIcon);
		img.setImageDrawable(icon);
	}
}
