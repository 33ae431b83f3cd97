package com.zenvitec.un.text.model;

/**
 * パラグラフマーク（段落記号）の種類を示す値です。
 */
public enum MMJEdTrdParagraphMark {
	/** 音声ストローク */
	Voice,
	/** 箇条書き行の先頭文字 */
	HeadCharOfListing
}
