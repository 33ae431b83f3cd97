/*
 * ParagraphTableCreator builds or refreshes a ParagraphTable by walking every line of every
 * LineTable in order. It groups consecutive lines into paragraphs that close at a line marked
 * endOfParagraph or at the last line of a table, so a paragraph never crosses tables. Subclasses
 * supply the table instance through newInstance and can attach extra data to each new paragraph
 * through setDataToParagraphInfo. When given an existing table, the creator finds the paragraph at
 * the line where work begins, trims it or drops it, removes every later entry, and regenerates
 * from that line.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.cm.Range;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

import java.util.List;

public class ParagraphTableCreator
{
	/**
	 * パラグラフテーブルを作る
	 */
	public ParagraphTable createParagraphTable( List<LineTable> lineTableArray, TextPosition fromPosition )
	{
		ParagraphTable paragraphTable = newInstance(null);
		return createParagraphTable( lineTableArray, fromPosition, paragraphTable );
	}
	public ParagraphTable createParagraphTable( List<LineTable> lineTableArray, TextPosition fromPosition, ParagraphTable paragraphTable )
	{
		boolean hasFromPosition = false;
		TextPosition position = null;
		paragraphTable.lineTableArray = lineTableArray;

		ParagraphInfo paragraphInfo = null;

		int ntArrayCount = lineTableArray.size();
		for (int l=0; l<ntArrayCount; l++)
		{
			LineTable lineTable = lineTableArray.get(l);
			int ltCount = lineTable.getLineCount();
			int fromPosLx = 0;
			if (hasFromPosition)
			{
				fromPosLx = lineTable.getLineIndex(position);
				if (fromPosLx>0) --fromPosLx;
			}
			int il = fromPosLx;
			if (fromPosLx == ltCount-1 && l+1<ntArrayCount)
			{
				LineTable nextLineTable = lineTableArray.get(l+1);
				int nextLx = nextLineTable.getLineIndex(position);
				if (nextLx<0)
				{
					il = ltCount-1;
				}
				else
				{
					lineTable = lineTableArray.get(++l);
					ltCount = lineTable.getLineCount();
					il = nextLx;
				}
			}
			// px is -1 only while the table is empty. When no paragraph holds the line, px equals
			// count, and the decrement below turns it into the last paragraph.
			int px = paragraphTable.GetParagraphIndexFromLineLocation(new ParagraphInfo.LineLocation(l, il));

			// 該当する段落以降の段落情報を取り除く
			if (-1!=px)
			{
				int pcount = paragraphTable.count();
				if (px>=pcount) px--;
				paragraphInfo = paragraphTable.paragraphInfoAt(px);
				// If the found paragraph began before il, it is kept with its end reset to its
				// start, and only the later entries are removed. Otherwise it is removed too, and
				// a fresh paragraph opens at il. With pcount 5 and px 2, the first branch removes
				// Range(3, 2), which is entries 3 and 4, and the second removes Range(2, 3).
				if (paragraphInfo.startLine.lineNo<il)
				{
					paragraphInfo.endLine = paragraphInfo.startLine;
					paragraphTable.removeParagraphInfo(new Range(px+1, pcount-px-1));
				}
				else
				{
					paragraphInfo = null;
					paragraphTable.removeParagraphInfo(new Range(px, pcount-px));
				}
			}

	        // A paragraph is opened when none is open, taking its style source from the current
	        // line. It is closed by setting endLine and clearing paragraphInfo, so the next line
	        // starts a new one.
	        do {
	            LineInfo lineInfo  = lineTable.getLineInfoAtIndex(il);

	        	if(paragraphInfo==null) {
	        		// 新しい段落スタイルが始まる最初の ParagraphInfo
					paragraphInfo = paragraphTable.AddParagraphInfoToLast();
					paragraphInfo.startLine = new ParagraphInfo.LineLocation(l, il);
					paragraphInfo.stringWsReferingParagraphStyle = lineInfo.stringWsReferingParagraphStyle;
					setDataToParagraphInfo( paragraphInfo, lineInfo.getParagraphStyle() );
	            }

	            // 1つのパラグラフの終わり
	            if( lineInfo.endOfParagraph == true || il+1 >= ltCount ) {
	            	// このパラグラフの最後
		            paragraphInfo.endLine = new ParagraphInfo.LineLocation(l, il);
		            paragraphInfo = null;
		            if (il+1 >= ltCount)
		            {
		            	break;
		            }
	            }
	        } while (++il < ltCount);
		}

		return paragraphTable;
	}

	/**
	 * サブクラスで段落情報にデータをセットするためのフック
	 * @param paragraphInfo
	 * @param paragraphStyle
	 */
	protected void setDataToParagraphInfo( ParagraphInfo paragraphInfo, ParagraphStyle paragraphStyle ) {}

	/**
	 * オーバーライドさせる想定。
	 * 段落テーブルのインスタンセーションと段落独自情報の(サブクラス)データの指定
	 * @param aditionalInfo
	 */
	protected ParagraphTable newInstance(Object aditionalInfo)
	{
		// The base version ignores its argument; the two-argument createParagraphTable passes
		// null.
		return new ParagraphTable();
	}
}
