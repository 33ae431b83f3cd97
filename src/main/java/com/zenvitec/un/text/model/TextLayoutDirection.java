package com.zenvitec.un.text.model;

/**
 * テキスト編集挿入項目移動方向を示す値を保持する値です。
 *
 */
public enum TextLayoutDirection {

	/** 右方向 */
	Right,
	/** 左方向 */
	Left,
	/** 上方向 */
	Up,
	/** 下方向 */
	Down;
}
