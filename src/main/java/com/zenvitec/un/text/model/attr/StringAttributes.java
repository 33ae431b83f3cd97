/*
 * Extends the base attributes with font name, italic, a spell error mark, and IME composing color,
 * background color and underline, and includes them in equality, comparison and serialization.
 * serialize wraps the base fields, font name, italic and the background color block in one
 * length-prefixed record. On loading, it reads the background block only when the record still has
 * bytes left after italic. updateMeasureState applies typeface style and size to a Paint, and
 * updateDrawState applies colors and lines and then calls updateMeasureState.
 */
package com.zenvitec.un.text.model.attr;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.TypeUtils;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/** 文字情報
 *  Attributed String Model での文字属性保持クラス。 */
public class StringAttributes extends Attributes
								implements ISerializable
{
	
	protected String	fontName;		// フォント名
	protected boolean 	italic;			// 斜体
	protected boolean	_spellErrorMark;
	
	protected boolean  _useComposingColor;		// IME表示色有効
	protected int  _composingColor;				// IME表示色
	
	protected boolean _useComposingBgColor;		// IME 背景色有効
	protected int _composingBgColor; 			// IME 背景色
	
	protected boolean _composingUnderline;		// IME 下線有効

	/** フォント名取得
	 * @return フォント名
	 */
	public String getFontName()
	{
		return this.fontName;
	}
	
	/** 斜体取得
	 * @return true:有効
	 */
	public boolean isItalic()
	{
		return this.italic;
	}

	/** スペルエラーマーク取得
	 * @return スペルエラーマークが有効か否か */
	public boolean isSpellErrorMark() {
		return _spellErrorMark;
	}
	
	/** IME表示色取得 */
	public boolean isUseComposingColor() {
		return _useComposingColor;
	}
	public int getComposingColor() {
		return _composingColor;
	}
	
	/** IME 背景色取得 */
	public boolean isUseComposingBgColor()
	{
		return _useComposingBgColor;
	}
	public int getComposingBgColor()
	{
		return _composingBgColor;
	}
	public boolean isComposingUnderline()
	{
		return _composingUnderline;
	}
	
	
	public boolean isComposingText()
	{
		return false;
	}

	
	///////////////////////////////////////////////////////////////
	// Initializer/Serializing
	///////////////////////////////////////////////////////////////
	
	/**
		コンストラクタ<br>
		デフォルト値で初期化する
	 */
	public StringAttributes()
	{
		super();
		// The composing color fields are not set here and keep the Java defaults, false and 0.
		this.fontName = null;
		this.italic = false;
		_spellErrorMark = false;
		_composingUnderline = false;
	}
	
	/**
		コンストラクタ<br>
		引数に指定したAttributesの内容で初期化する
		@param src 初期化値
	 */
	public StringAttributes(Attributes src)
	{
		// Only base properties come from src. Font name, italic and the spell mark are reset even
		// if src is a StringAttributes referenced as Attributes.
		super(src);
		this.fontName = null;
		this.italic = false;
		_spellErrorMark = false;
		_composingUnderline = false;
	}

	/**
		コンストラクタ<br>
		引数に指定したStringAttributesの内容で初期化する
		@param src 初期化値
	 */
	public StringAttributes(StringAttributes src)
	{
		super(src);
		
		if (src.getFontName() != null) {
			this.fontName = src.getFontName();
		} else {
			this.fontName = null;
		}
		this.italic = src.isItalic();
		_spellErrorMark = src._spellErrorMark;
		
		// IME 
		_useComposingColor = src._useComposingColor;
		_composingColor = src._composingColor;
		_useComposingBgColor = src._useComposingBgColor;
		_composingBgColor = src._composingBgColor;
		_composingUnderline = src._composingUnderline;
	}

	
	///////////////////////////////////////////////////////////////
	// ISerializable Methods
	///////////////////////////////////////////////////////////////

	/**
	 * シリアライズ関数
	 * @return サイズ
	 */
	public int serialize(DataArchiver ar)
	{
		int size = 0;
		
		if (ar.isStoring() == true) {
			// The whole record goes to a temporary buffer first so its total length can be written
			// ahead of it.
			ar.switchDataToTemporary();
			
			size += super.serialize(ar);
			size += ar.writeString(this.fontName);
			size += ar.writeInt16(TypeUtils.toInt16(this.italic));
			size += super.serializeNewVerData(ar);
			
			final ByteArrayOutputStream tmpStream = ar.switchDataBackToMain();
			// As in serializeNewVerData, the prefix holds the payload size and the return value
			// adds the prefix's bytes; loading returns 0.
			size += ar.writeInt32(size);
			ar.appendData(tmpStream);
			
		} else {
			final int sizeOfData = ar.readInt32();
			final int pointer = ar.getReadPointer();
			
			super.serialize(ar);
			this.fontName = ar.readString();
			this.italic = TypeUtils.toBool(ar.readInt16());
					
			// 旧バージョンのデータには追加分が無い
			int restOfData = sizeOfData - (ar.getReadPointer() - pointer);
			// restOfData is what remains in the record after italic. Records without the
			// background block have 0 left, so the background color keeps its constructor default;
			// otherwise the block is read.
			if (restOfData > 0) {
				super.serializeNewVerData(ar);
			}
			
			// Moves to the end of the record regardless of how much was read, so trailing bytes do
			// not shift the next record.
			ar.setReadPointer(pointer + sizeOfData);
		}
		return size;
	}

	/**
	 * デフォルト値判定
	 * コンストラクターから初期化したものとの比較でうまくいく
	 * @return true:デフォルト値
	 */
	public boolean sameAsDefaultValue()
	{
		// Because equals skips values whose flag is off, an object with useFontSize false but a
		// stored size of 12 still counts as default.
		return this.equals(new StringAttributes());
	}

	///////////////////////////////////////////////////////////////
	// Accessors
	///////////////////////////////////////////////////////////////
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (this == o) {
			ret = true;
		} else if (o == null) {
			ret = false;
		} else if (o instanceof StringAttributes) {
			final StringAttributes other = (StringAttributes) o; 
			// Base properties are compared first through Attributes.equals. Font names match when
			// both are null or equal, and composing colors are compared only when enabled.
			ret = (
					super.equals((Attributes) other) == true
					&& (this.fontName != null ? this.fontName.equals(other.fontName) : other.fontName == null)
					&& this.italic == other.italic
					&& this._spellErrorMark == other._spellErrorMark
					// IME 
					&& _useComposingColor == other._useComposingColor
					&& ( ! _useComposingColor ? true : _composingColor == other._composingColor)
					&& _useComposingBgColor == other._useComposingBgColor
					&& ( ! _useComposingBgColor ? true : _composingBgColor == other._composingBgColor)
					&& _composingUnderline == other._composingUnderline
					);
		}
		return ret;
	}

    ///////////////////////////////////////////////////////////////
	// Comparators
	///////////////////////////////////////////////////////////////
	
	@Override
	/** 項目指定のもとで比較 */
	public EnumSet<Attributes.PropertyFlag> compare(Attributes other)
	{
		return this.compare(other, EnumSet.allOf(PropertyFlag.class));
	}
	
	@Override
	/** 項目指定のもとで比較 */
	public EnumSet<Attributes.PropertyFlag> compare(Attributes other, EnumSet<PropertyFlag> mask)
	{
		// Starts from the base result and adds FontName, Italic and SpellErrorMark only when other
		// is also a StringAttributes. The composing flags are never added, even when they are in
		// the mask.
		EnumSet<PropertyFlag> ret = super.compare(other, mask);
		
		if (other instanceof StringAttributes) {
			final StringAttributes stringAttributes = (StringAttributes)other;
			if (mask.contains(PropertyFlag.FontName)) {
				if (this.fontName == stringAttributes.fontName 
							|| (this.fontName != null && this.fontName.equals(stringAttributes.fontName)))
				{
					ret.add(PropertyFlag.FontName);
				}
			}
			if (mask.contains(PropertyFlag.Italic)) {
				if (this.italic == stringAttributes.italic)
				{
					ret.add(PropertyFlag.Italic);
				}			
			}	
			if (mask.contains(PropertyFlag.SpellErrorMark)) {
				if (this._spellErrorMark == stringAttributes._spellErrorMark) {
					ret.add(PropertyFlag.SpellErrorMark);
				}
			}
		}
		
		return ret;
	}
	
     
	public void updateMeasureState(final Paint p) {
		// Bold means an enabled weight above FONTBOLD_NORMAL, as in isBold; italic comes from the
		// italic flag alone.
		int	style = 0;
		if (this.isUseFontWeight() && this.getFontWeight() > Attributes.FONTBOLD_NORMAL) {
			if (this.isItalic()) {
				style = Typeface.BOLD_ITALIC;
			} else {
				style = Typeface.BOLD;
			}
		} else {
			if (this.isItalic()) {
				style = Typeface.ITALIC;
			} else {
				style = 0;	
			}
		}
		Typeface oldTypeface = p.getTypeface();
		final int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
		// The new style is ORed onto the Paint's current style, so styles are only ever added. For
		// example, a Paint that is already bold, given italic attributes, asks for BOLD_ITALIC.
		final int needStyle = oldStyle | style;
        
        Typeface newTypeface = oldTypeface == null
                                ? Typeface.defaultFromStyle(needStyle)
                                : Typeface.create(oldTypeface, needStyle);
        
        // フォントが持たないスタイルは擬似的に付ける
        final int fake = needStyle & ~newTypeface.getStyle();
        // fake holds the requested bits that the created typeface lacks. Missing bold is simulated
        // with fake bold text, and missing italic with a -0.25 horizontal skew.
        if ((fake & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
        	p.setTextSkewX(-0.25f);
        }
		p.setTypeface(newTypeface);
        
		// The size changes only when enabled; otherwise the Paint keeps its current size.
		if (this.isUseFontSize()) {
			p.setTextSize(this.getFontSize());
		}
	}
	
    @Override
	public void updateDrawState(Paint p) {
		// The base color, strikeout and underline are applied first, so an enabled composing color
		// overrides the ordinary color. The measure state is applied last, so drawing also uses
		// the typeface and size.
		super.updateDrawState(p);

		if(this.isUseComposingColor()) {
			p.setColor(this.getComposingColor());
		}
		if(this.isComposingUnderline()) {
			p.setUnderlineText(true);
		}
		updateMeasureState(p);
		
	}

}
