/*
 * Tracks one numbered list's nesting level, starting at 0, and its number, starting at 1 and
 * raised by one with each incrementOrder call.
 */
package com.zenvitec.un.text.model;

/**
 * 番号付きリストのレベルとリスト番号を保持するクラスです。
 */
public class NumberedListData {
	public NumberedListData() {
		this.levelForThisList = 0;
		this._order = 1;			
	}
	
	/**
	 * リスト番号を返します。
	 *
	 * @return リスト番号の値
	 */
	public int getOrder() {
		return this._order;
	}

	/**
	 * 番号つきリストの順序をインクリメントします。
	 */
	public void incrementOrder() {
		this._order++;
	}
	
	/** 番号つきリストの順序（1 から始まる） */
	private int _order;
	
	/** リストレベル */
	public int levelForThisList;
}
