/*
 * Builds the text-size panel: a slider and five preset buttons, reporting size changes to one
 * Listener. Slider changes are forwarded as the new size. Presets and setTextSize only position
 * the slider, so whether a preset reaches the listener depends on the slider reporting that move
 * through onValueChanged.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;

public class TextUnitStyleText extends LinearLayout implements UiPlainSlider.IOnValueChanged, View.OnClickListener
{
    public interface Listener {
    	public void textSizeChanged(float textSize);
    }

	private Listener listener;

    /**
     * コンストラクタ(レイアウトから)
     * 
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @param defStyle スタイル
     */
    public TextUnitStyleText(Context context, AttributeSet attrs, int defStyle)
    { super(context, attrs, defStyle); init(context); }

    /**
     * コンストラクタ(レイアウトから)
     * 
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    public TextUnitStyleText(Context context, AttributeSet attrs)
    { super(context, attrs); init(context); }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public TextUnitStyleText(Context context)
    { super(context); init(context); }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 初期化
     * 
     * @param context コンテキスト
     */
    private void init(Context context)
    {
        // 自レイアウトの設定
        setOrientation(LinearLayout.VERTICAL);

        // 子レイアウトの設定
        inflate(context, R.layout.control_textunitstyle_text, this);

        // 文字スライダの初期化
        final UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.textSize);
        // The ticks pair positions 0, 250, 500, 750 and 1000 with sizes 4, 8, 24, 48 and 96, so
        // the scale is not linear. The upper half spans 24 to 96, while the lower half spans only
        // 4 to 24.
        seekBar.setTickList(new UiPlainSlider.TickInfo[]{new UiPlainSlider.TickInfo(0, 4), new UiPlainSlider.TickInfo(250, 8), new UiPlainSlider.TickInfo(500, 24), new UiPlainSlider.TickInfo(750, 48), new UiPlainSlider.TickInfo(1000, 96)});
        seekBar.setValueChangedListener(this);

        // プリセットボタン
        int[] presetButtonId = new int[] { R.id.preSize1, R.id.preSize2, R.id.preSize3, R.id.preSize4, R.id.preSize5 };
        // All five preset buttons share this view as click listener, and onClick maps each id to
        // its size.
        for (int id: presetButtonId)
        {
            UiButton btnPre = (UiButton)findViewById(id);
            btnPre.setOnClickListener(this);
        }
    }

	// UiPlainSlider.IOnValueChanged

    @Override
    public void onValueChanged(int pos, int value, boolean finished)
    {
		// The slider's integer value is passed on as the float size; for example, 24 becomes
		// 24.0f.
		textSizeChanged(value);
    }


	// View.OnClickListener

    public void onClick(View v)
    {
    	// preSize1 to preSize5 map to 12, 16, 24, 32 and 56; other ids are ignored.
    	switch (v.getId()) {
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
	    default:
	    	break;
    	}
    }

	// 文字設定
    public void setTextSize(float textSize)
    {
    	// 文字スライダ
        final UiPlainSlider seekBar = (UiPlainSlider)findViewById(R.id.textSize);
        // The size is rounded to the slider's integer values, so 16.4f positions it at 16.
        seekBar.setCurrentValue(Math.round(textSize));
    }

    private void textSizeChanged(float textSize) {
    	// Without a listener, slider changes are dropped.
    	if (listener != null) {
    		listener.textSizeChanged(textSize);
    	}
    }

	// プリセットサイズクリック
	private void presetSizeClicked(int textSize)
	{
    	setTextSize(textSize);
	}

}
