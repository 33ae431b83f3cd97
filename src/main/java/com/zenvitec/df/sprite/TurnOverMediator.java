/*
 * Callbacks around a page turn: start and end notices, plus thumbnail supply through
 * ThumbnailRequest.
 */
package com.zenvitec.df.sprite;

public interface TurnOverMediator {
		
	// めくり開始の通知。
	public void turnOverStart(boolean front);
		
	// サムネイルを要求する。
	public boolean requestThumbnail(ThumbnailRequest req);
		
	// めくり終了の通知。tailは終了後に実行する処理。
	public void turnOverEnd(boolean front, final Runnable tail);
	
}
