/*
 * Represents a span between two TextPositions, with an empty flag and a select-all flag. Only the
 * two-position constructor computes empty; the other constructors set it. setStart and setEnd do
 * not recompute it but do clear selectedAll, so a caller that moves an end must call setEmpty
 * itself. Start may come after end. getNormalizedTextRange returns a new, ordered range that
 * shares the same position objects.
 */
package com.zenvitec.un.text.model;

/**
 * 文字列内の範囲を示すインスタンスです。
 */
public class TextRange {
	
	public TextRange() {
		this.start = null;
		this.end = null;
		this.empty = true;
		this.selectedAll = false;
	}
	
	public TextRange(TextPosition fromPosition) {
		this.start = fromPosition;
		this.end = fromPosition;
		this.empty = true;
		this.selectedAll = false;
	}
	
	/**
	 * Copies the positions. When an empty source's start and end are one object, the copy also
	 * keeps them as one object, so a later edit through either end moves both.
	 */
	public TextRange(TextRange src) {
		this.selectedAll = src.selectedAll;
		this.empty		 = src.isEmpty();
		
		if (src.isEmpty()) {
			this.start = new TextPosition(src.start);
			
			//	開始／終了が同一インスタンスを参照している場合、コピー後も同一インスタンスを参照するようにする
			if (src.start == src.end) {
				this.end = this.start;
			}
			else {
				this.end = new TextPosition(src.end);
			}
		}
		else {
			this.start  = new TextPosition(src.start);
			this.end	= new TextPosition(src.end);
		}
	}

	public TextRange(TextPosition start,
					 TextPosition end) {
		this.start = start;
		this.end = end;
		// Both positions must be non-null here: compareTo on a null start, or with a null end,
		// throws.
		if (this.start.compareTo(this.end) == 0) {
			this.empty = true;
		}
		else {
			this.empty = false;
		}
		this.selectedAll = false;
	}

	public TextPosition getStart() {
		return start;
	}

	public void setStart(TextPosition inStart) {
		this.start = inStart;
		this.selectedAll = false;
	}

	public TextPosition getEnd() {
		return end;
	}

	public void setEnd(TextPosition inEnd) {
		this.end = inEnd;
		this.selectedAll = false;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean inEmpty) {
		this.empty = inEmpty;
	}

	public boolean isSelectedAll() {
		return selectedAll;
	}

	public void setSelectedAll(boolean selectedAll) {
		this.selectedAll = selectedAll;
	}
	
	/**
	 * 正規化されたテキスト範囲を返します。
	 * 
	 * @return 正規化されたテキスト範囲
	 */
	public TextRange getNormalizedTextRange(){

		TextPosition newStart = null;
		TextPosition newEnd = null;
		
		// Swaps only when start compares greater. The result's flags come from the two-position
		// constructor, so empty is recomputed and selectedAll is dropped.
		if (1 == this.start.compareTo(this.end)) {
			// swap
			newStart = this.end;
			newEnd = this.start;
		} else {
			newStart = this.start;
			newEnd = this.end;
		}
				
		return new TextRange(newStart,newEnd);
	}
	
	/**
	 * 指定された位置がテキスト範囲に含まれるかを返します。
	 * 
	 * @param position　判定対象の位置
	 * @return 指定された位置が文字列範囲に含まれる場合は true
	 */
	public boolean contains(TextPosition position) {
		
		boolean ret = false;
		
		// Both bounds are inclusive. In a reversed range any position at or after start is also
		// after end, so nothing is contained.
		int cmpStart = this.start.compareTo(position);
		int cmpEnd	 = position.compareTo(this.end);
 
		if ((-1 == cmpStart || 0 == cmpStart) &&
			(-1 == cmpEnd   || 0 == cmpEnd	  )) {
			ret = true;
		}
				
		return ret;
	}

	/** 開始位置 */
	private TextPosition start;
	/** 終了位置 */
	private TextPosition end;
	/** エンプティ状態 */
	private boolean empty;
	/** 全選択状態 */
	private boolean selectedAll;
}
