package com.zenvitec.un.text.model.linetable;

/**
 * LineTable用デリゲートインターフェース.
 * <p>
 * LineTableのデリゲートとして使用する.
 * </p>
 */
public interface ILineTableDelegate {
	/**
	 * LineTableの再構築メソッド.
	 *
	 */
	void reconstructLineTable();
}
