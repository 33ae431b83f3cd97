/*
 * Holds the laid-out lines of an inline text in order and maps between text positions, line
 * indexes and coordinates. Every public method, directly or through another one, first asks the
 * delegate to rebuild the table when needsReconstruct is set, so lines are recomputed lazily on
 * the next read. Lookups assume lines are stored top to bottom with increasing start positions,
 * and they pick the line before the first one that starts after the target.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * LineTableクラス.
 * <p>
 * インラインテキストの行情報の管理を行う
 * </p>
 */
public class LineTable
{
	private final static int INITARRAY_NUM = 10;	// 配列の初期数
	private List<LineInfo> lineInfoArray;			// LineInfoの配列

	/**
	 * Only read here; while it stays set, each access triggers another rebuild.
	 */
	public boolean needsReconstruct;
	/**
	 * Blocks the rebuild so that table calls made during one do not start another.
	 */
	public boolean isRemaking;
	public ILineTableDelegate delegate;
	public LineTable() {
		super();
		lineInfoArray = new ArrayList<LineInfo>(INITARRAY_NUM);
		needsReconstruct = false;
		isRemaking = false;
		delegate = null;
	}

	// 行数の取得
	public int getLineCount() {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		return lineInfoArray.size();
	}

	// 行情報をセット、lineInfoArrayに入れる
	public LineInfo addLineInfoToLast() {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		LineInfo newLineInfo = new LineInfo();
		lineInfoArray.add(newLineInfo);
		return newLineInfo;
	}

	// 指定インデックスの行情報を返す
	public LineInfo getLineInfoAtIndex(int atIndex) {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		return lineInfoArray.get(atIndex);
	}

	public LineInfo getLineInfoGetterAtIndex(int atIndex) {
		return getLineInfoAtIndex(atIndex);
	}


	// 指定textPositionの行情報を返す
	public LineInfo getLineInfoAtPosition(TextPosition atPosition) {
		int lineIndex = getLineIndex(atPosition);
		return getLineInfoAtIndex(lineIndex);
	}

	// 一番後ろの行情報を返す
	public LineInfo getLastLineInfo() {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		return ListUtils.getLast(lineInfoArray);
	}

	// 指定範囲の行情報を消す
	public void removeLineInRange(Range range) {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		ListUtils.removeRange(lineInfoArray, range);
	}

	// 指定textPositionのRectFを返す
	public RectF getRectOfTextPosition(TextPosition atPosition, ITextInput textInput) {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		boolean found = false;
		RectF rect = null;
		int lx;
		for (lx = 1; lx < lineInfoArray.size(); lx++) {
			LineInfo lineInfo = lineInfoArray.get(lx);
			int compResult = atPosition.compareTo(lineInfo.position);
			// The position lies before this line's start, so it falls inside the previous line.
			if (-1 == compResult) {	// 前の行にある
				LineInfo prevLineInfo = lineInfoArray.get(lx - 1);
				rect = prevLineInfo.getRectOfTextPosition(atPosition, textInput);
				found = true;
				break;
			} else if (0 == compResult && atPosition.lineEndPosition) {	// 前行の末端
				LineInfo prevLineInfo = lineInfoArray.get(lx - 1);
				rect = prevLineInfo.getRectOfColumnAt(prevLineInfo.getColumnCount() - 1);
				rect.left += rect.width();
				found = true;
				break;
			}
		}
		if (!found) {
			if (lineInfoArray.size() > 0) {
				LineInfo lineInfo = ListUtils.getLast(lineInfoArray);
				// The position is in or after the last line, whose end is its start plus its
				// column count.
				TextPosition endPosition = textInput.positionFromPosition(lineInfo.position, lineInfo.getColumnCount());
				if (1 == endPosition.compareTo(atPosition)) {
					rect = lineInfo.getRectOfTextPosition(atPosition, textInput);
				} else if (1 != endPosition.compareTo(atPosition)) {	// 末端以降
					// At or past the end, use the zero-width rectangle after the last column and
					// fill any zero left, top or height from the line.
					rect = lineInfo.getRectOfColumnAt(lineInfo.getColumnCount());
					if (0.0f == rect.left) {
						rect.offset(lineInfo.origin.x, 0.0f);
					}
					if (0.0f == rect.top) {
						rect.offset(0.0f, lineInfo.origin.y);
					}
					if (0.0f == rect.height()) {
						RectUtils.setHeight(rect, lineInfo.size.height);
					}
				} else {
					rect = lineInfo.getRectOfTextPosition(atPosition, textInput);
				}
			} else {
				rect = new RectF();
			}
		}
		return rect;
	}

