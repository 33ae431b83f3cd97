/*
 * Identifies a place in the document by an index into the StringWithStrokes array and a character
 * offset inside that entry, plus a flag for a place shown at a line's end. Positions order first
 * by swsaOffset and then by textOffset. lineEndPosition plays no part in compareTo or equals, so
 * two positions that differ only in that flag are equal. The fields are public and mutable, and
 * TextRange uses the copy constructor to get independent instances.
 */
package com.zenvitec.un.text.model;

/**
 * 文字列内の位置を示すインスタンスです。
 */
public class TextPosition implements Comparable<TextPosition>{
	
	public TextPosition() {
		this.swsaOffset	  = 0;
		this.textOffset	  = 0;
		this.lineEndPosition = false;
	}
	
	public TextPosition(int swsaOffset, int textOffset) {
		this.swsaOffset = swsaOffset;
		this.textOffset = textOffset;
		this.lineEndPosition = false;
	}
	
	/**
	 * コピーコンストラクタです。
	 * @param src コピー元
	 */
	public TextPosition(TextPosition src) {
		this.swsaOffset	  	 = src.swsaOffset;
		this.textOffset		 = src.textOffset;
		this.lineEndPosition = src.lineEndPosition;
	}
	
	/**
	 * 先頭の TextPosition かどうかを返します。
	 * 
	 * @return 先頭の位置を示す TextPosition ならば true
	 */
	public boolean isFirstPosition() {
		return this.swsaOffset == 0 && this.textOffset == 0;
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		// instanceof already rejects null, so a null or non-position argument returns false.
		if (obj instanceof TextPosition) {
			try {
				if (this.compareTo((TextPosition)obj) == 0) {
					ret = true;
				}
			}
			catch (NullPointerException e) {
			}
		}
		
		return ret;
	}

	@Override
	public int compareTo(TextPosition another) {
		int ret = 0;

		// swsaOffset decides first and textOffset only breaks a tie, so (1, 9) sorts before (2,
		// 0). A null argument throws NullPointerException.
		if (this == another) {
			ret = 0;
		}
		else if (another == null) {
			throw new NullPointerException();
		}
		else if (this.swsaOffset < another.swsaOffset) {
			ret = -1;
		}
		else if (this.swsaOffset == another.swsaOffset) {
			if (this.textOffset < another.textOffset) {
				ret = -1;
			}
			else if (this.textOffset == another.textOffset) {
				ret = 0;
			}
			else if (this.textOffset > another.textOffset) {
				ret = 1;
			}
		}
		else if (this.swsaOffset > another.swsaOffset) {
			ret = 1;
		}
		
		return ret;
	}

	/** StringWithStrokes リスト配列中のオフセット */
	public int swsaOffset;
	/** 各 StringWithStrokes のリストの中でのテキストのオフセット */
	public int textOffset;
	/** 行末の位置を示すかどうか */
	public boolean lineEndPosition;

}
