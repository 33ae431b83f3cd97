package com.zenvitec.un.text;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.util.CursorInfoUpdater;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler,
        LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {

    private boolean _alive = false;
    private ViewForSoftInput _viewForSI;
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<HotSpotLocation> hotSpotLocations;
    private TextRange composingSpan;

    private static class UndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel undoModel) {
            String modelType = undoModel.getModelType();
            int version = undoModel.getVersion();
            boolean ret = false;
            // Only version 2 of "textUnitUndo" is replayable. Any other version of that type is
            // rejected without logging; only unknown types are logged.
            if (modelType.equals("textUnitUndo")) {
                if (version == 2) {
                    ret = true;
                }
            } else {
                CmLog.info("unknown undo model type ({0})", modelType);
            }
            return ret;
        }
    }

    private void setNeedsCheckCaretHideOrNot(final TextPosition positionToView, final boolean frameToView, boolean forceImmediate) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The unit may be torn down before a deferred action runs, so the action does
                // nothing once _alive is false.
                if (_alive) {
                    // First bring the whole unit frame into view, then the caret. The caret scroll
                    // runs last so it wins when both are requested.
                    if (frameToView) {
                        if (!caretNotHide()) {
                            RectF frameRect = new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
                            if (!inVisibleViewRect(frameRect)) {
                                scrollRectToVisible(frameRect, false);
                            }
                        }
                    }
                    if (!caretNotHide()) {
                        // キャレットの位置が見えるようにスクロールする。
                        scrollRectToVisible(getTextModel().caretRectInWholeViewForPosition(positionToView), false);
                    }
                }
            }
        };

        // While the line table still needs rebuilding, caret geometry is not final. The scroll
        // check is therefore deferred: to the background queue when called from the background
        // thread, otherwise to the next main-looper turn. forceImmediate skips this deferral.
        if (getTextModel().getLineTable().needsReconstruct && !forceImmediate) {
            CmTaskManager taskMan = CmTaskManager.getInstance();
            if (taskMan.isBackgroundThread()) {
                taskMan.requestRunOnBackground(action);
            } else {
                assert (taskMan.isUIThread());
                handler.post(action);
            }
        } else {
            action.run();
        }
    }

    /*
     * selectedTextRange（選択範囲）が表示されていれば、isHideCaret（キャレット非表示状態）ではない
     */
    private boolean caretNotHide() {
        boolean ret = true;
        // Queueing is switched on and the model is locked, so the selection cannot change while
        // its endpoints are measured. Both are released in reverse order in finally, even if a
        // measurement throws.
        getStage().setQueueing(true);
        getTextModel().getModelManager().lock();
        try {
            TextRange selectedTextRange = getTextModel().getSelectedTextRange();
            // With an empty selection only the caret position matters. For a range, both ends must
            // be inside the viewport; one hidden end counts as hidden.
            if (selectedTextRange.isEmpty()) {
                ret = inVisibleViewRect(getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd()));
            } else {
                if (!inVisibleViewRect(getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getStart())) 
                        || !inVisibleViewRect(getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd()))) {
                    ret = false;
                }
            }
        } finally {
            getTextModel().getModelManager().unlock();
            getStage().setQueueing(false);
        }
        return ret;
    }

    public boolean inSelectedTextRect(PointF textPoint) {
        boolean ret = false;
        TextRange selectedTextRange = getSelectedTextRange();
        if (selectedTextRange != null && !selectedTextRange.isEmpty()) {
            TextPosition start = selectedTextRange.getStart();
            TextPosition end = selectedTextRange.getEnd();
            // Normalize so start is the earlier position. This relies on compareTo returning
            // exactly 1 when start is after end.
            if (1 == start.compareTo(end)) {
                start = end;
                end = selectedTextRange.getStart();
            }
            LineTable lineTable = getTextModel().getLineTable();
            int startLine = lineTable.getLineIndex(start);
            int endLine = lineTable.getLineIndex(end);
            RectF startRect = getTextModel().caretRectInWholeViewForPosition(start);
            RectF endRect = getTextModel().caretRectInWholeViewForPosition(end);
            LineInfo startLineInfo = lineTable.getLineInfoAtIndex(startLine);
            LineInfo endLineInfo;
            if (startLine == endLine) {
                endLineInfo = startLineInfo;
            } else {
                endLineInfo = lineTable.getLineInfoAtIndex(endLine);
            }
            // Stretch each endpoint's caret rect vertically to the full line height. This keeps a
            // tap anywhere on the line's height inside the hit area.
            RectF tmpRect = RectUtils.union(startRect, new RectF(startLineInfo.origin.x, startLineInfo.origin.y, startLineInfo.origin.x+startLineInfo.size.width, startLineInfo.origin.y+startLineInfo.size.height));
            startRect.top = tmpRect.top;
            startRect.bottom = tmpRect.bottom;
            RectF tmpRect2 = RectUtils.union(endRect, new RectF(endLineInfo.origin.x, endLineInfo.origin.y, endLineInfo.origin.x+endLineInfo.size.width, endLineInfo.origin.y+endLineInfo.size.height));
            endRect.top = tmpRect2.top;
            endRect.bottom = tmpRect2.bottom;
            if (startLine == endLine) {
                RectF rc = RectUtils.union(startRect, endRect);
                if (rc.contains(textPoint.x, textPoint.y)) {
                    return true;
                }
            } else if (startLine != endLine) {
                endLineInfo = lineTable.getLineInfoAtIndex(endLine);
                // On a multi-line selection, any point in the full-width band between the first
                // line's bottom and the last line's top counts as inside.
                if (startLineInfo.origin.y + startLineInfo.size.height <= textPoint.y && textPoint.y < endLineInfo.origin.y
                        && 0 <= textPoint.x && textPoint.x < getWidth()) {
                    return true;
                }
                // The first line is selected from the start position to the right edge of the
                // unit.
                if (startRect.right < getWidth()) {
                    startRect.right = getWidth();
                }
                if (startRect.contains(textPoint.x, textPoint.y)) {
                    return true;
                }
                // The last line is selected from the left edge, x = 0, up to the end position.
                endRect.left = Math.min(endRect.left, 0);
                if (endRect.contains(textPoint.x, textPoint.y)) {
                    return true;
                }
            }
        }
        return ret;
    }

    private boolean inVisibleViewRect(RectF rect) {
        Viewport vp = getViewport();
        RectF vpRect = new RectF(0, 0, vp.getWidth(), vp.getHeight());
        // A rect counts as visible only if it lies wholly inside the viewport, not merely
        // overlapping it.
        return vpRect.contains(spriteToViewPort(rect));
    }

    // テキストスプライト上の矩形を、ビューポート座標系での外接矩形に変換
    private RectF spriteToViewPort(RectF rect) {
        PointF tl = textSpriteToViewport(new PointF(rect.left, rect.top));
        PointF tr = textSpriteToViewport(new PointF(rect.right, rect.top));
        PointF bl = textSpriteToViewport(new PointF(rect.left, rect.bottom));
        PointF br = textSpriteToViewport(new PointF(rect.right, rect.bottom));
        RectF ret = new RectF();
        // All four corners are transformed and then bounded, because the sprite may be rotated or
        // flipped. For example, under a 90° rotation the transformed top-left is no longer the
        // minimum corner.
        ret.left = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        ret.top = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
        ret.right = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
        ret.bottom = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);
        return ret;
    }

    private PointF spriteToPaperSprite(PointF pos) {
        return getPageController().getPaperSprite().globalToLocal(_sprite.localToGlobal(pos));
    }

    private RectF spriteToPaperSprite(RectF rect) {
        PointF tl = spriteToPaperSprite(new PointF(rect.left, rect.top));
        PointF tr = spriteToPaperSprite(new PointF(rect.right, rect.top));
        PointF bl = spriteToPaperSprite(new PointF(rect.left, rect.bottom));
        PointF br = spriteToPaperSprite(new PointF(rect.right, rect.bottom));
        RectF ret = new RectF();
        ret.left = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        ret.top = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
        ret.right = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
        ret.bottom = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);
        return ret;
    }

    private PointF paperSpriteToTextSprite(PointF pos) {
        return _sprite.globalToLocal(getPageController().getPaperSprite().localToGlobal(pos));
    }

    /**
     * The page controller scrolls in paper-sprite coordinates, so the rect must be converted
     * first.
     */
    private void scrollRectToVisible(RectF rect, boolean animated) {
        rect = spriteToPaperSprite(rect); // PaperSpriteからの座標系に変換
        getPageController().scrollRectToVisible(rect, animated);
    }

    // 状態属性
    private List<IModel> temporaryStackedUndoDatas;

    private List<Object> undoDatas = null;
    private IModel undoModel = null;
    private List<Object> undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<Object>();
    /**
     * Buffering is on once the list exists. Calling this again keeps any data already buffered.
     */
    private void undoSelfBufferOn() {
        if (temporaryStackedUndoDatas == null)
            temporaryStackedUndoDatas = new ArrayList<IModel>();
    }
    private void undoSelfBufferOff() {
        temporaryStackedUndoDatas = null;
    }
    private void addUndoDataToSelfBuffer(IModel undoData) {
        // Calling this while buffering is off fails, because the list is null.
        temporaryStackedUndoDatas.add(undoData);
    }
    private void cleanupUndoDataSelfBuffer() {
        temporaryStackedUndoDatas.clear();
    }
    private boolean existUndoDataInSelfBuffer() {
        return ((temporaryStackedUndoDatas != null) && (temporaryStackedUndoDatas.size() > 0)) ? true : false;
    }

    /**
     * Several buffered undo entries are merged into one. The combined undoDatas keep their order.
     * The "before" selection and task name come from the first entry that has them, and the
     * "after" selection from the last. Size-change data from line-table rebuilds is appended after
     * all buffered entries. Both sources are emptied. Returns null when nothing was collected.
     */
    private IModel joinUndoModels() {
        Map<String, Object> selectedTextRangeBefore = null;
        Map<String, Object> selectedTextRangeAfter = null;
        String taskName = null;
        List<Object> joinedUndoDatas = new ArrayList<Object>();

        if (temporaryStackedUndoDatas != null) {
            for (IModel undoModel : temporaryStackedUndoDatas) {
                List<Object> undoDatas = undoModel.getPropertyAsList("undoDatas");
                joinedUndoDatas.addAll(undoDatas);

                if (selectedTextRangeBefore == null) {
                    Map<String, Object> listTmp = undoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore");
                    if (listTmp != null) selectedTextRangeBefore = listTmp;
                }
                Map<String, Object> listTmp = undoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
                if (listTmp != null) selectedTextRangeAfter = listTmp;

                if (taskName == null) {
                    taskName = undoModel.getPropertyAsString("taskName");
                }
            }
            temporaryStackedUndoDatas.clear();
        }

        // 行テーブル再作成によるサイズ変更分のundoデータも合成する。
        joinedUndoDatas.addAll(undoDatasForChangeUnitSizeByRemakeLineTable);
        undoDatasForChangeUnitSizeByRemakeLineTable.clear();

        IModel ret = null;
        if (joinedUndoDatas.size() > 0) {
            // The type and version must match what UndoPerformer.checkUndoModelVersion accepts
            // ("textUnitUndo", version 2). Otherwise the entry is rejected on undo.
            ret = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
            ret.setProperty("undoDatas", joinedUndoDatas);
            ret.setProperty("undoSelectedTextRangeBefore", selectedTextRangeBefore);
            ret.setProperty("undoSelectedTextRangeAfter", selectedTextRangeAfter);
            ret.setProperty("taskName", taskName);
        }
        return ret;
    }

    // 内部バッファUndoデータをアプリUndoに登録する。
    private void addUndoDataInSelfBufferToAppUndo() {
        IModel undoModel = joinUndoModels();
        if (undoModel != null) {
            EditContext ctxt = beginEdit(null);
            ctxt.addUndo(undoModel, true);
            endEdit(ctxt);
        }
    }

    @Override
    public void didEndMakingLineTable() {
        // While an IME composition is in progress the buffer is kept, so the whole composition
        // becomes a single undo step once it ends.
        if (!isInComposition()) {
            addUndoDataInSelfBufferToAppUndo();
        }

        if (enableSendTextUnitEdittingData()) {
            sendTextUnitEdittingData();
        }
    }

    @Override
    public void willUndoOrRedo(boolean isUndo) {
        // 内部バッファに残っているundoデータを統合して、先に取り消しておく。
        if (existUndoDataInSelfBuffer()) {
            IModel undoModel = joinUndoModels();
            performTextEditUndoOrRedo(true, undoModel);
            cleanupUndoDataSelfBuffer();
        }
    }

    @Override
    public void didUndoOrRedo(boolean isUndo) {
        // 保留していた共有送信をUIスレッドで行う。
        if (_delayShareSendAfterUndoOrRedo) {
            _delayShareSendAfterUndoOrRedo = false;
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    shareSendTextUnitData();
                }
            });
        }
    }


    private Runnable _updateInputStyleBarRunnable;
    private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag;
    private boolean _delayShareSendAfterUndoOrRedo = false;
    @Override
    public boolean isVisibleHotSpots() {
        // Hotspots are shown while focused, or in view mode when no media type is set.
        return hasFocus() ||
               (NtDocument.EditMode.VIEWMODE == editMode
                 && ControllerContext.MediaType.MEDIATYPE_NONE == mediaType);
    }

    private String hotspotURLStringFromPoint(PointF textPoint) {
        String retURL = null;
        if (hotSpotLocations != null && hotSpotLocations.size() > 0) {
            for (HotSpotLocation hsl : hotSpotLocations) {
                if (hsl.rectsContainsPoint(textPoint)) {
                    retURL = getTextModel().getStringWsArrayObject()
                            .substringWithRange(HotSpotUtil.rangeForSubString(hsl.range), false).toString();
                    // check scheme
                    if (-1 == retURL.indexOf(":")) {
                        retURL = String.format("mailto:%s", retURL);
                    }
                    break;
                }
            }
        }
        return retURL;
    }

    @Override
    public String linkHitTest(PointF point) {
        String ret = null;
        if (isVisibleHotSpots()) {
            ret = hotspotURLStringFromPoint(point);
        }
        return ret;
    }

    public boolean isInComposition() {
        return (composingSpan != null);
    }

    @Override
    public TextRange getComposingSpan() {
        return composingSpan;
    }

    @Override
    public void setComposingSpan(TextRange ls) {
        // Only a real change (identity or equals) triggers a redraw and command updates. A null
        // span does not equal a non-null one.
        if (ls != composingSpan && (ls == null || !ls.equals(composingSpan))) {
            composingSpan = ls;
            setNeedsDisplay();
            // Undo系コマンドのグレーアウト制御
            NtCommandManager cm = NtEditorWindowController.getInstance().getCommandManager();
            // Undo, redo and font size stay disabled while composing, so they cannot change the
            // text under an active composition.
            if (composingSpan != null) {
                cm.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.DISABLE);
                cm.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.DISABLE);
                // フォントの大小ボタンをグレーアウト制御
                cm.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.DISABLE);
                cm.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.DISABLE);
            } else {
                cm.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.AUTO);
                // フォントの大小ボタンをグレーアウト制御
                cm.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.AUTO);
            }
            INtEditor ed = getEditorDelegate();
            NtTextUnitInputStyleBar tuisb = (ed != null) ? ed.getTextUnitInputStyleBar() : null;
            if (tuisb != null) {
                tuisb.checkControlEnable();
            }
        }
    }

    @Override
    public void setQueueing(boolean onoff) {
        getStage().setQueueing(onoff);
    }

    private boolean _monitorCaretPos = false;

    @Override
    public boolean requestCursorUpdates(int cursorUpdateRequest) {
        // The bit values match InputConnection.CURSOR_UPDATE_IMMEDIATE (1) and
        // CURSOR_UPDATE_MONITOR (2).
        final int UPDATE_IMMEDIATE = (1 << 0);
        final int UPDATE_MONITOR = (1 << 1);

        if ((cursorUpdateRequest & UPDATE_IMMEDIATE) != 0) {
            updateImeCaretPos();
        }

        // Monitoring is re-set on every request, so a request without the monitor bit turns it
        // off.
        _monitorCaretPos = ((cursorUpdateRequest & UPDATE_MONITOR) != 0);
        return true;
    }

    private void notifyImeCaretPos() {
        if (_monitorCaretPos) {
            updateImeCaretPos();
        }
    }

    private void updateImeCaretPos() {
        // 変換中なら変換範囲の先頭、それ以外は選択範囲の先頭の行情報を求める
        TextPosition caret = (composingSpan != null) ? composingSpan.getStart() : getSelectedTextRange().getStart();
        TextModel text = getTextModel();
        LineTable lineTable = text.getLineTable();
        RectF rectInfo = lineTable.getRectOfTextPosition(caret, text);
        LineInfo lineInfo = lineTable.getLineInfoAtPosition(caret);

        float corx = rectInfo.left;
        float cory = lineInfo.origin.y;
        float baseline = lineInfo.baseline;
        float lineHeight = lineInfo.size.height;

        // テキストスプライト座標系からビューポート座標系への変換
        Matrix midx = _sprite.getGlobalMatrix();
        midx.postConcat(getStage().getStageMatrix());
        midx.postConcat(getViewport().getViewportMatrix());

        // screen座標系に変換
        int[] wpos = new int[2];
        getViewport().getLocationOnScreen(wpos);
        midx.postTranslate(wpos[0], wpos[1]);

        // 文字ごとの矩形は渡さない
        RectF[] charRect = null;
        CursorInfoUpdater.updateCursor(_viewForSI, midx, corx, cory, baseline, lineHeight, charRect);
    }

    private ControllerContext.MediaType mediaType;
    private NtDocument.EditMode editMode;

    public static UnTextUnit getFocusedTextUnit() {
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        NtDocument doc = (ewc != null) ? ewc.getDocument() : null;
        NtNoteController nc = (doc != null) ? doc.getMainSheet() : null;
        Object unit = (nc != null) ? nc.getFocusUnit() : null;
        
        // Any other focused unit type, or a missing editor, document or sheet, yields null.
        unit = unit instanceof UnTextUnit ? (UnTextUnit)unit : null;
        return (UnTextUnit)unit;
    }

    /**
     * SoftwareInputのビューにフォーカスし、SoftwareInputを表示する
     */
    public void focusToViewForSoftInputAndShowSoftInput() {
        focusToViewForSoftInputAndShowSoftInput(false);
    }
    public void focusToViewForSoftInputAndShowSoftInput(boolean dontDoAnythingIfFocused) {
        final View v = getViewForSoftInput();
        // With dontDoAnythingIfFocused set, an already focused view is left untouched.
        if(!dontDoAnythingIfFocused || !v.isFocused()){
            v.requestFocus();
            // With the Mazec IME, input is started directly here using an EditorInfo like the one
            // onCreateInputConnection receives.
            if (NtMazecImsManager.isUseMazec()) {
                // onCreateInputConnectionで渡されるEditorInfoを作成して、
                // startInputを呼ぶ。
                EditorInfo editorInfo = new EditorInfo();
                editorInfo.packageName = "";
                NtMazecImsManager.getInstance().startInput(
                        ((ViewForSoftInput) v).createInputConnection(editorInfo),
                        editorInfo);
            }

            // 次のRunLoopでSoftwareInputを表示する。
            CmTaskManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The view is fetched again when the posted task runs, and nothing is shown if
                    // it is null by then.
                    View tmp = getViewForSoftInput();
                    if (tmp != null) {
                        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
                        ewc.showSoftInput(tmp);
                    }
                }
            });
        }
    }

    public void updateInputStyleBar() {
        updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class), true);
    }
    /**
     * StyleBarに入力中に、何のプロパティが変化したか通知している。
     */
    private Object _updateInputStyleBarLock = new Object(); //lock for _inputStyleBarUpdateAttrFlag, _updateInputStyleBarRunnable
    private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> updateAttrFlag) {
        updateInputStyleBar(updateAttrFlag, false);
    }
    private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> updateAttrFlag, boolean immediately) {
        // Cancelling the pending runnable and posting a new one must happen as one step. Otherwise
        // a concurrent caller could post a second runnable, or drop flags between the read and the
        // reset.
        synchronized (_updateInputStyleBarLock) {
            // first cancel pending runnable
            EnumSet<Attributes.PropertyFlag> canceledUpdateAttrFlg = EnumSet.noneOf(Attributes.PropertyFlag.class);
            if (_updateInputStyleBarRunnable != null) {
                // Keep the flags of the update being cancelled so they can be merged into the new
                // request below.
                canceledUpdateAttrFlg = _inputStyleBarUpdateAttrFlag;

                handler.removeCallbacks(_updateInputStyleBarRunnable);
                _updateInputStyleBarRunnable = null;
            }
            // Clear this even when the bar is hidden, so stale flags are not carried into the next
            // call.
            _inputStyleBarUpdateAttrFlag = null;
            // then, if input style bar is visible, update it
            if (NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown()) {
                _updateInputStyleBarRunnable = new Runnable() {
                    public void run() {
                        timerUpdateInputStyleBar();
                    }
                };
                _inputStyleBarUpdateAttrFlag = updateAttrFlag;
                // Pending flags from a cancelled update are merged in, so an update that is
                // coalesced away never loses its flags. Note that this mutates the caller's set,
                // so the caller must pass a set it owns. The public overload always builds a fresh
                // allOf set.
                _inputStyleBarUpdateAttrFlag.addAll(canceledUpdateAttrFlg);
                if (!immediately) {
                    // Delay by 10 ms so a burst of attribute changes collapses into a single bar
                    // refresh.
                    handler.postDelayed(_updateInputStyleBarRunnable, 10);
                } else {
                    // This runs on the caller's thread and still holds the lock. The runnable
                    // stays referenced, so a later call will still try to remove it from the
                    // handler.
                    timerUpdateInputStyleBar();
                }
            }
        }
    }

}
