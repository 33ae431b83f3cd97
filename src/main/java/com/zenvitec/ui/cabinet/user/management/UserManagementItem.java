/*
 * Holds one row of the user-management list: an address, a group or a section title. Each init
 * method sets the type and resets the fields that don't apply to it. Equality compares the type
 * and the exact name, while the dialog removes duplicates by name ignoring case.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class UserManagementItem {
	
	public enum Type {
		ADDRESS,		// メールアドレス
		GROUP,			// グループ
		TITLE,			// タイトル
		UNKNOWN
	}
	Type _type = Type.UNKNOWN;		// 種類
	/**
	 * No init method resets this; the dialog and adapter set it directly.
	 */
	boolean _isChecked;
	
	String _name = "";				// 名前
	boolean _isAlreadyAdded = false;// 既に追加されたかを確認

	public enum TitleType {
		MANAGER,					// 共有整理
		GROUP,						// グループ使用
		UNKNOWN
	}
	TitleType _titleType = TitleType.UNKNOWN;	// 何のタイトルか?
	
	/**
	 * Position in the dialog's _groupHistory; meaningful only for GROUP items.
	 */
	int _groupIndex = 0;			// グループ用のインデックス

	public void initAsAddress( String name, boolean isAlreadyAdded ) {
		_type = Type.ADDRESS;
		_name = name;
		_isAlreadyAdded = isAlreadyAdded;
		_titleType = TitleType.UNKNOWN;
		_groupIndex = 0;
	}
	public void initAsGroup( String name, int groupIndex ) {
		_type = Type.GROUP;
		_name = name;
		_isAlreadyAdded = false;
		_titleType = TitleType.UNKNOWN;
		_groupIndex = groupIndex;
	}
	public void initAsTitle( String name, TitleType titleType ) {
		_type = Type.TITLE;
		_name = name;
		_isAlreadyAdded = false;
		_titleType = titleType;
		_groupIndex = 0;
	}

	public boolean equals(Object obj){
		if(obj instanceof UserManagementItem){
			UserManagementItem item = (UserManagementItem)obj;
			return this._type == item._type && this._name.equals(item._name);
		}else{
			return false;
		}
	}
	/**
	 * True only for a checked address that is not already added; an already-added address never
	 * counts.
	 */
	public boolean isCheckedAddress() {
		return _type == Type.ADDRESS && !_isAlreadyAdded && _isChecked;
	}
}
