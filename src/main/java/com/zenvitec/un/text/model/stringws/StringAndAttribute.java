package com.zenvitec.un.text.model.stringws;

import com.zenvitec.un.text.model.attr.StringAttributes;

/** テキストとその属性を保持するクラス
 */
public class StringAndAttribute {
	/** テキスト */
	public String				text;
	/** 属性 */
	public StringAttributes		attributes;

	/**
	 * コンストラクタ
	 * 
	 * @param atext	テキスト
	 * @param attr	属性
	 */
	public StringAndAttribute( String atext, StringAttributes attr ) {
		// Both fields are stored as given, so the caller's StringAttributes instance is shared,
		// not copied.
		text = atext;
		attributes = attr;
	}
}
