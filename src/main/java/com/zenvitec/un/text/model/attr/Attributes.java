/*
 * Holds the text attributes shared by string and stroke attributes: font size, weight, underline,
 * strikeout, foreground color and background color. Size, weight and both colors are each paired
 * with a use flag that decides whether the value counts. equals and compare look at a flagged
 * value only when its flag is on, so a disabled value never makes two instances differ. serialize
 * writes and reads the base fields in a fixed order, while serializeNewVerData stores the
 * background color as a length-prefixed block that a reader can skip past. PropertyFlag names each
 * property by a bit so callers can pick subsets for compare and overwriteOtherAttributes, and
 * updateDrawState pushes the enabled values into an Android Paint.
 */
package com.zenvitec.un.text.model.attr;

import android.graphics.Paint;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.un.text.model.ColorComponent;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/** 属性情報
 *  Attributed String Model での属性保持クラス。<br/>
 *  UNTextViewへの属性セット、AttributedStringModelとの受け渡しに使用 */
public class Attributes {

	/** フォントサイズ有効
	 *  true: 有効 */
	protected boolean useFontSize;
	/** フォントサイズ */
	protected float fontSize;
	/** フォントの太さ有効
	 *  true: 有効 */
	protected boolean useFontWeight;
	/** フォントの太さ */
	protected int fontWeight;
	/** 下線
	 *  true: 有効 */
	protected boolean underline;
	/** 取消線
	 *  true: 有効 */
	protected boolean strikeout;
	/** 色有効
	 *  true: 有効 */
	protected boolean useColor;
	/** 色 */
	protected ColorComponent color;
	
	/** 背景色有効
	 *  true: 有効 */
	protected boolean _useBackgroundColor;
	/** 背景色 */
	protected ColorComponent _backgroundColor;
	
	/** フォントサイズ有効取得
	 
	 * @return true:有効
	 */
	public boolean isUseFontSize()
	{
		return this.useFontSize;
	}

	/** フォントサイズ取得
	 * @return フォントサイズ(ポイント)
	 */
	public float getFontSize()
	{
		return this.fontSize;
	}
	/** フォントの太さ有効取得
	 * @return true:有効
	 */
	public boolean isUseFontWeight()
	{
		return this.useFontWeight;
	}
	/** フォントの太さ取得
	 * @return フォントの太さ
	 */
	public int getFontWeight()
	{
		return this.fontWeight;
	}

	/** フォントの太さ 極細
	 */
	static public final int FONTBOLD_LIGHTEST = 100;
	/** フォントの太さ 細
	 */
	static public final int FONTBOLD_LIGHT = 200;
	/** フォントの太さ 標準
	 */
	static public final int FONTBOLD_NORMAL = 400;
	/** フォントの太さ 中太字
	 */
	static public final int FONTBOLD_SEMIBOLD = 600;
	/** フォントの太さ 太字
	 */
	static public final int FONTBOLD_BOLD = 700;
	/** フォントの太さ 極太字
	 */
	static public final int FONTBOLD_HEAVIEST = 900;
	
	/** 下線取得
	 * @return true:有効
	 
	 */
	public boolean isUnderline()
	{
		return this.underline;
	}
	/** 取消線取得
	 * @return true:有効
	 */
	public boolean isStrikeout()
	{
		return this.strikeout;
	}
	/** 色 有効取得
	 * @return true:有効
	 */
	public boolean isUseColor()
	{
		return this.useColor;
	}
	/** 色取得
	 * @return 色
	 */
	public ColorComponent getColor()
	{
		return this.color;
	}
	
	/** 背景色 有効取得
	 * @return true:有効
	 */
	public boolean isUseBackgroundColor() {
		return _useBackgroundColor;
	}
	/** 背景色取得
	 * @return 背景色
	 */
	public ColorComponent getBackgroundColor() {
		return _backgroundColor;
	}
	
