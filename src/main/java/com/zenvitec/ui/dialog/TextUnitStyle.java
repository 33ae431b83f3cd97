/*
 * Tabbed dialog that edits a UnitStyles object. A radio group chooses which of three content views
 * (border, color or text) sits in the container. It works on the clone it receives, which is kept
 * across recreation as a Parcelable. onStart pushes each field into the content views. The border
 * values go through the public setters, which update unitStyles and contentBorder together, and
 * contentBorder holds this dialog as its owner. Color and text edits come back only through the
 * listener callbacks. getUnitStyles returns the edited object.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;

public class TextUnitStyle extends UiDialog
		implements RadioGroup.OnCheckedChangeListener,
				TextUnitStyleColor.Listener,
				TextUnitStyleText.Listener {
	private int titleId;
	private int checkedId;
	private UnitStyles unitStyles;

	private TextUnitStyleBorder contentBorder;
	private TextUnitStyleColor contentColor;
	private TextUnitStyleText contentText;

	/**
	 * By default the dialog uses the standard title and opens on the border tab.
	 */
	public TextUnitStyle() {
		this.titleId = R.string.TextUnitStyle_Title;
		this.checkedId = R.id.button_border;
	}

	public TextUnitStyle(UnitStyles unitStyles) {
		this();
		// Works on the result of clone rather than the caller's instance.
		this.unitStyles = (UnitStyles) unitStyles.clone();
	}

	public TextUnitStyle(UnitStyles unitStyles, int titleId) {
		this(unitStyles);
		this.titleId = titleId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recover unitStyles when a saved state is available.
		if (savedInstanceState != null) {
			// The parcelled copy replaces whatever the constructor supplied.
			unitStyles = savedInstanceState.getParcelable(TEXTUNITSTYLE_DIALOGPARAMS);
		}

		mViewId = R.layout.dialog_textunitstyle;
		mTitleId = titleId;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		UiRadioGroup rg = (UiRadioGroup) dlg.findViewById(R.id.radiogroup);
		rg.setOnCheckedChangeListener(this);

		// New content views are built on each dialog creation; none is attached until
		// onCheckedChanged adds one to the container.
		contentBorder = new TextUnitStyleBorder(getActivity());
		contentColor = new TextUnitStyleColor(getActivity(), getFragmentManager());
		contentText = new TextUnitStyleText(getActivity());

		contentBorder.owner = this;
		contentColor.setListener(this);
		contentText.setListener(this);

		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putParcelable(TEXTUNITSTYLE_DIALOGPARAMS, unitStyles);
		}
	}
	private static final String TEXTUNITSTYLE_DIALOGPARAMS = "TextUnitStyleDialogParams";


	@Override
	public void onStart() {
		UiRadioGroup rg = (UiRadioGroup)getDialog().findViewById(R.id.radiogroup);
		// Re-selects the remembered tab, so onCheckedChanged can put its content into the
		// container.
		rg.check(checkedId);

		// Pushes every field into the views; the border setters also write the same values back
		// into unitStyles.
		setLineHeight(unitStyles.lineHeight);
		setRuledLineStyle(unitStyles.ruledLineStyle);
		setUnitBorderStyle(unitStyles.unitBorderStyle);
		setBackgroundColor(unitStyles.bgColor);
		setTextColor(unitStyles.charColor);
		setTextSize(unitStyles.fontSize);

		super.onStart();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Remembered so that onStart restores the same tab and onDone knows which tab is showing.
		this.checkedId = checkedId;

		View content = null;
		// An id not listed here leaves content null.
		switch (checkedId) {
		case R.id.button_border:
			content = contentBorder;
			break;
		case R.id.button_color:
			content = contentColor;
			break;
		case R.id.button_text:
			content = contentText;
			break;
		}

		FrameLayout fl = (FrameLayout) getDialog().findViewById(R.id.container);
		// The container holds only one content view at a time.
		fl.removeAllViews();
		fl.addView(content);
	}

	@Override
	public void onDone(View v) {
		// Only when the color tab is showing does Done save the palette's color history before
		// closing.
		switch (checkedId) {
		case R.id.button_color:
			UiColorSelectionView2 paletteView =
					(UiColorSelectionView2) contentColor.findViewById(R.id.colorPalette);
			if (paletteView != null) {
				NtInkManager.saveColorHistoryStandard(paletteView);
			}
			break;
		}

		super.onDone(v);
	}

	public void setLineHeight(float lineHeight) {
		unitStyles.lineHeight = lineHeight;
		contentBorder.setLineHeight(lineHeight);
	}

	public void setRuledLineStyle(RuledLineStyle ruledLineStyle) {
		unitStyles.ruledLineStyle = ruledLineStyle;
		contentBorder.setRuledLineStyle(ruledLineStyle);
	}

	public void setUnitBorderStyle(UnitBorderStyle unitBorderStyle) {
		unitStyles.unitBorderStyle = unitBorderStyle;
		contentBorder.setUnitBorderStyle(unitBorderStyle);
	}

	public void setBackgroundColor(int bgColor) {
		unitStyles.bgColor = bgColor;
		contentBorder.setBackgroundColor(bgColor);
	}

    @Override
	public void textColorChanged(int textColor) {
		unitStyles.charColor = textColor;
	}

	/**
	 * Pushes the color into the view only, without touching unitStyles; onStart uses it.
	 */
	private void setTextColor(int textColor) {
		contentColor.setTextColor(textColor);
	}

    @Override
	public void textSizeChanged(float textSize) {
		// Callback from contentText; it records the size in the model only.
		unitStyles.fontSize = textSize;
	}

	private void setTextSize(float textSize) {
		// Pushes the size into the text view only; the model is left unchanged.
		contentText.setTextSize(textSize);
	}

	public UnitStyles getUnitStyles() {
		return unitStyles;
	}
}
