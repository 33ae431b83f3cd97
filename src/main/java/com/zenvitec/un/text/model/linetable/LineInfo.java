/*
 * Describes one laid-out line: its rectangle, baseline, starting text position and an owned
 * ColumnTable of columns. A position is turned into a column index by measuring its offset from
 * the line's start through ITextInput. The column rectangle is then shifted down by the line's y
 * origin, so column y values are treated as relative to the line while x values are used as they
 * are.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

/**
 * LineTable行情報クラス.
 * <p>
 * LineTable上の行情報
 * </p>
 */
public class LineInfo {
	public PointF origin;
	public SizeF size;
	public float baseline;
	public boolean endIsNewLineChar;
	/**
	 * Text position of the line's first character; getRectOfTextPosition measures offsets from it,
	 * so it must be set before that method is called.
	 */
	public TextPosition position;
	private ColumnTable columnTable;	// ColumnTableを所有
	public boolean endOfParagraph;		// パラグラフの最後の行かどうか
	public boolean paragraphTop;		// パラグラフの先頭の行かどうか

	public StringWithStrokes stringWsReferingParagraphStyle;		// このLineで参照しているParagraphStyle
	public int swsaIndexReferingParagraphStyle;			// このLineで参照しているParagraphStyle MutableArray index

	/**
	 * コンストラ.
	 *
	 */
	public LineInfo() {
		super();
		origin = new PointF(0.0f,0.0f);
		size = new SizeF(0.0f,0.0f);
		baseline = 0.0f;
		endIsNewLineChar = false;
		position = null;
		columnTable = new ColumnTable();
		
		stringWsReferingParagraphStyle = null;
		// -1 marks that no paragraph style array index has been recorded yet.
		swsaIndexReferingParagraphStyle = -1;
		
		paragraphTop = false;
	}

	/**
	 * ColumnTableを返す.
	 *
	 * @return ColumnTable
	 */
	public ColumnTable getColumnTable() {
		return columnTable;
	}

	/**
	 * ParagraphStyleを返す.
	 *
	 * @return ParagraphStyle
	 */
	public ParagraphStyle getParagraphStyle() {
		return stringWsReferingParagraphStyle != null ? stringWsReferingParagraphStyle.getParagraphStyle() : null;
	}

	/**
	 * 指定TextPositionのRectfを返す.
	 *
	 * @param atPosition 指定TxtPosition
	 * @param textInput TextInputオブジェクト
	 * @return 指定TxtPositionのRectf
	 */
	public RectF getRectOfTextPosition(TextPosition atPosition, ITextInput textInput) {
		RectF rc =  columnTable.getRectOfColumnAt(textInput.offsetFromPosition(position, atPosition));
		rc.offset(0.0f, origin.y);
		// A column with almost no height, such as the empty rectangle returned when the line has
		// no columns, takes the full line height so a caret stays visible.
		if (rc.height() < 1.0f) {
			RectUtils.setHeight(rc, size.height);
		}
		return rc;
	}

	/**
	 * 指定カラムインデックスのRectfを返す.
	 *
	 * @param atIndex カラムインデックス
	 * @return 指定カラムのRectf
	 */
	public RectF getRectOfColumnAt(int atIndex) {
		RectF rc = columnTable.getRectOfColumnAt(atIndex);
		rc.offset(0.0f, origin.y);
		return rc;
	}

	/**
	 * 指定Xposが属するカラムインデックスを返す.
	 *
	 * @param atXpos Xpos
	 * @return 指定Xposが属するカラムインデックス
	 */
	public int getColumnOfXpos(float atXpos) {
		return columnTable.getColumnOfXpos(atXpos);
	}

	/**
	 * Column数を取得.
	 *
	 * @return Column数を返す
	 */
	public int getColumnCount() {
		return columnTable.getColumnCount();
	}

	/**
	 * 行Rectを取得.
	 *
	 * @return 行Rect
	 */
	public RectF getLineRect() {
		return RectUtils.Rect(origin, size);
	}
}
