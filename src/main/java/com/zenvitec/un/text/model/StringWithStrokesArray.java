/*
 * Keeps a document as an ordered list of StringWithStrokes elements, each holding either typed
 * text with string attributes or handwritten strokes with stroke attributes, together with a
 * paragraph style. A TextPosition addresses a place as an element index (swsaOffset) plus an
 * offset inside that element (textOffset), and (count, 0) stands for the end after a final
 * newline. Editing, attribute and reading methods normalize the TextRange, then handle the start
 * element, the whole middle elements and the end element separately. When editTextUndoManager is
 * set, each structural change pushes its inverse there. Paragraph boundaries are found by checking
 * whether the previous element ends with a newline, and new elements take their paragraph style
 * from the LineTable given to the constructor.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.IAction3;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * StringWithStrokes オブジェクトの配列です。
 */
public class StringWithStrokesArray {

	// ここで編集のundo履歴を集計
	public ITextUndoManager editTextUndoManager;

	/**
	 * Optional callback; when set, notificateAuthorInfoCreating receives the paragraph style of
	 * each element that is newly created here, or that receives its first text while empty, so
	 * author information can be attached to it.
	 */
	public IStringWithStrokesArrayDelegate swsArrayDelegate;

	/** StringWithStrokes の配列				*/
	private List<StringWithStrokes> textArray = new ArrayList<StringWithStrokes>(8);

	/**
	 * Line layout used to read the paragraph style of the line at an insertion position, so new
	 * elements inherit it; insertStrokes also uses it for line indices.
	 */
	private LineTable lineTable;

	/**
	 * 初期化を行います。
	 */
	public StringWithStrokesArray(LineTable lineTable) {
		// The table is kept by reference; the undo manager and delegate are public fields set
		// separately, and every method checks them for null before use.
		this.lineTable = lineTable;
	}

	/**
	 * 文字列の先頭の位置を取得します。
     */
	public TextPosition beginningOfDocument() {
		return new TextPosition();
	}

	/**
	 * 文字列の末尾の位置を取得します。
     */
	public TextPosition endOfDocument() {
		// Example: with elements "ab\n" and "cd" the last element has no trailing newline, so the
		// end is (1, 2); if the last were "cd\n" the end would be (2, 0), one past the last
		// element, a form the other methods accept as the document end.
		TextPosition endOfMe;

		if (this.textArray.size() > 0) {
			endOfMe = new TextPosition();
			StringWithStrokes stringWs = ListUtils.getLast(this.textArray);
			if (stringWs.stringEndWithNewLineChar()) {
				endOfMe.swsaOffset = this.textArray.size();
				endOfMe.textOffset = 0;
			}
			else {
				endOfMe.swsaOffset = this.textArray.size() - 1;
				endOfMe.textOffset = stringWs.getLength();
			}
		}
		else {
			// With no elements the beginning and the end are the same position.
			endOfMe = this.beginningOfDocument();
		}
		return endOfMe;
	}

	/**
	 * 配列の最後に StringWithStrokes を追加します。
     */
	public void addStringWs(StringWithStrokes stringWs) {
		this.textArray.add(stringWs);

		// undo操作として登録
		if (this.editTextUndoManager != null) {
			// The undo entry is the inverse of the append: removing the element at its new index,
			// size minus one.
			int index = this.textArray.size() - 1;
			Map<String, Object> undoData = TextUndoDataCreator.createRemoveStringWithStrokes(index);
			this.editTextUndoManager.addUndoData(undoData);
		}
	}

	/**
	 * 配列の index で指定した位置に StringWithStrokes を挿入します。
     */
	public void insertStringWs(StringWithStrokes stringWs, int index, boolean isAddUndoData) {
		// Callers pass isAddUndoData false when the insertion must not be recorded; the undo entry
		// otherwise removes the element at the same index.
		this.textArray.add(index, stringWs);

		// undo操作として登録
		if (this.editTextUndoManager != null && isAddUndoData) {
			Map<String, Object> undoData = TextUndoDataCreator.createRemoveStringWithStrokes(index);
			this.editTextUndoManager.addUndoData(undoData);
		}
	}

	/**
	 * 配列の保持する StringWithStrokes をすべて削除します。
	 */
	public void removeAllStringWss() {

		// undo操作として登録
		if (this.editTextUndoManager != null) {
			// Records one re-insert entry per element, from the highest index down to 0, each
			// holding the element object and its original index; nothing is recorded when no undo
			// manager is set.
			for (int index = this.textArray.size(); index > 0; --index) {
				Map<String, Object> undoData = TextUndoDataCreator.createInsertStringWithStrokes(index - 1, this.textArray.get(index - 1));
				this.editTextUndoManager.addUndoData(undoData);
			}
		}
		this.textArray.clear();
	}

	/**
	 * StringWithStrokes の配列のサイズを返します。
	 */
	public int getCount() {
		return this.textArray.size();
	}

	/**
	 * 引数で指定された index の位置にある StringWithStrokes を返します。
	 */
	public StringWithStrokes textsAtIndex(int index) {
		StringWithStrokes texts = null;
		// Out-of-range indices give null rather than an exception; positionFromPosition,
		// attributesAt and other callers rely on this for positions one past the last element.
		if (index >= 0 && index < this.textArray.size()) {
			texts = this.textArray.get(index);
		}
		return texts;
	}

	/**
	 * 配列から引数 index で指定されたStringWithStrokesを取り除きます。
	 */
	public void removeStringWsAtIndex(int index, boolean isAddUndoData) {
		// undo
		if (this.editTextUndoManager != null && isAddUndoData) {
			// The undo entry must be built before the removal because it holds the element being
			// removed; an invalid index makes get throw before anything changes.
			Map<String, Object> undoData = TextUndoDataCreator.createInsertStringWithStrokes(index, this.textArray.get(index));
			this.editTextUndoManager.addUndoData(undoData);
		}

		// 反映
		this.textArray.remove(index);
	}

	/**
	 * 配列から引数 index で指定されたインデックス群のStringWithStrokesを取り除きます。
	 */
	public void removeStringWsAtIndexs(TreeSet<Integer> indexs) {
		// Expects the set to iterate in descending order, as the reverse-ordered TreeSet built in
		// deleteCharactersInRange does, so each removal leaves the smaller pending indices valid.
		// Example: {3, 1} removes 3 then 1; ascending order would shift the old element 3 to index
		// 2 after removing 1. The undo entries are recorded in the same descending order with each
		// original index.
		if (this.editTextUndoManager != null) {
			for (int index : indexs) {
				Map<String, Object> undoData = TextUndoDataCreator.createInsertStringWithStrokes(index, this.textArray.get(index));
				this.editTextUndoManager.addUndoData(undoData);
			}
		}
		for (int index : indexs) {
			// The int loop variable makes this remove(int), removal by position, not
			// remove(Object).
			this.textArray.remove(index);
		}
	}

	/**
	 * すべての StringWithStrokes の文字列を連結して返します。
	 */
	public CharSequence getText() {
		// Elements whose character sequence is null are skipped; the result is a new StringBuilder
		// returned as a CharSequence.
		CharSequence totalStr = new StringBuilder();
		for (StringWithStrokes strWs : this.textArray) {
			CharSequence str = strWs.getCharSequence();
			if (str != null) {
				((StringBuilder)totalStr).append(str);
			}
		}
		return totalStr;
	}

	/**
	 * StringWithStrokes 配列全体の文字列長を返します。
	 * @return StringWithStrokes 配列全体の文字列長。
	 */
	public int textLength() {
		int length = 0;
		for (StringWithStrokes strWs : this.textArray) {
			// Sums getStringLength of each element; this is the string-length measure, not the
			// getLength measure used for offsets elsewhere.
			length += strWs.getStringLength();
		}
		return length;
	}

	/**
	 * 指定された範囲内の文字・装飾情報を、それ単独で編集可能な StringWithStrokes 配列で取得します。
     * @param textRange 取得したい文字・装飾情報の範囲
     * @return 指定された範囲の StringWithStrokes のみからなるものを ArrayList にして返します。
	 */
	public List<StringWithStrokes> getAsStringWsArrayWithRange(TextRange textRange) {
		// Same as the two-argument form with paragraph styles copied only at paragraph starts.
		return getAsStringWsArrayWithRange(textRange, false);
	}

