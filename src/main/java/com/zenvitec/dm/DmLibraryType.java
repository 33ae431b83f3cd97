package com.zenvitec.dm;

/**
 * ライブラリ種別
 *
 */
public enum DmLibraryType {
	/** ライブラリ種別:アイテム	*/
	LibraryTypeItem,
	/** ライブラリ種別:シートテンプレート	*/
	LibraryTypeSheetTemplate,
	/** ライブラリ種別:ノートスタイル	*/
	LibraryTypeNoteStyle,
	/** ライブラリ種別:ペンテンプレート	*/
	LibraryTypePen,
	/** ライブラリ種別:インクテンプレート	*/
	LibraryTypeInk,

	/** ライブラリ種別:BGイメージ  */
	LibraryTypeBgImage

}
