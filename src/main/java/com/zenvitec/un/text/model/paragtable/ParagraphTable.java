/*
 * ParagraphTable keeps the ordered list of ParagraphInfo entries for a text, together with the
 * LineTable list their locations point into. New entries are appended through the shared
 * ParagraphInfoFactory, so the installed factory decides their concrete type. To look up a
 * paragraph by text position, getParagraphIndexFromTextPosition first resolves the position to a
 * line location. GetParagraphIndexFromLineLocation then scans the paragraphs in order for one
 * whose start-to-end span holds that location. lineTableArray must be assigned, as the creator
 * does, before any position lookup.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;

import java.util.ArrayList;
import java.util.List;

public class ParagraphTable
{
	/*
	 * member variables
	 */
	private List<ParagraphInfo> _paragpraphInfoArray;
	/**
	 * Only the append in AddParagraphInfoToLast is done under this lock; the other methods touch
	 * the list without it.
	 */
	private Object _lockObj;

	public List<LineTable> lineTableArray;

	/*
	 * constructor
	 */
	public ParagraphTable()
	{
		super();

		// 仮で、要素数１の配列を用意しておく。
		_paragpraphInfoArray = new ArrayList<ParagraphInfo>(1);
		_lockObj = new Object();
	}

	/**
	 * 段落情報の配列の要素を一つFactory経由で追加して、
	 * 追加したインスタンスを返す。
	 */
	public ParagraphInfo AddParagraphInfoToLast()
	{
		// The factory is called outside the lock, and only the add to the list happens inside it.
		ParagraphInfo newParagraphInfo = ParagraphInfoFactory.getFactory().newInstance();

		synchronized( _lockObj )
		{
			if( newParagraphInfo == null ) {
				newParagraphInfo = null;
			}
			else {
				_paragpraphInfoArray.add( newParagraphInfo );
			}
		}

		return newParagraphInfo;
	}

	/*
	 * 段落情報の要素数
	 */
	public int count()
	{
		return _paragpraphInfoArray.size();
	}

	/*
	 * 指定したインデックスの段落情報を返却
	 * index が不正の場合例外が投げられる
	 */
	public ParagraphInfo paragraphInfoAt(int index)
	{
		return _paragpraphInfoArray.get(index);
	}

	/*
	 * 指定したテキスト上の文字位置が属する、段落のIndexを返却
	 * 特定できない場合は、末尾のIndexを返却
	 */
	public int getParagraphIndexFromTextPosition(TextPosition atPos)
	{
		boolean found = false;
		int lt = 0;
		int lx = 0;

		int ltCount = lineTableArray.size();

		if (atPos!=null)
		{
			for (;lt<ltCount; lt++)
			{
				LineTable lineTable = lineTableArray.get(lt);
				lx = 1;
				int lineCount = lineTable.getLineCount();
				if (lineCount==0)
				{
					lx = 0;
					found = true;
					break;
				}
				for (; lx<lineCount; lx++)
				{
					LineInfo lineInfo = lineTable.getLineInfoAtIndex(lx);
					int compResult = atPos.compareTo(lineInfo.position);
					if (-1==compResult)
					{
						--lx;
						found = true;
						break;
					}
					else if (0==compResult)
					{
						if (atPos.lineEndPosition)
						{
							--lx;
							found = true;
							break;
						}
					}
				}
				if (found)
				{
					break;
				}
				else if (lt+1<ltCount && 0<lineTableArray.get(lt+1).getLineCount())
				{
					// A position before the first line of the next table lies on the last line of this table.
					LineInfo nextLineInfo = lineTableArray.get(lt+1).getLineInfoAtIndex(0);
					int nextResult = atPos.compareTo(nextLineInfo.position);
					if (-1==nextResult || (0==nextResult && atPos.lineEndPosition))
					{
						lx = lineCount - 1;
						found = true;
						break;
					}
				}
				else if (1==lineCount && lx==lineCount)
				{
					lx = 0;
					found = true;
					break;
				}
			}
		}

		int ret;
		if (found)
		{
			ret = GetParagraphIndexFromLineLocation(new ParagraphInfo.LineLocation(lt, lx));
		}
		else
		{
			// When no line is matched, the last paragraph is used; with no paragraphs this gives
			// -1.
			ret = _paragpraphInfoArray.size() - 1;
		}

		return ret;
	}

	/*
	 * 指定した行が属する段落のIndexを取得する
	 * 該当する段落が無い場合は要素数を返却する
	 */
	public int GetParagraphIndexFromLineLocation(ParagraphInfo.LineLocation lineLocation)
	{
		// A location matches when it equals a paragraph's start, equals its end, or lies strictly
		// between them. When nothing matches, the loop ends with paragraphIndex equal to count, so
		// callers receive count. An empty table returns -1.
		int ret;
		int paragraphIndex;

		int count = _paragpraphInfoArray.size();

		// 要素が一つ以上ある場合
		if( 0<count )
		{
			for (paragraphIndex = 0; paragraphIndex<count; paragraphIndex++)
			{
				ParagraphInfo paragraphInfo = _paragpraphInfoArray.get(paragraphIndex);

				int resultS = paragraphInfo.startLine.compareTo(lineLocation);
				int resultE = lineLocation.compareTo(paragraphInfo.endLine);

				if ( (0==resultS)
						|| ((-1==resultS && -1==resultE)) // > start && < end の時、段落内
						|| (0==resultE))
				{
					ret = paragraphIndex;
					break;
				}
			}
			ret = paragraphIndex;
		}
		else
		{
			ret = -1;
		}
		return ret;
	}

	/*
	 * 指定したインデックスの段落情報を削除する
	 */
	public boolean removeParagraphInfo(int atIndex)
	{
		boolean processed = false;

		// An out-of-range index leaves the list unchanged and returns false.
		if( atIndex <  _paragpraphInfoArray.size() && 0 <= atIndex ) {
			_paragpraphInfoArray.remove( atIndex );
			processed = true;
		}

		return processed;
	}

	/*
	 * 指定したインデックスから指定した要素数の段落情報を削除する。
	 */
	public void removeParagraphInfo( Range range ) {
		// The creator passes a Range built from a start index and a count of entries.
		ListUtils.removeRange( _paragpraphInfoArray, range );
	}

	/*
	 * 登録されている段落情報をすべて削除する。
	 */
	public void removeAllParagraphInfo()
	{
	    _paragpraphInfoArray.clear();
	}
}
