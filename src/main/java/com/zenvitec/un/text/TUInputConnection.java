/*
 * Connects an input method to the client's TextModel. Composing text from the input method is
 * inserted into the model with composing attributes and tracked as the client's composing span;
 * commitText later replaces it with the final text, and finishComposingText commits it in place
 * while keeping the caret offset. When the client provides an undo-data list, each composing step
 * records selection undo data, and commitText replays that data to revert the composing insertion.
 * Edits are bracketed by the client's queueing flag and the model manager lock. Private commands
 * carry handwriting strokes, pen index changes and re-edit notices to the client or to application
 * settings. Several other callbacks only log and return false, 0, null or an empty string.
 */
package com.zenvitec.un.text;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.mazecapi.Strokes;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeUtil;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

///
///	InputConnection for TextView
///	

public class TUInputConnection extends BaseInputConnection {
	
	//+--------------------------------------------------------------------------------
	///	DEBUG定数
	///
	private boolean	DEBUG	= true;
	
	//+--------------------------------------------------------------------------------
	///	Constructor
	///
	public TUInputConnection(View view, ITUInputConnectionClient client) {
		// Passing true as fullEditor tells BaseInputConnection this view is a real editor and not
		// its dummy-editable mode.
		super(view, true);
		_client = client;
	}
	
