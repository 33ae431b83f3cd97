package com.zenvitec.df.controller;

/**
 * コントローラーを評価するためのハンドラー
 *
 */
public interface IControllerEvaluateHandler {
	/**
	 * 与えられたコントローラーを評価する
	 * @param ctrl コントローラー
	 * @return 評価結果
	 */
	Object Evaluate(DfController ctrl);

}
