/*
 * A vertical panel for picking the laser pointer color from a palette, with two bottles chosen by
 * radio buttons. Picks made in the palette go to the registered Listener. setColor moves the
 * palette and the bottle radio to a color that already exists. saveColorHstory stores the palette
 * history through NtInkManager.
 */
package com.zenvitec.ui.dialog;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioContoller;

public class LaserPointerColor extends LinearLayout implements UiColorSelectionView2.IColorSelectionChanged{
	private Listener listener;
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public LaserPointerColor(Context context, FragmentManager fragmentManager) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		// layout
		inflate(context, R.layout.control_laserpointer_color, this);

		// color palette
		UiColorSelectionView2 colorSelectionView = (UiColorSelectionView2) findViewById(R.id.colorPalette);
		// The two bottle buttons form one radio group, which is given to the palette together with
		// its left and right arrow buttons.
		bottlesRadioGroup = new UiRadioContoller(this, new int[] { R.id.bottle0, R.id.bottle1 });
		colorSelectionView.setUIParts(findViewById(R.id.paletteLeftButton),
				findViewById(R.id.paletteRightButton),
				bottlesRadioGroup);
		// Registering this panel sends palette picks to onColorSelected and
		// onGradationColorSelected.
		colorSelectionView.setSelectionChangedListener(this);
	}

	UiRadioContoller bottlesRadioGroup;
	// ======================================================================
	// dialog view callback
	// ----------------------------------------------------------------------
	public interface Listener {
		// 色が変更された場合に呼び出されます。
		public void ColorChanged(int textcolor);
	};

	// ======================================================================
	// インターフェース
	// ----------------------------------------------------------------------

	public void setColor(int textColor){
		// Pick Color
		UiColorSelectionView2 colorSelectionView = (UiColorSelectionView2) findViewById(R.id.colorPalette);
		colorSelectionView.selectItemByColor(textColor);

		// Select the bottle of the selected color group
		String groupName = colorSelectionView.getSelectedGroup();
		// Group number 1 selects the second bottle; 0, -1 and any other value fall back to the
		// first bottle.
		switch(NtInkManager.getGroupNameNumber(groupName)) {
		case 1:
			bottlesRadioGroup.select(R.id.bottle1);
			break;
		case 0:
		case -1:
		default:
			bottlesRadioGroup.select(R.id.bottle0);
			break;
		}
	}

	// ======================================================================
	// dialog callback
	// ----------------------------------------------------------------------
	private void ColorChanged(int textcolor) {
		// With no listener the change is dropped, since the panel keeps no color of its own.
		if (listener != null) {
			listener.ColorChanged(textcolor);
		}
	}

	@Override
	public void onColorSelected(String groupName, String subset, int position, int color) {
		ColorChanged(color);
	}

	@Override
	public void onGradationColorSelected(String groupName, String subset, int position, int color1,
			int color2) {
		// For a gradation only the first color is reported, because the listener takes a single
		// color.
		ColorChanged(color1);
	}

	public void saveColorHstory(){
		UiColorSelectionView2 colorSelectionView = (UiColorSelectionView2) findViewById(R.id.colorPalette);
		NtInkManager.saveColorHistoryStandard( colorSelectionView );
	}
}
