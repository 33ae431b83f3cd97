/*
 * Holds stroke attributes, meaning the base properties alone, in the same length-prefixed record
 * layout as StringAttributes but without font name and italic. On loading, the background block is
 * read only when bytes remain after the base fields, and the pointer then moves to the record end.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/** ストローク情報
 *  Attributed String Model でのストローク属性保持クラス。 */
public class StrokeAttributes extends Attributes
								implements ISerializable
{

	///////////////////////////////////////////////////////////////
	// Initializer/Serializing
	///////////////////////////////////////////////////////////////
	
	/**
		コンストラクタ<br>
		デフォルト値で初期化する
	 */
	public StrokeAttributes()
	{
		super();
	}
	
	/**
		コンストラクタ<br>
		引数に指定したAttributesの内容で初期化する
		@param src 初期化値
	 */
	public StrokeAttributes(Attributes src)
	{
		super(src);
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
			ar.switchDataToTemporary();
			
			size += super.serialize(ar);
			size += super.serializeNewVerData(ar);
			
			final ByteArrayOutputStream tmpStream = ar.switchDataBackToMain();
			size += ar.writeInt32(size);
			ar.appendData(tmpStream);
		} else {
			final int sizeOfData = ar.readInt32();
			final int pointer = ar.getReadPointer();
			
			super.serialize(ar);
			
			// 旧バージョンのデータには追加分が無い
			int restOfData = sizeOfData - (ar.getReadPointer() - pointer);
			// Zero remaining bytes means no background block, so the background color keeps its
			// default.
			if (restOfData > 0) {
				super.serializeNewVerData(ar);
			}
			
			ar.setReadPointer(pointer + sizeOfData);
		}
		return size;
	}

	
    ///////////////////////////////////////////////////////////////
	// Comparators
	///////////////////////////////////////////////////////////////
	
	@Override
	/** 項目指定のもとで比較 */
	public EnumSet<Attributes.PropertyFlag> compare(Attributes other, EnumSet<PropertyFlag> mask)
	{
		// Hands off to the StringAttributes comparison with this as the argument. Since this is
		// not a StringAttributes, only base flags can appear, which matches super.compare.
		if (other instanceof StringAttributes) {
			return ((StringAttributes)other).compare(this, mask);
		}
		return super.compare(other, mask);
	}
	

}
