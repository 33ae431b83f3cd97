package com.zenvitec.cv;

import com.zenvitec.df.model.IModel;

/*
 * {@link ICvSubconverter}が変換する１件分のデータを表すクラスです。
 * このデータに、後述のいずれかの値を埋める形で変換の方向/対象などを指定します。
 *
 */
public class CvConvertItem {

	// 変換の方向です。デフォルトは Outgoing です。
	public CvConvertType convertType = CvConvertType.Outgoing;
	// 変換処理の文脈です。
	public CvConvertContext context = null;
	// 変換対象の IModel データです。
	public IModel model = null;
	// 変換対象の外部表現を持つオブジェクトです。
	public Object externalRef = null;
	// 変換を担当したサブコンバータ
	public ICvSubconverter subconverter = null;

}
