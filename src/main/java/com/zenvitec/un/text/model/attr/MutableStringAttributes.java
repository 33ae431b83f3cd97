/*
 * Adds setters to StringAttributes so callers can build or edit a string's attributes in place.
 * The value setters for size, weight, color and background color also switch the matching use flag
 * on, while the setUse methods change only the flag and keep the stored value. The IME composing
 * color and background color follow the same pattern through set and reset methods.
 * overwriteOtherAttributes copies a chosen subset of properties from another StringAttributes,
 * covering both base and string-only properties.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.un.text.model.ColorComponent;

import java.util.EnumSet;

/** 更新可能、アトリビュート情報
 *  Attributed String Model での属性保持クラス。<br/>
 *  UNTextViewへの属性セット、AttributedStringModelとの受け渡しに使用 */
public class MutableStringAttributes extends StringAttributes
			implements IAttributesAccess
{

	///////////////////////////////////////////////////////////////
	// Inititalizer/Serializing
	///////////////////////////////////////////////////////////////

	
	/**
		コンストラクタ<br>
		デフォルト値で初期化する
	 */
	public MutableStringAttributes()
	{
		super();
	}

	/**
		コンストラクタ<br>
		引数に指定したAttributesの内容で初期化する
		@param src 初期化値
	 */
	public MutableStringAttributes(Attributes src)
	{
		// Only the base properties of src are taken; the string-specific fields start at their
		// defaults.
		super(src);
	}

	/**
		コンストラクタ<br>
		引数に指定したStringAttributesの内容で初期化する
		@param src 初期化値
	 */
	public MutableStringAttributes(StringAttributes src)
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
		// Changes only the flag and keeps the stored size, so turning the flag back on restores
		// the earlier size.
		this.useFontSize = inUseFontSize;
	}

	
	/* (非 Javadoc)
	 * @see com.zenvitec.un.text.model.attr.IAttributesAccess#setFontSize(float)
	 */
	@Override
	public void setFontSize(float inFontSize) {
		// Setting a size also enables it, so no separate setUseFontSize(true) call is needed.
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
		// Stores the given object itself, not a copy, and enables the color.
		this.color = inColor;
		this.useColor = true;
	}

	@Override
	public void setUseBackgroundColor(boolean value) {
		this._useBackgroundColor = value;
	}
	
	@Override
	public void setBackgroundColor(ColorComponent value) {
		// As with setColor, the object is stored by reference and the background color is enabled.
		this._backgroundColor = value;
		this._useBackgroundColor = true;
	}
	
	
	/**
	 * フォント名設定
	 * @param inFontName フォント名
	 */
	public void setFontName(String inFontName)
	{
		this.fontName = inFontName;
	}

	/**
	 * 斜体設定
	 * @param inItalic 斜体(true:有効)
	 */
	public void setItalic(boolean inItalic)
	{
		this.italic = inItalic;
	}
	
	/**
	 * 取消線設定
	 * @param inStrikeout 取消線(true:有効)
	 */
	public void setStrikeout(boolean inStrikeout)
	{
		this.strikeout = inStrikeout;
	}
	/**
	 * スペルエラーマーク設定
	 * @param value (true:有効)
	 */
	public void setSpellErrorMark(boolean value)
	{
		_spellErrorMark = value;
	}
	
	/** IME 表示色リセット
	 */
	public void resetComposingColor() {
		// Only the flag is cleared; the stored color stays but is ignored by equals and
		// updateDrawState.
		_useComposingColor = false;
	}

	/** IME 表示色設定
	  * @param value 表示色
	 */
	public void setComposingColor(int value) {
		_composingColor = value;
		// Setting a value enables it, mirroring setColor for the ordinary color.
		_useComposingColor = true;
	}

	/** IME 背景色リセット
	 */
	public void resetComposingBgColor() {
		_useComposingBgColor = false;
	}
	/** IME 背景色設定
	  * @param value 背景色
	 */
	public void setComposingBgColor(int value) {
		_composingBgColor = value;
		_useComposingBgColor = true;
	}
	
	/** IME 下線設定
	 * @param value true:有効
	 */
	public void setComposingUnderline(boolean value) {
		_composingUnderline = value;
	}
	

	///////////////////////////////////////////////////////////////
	// Comparators
	///////////////////////////////////////////////////////////////
	public MutableStringAttributes overwriteOtherAttributes(StringAttributes other, EnumSet<PropertyFlag> owFlag)
	{
		// Overloads rather than overrides the base method, so it is chosen only when the
		// argument's static type is StringAttributes or a subclass. The base call copies the
		// shared properties, and the string-only ones are copied here per flag. Nothing changes
		// when the objects are equal or owFlag is empty. Example: owFlag {Italic, ComposingColor}
		// copies italic plus the composing color and its flag.
		if (this.equals(other) != true && owFlag.isEmpty() != true) {
			super.overwriteOtherAttributes(other, owFlag);
			if (owFlag.contains(PropertyFlag.FontName)) {
				this.fontName = other.getFontName();
			}
			if (owFlag.contains(PropertyFlag.Italic)) {
				this.italic = other.isItalic();
			}
			if (owFlag.contains(PropertyFlag.SpellErrorMark)) {
				this._spellErrorMark = other.isSpellErrorMark();
			}
			if (owFlag.contains(PropertyFlag.ComposingColor)) {
				this._useComposingColor = other._useComposingColor;
				this._composingColor = other._composingColor;
			}
			if (owFlag.contains(PropertyFlag.ComposingBgColor)) {
				this._useComposingBgColor= other._useComposingBgColor;
				this._composingBgColor = other._composingBgColor;
			}
			if (owFlag.contains(PropertyFlag.ComposingUnderline)) {
				this._composingUnderline = other._composingUnderline;
			}
			
		}
		return this;
	}

}
