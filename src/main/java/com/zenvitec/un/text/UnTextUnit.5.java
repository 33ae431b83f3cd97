package com.zenvitec.un.text;
import android.content.Context;
import android.graphics.PointF;
import android.view.inputmethod.InputMethodManager;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.model.undo.TextUndoDataExecutor;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController
		implements  IUnTextUnitDelegate,
			        ITUInputConnectionClient,
		            ITextUndoManager,
			        IUndoOrRedoEventHandler,
			        LongPressListener,
			        ViewportListener,
			        UiDialog.OnGlobalShowDismissListener,
			        NtMazecImsManager.ToggleListener,
			        INsDirectionHandler,
			        IStringWithStrokesArrayDelegate {
    
	private boolean editing;

	private ControllerContext.MediaType mediaType;
	private NtDocument.EditMode editMode;
	
    private TextSprite textSprite;

    ReeditMode _reeditMode;
    TextPosition _fromPosOnSearchNextReeditRange;
    private UnRubberBandSupport _rubberBand;
    private SelectionModifierCursorController selModCurCtrl;
    
    private ViewForSoftInput _viewForSI;
    private Map<String, Object> preResizeUndoData = null;
    private boolean duringChangeFontSizeAttr = false;

	@Override
	protected void setSpriteGeometry(GeometricProps prop) {
		super.setSpriteGeometry(prop);
		
		textSprite.boundsChange();
		
	}

    public boolean isContentEmpty() {

        return getTextModel().isContentEmpty();
    }

    /**
     * performCommand
     * 
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext options) {

		// Every command, handled here or not, also falls through to the superclass.
		switch (command) {
		case CMD_FONTSIZE_BIGGER:
			// The step is +1 or -1 for bigger and smaller.
			this.commandTextUnitFontSizeIncDec(1.0F);
			break;
			
		case CMD_FONTSIZE_SMALLER:
			this.commandTextUnitFontSizeIncDec(-1.0F);
			break;
			
		case CMD_TEXT_SHOW_CONTEXT_MENU:
			this.appearContextMenu();
			break;
			
		case CMD_TEXT_INPUTSTYLE_BAR:
			commandTextInputStyleBar();
			break;

		case CMD_PASTE:
			commandPaste();
			break;

		case CMD_COPY:
			commandCopy();
			break;

		case CMD_CUT:
			commandCut();
			break;

		default:
			break;
		}

		return super.performCommand(command, options);
    }
    
    ///
	// ITUInputConnectionClient implements
    ///
    public ITextInput getTextInput() {
    	
        return getTextModel();
    }
    
    public void notifySelectedRangeChanged() {
        this.notifySelectedRangeChanged(false, false);
    }
    
    public void notifySelectedRangeChanged(boolean doSpellCheck) {
        this.notifySelectedRangeChanged(doSpellCheck, false);
    }
    
    public void notifySelectedRangeChanged(boolean doSpellCheck, boolean forceSpellCheck) {
        MazecAction mazecAction = getMazecAction();
        if ( null != mazecAction ) {
            mazecAction.notifyCursorChanged(getTextModel().getStrokesBeforeCaret());
        }
        
        this.updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
        
        final TextRange range = this.getSelectedTextRange();

        // スペルミスチェック
        if ( isCheckSpellingWhenTyping() &&
             ((doSpellCheck && range.isEmpty()) || forceSpellCheck) ) {
        	
            StringAttributes strAttr = CmUtils.as(getTextModel().getAttributesInRange(range), StringAttributes.class);
        	if ( null != strAttr && ! strAttr.isSpellErrorMark() ) {
        		
		        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
		            @Override
		            public void run() {
			            checkSpellingAt(range.getEnd(), new IAction1<List<HotSpotLocation>>() {
                            public void perform(List<HotSpotLocation> newSpellErros) {
                                setNeedsDisplay();
                            }
                        });
		            }
		        });
        	}
        }

        InputMethodManager imm = null;
        if (null != this._viewForSI) {
        	imm = (InputMethodManager)_viewForSI.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
        }
		if (null != imm) {

			TextModel textModel = this.getTextModel();
			// Offsets for the IME are counted from the start of the document. The selection is
			// collapsed to the range end, and -1/-1 means there is no composing span.
			int newSelStart = textModel.offsetFromPosition(textModel.beginningOfDocument(), range.getEnd());
			int newSelEnd   = newSelStart;
			int newCandStart = -1;
			int newCandEnd   = -1;
			
			if( null != composingSpan ){
				newCandStart = textModel.offsetFromPosition(textModel.beginningOfDocument(), composingSpan.getStart());
                // The candidate end is the span length added to its start offset.
                newCandEnd   = newCandStart + textModel.offsetFromPosition(composingSpan.getStart(), composingSpan.getEnd());
			}

			imm.updateSelection(this._viewForSI, newSelStart, newSelEnd 
		                            , newCandStart, newCandEnd);
			notifyImeCaretPos();
		}
    }
    
    private enum SetRenderStrokesSwitch {
        TOGGLE,
        OFF,
        ON
    }

    enum CancelModeType {
        Menu,
        MenuAndStrokeReedit
    }

    private static class UndoPerformer extends NtControllerUndoPerformer {
    	
	    @Override
	    public boolean checkUndoModelVersion(IModel undoModel) {
	    
	        boolean result = true;
	        
	        String undoModelType = undoModel.getModelType();
	        int    undoVersion = undoModel.getVersion();
	        
	        // Only version 2 of "textUnitUndo" is accepted; other versions and unknown types are
	        // rejected.
	        if ( undoModelType.equals("textUnitUndo") ) {
	            if ( 2 != undoVersion ) {
					result = false;
				}
			}
			else {
                CmLog.info("unknown undo model type ({0})", undoModelType);
				result = false;
			}
			return result;
		}
	
	}

    /**
     * Negative values mark the pending variants of Reedit and Reconvert.
     */
    enum ReeditMode {
        ReNone(0),
        Reedit(1),
        Reconvert(2),
        RePendingReedit(-1),
        RePendingReconvert(-2);

        private int _value;

        ReeditMode(int value) {
            _value = value;
        }

        public int toIntValue() {
            return _value;
        }

        /**
         * Returns null when no mode matches the value.
         */
        public static ReeditMode fromIntValue(int value) {
            for (ReeditMode mode : values()) {
                if (mode.toIntValue() == value) {
                    return mode;
                }
            }
            return null;
        }
    }

    public void insertStrokes(List<IHandwriteStrokes> strokesArray, String characterString) {
        
        // 再変換中なら再変換タスクを終了する。
        this.endReconvertTaskIfNeeded();
        
    	// Stage queueing brackets the model change so that drawing sees only the finished insert.
    	this.getStage().setQueueing(true);
    	
        if ( null == characterString ) {
        	// テキスト変換結果が無いときは、ストロークのまま挿入する。
            this.getTextModel().insertStrokes(strokesArray);
        }
        else {
        	// テキスト変換結果があるときは、文字列をストロークと共に挿入する。
            this.getTextModel().insertText(characterString, strokesArray);
        }
        this.setNeedsCheckCaretHideOrNot(this.getSelectedTextRange().getEnd());

    	this.getStage().setQueueing(false);
    	
        // 再編集時、次の再編集範囲の検索開始位置をカレット位置にする。
        if ( this.isStrokeReeditMode() ) {
            // Only stroke reedit advances the search start, and it does so after queueing ends and
            // the caret has moved.
            _fromPosOnSearchNextReeditRange = this.getSelectedTextRange().getEnd();
        }
        this.reeditNextStrokesLaterIfNeeded();
        cancelMode(CancelModeType.Menu);
    }
    
    public void skipStrokeReedit() {
        if ( this.isStrokeReconvertMode() ) {
            // 再変換中ならキャンセルする。
            this.cancelReconvertTask();
        }
         
        this.reeditNextStrokesLaterIfNeeded();
    }
        
    public void performUndoOrRedo(boolean isUndo, IModel undoOrRedoModel) {
        
        String undoModelType = undoOrRedoModel.getModelType();
        if ( undoModelType.equals("textUnitUndo") ) {
			performTextEditUndoOrRedo(isUndo, undoOrRedoModel);
		}
		else {
            CmLog.info("unknown undo model type ({0})", undoModelType);
		}
	}
	
    private void performTextEditUndoOrRedo(boolean isUndo, IModel undoOrRedoModel) {
        String undoModelType = undoOrRedoModel.getModelType();
        if ( undoModelType.equals("textUnitUndo") ) {

            // A live reconvert task is cancelled, and thereby undone, before this undo or redo is
            // applied.
            if ( null != _undoDatasForReconvert ) {
            	this.cancelReconvertTask(); 
            }
	            
			// アンドゥ、リドゥ処理の前にこのオブジェクトのStageを待機状態にする。
			this.getStage().setQueueing(true);

			undoSelfBufferOff();

            List<Object> undoTasks = undoOrRedoModel.getPropertyAsList("undoDatas");
            // A fresh list captures records produced while replaying, which then become the
            // model's data for the reverse direction.
            this.undoDatas = new ArrayList<Object>();

            try {

                this.getTextModel().processUndoTask(undoTasks, isUndo);

                Map<String, Object> selectedTextRangeJSON;

                if ( isUndo ) {
                    selectedTextRangeJSON = undoOrRedoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore");
                }
                else {
                	selectedTextRangeJSON = undoOrRedoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
                }
                // The line table is rebuilt before the selection is restored so that positions
                // resolve against the current text.
                this.getTextModel().needsRemakeLineTable(null);
                if ( null != selectedTextRangeJSON ) {
                    TextRange newSelRange = TextUndoDataExecutor.createTextRange(selectedTextRangeJSON);
                    this.setSelectedTextRange(newSelRange);
                    
                    String taskName = undoOrRedoModel.getPropertyAsString("taskName");
					
					if ( null != taskName ) {
						// Only text-changing tasks clear the spell-error marks at the restored
						// caret.
						if ( taskName.equals("insertText") ||
							 taskName.equals("insertTextWithStrokes") ||
							 taskName.equals("deleteBackward") ||
							 taskName.equals("deleteForward") ||
							 taskName.equals("cut") ||
							 taskName.equals("paste") ) {
							removeSpellErrorLocations(newSelRange.getEnd());
						}
					}
					
                    this.notifySelectedRangeChanged(true, true);
                    
					// 範囲指定状態だったときのみ、カーソルを表示させる。
					if ( ! this.getSelectedTextRange().isEmpty() ) {
						if ( ! this.isInComposition() ) {
							if ( this.textSprite.isRedererCursor() ) {
								CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			                        @Override
			                        public void run() {
										selModCurCtrl.show();		// 選択カーソルの表示
									}
								});
							}
						}
					}
                }
				
				// Runs only if processing did not throw.
				undoOrRedoModel.setProperty("undoDatas", this.undoDatas);

            } finally {
                
                this.undoDatas = null;
                undoSelfBufferOn();
                this.getStage().setQueueing(false);
				
                if (this.hasFocus()) {
					_rubberBand.update();
				}
            }
        }
    }    
    
    // undo/redo performer
    public static void registerPerformer(IModelManager targetModelManager) {
    	
	    UndoPerformer undoPerformer = new UndoPerformer();
	    targetModelManager.registerUndoPerformer("textUnitUndo", undoPerformer);
	}
	
	public static void unregisterPerformer(IModelManager targetModelManager) {

	    // Registering null removes the performer for this model type.
	    targetModelManager.registerUndoPerformer("textUnitUndo", null);
	}
	
    private boolean _duringInsertComposingText = false;
    public void setDuringInsertComposingText(boolean isDuringInsertComposingText) {

        _duringInsertComposingText = isDuringInsertComposingText;
        // The IME caret position is reported once composing insertion ends.
        if ( ! isDuringInsertComposingText ) {
            // 合成テキストの挿入が終わったら、ImeCaretの位置を通知しておく。
            this.notifyImeCaretPos();
        }
    }

    private List<Object> undoDatas = null;
    
	/**
	 * テキスト編集開始通知を受ける。
	 */
	public void startEditTextTask(String taskName) {

	    // Composing-text insertion is collected into its own list, so it neither opens nor closes
	    // a regular undo task. endEditTextTask mirrors this check, so the pair stays balanced.
	    if ( _duringInsertComposingText ) {
	        return;
	    }
	    this.undoDatas = new ArrayList<Object>();

        this.undoModel = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
        undoModel.setProperty("undoSelectedTextRangeBefore", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
        undoModel.setProperty("taskName", taskName);
	}
	
    private IModel undoModel = null;
    
    private TextRange composingSpan;

	private void startReconvertTask(TextRange textRange) {
	    _undoDatasForReconvert = new ArrayList<Object>();
        _undoModelForReconvert = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
        _undoModelForReconvert.setProperty("undoSelectedTextRangeBefore", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
	    
	    // The reconvert range is widened to whole entries: start at offset 0 of the first entry,
	    // end at offset 0 of the entry before the range end. For example, a range ending at entry
	    // 5 switches entries through 4.
	    TextPosition switchRangeStart = new TextPosition(textRange.getStart().swsaOffset, 0);
	    TextPosition switchRangeEnd   = new TextPosition(textRange.getEnd().swsaOffset-1, 0);
	    TextRange lastSwitchedRange = new TextRange(switchRangeStart, switchRangeEnd);

	    setRenderStrokes(SetRenderStrokesSwitch.ON, lastSwitchedRange);
	    
	    StringWithStrokesArray stringWsArray = this.getTextModel().getStringWsArrayObject();
	    StringWithStrokes stringWs = stringWsArray.textsAtIndex(switchRangeEnd.swsaOffset);
	    // A trailing newline is split into its own entry so that the reconverted entry no longer
	    // contains it.
	    if ( stringWs.stringEndWithNewLineChar() ) {
			// 末尾が改行文字の場合には改行を別swsに分割する。
	        stringWsArray.splitLastNewLineChar(switchRangeEnd.swsaOffset);
		}
	}

	/**
	 * テキスト編集終了通知を受ける。
	 */
	public void endEditTextTask() {

	    if ( _duringInsertComposingText ) {
	        return;
	    }
        // Assumes startEditTextTask ran first; otherwise undoModel is null.
        undoModel.setProperty("undoSelectedTextRangeAfter", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
		undoModel.setProperty("undoDatas", this.undoDatas);
		this.undoDatas = null;

        // Registration is deferred while the line table must be rebuilt, earlier deferred entries
        // exist, or composition is active, which keeps entries in order behind those already
        // buffered.
        if ( this.getTextModel().getLineTable().needsReconstruct || this.existUndoDataInSelfBuffer() || this.isInComposition() ) {
        	// すぐには登録せず、セルフバッファに溜める。
            this.addUndoDataToSelfBuffer(this.undoModel);            
        }
        else {
	        final EditContext editContext = this.beginEdit(null);
	        editContext.addUndo(this.undoModel, true);
	        this.endEdit(editContext);
        }
        this.undoModel = null;
	}

    private IModel _undoModelForReconvert = null;
    private boolean _duringCancelReconvertTask = false;
    
    private void endReconvertTask() {
        // An empty reconvert produces no undo entry. A non-empty one goes to the self buffer
        // rather than straight to the edit context.
        if ( _undoDatasForReconvert.size() > 0 ) {
	        
            _undoModelForReconvert.setProperty("undoSelectedTextRangeAfter", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
            _undoModelForReconvert.setProperty("undoDatas", _undoDatasForReconvert);
            
            _undoDatasForReconvert = null;
            
            this.addUndoDataToSelfBuffer(_undoModelForReconvert);
        }
        else {
            _undoDatasForReconvert = null;
		}
		_undoModelForReconvert = null;
    }
	
	public void endReconvertTaskIfNeeded() {
	    
	    if ( ReeditMode.Reconvert == _reeditMode ) {
			this.endReconvertTask();
		}
	}
	
    public void cancelReconvertTask() {
	    _duringCancelReconvertTask = true;
	    try {
	        // Throws if no reconvert task was started, since the list is then null.
	        if ( _undoDatasForReconvert.size() > 0 ) {
    	        
    	        _undoModelForReconvert.setProperty("undoSelectedTextRangeAfter", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
    	        _undoModelForReconvert.setProperty("undoDatas", _undoDatasForReconvert);
                
                TextRange newSelRange = null;
                // For a pending reconvert, an end that falls inside a string entry rendered as
                // strokes is snapped to the entry boundary, the start to its beginning and the end
                // to the start of the next entry. The saved before and after ranges are dropped,
                // so the undo below does not restore them and newSelRange is applied instead.
                if ( ReeditMode.RePendingReconvert == _reeditMode ) {
                    TextPosition selStart = this.getSelectedTextRange().getStart();
                    TextPosition selEnd   = this.getSelectedTextRange().getEnd();
                    
                    TextPosition newStartPos, newEndPos;
                    StringWithStrokes    stringWs = this.getTextModel().getStringWsArrayObject().textsAtIndex(selStart.swsaOffset);
                    if ( stringWs.hasString() && stringWs.isRenderStrokes() && selStart.textOffset > 0 ) {
                        newStartPos = new TextPosition(selStart.swsaOffset, 0);
                    }
                    else {
                        newStartPos = new TextPosition(selStart);
                    }
                    stringWs = this.getTextModel().getStringWsArrayObject().textsAtIndex(selEnd.swsaOffset);
                    if ( stringWs.hasString() && stringWs.isRenderStrokes() && selEnd.textOffset > 0 ) {
                        newEndPos = new TextPosition(selEnd.swsaOffset + 1, 0);
                    }
                    else {
                        newEndPos = new TextPosition(selEnd);
                    }
                    newSelRange = new TextRange(newStartPos, newEndPos);
                    
                    _undoModelForReconvert.deleteProperty("undoSelectedTextRangeBefore");
                    _undoModelForReconvert.deleteProperty("undoSelectedTextRangeAfter");
                }
                
    	        // Cleared before the undo runs, because performTextEditUndoOrRedo cancels the
    	        // reconvert task again whenever this list is non-null.
    	        _undoDatasForReconvert = null;
    	        
    	        this.performTextEditUndoOrRedo(true, _undoModelForReconvert);
    	        
                if ( null != newSelRange ) {
                    this.setSelectedTextRange(newSelRange);
                }
    	    	
    	    }
    	    else {
    	        _undoDatasForReconvert = null;
    		}
    		_undoModelForReconvert = null;
	    }
	    finally {
	        // Reset in finally so the flag never stays set after an exception during the undo.
	        _duringCancelReconvertTask = false;    
	    }
	}
	
	// composingText
	private List<Object> undoDatasForComposingText = new ArrayList<Object>();
	public List<Object> getUndoDatasForComposingText() {
	    return undoDatasForComposingText;
	}
	
	// 
    // undo datas for reconvert
	// 
    private List<Object> _undoDatasForReconvert = null;
 
	// 
    // undo datas for changing unit size by remakeLineTable
	// 
	private List<Object> undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<Object>();
	private static ThreadLocal<Boolean> duringChangeUnitSizeByRemakeLineTable = null;
	
	/**
	 * アンドゥタスクにアンドゥデータを追加する。
	 */
	public void addUndoData(Map<String, Object> undoData) {

	    // A pending reconvert task takes priority: while _undoDatasForReconvert is non-null, every
	    // undo record goes there and no other buffer sees it. The branches are exclusive, so a
	    // record lands in at most one list.
	    if ( null != _undoDatasForReconvert ) {
	        _undoDatasForReconvert.add(undoData);
	    }
	    else if ( duringChangeUnitSizeByRemakeLineTable.get() ) {
	        undoDatasForChangeUnitSizeByRemakeLineTable.add(undoData);
	    }
	    else if ( _duringInsertComposingText ) {
		    undoDatasForComposingText.add(undoData);
	    }            
	    else if ( null != this.undoDatas ) {
	    	undoDatas.add(undoData);   
		}
		// Independent of which list received the record: during a font-size attribute change, the
		// last overwrite-attributes record is kept in preResizeUndoData, and a later match
		// replaces an earlier one.
		if (duringChangeFontSizeAttr) {
			String name = (String) undoData.get("name");
			if (name != null
					&& ("overwriteStringAttributes".equals(name) || "overwriteStrokesAttributes"
							.equals(name))) {
				preResizeUndoData = undoData;
			}
		}
	}

    public GeometricProps getGeometricUndoOrRedo(final GeometricProps props){
	    
	    // Only the properties present in props are filled, taken from the current model; missing
	    // model values read as 0.
	    final GeometricProps undoRedoProps = new GeometricProps();
	    if( props.origin != null )
	    {
	    	float x = (float)getModel().getPropertyAsDouble("x", 0);
        	float y = (float)getModel().getPropertyAsDouble("y", 0);
        	undoRedoProps.origin = new PointF(x,y);
	    }
	    if( props.size != null )
	    {
        	float width = (float)getModel().getPropertyAsDouble("width", 0);
        	float height = (float)getModel().getPropertyAsDouble("height", 0);
        	undoRedoProps.size = new SizeF(width, height);
	    }
	    if( props.rotation != null )
	    {
			float rot = (float) getModel().getPropertyAsDouble("rotation", 0);
			undoRedoProps.rotation = rot;
        }
        if( props.contentScale != null )
        {
        	undoRedoProps.contentScale = (float)getContentScale();
        }

	    return undoRedoProps;
	}

    public void setGeometricUndoOrRedo(final GeometricProps props, final IModel drUndoModel, final boolean isUndo, final boolean runOnUIThread){

        final GeometricProps capturedProps = props;
        final IModel capturedDrUndoModel = drUndoModel;
        final boolean capturedIsUndo = isUndo;

        Runnable action = new Runnable() {
            public void run() {
                setGeometricUndoOrRedoCore(capturedProps, capturedDrUndoModel, capturedIsUndo);
            }
        };

        // When true the action runs through the synchronous UI-thread call, otherwise it is posted
        // asynchronously.
        if ( runOnUIThread == true ) {
            CmTaskManager.getInstance().safeRunOnUIThread(action);
        }
        else {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(action);
        }
    }

	public void setGeometricUndoOrRedoCore(GeometricProps props, IModel drUndoModel, boolean isUndo) {
	
	    // Ordering is mirrored: on redo the nested undo model is replayed before this unit's
	    // geometry is written, and on undo it is replayed after, so each direction reverses the
	    // other.
	    if ( ! isUndo && null != drUndoModel ) {
			IModelManager modelManager = drUndoModel.getModelManager();
			modelManager.callUndoPerformer(drUndoModel, isUndo);
		}

		boolean updateGeometricOfParagraph = false;

		if( props.origin != null )
	    {
	    	getModel().setProperty("x", props.origin.x);
	    	getModel().setProperty("y", props.origin.y);
	    	updateGeometricOfParagraph = true;
	    }
	    if( props.size != null )
	    {
	    	getModel().setProperty("width", props.size.width);
	    	getModel().setProperty("height", props.size.height);
	    }
	    if( props.rotation != null )
	    {
	    	getModel().setProperty("rotation", props.rotation);
	    	updateGeometricOfParagraph = true;
	    }
	    if( props.contentScale != null )
		{
			 setContentScale(props.contentScale.floatValue());
		}			
		
		if ( isUndo && null != drUndoModel ) {
			IModelManager modelManager = drUndoModel.getModelManager();
			modelManager.callUndoPerformer(drUndoModel, isUndo);
		}

	    
        // Only redo with a nested model re-runs the self-adjusting geometry pass; undo relies on
        // the restored model values alone.
        if (  ! isUndo && null != drUndoModel ) {
	        setGeometricPropsSelf(props, null, getTextModel().unitWidthSelfAdjustment, true, true, null, false, null, false);
        }
	        
		setSpriteGeometry(new GeometricProps());

		updateMaxMaxWidth();

		this.setNeedsDisplay();

		// Only origin or rotation changes move tagged paragraphs; a size-only change notifies
		// nobody. Paragraphs without a style tag id are skipped, and an empty list sends no
		// notification.
		if (updateGeometricOfParagraph) {
			List<CtTaggableObject> movedParagArray = new ArrayList<CtTaggableObject>();

			ParagraphTable paragTable = this.getTextModel().getParagraphTable();
			int count = paragTable.count();
			for (int ix = 0; ix < count; ix++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(ix);
				String tagId = (paragraphInfo.getParagraphStyle() != null ? paragraphInfo.getParagraphStyle().getTagId() : null);
				if ( tagId != null ) {
					movedParagArray.add(paragraphInfo);
				}
			}

			if (movedParagArray.size() > 0) {
				this.notifyObjectsGeometricChanged(movedParagArray);
			}
		}
	}

	private void checkVisibleCursor() {
		boolean current = textSprite.isRedererCursor();
		boolean visible = false;

		// The cursor is shown only while editing, with no media type and in edit mode; it is
		// redrawn only when visibility changes.
		if (editing) {
			if (ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType)
			{
				if (NtDocument.EditMode.EDITMODE == this.editMode) {
					visible = true;
				}
			}
		}

		if(current != visible){
		textSprite.setRendererCursor(visible);
		this.setNeedsDisplay();
	}
    }
}
