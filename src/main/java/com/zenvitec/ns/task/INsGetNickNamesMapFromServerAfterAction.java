package com.zenvitec.ns.task;

import java.util.Map;

/**
 * コラボサーバーからのニックネーム取得タスク完了を受け取るインターフェース
 * 
 */
public interface INsGetNickNamesMapFromServerAfterAction {
	
	/**
	 * タスク完了の処理
	 * 
	 * @param nickNamesMap 取得したニックネームのマップ
	 */
	public void action(Map<String, String> nickNamesMap);

}
