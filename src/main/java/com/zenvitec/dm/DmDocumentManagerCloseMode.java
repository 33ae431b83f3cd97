package com.zenvitec.dm;

/**
 * {@link DmDocumentManager#close}に渡す値を示します。
 *
 */
public enum DmDocumentManagerCloseMode {
	/**
	 * ドキュメントの変更を保存して終了する指定です。
	 */
	Save,
	/**
	 * ドキュメントへの変更を破棄して終了する指定です。
	 */
	Discard
}