	/**
	 * 指定された範囲内の文字・装飾情報を、それ単独で編集可能な StringWithStrokes 配列で取得します。
     * @param textRange 取得したい文字・装飾情報の範囲
     * @param alwaysCopyParagraphStyle 段落先頭でなくても段落スタイルをコピーするか否か
     * @return 指定された範囲の StringWithStrokes のみからなるものを ArrayList にして返します。
	 */
	public List<StringWithStrokes> getAsStringWsArrayWithRange(TextRange textRange, boolean alwaysCopyParagraphStyle) {
		List<StringWithStrokes> swsArray;

		// An empty document gives null rather than an empty list.
		if (this.textArray.size() == 0) {
			swsArray = null;
		} else {
			swsArray = new ArrayList<StringWithStrokes>(1);

			//	   end ＞＞ start のような文字列範囲の設定は起こり得るので正規化しておく。
			TextRange ntr = textRange.getNormalizedTextRange();
			TextPosition start = ntr.getStart();
			TextPosition end = ntr.getEnd();

			// Start must name an existing element; end may be one past the last element only in
			// the (count, 0) end-of-document form, and any other range beyond the document returns
			// null.
			if (start.swsaOffset >= this.textArray.size() || end.swsaOffset > this.textArray.size() || (end.swsaOffset == this.textArray.size() && end.textOffset != 0)) {
				swsArray = null;
			}
			else if (start.swsaOffset == end.swsaOffset) {
				// Start and end in one element: a single piece is copied. Example: start (2, 1)
				// and end (2, 4) copy Range(1, 3) of element 2.
				StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
				Range nsRange = new Range(start.textOffset, end.textOffset - start.textOffset);
				StringWithStrokes newStringWs;

				// Elements shown as strokes are copied as strokes with stroke attributes; the
				// others as substring with string attributes.
				if (stringWs.isRenderStrokes()) {
					newStringWs = new StringWithStrokes(stringWs.getStrokesWithRange(nsRange), stringWs.getStrokeAttributesWithRange(nsRange));
				} else {
					newStringWs = new StringWithStrokes(stringWs.substringWithRange(nsRange), stringWs.getStringAttributesWithRange(nsRange));
				}

				// 段落スタイル情報のコピー
				if (alwaysCopyParagraphStyle || start.textOffset == 0 && (start.swsaOffset == 0 || (start.swsaOffset > 0 && this.textArray.get(start.swsaOffset - 1).stringEndWithNewLineChar()))) {
					newStringWs.setParagraphStyle(stringWs.getParagraphStyle().cloneMutableExceptPersonalInfo());
				} else {
					newStringWs.setParagraphStyle(new MutableParagraphStyle());
				}

				swsArray.add(newStringWs);
			} else {
				StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
				// The first element contributes from the start offset to its end; when start sits
				// at the element's end the length is 0 and nothing is added.
				Range nsRange = new Range(start.textOffset, stringWs.getLength() - start.textOffset);
				StringWithStrokes newStringWs;

				if (nsRange.length > 0) {
					if (stringWs.isRenderStrokes()) {
						newStringWs = new StringWithStrokes(stringWs.getStrokesWithRange(nsRange), stringWs.getStrokeAttributesWithRange(nsRange));
					} else {
						newStringWs = new StringWithStrokes(stringWs.substringWithRange(nsRange), stringWs.getStringAttributesWithRange(nsRange));
					}

					// 段落スタイル情報のコピー
					if (alwaysCopyParagraphStyle || start.textOffset == 0 && (start.swsaOffset == 0 || (start.swsaOffset > 0 && this.textArray.get(start.swsaOffset - 1).stringEndWithNewLineChar()))) {
						newStringWs.setParagraphStyle(stringWs.getParagraphStyle().cloneMutableExceptPersonalInfo());
					} else {
						newStringWs.setParagraphStyle(new MutableParagraphStyle());
					}

					swsArray.add(newStringWs);
				}

				// Elements strictly between start and end are copied whole through the copy
				// constructor.
				for (int ix = start.swsaOffset + 1; ix < end.swsaOffset; ix++) {
					stringWs = this.textArray.get(ix);
					newStringWs = new StringWithStrokes(stringWs);

					// 段落スタイル情報のコピー
					if (alwaysCopyParagraphStyle || ix > 0 && this.textArray.get(ix - 1).stringEndWithNewLineChar()) {
						newStringWs.setParagraphStyle(stringWs.getParagraphStyle().cloneMutableExceptPersonalInfo());
					} else {
						newStringWs.setParagraphStyle(new MutableParagraphStyle());
					}

					swsArray.add(newStringWs);
				}

				// The end element contributes only when it exists and end.textOffset is above 0;
				// the (count, 0) end form adds nothing.
				if (end.swsaOffset < this.textArray.size()) {
					StringWithStrokes stringWs1 = this.textArray.get(end.swsaOffset);
					Range nsRange1 = new Range(0, end.textOffset);
					if (nsRange1.length > 0) {
						if (stringWs1.isRenderStrokes()) {
							newStringWs = new StringWithStrokes(stringWs1.getStrokesWithRange(nsRange1), stringWs1.getStrokeAttributesWithRange(nsRange1));
						} else {
							newStringWs = new StringWithStrokes(stringWs1.substringWithRange(nsRange1), stringWs1.getStringAttributesWithRange(nsRange1));
						}

						// 段落スタイル情報のコピー
						if (alwaysCopyParagraphStyle || (end.swsaOffset != 0 && this.textArray.get(end.swsaOffset - 1).stringEndWithNewLineChar())) {
							newStringWs.setParagraphStyle(stringWs1.getParagraphStyle().cloneMutableExceptPersonalInfo());
						} else {
							newStringWs.setParagraphStyle(new MutableParagraphStyle());
						}
						swsArray.add(newStringWs);
					}
				}
			}
		}

		return swsArray;
	}

	public List<StringWithStrokes> getTextArray() {
		// Returns the live internal list, not a copy; changes made through it are not recorded for
		// undo.
		return this.textArray;
	}

	/**
	 * 引数で指定した範囲の文字を削除します。
	 *
	 * @param range	削除する文字列の範囲を表す TextRange。
	 * @return		削除後に前後の要素を結合した場合はその結合位置、それ以外は null。
	 */
	public TextPosition deleteCharactersInRange(TextRange range) {

		// Stays null unless two neighbouring text elements are merged at the end of a
		// multi-element delete.
		TextPosition newPos = null;

		if (this.textArray.size() == 0) {
			return newPos;
		}

		//	   end ＞＞ start のような文字列範囲の設定は起こり得るので正規化しておく。
		TextRange ntr = range.getNormalizedTextRange();
		TextPosition start = ntr.getStart();
		TextPosition end = ntr.getEnd();

		// endが文書終端の場合で、最後の要素が空要素の場合は前段で自動でremove
		if (end.compareTo(this.endOfDocument()) == 0) {
			StringWithStrokes lastStringWs = ListUtils.getLast(this.textArray);
			if (lastStringWs != null && !lastStringWs.hasString() && !lastStringWs.hasStrokes()) {
				this.removeStringWsAtIndex(this.getCount() - 1, true);
			}
		}

		if (start.swsaOffset == end.swsaOffset) {

			// A start one past the last element is moved onto the last element's final character.
			// Example: 3 elements with the last of length 5 gives start (2, 4).
			if (start.swsaOffset >= this.textArray.size()) {
				start.swsaOffset = this.textArray.size() - 1;
				start.textOffset = ListUtils.getLast(this.textArray).getLength() - 1;
			}

			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);

			// Read before deleting, because the deletion may remove the element's trailing
			// newline.
			boolean currentStringWsEndWithNewLineChar = stringWs.stringEndWithNewLineChar();

			Range nsRange = new Range(start.textOffset, end.textOffset - start.textOffset);

			// 削除
			stringWs.deleteInRange(nsRange, this.editTextUndoManager, start.swsaOffset);

			// 要素の中身がすべて削除された場合
			if (stringWs.getLength() == 0) {

				StringWithStrokes prevStringWs = null;
				if (start.swsaOffset > 0) {
					prevStringWs = this.textArray.get(start.swsaOffset - 1);
				}

				StringWithStrokes nextStringWs = null;
				if (!currentStringWsEndWithNewLineChar && (prevStringWs == null || prevStringWs.stringEndWithNewLineChar()) && start.swsaOffset + 1 < this.textArray.size()) {
					nextStringWs = this.textArray.get(start.swsaOffset + 1);
				}

				// An emptied element is removed only when it has a predecessor with an equal
				// paragraph style; otherwise it stays as an empty element so its paragraph style
				// survives.
				if (prevStringWs != null && stringWs.getParagraphStyle().equals(prevStringWs.getParagraphStyle())) {
					this.removeStringWsAtIndex(start.swsaOffset, true);
				}

			}

		}
		else {
			// Multi-element delete: the start element loses everything from the start offset to
			// its end.
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);

			boolean currentStringWsEndWithNewLineChar = stringWs.stringEndWithNewLineChar();

			Range nsRange = new Range(start.textOffset, stringWs.getLength() - start.textOffset);
			stringWs.deleteInRange(nsRange, this.editTextUndoManager, start.swsaOffset);

			// Reverse ordering makes removeStringWsAtIndexs delete from the highest index down.
			TreeSet<Integer> indexes = new TreeSet<Integer>(Collections.reverseOrder());

			// 要素の中身がすべて削除された場合
			if (stringWs.getLength() == 0) {

				StringWithStrokes prevStringWs = null;
				if (start.swsaOffset > 0) {
					prevStringWs = this.textArray.get(start.swsaOffset - 1);
				}

				StringWithStrokes nextStringWs = null;
				// A next element is picked only when the emptied element began a paragraph and had
				// no trailing newline, so the next element becomes the new paragraph start.
				if (!currentStringWsEndWithNewLineChar && (prevStringWs == null || prevStringWs.stringEndWithNewLineChar()) && start.swsaOffset + 1 < this.textArray.size()) {
					nextStringWs = this.textArray.get(start.swsaOffset + 1);
				}

				// 削除後の段落スタイルの引継ぎ
				if (nextStringWs != null) {
					ParagraphStyle curParagraph = nextStringWs.getParagraphStyle();
					ParagraphStyle prevParagraph = stringWs.getParagraphStyle();

					// undo取得
					if (this.editTextUndoManager != null) {
						Map<String, Object> undoData = TextUndoDataCreator.createSetParagraphStyle(nextStringWs.getParagraphStyle(), start.swsaOffset + 1);
						this.editTextUndoManager.addUndoData(undoData);
					}

					curParagraph.overwriteOtherStyles(prevParagraph, EnumSet.allOf(ParagraphStyle.OverwriteFlag.class));
				}

				// The emptied start element is scheduled for removal unless it is the last
				// element, which is kept.
				if (start.swsaOffset != (this.getCount() - 1)) {
					indexes.add(start.swsaOffset);
				}
			}

			// Counted after the possible removal of an empty last element above.
			int arrayCount = this.textArray.size();

			if (end.swsaOffset < arrayCount) {
				StringWithStrokes stringWs1 = this.textArray.get(end.swsaOffset);
				// The end element loses its first end.textOffset units; if that empties it and it
				// is not the last element, it is scheduled for removal.
				if (end.textOffset > 0) {
					Range nsRange1 = new Range(0, end.textOffset);
					stringWs1.deleteInRange(nsRange1, this.editTextUndoManager, end.swsaOffset);
					if (stringWs1.getLength() == 0 && end.swsaOffset != (this.getCount() - 1)) {
						indexes.add(end.swsaOffset);
					}
				}
			}

			// Start,End Index以外のStringWsは削除
			for (int ix = start.swsaOffset + 1; ix < end.swsaOffset && ix < arrayCount; ix++) {
				indexes.add(ix);
			}

			//indexes内は降順にソートしてあるのでindexは大きい順に削除されていく
			this.removeStringWsAtIndexs(indexes);

			int deleteSwsaOffset = start.swsaOffset;
			// If the start element was cut from offset 0 it may have been removed, so the merge
			// candidates shift one back. Example: deleting (2, 0) to (4, 3) removes elements 2 and
			// 3, the trimmed old element 4 becomes index 2, and indices 1 and 2 are checked.
			if (start.textOffset == 0) {
				// オフセット位置0で削除されている場合は、前と後の配列をマージ判定。
				--deleteSwsaOffset;
			}

