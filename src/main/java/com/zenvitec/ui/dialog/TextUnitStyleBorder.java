/*
 * Builds the border-and-spacing panel of a text unit style dialog: a line-spacing slider with five
 * preset buttons, plus three buttons that open sub-dialogs for ruled-line style, unit border style
 * and background color. User input flows out to the owner dialog: slider changes go to
 * owner.setLineHeight, and an OK result from each sub-dialog goes to the matching owner setter.
 * The public setters flow the other way, pushing current values into the slider, the sample views
 * and the button subtitles. The owner field must be set before any slider or button event arrives,
 * because every handler dereferences it.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;

import java.text.DecimalFormat;

/**
 * テキストユニットスタイルボーダー
 */
public class TextUnitStyleBorder extends LinearLayout
	implements UiPlainSlider.IOnValueChanged, View.OnClickListener
{
    /** 親ダイアログ */
	public TextUnitStyle	owner;

	/*
	 * コンストラクタ
	 */

    /**
     * コンストラクタ(レイアウトから)
     * 
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @param defStyle スタイル
     */
    public TextUnitStyleBorder(Context context, AttributeSet attrs, int defStyle)
    { super(context, attrs, defStyle); init(context); }

    /**
     * コンストラクタ(レイアウトから)
     * 
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    public TextUnitStyleBorder(Context context, AttributeSet attrs)
    { super(context, attrs); init(context); }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public TextUnitStyleBorder(Context context)
    { super(context); init(context); }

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
		inflate(context, R.layout.control_textunitstyle_border, this);

		// リソース
		Resources	res = CmUtils.getApplicationContext().getResources();			// 汎用リソースを取得する

		// 行間
		final TextView		label_lineheight = (TextView)findViewById(R.id.label_lineheight);
		// The label names em as the unit, which is what the slider value becomes once it is
		// divided by 10.
		label_lineheight.setText(String.format("%s(em)", res.getString(R.string.TextUnitStyle_LineSpacing)));
		final UiPlainSlider	seekBar_lineheight = (UiPlainSlider)findViewById(R.id.lineheight);
		seekBar_lineheight.setPrecision(10);
		// The ticks pair slider positions 0, 500 and 1000 with values 10, 15 and 20. Since
		// onValueChanged divides by 10, the slider spans 1.0 to 2.0 em, with 1.5 at the midpoint.
		seekBar_lineheight.setTickList(new UiPlainSlider.TickInfo[]{new UiPlainSlider.TickInfo(0, 10), new UiPlainSlider.TickInfo(500, 15), new UiPlainSlider.TickInfo(1000, 20)});
		seekBar_lineheight.setValueChangedListener(this);

		// ボタンID
		int[]	buttonIds	= new int[] {
				R.id.preSize1,
				R.id.preSize2,
				R.id.preSize3,
				R.id.preSize4,
				R.id.preSize5,
				R.id.ruled_line_style,
				R.id.unit_border_style,
				R.id.background_color,
		};
		// プリセットボタン
		final DecimalFormat	format	= new DecimalFormat("0.#");				// 小数点フォーマット
		// i is declared outside the loops because the second loop resumes where the first stopped.
		// With five presets, i runs 0 to 4 over the preset buttons, then 5 to 7 over the three
		// style buttons. buttonIds must therefore list the preset ids first, in the same order as
		// presetSize.
		int i;																	// インデクス
		for (i=0; i<presetSize.length; i++)
		{
			UiButton			btnPre	= (UiButton)findViewById(buttonIds[i]);	// プリセットボタン
			// "0.#" drops a trailing zero and keeps one decimal, so 1.0f shows as "1" and 1.2f as
			// "1.2".
			btnPre.setMainTitle(format.format(presetSize[i]));					// 行間を設定する
			btnPre.setOnClickListener(this);									// クリックリスナーを設定する
		}
		// 罫線スタイル・枠スタイル・背景色
		for (   ; i < buttonIds.length; i++)
		{
			UiButton			btnPre	= (UiButton)findViewById(buttonIds[i]);	// スタイルボタン
			btnPre.setOnClickListener(this);									// クリックリスナーを設定する
		}
	}

	
	// UiPlainSlider.IOnValueChanged

	@Override
	public void onValueChanged(int pos, int value, boolean finished)
	{
		// Converts the slider's tenths to em; for example, value 17 gives 1.7f.
		owner.setLineHeight((float)value / 10);
	}

	
	// View.OnClickListener

    public void onClick(View v)
    {
    	// The preset cases index presetSize in button order, so preSize3 applies 1.5. Ids that are
    	// not listed reach default and are ignored.
    	switch (v.getId()) {
	    case R.id.preSize1:
	    	presetSizeClicked(presetSize[0]);
	    	break;
	    case R.id.preSize2:
	    	presetSizeClicked(presetSize[1]);
	    	break;
	    case R.id.preSize3:
	    	presetSizeClicked(presetSize[2]);
	    	break;
	    case R.id.preSize4:
	    	presetSizeClicked(presetSize[3]);
	    	break;
	    case R.id.preSize5:
	    	presetSizeClicked(presetSize[4]);
	    	break;
	    case R.id.ruled_line_style:
	    	onRuledLineStyleClicked();
	    	break;
	    case R.id.unit_border_style:
	    	onUnitBorderStyleClicked();
	    	break;
	    case R.id.background_color:
	    	onBackgroundColorClicked();
	    	break;
	    default:
	    	break;
    	}
    }

    /**
     * 罫線スタイルクリック
     */
	private void onRuledLineStyleClicked()
	{
	    // The sub-dialog starts from the owner's current ruled-line style, and the owner changes
	    // only when the dialog closes with OK.
	    final TextUnitRuledLineStyle dlg = new TextUnitRuledLineStyle(owner.getUnitStyles().ruledLineStyle);

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			public void onDialogClosed(String command, Bundle param, boolean isPressOKButton) {
				if (isPressOKButton)
				{
					owner.setRuledLineStyle(dlg.getRuledLineStyle());
				}
			}
		});

        // The cast requires this view to be hosted in an Activity context; any other context
        // throws ClassCastException here.
        FragmentManager fragmentManager	= ((Activity)getContext()).getFragmentManager();
        dlg.show(fragmentManager, "TextUnitRuledLineStyle");
	}

    /**
     * ユニット枠スタイルクリック
     */
	private void onUnitBorderStyleClicked()
	{
	    final TextUnitBorderStyle dlg = new TextUnitBorderStyle(owner.getUnitStyles().unitBorderStyle);

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			public void onDialogClosed(String command, Bundle param, boolean isPressOKButton) {
				if (isPressOKButton)
				{
					owner.setUnitBorderStyle(dlg.getUnitBorderStyle());
				}
			}
		});

        FragmentManager fragmentManager	= ((Activity)getContext()).getFragmentManager();
        dlg.show(fragmentManager, "TextUnitBorderStyle");
	}

    /**
     * 背景色クリック
     */
	private void onBackgroundColorClicked()
	{
		final BackgroundColor dlg = new BackgroundColor(owner.getUnitStyles().bgColor, R.string.TextUnitStyle_BGColor);

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			public void onDialogClosed(String command, Bundle param, boolean isPressOKButton) {
				if (isPressOKButton)
				{
					Integer		color	= dlg.getColor();
					// A null color from the picker is passed on as 0.
					owner.setBackgroundColor(color != null ? color : 0);
				}
			}
		});

        FragmentManager fragmentManager	= ((Activity)getContext()).getFragmentManager();
        dlg.show(fragmentManager, "TextUnitBorderStyle");
	}

    /**
     * 行の高さを設定します。
     * 
     * @param lineHeight 行の高さ
     */
	public void setLineHeight(float lineHeight)
	{
		// 行間スライダー
		final UiPlainSlider	seekBar_lineheight = (UiPlainSlider)findViewById(R.id.lineheight);
		// Scales em to the slider's tenths and rounds, so 1.7f becomes 17 and float error in the
		// product is absorbed.
		seekBar_lineheight.setCurrentValue(Math.round(lineHeight * 10));
	}

	// プリセットサイズ
	private static final float[]		presetSize	= new float[] {
			1.0f,
			1.2f,
			1.5f,
			1.7f,
			2.0f,
	};

    /**
     * プリセットサイズがクリックされた
     * 
     * @param lineHeight 行の高さ
     */
	private void presetSizeClicked(float lineHeight)
	{
		// This only moves the slider. The owner learns the new value only if setCurrentValue
		// reports back through onValueChanged.
		setLineHeight(lineHeight);
	}

    /**
     * 罫線スタイルを設定する
     * 
     * @param ruledLineStyle 罫線スタイル
     */
	public void setRuledLineStyle(RuledLineStyle ruledLineStyle)
	{
		// リソース
		Resources			res				= CmUtils.getApplicationContext().getResources();		// 汎用リソースを取得する

		// 罫線スタイル選択ボタン
		final UiButton		btnRuledLine	= (UiButton)findViewById(R.id.ruled_line_style);
		// 罫線スタイルサンプル
		TextUnitRuledLineStyleSampleView
							sample			= (TextUnitRuledLineStyleSampleView)findViewById(R.id.ruledlinestyle_sample);
		sample.setRuledLineStyle(ruledLineStyle);

		// Only None gets a text subtitle. Any other style clears it to an empty string, so an
		// earlier "None" label does not linger beside the sample.
		if (RuledLineStyle.None == ruledLineStyle)
		{
			btnRuledLine.setSubTitle(res.getString(R.string.TextUnitStyle_None));
		}
		else
		{
			// テキストラベル
			btnRuledLine.setSubTitle("");
		}
	}

    /**
     * ユニットボーダースタイルを設定する
     * 
     * @param unitBorderStyle 枠スタイル
     */
	public void setUnitBorderStyle(UnitBorderStyle unitBorderStyle)
	{
		// リソース
		Resources			res				= CmUtils.getApplicationContext().getResources();		// 汎用リソースを取得する

		// 枠スタイル選択ボタン
		final UiButton		btnUnitBorder	= (UiButton)findViewById(R.id.unit_border_style);
		// 枠スタイルサンプル
		TextUnitBorderStyleSampleView
							sample			= (TextUnitBorderStyleSampleView)findViewById(R.id.unitborderstyle_sample);
		sample.setUnitBorderStyle(unitBorderStyle);

		// Same rule as for ruled lines: only None labels the button, and other styles blank the
		// subtitle and rely on the sample view.
		if (UnitBorderStyle.None == unitBorderStyle)
		{
			btnUnitBorder.setSubTitle(res.getString(R.string.TextUnitStyle_None));
		}
		else
		{
			btnUnitBorder.setSubTitle("");
		}
	}

    /**
     * 背景色を設定する
     * 
     * @param bgColor 背景色
     */
	@Override
	public void setBackgroundColor(int bgColor)
	{
		// リソース
		Resources			res				= CmUtils.getApplicationContext().getResources();		// 汎用リソースを取得する

		// 背景色選択ボタン
		final UiButton		btnBackground	= (UiButton)findViewById(R.id.background_color);
		// 背景色サンプル
		final View			viewSample		= findViewById(R.id.label_bgcolor);

		// When the color counts as none, the label text is shown and the sample's background is
		// removed rather than painted.
		if (BackgroundColor.isColorNone(bgColor))
		{
			btnBackground.setSubTitle(res.getString(R.string.TextUnitStyle_None));
			viewSample.setBackgroundDrawable(null);
		}
		else
		{
			// テキストラベル
			btnBackground.setSubTitle("");
			// 背景色
			final float unit = 2.5f * CmUtils.getApplicationContext().getResources().
										getDisplayMetrics().density;
			// RoundRectShape takes an x and a y radius for each of the four corners, hence eight
			// equal values of 2.5 dp converted to pixels. On a screen with density 2.0, each
			// radius is 5 px.
			final float radius[] = new float[]{unit, unit, unit, unit, unit, unit, unit, unit};

			// With null inset and inner radii the shape is a solid rounded rectangle, filled with
			// bgColor below.
			ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radius, null, null));
			drawable.getPaint().setStyle(Paint.Style.FILL);
			drawable.getPaint().setColor(bgColor);
			viewSample.setBackgroundDrawable(drawable);
		}
	}
}
