package com.zenvitec.un.text;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController implements
    IUnTextUnitDelegate,
    ITUInputConnectionClient,
    ITextUndoManager,
    IUndoOrRedoEventHandler,
    LongPressListener,
    ViewportListener,
    UiDialog.OnGlobalShowDismissListener,
    NtMazecImsManager.ToggleListener,
    INsDirectionHandler,
    IStringWithStrokesArrayDelegate
{
    // 解除するモードの種類
    enum CancelModeType
    {
        Menu,
        MenuAndStrokeReedit
    }

    // 各種サブビュー
    private TextSprite textSprite;
    private ViewForSoftInput _viewForSI;

    private List<HotSpotLocation> hotSpotLocations;

    // リサイズ時のアンドゥ用データ
    private Map<String, Object> preResizeUndoData = null;
    private boolean inhibitAddSelfResizeUndo = false;

    // 編集中フラグ
    private boolean editing;

    // ラバーバンド
    private UnRubberBandSupport _rubberBand;


        /*
         **************************************************
         * フォーカス管理
         **************************************************
         */

    // フォーカスを外す
    @Override
    public void killFocus(boolean isFocusOutFromDescendents)
    {
        INtEditor editorPage = getEditorDelegate();
        if (editorPage != null) {
            editorPage.getTextUnitInputStyleBar().setUnitController(null);
        }
        
        // Modes are cancelled before the focus is cleared, while this unit is still the focused
        // one.
        cancelMode(CancelModeType.MenuAndStrokeReedit);
        clearBackgroundColorToMazec();

        // このユニットのフォーカスを解除
        if( this==UnTextUnitStateManager.sharedInstance().focusTextUnit() )
        {
            UnTextUnitStateManager.sharedInstance().setFocusTextUnit(null);
        }

        // ラバーバンドを終了
        _rubberBand.end();

        // リスナーを外す
        getInteractiveEventManager().removeLongPressListener(this);
        getInteractiveEventManager().removeViewportListener(this);

        // 編集フラグ
        if (editing) {
            editing = false;

            setNeedsDisplay();
        }

        // カーソルを非表示
        insPtCurCtrl.killFocus();
        selModCurCtrl.killFocus();

        // ＩＭＥを非表示
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().finishInput();
        }
        // The soft-input view is detached later on the UI thread. The editor is looked up again
        // then, because it can be gone by that time.
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                INtEditor activity = getEditorDelegate();
                if (activity != null) {
                    activity.detachViewForSoftInput(_viewForSI);
                }
            }
        });
        
        // 変換中テキストを確定
        if( getTextModel().unitControllerDelegate!=null )
        {
            TUInputConnection ic = _viewForSI._ic;
            ic.finishComposingText();
        }

        // トグルリスナーとダイアログリスナーを外す
        NtMazecImsManager.setToggleListener(null);
        UiDialog.removeOnGlobalShowDismissListener(this);
        
        // テキストユニットのデータを送信
        sendTextUnitData();
        
        // フォーカスが外れた場合、カーソルの表示状態を確認
        checkVisibleCursor();
        
        // フォーカスが外れた場合は文字ユニットのスプライトを編集モードからはずす
        textSprite.setRendererMarkInViewMode(false);

        // ホットスポットがある場合は行テーブルを作り直す
        if(hotSpotLocations != null && hotSpotLocations.size() > 0) {
            getTextModel().needsRemakeLineTable(null);
        }
        
        // ディレクタブルな場合はアンドゥをクリアする
        if( isDirectable() ) {
            NtEditorWindowController.getInstance().getDocument().clearUndo();
        }
    }
    
    @Override
    public void onToggleImeAndMazecHideAfter()
    {
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().finishInput();
        }
        // Passing null to restartInput ends input tied to the soft-input view after the toggle
        // hides it.
        InputMethodManager imm = (InputMethodManager)_viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
        if (imm != null) {
            imm.restartInput(null);
        }
    }
    
    @Override
    public void onToggleImeAndMazecShowBefore()
    {
        InputMethodManager imm = (InputMethodManager)_viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(_viewForSI);
        }
        if (NtMazecImsManager.isUseMazec())
        {
            // MAZECの入力接続を開始
            EditorInfo ei = new EditorInfo();
            ei.packageName = "";
            NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(ei),ei);
        }
    }


    // カーソル操作用コントローラ
    private InsertionPointCursorController insPtCurCtrl;
    private SelectionModifierCursorController selModCurCtrl;


	/*
     **************************************************
     * テキストモデル操作
     **************************************************
     */

    // このサブビューを更新
    private void update(IModel model)
    {
        float width = (float)model.getPropertyAsDouble("width", 0.0);
        float height = (float)model.getPropertyAsDouble("height", 0.0);
        getBaseSprite().setWidth(width);
        getBaseSprite().setHeight(height);
        
        // 反映
        textSprite.invalidate();

        updateMaxMaxWidth();
    }

    // サブビュー上の指定された位置以降を描画
    @Override
    public void setNeedsDisplayFrom( TextPosition fromPos ) {
        if( fromPos==null) {
            setNeedsDisplay();
        }
        else {
            LineTable lineTable = getTextModel().getLineTable();
            RectF r = getTextModel().caretRectInWholeViewForPosition(fromPos);
            // A position at the very start of the document always repaints from the top of the
            // view, with no line lookup.
            if (fromPos.swsaOffset == 0 && fromPos.textOffset == 0) {
            	r.top = 0;
            }
            else {
            	// Repainting starts below the line before the one holding fromPos, so a change
            	// that moves text back onto the previous line is redrawn too. On line 0 or 1 the
            	// area starts at 0.
            	int l = lineTable.getLineIndex(fromPos);            
            	if (l >= 1) {
            		l = l - 1;
            	}
            	LineInfo lineInfo = lineTable.getLineInfoAtIndex(l);
            	RectF lineRect = new RectF();
            	RectUtils.setOrigin(lineRect, lineInfo.origin);
            	RectUtils.setSize(lineRect, lineInfo.size);
            	if (l >= 1) {
            		r.top = lineRect.top + lineRect.height();
            	}
            	else {
            		r.top = 0.0f;
            	}
            }
            // The area reaches the left edge and the bottom of the sprite bounds, so everything
            // after fromPos is redrawn, not just its own line.
            RectF viewRect = new RectF();
            _sprite.buildBounds(viewRect);
            // Left is forced to 0 because a change can reflow every later line from its start.
            viewRect.left = 0;
            viewRect.top = r.top;
            setNeedsDisplay(viewRect );
        }
    }
    @Override
    public void setNeedsDisplay() {
        textSprite.invalidate();
    }
    public void setNeedsDisplay( RectF rect ) {
        Rect rect2 = new Rect();
        // roundOut widens to whole pixels, so an area with fractional edges is never clipped by
        // one pixel.
        rect.roundOut(rect2);
        textSprite.invalidate( new RectF( rect2 ) );
    }

    private RectF getInvalidateRangeRect(TextRange range) {
        RectF rect = new RectF();
        
        // An empty range repaints only the caret rect at its end.
        if( range.isEmpty() )
        {
            // Both ends are reached through the normalized range, so a selection made backwards
            // still gives start before end.
            rect = getTextModel().caretRectInWholeViewForPosition( range.getEnd() );
        }
        else
        {            
            TextRange tr = range.getNormalizedTextRange();
            TextPosition start = tr.getStart();
            TextPosition end = tr.getEnd();
            
            LineTable lineTable = getTextModel().getLineTable();

            int si = lineTable.getLineIndex(start);
            int ei = lineTable.getLineIndex(end);
            LineInfo sLineInfo = lineTable.getLineInfoAtIndex(si);
            LineInfo eLineInfo;
            if( si == ei ){
                eLineInfo = sLineInfo;
            }
            else {
                eLineInfo = lineTable.getLineInfoAtIndex(ei);
            }

            RectF startRect = lineTable.getRectOfTextPosition(start, getTextModel());
            // The start rect is stretched to the right edge of the text sprite, since a selection
            // that spans lines covers the rest of the first line.
            if (startRect.right < textSprite.getWidth()) {
                RectUtils.setWidth(startRect, textSprite.getWidth() - startRect.left);
            }
            RectF startLineRect = RectUtils.RectBySize(
            		sLineInfo.origin.x, sLineInfo.origin.y,
            		sLineInfo.size.width, sLineInfo.size.height);
            // Joining with the line rect makes the area as tall as the whole line, not just the
            // caret height.
            RectF union = RectUtils.union(startRect, startLineRect);
            startRect.top = union.top;
            RectUtils.setHeight(startRect, union.height());
                        
            RectF endRect = lineTable.getRectOfTextPosition(end, getTextModel());
            float right = endRect.right;
            // The end rect starts no further right than x = 0, so the part of the last line before
            // the end position is covered. For example, with left 40 and right 90 the result is
            // left 0 and width 90.
            endRect.left = Math.min(endRect.left, 0);
            
            RectUtils.setWidth(endRect, right - endRect.left);
            RectF endLineRect = RectUtils.RectBySize(
            		eLineInfo.origin.x, eLineInfo.origin.y,
            		eLineInfo.size.width, eLineInfo.size.height);
            RectF eunion = RectUtils.union(endRect, endLineRect);
            endRect.top = eunion.top;
            RectUtils.setHeight(endRect, eunion.height());

            rect = RectUtils.union(startRect, endRect);
        }
        return rect;
    }

    // 指定した範囲の文字列を更新
    public void invalidateRange(TextRange range) {
        // A null range means the current selection.
        if (range == null) {
            range = getTextModel().getSelectedTextRange();
        }
        
        RectF rect = getInvalidateRangeRect(range);
        
        setNeedsDisplay(rect);
    }

    @Override
    public TextModel getTextModel() {
        return (TextModel)getModel();
    }

    /* *************************************** */

    // 選択範囲を取得
    @Override
    public TextRange getSelectedTextRange() {
        return getTextModel().getSelectedTextRange();
    }
    // 選択範囲を設定
    public void setSelectedTextRange(TextRange newRange) {
        TextModel textModel = getTextModel();
        TextRange beforeRange = textModel.getSelectedTextRange();
        textModel.setSelectedTextRange(newRange);
        
        // Scrolling follows whichever end of the selection moved, and the start is checked first.
        // When the caret is hidden, no scrolling happens.
        if (!caretNotHide()) {
            if ( !newRange.isEmpty() )
    		{
    			if( !beforeRange.getStart().equals(newRange.getStart()) ) {
    				scrollRectToVisible( textModel.caretRectInWholeViewForPosition(newRange.getStart()), false );
    			}
    			else if( !beforeRange.getEnd().equals(newRange.getEnd()) ) {
    				scrollRectToVisible( textModel.caretRectInWholeViewForPosition(newRange.getEnd()), false );
    			}
    		}
    		else {
    			// キャレット位置が見えるようにスクロール
                scrollRectToVisible( textModel.caretRectInWholeViewForPosition(newRange.getEnd()), false );
            }
        }
        
        // 以前の範囲と、新しい範囲とをそれぞれ更新
        if ( !beforeRange.isEmpty() ) {
        	setNeedsDisplay();
        }
		else {
            // キャレットが消えた
            RectF caretRect = textModel.caretRectInWholeViewForPosition(beforeRange.getEnd());
            setNeedsDisplay(caretRect);
        }
        if ( !newRange.isEmpty() ) {
        	setNeedsDisplay();
        }
		else {
		    // キャレットが出現した
            RectF caretRect = textModel.caretRectInWholeViewForPosition(newRange.getEnd());
            setNeedsDisplay(caretRect);
        }

        // メニューとストローク再編集モードを解除
        cancelMode(CancelModeType.MenuAndStrokeReedit);
    }

    // 指定した座標の位置にカーソルを移動
    public void moveCaretToPoint(PointF point) {
        TextPosition newPos = getTextModel().closestPositionToPoint(point);
        TextRange newRange = new TextRange(newPos);
        setSelectedTextRange(newRange);
        // The selection is set before listeners are told of it, so they read the new range.
        notifySelectedRangeChanged(true);
    }

    // 最後尾にカーソルを移動
    private void moveCaretToEnd() {
        TextPosition newPos = getTextModel().endOfDocument();
        TextRange newRange = new TextRange(newPos);
        setSelectedTextRange(newRange);
        notifySelectedRangeChanged(true);
    }
    
    /*
     **************************************************
     * ラバーバンド管理
     **************************************************
     */

    public boolean rubberBandChanged(GeometricProps props) {
        // ストローク再編集モードを抜ける
        leaveStrokeReeditMode();

        // 幅・高さが0の場合は0.5にする
        if(props.size != null) {
            SizeF size = new SizeF(props.size);

            if(0.0f == size.width) {
                size.width = 0.5f;
            }
            if(0.0f == size.height) {
                size.height = 0.5f;
            }

            if(!props.size.equals(size)) {
                props.size = size;
            }
        }

        // Stage queueing wraps the whole edit task, so the geometry change is applied as one
        // batch.
        getStage().setQueueing(true);

        // Undo/Redoデータを初期化
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;

        // 編集タスクの開始
        startEditTextTask("textUnitResize");

        // ジオメトリを設定
        boolean result = setGeometricPropsSelf(props, this, false, false, false, null, false, null, false);

        // 編集タスクの完了
        endEditTextTask();

        getStage().setQueueing(false);
        
        return result;
    }
}
