package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.df.sprite.Viewport;

/**
 * コントローラーを保持するビュー。
 *
 */
public interface IOwnerView {

	/**
	 * アプリのコンテキストをゲットする
	 * @return アプリのコンテキストを返す。
	 */
	public Context getAndroidContext();
	
	/**
	 * このページのビューポートを取得する。
	 * @return ビューポートを返す。
	 */
	public Viewport getViewport();
	
	
	/**
	 * ノートのメインビューを追加する。
	 * @param controller ノートコントローラー
	 */
	public void addMainView(DfNoteController controller);
}
