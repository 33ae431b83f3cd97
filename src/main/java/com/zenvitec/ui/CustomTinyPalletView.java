/*
 * Hosts one small detail pallet that appears under the editor's mode-bar button for the current
 * mode. setFirst must be called before update or show, because it builds the MenuUtils, stores the
 * activity and adds the pallet, which starts hidden. update(id) is driven by a mode change. It
 * clears the pallet, takes the button's bounds through CmUtils.transformRect as the anchor, passes
 * the anchor's center x and bottom edge to the pallet, and shows it only for modes that have one.
 * onLayout spreads the pallet over this whole view once an anchor exists.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.menu.MenuUtils;

public class CustomTinyPalletView extends FrameLayout {
	
	Context _context;
	EditorActivity _editorActivity;
	MenuUtils _mutl;
	UiTinyPalletViewGroup m_detailView;
	int m_currentMode;
	
	/**
	 * Stays null until the first update, and onLayout skips placement until then.
	 */
	Rect _anchor;
	Rect _tmpRect = new Rect();
	Rect _displayArea = new Rect();
	
	public CustomTinyPalletView(Context context) {
		super(context);
		init(context);
	}

	public CustomTinyPalletView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTinyPalletView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	private void init(Context context) {
		_context = context;
	}
	
	public void setFirst(EditorActivity editor) {
		
        WindowManager w = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
		
		
		float _densitydpi = metrics.densityDpi;
		// The density is relative to 320 dpi, so a 480 dpi screen gives 1.5 and a 160 dpi screen
		// gives 0.5.
		float _density = _densitydpi / 320;
		_mutl = new MenuUtils(_context,_density, _densitydpi); 

		_editorActivity = editor;
		
		m_detailView = new UiTinyPalletViewGroup(_context, _mutl);
		// The pallet stays hidden until update or show makes it visible.
		m_detailView.setVisibility(View.GONE);
		
		addView(m_detailView);
	}
	
	
	/**
     * Measure the view, its content, and all of its children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    	// Whatever the spec mode, this view takes the full sizes it is offered, and each child is
    	// measured with the same specs so it can match.
    	setMeasuredDimension(parentWidth, parentHeight);

    	final int childCount = getChildCount();
    	for (int i = 0; i < childCount; i++) {
				
			final View child = getChildAt(i);
    		
			// 子供のサイズを決める。自分自身と同じ大きさで
    		child.measure(widthMeasureSpec, heightMeasureSpec);
    	}
    	
    }
	
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

    	// The latest bounds are recorded before the early return below, so they stay current even
    	// with no anchor.
    	_displayArea.left = l;
    	_displayArea.right = r;
    	_displayArea.top = t;
    	_displayArea.bottom = b;
    	
    	final int childCount = getChildCount();
    	if(childCount == 0 || _anchor == null)
    	{
    		return;
    	}
    	 // Only child 0 is examined, which is where setFirst puts the pallet when it is the first
    	 // view added.
    	 for (int i = 0; i < 1; i++) {
    		 
 			final View child = getChildAt(i);
 			if (child instanceof UiTinyPalletViewGroup) {
				
 				 UiTinyPalletViewGroup pallet = (UiTinyPalletViewGroup)child;
 				
 				 
 				 // The pallet is laid out over this whole view, in parent-relative coordinates.
 				 this.getGlobalVisibleRect(_tmpRect);
 				 // 親基準の位置に変換
 				 int x = (_anchor.centerX() - _tmpRect.left);
 				 int y = (_anchor.bottom - _tmpRect.top);
 				 
				// The pallet is laid out in this view's own coordinates at its full size, for
				// example 0,0 to 800,600 when l=100 and r=900.
				pallet.layout(0, 0, r - l, b - t);
				
 			}
    	 }

	}
    
    public void update(int id) {
  	
    	// Repeating the current mode does nothing, so tapping the same button again neither
    	// rebuilds nor re-shows the pallet.
    	if(id != m_currentMode) {
    		
    		if(hasPallet(m_currentMode)) {
    			
    		}
    		m_detailView.removeAllViews();
    		
    		// The id must name a Button in the activity's layout, or the cast fails.
    		Button view = (Button) _editorActivity.findViewById(id);  //目的となるボタン
    		
    		// The button's bounds start at its own origin and are then converted with
    		// transformRect.
    		_anchor = new Rect(0,0,view.getWidth(),view.getHeight());
			_anchor = CmUtils.transformRect(_anchor, view, null);

    		m_currentMode = id;
    		
    		// The pallet is anchored at the button's horizontal center and bottom edge.
    		m_detailView.setLayout(_anchor.centerX(), _anchor.bottom);
            
    		// show still hides the pallet when the new mode has none.
    		show(true);
    		
    		// 再描画要求
    		invalidate();
    		
    	}
    }

    /**
     * 表示/非表示切り替え
     * @param showFlag trueの時表示
     */
    public void show(boolean showFlag)
    {
        if (showFlag == true && hasPallet(m_currentMode)) {
            m_detailView.setVisibility(View.VISIBLE);
        } else {
            m_detailView.setVisibility(View.GONE);
        }
    }
    /**
     * パレットを持つモードかチェック
     * @param id モード
     */
    boolean hasPallet(int id)
    {
        // The pallet is shown only for the eraser, pen, select and text modes.
        if ( id == R.id.editor_modebar_btn_eraser ||
            id == R.id.editor_modebar_btn_pen ||
            id == R.id.editor_modebar_btn_select ||
        		id == R.id.editor_modebar_btn_text) {
            return true;
        }
        return false;
    }
    
}
