/*
 * Draws a two-state switch as a CompoundButton whose look comes entirely from bitmaps built once
 * at construction. Each constructor stores the context and calls init, which reads the display's
 * scaledDensity and the base sizes and then runs setEtc. setEtc derives _scale and measures the
 * localized ON and OFF labels to size the knob. It then renders four images (enabled or disabled,
 * checked or not) with makeImage and makeDesImage and installs them as a StateListDrawable
 * background. conv turns the dp-like sizes into pixels through _scale, and onMeasure reports a
 * fixed size from _width, _height and _scale.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

/// ＵＩスイッチ
public class UiSwitch extends CompoundButton {

	/**
	 * Sizes here are dp-like units that conv multiplies by _scale and passes to CmUtils.dipToPx.
	 * textHight_dp is the switch height and also sets the text baseline in makeImage and
	 * makeDesImage.
	 */
	static int textHight_dp = 32;// テキスト高さ
	static int BaseImageWidth_dp = 115;// 元画像の横幅
	static int SwitchWidth_dp = 53;// スイッチの横幅
	static int TextMargin_dp = 6;// テキスト左右マージン

	// テキスト表示可能横幅
	static int TextAreaWidth_dp = 42;// 日本語２文字 ON=1文字
	/**
	 * Used raw to measure labels in setEtc and through conv to draw them, and it is the divisor in
	 * _scale.
	 */
	static int TextSize_dp = 18;// テキストサイズ

	private UiTextView mTextOn = null;
	/**
	 * scaledDensity includes the user's font scale setting, so _scale follows it.
	 */
	float _density;
	/**
	 * Stays 1.0 until setEtc computes it; conv and onMeasure both multiply by it, so it must be
	 * set before any conv call.
	 */
	float _scale = 1.0f;
	/**
	 * _width and _height start as dp-like sizes from init; setEtc replaces _width with a width
	 * derived from the labels.
	 */
	int _width;
	int _height;
	TextPaint mTextPaint;
	float _textHeight;

	private Context _context;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public UiSwitch(Context context) {
		super(context);
		
		_context = context;
		
		init();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 */
	public UiSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);

		_context = context;
		
		init();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public UiSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_context = context;

		init();
	}

	/**
	 * 初期化
	 */
	private void init() {
		setClickable(true);
		setFocusable(false);

		_density = getContext().getResources().getDisplayMetrics().scaledDensity;

		_height = textHight_dp;
		_width = BaseImageWidth_dp;

		// Runs after _height is set, since setEtc passes _height to conv.
		setEtc();
	}

	/**
	 * その他の設定
	 */
	private void setEtc() {
		Resources res=CmUtils.getApplicationContext().getResources();

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		mTextPaint.density = res.getDisplayMetrics().density;

		// getFontMetricsInt(null) returns the default paint's recommended line spacing in pixels.
		// That spacing times _density, divided by TextSize_dp, gives _scale; for example, spacing
		// 21 and density 1.5 give 21 × 1.5 / 18 = 1.75.
		_textHeight = mTextPaint.getFontMetricsInt(null);

		_scale = (_textHeight * _density) / (float) TextSize_dp;

		String textOn = res.getString(R.string.CustomControl_Switch_On);
		String textOff = res.getString(R.string.CustomControl_Switch_Off);
		Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG);
		pn.setTextSize(TextSize_dp);
		pn.setColor(Color.WHITE);
		pn.setTypeface(Typeface.DEFAULT_BOLD);
		// The label width is the wider of the ON and OFF strings at the raw TextSize_dp, floored
		// at TextAreaWidth_dp; labels measuring 30 and 36 give w = 42.
		float cw0 = pn.measureText(textOn);
		float cw1 = pn.measureText(textOff);
		int w = (int) (cw0 > cw1 ? cw0 : cw1);
		w = w < TextAreaWidth_dp ? TextAreaWidth_dp : w;
		Rect textRect = new Rect();
		// Only the height of textRect is read below, which comes to conv(_height).
		textRect.left = conv(TextMargin_dp);
		textRect.right = conv(TextMargin_dp + w);
		textRect.bottom = conv(_height);

		// The knob width (both margins plus w) times 1.8, truncated; with w = 42 this is 54 × 1.8
		// = 97.2, so 97.
		_width = (int) ((TextMargin_dp * 2 + w) * 1.8);

		// UIテキストビューのマージン込みのサイズ
		int width = conv(_width);
		int height = textRect.height();
		// Knob width in pixels, on the same base as _width before the 1.8 factor.
		int sw_width = conv(TextMargin_dp * 2 + w);

		// イメージをDrawableに変換
		BitmapDrawable on = new BitmapDrawable(res, makeImage(width, height, sw_width, true,
				textOn, Color.WHITE));
		BitmapDrawable off = new BitmapDrawable(res, makeImage(width, height, sw_width, false,
				textOff, Color.GRAY));

		// イメージをDrawableに変換
		BitmapDrawable desOn = new BitmapDrawable(res, makeDesImage(width, height, sw_width,
				true, textOn));
		// Disabled images come from makeDesImage, which always draws the OFF base and light gray
		// text.
		BitmapDrawable desOff = new BitmapDrawable(res, makeDesImage(width, height, sw_width,
				false, textOff));

		// ドロアブルステートの生成・設定
		StateListDrawable bkDrawable = new StateListDrawable();
		// A StateListDrawable picks the first entry whose states all match. Every entry here
		// requires the view not to be selected, and the four entries cover enabled or disabled
		// crossed with checked or unchecked.
		bkDrawable.addState(new int[] { android.R.attr.state_enabled,
				-android.R.attr.state_checked, -android.R.attr.state_selected }, off);
		bkDrawable.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_checked, -android.R.attr.state_selected }, on);
		bkDrawable.addState(new int[] { -android.R.attr.state_enabled,
				-android.R.attr.state_checked, -android.R.attr.state_selected }, desOff);
		bkDrawable.addState(new int[] { -android.R.attr.state_enabled,
				android.R.attr.state_checked, -android.R.attr.state_selected }, desOn);

		// 背景ドロアブルの設定
		this.setBackgroundDrawable(bkDrawable);

	}

	/**
	 * マージン込みのイメージを作る
	 * 
	 * @param w
	 *            Bitmap幅
	 * @param h
	 *            Bitmap高さ
	 * @param sw_w
	 *            スイッチ幅
	 * @param on
	 *            ON:true
	 * @param text
	 *            表示テキスト
	 * @param color
	 *            フォントの色
	 * @return
	 */
	private Bitmap makeImage(int w, int h, int sw_w, boolean on, String text, int color) {
		// Layers are drawn in order: the back drawable over the whole bitmap, then the knob, then
		// the label, so later layers cover earlier ones.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Resources res = CmUtils.getApplicationContext().getResources();
		Drawable sb = null;
		if (on) {
			sb = res.getDrawable(R.drawable.ui_switch_base_on);
		} else {
			sb = res.getDrawable(R.drawable.ui_switch_base_off);
		}
		Drawable back = res.getDrawable(R.drawable.ui_switch_back);
		back.setBounds(0, 0, w, h);
		back.draw(canvas);

		if (on) {
			// ON puts the knob at the right edge and OFF at the left; with w = 170 and sw_w = 95,
			// the ON bounds are 75 to 170.
			sb.setBounds(w - sw_w, 0, w, h);
		} else {
			sb.setBounds(0, 0, sw_w, h);
		}
		sb.draw(canvas);

		// テキスト描写
		paint.setTextSize(conv(TextSize_dp));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(color);
		float cw0 = paint.measureText(text);
		// The text is centered in the knob at (sw_w − text width) / 2 and shifted by w − sw_w when
		// ON, so it stays over the right-hand knob.
		float x = (sw_w - cw0) / 2.0f;
		if (on) {
			x += (w - sw_w);
		}

		// The baseline is conv(32 − (32 − 18) / 2) = conv(25), since the integer division gives 7.
		canvas.drawText(text, x, conv(textHight_dp - (textHight_dp - TextSize_dp) / 2),
				paint);

		return bitmap;
	}

	/**
	 * 無効マージン込みのイメージを作る
	 * 
	 * @param w
	 *            Bitmap幅
	 * @param h
	 *            Bitmap高さ
	 * @param sw_w
	 *            スイッチ幅
	 * @param on
	 *            ON:true
	 * @param text
	 *            表示テキスト
	 * @return
	 */
	private Bitmap makeDesImage(int w, int h, int sw_w, boolean on, String text) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Resources res = CmUtils.getApplicationContext().getResources();
		// Disabled images always draw the OFF base drawable, even for the checked state; only its
		// position follows on.
		Drawable sb = res.getDrawable(R.drawable.ui_switch_base_off);
		Drawable back = res.getDrawable(R.drawable.ui_switch_back);
		back.setBounds(0, 0, w, h);
		back.draw(canvas);

		if (on) {
			sb.setBounds(w - sw_w, 0, w, h);
		} else {
			sb.setBounds(0, 0, sw_w, h);
		}
		sb.draw(canvas);

		// テキスト描写
		paint.setTextSize(conv(TextSize_dp));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(Color.LTGRAY);
		float cw0 = paint.measureText(text);
		float x = (sw_w - cw0) / 2.0f;
		if (on) {
			x += (w - sw_w);
		}

		canvas.drawText(text, x, conv(textHight_dp - (textHight_dp - TextSize_dp) / 2),
				paint);

		return bitmap;
	}

	/**
	 * dpをpxに変換
	 * 
	 * @param s
	 * @return
	 */
	private int conv(float s) {
		// Applies _scale before CmUtils.dipToPx and truncates the result; with _scale 1.75,
		// conv(6) passes 10.5 to dipToPx.
		return (int) CmUtils.dipToPx(_scale * s);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both measure specs and reports _width and _height times _scale, truncated,
		// without the dipToPx step that conv applies. With _scale 1.75 this gives 97 → 169 and 32
		// → 56.
		setMeasuredDimension((int) (_width * _scale), (int) (_height * _scale));
	}

	
}
