/*
 * Keeps one line's columns in order and answers geometry queries on them. Columns are appended
 * blank and filled in by the caller. getRectOfColumnAt turns an index into a rectangle, and
 * getColumnOfXpos maps an x coordinate back to an index using column midpoints.
 */
package com.zenvitec.un.text.model.linetable;

import android.graphics.RectF;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.RectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Columnテーブルクラス.
 * <p>
 * インラインテキストのColumn情報の管理を行う
 * </p>
 */
public class ColumnTable {
	private final static int INITARRAY_NUM = 80;	// 配列の初期数
	private List<ColumnInfo> columnInfoArray;			// Columnの管理用(Line内で) Array<ColumnInfo>

	/**
	 * コンストラ.
	 *
	 */
	public ColumnTable() {
		super();
		columnInfoArray = new ArrayList<ColumnInfo>(INITARRAY_NUM);
	}

	/**
	 * Column数を取得.
	 *
	 * @return Column数を返す
	 */
	public int getColumnCount() {
		return columnInfoArray.size();
	}

	/**
	 * ColumnInfoを末尾に挿入して返す.
	 * <p>
	 * 挿入されたColumnInfoは情報未設定となっているので設定要。
	 * </p>
	 * @return ColumnInfo
	 */
	public ColumnInfo addColumnInfoToLast() {
		ColumnInfo newColumnInfo = new ColumnInfo();
		columnInfoArray.add(newColumnInfo);
		return newColumnInfo;
	}

	/**
	 * ColumnInfoを末尾から削除して返す.
	 *
	 * @return 削除したColumnInfo
	 */
	public ColumnInfo removeLastColumnInfo() {
		// On an empty table the index is -1 and ArrayList.remove throws IndexOutOfBoundsException.
		return columnInfoArray.remove(columnInfoArray.size() - 1);
	}

	/**
	 * 指定インデックスのColumnInfoを返す.
	 *
	 * @param atIndex 指定インデックス
	 * @return ColumnInfo
	 */
	public ColumnInfo getColumnInfo(int atIndex) {
		return columnInfoArray.get(atIndex);
	}

	/**
	 * 指定されたインデックスカラムのRectf情報を返す.
	 *
	 * @param atIndex 指定カラムインデックス
	 * @return 指定カラムのRectf
	 */
	public RectF getRectOfColumnAt(int atIndex) {
		RectF rc;
		
		if (atIndex < columnInfoArray.size()) {
			ColumnInfo columnInfo = columnInfoArray.get(atIndex);
			rc = RectUtils.Rect(columnInfo.origin, columnInfo.size);
		} else if (columnInfoArray.size() > 0) {
			ColumnInfo last = ListUtils.getLast(columnInfoArray);
			rc = RectUtils.RectBySize(last.origin.x + last.size.width, last.origin.y, 0.0, last.size.height);
		} else {
			rc = new RectF();
		}
		
		return rc;
	}

	/**
	 * 指定Xposが属するカラムインデックスを返す.
	 *
	 * @param atXpos Xpos
	 * @return 指定Xposが属するカラムインデックス
	 */
	public int getColumnOfXpos(float atXpos) {
		int cx;
		ColumnInfo columnInfo = ListUtils.getFirst(columnInfoArray);
		
		for (cx = 1; cx < columnInfoArray.size(); cx++) {
			columnInfo = columnInfoArray.get(cx);
			
			ColumnInfo prevColumnInfo = columnInfoArray.get(cx - 1);
			// A point belongs to the column whose left neighbour's midpoint it has passed: with
			// columns at x 0, 10 and 20, each 10 wide, x 12 stops at cx 2 and returns 1, and x 3
			// returns 0.
			if (prevColumnInfo.origin.x + prevColumnInfo.size.width / 2.0f > atXpos) {		// 文字の中心くらいの位置で
				break;
			}
		}
		if (cx == columnInfoArray.size()) {
			if (   columnInfo != null
				&& columnInfo.origin.x + columnInfo.size.width / 2.0f < atXpos
				) {
				// Past the last column's midpoint the result becomes count + 1, for example 4 for
				// x 27 with the columns above; an empty table returns 0.
				cx = columnInfoArray.size() + 1 + 1;
			}
		}
		return cx - 1;
	}
}
