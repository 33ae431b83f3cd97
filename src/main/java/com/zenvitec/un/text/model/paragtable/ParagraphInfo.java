/*
 * ParagraphInfo records one paragraph as a span of lines, from startLine to endLine. Each end is a
 * LineLocation that gives a table index into a list of LineTables and a line number inside that
 * table. The paragraph style is not stored here but read through the referenced StringWithStrokes.
 * getParagraphRange turns the line span into a TextRange. It runs from the start line's position
 * to where the line after the end line begins, and can step back one character to leave out a
 * trailing newline. Both locations are -1 until a creator fills them.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.List;

/**
 * 行テーブルの集合としての ParagraphInfo
 * 段落スタイル情報を持つので、ひとつの段落は一つ以上の LineInfo の組み合わせで構成される。
 */
public class ParagraphInfo
{
	/** 開始段落位置 */
	public LineLocation startLine;
	/** 終了段落位置 */
	public LineLocation endLine;
	/** 段落スタイルに関するキーにするべき位置情報を持った StringWithStrokes
	 */
	public StringWithStrokes stringWsReferingParagraphStyle;
	/** 段落定義を参照するオブジェクト
	 * 実体は、stringWsReferingParagraphStyle が持っているので、そこから適宜呼び出すのが吉。
	 */
	public ParagraphStyle getParagraphStyle(){
		// Returns null when no StringWithStrokes is referenced, so callers must handle a paragraph
		// without a style.
		return stringWsReferingParagraphStyle!=null ? stringWsReferingParagraphStyle.getParagraphStyle() : null;
	}

	/**
	 * 文字列上の段落部分の位置範囲を取得する
	 * @param lineTableArray LineTable を参照するアプリ側のデータ
	 * @param includingNewLineCode 最後の改行コードを含む場合
	 * @param stringWsArray TextPosition を計算するための文字列データ
	 */
	public TextRange getParagraphRange( List<LineTable> lineTableArray, boolean includingNewLineCode,
			StringWithStrokesArray stringWsArray )
	{
		// The range always starts at the stored position of the start line. Both table lookups
		// assume startLine and endLine have been set and are no longer -1.
		LineTable startLineTable = lineTableArray.get(startLine.lineTableIndex);
		LineInfo startLineInfo = startLineTable.getLineInfoAtIndex(startLine.lineNo);
		LineInfo endLineInfo = null;

		LineTable endLineTable = lineTableArray.get(endLine.lineTableIndex);
		LineInfo nextToEndLineInfo;
		TextPosition endPos;
		// When the end line is not the last line of its table, the end is exclusive: it is the
		// start of the following line, which sits just past the end line's newline.
		if (endLine.lineNo+1 < endLineTable.getLineCount())
		{
			nextToEndLineInfo = endLineTable.getLineInfoAtIndex(endLine.lineNo+1);
			endPos = new TextPosition(nextToEndLineInfo.position);
			if (includingNewLineCode==false)
			{
				// 改行コードが含まれる場合は、改行コードとなっている行の EndOfLine の位置で切る。
				endLineInfo = endLineTable.getLineInfoAtIndex(endLine.lineNo);
			}
		}
		else
		{
			if (includingNewLineCode==false)
			{
				// 改行コードが含まれる場合は、改行コードとなっている行の EndOfLine の位置で切る。
				endLineInfo = endLineTable.getLineInfoAtIndex(endLine.lineNo);
			}
			// When a table follows endLine's table, the range ends where its first line begins.
			if (endLine.lineTableIndex+1 < lineTableArray.size())
			{
				LineTable nextLineTable = lineTableArray.get(endLine.lineTableIndex+1);
				nextToEndLineInfo = nextLineTable.getLineInfoAtIndex(0);
				endPos = new TextPosition(nextToEndLineInfo.position);
			}
			else
			{
				LineTable lastLineTable = lineTableArray.get(endLine.lineTableIndex);
				nextToEndLineInfo = lastLineTable.getLastLineInfo();
				// After the last line of the last table there is no following line, so the end
				// becomes offset 0 of the string after the one holding that last line (swsaOffset
				// + 1).
				endPos = new TextPosition(nextToEndLineInfo.position.swsaOffset + 1, 0);
			}
		}
		// endLineInfo is assigned on every path where includingNewLineCode is false, so it is
		// non-null here. Stepping back one character drops the newline. For example, (5, 3)
		// becomes (5, 2), while (5, 0) moves to the last character of the previous string, (4,
		// length - 1).
		if (includingNewLineCode==false && endLineInfo.endIsNewLineChar)
		{
			if (endPos.textOffset != 0)
			{
				--endPos.textOffset;
			}
			else
			{
				--endPos.swsaOffset;
				ImmutableStringWithStrokes tempSws = stringWsArray.textsAtIndex(endPos.swsaOffset);
				endPos.textOffset = tempSws.getLength()-1;
			}
		}

		return new TextRange( startLineInfo.position, endPos );
	}

	/*
	 * constructor
	 */
	public ParagraphInfo()
	{
		// -1 marks an unset location; the creator overwrites both fields when it builds the table.
		this.startLine = new LineLocation(-1, -1);
		this.endLine = new LineLocation(-1, -1);
	}

	/**
	 * 行位置
	 */
	public static class LineLocation implements Comparable<LineLocation>
	{
		/** 行テーブルのインデックス */
		public int lineTableIndex;
		/** 行テーブルの中の行番号 */
		public int lineNo;

		public LineLocation(int ntIndex, int lineNo)
		{
			this.lineTableIndex = ntIndex;
			this.lineNo = lineNo;
		}

		/*
		 * 一時利用のためのインデックス値
		 */
		public static final int LINETABLEINDEX_TEMPORARY = 0;

		/**
		 * Orders locations by lineTableIndex first and lineNo second, returning only -1, 0 or 1.
		 * For example, (1, 0) against (0, 9) gives 1, and (2, 3) against (2, 7) gives -1.
		 */
		public int compareTo(LineLocation other) {
			if( other == null ) {
				throw new NullPointerException();
			}

			// 他のオブジェクトと比較した結果を返却する
			int result = -1;
			if( lineTableIndex < other.lineTableIndex ) {
				// lineTableIndex が自分より小さい -> 自分が小さい
				result = -1;
			}
			else if( lineTableIndex == other.lineTableIndex ) {
				// lineTableIndex が等しい
				if( lineNo < other.lineNo ) {
					// lineNo が自分より小さい -> 自分が小さい
					result = -1;
				}
				else if( lineNo == other.lineNo ) {
					// lineNo も等しい ->  等しい
					result = 0;
				}
				else if( lineNo > other.lineNo ) {
					// lineNo が自分より大きい -> 自分が大きい
					result = 1;
				}
			}
			else if( lineTableIndex > other.lineTableIndex ) {
				// lineTableIndex が自分より大きい
				result = 1;
			}
			return result;
		}
	}
}
