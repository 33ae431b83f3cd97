/*
 * Getter and setter pairs for the text unit's CSS settings. Background alpha, line height and font
 * size are floats; colours, font family, ruled-line style and border style are strings.
 */
package com.zenvitec.un.text;

/**
 * 【テキストユニット設定】テキストユニットのCSS設定値を保持するデータを表す。<br>
 */
public interface IUnTextSettings
{
	/**
	 * テキストユニット背景色のアルファ値
	 */
	public float getTextUnitBackgroundColorAlpha();
	public void setTextUnitBackgroundColorAlpha(float value);
	
	public float getTextUnitLineHeight();
	public void setTextUnitLineHeight(float value);
	
	public float getTextUnitFontSize();
	public void setTextUnitFontSize(float value);
	
	/** テキストユニット背景色 */
	public String getTextUnitBackgroundColor();
	/**
	 * Colours are held as strings, and this interface fixes no format for them.
	 */
	public void setTextUnitBackgroundColor(String color);
	
	/** フォントファミリ */
	public String getTextUnitFontFamily();
	public void setTextUnitFontFamily(String fontFamily);
	
	/** フォントカラー */
	public String getTextUnitFontColor();
	public void setTextUnitFontColor(String color);
	
	/** 罫線スタイル */
	public String getTextUnitRuledLineStyle();
	public void setTextUnitRuledLineStyle(String ruledLineStyle);
	
	/** 枠線スタイル */
	public String getTextUnitBorderStyle();
	public void setTextUnitBorderStyle(String value);
}
