/*
 * Declares the text-input operations a text model offers: document start and end positions,
 * building ranges, moving a position by an offset, measuring offsets between positions, the
 * current selection and the text in a range.
 */
package com.zenvitec.un.text.model;

/**
 * テキスト入力機能のインタフェースです。
 */
public interface ITextInput {
	
	public TextPosition beginningOfDocument();
	
	public TextPosition endOfDocument();
	
	public TextRange textRangeFromPosition(TextPosition position,
										   TextPosition end);

	public TextPosition positionFromPosition(TextPosition position,
											 int offset);

	public TextRange getSelectedTextRange();

	public int offsetFromPosition(TextPosition from, 
									  TextPosition toPosition);

	public CharSequence textInRange(TextRange range);
}
