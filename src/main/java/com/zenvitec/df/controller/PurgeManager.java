/*
 * Keeps the model IDs of the most recently activated pages in an LRU list of at most three
 * entries, and tells callers that a page may be purged when it is neither the current page nor in
 * that list.
 */
package com.zenvitec.df.controller;

import java.util.LinkedList;
import java.util.List;

/**
 * ｛パージ・マネージャー｝メモリ解放するマネージャー
 */
public class PurgeManager {
	private static final int RELEASE_MAX_PAGES	= 3;							// 正式
	private static final int DEBUG_MAX_PAGES	= 3;							// デバッグ用
	private static final int MAX_PAGES		= RELEASE_MAX_PAGES;
	
    private DfNoteController _owner;

	private List<Integer> _lru_list;
	private int _maxSize;
	
	/**
	 * コンストラクタ<br>
	 * @param owner ノートコントローラ
	 */
	public PurgeManager(DfNoteController owner){
		_owner = owner;
		
		_lru_list = new LinkedList<Integer>();
		_maxSize = MAX_PAGES;
	}
	
	/**
	 * デストラクタ<br>
	 */
	public void destroy() {
		// do nothing;
	}
	
	/**
	 * ページのアクティベート通知<br>
	 * @param page ページコントローラ
	 */
	public void onPageActivate(DfPageController page) {
		if( page != null ){
			int id = page.getModel().getModelID();
			int index = _lru_list.indexOf(id);
			// On an empty list indexOf returns -1, which equals size()-1, so the size test is
			// needed to record the first page; an ID that is already last needs no change.
			if( _lru_list.size() == 0 || index != _lru_list.size() - 1 ){
				// Example with [A, B, C]: activating D drops the oldest and gives [B, C, D], while
				// activating B instead moves it to the end and gives [C, D, B].
				if( index >= 0 ){
					_lru_list.remove(index);
					_lru_list.add(id);
				}
				else{
					if( _lru_list.size() >= _maxSize ){
						_lru_list.remove(0);
					}
					_lru_list.add(id);
				}
			}
		}
	}
	
	/**
	 * ページ 再アクティベート通知のキャンセル<br>
	 * @param page ページコントローラ
	 */
	public void onPageRestoreCancelled(DfPageController page) {
		int modelID = page.getModelID();
		// Integer.valueOf makes this remove the ID by value and not by position, as remove(int)
		// would.
		_lru_list.remove(Integer.valueOf(modelID));
	}
	
	/**
	 * パージ出来るか<br>
	 * @param page ページコントローラ
	 * @return true パージできる<br>
	 * @return false パージをスキップする<br>
	 */
	public boolean isPurgeTarget(DfPageController page) {
		boolean isTarget = false;
		if( page != null ){
			int currentpageindex = _owner.getCurrentPageIndex();
			int pageindex = _owner.getPageIndex(page);
			if( currentpageindex != pageindex ){
				int id = page.getModel().getModelID();
				int index = _lru_list.indexOf(id);
				if( index < 0 ){
					isTarget = true;
				}
			}
		}
		return( isTarget );
	}
	
	/**
	 * メモリ不足の通知を受け取る<br>
	 */
	public void onMemoryWarning() {
		// Afterwards every page except the current one is a purge target until pages are activated
		// again.
		_lru_list.clear();
	}
}
