/*
 * Adds setters to StrokeAttributes for the base properties, implementing IAttributesAccess.
 * Setting a size, weight, color or background color also enables it, while the setUse methods
 * change only the flag and keep the stored value. overwriteOtherAttributes copies selected base
 * properties from another StrokeAttributes.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.un.text.model.ColorComponent;

import java.util.EnumSet;

/** 更新可能、ストローク属性情報
 *  Attributed String Model での属性保持クラス。<br/>
 *  UNTextViewへの属性セット、AttributedStringModelとの受け渡しに使用 */
public class MutableStrokeAttributes extends StrokeAttributes
			implements IAttributesAccess
{

	///////////////////////////////////////////////////////////////
	// Inititalizer/Serializing
	///////////////////////////////////////////////////////////////

	
	/**
		コンストラクタ<br>
		デフォルト値で初期化する
	 */
	public MutableStrokeAttributes()
	{
		super();
	}

	/**
		コンストラクタ<br>
		引数に指定したAttributesの内容で初期化する
		@param src 初期化値
	 */
	public MutableStrokeAttributes(Attributes src)
	{
		super(src);
	}

	
	///////////////////////////////////////////////////////////////
	// Accessors
	///////////////////////////////////////////////////////////////

	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setUseFontSize(boolean)
	 */
	@Override
	public void setUseFontSize(boolean inUseFontSize) {
		// Changes only the flag; the stored size stays and is used again once the flag is turned
		// back on.
		this.useFontSize = inUseFontSize;
	}

	
	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setFontSize(float)
	 */
	@Override
	public void setFontSize(float inFontSize) {
		// Enables the size at the same time as storing it, so one call is enough.
		this.fontSize = inFontSize;
		this.useFontSize = true;
	}

	
	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setUseFontWeight(boolean)
	 */
	@Override
	public void setUseFontWeight(boolean inUseFontWeight) {
		this.useFontWeight = inUseFontWeight;
	}

	
	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setFontWeight(int)
	 */
	@Override
	public void setFontWeight(int inFontWeight) {
		this.fontWeight = inFontWeight;
		this.useFontWeight = true;
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setUnderline(boolean)
	 */
	@Override
	public void setUnderline(boolean inUnderline)
	{
		this.underline = inUnderline;
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setUseColor(boolean)
	 */
	@Override
	public void setUseColor(boolean inUseColor)
	{
		this.useColor = inUseColor;
	}
	
	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setColor(com.zenvitec.un.text.model.ColorComponent)
	 */
	@Override
	public void setColor(ColorComponent inColor)
	{
		// Keeps a reference to the given color rather than a copy, and enables it.
		this.color = inColor;
		this.useColor = true;
	}

	@Override
	public void setUseBackgroundColor(boolean value) {
		this._useBackgroundColor = value;
	}
	
	@Override
	public void setBackgroundColor(ColorComponent value) {
		// The background color is likewise stored by reference and enabled.
		this._backgroundColor = value;
		this._useBackgroundColor = true;
	}
	
	/**
	 * 取消線設定
	 * @param inStrikeout 取消線(true:有効)
	 */
	public void setStrikeout(boolean inStrikeout)
	{
		this.strikeout = inStrikeout;
	}

	///////////////////////////////////////////////////////////////
	// Comparators
	///////////////////////////////////////////////////////////////
	public MutableStrokeAttributes overwriteOtherAttributes(StrokeAttributes other, EnumSet<PropertyFlag> owFlag)
	{
		// Overload for StrokeAttributes arguments. It applies the same equality and empty-flag
		// check before delegating. Only base properties exist here, so flags such as FontName or
		// Italic have no effect.
		if (this.equals(other) != true && owFlag.isEmpty() != true) {
			super.overwriteOtherAttributes(other, owFlag);
		}
		return this;
	}

}
