package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * 機能、｛設定ビュー｝ などの管理基本実装クラス
 */
public class Settings implements ISettings {

	/**
	 * このマネージャを管理しているマネージャ
	 */
	protected SettingsManager _manager = null;
	protected IModel _model = null;
	protected String _type = null;

	
	/**
	 * コンストラクタ<br>
	 * @param manager このマネージャを管理しているマネージャ
	 * @param type 機能のタイプ文字列
	 * @param model モデル
	 */
	public Settings(SettingsManager manager, String type, IModel model) {
		_manager = manager;
		_model = model;
		_type = type;
	}
	
	/**
	 * 初期化する。<br>
	 */
	public void init(){
		
	}
	
	/**
	 * この機能コントローラーのための機能、 ｛設定ビュー｝ などのマネージャーを破棄する。<br>
	 */
	public void destroy(){
		// Nulls all references; getModel and getType return null afterwards.
		_manager  = null;	
		_model = null;
		_type = null;
	}

	
	public IModel getModel(){
		return( _model );
	}
	
	public String getType(){
		return( _type );
	}

}
