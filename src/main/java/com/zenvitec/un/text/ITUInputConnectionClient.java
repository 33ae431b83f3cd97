/*
 * Gives the text unit's input-connection code access to the text model, the selection, the
 * composing span and the MazecAction that talks to the handwriting input method. It also exposes
 * flags and hooks used around stroke insertion, reediting, cursor-update requests and undo data
 * for composing text.
 */
package com.zenvitec.un.text;

import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;

import java.util.List;

/** テキストユニットでインプット内部接続クライアント
 */
public interface ITUInputConnectionClient
{
	/** テキストモデルを返す。 */
	public TextModel getTextModel();
	
	/** MazecAction クラスインスタンスを返す */
	public MazecAction getMazecAction();
	
	/** 選択範囲を返す。 */
	public TextRange getSelectedTextRange();

	public void selectRangeAfterSendStrokes(int i);

	/** getComposingSpan
	 * @return 編集中（composing）スパンを返す
	 */
	TextRange getComposingSpan ();

	/** setComposingSpan
	 * 編集中（composing）スパンを設定する
	 * @param textRange
	 */
	void setComposingSpan (TextRange textRange);

	void setQueueing(boolean b);

	void insertStrokes(List<IHandwriteStrokes> strokesArray, String composingText);

	void setSupportReedit(boolean b);

	boolean requestCursorUpdates(int cursorUpdateMode);

	void setDuringInsertComposingText(boolean b);

	void setNeedsCheckCaretHideOrNot(TextPosition location);

	void applyBackgroundColorToMazec();

	void skipStrokeReedit();

	void endReconvertTaskIfNeeded();

	List<Object> getUndoDatasForComposingText();
}