	//+--------------------------------------------------------------------------------
	///	InputConnectionがバッチ処理を開始した際に呼ばれる
	///
	@Override
	public boolean beginBatchEdit() {
		if (DEBUG) CmLog.info("beginBatchEdit");
		// Returning false reports that no batch edit is in progress; later calls are applied one
		// by one, not deferred.
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	メタキーの状態をクリアする際に呼ばれる
	///
	@Override
	public boolean clearMetaKeyStates(int states) {
		if (DEBUG) CmLog.info("clearMetaKeyStates: states=%d", states);
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドが補完結果を送信した際に呼ばれる
	///
	@Override
	public boolean commitCompletion(CompletionInfo text) {
		if (DEBUG) CmLog.info("commitCompletion: text=%s", text.toString());
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドが訂正結果を送信した際に呼ばれる
	///
	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		if (DEBUG) CmLog.info("commitCorrection: correctionInfo=%s", correctionInfo.toString());
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	カーソル周辺テキストを削除する際に呼ばれる
	///
	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		if (DEBUG) CmLog.info("deleteSurroundingText: beforeLength=%d, afterLength=%d", beforeLength, afterLength);

		boolean ret = false;
		
		// A missing model, an active composition or a non-empty selection all make the call return
		// false with the text untouched.
		TextModel	model		= _client.getTextModel();
		if (model != null){
			TextRange	composingSpan	= _client.getComposingSpan(); 
			TextRange	selTextRange	= model.getSelectedTextRange();
			
			// 未確定文字がなく、選択範囲が空の場合のみ削除する
			if ((composingSpan==null) && selTextRange.isEmpty()) {
				model.deleteSurroundingText(beforeLength, afterLength);
				ret = true;
			}
		}
		return ret;
	}
	
	//+--------------------------------------------------------------------------------
	///	インプットメソッドがバッチ処理を終了した際に呼ばれる
	///
	@Override
	public boolean endBatchEdit() {
		if (DEBUG) CmLog.info("endBatchEdit");
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	カーソル位置の大文字入力モードを取得する際に呼ばれる
	///
	@Override
	public int getCursorCapsMode(int reqModes) {
		if (DEBUG) CmLog.info("getCursorCapsMode: reqModes=%d", reqModes);
		// Always 0, whatever reqModes asks for, so the input method gets no capitalisation hint.
		return 0;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドからテキストを取得する際に呼ばれる
	///
	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		if (DEBUG) CmLog.info("getExtractedText: request=%s, flags=%d", request.toString(), flags);
		// Null tells the input method that extracted text is not available.
		return null;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドから選択されたテキストを取得する際に呼ばれる
	///
	@Override
	public CharSequence getSelectedText(int flags) {
		if (DEBUG) CmLog.info("getSelectedText: flags=%d", flags);
		// Returns an empty string whatever the model's selection is.
		return "";
	}
	
	//+--------------------------------------------------------------------------------
	///	インプットメソッドからカーソル直前のテキストを取得する際に呼ばれる
	///
	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) {
		if (DEBUG) CmLog.info("getTextBeforeCursor: n=%d, flags=%d", n, flags);
		CharSequence	ret;
		TextModel	model		= _client.getTextModel();
		if (model == null) {
			ret = "";
		} else {
			// Normalising puts start before end even for a backward selection. Text is read up to
			// the selection start: for a selection at offsets 10..14 and n=3, the range is 7..10.
			TextRange	selTextRange	= model.getSelectedTextRange().getNormalizedTextRange();
			
			TextPosition posStart = model.positionFromPosition(selTextRange.getStart(), -n, false);
			TextRange range = new TextRange(posStart, selTextRange.getStart());
			ret = model.textInRange(range, true);
			// A null result from the model is reported as empty text, never as null.
			if (ret == null)ret = "";
		}
		return ret;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドからカーソル直後のテキストを取得する際に呼ばれる
	///
	@Override
	public CharSequence getTextAfterCursor(int n, int flags) {
		if (DEBUG) CmLog.info("getTextAfterCursor: n=%d, flags=%d", n, flags);
		CharSequence	ret;
		TextModel	model		= _client.getTextModel();
		if (model == null) {
			ret = "";
		} else {
			TextRange	selTextRange	= model.getSelectedTextRange().getNormalizedTextRange();
			
			// Mirror of getTextBeforeCursor, anchored at the normalised end: for a selection at
			// offsets 10..14 and n=3, the range is 14..17.
			TextPosition posEnd = model.positionFromPosition(selTextRange.getEnd(), n, false);
			TextRange range = new TextRange(selTextRange.getEnd(), posEnd);
			ret = model.textInRange(range, true);
			if (ret == null)ret = "";
		}
		return ret;
	}

	//+--------------------------------------------------------------------------------
	///	コンテキストメニューのアクションを実行する際に呼ばれる
	///
	@Override
	public boolean performContextMenuAction(int id) {
		if (DEBUG) CmLog.info("performContextMenuAction: id=%d", id);
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドがエディタアクションを実行する際に呼ばれる
	///
	@Override
	public boolean performEditorAction(int editorAction) {
		if (DEBUG) CmLog.info("performEditorAction: editorAction=%d", editorAction);
		return super.performEditorAction(editorAction);
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドから独自IMEコマンド実行された際に呼ばれる
	///
	@Override
	public boolean performPrivateCommand(String action, Bundle data) {
		if (DEBUG) CmLog.info("performPrivateCommand: action=%s, data=%s", action, data == null ? "null" : data.toString());
		
		// Without a model, no action is handled and the base class decides the result.
		if (_client.getTextModel() == null) { return super.performPrivateCommand(action, data); }
		
		if ("com.zenvitec.mazecapi.client_notify.input_start".equals(action)) {
			// 入力開始時に再編集対応の有無を受け取り、ペン情報と背景色を通知する
			_client.setSupportReedit(data.getBoolean("support_reedit", false));
			_client.getMazecAction().sendPenInfo();
			_client.applyBackgroundColorToMazec();
			
		}
		else if("com.zenvitec.mazecapi.client_action.commit".equals(action)){
			// The Bundle needs this class's loader so it can unparcel the StrokesAndStyles object,
			// which the default loader cannot resolve.
			data.setClassLoader(getClass().getClassLoader());
			String text = data.getString("text", null);
			StrokesAndStyles strokesAndStyles = (StrokesAndStyles) data.getParcelable("stroke_data");
			List<Strokes> apiStrokesList = strokesAndStyles.getStrokesList();
			// The strokes are converted to the client's handwriting-stroke type and inserted
			// together with the text that came with them.
			List<IHandwriteStrokes> strokesList = StrokeUtil.convertStrokesListFromNA(apiStrokesList);
			_client.insertStrokes(strokesList, text);
		}
		else if("com.zenvitec.mazecapi.action_reply.set_strokes".equals(action)){
			int count = data.getInt("count");
			// The reply carries how many strokes were sent, and the client uses that count to
			// choose the range to select.
			_client.selectRangeAfterSendStrokes(count);
		}
		else if("com.zenvitec.mazecapi.client_action.skip_reedit".equals(action)){
			_client.skipStrokeReedit();
		}
		else if("com.zenvitec.mazecapi.client_notify.properties_changed".equals(action)){
			// The stored index changes only when the notice includes it, so other property changes
			// leave the saved tab as it is.
			if(data.containsKey("cur_pen_index")){
				int curPenIndex = data.getInt("cur_pen_index");
				curPenIndexChanged(curPenIndex);
			}
		}
		else if("com.zenvitec.mazecapi.client_action.edit_pen_style".equals(action)){
			// Unlike the properties notice, there is no key check here, so a missing index reads
			// as 0.
			int penIndex = data.getInt("cur_pen_index");
			showPenSettings(penIndex);
		}
		
		// Every handled action also falls through to the base implementation, and its result is
		// returned.
		return super.performPrivateCommand(action, data);
	}

	/**
	 * Saves the pen index as the current tab of the pen palette in user defaults.
	 */
	private void curPenIndexChanged(int curPenIndex){
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		userDefaults.setValue("MazecPenPaletteCurrentTab", curPenIndex);
	}
	

	/**
	 * Opens the pen attribute command through the window controller's command manager, passing the
	 * index and a flag that marks the request as coming from the handwriting input.
	 */
	private void showPenSettings(int penIndex) {
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		CmContext cxt = new CmContext();
		cxt.setExtData("index", penIndex);
		cxt.setExtData("fromMazec", true);
		ewc.getCommandManager().execCommand(NtCommand.CMD_SHOW_PEN_ATTR, cxt);
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドが全画面表示モードを通知する際に呼ばれる
	///
	@Override
	public boolean reportFullscreenMode(boolean enabled) {
		if (DEBUG) CmLog.info("reportFullscreenMode: enabled=%b", enabled);
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	キーイベントを送信する際に呼ばれる
	///
	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		if (DEBUG) CmLog.info("sendKeyEvent: event=%s", event.toString());
		
		// Key events need no special handling and go through BaseInputConnection's default
		// dispatch.
		return super.sendKeyEvent(event);
	}

	//+--------------------------------------------------------------------------------
	///	未確定のテキストの確定処理を行う際に呼ばれる
	///
	@Override
	public boolean finishComposingText() {
		if (DEBUG) CmLog.info("finishComposingText");
		boolean ret = false;
		
		TextModel	model		= _client.getTextModel();
		if(model != null){
			if(_client.getComposingSpan() != null){
				// The caret is saved as an offset from the document start because commitText
				// leaves the caret after the inserted text. Example: composing span at 2..8 with
				// the caret at 5, after the commit the caret is at 8, and it is moved back to 5.
				int offset = model.offsetFromPosition(model.beginningOfDocument(), model.getSelectedTextRange().getEnd());
				CharSequence composingText = model.getStringWsArrayObject().substringWithRange(_client.getComposingSpan(), false);
				commitText(composingText, 1);
				TextPosition pos = model.positionFromPosition(model.beginningOfDocument(), offset);
				model.setSelectedTextRange(new TextRange(pos));
			}
			// Returns true whenever a model exists, even when there was nothing to commit.
			ret = true;
		}
		return ret;
	}

	//+--------------------------------------------------------------------------------
	///	文字列を確定文字に置き換える際に呼ばれる
	///
	@SuppressWarnings("unchecked")
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		if(DEBUG) CmLog.info("commitText: text=%s, newCursorPosition=%d", text.toString(), newCursorPosition);
		boolean ret = false;
		
		TextModel	model		= _client.getTextModel();
		if( model != null ){
			//クィング開始
			_client.setQueueing(true);
			model.getModelManager().lock();
			try{
				// Undoデータの取得
				boolean isSupportUndo = _client.getUndoDatasForComposingText() != null ? true : false;
				if(isSupportUndo){
					model.processUndoTask(_client.getUndoDatasForComposingText(), true);
					_client.getUndoDatasForComposingText().clear();
				}
				else{
					if(_client.getComposingSpan() != null){
						model.setSelectedTextRange(_client.getComposingSpan());
						model.deleteBackward();
					}
				}
				// Empty text on an empty selection inserts nothing. Only a line-table rebuild from
				// the caret is requested, which is the path setComposingText uses to drop a
				// composition.
				if(text.length() == 0 && model.getSelectedTextRange().isEmpty() ){
					model.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(model.getSelectedTextRange().getEnd());
				}
				else{
					model.insertText(text.toString());
				}
			}
			finally{
				// The lock is released before queueing is switched off, reversing the order they
				// were taken in, and both happen even if the insert throws.
				model.getModelManager().unlock();
				_client.setQueueing(false);
			}
			
			//キャレットの非表示を解除する
			_client.setNeedsCheckCaretHideOrNot(_client.getSelectedTextRange().getEnd());
			
			// Clearing the span means later calls see no active composition.
			_client.setComposingSpan(null);
			ret = true;
		}

		return ret;
	}

	//+--------------------------------------------------------------------------------
	///	未確定文字を指定範囲に置き換える際に呼ばれる
	///
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (DEBUG) CmLog.info("setComposingText: text=%s, newCursorPosition=%d", text.toString(), newCursorPosition);
		boolean ret = false;
		
		TextModel	model		= _client.getTextModel();
		if (model == null){
			ret = false;
		}
		else{
			boolean isSupportUndo = _client.getUndoDatasForComposingText() != null ? true : false;
			
			// With undo support, empty composing text ends the composition: when a span exists,
			// commitText("") reverts its insertion and inserts nothing. Without undo support,
			// empty text takes the insert path below, which also leaves no span.
			if(isSupportUndo && (text.length() == 0)){
				if(_client.getComposingSpan() == null){
					_client.setComposingSpan(null);
				}
				else{
					commitText("", 1);
				}
				ret = true;
			}
			else{
				Attributes baseAttr = null;

				// Composing characters start from the attributes at the insertion point, so they
				// match the surrounding style.
				baseAttr = model.getAttributeForInsertTextOrStroke();

				List<StringAttributes> attrsList = null;
				
				// Spannable input gets per-character attributes built from its spans. Plain input
				// reuses one attribute object, marked with the composing underline, for every
				// character.
				if(text instanceof Spannable){
					attrsList = createStrAttrsListFromSpannable( ((Spannable)text), baseAttr);
				}
				else{
					MutableStringAttributes attrs;
					if (baseAttr != null) {
						if (baseAttr instanceof StringAttributes) {
							attrs = new MutableStringAttributes( (StringAttributes)baseAttr);
						} else {
							attrs = new MutableStringAttributes( baseAttr);
						}
					} else {
						attrs = new MutableStringAttributes();
					}
					attrs.setComposingUnderline(true);
					attrsList = new ArrayList<StringAttributes>(text.length()); 
					for(int idx=0; idx<text.length(); idx++){
						attrsList.add(attrs);
					}
				}
				
				//文字入力中である
				_client.endReconvertTaskIfNeeded();
				_client.setDuringInsertComposingText(true);
				try{
					// Undoデータの取得
					if(isSupportUndo)_client.getUndoDatasForComposingText().add(TextUndoDataCreator.createSetSelectedTextRange(model.getSelectedTextRange()));
					
					// An existing composing span is selected so that the insertion replaces it
					// rather than adding to it.
					if(_client.getComposingSpan() != null){
						model.setSelectedTextRange(_client.getComposingSpan());
					}
					// The start is kept as an offset and turned back into a position after
					// insertion. Example: inserting "ab" at offset 3 gives a composing span of
					// 3..5.
					int selStartOffsetOld = model.offsetFromPosition(model.beginningOfDocument(), model.getSelectedTextRange().getStart());

					_client.setQueueing(true);
					model.getModelManager().lock();
					try{
						// A null result from the insert leaves the selection where it was.
						TextPosition newPos = model.insertTextInternalCore( text , attrsList);
						if(newPos != null){
							model.validatePosition(newPos);
							model.setSelectedTextRange(model.textRangeFromPosition(newPos, newPos));
						}
						TextPosition selStartOld = model.positionFromPosition(model.beginningOfDocument(), selStartOffsetOld);
						// Empty text leaves no composing span, so a later commit has nothing to
						// replace.
						_client.setComposingSpan(text.length() > 0 ? new TextRange(selStartOld, newPos) : null);
						model.getSelectedTextRange().getEnd().lineEndPosition = true;
						model.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(model.getSelectedTextRange().getEnd());
					}
					finally{
						model.getModelManager().unlock();
						_client.setQueueing(false);
					}
					
					//キャレットの非表示を解除する
					_client.setNeedsCheckCaretHideOrNot(_client.getSelectedTextRange().getEnd());
				}
				finally{
					//文字入力中は解除された
					_client.setDuringInsertComposingText(false);
				}
				
				ret = true;
			}
		}
		return ret;
	}

	//+--------------------------------------------------------------------------------
	///	未確定文字領域を指定範囲に設定する際に呼ばれる
	///
	@Override
	public boolean setComposingRegion(int start, int end) {
		if (DEBUG) CmLog.info("setComposingRegion: start=%d, end=%d", start, end);
		
		boolean ret = false;
		TextModel	model		= _client.getTextModel();
		if( model != null ){
			boolean isSupportUndo = _client.getUndoDatasForComposingText() != null ? true : false;
			// Nothing happens for an empty or reversed range unless a composition is already
			// active, in which case it is finished and only a non-empty range replaces it.
			if( (start < end) || (_client.getComposingSpan() != null) ){
				if(_client.getComposingSpan() != null){
					// A composition that is already active is first committed in place.
					finishComposingText();
				}
				// After finishing the old composition, an empty or reversed range still returns
				// true without starting a new one.
				if(start >= end) return true;
				TextPosition posStart = model.positionFromPosition(model.beginningOfDocument(), start);
				// The end is measured from posStart by the range length: start=4 and end=7 give a
				// span three characters long starting at offset 4.
				TextPosition posEnd = model.positionFromPosition(posStart, end - start);
				TextRange range = new TextRange(posStart, posEnd);
				_client.setComposingSpan(range);
				
				_client.setDuringInsertComposingText(true);
				try{
					// Undoデータの取得
					if(isSupportUndo)_client.getUndoDatasForComposingText().add(TextUndoDataCreator.createSetSelectedTextRange(range));
					
					MutableStringAttributes attr = new MutableStringAttributes();
					attr.setComposingUnderline(true);
					// The flag limits the write to the composing underline, so other attributes in
					// the range stay as they are.
					model.putStringAttributes(attr, range, EnumSet.of(Attributes.PropertyFlag.ComposingUnderline));
				}
				finally{
					_client.setDuringInsertComposingText(false);
				}
				ret = true;
			}
		}
	
		return ret;
	}

	//+--------------------------------------------------------------------------------
	///	インプットメソッドが選択範囲を設定する際に呼ばれる
	///
	@Override
	public boolean setSelection(int start, int end) {
		if (DEBUG) CmLog.info("setSelection: start=%d, end=%d", start, end);
		// Selection requests from the input method are refused and the model's selection is not
		// changed.
		return false;
	}

	//+--------------------------------------------------------------------------------
	///	Privateメソッド
	///
	
	// 未確定文字列のスパンから文字ごとの属性リストを作成する
	private List<StringAttributes> createStrAttrsListFromSpannable(Spannable spannable, Attributes baseAttr){
		// Each character gets its own attribute object because span ranges overwrite characters
		// one by one, and a shared object would spread each change to the whole string.
		List<StringAttributes> attrsList = new ArrayList<StringAttributes>(spannable.length());
		for(int idx=0; idx<spannable.length(); idx++){
			MutableStringAttributes attr;
			if (baseAttr != null) {
				if (baseAttr instanceof StringAttributes) {
					attr = new MutableStringAttributes( (StringAttributes)baseAttr);
					// Composing colour, background and underline from the base are cleared so that
					// only the input method's spans set them. A base that is not StringAttributes
					// is copied unchanged.
					attr.resetComposingColor();
					attr.resetComposingBgColor();
					attr.setComposingUnderline(false);
				} else {
					attr = new MutableStringAttributes( baseAttr);
				}
			} else {
				attr = new MutableStringAttributes();
			}
			attrsList.add(attr);
		}
		
		// All CharacterStyle spans are applied in the order getSpans returns them; where spans
		// overlap on the same property, the later span wins.
		Object[] allStyle = spannable.getSpans(0, spannable.length(), CharacterStyle.class);
		for(Object span : allStyle){
			int start = spannable.getSpanStart(span);
			int end   = spannable.getSpanEnd(span);
			setSpanToStrAttrsList(span, start, end, attrsList);
		}
		
		return attrsList;
	}

	private void setSpanToStrAttrsList(Object span, int start, int end, List<StringAttributes> attrArray){
		// The overwrite object holds only the property of this span's type, and the flag set
		// limits the overwrite to that property. A span of any other type leaves the flag set
		// null.
		MutableStringAttributes owAttr = new MutableStringAttributes();
		EnumSet<Attributes.PropertyFlag> owFlag = null;
		
		if(span instanceof ForegroundColorSpan){
	    	int color = ((ForegroundColorSpan)span).getForegroundColor();
	    	owAttr.setComposingColor(color);
	    	owFlag = EnumSet.of(Attributes.PropertyFlag.ComposingColor);
	    }
	    // ForegroundColorSpan and BackgroundColorSpan are separate classes, so at most one of the
	    // first two branches applies to a span.
	    if(span instanceof BackgroundColorSpan){
	    	owAttr.setComposingBgColor( ((BackgroundColorSpan)span).getBackgroundColor() );
	    	owFlag = EnumSet.of(Attributes.PropertyFlag.ComposingBgColor);
	    }
		else if(span instanceof UnderlineSpan){
			owAttr.setComposingUnderline(true);
			owFlag = EnumSet.of(Attributes.PropertyFlag.ComposingUnderline);
		}
		// Span end is exclusive, so indices start..end-1 index straight into the per-character
		// list.
		for(int idx=start; idx<end; idx++){
			MutableStringAttributes attr = (MutableStringAttributes)attrArray.get(idx);
			attr.overwriteOtherAttributes(owAttr, owFlag);
		}
	}
	
	@Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
		// When the OS version check fails, the call returns false without asking the client.
		return !CmUtils.checkOsVersion(21) ?
        		false :
        		_client.requestCursorUpdates(cursorUpdateMode);
    }
	
	//+--------------------------------------------------------------------------------
	///	Members
	///
	private ITUInputConnectionClient	_client;
}
