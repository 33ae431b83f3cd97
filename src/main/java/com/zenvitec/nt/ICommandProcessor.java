package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;

/**
 * コマンドマネージャで実行すべきコマンドをうけつける.
 * 
 */
public interface ICommandProcessor {

	/**
	 * メニュー処理から呼び出される.
	 * 
	 * @param cmd 実行すべきコマンド
	 * @param idx コマンドのsubIndex
	 * @return true/false
	 */
	public boolean processSelectCommand(NtCommand cmd, int idx);
	
 
	/**
	 * メニュー処理のうちポップアップメニューを表示する直前に呼び出される.
	 * 
	 * @param cmd 表示すべきコマンド
	 * @return true/false 
	 */
	public boolean processInhibitCommand(NtCommand cmd);

	
	/**
	 * コマンドマネージャの有効無効状態が変更された際に呼び出される.
	 * 
	 * @param cmd コマンド
	 * @param enable enable/disable
	 * @return true:コマンドの処理をした場合
	 */
	public boolean processEnableCommand(NtCommand cmd, boolean enable);	

	
	/**
	 * コマンドを実行する.
	 * 
	 * @param command 実行コマンド
	 * @param context コンテキスト
	 * @return true:コマンドの処理をした場合
	 */
	public boolean performCommand(NtCommand command, CmContext context);
}
