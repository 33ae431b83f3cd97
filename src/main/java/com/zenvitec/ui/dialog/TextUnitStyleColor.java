/*
 * Wraps a color palette with left and right page buttons and a two-entry bottle radio group, and
 * reports the chosen text color to a single Listener. Palette selections, plain or gradation, are
 * forwarded through textColorChanged. setTextColor works the other way: it selects the palette
 * item for a color and syncs the radio group to that item's group.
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

public class TextUnitStyleColor extends LinearLayout implements UiColorSelectionView2.IColorSelectionChanged {

    public interface Listener {
    	public void textColorChanged(int textColor);
    }

	UiRadioContoller	bottlesRadioGroup;
	private Listener listener;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param fragmentManager フラグメントマネージャ
     */
    public TextUnitStyleColor(Context context, FragmentManager fragmentManager)
    {
        super(context);

        // 自身のレイアウト設定
        setOrientation(LinearLayout.VERTICAL);

        // 子レイアウト
        inflate(context, R.layout.control_textunitstyle_color, this);

        // カラーパレットと、パレットの切替ボタン
        final UiColorSelectionView2 vColorPalette = (UiColorSelectionView2)findViewById(R.id.colorPalette);
        // The radio group covers exactly the two bottle buttons, which setTextColor selects by
        // group number.
        bottlesRadioGroup = new UiRadioContoller(this, new int[]{R.id.bottle0, R.id.bottle1});
        vColorPalette.setUIParts(
            findViewById(R.id.paletteLeftButton),
            findViewById(R.id.paletteRightButton),
            bottlesRadioGroup
        );

        //フォントカラーパレット
        vColorPalette.setSelectionChangedListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // IColorSelectionChanged
    @Override
	public void onColorSelected(final String keyGroup, final String keySet, final int index, final int color){
		textColorChanged(color);
	}

	@Override
	public void onGradationColorSelected(final String keyGroup, final String keySet, final int index, final int color, final int gradationColor){
    	// Only the base color is reported; gradationColor is not passed on.
    	textColorChanged(color);
	}



    public void setTextColor(final int color) {

        //フォントカラーパレット
        final UiColorSelectionView2	vColorPalette = (UiColorSelectionView2)findViewById(R.id.colorPalette);
        vColorPalette.selectItemByColor(color);
		// Group number 1 selects the second bottle; any other number falls back to the first.
		switch (NtInkManager.getGroupNameNumber(vColorPalette.getSelectedGroup())){

	     case 1:
	    		bottlesRadioGroup.select(R.id.bottle1);
	    		break;
	    	default:
	    		bottlesRadioGroup.select(R.id.bottle0);
	    		break;
		}
	}

	private void textColorChanged(int textColor) {
		// With no listener set, selections update only the palette.
		if (listener != null) {
			listener.textColorChanged(textColor);
		}
	}

}
