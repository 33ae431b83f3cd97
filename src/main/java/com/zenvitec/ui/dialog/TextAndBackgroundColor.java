/*
 * Builds a two-tab dialog that edits a text colour and a background colour. Every choice is kept
 * in one Params object, which is parcelled into the saved state and read back by the public
 * getters. The constructors turn the caller's colours into Params. onCreateDialog restores Params
 * if it was saved and builds both tab layouts; onStart then checks the remembered radio button so
 * that onCheckedChanged swaps the matching layout into the container. Each layout writes palette,
 * checkbox and slider changes straight into the shared Params, and onDone saves palette history
 * for both tabs before the parent finishes.
 */
package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字色と背景色を設定するダイアログ
 *
 */
@SuppressLint("ValidFragment")
public class TextAndBackgroundColor extends UiDialog implements RadioGroup.OnCheckedChangeListener {

	// 文字色
    private int checkedId = R.id.button_textcolor;
    /**
     * Both tab layouts are built in onCreateDialog and kept for the dialog's life. Only the one
     * matching checkedId is attached to the container at any moment.
     */
    private TextColorLayout contentColor;
    private BackgroundColorLayout contentBackgroundColor;
    UiColorSelectionView2    _textColorSelectionView;
    UiRadioContoller        _textColorBottlesRadioGroup;

    // 背景色
    UiColorSelectionView2    _bgColorSelectionView;
    UiRadioContoller        _bgColorBottlesRadioGroup;
    
    // 呼び出し側から見せるインタフェース
	private String _textColorInkType;
	/**
	 * Set together with _textColorInkType by TextColorLayout.colorChanged, which first runs while
	 * that layout is being constructed in onCreateDialog.
	 */
	private String _textColorInkId;

    /**
     * Leaves every Params field at its Java default, for example _textDefColor 0 and _bgColorRGB
     * null, until a saved bundle replaces it in onCreateDialog.
     */
    public TextAndBackgroundColor() {
    	_params = new Params();
    }

    /**
     * Translates the caller's colours into Params. A null textColor leaves _textInkColors null;
     * any other value becomes a one-element list.
     */
    public TextAndBackgroundColor(
    		Integer textColor, boolean textColorIsDefault, int textDefColor,
    		Integer bgColor, boolean useBgColor) {
    	_params = new Params();
    	
    	// 文字色パラメータの設定
    	_params._textColorToDefault = textColorIsDefault;
        if (textColor != null) {
            _params._textInkColors = new ArrayList<Integer>() {{
                add(textColor);
            }};
        }
        _params._textDefColor = textDefColor;

        // 背景色パラメータの設定
        if (bgColor != null) {
            // A real colour with useBgColor set keeps its RGB opaque and turns its alpha into a
            // percentage. For example, alpha 0x80 gives 128 / 255 * 100 = 50.2, which rounds to
            // 50.
            if (!BackgroundColor.isColorNone(bgColor) && useBgColor) {
                _params._bgColorIsNoneChecked = false;
                _params._bgColorRGB = ColorUtils.colorWithAlpha(bgColor, 0xff);
                _params._bgColorOpacity = Math.round(Color.alpha(bgColor) / 255f * 100f);
            } else {
                _params._bgColorIsNoneChecked = true;
                _params._bgColorRGB = Color.argb(0xff, 0xff, 0xff, 0xff); // 白で初期化
                _params._bgColorOpacity = 100; // 100で初期化
            }
        } else {
            // A null bgColor leaves none unchecked with no colour, so getBackgroundColor returns
            // null until the user picks one.
            _params._bgColorIsNoneChecked = false;
            _params._bgColorRGB = null; // 色なしで初期化
            _params._bgColorOpacity = 100; // 100で初期化
        }
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restoring before the layouts are built means both layout constructors below read the
        // saved values rather than the constructor's values.
        if (savedInstanceState != null) {
        	_params = savedInstanceState.getParcelable("TextAndBackgroundColorParams");
        }
        
        // Layout and title ids are assigned before the parent call runs.
        this.mViewId	= R.layout.dialog_textandbackgroundcolor;
		this.mTitleId	= R.string.CharDecoration_TextColor;
		
		// 親の処理
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// The dialog itself handles tab switches.
		UiRadioGroup radioGroup = (UiRadioGroup)dlg.findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);

