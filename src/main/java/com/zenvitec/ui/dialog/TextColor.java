/*
 * Shows a single-page dialog for choosing a text colour from a palette, or a default colour, and
 * keeps the choice in a parcelable Params that survives recreation. onCreateDialog restores Params
 * when it was saved, paints the default swatch and wires the palette. onStart pushes Params back
 * onto the controls through initControl. Palette picks and the default button update Params and
 * recompute the ink id and type, which callers read through the getters after onDone has saved the
 * palette history.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioContoller;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字の色を設定するダイアログ
 *
 */
public class TextColor extends UiDialog implements View.OnClickListener, UiColorSelectionView2.IColorSelectionChanged {

	/**
	 * Derived in colorChanged from the palette's selected group. It is not in the bundle, so each
	 * onStart recomputes it.
	 */
	private String inkType;
	private String inkId;

	UiColorSelectionView2	colorSelectionView;
	UiRadioContoller		bottlesRadioGroup;
	

    /**
     * Leaves _params null; it is then filled only from the saved bundle in onCreateDialog.
     */
    public TextColor() {
    }

    /**
     * A null colour leaves inkColors null; any other value becomes a one-element list.
     */
    public TextColor(Integer color, boolean isDefault, int defColor) {
    	_params = new Params();
    	_params.toDefault = isDefault;
        if (color != null) {
            _params.inkColors = new ArrayList<Integer>() {{
                add(color);
            }};
        }
        _params.defColor = defColor;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the swatch is painted, because painting reads _params.defColor.
        if (savedInstanceState != null) {
        	restoreInstanceState(savedInstanceState);
        }
        
        this.mViewId	= R.layout.dialog_textcolor;
		this.mTitleId	= R.string.CharDecoration_TextColor;
		
	    DisplayMetrics dm = CmUtils.getApplicationContext().getResources().getDisplayMetrics();

		// 親の処理
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
	    UiButton checkBox = (UiButton)dlg.findViewById(R.id.toDefault);
        checkBox.setOnClickListener(this);

        // 定義された既定値をラベルにそのまま表示する
        View colorLabel = dlg.findViewById(R.id.label_color);
        // Converts a 2.5 dp corner radius to pixels, for example 7.5 px at density 3.0.
        float rad = 2.5f * dm.density;
        ShapeDrawable drawable = new ShapeDrawable(
                new RoundRectShape(new float[]{rad,rad,rad,rad,rad,rad,rad,rad}, null, null));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(_params.defColor);
        colorLabel.setBackgroundDrawable(drawable);
        
        colorSelectionView = (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);
        // The bottle buttons are looked up from the whole dialog.
        bottlesRadioGroup = new UiRadioContoller(dlg, new int[] {R.id.bottle0, R.id.bottle1});
        colorSelectionView.setUIParts(
        		dlg.findViewById(R.id.paletteLeftButton), dlg.findViewById(R.id.paletteRightButton), bottlesRadioGroup);

        colorSelectionView.setSelectionChangedListener(this);
		
		return dlg;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("TextColorDialogParams", _params);
    }

    private void restoreInstanceState(Bundle inState) {
    	this._params = inState.getParcelable("TextColorDialogParams");
    }

	/**
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		// Runs on every start, so the checkbox, palette and ink id and type follow Params,
		// including after a restore.
		initControl(false);
		
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
        case R.id.toDefault:
            toDefaultChanged(view.isSelected(), false);
            break;		
		}
	}

	@Override
	public void onColorSelected(String keyGroup, String keySet, int index, final int color) {
		colorChanged(new ArrayList<Integer>() {{
		    add(color);
		}});
		_params.toDefault = false;
        initControl(true);
	}

	@Override
	public void onGradationColorSelected(String keyGroup, String keySet, int index, final int color1, final int color2) {
		colorChanged(new ArrayList<Integer>() {{
		    add(color1);
		    add(color2);
		}});
		_params.toDefault = false;
        initControl(true);
	}

	@Override
	public void onDone(View view) {
        // Palette history is saved whether or not the default colour is chosen.
        NtInkManager.saveColorHistoryStandard(colorSelectionView);
		
		super.onDone(view);
	}

    private void initControl(boolean colorSelected) {
    	Dialog dlg = getDialogSafety();
        UiButton checkBox = (UiButton)dlg.findViewById(R.id.toDefault);
        checkBox.setSelected(_params.toDefault);
        toDefaultChanged(_params.toDefault, colorSelected);

        if (colorSelectionView == null) {
            colorSelectionView = (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);
        }
        switch (NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup())) {
            case 1:
                bottlesRadioGroup.select(R.id.bottle1);
                break;
            case 0:
            default:
                bottlesRadioGroup.select(R.id.bottle0);
                break;
        }

        // Only a fresh apply runs the stored colours through colorChanged again, to rebuild the
        // ink id and type.
        if (colorSelected == false) {
            colorChanged(_params.inkColors);
        }
    }

	public boolean isToDefault() {
		return _params.toDefault;
	}

    private void toDefaultChanged(boolean value, boolean colorSelected) {
        _params.toDefault = value;

        if (colorSelected == false) {
        	Dialog dlg = getDialogSafety();
            if (colorSelectionView == null) {
                colorSelectionView = (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);
            }
            // Turning the default on clears the palette selection, using an empty set key and
            // index -1.
            if (value) {
                colorSelectionView.selectItem(colorSelectionView.getSelectedGroup(), "", -1);
            } else {
                // If the stored colours are not in the palette, they are dropped and getInkColors
                // returns null.
                if (colorSelectionView.selectItemByColor(_params.inkColors, false) == false) {
                	_params.inkColors = null;
                }
            }
        }
    }

    private void colorChanged(List<Integer> inkColors) {
        _params.inkColors = inkColors;

        Dialog dlg = getDialogSafety();
        if (colorSelectionView == null) {
            colorSelectionView = (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);
        }
        // The ink id comes from the selected group number alone.
        inkId = NtInkManager.getInkId(
                NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup()));
        inkType = NtInkManager.getInkType(this.inkId);
    }

	public String getInkType() {
		return inkType;
	}

	public String getInkId() {
		return inkId;
	}
	
	public List<Integer> getInkColors() {
	    return _params.inkColors;
	}

    public static class Params implements Parcelable {
		public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            public Params[] newArray(int size) {
                return new Params[size];
            }
        };

		public boolean toDefault;
        public List<Integer> inkColors;
        public int defColor;
		
		public Params() {
		}
		
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match the Parcel constructor: flag, default colour, then the list,
		 * which may be null.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(this.toDefault ? 1 : 0);
			out.writeInt(this.defColor);
	        out.writeValue(this.inkColors);
		}

		private Params(Parcel in) {
			this.toDefault = in.readInt() != 0;
			this.defColor = in.readInt();
	        this.inkColors = (List<Integer>)in.readValue(null);
		}
	}
	
	private Params _params;
}