	/** 太字か否かを取得
	 @return true=太字/false=非太字
	 */
	public boolean isBold()
	{
		// Requires the weight to be enabled. A weight above FONTBOLD_NORMAL counts as bold, so 600
		// and 700 are bold, while 400, or a disabled weight of 900, is not.
		return (useFontWeight 
				&& fontWeight > Attributes.FONTBOLD_NORMAL);
	}
	
	///////////////////////////////////////////////////////////////
	// Initializer/Serializing
	///////////////////////////////////////////////////////////////
	
	/**
		コンストラクタ<br>
		デフォルト値で初期化する
	 */
	public Attributes()
	{
		// Every property starts disabled or off, and the weight defaults to FONTBOLD_NORMAL. Both
		// colors are created up front because serialize loads into the existing ColorComponent
		// objects rather than creating new ones.
		this.useFontSize = false;
		this.fontSize = 0;
		this.useFontWeight = false;
		this.fontWeight = Attributes.FONTBOLD_NORMAL;
		this.underline = false;
		this.strikeout = false;
		this.useColor = false;
		this.color = new ColorComponent(1.0f, 0.0f, 0.0f, 0.0f);
		
		this._useBackgroundColor = false;
		this._backgroundColor = new ColorComponent(0.0f, 0.0f, 0.0f, 0.0f);
		
	}
	
	/**
	 * コピーコンストラクタ
	 * @param src 他のこのクラスのオブジェクト
	 */
	public Attributes(Attributes src)
	{
		this.useFontSize = src.useFontSize;
		this.fontSize = src.fontSize;
		this.useFontWeight = src.useFontWeight;
		this.fontWeight = src.fontWeight;
		this.underline = src.underline;
		this.strikeout = src.strikeout;
		this.useColor = src.useColor;
		// The ColorComponent references are assigned, so the copy and src share the same color and
		// background color objects.
		this.color = src.color; 
		
		this._useBackgroundColor = src._useBackgroundColor;
		this._backgroundColor = src._backgroundColor;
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
		// Returns the number of bytes written when storing; when loading, nothing is added and the
		// result is 0.
		int size = 0;
		// Storing and loading must follow the same order: use-size flag, size, use-weight flag,
		// weight, underline, strikeout, use-color flag, then the color. Booleans travel as 16-bit
		// values.
		if (ar.isStoring() == true) {
			size += ar.writeInt16(TypeUtils.toInt16(this.useFontSize));
			size += ar.writeFloat32(this.fontSize);
			size += ar.writeInt16(TypeUtils.toInt16(this.isUseFontWeight()));
			size += ar.writeInt32(this.fontWeight);
			size += ar.writeInt16(TypeUtils.toInt16(this.underline));
			size += ar.writeInt16(TypeUtils.toInt16(this.strikeout));
			size += ar.writeInt16(TypeUtils.toInt16(this.useColor));
			size += this.color.serialize(ar);
		} else {
			this.useFontSize = TypeUtils.toBool(ar.readInt16());
			this.fontSize = ar.readFloat32();
			this.useFontWeight = TypeUtils.toBool(ar.readInt16());
			this.fontWeight = ar.readInt32();
			this.underline = TypeUtils.toBool(ar.readInt16());
			this.strikeout = TypeUtils.toBool(ar.readInt16());
			this.useColor = TypeUtils.toBool(ar.readInt16());
			// Loads into the existing color object, so anything else holding that reference sees
			// the loaded value.
			this.color.serialize(ar);
		}
		return size;
	}

