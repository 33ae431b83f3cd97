package com.zenvitec.un.text.model;

/**
 * テキストの種類を示す値です。
 */
public enum TextKind {
	
	/** 文字 */
	String,
	/** ストローク */
	Stroke;
}
