/*
 * A TextView that shrinks its text to fit its width and colors the text by enabled state. The
 * constructor reads the enabled, disabled and default colors and the enabled flag from styled
 * attributes. After each layout, resize measures the text against the width with a copy of the
 * paint and steps the size down from a captured base size, not below 12 px. onTextChanged resets
 * the size to that base, so each new string starts full size. setTextColorStateList switches to a
 * color state list and stops setEnabled from recoloring.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

/// UIテキストビュー
public class UiTextView extends TextView {

    /** テキストサイズの下限 */
    private static final float MIN_TEXT_SIZE = 12.0f;

    /** 大きさ自動調整 */
    private boolean mResize = true;
    /** 有効状態 */
    private boolean mEnabled = true;
    /** 有効時の文字色 */
    private int mEnabledColor = Color.BLACK;
    /** 無効時の文字色 */
    private int mDisabledColor = Color.LTGRAY;

    /** テキストサイズ */
    private float mTextSize = 0.0f;
    
    
    /** 拡張モードフラグ */
    boolean _extmode=false;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    public UiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes come from the UiTextView styleable, and the array is recycled in finally even
        // if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.UiTextView);
        
        boolean enabled;
        try {
        	
        	// enabled_color falls back to android:textColor, which falls back to black;
        	// disabled_color falls back to light gray.
        	int textColor = a.getInteger(R.styleable.UiTextView_android_textColor, Color.BLACK);
            mEnabledColor = a.getInteger(R.styleable.UiTextView_enabled_color, textColor);
            mDisabledColor = a.getInteger(R.styleable.UiTextView_disabled_color, Color.LTGRAY);
            enabled = a.getBoolean(R.styleable.UiTextView_android_enabled, true);
        } finally {
            a.recycle();
        }

        // Goes through the overridden setEnabled, so the starting text color is chosen from the
        // colors just read.
        setEnabled(enabled);
        

        // Zero marks the base size as not yet captured; resize or measureText takes getTextSize()
        // on first use.
        mTextSize = 0.0f;

    }

    /**
     * コンストラクタオーバーロード
     * 
     * @param context
     *            コンテキスト
     */
    public UiTextView(Context context) {
        this(context, null);
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.widget.TextView#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fitting is rerun after every layout, against the width just assigned.
        resize();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int,
     * int)
     */
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // New text is reset to the captured base size, so the next resize shrinks from the base
        // rather than from the last shrunk size; before the first capture nothing changes.
        if (mTextSize > 0.0f) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }

    }

    /**
     * テキストサイズの自動調節
     */
    private void resize() {
        // Measures with a copy of the view's paint, so trial sizes do not touch the drawn text
        // until setTextSize.
        TextPaint tp = new TextPaint();
        tp.set(getPaint());

        if (mTextSize == 0.0f) {
            mTextSize = getTextSize();
        }

        float textSize = mTextSize;
        int mWidth = getWidth();
        tp.setTextSize(textSize);
        float textWidth = tp.measureText(getText().toString());
        if (mResize) {
            // Shrinks by 1 px per step until the text fits or the size reaches MIN_TEXT_SIZE; a 20
            // px base whose text fits at 17 px ends at 17. If the loop starts at or below 12 and
            // the text still overflows, the size becomes 12.
            while (mWidth < textWidth) {
                if (MIN_TEXT_SIZE >= textSize) {
                    textSize = MIN_TEXT_SIZE;
                    break;
                }
                textSize = textSize - 1.0f;
                tp.setTextSize(textSize);
                textWidth = tp.measureText(getText().toString());
            }
            // Applied even when no step was taken, which restores the base size after earlier
            // shrinking.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * N/A時文字色設定
     * 
     * @param enabled
     *            状態／T=有効
     */
    @Override
    public void setEnabled(boolean enabled) {

    	// Once setTextColorStateList has set _extmode, enabling or disabling no longer overwrites
    	// the color state list.
    	if (!_extmode)
    		setTextColor(enabled ? mEnabledColor : mDisabledColor);
        super.setEnabled(enabled);
        // This is the value isEnabled returns.
        mEnabled = enabled;
    }

    /**
     * ＸＭＬでのカラーステートリストの設定
     * 
     * @param id
     *            カラーステートのリソースＩＤ
     */
    public void setTextColorStateList(int id) {

    	// Set before parsing, so it stays on even when loading the list throws and the exception
    	// is swallowed.
    	_extmode = true;
    	
        try
        {
	    	Resources r=CmUtils.getApplicationContext().getResources();
	        XmlResourceParser xrp = r.getXml(id);
	        setTextColor(ColorStateList.createFromXml(r, xrp));
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * N/A判定
     * 
     * @return 状態／T=有効
     */
    public boolean isEnabled() {
        // Returns the flag stored by setEnabled rather than asking the base View.
        return mEnabled;
    }

    /**
     * 有効時のフォント色を設定する
     * 
     * @param color
     *            カラーコード
     */
    public void setEnabledColor(int color) {
        // Only stored; the color is applied at the next setEnabled call.
        mEnabledColor = color;
    }

    /**
     * 無効時のフォント色を設定する
     * 
     * @param color
     *            カラーコード
     */
    public void setDisabledColor(int color) {
        // Only stored; it takes effect at the next setEnabled(false).
        mDisabledColor = color;
    }

    /**
     * 文字サイズ自動調整設定
     * 
     * @param resize
     *            自動調整
     */
    public void setResizable(boolean resize) {
        mResize = resize; // F=指定サイズ T=サイズ自動調整
    }

    /**
     * 文字列の大きさを測定する
     * 
     * @return 文字列の大きさ
     */
    public float measureText() {

        TextPaint tp = new TextPaint();
        tp.set(getPaint());

        if (mTextSize == 0.0f) {
            mTextSize = getTextSize();
        }

        float textSize = mTextSize;
        tp.setTextSize(textSize);

        // Measures at the base size, not at the size resize may have applied.
        return tp.measureText(getText().toString());
    }

}
