/*
 * The action bar's root layout. When a finger lifts anywhere inside it and the main sheet's
 * viewport lacks focus, focus goes back to the focused text unit with the soft keyboard shown, or
 * else to the viewport. Interception itself is left to FrameLayout, so child buttons still receive
 * the touch. Each height change is announced through onHeightChangedListener.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.text.UnTextUnit;

public class ActionBarRootLayout extends FrameLayout {

	public ActionBarRootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActionBarRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionBarRootLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only ACTION_UP acts, so focus moves after the tap ends.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			NtNoteController mainSheet = null;
			NtEditorWindowController editorWindowCtrl = NtEditorWindowController.getInstance();
			if (editorWindowCtrl != null) {
				mainSheet = editorWindowCtrl.getMainSheet();
			}
			Viewport viewport = (mainSheet != null) ? mainSheet.getViewport() : null;
			// Each link in the controller, sheet and viewport chain may be null, and a missing
			// link skips the focus step.
			if ((viewport != null) && (!viewport.isFocused())) {
				UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit();
				if (textUnit != null) {
					textUnit.focusToViewForSoftInputAndShowSoftInput(true);
				}
				else {
					viewport.requestFocus();
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	public CmEventListener<HeightChangedEventArg> onHeightChangedListener = new CmEventListener<HeightChangedEventArg>();

	public class HeightChangedEventArg {
		public int height;

		public HeightChangedEventArg(int h) {
			height = h;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Width-only changes do not fire. The first layout fires whenever the height is non-zero,
		// since oldh is then 0.
		if (h != oldh)
			onHeightChangedListener.fire(new HeightChangedEventArg(h));
	}

}