		// 文字色・背景色のレイアウトを生成
		contentColor = new TextColorLayout(this.getActivity(), getFragmentManager());
		// Both layouts exist from here on, but neither is shown until onCheckedChanged puts one
		// into the container.
		contentBackgroundColor = new BackgroundColorLayout(this.getActivity(), getFragmentManager());

		return dlg;
	}

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // The key must match the one read back in onCreateDialog.
            outState.putParcelable("TextAndBackgroundColorParams", _params);
        }
    }

	/**
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		// Checking the remembered id is what brings the matching layout into the container,
		// through onCheckedChanged. checkedId starts at the text colour button.
		UiRadioGroup radioGroup = (UiRadioGroup)getDialog().findViewById(R.id.radiogroup);
		radioGroup.check(checkedId);
		
		super.onStart();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Remembered so that the next onStart reopens the same tab.
		this.checkedId = checkedId;
		
		View content = null;
		switch(checkedId) {
		case R.id.button_textcolor:
			content = contentColor;
			break;
		case R.id.button_backgroundcolor:
			content = contentBackgroundColor;
			break;
		}
		
		// Clearing the container first keeps a single layout in it. It also detaches the previous
		// layout, because a view that already has a parent cannot be added again.
		FrameLayout fl = (FrameLayout)getDialog().findViewById(R.id.container);
		fl.removeAllViews();
		fl.addView(content);
	}

	@Override
	public void onDone(View view) {
		// カラーヒストリーを保存
		if(contentColor != null) {
			contentColor.saveColorHistory();
		}
		if(contentBackgroundColor != null) {
			contentBackgroundColor.saveColorHistory();
		}
		
		super.onDone(view);
	}

	/**
	 * コントローラ群用パーツ
	 */
	public class TextColorLayout  extends LinearLayout
			implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged {
		
		/**
		 * Several methods look this view up again whenever it is null, so any of them can run
		 * first.
		 */
		UiColorSelectionView2    colorSelectionView;
        UiRadioContoller        bottlesRadioGroup;
		
		/**
		 * Inflates the text tab, paints the default colour swatch, and wires the palette to its
		 * arrow buttons and two bottle buttons. It then applies the stored Params through
		 * initControl(false).
		 */
		public TextColorLayout(Context context, FragmentManager fragmentManager) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			inflate(context, R.layout.control_textandbackgroundcolor_color, this);
		    
		    DisplayMetrics dm = CmUtils.getApplicationContext().getResources().getDisplayMetrics();
	
		    UiButton checkBox = (UiButton)this.findViewById(R.id.toDefault);
	        checkBox.setOnClickListener(this);
	
	        // 定義された既定値をラベルにそのまま表示する
	        View colorLabel = findViewById(R.id.label_color);
	        // Converts a corner radius of 2.5 dp to pixels, for example 5 px at density 2.0. All
	        // four corners get the same x and y radius.
	        float rad = 2.5f * dm.density;
	        ShapeDrawable drawable = new ShapeDrawable(
	                new RoundRectShape(new float[]{rad,rad,rad,rad,rad,rad,rad,rad}, null, null));
	        drawable.getPaint().setStyle(Paint.Style.FILL);
	        drawable.getPaint().setColor(_params._textDefColor);
	        colorLabel.setBackgroundDrawable(drawable);
	        
	        if (colorSelectionView == null) {
	            colorSelectionView = (UiColorSelectionView2)findViewById(R.id.colorPalette);
	        }
	        bottlesRadioGroup = new UiRadioContoller(this, new int[] {R.id.bottle0, R.id.bottle1});
	        colorSelectionView.setUIParts(findViewById(R.id.paletteLeftButton), findViewById(R.id.paletteRightButton), bottlesRadioGroup);
	
	        colorSelectionView.setSelectionChangedListener(this);
			
	        initControl(false);
		}
	
		/**
		 * A palette pick replaces the stored colours and clears the default flag.
		 * initControl(true) then only syncs the checkbox and bottle buttons, without selecting in
		 * the palette again.
		 */
		public void onColorSelected(String keyGroup, String keySet, int index, final int color) {
			colorChanged(new ArrayList<Integer>() {{
			    add(color);
			}});
			_params._textColorToDefault = false;
	        initControl(true);
		}
	
		@Override
		public void onGradationColorSelected(String keyGroup, String keySet, int index, final int color1, final int color2) {
			colorChanged(new ArrayList<Integer>() {{
			    add(color1);
			    add(color2);
			}});
			_params._textColorToDefault = false;
	        initControl(true);
		}
	
	    /**
	     * With colorSelected false, the stored flag and colours are pushed back onto the palette
	     * and colorChanged recomputes the ink id and type. With true, the palette already shows
	     * the user's pick.
	     */
	    private void initControl(boolean colorSelected) {
	        UiButton checkBox = (UiButton)findViewById(R.id.toDefault);
	        checkBox.setSelected(_params._textColorToDefault);
	        toDefaultChanged(_params._textColorToDefault, colorSelected);
	
	        if (colorSelectionView == null) {
	            colorSelectionView = (UiColorSelectionView2)findViewById(R.id.colorPalette);
	        }
	        // Group number 1 selects the second bottle; 0 and any other value fall back to the
	        // first.
	        switch (NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup())) {
	            case 1:
	                bottlesRadioGroup.select(R.id.bottle1);
	                break;
	            case 0:
	            default:
	                bottlesRadioGroup.select(R.id.bottle0);
	                break;
	        }
	
	        if (colorSelected == false) {
	            colorChanged(_params._textInkColors);
	        }
	    }
	
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
	        case R.id.toDefault:
	            // Passes the button's selected state after the click. False tries to select the
	            // stored colours in the palette again.
	            toDefaultChanged(view.isSelected(), false);
	            break;
			}
		}
		
		/**
		 * Selects the palette entry matching textColor and moves the bottle buttons to its group.
		 * Params and the ink id and type are left unchanged.
		 */
		public void setTextColor(int textColor) {
	        UiColorSelectionView2 colorSelectionView = (UiColorSelectionView2)findViewById(R.id.colorPalette);
	        colorSelectionView.selectItemByColor(textColor);
	        switch (NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup())) {
	        case 1:
	            bottlesRadioGroup.select(R.id.bottle1);
	            break;
	        case 0:
	        default:
	            bottlesRadioGroup.select(R.id.bottle0);
	            break;
	        }
		}

	    private void colorChanged(List<Integer> inkColors) {
	        _params._textInkColors = inkColors;
	
	        if (colorSelectionView == null) {
	            colorSelectionView = (UiColorSelectionView2)findViewById(R.id.colorPalette);
	        }
	        // The ink id depends only on the palette's selected group, not on the colours
	        // themselves; the type is then looked up from that id.
	        TextAndBackgroundColor.this._textColorInkId = NtInkManager.getInkId(
	                NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup()));
	        TextAndBackgroundColor.this._textColorInkType = NtInkManager.getInkType(TextAndBackgroundColor.this._textColorInkId);
	    }

	    private void toDefaultChanged(boolean value, boolean colorSelected) {
	        _params._textColorToDefault = value;
	
	        if (colorSelected == false) {
	            if (colorSelectionView == null) {
	                colorSelectionView = (UiColorSelectionView2)findViewById(R.id.colorPalette);
	            }
	            // Turning the default on clears the palette selection, using an empty set key and
	            // index -1.
	            if (value) {
	                colorSelectionView.selectItem(colorSelectionView.getSelectedGroup(), "", -1);
	            } else {
	                // Turning the default off selects the stored colours again. If the palette has
	                // no match, they are dropped and getInkColors returns null.
	                if (colorSelectionView.selectItemByColor(_params._textInkColors, false) == false) {
	                	_params._textInkColors = null;
	                }
	            }
	        }
	    }
	
	    public void saveColorHistory() {
	        // History is not saved while the default colour is chosen.
	        if (_params._textColorToDefault == false) {
	            if (colorSelectionView != null) {
	                NtInkManager.saveColorHistoryStandard(colorSelectionView);
	            }
	        }
	    }
	}
	
	/**
	 * The background tab: a palette, a none checkbox and an opacity slider, each writing into the
	 * shared Params.
	 */
	public class BackgroundColorLayout extends LinearLayout
		implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged, UiPlainSlider.IOnValueChanged {
	    UiColorSelectionView2    mColorSelectionView;
	    UiRadioContoller        bottlesRadioGroup;		

		public BackgroundColorLayout(Context context, FragmentManager fragmentManager) {
			super(context);
			
			setOrientation(LinearLayout.VERTICAL);
			inflate(context, R.layout.control_textandbackgroundcolor_backgroundcolor, this);

		    UiButton checkBox = (UiButton)findViewById(R.id.transparent);
	        checkBox.setOnClickListener(this);

	        if (mColorSelectionView == null) {
	            mColorSelectionView = (UiColorSelectionView2) findViewById(R.id.colorPalette);
	        }

	        bottlesRadioGroup = new UiRadioContoller(this, new int[] {R.id.bottle0, R.id.bottle1});
	        mColorSelectionView.setUIParts(
	        		findViewById(R.id.paletteLeftButton), findViewById(R.id.paletteRightButton), bottlesRadioGroup);

	        mColorSelectionView.setSelectionChangedListener(this);
	        
	        // The slider gets five tick entries. Its reported value is stored as the opacity
	        // percentage, which getBackgroundColor scales to an alpha value.
	        UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.opacity);
	        seekBar.setTickList(new UiPlainSlider.TickInfo[] {
	                new UiPlainSlider.TickInfo(0, 10), new UiPlainSlider.TickInfo(250, 25), new UiPlainSlider.TickInfo(500, 50),
	                new UiPlainSlider.TickInfo(750, 75), new UiPlainSlider.TickInfo(1000, 100) });
	        seekBar.setValueChangedListener(this);

	        // Applied after the listeners are set. The none state goes first, so that setColor can
	        // clear the palette selection when none is checked.
	        setNoneChecked(_params._bgColorIsNoneChecked);
	        setColor(_params._bgColorRGB, _params._bgColorOpacity);
	    }

		@Override
		public void onColorSelected(String keyGroup, String keySet, int index, int color) {
			// Picking any colour unchecks none.
			colorChanged(color);
	        setNoneChecked(false);
		}

		@Override
		public void onGradationColorSelected(String keyGroup, String keySet, int index, int color1, int color2) {
			// Only the first end of a gradation is kept, because the background holds a single
			// colour.
			colorChanged(color1);
	        setNoneChecked(false);
		}

		@Override
		public void onValueChanged(int pos, int value, boolean finished) {
		    opacityChanged(value);
		}

		@Override
		public void onClick(View view) {
			switch(view.getId()) {
	        case R.id.transparent:
	        	isNoneCheckedChanged(view.isSelected());
	            break;
			}
		}
		
	    private void setNoneChecked(boolean value) {
	        UiButton checkBox = (UiButton)findViewById(R.id.transparent);
	        checkBox.setSelected(value);
	        isNoneCheckedChanged(value);
	    }

	    private void isNoneCheckedChanged(boolean value) {
	    	// Records the flag, which getBackgroundColor, isUseBackgroundColor and
	    	// saveColorHistory all read.
	    	_params._bgColorIsNoneChecked = value;

	        if (mColorSelectionView == null) {
	            mColorSelectionView = (UiColorSelectionView2) findViewById(R.id.colorPalette);
	            
	            if (value) {
	                mColorSelectionView.selectItem(mColorSelectionView.getSelectedGroup(), "", -1);
	            } else {
	                mColorSelectionView.selectItemByColor(_params._bgColorRGB.intValue(), false);
	            }
	        }
	    }

		private void setColor(Integer colorRGB, int opacity) {
			if (mColorSelectionView == null) {
			    mColorSelectionView = (UiColorSelectionView2) findViewById(R.id.colorPalette);
			}
			// A colour missing from the palette is still stored and still tints the slider.
			if (colorRGB != null) {
			    if (mColorSelectionView.selectItemByColor(colorRGB) == false) {
			        // パレットに見つからない場合もそのまま続ける
			    }
			    if (_params._bgColorIsNoneChecked) {
			        // なし選択時はパレットの選択を解除する
			        mColorSelectionView.selectItem(mColorSelectionView.getSelectedGroup(), "", -1);
			    }
			}

			switch (NtInkManager.getGroupNameNumber(mColorSelectionView.getSelectedGroup())) {
			    case 1:
			        bottlesRadioGroup.select(R.id.bottle1);
			        break;
			    case 0:
			    default:
			        bottlesRadioGroup.select(R.id.bottle0);
			        break;
			}

			// A null colour leaves _bgColorRGB null and the slider tint unchanged.
			if (colorRGB != null) {
			    colorChanged(colorRGB);
			}

			UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.opacity);
			seekBar.setCurrentValue(opacity);
		}
	    
		private void colorChanged(int colorRGB) {
			_params._bgColorRGB = colorRGB;
		    
		    UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.opacity);
		    // The slider is tinted from a faint copy of the colour, with alpha 0x19 (25 of 255),
		    // to the colour itself. _bgColorRGB keeps whatever alpha the picked colour carried.
		    seekBar.setSliderColor(ColorUtils.colorWithAlpha(colorRGB, 0x19), colorRGB);
		}

		private void opacityChanged(int opacity) {
			// Holds the slider value, which getBackgroundColor reads as a percentage.
			_params._bgColorOpacity = opacity;
		}
	    
	    public void saveColorHistory() {
	        // History is not saved while none is checked.
	        if (_params._bgColorIsNoneChecked == false) {
	            if (mColorSelectionView != null) {
	                NtInkManager.saveColorHistoryBackground(mColorSelectionView);
	            }
	        }
		}
	}

	/**
	 * Dialog State保存用パラメータ
	 *
	 */
	public static class Params implements Parcelable {
		
		/**
		 * Rebuilds Params through the private Parcel constructor.
		 */
		public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            public Params[] newArray(int size) {
                return new Params[size];
            }
        };

		/*
		 * 文字色パラメータ
		 */
		public boolean _textColorToDefault;
		public List<Integer> _textInkColors;
		public int _textDefColor;
		
		/*
		 * 背景色パラメータ
		 */
		public boolean _bgColorIsNoneChecked;
		public Integer _bgColorRGB;
		public int _bgColorOpacity;
		
		public Params() {
		}
		
		public int describeContents() {
			return 0;
		}

		/**
		 * The field order here must match the reader below exactly: flag, default colour, colour
		 * list, none flag, RGB, opacity. writeValue also carries a null list or a null Integer.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(_textColorToDefault ? 1 : 0);
			out.writeInt(_textDefColor);
	        out.writeValue(_textInkColors);
			
			out.writeInt(_bgColorIsNoneChecked ? 1 : 0);
			out.writeValue(_bgColorRGB);
			out.writeInt(_bgColorOpacity);
		}

		private Params(Parcel in) {
			_textColorToDefault = in.readInt() != 0;
			_textDefColor = in.readInt();
	        // The unchecked cast returns the list as writeValue stored it, possibly null.
	        _textInkColors = (List<Integer>)in.readValue(null);
			
			_bgColorIsNoneChecked = in.readInt() != 0;
			_bgColorRGB = (Integer)in.readValue(null);
			_bgColorOpacity = in.readInt();
		}
	}

	/**
	 * Created by every constructor and replaced as a whole when restored from the bundle. Both
	 * inner layouts read and write it directly.
	 */
	private Params _params;
	
	/**
	 * These results reflect whatever the layouts last wrote into Params and the ink fields.
	 */
	public boolean isToDefault() {
		return _params._textColorToDefault;
	}
	
	public List<Integer> getInkColors() {
		return _params._textInkColors;
	}
	
	public String getInkType() {
		return _textColorInkType;
	}
	
	public String getInkId() {
		return _textColorInkId;
	}
	
	/**
	 * True whenever none is unchecked, even if no colour was chosen and getBackgroundColor returns
	 * null.
	 */
	public boolean isUseBackgroundColor() {
		return (_params._bgColorIsNoneChecked == false);
	}
	
	public Integer getBackgroundColor() {
		Integer d = null;
        if (_params._bgColorIsNoneChecked) {
            // None yields fully transparent white.
            d = Color.argb(0x00, 0xff, 0xff, 0xff);
        } else if (_params._bgColorRGB != null) {
        	// Converts percent to alpha: 50 gives round(127.5) = 128 and 100 gives 255. The min
        	// caps anything above 100 at 255.
        	int  alpha = Math.min(Math.round(_params._bgColorOpacity / 100.0f * 0xff), 0xff);
        	d = ColorUtils.colorWithAlpha(_params._bgColorRGB, alpha);
        }
        return d;
	}
}