	public int serializeNewVerData(DataArchiver ar)
	{
		int size = 0;
		
		if (ar.isStoring() == true) {
			// The background color is first written to a temporary buffer so its byte count is
			// known before the length prefix is emitted.
			ar.switchDataToTemporary();
			
			size += ar.writeInt16(TypeUtils.toInt16(this._useBackgroundColor));
			size += this._backgroundColor.serialize(ar);

			final ByteArrayOutputStream tmpStream = ar.switchDataBackToMain();
			// The prefix holds the payload size only, and the returned size then adds the prefix's
			// own bytes. Example: if the payload took 20 bytes and writeInt32 returns 4, the
			// prefix stores 20 and the method returns 24.
			size += ar.writeInt32(size);
			ar.appendData(tmpStream);
			
		} else {
			final int sizeOfData = ar.readInt32();
			final int pointer = ar.getReadPointer();
			
			this._useBackgroundColor = TypeUtils.toBool(ar.readInt16());
			this._backgroundColor.serialize(ar);
			
			// Jumping to the start plus the stored length skips any bytes in the block beyond the
			// fields read here, leaving the pointer at the next record.
			ar.setReadPointer(pointer + sizeOfData);
		}
		
		// When loading, size is never increased, so the result is 0.
		return size;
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
		} else if (o instanceof Attributes) {
			Attributes other = (Attributes) o; 
			// Use flags must match, and a value is compared only when its flag is on. So two
			// instances with useFontSize false but sizes 10 and 12 are equal. Underline and
			// strikeout have no flag and are always compared.
			ret = (
					this.useFontSize == other.useFontSize
					&& ( ! this.useFontSize ? true : this.fontSize == other.fontSize)
					&& this.useFontWeight == other.useFontWeight
					&& ( ! this.useFontWeight ? true : this.fontWeight == other.fontWeight)
					&& this.underline == other.underline
					&& this.strikeout == other.strikeout
					&& this.useColor == other.useColor
					&& ( ! this.useColor ? true : this.color.equals(other.color))
					&& this._useBackgroundColor == other._useBackgroundColor
					&& ( ! this._useBackgroundColor ? true : this._backgroundColor.equals(other._backgroundColor))
					);
		}
		return ret;
	}


	///////////////////////////////////////////////////////////////
	// Comparators
	///////////////////////////////////////////////////////////////
	/** 項目指定のもとで比較 */
	public EnumSet<PropertyFlag> compare(Attributes other)
	{
		// Same as compare with every flag in the mask.
		return this.compare(other, EnumSet.allOf(PropertyFlag.class));
	}
	/** 項目指定のもとで比較 */
	public EnumSet<PropertyFlag> compare(Attributes other, EnumSet<PropertyFlag> mask)
	{
		// Returns the flags whose properties are equal in both objects, limited to the mask, using
		// the same flag-gated rule as equals. Example: with mask {Underline, Color}, both
		// underlined, and both colors enabled but different, the result is {Underline}. Flags this
		// class does not handle, such as FontName, never appear here.
		EnumSet<PropertyFlag> ret = EnumSet.noneOf(PropertyFlag.class);
		
		if (mask.contains(PropertyFlag.FontSize)) {
			if (this.useFontSize == other.useFontSize
					&& ( ! this.useFontSize ? true : this.fontSize == other.fontSize))
			{
				ret.add(PropertyFlag.FontSize);
			}			
		}
		if (mask.contains(PropertyFlag.FontWeight)) {
			if (this.useFontWeight == other.useFontWeight
					&& ( ! this.useFontWeight ? true : this.fontWeight == other.fontWeight))
			{
				ret.add(PropertyFlag.FontWeight);
			}			
		}
		if (mask.contains(PropertyFlag.Underline)) {
			if (this.underline == other.underline) {
				ret.add(PropertyFlag.Underline);
			}
		}
		if (mask.contains(PropertyFlag.Strikeout)) {
			if (this.strikeout == other.strikeout) {
				ret.add(PropertyFlag.Strikeout);
			}
		}
		if (mask.contains(PropertyFlag.Color)) {
			if (this.useColor == other.useColor
					&& ( ! this.useColor ? true : this.color.equals(other.color)))
			{
				ret.add(PropertyFlag.Color);
			}			
		}
		if (mask.contains(PropertyFlag.BackgroundColor)) {
			if (this._useBackgroundColor == other._useBackgroundColor
					&& ( ! this._useBackgroundColor ? true : this._backgroundColor.equals(other._backgroundColor)))
			{
				ret.add(PropertyFlag.BackgroundColor);
			}
		}
		
		return ret;
	}

	protected Attributes overwriteOtherAttributes(Attributes other, EnumSet<PropertyFlag> owFlag)
	{
		// Does nothing when the objects are already equal or no flag is given. Otherwise each
		// selected property is copied together with its use flag, and colors are copied by
		// reference. Returns this for chaining.
		if (this.equals(other) != true && owFlag.isEmpty() != true) {
			if (owFlag.contains(PropertyFlag.FontSize)) {
				this.useFontSize = other.useFontSize;
				this.fontSize = other.fontSize;
			}
			if (owFlag.contains(PropertyFlag.FontWeight)) {
				this.useFontWeight = other.useFontWeight;
				this.fontWeight = other.fontWeight;
			}
			if (owFlag.contains(PropertyFlag.Underline)) {
				this.underline = other.underline;
			}
			if (owFlag.contains(PropertyFlag.Strikeout)) {
				this.strikeout = other.strikeout;
			}
			if (owFlag.contains(PropertyFlag.Color)) {
				this.useColor = other.useColor;
				this.color = other.color;
			}
			if (owFlag.contains(PropertyFlag.BackgroundColor)) {
				this._useBackgroundColor = other._useBackgroundColor;
				this._backgroundColor = other._backgroundColor;
			}
		}
		
		return this;
	}
	
	/**
	 * Only enabled or set properties are applied. Strikeout and underline are only ever switched
	 * on, so a Paint that already has them keeps them.
	 */
	public void updateDrawState(Paint p) {
		if(this.isUseColor()) {
			p.setColor(this.getColor().getUIColor());
		}
		if(this.isStrikeout()) p.setStrikeThruText(true);
		if(this.isUnderline()) p.setUnderlineText(true);
	}
	
	/**
	 * Each flag carries a distinct bit so a set can be stored as one int. The composing and spell
	 * flags sit in high bits, apart from the low property bits.
	 */
	public enum PropertyFlag{
		FontSize(0x1),
		FontWeight(0x2),
		Underline(0x4),
		Strikeout(0x8),
		Color(0x10),
		FontName(0x20),
		Italic(0x40),
		BackgroundColor(0x80),
		SpellErrorMark(0x8000),
		
		ComposingColor(0x4000),
		ComposingBgColor(0x2000),
		ComposingUnderline(0x1000),
		;
		private int value;
		PropertyFlag(int v)
		{
			this.value = v;
		}
		public int getIntValue()
		{
			return this.value;
		}
		/**
		 * Matches one exact bit value and returns null for anything else, including combined
		 * values such as 0x11.
		 */
		public static PropertyFlag valueOf(int id)
		{
			for (PropertyFlag propFlag : PropertyFlag.values()) {
				if (propFlag.getIntValue() == id) {
					return propFlag;
				}
			}
			return null;
		}
		/**
		 * ORs the bits of every member: {FontSize, Color} gives 0x1 | 0x10 = 0x11, and an empty
		 * set gives 0.
		 */
		public static int enumSetToInt(EnumSet<PropertyFlag> propFlagSet)
		{
			int intVal = 0;
			for (PropertyFlag propFlag : propFlagSet) {
				intVal |= propFlag.getIntValue();
			}
			return intVal;
		}
		/**
		 * Adds each flag whose bit is set and ignores unknown bits; 0x8011 yields {FontSize,
		 * Color, SpellErrorMark}.
		 */
		public static EnumSet<PropertyFlag> enumSetFromInt(int intVal)
		{
			EnumSet<PropertyFlag> propFlagSet = EnumSet.noneOf(PropertyFlag.class);
			for (PropertyFlag obj : PropertyFlag.values()) {
				if ((obj.getIntValue() & intVal) != 0) {	// 論理積でビットが立っているかチェック
					propFlagSet.add(obj);
				}
			}
			return propFlagSet;
		}
	}
	
	
	
	

}
