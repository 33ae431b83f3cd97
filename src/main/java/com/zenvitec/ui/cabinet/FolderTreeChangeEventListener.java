package com.zenvitec.ui.cabinet;

/**
 * フォルダーの変更をまとめてするための、コールバッククラスです
 */
public interface FolderTreeChangeEventListener{
	/**
	 * フォルダーの変更イベント
	 */
	public void onFolderChanged();
	/**
	 * フォルダーを開いた時のイベント
	 */
	abstract public void onFolderOpened(CabinetTreeItem folderInfo);
}
