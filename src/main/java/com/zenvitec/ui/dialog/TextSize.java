/*
 * Shows a font-size dialog with a slider, five preset buttons and a to-default toggle, and keeps
 * the size and toggle state in a Parcelable Params object. The constructor fills Params,
 * onSaveInstanceState and restoreInstanceState carry it across recreation, and onStart pushes it
 * onto the views once the dialog exists. Slider moves update Params through textSizeChanged, which
 * also turns the toggle on or off depending on whether the size equals the rounded default.
 * Callers read the result with getTextSize and isToDefault.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;

public class TextSize extends UiDialog implements UiPlainSlider.IOnValueChanged, View.OnClickListener {

	private	 Params		_params;

	public TextSize() { }

	public TextSize(Float fontSize, boolean isDefault, float defFontSize) {
		_params = new Params();
		// A null fontSize is stored as NaN, which setTextSize later shows as a slider at position
		// 0 with no value.
		_params.textSize  = (fontSize != null) ? fontSize : Float.NaN;
		_params.toDefault = isDefault;
		_params.defFontSize = defFontSize;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// On recreation, the no-argument constructor leaves _params null. It is therefore read
			// back from the bundle here, before the views below use defFontSize.
			restoreInstanceState(savedInstanceState);
		}

		mViewId = R.layout.dialog_textsize;
		mTitleId = R.string.CharDecoration_TextSize;
		Resources r = getResources();

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		UiButton checkBox = (UiButton)dialog.findViewById(R.id.toDefault);
		// The label shows the default size with no decimals, so a default of 10.6 appears as 11P.
		checkBox.setMainTitle(String.format("%s(%.0fP)",
				r.getString(R.string.CharDecoration_ToDefault),
				_params.defFontSize));
		checkBox.setOnClickListener(this);

		UiPlainSlider seekBar = (UiPlainSlider)dialog.findViewById(R.id.textSize);
		// Each TickInfo pairs a slider position with a size. The five ticks spread 4 to 96 over
		// positions 0 to 1000, with 24 at the midpoint.
		seekBar.setTickList(new UiPlainSlider.TickInfo[] {
				new UiPlainSlider.TickInfo(0, 4),
				new UiPlainSlider.TickInfo(250, 8),
				new UiPlainSlider.TickInfo(500, 24),
				new UiPlainSlider.TickInfo(750, 48),
				new UiPlainSlider.TickInfo(1000, 96) });
		seekBar.setDefaultValue(Math.round(_params.defFontSize));
		seekBar.setValueChangedListener(this);

		int[] presetButtonId = new int[] {
			R.id.preSize1, R.id.preSize2, R.id.preSize3, R.id.preSize4, R.id.preSize5,
		};
		for (int id : presetButtonId) {
			UiButton button = (UiButton)dialog.findViewById(id);
			button.setOnClickListener(this);
		}

		return dialog;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("TextSizeDialogParams", _params);
    }

    private void restoreInstanceState(Bundle inState) {
    	_params = inState.getParcelable("TextSizeDialogParams");
    }

	@Override
	public void onStart() {
		// The views are updated here rather than in onCreateDialog because setToDefault and
		// setTextSize look them up through getDialog(). When to-default is on, the default size is
		// shown instead of the stored one.
		setToDefault(_params.toDefault);
		setTextSize(_params.toDefault ? _params.defFontSize : _params.textSize);
		super.onStart();
	}

	@Override
	public void onValueChanged(int pos, int value, boolean finished) {
		textSizeChanged(value);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.preSize1:
			presetSizeClicked(12);
			break;
		case R.id.preSize2:
			presetSizeClicked(16);
			break;
		case R.id.preSize3:
			presetSizeClicked(24);
			break;
		case R.id.preSize4:
			presetSizeClicked(32);
			break;
		case R.id.preSize5:
			presetSizeClicked(56);
			break;
		case R.id.toDefault:
			// The toggle's current selection state decides whether the default size is applied.
			toDefaultChanged(view.isSelected());
			break;
		}
	}

	// properties

	public boolean isToDefault() {
		return _params.toDefault;
	}

	private void setToDefault(boolean value) {
		UiButton checkBox = (UiButton)getDialog().findViewById(R.id.toDefault);
		checkBox.setSelected(_params.toDefault);

		toDefaultChanged(value);
	}

	private void toDefaultChanged(boolean value) {
		_params.toDefault = value;

		if (value) {
			setTextSize(_params.defFontSize);
		}
	}

	public float getTextSize() {
		return _params.textSize;
	}

	private void setTextSize(float textSize) {
		UiPlainSlider seekBar = (UiPlainSlider)getDialog().findViewById(R.id.textSize);
		if (Float.isNaN(textSize)) {
			seekBar.setCurrentPos(0);
			seekBar.setNoValue();
		} else {
			seekBar.setCurrentValue(Math.round(textSize));
		}
	}

	private void textSizeChanged(float textSize) {
		// Every slider value is kept as the chosen size, even while to-default is on.
		_params.textSize = textSize;

		// Exact float comparison: only a slider value equal to the rounded default switches to-default on,
		// and any other value switches it off.
		boolean isDefault = (textSize == Math.round(_params.defFontSize)) ? true : false;
		if (isDefault != _params.toDefault) {
			_params.toDefault = isDefault;
			setToDefault(isDefault);
		}
	}

	private void presetSizeClicked(int textSize) {
		// Presets only move the slider and do not write _params.textSize here.
		setTextSize(textSize);
	}

	// internal classes

	public static class Params implements Parcelable {
        public  float		textSize;
        public  boolean		toDefault;

        public  float		defFontSize;

		// Parcelable implementation
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The fields are written in the order toDefault, textSize, defFontSize. The Parcel
            // constructor reads them back in the same order, so both must change together.
            out.writeInt(toDefault ? 1 : 0);
            out.writeFloat(textSize);
            out.writeFloat(defFontSize);
        }

        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }

        };

        public Params()
        {
        }

        private Params(Parcel in) {
            toDefault       = in.readInt() != 0;
            textSize        = in.readFloat();
            defFontSize     = in.readFloat();
        }

	}

}