			// 配列のマージ
			if (deleteSwsaOffset + 1 < this.textArray.size()) {
				// For a delete starting at (0, 0) the index is -1 and textsAtIndex returns null,
				// which skips the merge.
				StringWithStrokes prevStringWs = this.textsAtIndex(deleteSwsaOffset);
				StringWithStrokes followingStringWs = this.textsAtIndex(deleteSwsaOffset + 1);
				// Merges only two string-only, non-empty elements where the first has no trailing
				// newline: the second's text and attributes are appended with undo and the second
				// is removed. Example: "ab" and "cd" become "abcd" and the result is
				// (deleteSwsaOffset, 2), the join point.
				if (prevStringWs != null && !prevStringWs.stringEndWithNewLineChar() && prevStringWs.hasString() && !prevStringWs.hasStrokes() && followingStringWs.hasString() && !followingStringWs.hasStrokes()) {
					int prevStrLen = prevStringWs.getLength();

					prevStringWs.appendString(followingStringWs.getCharSequence(), followingStringWs.getStringAttributes(), this.editTextUndoManager, deleteSwsaOffset);

					this.removeStringWsAtIndex(deleteSwsaOffset + 1, true);

					newPos = new TextPosition(deleteSwsaOffset, prevStrLen);
				}
			}
		}

		return newPos;
	}

	/**
	 * StringWithStrokesを挿入します。
	 */
	public TextPosition insertStringWs(StringWithStrokes stringWs, TextPosition position) {
		// Dispatches on the element's content: text only, strokes only, or both; an element with
		// neither falls through and null is returned.
		TextPosition newPosition = null;

		if (stringWs.hasString() && !stringWs.hasStrokes()) {
			// 改行で終わる要素の末尾に、改行で終わる要素を挿入する場合は直後に要素として挿入
			StringWithStrokes pointedStringWs = this.textsAtIndex(position.swsaOffset);
			// When the position is at or past the end of an element that ends with a newline and
			// the inserted text also ends with one, the element is inserted whole right after, and
			// the result is (swsaOffset + 1, 0).
			if (pointedStringWs != null && pointedStringWs.getLength() <= position.textOffset && pointedStringWs.stringEndWithNewLineChar() && stringWs.stringEndWithNewLineChar()) {
				this.insertStringWs(stringWs, position.swsaOffset + 1, true);
				newPosition = new TextPosition(position.swsaOffset + 1, 0);
			} else {
				// Otherwise the text is split at newlines and merged in by insertString, and the
				// inserted element itself is not placed in the array.
				newPosition = this.insertString(stringWs.getCharSequence(), stringWs.getStringAttributes(), position);
			}

			// 段落先頭への挿入では、挿入した要素の段落スタイルを設定
			if (position.textOffset == 0 && (position.swsaOffset == 0 || (position.swsaOffset > 0 && this.textsAtIndex(position.swsaOffset-1).stringEndWithNewLineChar())) && stringWs.getParagraphStyle() != null) {
				StringWithStrokes newStringWs = this.textsAtIndex(newPosition.swsaOffset);

				// undo取得
				if (this.editTextUndoManager != null) {
					Map<String, Object> undoData = TextUndoDataCreator.createSetParagraphStyle(newStringWs.getParagraphStyle(), newPosition.swsaOffset);
					this.editTextUndoManager.addUndoData(undoData);
				}

				newStringWs.setParagraphStyle(stringWs.getParagraphStyle());
			}
		} else if (!stringWs.hasString() && stringWs.hasStrokes()) {
			// Strokes-only elements go through insertStrokes, with the same paragraph-start rule
			// below.
			newPosition = this.insertStrokes(stringWs.getStrokes(), stringWs.getStrokeAttributes(), position);

			if (position.textOffset == 0 && (position.swsaOffset == 0 || (position.swsaOffset > 0 && this.textsAtIndex(position.swsaOffset-1).stringEndWithNewLineChar())) && stringWs.getParagraphStyle() != null) {
				StringWithStrokes newStringWs = this.textsAtIndex(newPosition.swsaOffset);

				// undo取得
				if (this.editTextUndoManager != null) {
					Map<String, Object> undoData = TextUndoDataCreator.createSetParagraphStyle(newStringWs.getParagraphStyle(), newPosition.swsaOffset);
					this.editTextUndoManager.addUndoData(undoData);
				}

				newStringWs.setParagraphStyle(stringWs.getParagraphStyle());
			}
		} else if (stringWs.hasString() && stringWs.hasStrokes()) {
			// Elements with both text and strokes are placed whole, splitting the target element
			// when needed.
			StringWithStrokes posStringWs = null;
			if (position.swsaOffset < this.textArray.size()) {
				posStringWs = this.textArray.get(position.swsaOffset);
			}

			// The style of the line at the position is used, cloned without personal info, only
			// when the inserted element has no paragraph style of its own.
			ParagraphStyle srcParagStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();
			ParagraphStyle paragStyle;
			if (srcParagStyle != null)
				paragStyle = srcParagStyle.cloneMutableExceptPersonalInfo();
			else
				paragStyle = null;

			// 段落スタイルを持たない場合は挿入位置の行の段落スタイルを使う
			if (stringWs.getParagraphStyle() == null)
				if (paragStyle != null)
					stringWs.setParagraphStyle((MutableParagraphStyle) paragStyle);
				else
					stringWs.setParagraphStyle(new MutableParagraphStyle());

			if (this.swsArrayDelegate != null)
				swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());	// 個人情報をセット

			// A position past the last element appends, and the result is the new document end.
			if (position.swsaOffset >= this.textArray.size()) {
				this.addStringWs(stringWs);
				newPosition = this.endOfDocument();
			} else {
				if (position.textOffset == 0) {
					// At offset 0 the element goes before the pointed one; the result (swsaOffset,
					// length) is the end of the inserted element.
					this.insertStringWs(stringWs, position.swsaOffset, true);
					newPosition = new TextPosition(position.swsaOffset, stringWs.getLength());
				} else {
					if (position.textOffset >= posStringWs.getLength()) {
						// At or past the end of the pointed element it goes right after it.
						this.insertStringWs(stringWs, position.swsaOffset + 1, true);
						newPosition = new TextPosition(position.swsaOffset + 1, stringWs.getLength());
					} else {
						// Mid-element: the pointed element is split, the tail is inserted at +1
						// and the new element then also at +1, pushing the tail to +2; the result
						// (swsaOffset + 2, 0) is the start of the tail.
						int arrayIndex = position.swsaOffset;
						StringWithStrokes splited;
						if (posStringWs.isRenderStrokes()) {
							splited = posStringWs.splitStrokesAtOffset(position.textOffset, this.editTextUndoManager, arrayIndex);
						} else {
							splited = posStringWs.splitAtOffset(position.textOffset, this.editTextUndoManager, arrayIndex);
						}

						if (splited != null && splited.getLength() > 0) {
							this.insertStringWs(splited, position.swsaOffset + 1, true);
						}

						this.insertStringWs(stringWs, position.swsaOffset + 1, true);
						newPosition = new TextPosition(position.swsaOffset + 2, 0);

					}
				}
			}
		}

		return newPosition;
	}

	/**
	 * 引数 text で渡された文字列とその装飾情報 attrArray を指定した位置に挿入します。
	 */
	public TextPosition insertString(CharSequence text, List<StringAttributes> attrArray, TextPosition position) {
		TextPosition newPosition;
		// Newlines may appear only at the end of an element, so text is cut after each newline and
		// each cut piece becomes its own element.
		int textLength = text.length();

		CharacterSet newlineCharacterSet = CharacterSet.newlineCharacterSet();

		int newLineLoc = StringUtils.indexOfCharacterSet(text, newlineCharacterSet);

		// Case of a newline before the last character. Example "ab\ncd\nef": the first newline is
		// at 2, so "ab\n" is inserted at the position first.
		if ((-1 != newLineLoc) && (newLineLoc + 1 != textLength)) {
			// 途中に改行がある場合

			Range partRange = new Range(0, newLineLoc + 1);

			CharSequence textPart = StringUtils.substring(text, partRange);

			List<StringAttributes> attrArrayPart;

			if (attrArray == null) {
				attrArrayPart = null;
			} else {
				// Attributes are sliced with the same Range as the characters, one entry per
				// character position.
				attrArrayPart = ListUtils.getRange(attrArray, partRange);
			}

			// 改行を含むまでの範囲を挿入
			newPosition = insertSingleLineString(textPart, attrArrayPart, position);

			int arrayIndex = newPosition.swsaOffset;
			StringWithStrokes stringWs = this.textArray.get(arrayIndex);
			StringWithStrokes splittedSWs = null;
			// If the element that received the first line still has text after the insertion
			// point, that tail is split off with undo and kept for re-insertion after all the new
			// lines.
			if (stringWs.getLength() > newPosition.textOffset) {
				splittedSWs = stringWs.splitAtOffset(newPosition.textOffset, this.editTextUndoManager, arrayIndex);
			}

			// The rest after the newline. Example: length 8 with the newline at 2 gives Range(3,
			// 5).
			Range leftRange = new Range(newLineLoc + 1, textLength - (newLineLoc + 1));

			// あまりの範囲について同様に処理
			newLineLoc = StringUtils.indexOfCharacterSet(text, newlineCharacterSet, leftRange);
			// The loop runs while a newline exists before the final character; a trailing newline
			// stays in the last piece.
			while ((-1 != newLineLoc) && (newLineLoc + 1 != textLength)) {
				partRange = new Range(leftRange.location, newLineLoc + 1 - leftRange.location);

				textPart = StringUtils.substring(text, partRange);

				if (attrArray == null) {
					attrArrayPart = null;
				} else {
					attrArrayPart = ListUtils.getRange(attrArray, partRange);
				}

				// Each middle line becomes a new element right after the previous one, recorded
				// for undo.
				StringWithStrokes stringWs1 = new StringWithStrokes(textPart, attrArrayPart);
				++arrayIndex;
				this.insertStringWs(stringWs1, arrayIndex, true);

				leftRange = new Range(newLineLoc + 1, textLength - (newLineLoc + 1));
				newLineLoc = StringUtils.indexOfCharacterSet(text, newlineCharacterSet, leftRange);
			}

			// The last piece, "ef" in the example, runs from leftRange.location to the end of the
			// text.
			Range partRange1 = new Range(leftRange.location, textLength - leftRange.location);

			textPart = StringUtils.substring(text, partRange1);

			if (attrArray == null) {
				attrArrayPart = null;
			} else {
				attrArrayPart = ListUtils.getRange(attrArray, partRange1);
			}

			StringWithStrokes stringWs1 = new StringWithStrokes(textPart, attrArrayPart);
			++arrayIndex;
			this.insertStringWs(stringWs1, arrayIndex, true);
			// The result is the end of the last inserted piece, so it stays before any re-inserted
			// tail.
			newPosition = new TextPosition(arrayIndex, stringWs1.getStringLength());

			if (splittedSWs != null) {
				// The saved tail goes back through the general insertStringWs dispatch at the end
				// of the last piece.
				this.insertStringWs(splittedSWs, newPosition);
			}
		}
		else if ((-1 != newLineLoc) && (newLineLoc + 1 == textLength)) {
			// 終端が改行で終わる場合

			newPosition = insertSingleLineString(text, attrArray, position);

			StringWithStrokes stringWs = this.textArray.get(newPosition.swsaOffset);
			StringWithStrokes splittedSWs = null;
			// Text after the insertion point becomes its own element after the new line, and it
			// takes a clone of the paragraph style of the line at the original position.
			if (stringWs.getLength() > newPosition.textOffset) {
				splittedSWs = stringWs.splitAtOffset(newPosition.textOffset, this.editTextUndoManager, newPosition.swsaOffset);
			}

			if (splittedSWs != null) {
				ParagraphStyle paragStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();
				if (paragStyle != null)
					splittedSWs.setParagraphStyle(paragStyle.cloneMutableExceptPersonalInfo());

				this.insertStringWs(splittedSWs, newPosition.swsaOffset + 1, true);
			}
		} else {
			// No newline: inserted as one piece.
			newPosition = insertSingleLineString(text, attrArray, position);
		}

		return newPosition;
	}

	/**
	 * Inserts text whose newline, if any, is its last character, and returns the position right
	 * after the inserted text.
	 */
	private TextPosition insertSingleLineString(CharSequence text, List<StringAttributes> attrArray, TextPosition position) {
		StringWithStrokes stringWs;
		ParagraphStyle paragStyle;

		TextPosition newPosition;

		CharSequence charSequenceToInsert = text;

		boolean endWithNewLineChar = false;
		// Empty text counts as not ending with a newline.
		if (charSequenceToInsert.length() > 0)
			endWithNewLineChar = CharacterSet.newlineCharacterSet().characterIsMember(charSequenceToInsert.charAt(charSequenceToInsert.length() - 1));

		// Position past the last element: the text joins the last element, or a new element when
		// there is none or the last ends with a newline.
		if (position.swsaOffset >= this.textArray.size()) {
			stringWs = ListUtils.getLast(this.textArray);
			int arrayIndex = this.textArray.size() - 1;

			if ((stringWs == null) || (CharacterSet.newlineCharacterSet().characterIsMember(stringWs.characterAtIndex(stringWs.getLength() - 1)))) {
				stringWs = new StringWithStrokes();

				// The new element takes a clone of the position's line style without personal
				// info, and the delegate is told about it.
				ParagraphStyle srcParagStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();
				if (srcParagStyle != null)
					paragStyle = srcParagStyle.cloneMutableExceptPersonalInfo();
				else
					paragStyle = null;

				if (paragStyle != null)
					stringWs.setParagraphStyle((MutableParagraphStyle) paragStyle);

				if (this.swsArrayDelegate != null)
					this.swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());

				this.addStringWs(stringWs);
				// 追加した空要素への追記は undo 登録しない
				arrayIndex = -1;
			}

			// Text is never appended into a stroke element; it gets its own element at the end.
			if (stringWs.hasStrokes()) {
				stringWs = new StringWithStrokes(charSequenceToInsert, attrArray);
				this.addStringWs(stringWs);

				newPosition = new TextPosition(this.textArray.size() - 1, charSequenceToInsert.length());
			} else {
				// 前の文字列に追加する処理で対応
				stringWs.appendString(charSequenceToInsert, attrArray, (arrayIndex != -1) ? this.editTextUndoManager : null, arrayIndex);
				newPosition = new TextPosition(this.textArray.size() - 1, stringWs.getStringLength());
			}
		} else {
			// Position inside an existing element.
			stringWs = this.textArray.get(position.swsaOffset);
			int arrayIndex = position.swsaOffset;
			if (stringWs.hasStrokes()) {
				// Offset 0 of a stroke element: the text goes into or before the previous element
				// rather than into the strokes.
				if (position.textOffset == 0) {
					if (position.swsaOffset != 0) {
						StringWithStrokes stringWs1 = this.textArray.get(position.swsaOffset - 1);

						arrayIndex = position.swsaOffset - 1;
						// If the previous element is text only and has no trailing newline, the
						// text is appended to it and the result lies in that previous element.
						if (!stringWs1.hasStrokes() && !CharacterSet.newlineCharacterSet().characterIsMember(stringWs1.characterAtIndex(stringWs1.getLength() - 1))) {
							// 前の要素に文字列追加
							stringWs1.appendString(charSequenceToInsert, attrArray, this.editTextUndoManager, arrayIndex);

							newPosition = new TextPosition(position.swsaOffset - 1, stringWs1.getStringLength());

							// 段落スタイル設定
							paragStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();

							// If the inserted text ends with a newline, the stroke element now
							// starts a paragraph and receives a copy of the line style.
							if (endWithNewLineChar && paragStyle != null) {
								if (position.swsaOffset < this.textArray.size()) {
									StringWithStrokes nextStringWs = this.textArray.get(position.swsaOffset);
									nextStringWs.setParagraphStyle(new MutableParagraphStyle(paragStyle));
								}
							}
						} else {
							// strokesを含むので直前にstringWsを挿入
							StringWithStrokes stringWs2 = new StringWithStrokes(charSequenceToInsert, attrArray);
							this.insertStringWs(stringWs2, position.swsaOffset, true);
							paragStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();
							if (paragStyle != null) {
								paragStyle = new MutableParagraphStyle(paragStyle);
								stringWs2.setParagraphStyle((MutableParagraphStyle) paragStyle);
							}

							newPosition = new TextPosition(position.swsaOffset, stringWs2.getStringLength());

							// For newline-terminated text the stroke element, now at +1, gets the
							// style after its old one is recorded for undo.
							if (endWithNewLineChar && paragStyle != null && position.swsaOffset + 1 < this.textArray.size()) {
								StringWithStrokes nextStringWs = this.textArray.get(position.swsaOffset + 1);

								// undo取得
								if (this.editTextUndoManager != null) {
									Map<String, Object> undoData = TextUndoDataCreator.createSetParagraphStyle(nextStringWs.getParagraphStyle(), position.swsaOffset + 1);
									this.editTextUndoManager.addUndoData(undoData);
								}

								nextStringWs.setParagraphStyle(new MutableParagraphStyle(paragStyle));
							}
						}
					} else {
						// Offset 0 of the first element: the new text element goes to index 0.
						paragStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();

						stringWs = new StringWithStrokes(charSequenceToInsert, attrArray);
						this.insertStringWs(stringWs, 0, true);

						if (paragStyle != null) {
							paragStyle = new MutableParagraphStyle(paragStyle);
							stringWs.setParagraphStyle((MutableParagraphStyle) paragStyle);
						}

						newPosition = new TextPosition(0, stringWs.getStringLength());

						if (endWithNewLineChar && paragStyle != null) {
							// The insertion just made keeps this true, and the stroke element is
							// now at index 1 because position.swsaOffset is 0.
							if (1 < this.textArray.size()) {
								StringWithStrokes nextStringWs = this.textArray.get(position.swsaOffset + 1);

								// undo取得
								if (this.editTextUndoManager != null) {
									Map<String, Object> undoData = TextUndoDataCreator.createSetParagraphStyle(paragStyle, position.swsaOffset + 1);
									this.editTextUndoManager.addUndoData(undoData);
								}

								nextStringWs.setParagraphStyle(paragStyle.cloneMutableExceptPersonalInfo());
							}
						}
					}
				} else {
					// 分割して間に文字列のstringWsを挿入
					StringWithStrokes splited;
					// Mid stroke element: split into head, new text, tail. Example: a stroke
					// element of length 5 split at 2 leaves 2 units at swsaOffset, the text at +1
					// and the 3-unit tail at +2.
					if (stringWs.isRenderStrokes()) {
						splited = stringWs.splitStrokesAtOffset(position.textOffset, this.editTextUndoManager, arrayIndex);
					} else {
						splited = stringWs.splitAtOffset(position.textOffset, this.editTextUndoManager, arrayIndex);
					}

					if (splited != null && splited.getLength() > 0) {
						this.insertStringWs(splited, position.swsaOffset + 1, true);
					}

					stringWs = new StringWithStrokes(charSequenceToInsert, attrArray);
					this.insertStringWs(stringWs, position.swsaOffset + 1, true);
					newPosition = new TextPosition(position.swsaOffset + 1, stringWs.getStringLength());

					paragStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();

					// For newline-terminated text the tail at +2 begins a paragraph and receives a
					// copy of the line style.
					if (endWithNewLineChar && paragStyle != null && position.swsaOffset + 2 < this.textArray.size()) {
						StringWithStrokes nextStringWs = this.textArray.get(position.swsaOffset + 2);
						nextStringWs.setParagraphStyle(new MutableParagraphStyle(paragStyle));
					}
				}
			} else {
				// 文字列のみの場合
				if (stringWs.getLength() == position.textOffset && CharacterSet.newlineCharacterSet().characterIsMember(stringWs.characterAtIndex(stringWs.getLength() - 1))) {
					stringWs = new StringWithStrokes(charSequenceToInsert, attrArray);
					this.insertStringWs(stringWs, position.swsaOffset + 1, true);
					newPosition = new TextPosition(position.swsaOffset + 1, stringWs.getStringLength());

					paragStyle = this.lineTable.getLineInfoAtPosition(position).getParagraphStyle();

					if (endWithNewLineChar && paragStyle != null && position.swsaOffset + 2 < this.textArray.size()) {
						StringWithStrokes nextStringWs = this.textArray.get(position.swsaOffset + 2);
						nextStringWs.setParagraphStyle(new MutableParagraphStyle(paragStyle));
					}
				} else {
					boolean newInput = false;
					// The first text typed into an empty element triggers the author-info
					// notification after the insertion.
					if (stringWs.getLength() == 0) {
						newInput = true;
					}

					// The common case: text is inserted inside the element, and it records its own
					// undo.
					stringWs.insertString(charSequenceToInsert, attrArray, position.textOffset, this.editTextUndoManager, arrayIndex);

					if (newInput) {
						if (this.swsArrayDelegate != null)
							this.swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());
					}

					newPosition = new TextPosition(position.swsaOffset, position.textOffset + charSequenceToInsert.length());

					// 挿入で要素の末尾に達した場合は直後の要素の段落スタイルを外す
					if ((position.textOffset + 1) == stringWs.getLength() && position.swsaOffset + 1 < this.textArray.size()) {
						StringWithStrokes nextStringWs = this.textArray.get(position.swsaOffset + 1);
						nextStringWs.setParagraphStyle(null);
					}
				}
			}
		}

		return newPosition;
	}

	/**
	 * Inserts handwritten strokes with one attribute per stroke and returns the position after the
	 * new strokes, or the start of a split tail.
	 */
	public TextPosition insertStrokes(List<IHandwriteStrokes> strokes, List<StrokeAttributes> attrArray, TextPosition position) {
		TextPosition newPosition = null;
		// Past the last element: the new element's style comes from the line before the position's
		// line, or from the last element when that line is the first.
		if (position.swsaOffset >= this.textArray.size()) {
			MutableParagraphStyle paragStyle = null;
			StringWithStrokes stringWs = ListUtils.getLast(this.textArray);
			if (stringWs != null) {
				int lineNo = this.lineTable.getLineIndex(position);
				if (lineNo > 0) {
					--lineNo;
					LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineNo);
					if (lineInfo.getParagraphStyle() != null)
						paragStyle = lineInfo.getParagraphStyle().cloneMutableExceptPersonalInfo();
				} else {
					paragStyle = stringWs.getParagraphStyle().cloneMutableExceptPersonalInfo();
				}
			}

			stringWs = new StringWithStrokes(strokes, attrArray);
			// 段落を設定
			if (paragStyle != null)
				stringWs.setParagraphStyle(paragStyle);

			if (this.swsArrayDelegate != null)
				this.swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());

			this.addStringWs(stringWs);
			// Appended with undo; the result is the end of the new last element.
			newPosition = new TextPosition(this.textArray.size() - 1, stringWs.getLength());

		} else {
			StringWithStrokes stringWs = this.textArray.get(position.swsaOffset);
			int arrayIndex = position.swsaOffset;
			if (stringWs != null) {
				ParagraphStyle paragStyle;
				paragStyle = stringWs.getParagraphStyle();
				// Stroke-shown elements, offset 0 and elements without text take this branch; the
				// remaining case, mid-offset inside a text element, splits the text below.
				if ((stringWs.hasStrokes() && stringWs.isRenderStrokes()) || position.textOffset == 0 || !stringWs.hasString()) {
					// 空のstringWsにstrokeを入れる場合
					if (!stringWs.hasString() && !stringWs.hasStrokes()) {
						stringWs.insertStrokes(strokes, attrArray, 0);
						if (this.editTextUndoManager != null) {
							Map<String, Object> undoData = TextUndoDataCreator.createRemoveStrokes(arrayIndex, 0, strokes.size() - 1);
							this.editTextUndoManager.addUndoData(undoData);
						}

						if (this.swsArrayDelegate != null)
							this.swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());

						newPosition = new TextPosition(position.swsaOffset, stringWs.getLength());
					} else if (position.textOffset == 0) {
						if (position.swsaOffset != 0) {
							stringWs = new StringWithStrokes(strokes, attrArray);
							this.insertStringWs(stringWs, position.swsaOffset, true);

							newPosition = new TextPosition(position.swsaOffset, stringWs.getLength());
						} else {
							stringWs = new StringWithStrokes(strokes, attrArray);
							this.insertStringWs(stringWs, 0, true);

							newPosition = new TextPosition(0, stringWs.getLength());
						}

						if (this.swsArrayDelegate != null)
							this.swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());
					} else {
						// 分割して間にstrokeを含むstringWsを追加
						StringWithStrokes splited = stringWs.splitStrokesAtOffset(position.textOffset, this.editTextUndoManager, arrayIndex);
						if (splited != null && splited.getLength() > 0) {
							this.insertStringWs(splited, position.swsaOffset + 1, true);
						}

						stringWs = new StringWithStrokes(strokes, attrArray);
						this.insertStringWs(stringWs, position.swsaOffset + 1, true);
						newPosition = new TextPosition(position.swsaOffset + 1, stringWs.getLength());

						if (this.swsArrayDelegate != null)
							this.swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());
					}
				} else {
					// 分割して間にstrokeを含むstringWsを追加
					StringWithStrokes splited = stringWs.splitAtOffset(position.textOffset, this.editTextUndoManager, arrayIndex);
					if (splited.getLength() > 0) {
						this.insertStringWs(splited, position.swsaOffset + 1, true);
					}

					stringWs = new StringWithStrokes(strokes, attrArray);
					this.insertStringWs(stringWs, position.swsaOffset + 1, true);
					newPosition = new TextPosition(position.swsaOffset + 2, 0);
				}

				// Whichever element stringWs now refers to, the new or filled one, gets a copy of
				// the pointed element's style read before any change.
				if (paragStyle != null)
					stringWs.setParagraphStyle(new MutableParagraphStyle(paragStyle));
			}
		}

		return newPosition;
	}

	public CharSequence substringWithRange(TextRange range, boolean replaceStrokeToSpace) {
		// Without a TextModel, no list indents or prefixes are added.
		return this.substringWithRange(range, replaceStrokeToSpace, null);
	}

	/**
	 * 指定した範囲の文字列を plaintext として取得します。
	 */
	public CharSequence substringWithRange(TextRange range, boolean replaceStrokeToSpace, TextModel textModel) {
		CharSequence resultString;

		//	   end ＞＞ start のような文字列範囲の設定は起こり得るので正規化しておく。
		TextRange ntr = range.getNormalizedTextRange();
		TextPosition start = ntr.getStart();
		TextPosition end = ntr.getEnd();

		if (start.swsaOffset == end.swsaOffset) {
			// Single element: the start element is looked up directly, so it must exist.
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
			if (!replaceStrokeToSpace) {
				// Text elements return the requested substring; elements shown as strokes return
				// their whole character sequence whatever the range.
				if (!stringWs.isRenderStrokes()) {
					Range nsRange = new Range(start.textOffset, end.textOffset - start.textOffset);

					int len = stringWs.getStringLength();

					// An overlong range is clamped with a warning. Example: length 4 and Range(2,
					// 5) become Range(2, 2).
					if (nsRange.location + nsRange.length > len) {
						CmLog.warn("comes with location=%d length=%d besides string length is %d", nsRange.location, nsRange.length, len);
						nsRange.length = len - nsRange.location;
					}

					resultString = stringWs.substringWithRange(nsRange);
				} else {
					resultString = stringWs.getCharSequence();
				}
			} else {
				// With replaceStrokeToSpace the element's subSequenceWithRange produces the text,
				// given true as its flag.
				resultString = stringWs.subSequenceWithRange(start.textOffset, end.textOffset - start.textOffset, true);
			}
		} else {
			StringBuilder strToReturn = new StringBuilder();

			// lineTable stays null without a TextModel, and that null turns off all list-prefix
			// insertion below.
			LineTable lineTable = null;
			if (textModel != null) {
				lineTable = textModel.getLineTable();
			}
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
			StringWithStrokes prevStringWs = null;
			if (start.swsaOffset >= 1) {
				prevStringWs = this.textArray.get(start.swsaOffset - 1);
			}

			// 先頭の要素
			if (lineTable != null && (prevStringWs == null || prevStringWs.stringEndWithNewLineChar()) && start.textOffset == 0) {
				StringBuilder strTop = appendStringRelyOnParagaraphStyle(stringWs, 0, prevStringWs, textModel);

				if (strTop != null) {
					strToReturn.append(strTop);
				}
			}

			if (!replaceStrokeToSpace) {
				if (stringWs.hasString()) {
					if (!stringWs.isRenderStrokes()) {
						// Text from the start offset to the element end; nothing is appended when
						// the start is at or past the end.
						int len = stringWs.getStringLength() - start.textOffset;
						if (len > 0)
							strToReturn.append(stringWs.substringWithRange(start.textOffset, len));
					} else {
						strToReturn.append(stringWs.getString());
					}
				}
			} else {
				strToReturn.append(stringWs.subSequenceWithRange(start.textOffset, stringWs.getLength() - start.textOffset, true));
			}

			// 先頭と末尾の間の要素
			for (int ix = start.swsaOffset + 1; ix < end.swsaOffset; ix++) {
				prevStringWs = stringWs;
				stringWs = this.textArray.get(ix);

				// Each middle element that starts a line after a newline may get its indent and
				// list prefix before its text.
				if (lineTable != null && prevStringWs.stringEndWithNewLineChar()) {
					StringBuilder strTop = appendStringRelyOnParagaraphStyle(stringWs, ix, prevStringWs, textModel);

					if(strTop != null) {
						strToReturn.append(strTop);
					}
				}

				if (!replaceStrokeToSpace) {
					if (stringWs.hasString())
						strToReturn.append(stringWs.getString());
				} else {
					strToReturn.append(stringWs.getCharSequence(true));
				}
			}

			// 末尾の要素
			if (end.textOffset > 0) {
				prevStringWs = stringWs;
				StringWithStrokes stringWs1 = this.textArray.get(end.swsaOffset);

				if (lineTable != null && prevStringWs.stringEndWithNewLineChar()) {
					StringBuilder strTop = appendStringRelyOnParagaraphStyle(stringWs1, end.swsaOffset, prevStringWs, textModel);

					if(strTop != null) {
						strToReturn.append(strTop);
					}
				}

				if (!replaceStrokeToSpace) {
					if (stringWs1.hasString()) {
						if (!stringWs1.isRenderStrokes()) {
							strToReturn.append(stringWs1.substringWithRange(0, end.textOffset));
						} else {
							strToReturn.append(stringWs1.getString());
						}
					}
				} else {
					strToReturn.append(stringWs1.subSequenceWithRange(0, end.textOffset, true));
				}
			}
			// Line separators become newline strings here, for multi-element results only;
			// single-element results are returned unconverted.
			resultString = replaceCharactersToBePlainText(strToReturn.toString());
		}
		return resultString;
	}

	/**
	 * リスト段落の先頭であれば、字下げの空白とリストの接頭辞を返します。それ以外は null を返します。
	 */
	private StringBuilder appendStringRelyOnParagaraphStyle(StringWithStrokes stringWs, int swsaOffset, StringWithStrokes prevStringWs, TextModel textModel) {
		// The indent becomes spaces, with the total left indent truncated to int. Example: 4.7
		// gives 4 spaces.
		final char spaceForTab = ' ';
		LineTable lineTable = textModel.getLineTable();
		int lineIndex = lineTable.getLineIndex(new TextPosition(swsaOffset, 0));
		LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineIndex);

		ParagraphStyle paragStyle = lineInfo.getParagraphStyle();

		// Paragraphs with no list get nothing.
		if (ParagraphStyle.ListKind.NoList == paragStyle.getListKind()) {
			return null;
		}

		StringBuilder builder = StringUtils.stringFromCharacters(spaceForTab, (int)paragStyle.getTotalLeftIndent());
		// The indent and prefix are returned only after an end-of-paragraph character, or at the
		// document start; a line that merely follows a newline inside the paragraph gets null, and
		// the built spaces are discarded.
		if (prevStringWs == null || prevStringWs.stringEndWithEndOfParagraphChar()) {
			builder.append(textModel.getListPrefixSnapshot(lineIndex).getString());

			return builder;
		}
		else {
			return null;
		}
	}

	private CharSequence replaceCharactersToBePlainText(String targetString) {
		// Replaces every occurrence of the TextModel line-separator string with its newline
		// string.
		return targetString.replace(TextModel.UNICODE_LINE_SEPARATOR_STRING, TextModel.UNICODE_NEW_LINE_STRING);
	}

	/**
	 * 既存のStringWithStroke内の文字列の末尾が改行で終わる場合に、その改行部分の文字列を独立したStringWithStrokesに分割追加します。
	 */
	public boolean splitLastNewLineChar(int swsOffset) {
		// True only when the element ended with a newline and was split.
		boolean processed = false;

		StringWithStrokes stringWs = this.textArray.get(swsOffset);
		if (stringWs.stringEndWithNewLineChar()) {
			// 既存の文字列.
			int lastIndex = stringWs.getStringLength() - 1;

			// 改行.
			char newlineChar = stringWs.characterAtIndex(lastIndex);
			String newlineCharString = String.valueOf(newlineChar);

			// 既存文字列から取り除く.
			Range rangeForNewLineChar = new Range(lastIndex, 1);

			// The newline's attributes are saved before removal so the undo entry can reinsert the
			// same character at lastIndex with them.
			List<StringAttributes> attrArraySave = stringWs.getStringAttributesWithRange(rangeForNewLineChar);

			stringWs.removeStringAndAttributesInRange(rangeForNewLineChar);

			// undo
			if (this.editTextUndoManager != null) {
				Map<String, Object> undoData = TextUndoDataCreator.createInsertString(swsOffset, lastIndex, newlineCharString, attrArraySave);
				this.editTextUndoManager.addUndoData(undoData);
			}

			// 改行文字だけのStringWithStrokesを直後に追加.
			StringWithStrokes newlineStringWithStrokes = new StringWithStrokes(newlineCharString);
			this.insertStringWs(newlineStringWithStrokes, swsOffset + 1, true);

			processed = true;
		}
		return processed;
	}

	/**
	 * 引数で指定した範囲の文字列に引数で与えられた装飾情報を設定します。
	 */
	public void putAttributes(Attributes attributes, TextRange range, EnumSet<Attributes.PropertyFlag> owFlag) {
		// An empty document is left unchanged.
		if (this.textArray.size() == 0) {
			return;
		}

		//	   end ＞＞ start のような文字列範囲の設定は起こり得るので正規化しておく。
		TextRange ntr = range.getNormalizedTextRange();
		TextPosition start = ntr.getStart();
		TextPosition end = ntr.getEnd();

		if (start.swsaOffset == end.swsaOffset) {
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
			int arrayIndex = start.swsaOffset;
			Range nsRange = new Range(start.textOffset, end.textOffset - start.textOffset);

			// Only StringAttributes are applied; the same values are applied both as string
			// attributes and as StrokeAttributes built from them, over the same range.
			if (attributes instanceof StringAttributes) {
				stringWs.putStringAttributes((StringAttributes)attributes, nsRange, owFlag, this.editTextUndoManager, arrayIndex);

				StrokeAttributes strokeAttr = new StrokeAttributes(attributes);
				stringWs.putStrokeAttributes(strokeAttr, nsRange, owFlag, this.editTextUndoManager, arrayIndex);
			}
		}
		else {
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
			int arrayIndex = start.swsaOffset;
			Range nsRange = new Range(start.textOffset, stringWs.getLength() - start.textOffset);

			if (attributes instanceof StringAttributes) {
				stringWs.putStringAttributes((StringAttributes)attributes, nsRange, owFlag, this.editTextUndoManager, arrayIndex);

				StrokeAttributes strokeAttr = new StrokeAttributes(attributes);
				stringWs.putStrokeAttributes(strokeAttr, nsRange, owFlag, this.editTextUndoManager, arrayIndex);
			}

			int arrayCount = this.textArray.size();

			// The end element, when it exists, gets the range from 0 to end.textOffset.
			if (end.swsaOffset < arrayCount) {
				StringWithStrokes stringWs1 = this.textArray.get(end.swsaOffset);
				arrayIndex = end.swsaOffset;
				Range nsRange1 = new Range(0, end.textOffset);

				if (attributes instanceof StringAttributes) {
					stringWs1.putStringAttributes((StringAttributes)attributes, nsRange1, owFlag, this.editTextUndoManager, arrayIndex);

					StrokeAttributes strokeAttr = new StrokeAttributes(attributes);
					stringWs1.putStrokeAttributes(strokeAttr, nsRange1, owFlag, this.editTextUndoManager, arrayIndex);
				}
			}

			// Middle elements get their full length.
			for (int ix = start.swsaOffset + 1; ix < end.swsaOffset && ix < arrayCount; ix++) {
				StringWithStrokes stringWs1 = this.textArray.get(ix);

				if (attributes instanceof StringAttributes) {
					Range nsRange1 = new Range(0, stringWs1.getLength());
					stringWs1.putStringAttributes((StringAttributes)attributes, nsRange1, owFlag, this.editTextUndoManager, ix);

					StrokeAttributes strokeAttr = new StrokeAttributes(attributes);
					stringWs1.putStrokeAttributes(strokeAttr, nsRange1, owFlag, this.editTextUndoManager, ix);
				}
			}
		}
	}

	/**
	 * 引数で指定した範囲の文字列に、文字列属性とストロークスタイルを設定します。
	 */
	public void putAttributes(StringAttributes attributes, EnumSet<Attributes.PropertyFlag> owFlag, IStrokeStyle strokeStyle, IStrokePenInfo penInfo, EnumSet<StrokeStyleOverwriteFlag> styleOwFlag, TextRange range) {

		int arrayCount;

		// An empty document is left unchanged.
		if (this.textArray.size() == 0) {
			return;
		}

		//	   end ＞＞ start のような文字列範囲の設定は起こり得るので正規化しておく。
		TextRange ntr = range.getNormalizedTextRange();
		TextPosition start = ntr.getStart();
		TextPosition end = ntr.getEnd();

		if (start.swsaOffset == end.swsaOffset) {
			Range nsRange = new Range(start.textOffset, end.textOffset - start.textOffset);
			// Per-element work is done by the private overload, which picks string or stroke
			// handling for each element.
			this.putAttributes(attributes, owFlag, strokeStyle, penInfo, styleOwFlag, start.swsaOffset, nsRange);
		}
		else {
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
			Range nsRange = new Range(start.textOffset, stringWs.getLength() - start.textOffset);
			this.putAttributes(attributes, owFlag, strokeStyle, penInfo, styleOwFlag, start.swsaOffset, nsRange);

			arrayCount = this.textArray.size();

			if (end.swsaOffset < arrayCount) {
				Range nsRange1 = new Range(0, end.textOffset);
				// The end element is handled even when end.textOffset is 0, with an empty range.
				this.putAttributes(attributes, owFlag, strokeStyle, penInfo, styleOwFlag, end.swsaOffset, nsRange1);
			}

			for (int ix = start.swsaOffset + 1; ix < end.swsaOffset && ix < arrayCount; ix++) {
				if (attributes == null || attributes instanceof StringAttributes) {
					// Middle elements are covered over their full length.
					Range nsRange1 = new Range(0, this.textArray.get(ix).getLength());
					this.putAttributes(attributes, owFlag, strokeStyle, penInfo, styleOwFlag, ix, nsRange1);
				}
			}
		}
	}

	/**
	 * 1つの StringWithStrokes の指定範囲に装飾情報を設定します。
	 * ストロークを表示している要素にはストローク属性とストロークスタイルを設定します。
	 */
	private void putAttributes(StringAttributes attributes, EnumSet<Attributes.PropertyFlag> owFlag, IStrokeStyle strokeStyle, IStrokePenInfo penInfo, EnumSet<StrokeStyleOverwriteFlag> styleowFlag, int swsaIndex, Range textRange) {
		StringWithStrokes stringWs = this.textArray.get(swsaIndex);

		// Text elements receive string attributes only when attributes are given and owFlag is not
		// empty; the stroke style is ignored for them.
		if (stringWs.isRenderStrokes() == false) {
			if ((attributes != null) && !owFlag.isEmpty()) {
				stringWs.putStringAttributes(attributes, textRange, owFlag, this.editTextUndoManager, swsaIndex);
			}
		}
		else {
			if (attributes != null) {
				// Stroke attributes copy font size, background colour and weight only when their
				// use flags are set; underline and strikeout are always copied.
				MutableStrokeAttributes strokeAttr = new MutableStrokeAttributes();
				if (attributes.isUseFontSize()) {
					strokeAttr.setFontSize(attributes.getFontSize());
				}
				strokeAttr.setUnderline(attributes.isUnderline());
				strokeAttr.setStrikeout(attributes.isStrikeout());
				if (attributes.isUseBackgroundColor()) {
					strokeAttr.setBackgroundColor(attributes.getBackgroundColor());
				}
				if (attributes.isUseFontWeight()) {
					strokeAttr.setFontWeight(attributes.getFontWeight());
				}

				// ストロークに適用できるプロパティだけに絞る
				EnumSet<Attributes.PropertyFlag> strokeAttrFlag = owFlag.clone();
				strokeAttrFlag.retainAll(EnumSet.of(Attributes.PropertyFlag.FontSize, Attributes.PropertyFlag.Underline, Attributes.PropertyFlag.Strikeout, Attributes.PropertyFlag.FontWeight, Attributes.PropertyFlag.BackgroundColor));

				stringWs.putStrokeAttributes(strokeAttr, textRange, strokeAttrFlag, this.editTextUndoManager, swsaIndex);
			}

			if (strokeStyle != null) {
				// With PEN_TYPE among the flags the style is put with putStrokeStyle, otherwise it
				// is applied with applyStrokeStyle; both record undo.
				if (styleowFlag.contains(StrokeStyleOverwriteFlag.PEN_TYPE)) {
					stringWs.putStrokeStyle(strokeStyle, penInfo, textRange, styleowFlag, this.editTextUndoManager, swsaIndex);
				}
				else {
					stringWs.applyStrokeStyle(strokeStyle, penInfo, textRange, styleowFlag, this.editTextUndoManager, swsaIndex);
				}
			}
		}
	}

	/**
	 * 指定範囲の文字・装飾情報に対して action で渡された作業を実施します。
	 */
	public void forEachStringWsInRange(TextRange textRange, IAction3<StringWithStrokes, Range, Integer> action) {
		// An empty document never calls the action.
		if (this.textArray.size() == 0) {
			return;
		}

		//	   end ＞＞ start のような文字列範囲の設定は起こり得るので正規化しておく。
		TextRange ntr = textRange.getNormalizedTextRange();
		TextPosition start = ntr.getStart();
		TextPosition end = ntr.getEnd();

		if (start.swsaOffset == end.swsaOffset) {
			StringWithStrokes stringWs = this.textsAtIndex(start.swsaOffset);
			Range nsRange = new Range(start.textOffset, end.textOffset - start.textOffset);
			// textsAtIndex gives null when start is one past the last element, and that null is
			// passed to the action.
			action.perform(stringWs, nsRange, start.swsaOffset);
		}
		else {
			StringWithStrokes stringWs = this.textArray.get(start.swsaOffset);
			Range nsRange = new Range(start.textOffset, stringWs.getLength() - start.textOffset);
			// Calls run in document order: start element, middle elements ascending, then the end
			// element, each with its element index.
			action.perform(stringWs, nsRange, start.swsaOffset);

			int arrayCount = this.textArray.size();

			for (int ix = start.swsaOffset + 1; ix < end.swsaOffset && ix < arrayCount; ix++) {
				StringWithStrokes stringWs1 = this.textArray.get(ix);
				Range nsRange1 = new Range(0, this.textArray.get(ix).getLength());
				action.perform(stringWs1, nsRange1, ix);
			}

			// The end element is visited whenever it exists, even for end.textOffset 0. Example:
			// end (3, 0) calls the action on element 3 with Range(0, 0).
			if (end.swsaOffset < arrayCount) {
				StringWithStrokes stringWs1 = this.textArray.get(end.swsaOffset);
				Range nsRange1 = new Range(0, end.textOffset);
				action.perform(stringWs1, nsRange1, end.swsaOffset);
			}
		}
	}

	/**
	 * 指定範囲の先頭位置にある文字の装飾情報 (StringAttributes または StrokeAttributes) を返します。
	 */
	public Attributes getAttributes(TextRange range) {
		Attributes attr = null;
		if (this.textArray.size() > 0) {
			TextPosition textPosition = range.getStart();
			int swsaOffset = textPosition.swsaOffset;
			// A start past the last element is moved back one place by positionFromPosition.
			if (swsaOffset >= this.textArray.size()) {
				textPosition = this.positionFromPosition(textPosition, -1);
			}

			StringWithStrokes stringWs = this.textArray.get(textPosition.swsaOffset);
			// Looks up the single character at the start; a null attribute list gives null.
			Range nsRange = new Range(textPosition.textOffset, 1);
			if (stringWs.isRenderStrokes()) {
				List<StrokeAttributes> attrs = stringWs.getStrokeAttributesWithRange(nsRange);
				if (attrs != null) {
					attr = attrs.get(0);
				}
				else {
					attr = null;
				}
			}
			else {
				List<StringAttributes> attrs = stringWs.getStringAttributesWithRange(nsRange);
				if (attrs != null) {
					attr = attrs.get(0);
				}
				else {
					attr = null;
				}
			}
		}
		return attr;
	}

	/**
	 * 指定範囲の装飾情報を返し、範囲内で値が共通するプロパティを mask に設定します。
	 */
	public Attributes getAttributes(TextRange range, EnumSet<Attributes.PropertyFlag> mask) {
		Attributes attr = null;
		// mask is an output: it is filled with every flag and then narrowed to the properties
		// shared across the range.
		mask.addAll(EnumSet.allOf(Attributes.PropertyFlag.class));

		if (this.textArray.size() > 0) {
			if (range.isEmpty()) {
				// For an empty range the mask stays full and only the start character is read.
				attr = this.getAttributes(range);
			}
			else {
				int arrayCount = this.textArray.size();
				int isws;

				// The range is used as given, not normalized, from the start element to the end
				// element inclusive, stopping at the array end.
				for (isws=range.getStart().swsaOffset;  isws<=range.getEnd().swsaOffset;  isws++) {
					if (isws >= arrayCount) {
						break;
					}

					StringWithStrokes stringWs = this.textArray.get(isws);
					Range textRange;

					if (isws == range.getStart().swsaOffset) {
						if (isws != range.getEnd().swsaOffset) {
							textRange = new Range(range.getStart().textOffset, stringWs.getLength() - range.getStart().textOffset);
						}
						else {
							textRange = new Range(range.getStart().textOffset, range.getEnd().textOffset - range.getStart().textOffset);
						}
					}
					else if (isws == range.getEnd().swsaOffset) {
						textRange = new Range(0, range.getEnd().textOffset);
					}
					else {
						textRange = new Range(0, stringWs.getLength());
					}

					List<Attributes> attrArray = stringWs.getAttributeArrayInRange(textRange);
					if (attrArray != null) {
						for (Attributes item : attrArray) {
							// The first attributes found become the reference; each later one
							// narrows mask to the properties equal to it.
							if (attr == null) {
								attr = item;
							}
							else {
								EnumSet<Attributes.PropertyFlag> sameFlag = item.compare(attr);

								// ストローク属性が含まれる場合、ストロークに無いプロパティは共通とみなす
								if (attr instanceof StrokeAttributes || item instanceof StrokeAttributes) {
									sameFlag.add(Attributes.PropertyFlag.FontWeight);
									sameFlag.add(Attributes.PropertyFlag.FontName);
									sameFlag.add(Attributes.PropertyFlag.Italic);
								}

								mask.retainAll(sameFlag);

								// 文字列属性があればそちらを優先して返す
								if (attr instanceof StrokeAttributes && item instanceof StringAttributes) {
									attr = item;
								}
							}
						}
					}
				}
			}
		}

		return attr;
	}

	/**
	 * 引数 position の位置に存在する属性情報を返します。
	 * @param pos	テキスト内の位置を表す TextPosition
	 * @return 引数 position の位置に存在する属性情報
	 */
	public Attributes attributesAt(TextPosition pos) {
		Attributes attr;
		// Null when the element index is out of range; otherwise the stroke or string attribute at
		// the offset, depending on how the element is shown.
		StringWithStrokes stringWs = this.textsAtIndex(pos.swsaOffset);

		if (stringWs != null) {
			attr = (stringWs.isRenderStrokes() ? stringWs.getStrokeAttributesAtIndex(pos.textOffset) : stringWs.getStringAttributesAtIndex(pos.textOffset));
		}
		else {
			attr = null;
		}

		return attr;
	}

	/**
	 * 指定位置を含み、maskFlag で指定したプロパティが attributes と等しい範囲を返します。
	 */
	public TextRange rangeForSameAttributes(Attributes attributes, EnumSet<Attributes.PropertyFlag> maskFlag, TextPosition position) {
		TextRange retRange = null;
		TextPosition currentPosition = position;
		Attributes attr = this.attributesAt(currentPosition);

		// A match means compare returns exactly maskFlag; if the position itself does not match,
		// the result is null.
		if (maskFlag.equals(attributes.compare(attr, maskFlag))) {
			// 前方向に探索
			while (true) {
				// Walks back one unit at a time until a mismatch, or until positionFromPosition
				// stops moving at the document start.
				TextPosition nextPosition = this.positionFromPosition(currentPosition, -1);
				attr = this.attributesAt(nextPosition);

				if (maskFlag.equals(attributes.compare(attr, maskFlag))) {
					if (nextPosition.equals(currentPosition)) {
						break;
					}
					else {
						currentPosition = nextPosition;
					}
				}
				else {
					break;
				}
			}

			// The range starts at the last matching position found going back.
			retRange = new TextRange(currentPosition);
			currentPosition = position;

			// 後方向に探索
			while (true) {
				// Walks forward the same way; the end stops at a mismatch or where positions stop
				// advancing.
				TextPosition nextPosition = this.positionFromPosition(currentPosition, 1);
				attr = this.attributesAt(nextPosition);

				if (maskFlag.equals(attributes.compare(attr, maskFlag))) {
					if (nextPosition.equals(currentPosition)) {
						break;
					}
					else {
						currentPosition = nextPosition;
					}
				}
				else {
					break;
				}
			}

			retRange.setEnd(new TextPosition(currentPosition));
		}

		return retRange;
	}

	/**
	 * ストロークスタイル情報を返します。
	 */
	public IStrokeStyle getStrokeStyle(TextRange range, EnumSet<StrokeStylePropertyFlag> mask) {
		IStrokeStyle strokeStyle = null;
		// mask is an output and stays empty when no stroke style is found.
		mask.clear();

		if (this.textArray.size() > 0) {
			Set<IStrokeStyle> strokeStyleSet = null;
			if (range.isEmpty()) {
				TextPosition textPosition = range.getStart();
				int swsaOffset = textPosition.swsaOffset;
				if (swsaOffset >= this.textArray.size()) {
					textPosition = this.positionFromPosition(textPosition, -1);
				}

				StringWithStrokes stringWs = this.textArray.get(textPosition.swsaOffset);
				// Only elements with strokes and no text contribute styles.
				if (stringWs.hasStrokes() && !stringWs.hasString()) {
					Range textRange = new Range(textPosition.textOffset, 1);
					strokeStyleSet = stringWs.getStrokeStyleSetInRange(textRange);
				}
			}
			else {
				// A set gathers the styles so repeats collapse according to the styles' equality.
				strokeStyleSet = new HashSet<IStrokeStyle>();
				int arrayCount = this.textArray.size();
				int isws;

				for (isws=range.getStart().swsaOffset;  isws<=range.getEnd().swsaOffset;  isws++) {
					if (isws >= arrayCount) {
						break;
					}

					StringWithStrokes stringWs = this.textArray.get(isws);

					if (stringWs.hasStrokes() && !stringWs.hasString()) {
						Range textRange;
						if (isws == range.getStart().swsaOffset) {
							if (isws != range.getEnd().swsaOffset) {
								textRange = new Range(range.getStart().textOffset, stringWs.getLength() - range.getStart().textOffset);
							}
							else {
								textRange = new Range(range.getStart().textOffset, range.getEnd().textOffset - range.getStart().textOffset);
							}
						}
						else if (isws == range.getEnd().swsaOffset) {
							textRange = new Range(0, range.getEnd().textOffset);
						}
						else {
							textRange = new Range(0, stringWs.getLength());
						}

						Set<IStrokeStyle> ssSet = stringWs.getStrokeStyleSetInRange(textRange);

						if (ssSet != null) {
							strokeStyleSet.addAll(ssSet);
						}
					}
				}
			}

			if (strokeStyleSet != null) {
				// One style: it is returned with every flag. Several: the first iterated is
				// returned, and mask keeps only the flags it shares with each other style; HashSet
				// iteration order is unspecified.
				mask.addAll(EnumSet.allOf(StrokeStylePropertyFlag.class));
				if (1 == strokeStyleSet.size()) {
					strokeStyle = strokeStyleSet.iterator().next();
				}
				else {
					for (IStrokeStyle item : strokeStyleSet) {
						if (strokeStyle == null) {
							strokeStyle = item;
						}
						else {
							EnumSet<StrokeStylePropertyFlag> flag = strokeStyle.compare(item);
							mask.retainAll(flag);
						}
					}
				}
			}
		}

		return strokeStyle;
	}

	/**
	 * フォントサイズが指定されている範囲の一覧を返します。
	 */
	public List<TextRange> rangesFontSizeDesignated() {
		// Runs of characters with a set font size, collected per element; a run never crosses an
		// element boundary.
		int count = this.getCount();
		List<TextRange> ranges = new ArrayList<TextRange>();

		for (int isws = 0; isws < count; isws++) {
			StringWithStrokes stringWs = this.textsAtIndex(isws);
			List<? extends Attributes> attrs;
			if (stringWs.isRenderStrokes()) {
				attrs = stringWs.getStrokeAttributes();
			}
			else {
				attrs = stringWs.getStringAttributes();
			}

			TextRange designatedRange = null;
			if (attrs != null) {
				int attrCount = attrs.size();
				// 末尾で範囲を閉じるため attrCount まで回す
				for (int ia = 0; ia <= attrCount; ia++) {
					Attributes attr = null;
					if (ia < attrCount) {
						attr = attrs.get(ia);
					}

					if (designatedRange == null && attr != null && attr.isUseFontSize()) {
						designatedRange = new TextRange(new TextPosition(isws, ia));
					}
					else if (designatedRange != null && (attr == null || !attr.isUseFontSize())) {
						designatedRange.setEnd(new TextPosition(isws, ia));
						// The range was built from a single position, so it is marked non-empty
						// once its end is set.
						designatedRange.setEmpty(false);
						ranges.add(designatedRange);
						designatedRange = null;
					}
				}
			}
		}

		return ranges;
	}

	/**
	 * 指定範囲内のフォントサイズの最大値と最小値を {max, min} で返します。
	 */
	public float[] maxFontSize(List<TextRange> ranges) {
		// Returns {max, min}; with no ranges the result is {0, Float.MAX_VALUE}. Example: sizes 12
		// and 18 give {18, 12}.
		float min = Float.MAX_VALUE;
		float max = 0.0F;

		for (TextRange designatedRange : ranges) {
			// Only the start element is read, so each range must lie within one element, as those
			// from rangesFontSizeDesignated do.
			StringWithStrokes stringWs = this.textsAtIndex(designatedRange.getStart().swsaOffset);
			int endTextIndex = designatedRange.getEnd().textOffset;
			for (int tx = designatedRange.getStart().textOffset; tx < endTextIndex; tx++) {
				Attributes attr;
				if (stringWs.isRenderStrokes()) {
					attr = stringWs.getStrokeAttributesAtIndex(tx);
				}
				else {
					attr = stringWs.getStringAttributesAtIndex(tx);
				}

				if (max < attr.getFontSize()) {
					max = attr.getFontSize();
				}
				if (min > attr.getFontSize()) {
					min = attr.getFontSize();
				}
			}
		}

		return new float[] { max, min };
	}

	/**
	 * 引数 position の位置から offset 文字分離れた位置のテキスト位置を取得します。
	 */
	public TextPosition positionFromPosition(TextPosition position, int offset) {
		// Same as the three-argument form with isUnitCP true.
		return this.positionFromPosition(position, offset, true);
	}

	/**
	 * 引数 position の位置から offset 文字分離れた位置のテキスト位置を取得します。
	 */
	public TextPosition positionFromPosition(TextPosition position, int offset, boolean isUnitCP) {

		// Works on a copy; the caller's position is never modified.
		TextPosition resultPos = new TextPosition(position);
		StringWithStrokes strWithStroke = this.textsAtIndex(position.swsaOffset);
		if (strWithStroke == null) {
			this.endOfDocument();
		}

		if (offset < 0) {	// 前、先頭方向
			// Backward: while the steps left exceed the offset inside this element, the offset
			// covered so far is added back, the position moves to the previous element's
			// getMaxIndex, and crossing the boundary counts as one step. Reaching element 0
			// returns textOffset 0.
			while (resultPos.textOffset < -offset) {
				if (resultPos.swsaOffset <= 0) {
					resultPos.textOffset = 0;
					return resultPos;
				}
				// From one past the last element there is no current element, so the first step
				// just moves onto the last element's max index.
				if (strWithStroke != null) {
					offset += strWithStroke.offsetFromIndexToIndex(0, resultPos.textOffset, isUnitCP);
				}
				strWithStroke = this.textsAtIndex(--resultPos.swsaOffset);
				resultPos.textOffset = strWithStroke.getMaxIndex();
				// 要素の境界を1文字分として数える
				offset++;
			}
			// The remaining negative offset is applied inside the element it stopped in.
			resultPos.textOffset = strWithStroke.indexFrom(resultPos.textOffset, offset, isUnitCP);
		} else {	// 後方向、末尾向き
			if (strWithStroke != null) {
				while (offset >= 0) {

					// Forward: diff is the distance to the element's max index; if it covers the
					// rest, the move ends inside this element.
					int diff = strWithStroke.offsetFromIndexToIndex(resultPos.textOffset, strWithStroke.getMaxIndex(isUnitCP), isUnitCP);
					if (diff >= offset) {
						resultPos.textOffset = strWithStroke.indexFrom(resultPos.textOffset, offset, isUnitCP);
						offset = -1;
					} else {
						// At the last element the result is (count, 0) after a trailing newline,
						// otherwise the element length.
						if (resultPos.swsaOffset + 1 >= this.textArray.size()) {
							if (strWithStroke.stringEndWithNewLineChar()) {
								resultPos.swsaOffset++;
								resultPos.textOffset = 0;
							} else {
								resultPos.textOffset = strWithStroke.getLength();
							}
							break;
						} else {
							// The boundary counts as one step. Example: diff 2 and offset 5 leave
							// 2 to go from the next element's offset 0.
							offset -= diff + 1;
							strWithStroke = this.textsAtIndex(++resultPos.swsaOffset);
							resultPos.textOffset = 0;
						}
					}
				}
			}
		}

		return resultPos;
	}

	/**
	 * 指定されたTextPosition間のオフセットを求めます。
	 */
	public int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition) {
		// Same as the three-argument form with isUnitCP true.
		return this.offsetFromPosition(fromPosition, toPosition, true);
	}

	/**
	 * 指定されたTextPosition間のオフセットを求めます。
	 */
	public int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition, boolean isUnitCP) {
		int offset = 0;

		if (toPosition.swsaOffset == fromPosition.swsaOffset) {
			// Same element: the in-element distance, or the raw textOffset difference when no
			// element exists there, as at (count, 0).
			StringWithStrokes strWithStroke = this.textsAtIndex(toPosition.swsaOffset);
			if (strWithStroke != null) {
				offset = strWithStroke.offsetFromIndexToIndex(fromPosition.textOffset, toPosition.textOffset, isUnitCP);
			}
			else {
				offset = toPosition.textOffset - fromPosition.textOffset;
			}
		}
		else if (toPosition.swsaOffset < this.textArray.size() || (toPosition.swsaOffset == this.textArray.size() && toPosition.textOffset == 0)) {
			TextPosition from, to;
			int signBase;

			signBase = 1;
			from = fromPosition;
			to = toPosition;

			// compareTo returning 1 means from lies after to; the ends are swapped and the result
			// negated. Example: from (3, 0) to (1, 2) yields minus the distance from (1, 2) to (3,
			// 0).
			if (1 == from.compareTo(to)) {
				// swap
				to = fromPosition;
				from = toPosition;
				signBase = -1;
			}

			StringWithStrokes stringWs = this.textArray.get(from.swsaOffset);
			// Rest of the from element, plus full lengths of the middle elements, plus the prefix
			// of the to element; no extra unit is counted per element boundary.
			offset = stringWs.offsetFromIndexToIndex(from.textOffset, stringWs.getLength(), isUnitCP);

			for (int isws = from.swsaOffset + 1; isws < to.swsaOffset; isws++) {
				StringWithStrokes stringWs1 = this.textArray.get(isws);
				offset += stringWs1.getLength(isUnitCP);
			}

			// A to of (count, 0) adds nothing for the last part.
			if (to.swsaOffset < this.textArray.size()) {
				StringWithStrokes stringWs1 = this.textArray.get(to.swsaOffset);
				offset += stringWs1.offsetFromIndexToIndex(0, to.textOffset, isUnitCP);
			}

			offset *= signBase;
		}

		return offset;
	}
}
