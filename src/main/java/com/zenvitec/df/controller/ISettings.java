package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * 機能、 ｛設定ビュー｝ などの管理インターフェイス
 *
 */
public interface ISettings {
	/**
	 * 初期化する。<br>
	 *
	 */
	void init();
	
	/**
	 * この機能コントローラーのための機能、 ｛設定ビュー｝ などのマネージャーを破棄する。<br>
	 *
	 */
	void destroy();

	
	/**
	 * Returns the model given at construction, or null once destroy has run.
	 */
	IModel getModel();
	
	/**
	 * 機能コントローラーのためのタイプ文字列を提供する。<br>
	 * @return 機能コントローラーのためのタイプ文字列を返す。
	 */
	String getType();
}
