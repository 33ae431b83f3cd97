/*
 * Adds setters that change the paragraph style's protected fields in place. The constructors pass
 * straight through to the parent's default, copy and map constructors.
 */
package com.zenvitec.un.text.model.paragstyle;

import com.zenvitec.nt.NtAuthorInfo;

import java.util.Map;

/**
 * 段落スタイル可変クラス
 */
public class MutableParagraphStyle extends ParagraphStyle {

	public MutableParagraphStyle() {
		super();
	}
	
	public MutableParagraphStyle(ParagraphStyle src) {
		super(src);
	}
	
	public MutableParagraphStyle(Map<String, Object> jsonData) {
		super(jsonData);
	}
	
	//--------------------
	// セッター
	//--------------------
		
	/**
	 * 設定：左インデント
	 */
	public void setLeftIndent(float inLeftIndent) {

		leftIndent = inLeftIndent;
	}
	
	/**
	 * 設定：2行目以降の左インデント
	 */
	public void setLeftIndentExcept1stLine(float inLeftIndentExcept1stLine) {

		leftIndentExcept1stLine = inLeftIndentExcept1stLine;
	}
	
	/**
	 * 設定：右インデント
	 */
	public void setRightIndent(float inRightIndent) {

		rightIndent = inRightIndent;
	}

	/**
	 * 設定：位置寄せ
	 */
	public void setAlign(ParagraphStyle.Align inAlign) {

		align = inAlign;
	}
	
	/**
	 * 設定：リスト種別
	 */
	public void setListKind(ListKind value) {
		_listKind = value;
	}
	
	/**
	 * 設定：番号付きリストの種別
	 */
	public void setNumberedListKind(NumberedListKind value) {
		_numberedListKind = value;
	}
	
	/**
	 * 設定：箇条書きリストの行頭文字
	 */
	public void setBulletedChar(String value) {
		// Setting a bullet character also switches the list kind to bulleted, so no separate
		// setListKind call is needed. The numbering kind is left as it was.
		_listKind = ListKind.BulletedList;
		_bulletedChar = value;
	}
	
	/**
	 * 設定：リストレベル
	 */
	public void setListLevel(int value) {
		_listLevel = value;
	}
	
	/**
	 * リストのレベルを下げる（上をN-1とすると、Nにする）
	 */
	public int demoteListLevel() {

		// There is no upper bound. Returns the new level, so level 2 becomes 3.
		return ++_listLevel;
	}
	
	/**
	 * リストのレベルを上げる（下をNとすると、N-1にする）
	 */
	public int promoteListLevel() {

		// The level never drops below 0. At 0 the call changes nothing and returns 0.
		if( _listLevel > 0 ) {
			--_listLevel;
		}

		return _listLevel;
	}

	/**
	 * 書式ID（見出しレベル）の設定
	 */
	public void setTagId(String inTagId) {

		_tagId = inTagId;
	}
	
	/**
	 * 作成者情報の設定
	 */
	public void setAuthorInfo(NtAuthorInfo inAuthorInfo) {

		_authorInfo = inAuthorInfo;
	}
	
}
