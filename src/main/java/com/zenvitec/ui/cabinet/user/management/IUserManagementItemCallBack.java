/*
 * Lets rows of the user-management list report single-item adds, add-all, remove-all and group
 * opening to whichever dialog owns them.
 */
package com.zenvitec.ui.cabinet.user.management;

// ユーザー管理リストのアイテム操作のコールバック
public interface IUserManagementItemCallBack {
	
	void OnManagementItemAddItem(String name_mail);
	void OnManagementItemRemoveAll();
	void OnManagementItemAddAll();
	void OnManagementItemOpenGroup(int groupIndex);
	
	
	void OnManagementItemAddItemNotFiltering(String name_mail);					// 無条件でＩＤを追加する
	void OnManagementItemRemoveItemNotFiltering(String name_mail);				// 無条件でＩＤを削除する
}
