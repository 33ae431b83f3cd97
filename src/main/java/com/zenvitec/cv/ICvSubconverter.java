package com.zenvitec.cv;

/**
 * サブコンバータインターフェース
 * 
 */
public interface ICvSubconverter {
	/**
	 * サブコンバータの種類を表わすキーを返す
	 * 
	 * @retval キー
	 */
	public String getKey();
	/**
	 * コンバータアイテムからサブコンバータが引き受け可能かを判断
	 *  
	 * @param item コンバータアイテム
	 * @retval　可能かどうか
	 */
	public boolean accept(CvConvertItem item);
	/**
	 * コンバータアイテムからオブジェクトを変換する
	 * 
	 * @param item コンバータアイテム
	 */
	public void convert(CvConvertItem item);
}
