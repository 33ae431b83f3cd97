package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;

/**
 * Needed because the class has a non-default constructor; after a recreate only the no-argument
 * constructor runs, so the state has to come back from the saved Params.
 */
@SuppressLint("ValidFragment")
public class BackgroundColor extends UiDialog 
	implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged, UiPlainSlider.IOnValueChanged {

	UiRadioContoller bottlesRadioGroup;
	UiColorSelectionView2 mColorSelectionView;
	private Params _params = new Params();
	
	public BackgroundColor() {
	}
	
	public BackgroundColor(Integer color, int titleId) {
		this.mTitleId = titleId;
		// Extract a color and the opacity from the specified color
		if (color != null) {
			if( isColorNone(color) ) {
				// The default color 
				_params.isNoneChecked = true;
				// The "none" state keeps white at full opacity, so turning "none" off later shows
				// a visible color.
				_params.colorRGB = Color.argb(255, 255, 255, 255);
				_params.opacity = 100;
			} else {
				// Keep the color opaque and move its alpha into the opacity value.
				_params.isNoneChecked = false;
				_params.colorRGB = ColorUtils.colorWithAlpha(color, 255);
				// Color.alpha is 0..255, so this scales it to a 0..100 percentage; an alpha of 128
				// gives 50.196, which rounds to 50.
				_params.opacity = Math.round((float)Color.alpha(color)/255.0f*100.0f);
			}
		} else {
			// Initial color 
			_params.isNoneChecked = false;
			// A null color means no palette item is chosen; setColor and isNoneCheckedChanged then
			// skip the palette selection.
			_params.colorRGB = null;
			_params.opacity = 100;
		}

	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// After a recreate this replaces the Params built by the constructor, so onStart applies
    	// the saved state rather than defaults.
    	if( savedInstanceState != null ) {
    		restoreInstanceState(savedInstanceState);
    	}
    	
    	// This must be set before super.onCreateDialog, which inflates the layout from mViewId.
    	mViewId = R.layout.dialog_backgroundcolor;

    	// UiDialog decides a view(dialog-contents) to display, 
    	// Later follows to initializing each UI parts
    	Dialog dlg = super.onCreateDialog(savedInstanceState);

    	// Transparent
    	UiButton checkBox = (UiButton)dlg.findViewById(R.id.transparent);
    	checkBox.setOnClickListener(this);
    	
    	// Color palette
    	mColorSelectionView = ((UiColorSelectionView2)dlg.findViewById(R.id.colorPalette));
    	bottlesRadioGroup = new UiRadioContoller(dlg, new int[] {R.id.bottle0,R.id.bottle1});
    	mColorSelectionView.setUIParts(dlg.findViewById(R.id.paletteLeftButton), dlg.findViewById(R.id.paletteRightButton), bottlesRadioGroup);
    	mColorSelectionView.setSelectionChangedListener(this);

    	// Opacity
    	UiPlainSlider seekBar = (UiPlainSlider)dlg.findViewById(R.id.opacity);
    	// The slider values run from 0 to 1000 and the labels from 10 to 100; opacityChanged
    	// receives whatever the slider reports as its value.
    	UiPlainSlider.TickInfo[] tickInfoList = new UiPlainSlider.TickInfo[] {
    			new UiPlainSlider.TickInfo(0, 10), 
    			new UiPlainSlider.TickInfo(250, 25),
    			new UiPlainSlider.TickInfo(500, 50),
    			new UiPlainSlider.TickInfo(750, 75),
    			new UiPlainSlider.TickInfo(1000, 100)
    	};
    	seekBar.setTickList(tickInfoList);
    	seekBar.setValueChangedListener(this);
    	
    	return dlg;
    }
    
  @Override
  public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putParcelable("BackgroundColorDialogParams", _params);
  }
  
  /**
   * Restores a state from a saved instance.
   */
  private void restoreInstanceState(Bundle inState) {
	  _params = inState.getParcelable("BackgroundColorDialogParams");
  }
  
  @Override
  public void onStart(){
	  // The "none" state is applied before setColor, because setColor reads _params.isNoneChecked
	  // to clear the palette selection again.
	  setNoneChecked(_params.isNoneChecked);
      setColor(_params.colorRGB, _params.opacity);
	  super.onStart();
  }
    
    
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.transparent:
			// The button has already toggled its selected state, so its current value is taken as
			// the new "none" state.
			isNoneCheckedChanged(view.isSelected());
		break;
		}
	}

	@Override
	public void onColorSelected(String keyGroup, String keySet, int index, int color) {
		colorChanged(color);
		// Picking any palette color always leaves the "none" state.
		setNoneChecked(false);
	}
	
	@Override
	public void onGradationColorSelected(String keyGroup, String keySet,int index, int color1, int color2) {
		// Only the first gradation color is used.
		colorChanged(color1);
		setNoneChecked(false);
	}

	@Override	
	public void onValueChanged(int pos, int value, boolean finished) {
		opacityChanged(value);
	}
	
	@Override
	public void onDone(View view) {
		// Stores a color to the color history
		NtInkManager.saveColorHistoryBackground(mColorSelectionView);
		
		// The process passes to remaining to a super-class
		super.onDone(view);
	}
	
	// /////////////////////////////////////////////////////////////////
	// None Checked

	/**
	 * Determines whether an alpha value of the specified color represents "None".
	 * Threshold: 10%- (10%+ is "not none", includes 10%)
	 */
	public static boolean isColorNone(int color) {
		
		// This is a fraction from 0 to 1. Alpha 25 gives 0.098, which counts as none; alpha 26
		// gives 0.102, which does not.
		float alpha = Color.alpha(color) / 255.0f;
		if (alpha < 0.1) {
			return true;
		} 
		else {
			return false;
		}
		
	}

	public boolean isNoneChecked() {
		return _params.isNoneChecked;
	}
	
	/**
	 * Makes "None" state to the specified boolean value.
	 * @param value true=None, false=not-none
	 */
	private void setNoneChecked(boolean value) {
		UiButton checkBox = (UiButton)getDialogSafety().findViewById(R.id.transparent);
		checkBox.setSelected(value);
		isNoneCheckedChanged(value);
	}

	/**
	 * Performs necessary processing when a state of CheckBox for "None" has changed.
	 */
	private void isNoneCheckedChanged(boolean value) {
		_params.isNoneChecked = value;
		UiColorSelectionView2 colorSelectionView	= (UiColorSelectionView2)getDialogSafety().findViewById(R.id.colorPalette);	
		if(value) {
    		// An empty key with index -1 clears the highlight but keeps the current group.
    		colorSelectionView.selectItem(colorSelectionView.getSelectedGroup(), "", -1);
		} else {
			if( _params.colorRGB != null ) {
				colorSelectionView.selectItemByColor(_params.colorRGB, false);
			}
		}
	}
	
	// /////////////////////////////////////////////////////////////////
	// Color
	
	/**
	 * Gets a color, include the opacity.
	 * @return a color if a color choice is valid, otherwise null.
	 */
	public Integer getColor() {
		// Returns null only when "none" is off and no color was ever chosen.
		Integer ret = null;
		if( _params.isNoneChecked) {
			// Fully transparent white is returned, so isColorNone is true for the result.
			ret = Color.argb(0,255,255,255);
		} else if( _params.colorRGB != null ) {

			// Specify it when it is not "none" and the color is specified
			int alpha = Math.min(Math.round(( (float)_params.opacity/100.0f )*255), 255);
			// The opacity is clamped to 255, so a value above 100 cannot overflow the alpha byte.
			// For example, opacity 50 gives 127.5, which rounds to an alpha of 128.
			ret = ColorUtils.colorWithAlpha(_params.colorRGB, alpha);
		}
		return ret;
	}
	
	/**
	 * Makes the dialog state ready to the specified params.
	 * @param colorRGB color(RGB), may be null
	 * @param opacity
	 */
	private void setColor(Integer colorRGB, int opacity)
	{
		Dialog dlg = getDialogSafety();
    	UiColorSelectionView2 colorSelectionView	= (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);	
    	if (colorRGB != null) {
    		// Selects the color. The current selection is maintained.
    		if (!colorSelectionView.selectItemByColor(colorRGB.intValue())) {
    			// An unmatched color is ignored, and the current palette selection stays as it is.
    			;
    		}
    		
    		if (_params.isNoneChecked) {
    			colorSelectionView.selectItem(colorSelectionView.getSelectedGroup(), "", -1);
    		}
    	}
    	
    	// Selects the bottle of the current group
    	switch(NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup())){
    	case 1:
    		bottlesRadioGroup.select(R.id.bottle1);
    		break;
    	default:
    		bottlesRadioGroup.select(R.id.bottle0);
    		break;
    	}

        // Updates back-colors of UI parts
    	if( colorRGB != null ) {
    		colorChanged(colorRGB);
    	}
		UiPlainSlider seekBar = (UiPlainSlider)dlg.findViewById(R.id.opacity);
    	seekBar.setCurrentValue(opacity);
	}

	/**
	 * A selected color is changed.
	 * 
	 * - Stores a changed color to the member variables.
	 * - Changes a background-color of the slider. 
	 * @param colorRGB
	 */
	private void colorChanged(int colorRGB) {
		_params.colorRGB = colorRGB;

		// Change-color of a slider opacity.
		UiPlainSlider seekBar = (UiPlainSlider)getDialogSafety().findViewById(R.id.opacity);
    	// The track gets a faint version of the color at alpha 25 and the thumb gets the full
    	// color.
    	seekBar.setSliderColor(ColorUtils.colorWithAlpha(colorRGB, 25), colorRGB);
	}
	
	// /////////////////////////////////////////////////////////////////
	// Opacity

	/**
	 * An opacity value is changed.
	 * - Stores a changed opacity to the member variables.
	 * @param opacity 0-100
	 */
	private void opacityChanged(int opacity) {
		_params.opacity = opacity;
	}
	
	// ///////////////////////////////////////////////////////////////
	// Inner class
	
	public static class Params implements Parcelable {
		/** TRUE=The check-box for transparent colors is valid. */
		public boolean isNoneChecked;
		/** Opaque RGB color. May be null */
		public Integer colorRGB;
		/** Opacity (0～100) */
		public int opacity;
		
		public Params() {
			
		}
		
		@Override
	    public int describeContents() {
	        return 0;
	    }
		
		@Override
	    public void writeToParcel(Parcel out, int flags) {
	        // The read order in Params(Parcel) must match this write order exactly.
	        out.writeInt(this.isNoneChecked ? 1 : 0);
	        // writeValue is used because colorRGB may be null, which writeInt cannot carry.
	        out.writeValue(this.colorRGB);
	        out.writeInt(this.opacity);
	    }
	    
	    private Params(Parcel in) {
	        this.isNoneChecked = in.readInt() != 0;
	        this.colorRGB = (Integer) in.readValue(null);
	        this.opacity = in.readInt();
	    }
		
		public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
	        public Params createFromParcel(Parcel in) {
	            return new Params(in);
	        }
	        
	        public Params[] newArray(int size) {
	            return new Params[size];
	        }
	    };
	}
}
