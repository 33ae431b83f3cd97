package com.zenvitec.cv;

/*
 * {@link CvModelConverter}の変換の方向を表す列挙子です。
 *
 */
public enum CvConvertType {
	// `IModel -> XML` の変換を行います。
	// 外部ファイル/外部形式の生成を行います。
	Outgoing,
	// 外部ファイルや外部形式の XML の展開を行います。
	Incoming,
}