	// 指定textPositionの行インデックスを返す
	public int getLineIndex(TextPosition atPosition) {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		boolean found = false;
		int lx;
		// With lines starting at offsets 0, 10 and 20, offset 15 gives 1, and offset 10 gives 0
		// only when lineEndPosition is set and 1 otherwise; an empty table gives 0.
		for (lx = 1; lx < lineInfoArray.size(); lx++) {
			LineInfo lineInfo = lineInfoArray.get(lx);
			int compResult = atPosition.compareTo(lineInfo.position);
			if (-1 == compResult) {	// 前の行にある
				lx--; 
				found = true;
				break;
			} else if (0 == compResult && atPosition.lineEndPosition) {	// 行先頭文字位置と同値の場合 前行にするためにlx--;
				lx--;
				found = true;
				break;
			}
		}
		if (!found) {
			if (lineInfoArray.size() > 0) {
				lx = lineInfoArray.size() - 1;
			} else {
				lx = 0;
			}
		}

		return lx;
	}

	//　Y座標を与えたらLineのIndexがわかるように
	public int getLineIndexForVertical(float y) {
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		int i;
		// With line origins at y 0, 20 and 40, y 25 gives 1 and y 50 gives the last index; an
		// empty table gives -1.
		for (i = 1; i < lineInfoArray.size(); i++) {
			LineInfo lineInfo = lineInfoArray.get(i);
			if (lineInfo.origin.y > y) {
				i--;
				break;
			}
		}
		if (i >= lineInfoArray.size()) {
			i = lineInfoArray.size() - 1;
		}
		return i;
	}

	public TextPosition getPositionForHorizontal(int lineIndex, float xx, ITextInput textInput) {
		LineInfo lineInfo = getLineInfoAtIndex(lineIndex);
		// Using the line's own y origin resolves back to this line as long as the next line starts
		// lower.
		return getTextPositionOfPosition(new PointF(xx, lineInfo.origin.y), textInput);
	}

	// 指定座標のtextpositionを返す
	public TextPosition getTextPositionOfPosition(PointF atPosition, ITextInput textInput) {
		TextPosition newPos = null;
		if (   !isRemaking
			&& needsReconstruct
			&& delegate != null
			) {
			delegate.reconstructLineTable();
		}
		int lx;
		for (lx = 1; lx < lineInfoArray.size(); lx++) {
			LineInfo currentLineInfo = lineInfoArray.get(lx);
			if (currentLineInfo.origin.y > atPosition.y) {
				LineInfo lineInfo = lineInfoArray.get(lx - 1);
				// A result of count + 1 means x passed the last column's midpoint.
				int columnIx = lineInfo.getColumnOfXpos(atPosition.x);		// Xposが属するカラム
					if (lineInfo.getColumnCount() <  columnIx) {
						// Keep the position before a trailing newline; otherwise mark the position
						// after the last column as a line end so it stays on this line.
						if (lineInfo.endIsNewLineChar) {
							newPos = textInput.positionFromPosition(lineInfo.position, lineInfo.getColumnCount() - 1);		// 改行文字の前
						} else {
							newPos = textInput.positionFromPosition(lineInfo.position, lineInfo.getColumnCount());		
							newPos.lineEndPosition = true;		// Line末端
						}
					} else if (lineInfo.getColumnCount() == columnIx) {
						newPos = textInput.positionFromPosition(lineInfo.position, lineInfo.getColumnCount() - 1);		// 最後の文字
					} else {
						newPos = textInput.positionFromPosition(lineInfo.position, columnIx);		// Line内
					}
				break;
			}
		}
		if (newPos == null) {
			// Reached when no line after the first starts below y: a y within the last line's
			// height maps to a column in it, and anything lower maps to the end of the document.
			LineInfo lineInfo = getLastLineInfo();
			if (   lineInfo != null
				&& lineInfo.origin.y + lineInfo.size.height >= atPosition.y
				) {
				newPos = textInput.positionFromPosition(lineInfo.position, lineInfo.getColumnOfXpos(atPosition.x));
			} else {
				newPos = textInput.endOfDocument();
			}
		}
		return newPos;
	}
}
