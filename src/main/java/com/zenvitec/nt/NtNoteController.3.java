package com.zenvitec.nt;

import android.graphics.PointF;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;
import java.util.List;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    // -----------------------------------------------------------------------
    //	Note mode
    public enum NoteMode {
        NONE,
        PEN,
        ERASER,
        SELECT,
        TEXT,
        VIEW,
        LIVE,
        LASER,
        JUMP_SETTING,
        UNKNOWN;

        /**
         * Cached once because values() returns a new array on every call.
         */
        private final static NoteMode[] MAP = values();

        /**
         * The int value is the declaration position, so reordering the constants changes the
         * numbers passed to the command manager.
         */
        public int intValue() { return ordinal(); }
        /**
         * Out-of-range numbers, including negatives, give UNKNOWN instead of throwing; for example
         * valueOf(3) is SELECT and valueOf(42) is UNKNOWN.
         */
        static public NoteMode valueOf(int n) { return (0<=n && n<MAP.length) ? MAP[n] : UNKNOWN; }
    }

    private LaserPointerCanvas _laserLayer;

    private NoteMode _saveNoteMode;

    // -----------------------------------------------------------------------
    public enum	TargetLayerType
    {
        EDIT,
        PRIVATE,
        ;

        /**
         * Fixed numbers are kept separate from ordinal: EDIT is 0 and PRIVATE is 1.
         */
        public int toInt() {
            switch (this)
            {
                case EDIT:		return 0;
                case PRIVATE:	return 1;
            }
            throw new IllegalArgumentException();
        }

        public TargetLayerType valueOf( int v )
        {
            switch ( v )
            {
                case 0:  return TargetLayerType.EDIT;
                case 1:  return TargetLayerType.PRIVATE;
            }
            throw new IllegalArgumentException();
        }

    };

    // -----------------------------------------------------------------------
    private boolean _ignoreMazecClosed = false;
    private boolean _ignoreTextUnitFocus = false;

    private boolean _isDetailWindowMode = false;
    private boolean _prepareTextMode = false;

    // -----------------------------------------------------------------------
    private boolean m_isEditLayerEditable = false;

    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;

    // -----------------------------------------------------------------------
    private NoteMode _currentNoteMode = NoteMode.NONE;

    // -----------------------------------------------------------------------
    private NoteMode _preModeOfText = NoteMode.NONE;

    private NtFocusManager _focusManager;

    // =======================================================================
    //	local method
    // convert edit mode and tool mode to note mode
    static NoteMode convMode(NtDocument.EditMode eM, NtDocument.ToolMode toolMode) {
        NoteMode noteMode = NoteMode.NONE;

        if( eM == NtDocument.EditMode.VIEWMODE )
        {
            noteMode = NoteMode.VIEW;
        }
        else
        {
            switch ( toolMode )
            {
                case PEN:			noteMode = NoteMode.PEN;		break;
                case ERASER:		noteMode = NoteMode.ERASER;		break;
                case SELECT:		noteMode = NoteMode.SELECT;		break;
                case TEXT:			noteMode =	NoteMode.TEXT;		break;
                default:											break;
            }
        }
        return noteMode;
    }

    // =======================================================================
    //	Edit Mode
    //
    // -----------------------------------------------------------------------
    private void changeToViewMode(boolean bForc) {
        NtEditorWindowController.getInstance().hideDetailWindow(true);

        changeEditMode(NtDocument.EditMode.VIEWMODE, bForc);

        // View mode pans with one finger; laser mode uses two so a single finger can drive the
        // pointer.
        setNumberOfTouchesPanGesture(1);

        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.VIEW.intValue());
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);

        _selectToolModeCommand(NtDocument.ToolMode.NONE);
    }

    // -----------------------------------------------------------------------
    private void changeToLaserMode(boolean bForc) {
        NtEditorWindowController.getInstance().hideDetailWindow(true);

        changeEditMode(NtDocument.EditMode.LASERMODE, bForc);
        setNumberOfTouchesPanGesture(2);

        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.LASER.intValue());
        // Text search is disabled in laser mode and set back to AUTO in view mode.
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT,NtCommandManager.Grayout.DISABLE);
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV,NtCommandManager.Grayout.DISABLE);

        _laserLayer.enable();
    }

    // -----------------------------------------------------------------------
    private void changeToolMode(NtDocument.ToolMode toolMode)
    {
        if( NtDocument.ToolMode.TEXT == toolMode )
            _preModeOfText = _currentNoteMode;

        if( toolMode!=NtDocument.ToolMode.PEN && toolMode!=NtDocument.ToolMode.ERASER )
        {
            NtEditorWindowController.getInstance().hideDetailWindow(true);
        }
        NtDocument.EditMode eM = getEditMode();

        final boolean bEditModeのChange要求;
        if (NtSetTextLocation.isEnableSetLocationUI()) {
            if (eM != NtDocument.EditMode.EDITMODE) {
                bEditModeのChange要求 = true;
            } else {
                bEditModeのChange要求 = false;
            }
        } else {
            endTextSelectMode();
            if (eM != NtDocument.EditMode.EDITMODE
                    || !_prepareTextMode && _focusManager.getFocusUnit()==null && NoteMode.TEXT==_saveNoteMode) {
                bEditModeのChange要求 = true;
            } else {
                bEditModeのChange要求 = false;
            }
        }

        if (bEditModeのChange要求 ) {
            changeToEditMode(false);
            // Re-read after the switch so convMode and the broadcast use the edit mode actually
            // reached, not the one before it.
            eM = getEditMode();
        }
        NoteMode noteMode = convMode(eM, toolMode);

        if ( _currentNoteMode != noteMode )
            _currentNoteMode = noteMode;

        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());

        _selectToolModeCommand(toolMode);

        setToolMode(toolMode);

        broadcastToolModeChanged(eM, toolMode);

        NtDocument doc = getDocument();
        doc.updateUndoRedoCommandState();
    }
    public void changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode toolMode) {
        // A switch to TEXT is ignored completely on a non-editable EDIT layer; every other tool
        // change, and TEXT on the PRIVATE layer, goes ahead.
        if (toolMode != NtDocument.ToolMode.TEXT || m_targetLayerType != TargetLayerType.EDIT || m_isEditLayerEditable ) {

            boolean bEnableTextEdit = true;
            NtUnitController unitToSelect = null;
            NtDocument.ToolMode prevToolMode = getToolMode();

            NtDocument.EditMode preEditMode = getEditMode();
            // Leaving TEXT for another tool: the focused unit is remembered so it can be selected
            // again afterwards, unless leaving text mode removed it from its parent.
            if (preEditMode == NtDocument.EditMode.EDITMODE && prevToolMode == NtDocument.ToolMode.TEXT && toolMode != NtDocument.ToolMode.TEXT) {
                unitToSelect = _focusManager.getFocusUnit();

                UnTextUnit textUnit;
                if (unitToSelect instanceof UnTextUnit) {
                    textUnit = (UnTextUnit) unitToSelect;
                } else {
                    textUnit = null;
                }
                leaveTextToolModeOnModeChanging(textUnit, toolMode);
                if (unitToSelect != null && unitToSelect.getParent() == null) {
                    unitToSelect = null;
                }
            } else if (preEditMode == NtDocument.EditMode.EDITMODE && prevToolMode == NtDocument.ToolMode.TEXT || toolMode != NtDocument.ToolMode.TEXT) {
                if (_prepareTextMode && !NtSetTextLocation.isEnableSetLocationUI()) {
                    bEnableTextEdit = false;
                }
            } else {
                // TEXTモードへの遷移
                if (NtSetTextLocation.isEnableSetLocationUI()) {
                    NtUnitController currentLayer = getCurrentRootUnitController();
                    List<NtUnitController> selectedUnits = null;
                    if (currentLayer != null) {
                        selectedUnits = currentLayer.getSelectedUnitControllers();
                    }
                    // With zero or several selected units the location view is shown so the user
                    // can pick where text goes, and the normal tool change is skipped.
                    if (selectedUnits == null || 1 != selectedUnits.size()) {
                        enterTextToolModeWithChangingToolMode(true, null, true, true);
                        return;
                    }
                } else {
                    NtUnitController currentLayer = getCurrentRootUnitController();
                    List<NtUnitController> selectedUnits = null;
                    if (currentLayer != null) {
                        selectedUnits = currentLayer.getSelectedUnitControllers();
                    }
                    if (selectedUnits == null || 1 != selectedUnits.size()) {
                        bEnableTextEdit = false;
                    }
                }
            }

            changeToolMode(toolMode);

            // Runs when text editing was refused, or when TEXT is newly entered; a refused entry
            // falls back to text select mode with nothing focused.
            if (!bEnableTextEdit || prevToolMode != NtDocument.ToolMode.TEXT && toolMode == NtDocument.ToolMode.TEXT) {
                if (bEnableTextEdit) {
                    enterTextToolModeOnModeChanging();
                } else {
                    startTextSelectMode();
                    // The saved flag is restored in finally, so a nested caller that had already
                    // set it keeps its value even if the focus request throws; clearing focus here
                    // must not trigger enterTextToolModeOnFocusChanged and re-enter text mode.
                    boolean save = _ignoreTextUnitFocus;
                    try {
                        // The tool change above already set PEN or TEXT state; focus is cleared
                        // without entering text editing.
                        _ignoreTextUnitFocus = true;
                        _focusManager.requestSetFocus(null);
                    } finally {
                        _ignoreTextUnitFocus = save;
                    }
                    getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.TEXT.intValue());
                    broadcastToolModeChanged(NtDocument.EditMode.EDITMODE, NtDocument.ToolMode.TEXT);
                    // The location view is only shown when no text preparation is pending, and it
                    // is posted to the UI thread because this may run off it.
                    if (!_prepareTextMode) {
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                INtEditor editor = getEditorDelegate();
                                if (editor != null) {
                                    editor.showSetTextUnitLocationView(NtNoteController.this, null);
                                }
                            }
                        });
                    }
                }
            }

            // Runs after changeToolMode, since the new tool mode decides which unit holds focus
            // and can take the selection.
            if (unitToSelect != null) {
                NtUnitController focusUnitController = _focusManager.getFocusUnit();
                if (focusUnitController != null) {
                    focusUnitController.selectUnit(unitToSelect);
                }
            }
            getCommandManager().enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
            getCommandManager().enableCommand(NtCommand.CMD_SHOW_WRIST_GUARD, NtCommandManager.Grayout.AUTO);
        }
    }

    /**
     * Failures are logged rather than thrown so a failing descendant cannot stop the mode change.
     */
    private void broadcastToolModeChanged(NtDocument.EditMode newEditMode, NtDocument.ToolMode newToolMode) {
        try {
            NtToolModeChangedContext context = new NtToolModeChangedContext(newEditMode, newToolMode);
            broadcastEventToDescendent(context, true);
        } catch (Exception e) {
            CmLog.error(e, "broadcastToolModeChanged");
        }
    }
    private void broadcastSelectChanged(int selectNum) {
        try {
            NtSelectModeChangedContext context = new NtSelectModeChangedContext(selectNum);
            broadcastEventToDescendent(context, true);
        } catch (Exception e) {
            CmLog.error(e, "NtNoteController.broadcastSelectChanged");
        }
    }
    // -----------------------------------------------------------------------
    //
    public TargetLayerType getTargetLayerType() { return m_targetLayerType; }
    public void changeTargetLayer(TargetLayerType nextLayerType)
    {
        if( m_targetLayerType != nextLayerType )
        {
            m_targetLayerType = nextLayerType;

            // The command is selected when the target is not EDIT, which for the two layer types
            // means PRIVATE.
            getCommandManager().selectCommand(NtCommand.CMD_CHANGE_LAYER, nextLayerType != TargetLayerType.EDIT );

            // A purged page has no loaded layers to correct; focus is adjusted either way.
            if(!getCurrentPage().isPurged()) {
                correctCurrentPageLayer();
            }
            adjustFocusUnitOnCurrentLayerChanged();

            // コラボ中はレイヤー切り替えのたびにUndo履歴を消す
            if(isCollabo()) {
                NtDocument doc = (NtDocument) _document;
                doc.clearUndo();
            }

        }
    }

    public boolean isEditLayerEditable() {
        return m_isEditLayerEditable;
    }
    public void setEditLayerEditable(final boolean isEditLayerEditable) {
        if (m_isEditLayerEditable == isEditLayerEditable) {
            return;
        }
        // The change runs later on a background task, so isEditLayerEditable can still return the
        // old value right after this call returns.
        CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
            @Override
            public void run() {
                internalSetEditLayerEditable(isEditLayerEditable);
            }
        });
    }
    private void internalSetEditLayerEditable(final boolean isEditLayerEditable)
    {
        // The flag is stored first so later checks, such as
        // changeToolModeInConsiderationOfTextMode, see the new value.
        m_isEditLayerEditable = isEditLayerEditable;

        // 現在の編集対象がEditLayerで編集モードの場合のみ
        if(getTargetLayerType()!=TargetLayerType.EDIT || getEditMode()!=NtDocument.EditMode.EDITMODE )
            return;

        if (m_isEditLayerEditable) // 編集可能
        {
            if (!_isDetailWindowMode) {
                NtUnitController focusEditUnit = getCurrentRootUnitController();
                if (focusEditUnit != null) {
                    _focusManager.requestSetFocus(focusEditUnit);
                }
            }
        } else // 編集不可
        {
            if (getToolMode() == NtDocument.ToolMode.TEXT) {
                // TEXT is not allowed on a non-editable EDIT layer, so the tool falls back to PEN
                // before focus is cleared.
                changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);
            }

            // 詳細編集中の場合は詳細編集を閉じる
            if (!_isDetailWindowMode) {
                _focusManager.requestSetFocus(null);
            } else {
                NtEditorWindowController.getInstance().hideDetailWindow(true); // 詳細編集ウィンドウを閉じる
            }
        }
    }

    public void setDetailWindowMode(boolean isDetailWindowMode) {
        if(_isDetailWindowMode == isDetailWindowMode)
            return;
        if(isDetailWindowMode){
            // The detail window needs edit mode with PEN or ERASER; any other state is switched to
            // PEN before the flag is set.
            boolean bPenModeToChange = false;
            if(getEditMode() != NtDocument.EditMode.EDITMODE) {
                bPenModeToChange = true;
            } else {
                NtDocument.ToolMode toolMode = getToolMode();
                if (toolMode != NtDocument.ToolMode.PEN && toolMode != NtDocument.ToolMode.ERASER) {
                    bPenModeToChange = true;
                }
            }
            if(bPenModeToChange) {
                changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);
            }
        }

        // Set only after the possible tool change above, so that change still runs in non-detail
        // behavior.
        _isDetailWindowMode = isDetailWindowMode;
        if (_isDetailWindowMode) {
            // Deselect
            _focusManager.requestSetFocus(null);
            // One-finger pan in the detail window, two fingers otherwise, so a single finger can
            // draw on the page.
            getViewport().setNumberOfTouchesPanGesture(1);
        } else {
            getViewport().setNumberOfTouchesPanGesture(2);
            // 編集可能なレイヤーならルートユニットにフォーカスを戻す
            NtUnitController focusEditUnit = getCurrentRootUnitController();
            if (focusEditUnit != null) {
                if (m_targetLayerType == TargetLayerType.PRIVATE
                        || (m_targetLayerType == TargetLayerType.EDIT && m_isEditLayerEditable )) {
                    _focusManager.requestSetFocus(focusEditUnit);
                }
            }
        }
    }

    public boolean isDetailWindowMode() {
        return _isDetailWindowMode;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getChatData() {
        IModel map = _model.getPropertyAsModel("chatdata");
        // Returns null when no chatdata map exists yet; setChatData creates that map on first
        // write.
        return map == null ? null : map.getPropertyAsList("chatdata");
    }

    public void setChatData(List<Object> value) {
        IModel chatdata = _model.getPropertyAsModel("chatdata");
        if (chatdata == null) {
            chatdata = _model.getModelManager().newModel("map");
            _model.setProperty("chatdata", chatdata);
        }
        chatdata.setProperty("chatdata", value);
    }

    public void setSetTextLocationViewSettings(NtSetTextLocation view) {
        if (NtSetTextLocation.isEnableSetLocationUI()) {
            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            // Status 0 is moved to 4 before the location view opens, the same way as when entering
            // text mode.
            if (editorViewController.getEditorDelegate().getPageListViewStatus() == 0) {
                editorViewController.getEditorDelegate().setPageListViewStatus(4);
            }
            if (editorViewController.getEditorDelegate().getJumpListViewStatus() == 0) {
                editorViewController.getEditorDelegate().setJumpListViewStatus(4);
            }
        }
        view.show(this, _focusManager);
        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.TEXT.intValue());
    }

    void enterTextToolModeWithChangingToolMode(boolean bChangingToolMode, UnTextUnit imputTextUnit, final boolean bShowTextUnitLocationView, final boolean bChangeMzecVisible, PointF inTextPos) {
        // Without a given text unit, the location view is shown first; its callbacks call this
        // method again with bShowTextUnitLocationView false, so the second pass takes the else
        // branch.
        if (NtSetTextLocation.isEnableSetLocationUI() && bShowTextUnitLocationView && imputTextUnit == null) {
            final INtEditor editor = getEditorDelegate();
            final boolean refChangeToolMode = bChangingToolMode;
            final boolean refShowMazec = bChangeMzecVisible;

            editor.showSetTextUnitLocationView(this, new NtSetTextLocation.NtSetTextLocationListener() {
                @Override
                public void tapped(boolean bCancel)
                {
                    editor.closeSetTextUnitLocationView();
                }

                @Override
                public void createTextUnit(PointF inTextPos) {
                    // The tapped position becomes the location of the new text unit in the next
                    // pass.
                    enterTextToolModeWithChangingToolMode(refChangeToolMode, null, false, refShowMazec, inTextPos);
                }

                @Override
                public void tappedInTextUnit(NtUnitController hitUnit, NtFocusOption opt) {
                    // Focus is placed on the root unit first so the focus manager has a container
                    // before focusing the hit unit.
                    if (_focusManager.getFocusUnit() == null) {
                        _focusManager.setFocusToRootUnit();
                    }
                    if (refChangeToolMode) {
                        changeToolMode(NtDocument.ToolMode.TEXT);
                    }
                    boolean save = _ignoreTextUnitFocus;
                    try {
                        _ignoreTextUnitFocus = true;
                        _focusManager.requestSetFocus(hitUnit, opt);
                    } finally {
                        _ignoreTextUnitFocus = save;
                    }
                    enterTextToolModeWithChangingToolMode(false, (UnTextUnit)hitUnit, false, refShowMazec, null);
                }
            });
        } else {
            INtEditor editor = getEditorDelegate();

            editor.showStatusBar();

            // Both list views are moved from status 0 to 4 before text editing starts; other
            // statuses are left alone.
            if (editor.getPageListViewStatus() == 0) {
                editor.setPageListViewStatus(4);
            }
            if (editor.getJumpListViewStatus() == 0) {
                editor.setJumpListViewStatus(4);
            }
            if (bChangingToolMode) {
                changeToolMode(NtDocument.ToolMode.TEXT);
            }
            if (imputTextUnit == null) {
                IModel newTextUnitModel = UnTextUnit.createNewTextModel(getModelManager(), getTextUnitSettings());

                CmContext ctx = new CmContext();
                ctx.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
                ctx.setExtData("toFocus", true);
                ctx.setExtData("toSelect", false);
                if (inTextPos != null) {
                    ctx.setExtData("location", inTextPos);
                }

                NtUnitController tContainer = getCurrentRootUnitController();
                if (tContainer != null) {
                    assert "$draw".equals(tContainer.getModel().getModelType());

                    // Adding the unit with toFocus set moves focus to the new text unit; the flag
                    // stops that focus change from calling back into this method a second time.
                    boolean save = _ignoreTextUnitFocus;
                    try {
                        this._ignoreTextUnitFocus = true;
                        tContainer.addUnit(newTextUnitModel, ctx);
                    } finally {
                        _ignoreTextUnitFocus = save;
                    }
                }

                NtDocument doc = getDocument();
                // The controller is looked up from the model just added; if no root container
                // existed, nothing was added and this lookup may give null, which the check below
                // tolerates.
                imputTextUnit = (UnTextUnit) doc.getControllerOf(newTextUnitModel);
            }
            // The soft input is opened only when asked for and a text unit exists.
            if (bChangeMzecVisible && imputTextUnit != null) {
                NtEditorWindowController.getInstance().showSoftInput(imputTextUnit.getViewForSoftInput());
            }
            NtEditorWindowController.editorDelegate().setTextUnitInputStyleBarVisible(true);
        }
    }

    void enterTextToolModeWithChangingToolMode(boolean bChangingToolMode, UnTextUnit imputTextUnit, boolean bShowTextUnitLocationView, boolean bChangeMzecVisible) {
        enterTextToolModeWithChangingToolMode(bChangingToolMode, imputTextUnit, bShowTextUnitLocationView, bChangeMzecVisible, null);
    }

    void enterTextToolModeOnModeChanging() {
        NtUnitController tContainer = getCurrentRootUnitController();
        if (tContainer != null) {
            List<NtUnitController> selectedUnits = tContainer.getSelectedUnitControllers();
            if (selectedUnits != null && 1 == selectedUnits.size()) {
                NtUnitController theOnlySelectedUnit = selectedUnits.get(0);
                if ("$text".equals(theOnlySelectedUnit.getModel().getModelType())) {
                    // Focus and text-mode entry both run under the suppressed flag, so the focus
                    // change does not start a second, nested text-mode entry.
                    boolean bSave = _ignoreTextUnitFocus;
                    try {
                        _ignoreTextUnitFocus = true;
                        _focusManager.requestSetFocus(theOnlySelectedUnit);
                        enterTextToolModeWithChangingToolMode(false, (UnTextUnit)theOnlySelectedUnit, true, true);
                    } finally {
                        _ignoreTextUnitFocus = bSave;
                    }
                    return;
                }
            }
        }
        enterTextToolModeWithChangingToolMode(false, null, true, true);
    }

    void enterTextToolModeOnFocusChanged(UnTextUnit newTextUnitForEdit) {
        // While _ignoreTextUnitFocus is set, focus moves made by this controller itself are
        // skipped, so entering text mode cannot recurse through the focus callback.
        if (!_ignoreTextUnitFocus) {
            enterTextToolModeWithChangingToolMode(true, newTextUnitForEdit, false, true);
        }
    }

    void leaveTextToolModeWithHidingMazec(UnTextUnit caller, boolean bDeselectUnits, boolean bForceChange, boolean bPenChange, NtDocument.ToolMode nextToolMode ) {
        // Hiding the soft input and leaving text mode both change focus; the outer flag suppresses
        // text re-entry, and the inner _ignoreMazecClosed flag is cleared right after hiding, so
        // only that one close event is ignored.
        boolean bSave = _ignoreTextUnitFocus;
        try {
            this._ignoreTextUnitFocus = true;
            if( caller != null ) {
                // Set only when there is a caller whose input view gets hidden; it is always reset
                // in finally, even when hiding fails.
                this._ignoreMazecClosed = true;
                try {
                    NtEditorWindowController.getInstance().hideSoftInput( caller.getViewForSoftInput() );
                }
                finally {
                    this._ignoreMazecClosed = false;
                }
            }
            leaveTextToolMode( bDeselectUnits, bForceChange, bPenChange, nextToolMode );
        }
        finally {
            this._ignoreTextUnitFocus = bSave;
        }
    }

}
