package com.zenvitec.df.controller;

/**
 * コントローラーにアクセスするためのハンドラー
 *
 */
public interface IControllerAccessHandler {
	/**
	 * 与えられたコントローラーにアクセスする
	 * @param ctrl コントローラー
	 */
	void Access(DfController ctrl);
}
