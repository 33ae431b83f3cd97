package com.zenvitec.un.text.model.attr;

import com.zenvitec.un.text.model.ColorComponent;

/** アトリビュートクラスへのアクセラレータ
 *   Attributesクラス。StringAttributes、StrokeAttributesに属性設定するためのアクセラレータ */
public interface IAttributesAccess {

	/** フォントサイズ有効設定
	 * @param useFontSize true:有効*/	
	public abstract void setUseFontSize(boolean useFontSize);

	
	/** フォントサイズ設定
	 * @param fontSize フォントサイズ(ポイント)
	 */
	public abstract void setFontSize(float fontSize);

	
	/** フォントの太さ 有効設定
	 * @param useFontWeight true:有効
	 */
	public abstract void setUseFontWeight(boolean useFontWeight);

	/** フォントの太さ設定
	 * @param fontWeight フォントの太さ
	 */
	public abstract void setFontWeight(int fontWeight);

	/**
	 * 下線設定
	 * @param underline true:有効
	 */
	public abstract void setUnderline(boolean underline);

	/** 色有効 設定
	 * @param useColor true:有効
	 */
	public abstract void setUseColor(boolean useColor);

	/** 色設定
	 * @param color 色
	 */
	public abstract void setColor(ColorComponent color);
	
	
	/** 背景色有効設定
	 * @param useBackgroundColor true:有効
	 */
	public void setUseBackgroundColor(boolean useBackgroundColor);
	
	/** 背景色設定
	 * @param backgroundColor 背景色
	 */
	public void setBackgroundColor(ColorComponent backgroundColor);
	
	/**
	 * Unlike the other setters, strikeout has no separate enable flag.
	 */
	public abstract void setStrikeout(boolean strikeout);

}
