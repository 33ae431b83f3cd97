package com.zenvitec.ns.task;

/**
 * コラボ背景ギャラリーデータの登録タスク完了を受け取るインターフェース
 * 
 */
public interface INsCollaboBgTaskForPostGalleryCompleteAction {
	
	/**
	 * 登録完了時、呼び出されます。
	 * @param boothId
	 */
	public void action(String boothId);

}
