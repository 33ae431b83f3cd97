/*
 * A vertical panel for choosing the laser pointer thickness with a tick slider and five preset
 * buttons. Slider changes go to the Listener. setThickness and the presets only move the slider,
 * so the listener hears of a preset only through the slider's own change report. All three
 * constructors share init.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;

public class LaserPointerThickness extends LinearLayout implements UiPlainSlider.IOnValueChanged, 	View.OnClickListener {
	private Listener listener;
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public LaserPointerThickness(Context context) {
		super(context);
		init(context);
	}
	public LaserPointerThickness(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public LaserPointerThickness(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		// layout
		this.setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.control_laserpointer_thickness, this);

		// seek bar
		UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.textSize);
		// Slider positions 0..1000 are paired with values 1..100 at uneven steps: position 250
		// gives 10 and 750 gives 50, so the low range gets more room.
		seekBar.setTickList(new UiPlainSlider.TickInfo[] {
				new UiPlainSlider.TickInfo(0, 1),
				new UiPlainSlider.TickInfo(250, 10),
				new UiPlainSlider.TickInfo(500, 20),
				new UiPlainSlider.TickInfo(750, 50),
				new UiPlainSlider.TickInfo(1000, 100)
		});
		seekBar.setValueChangedListener(this);

		// presets
		int[] presetButtonId = {R.id.preSize1,R.id.preSize2,R.id.preSize3,R.id.preSize4,R.id.preSize5 };
		// One click listener serves all presets; onClick tells them apart by view id.
		for(int id : presetButtonId) {
			UiButton button = (UiButton)this.findViewById(id);
			button.setOnClickListener(this);
		}
	}

	// ======================================================================
	// dialog callback
	// ----------------------------------------------------------------------
	/**
	 * サイズが変更された場合に呼び出されます。
	 */
	public interface Listener {
		// サイズが変更された場合に呼び出されます。
		public void thicknessChanged(float textSize);
	};
	@Override
	public void onClick(View view) {
		// Ids other than the five presets are ignored.
		switch(view.getId())
		{
		case R.id.preSize1:		presetSizeClicked( 3);		break;
		case R.id.preSize2:		presetSizeClicked( 5);		break;
		case R.id.preSize3:		presetSizeClicked( 7);		break;
		case R.id.preSize4:		presetSizeClicked( 10);		break;
		case R.id.preSize5:		presetSizeClicked(20);		break;
		}
	}
	@Override
	public void onValueChanged(int pos, int value, boolean finished) {
		// Reported on every change, not only when the drag finishes, so the dialog's value follows
		// the drag; the position is not used.
		thicknessChanged(value);
	}

	// ======================================================================
	// インターフェース
	// ----------------------------------------------------------------------
	public void setThickness(float thickness){

		UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.textSize);
		// The slider takes whole numbers, so 2.5 is rounded up to 3 by Math.round.
		seekBar.setCurrentValue( Math.round(thickness) );
	}

	// ======================================================================
	// dialog callback
	// ----------------------------------------------------------------------
	private void thicknessChanged(float textSize) {
		// With no listener the change is dropped.
		if ((listener != null)) {
			listener.thicknessChanged(textSize);
		}
	}
	private void presetSizeClicked(int textSize) {
		// A preset only sets the slider, the same way the dialog sets an initial value.
		setThickness(textSize);
	}

}
