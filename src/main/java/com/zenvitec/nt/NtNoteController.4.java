package com.zenvitec.nt;
import android.graphics.PointF;
import android.net.Uri;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController{

    /** 編集対象レイヤの種類
     */
    public enum TargetLayerType
    {
        EDIT,
        PRIVATE;

        /**
         * 0 and 1 are the integer forms of EDIT and PRIVATE; valueOf below must map them back the
         * same way.
         */
        public int toInt() {
            switch(this) {
            case EDIT: return 0;
            case PRIVATE: return 1;
            default:
                throw new IllegalArgumentException();
            }
        }

        /**
         * This is an instance method, so it needs an existing constant to call it; any value other
         * than 0 or 1 throws.
         */
        public TargetLayerType valueOf(int v) {
            switch (v) {
            case 0: return EDIT;
            case 1: return PRIVATE;
            default: throw new IllegalArgumentException();
            }
        }

    }

    private boolean _ignoreMazecClosed;
    private boolean _ignoreTextUnitFocus;
    private boolean _isDetailWindowMode;        // 詳細画面表示中

    private boolean _prepareTextMode;               // Text Mode への切替準備中

    private boolean _isReady;

    private boolean m_isEditLayerEditable;
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;

    /**
     * ノートのモード/状態
     */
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
        UNKNOWN
        ;

        /**
         * The value is the ordinal, so reordering or inserting constants changes the stored
         * integers.
         */
        public int intValue()
        {
            return this.ordinal();
        }

        private static final NoteMode[] MAP = values();

        public static NoteMode valueOf(int ord)
        {
            // Out-of-range integers map to UNKNOWN instead of throwing.
            if (ord >= 0 && ord < MAP.length) {
                return MAP[ord];
            } else {
                return UNKNOWN;
            }
        }
    }

    // カレントモード
    private NoteMode _currentNoteMode = NoteMode.NONE;

    // Text Mode になる前の Mode
    private NoteMode _preModeOfText = NoteMode.NONE;

    private NtFocusManager _focusManager;

   private LaserPointerCanvas _laserLayer;

   /**
    * 保存されたノートのモード。
    */
   private NoteMode _saveNoteMode;


    /**
     * ノートのページ操作に関するアンドゥ処理.
     */

    private static class NoteUndoPerformer extends NtControllerUndoPerformer {

        /**
         * アンドゥモデルの取り扱いが可能かどうかをチェック.
         *
         * <p>指定されたアンドゥモデルの扱いが可能なものであれば true、そうでなければ false を返す.</p>
         *
         * @param  model アンドゥモデル
         * @return アンドゥモデルの取り扱いが可能なものであれば true、そうでなければ false
         */
        @Override
        public boolean checkUndoModelVersion(IModel model)
        {
            boolean supported = false;
            String type = model.getModelType();
            int ver = model.getVersion();

            // Each known page undo type is accepted only at version 1; unknown types are logged
            // and rejected.
            if (type.equals("pageundo")) {
                supported = (1 == ver);
            }else if (type.equals("addpagesundo")) {
                supported = (1 == ver);
            }
            else if (type.equals("removepagesundo")) {
                supported = (1 == ver);
            }
            else if (type.equals("movepageundo")) {
                supported = (1 == ver);
            }
            else if (type.equals("applytemplateundo")) {
                supported = (1 == ver);
            }
            else {
                CmLog.info("[" + type + "] unsupported version : " + ver);
            }
            return supported;
        }
    } // class NoteUndoPerformer


    /**
     * テキストツールモードを終了し、以前のノートモードに戻す。
     */
    void leaveTextToolMode(boolean killFocus, boolean changeToolMode, boolean selectUnit, NtDocument.ToolMode pageToolMode)
    {
        // The previous value is restored in finally, so nested calls keep the outer setting and an
        // exception cannot leave focus-change handling switched off.
        boolean save = _ignoreTextUnitFocus;
        try{
            // Killing focus and changing the note mode below both raise focus-changed events; this
            // flag makes leaveTextToolModeOnFocusChanged ignore them instead of re-entering this
            // method.
            _ignoreTextUnitFocus = true;

            // The bar is hidden on the UI thread, so it may disappear after the rest of this
            // method has already run.
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {


                @Override
                public void run() {
                    // バーを隠す


                    INtEditor editorPage = getEditorDelegate();
                    if(editorPage != null){
                        editorPage.setTextUnitInputStyleBarVisible(false);
                }

            } });

            // unit
            NtUnitController unitController = null;
            if (killFocus) {
                unitController  = _focusManager.getFocusUnit();
                if (unitController != null && "$text".equals(unitController.getModel().getModelType())) {

                    _focusManager.requestKillFocus();

                    // requestKillFocus can detach the text unit from its parent; a detached unit
                    // must not be selected later.
                    if (unitController.getParent() == null) {

                        // 親から外されたユニット
                        unitController = null;
                    }

                }else {

                    unitController = null;
                }
            }


            // note mode, tool mode

            boolean isNoteModeSelect = false;
            // While a switch into Text Mode is being prepared, the note mode is left alone so that
            // switch is not undone.
            if (changeToolMode && !_prepareTextMode) {
                NoteMode toMode = NoteMode.SELECT;

                // Returns to the mode used before Text Mode; NONE or TEXT fall back to SELECT so
                // leaving never lands back in TEXT.
                if (NoteMode.NONE != _preModeOfText &&
                    NoteMode.TEXT != _preModeOfText)
                {
                    toMode = _preModeOfText;
                }

                // Only PEN, SELECT and ERASER allow reselecting the unit that lost focus; any
                // other target mode skips selection.
                if (toMode == NoteMode.PEN ||
                    toMode == NoteMode.SELECT ||
                    toMode == NoteMode.ERASER)
                {
                    isNoteModeSelect = false;
                }else {

                    isNoteModeSelect = true;
                }

                if (null != pageToolMode) {

                    // フォーカスがなければルートユニットにフォーカスする
                    if (_focusManager.getFocusUnit() == null) {
                        _focusManager.requestSetFocus(getCurrentRootUnitController());
                    }
                }

                CmContext context = new CmContext();
                context.setExtData("index",  toMode);
                getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
            }

            // select

            if (isNoteModeSelect) {
                // no select
            }else if (selectUnit && unitController != null) {

                NtUnitController focusUnitController = _focusManager.getFocusUnit();
                if(focusUnitController != null){
                    focusUnitController.selectUnit(unitController);
                }

            }
        }finally{
            _ignoreTextUnitFocus = save;
        }
    }

    void leaveTextToolModeOnModeChanging(UnTextUnit table, NtDocument.ToolMode pageToolMode)
    {
        leaveTextToolModeWithHidingMazec(table, true, false, false, pageToolMode);
    }

    void leaveTextToolModeOnMazecClosing()
    {
        leaveTextToolMode(true, true, true, NtDocument.ToolMode.SELECT);
    }

    void leaveTextToolModeOnTransitingToViewMode()
    {
        // text table

        NtUnitController unitController = _focusManager.getFocusUnit();

        UnTextUnit textTable = null;
        if (unitController instanceof UnTextUnit) {
            textTable = (UnTextUnit)unitController;
        }
        leaveTextToolModeWithHidingMazec(textTable, true, true, false, null);

        if (!NtSetTextLocation.isEnableSetLocationUI()) {
            endTextSelectMode();
        }

    }

    void leaveTextToolModeOnFocusChanged()
    {
        if (_ignoreTextUnitFocus) {
            // 抜ける
        }
        else {
            // && binds tighter than ||, so this reads _prepareTextMode || (_saveNoteMode != TEXT
            // && (...)). In that case the page tool mode is always SELECT; otherwise it follows
            // the current PEN or ERASER mode.
            if (_prepareTextMode || _saveNoteMode != NoteMode.TEXT
                    && (_currentNoteMode != NoteMode.TEXT || _focusManager.getFocusUnit() == null || _focusManager.getFocusUnit() instanceof UnTextUnit))
            {
            	leaveTextToolMode(false, true, false, NtDocument.ToolMode.SELECT);
            }
            else {



                NtDocument.ToolMode pageToolMode = NtDocument.ToolMode.SELECT;
                // Example: in ERASER mode cur is 2, which matches NoteMode.ERASER.intValue(), so
                // the page tool mode becomes ERASER.
                int cur = _currentNoteMode.intValue();
                if (NoteMode.PEN.intValue() == cur) {

                    pageToolMode = NtDocument.ToolMode.PEN;
                }else if (NoteMode.ERASER.intValue() == cur) {

                    pageToolMode = NtDocument.ToolMode.ERASER;
                }
                leaveTextToolMode(false, true, false, pageToolMode);
            }
        }
    }


    boolean changeFocusUnitDuringTextToolMode(NtFocusOption option)
    {
        boolean changed = false;

        // A tap only moves focus to another unit while the text tool is active and some unit
        // already holds focus.
        if (getToolMode() == NtDocument.ToolMode.TEXT)
        {
            NtUnitController focusUnit = _focusManager.getFocusUnit();
            if (null != focusUnit) {
                NtUnitController rootUnitController = getCurrentRootUnitController();
                if (null != rootUnitController) {
                    PointF location = option.getTapPos();
                    // The tap position is global; it is converted to root coordinates for hit
                    // testing, then to the hit unit's own coordinates for the focus option.
                    PointF locationInRoot = rootUnitController.getBaseSprite().globalToLocal(location);
                    NtUnitController hitUnit = rootUnitController.unitHitTest(locationInRoot);

                    if(hitUnit != null){

                        // Hit Unit の座標系にする
                        if ("$text".equals(hitUnit.getModel().getModelType())) {

                            Sprite baseSprite = hitUnit.getBaseSprite();

                            PointF tapPos = baseSprite.globalToLocal(location);
                            NtFocusOption newOption = new NtFocusOption();
                            newOption.setTapPos(tapPos);
                            _focusManager.requestSetFocus(hitUnit, newOption);
                            changed = true;

                        }
                    }
                }
            }
        }
        return changed;
    }

    public void mazecDidClosed() {

        // While _ignoreMazecClosed is set, closing the handwriting input leaves the text tool mode
        // unchanged.
        if (!_ignoreMazecClosed) {
          leaveTextToolModeOnMazecClosing();
        }
    }


    public void handleInternalAddPage(CmContext info)
    {
        Uri uri = (Uri)info.getExtData("insPage", null);
        if (uri != null) {

            File file = NtNoteDataProvider.getImportSource(CmUtils.getApplicationContext(), uri);
            if (file != null) {
                insertPagesCore(file, info);
            }
        }
    }

    public void handleInternalAddTextUnit(CmContext info)
    {
        String text = info.getExtData("insText", null);
        if (text != null) {
            createTextUnitFromPlainText(text, null);
        }
    }

    public void createTextUnitFromPlainText(String text, CmContext param)
    {
        NtUnitController rootUnitController = getCurrentRootUnitController();
        if (rootUnitController != null) {
            IModel textModel = UnTextUnit.createNewTextModelFromPlainText(text, getModelManager(), getTextUnitSettings(), true);

            CmContext context = new CmContext();
            context.setExtData("toFocus", true);
            context.setExtData("toSelect", false);
            if (param != null) {
                PointF location = param.getExtData("location", null);
                if (location != null) {
                    context.setExtData("location", location);
                }
            }

            if (rootUnitController != null) {
                assert "$draw".equals(rootUnitController.getModel().getModelType());
                NtDocument document = getDocument();
                // The unit is added between beginEdit and endEdit so the insertion is recorded as
                // one undoable step.
                EditContext editContext = document.beginEdit(null);
                rootUnitController.addUnit(textModel, context);
                document.endEdit(editContext);
            }
        }
    }


    public IUnTextSettings getTextUnitSettings()
    {
        IUnTextSettings settings = null;
        NtPageController pageController = getCurrentPage();
        // Settings are chosen in order: the page's own text settings, then the system settings if
        // the document asks for them, otherwise the document settings.
        if (pageController.hasTextUnitSettings()) {
            settings = (IUnTextSettings)pageController;
        }else {
            NtDocument commonDocument = (NtDocument) getDocument();

            NtDocumentSettings docSettings = (NtDocumentSettings)commonDocument.getDocumentSettingsForType("MMJNtDocumentSettings");
            if (docSettings.getUseSystemTextSettings()) {
                settings = (NtTextUnitSettings) NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");

            }else {
                settings = docSettings;
            }
        }

        return settings;
    }

    @Override
	protected void prepareCurrentPage(boolean bindToWindow)
    {
        // フォーカスを外す
        if ( _focusManager.getFocusUnit() != null )
        {
            _focusManager.requestSetFocus(null);
        }

        DfPageController currentPage = getCurrentPage();

        // Purge 状態でなければレイヤを補正する
        if(!currentPage.isPurged()){
            correctCurrentPageLayer();
        }

        super.prepareCurrentPage(bindToWindow);
    }

    void correctCurrentPageLayer()
    {
        final NtPageController currentPage = (NtPageController) getCurrentPage();
        switch (m_targetLayerType) {
        case EDIT:
            currentPage.makeCurrentLayerToEdit();
            break;
        case PRIVATE:
            currentPage.makeCurrentLayerToPrivate();
            break;

        default:
            break;
        }
    }

    //
    // ページ表示状態が復元された時に呼び出される
    //
    private void adjustFocusUnitOnPageDisplayed()
    {
        // ページを補正する
        correctCurrentPageLayer();

        NtDocument.EditMode emode = getEditMode();
        if (emode == NtDocument.EditMode.EDITMODE) {

            // 詳細画面でない時のみ処理する
            if (!_isDetailWindowMode) {

                NtUnitController rootUnitController = getCurrentRootUnitController();
                if (rootUnitController != null) {
                    // In the private layer the root unit always takes focus; in the edit layer
                    // only when it is editable.
                    if( (m_targetLayerType==TargetLayerType.PRIVATE) || (m_targetLayerType==TargetLayerType.EDIT && m_isEditLayerEditable) )
                    {
                        _focusManager.requestSetFocus(rootUnitController);
                    }
                }
            }
        }

        // ツールモード、ペン、消しゴムの状態を通知

        this.broadcastToolModeChanged(getEditMode(), getToolMode());

        NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");


        int penIndex = penSettings.getCurrentIndex();
        broadcastPenChangedWithIndex(penIndex);

        NtEraserSettings eraserSettings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
        broadcastEraserChangedWithIndex(eraserSettings.getCurrentIndex());



        NtEditorWindowController.getInstance().refreshDetailWindow();

        NsDirectionManager directionManager = getDirectionManager();
        if (directionManager != null) {
            directionManager.currentPageChangedTo(getCurrentPage());
        }

        getCurrentPage().notifyViewingPositionChangedOnCollabo(false);
    }

    void adjustFocusUnitOnCurrentLayerChanged()
    {
        NtDocument.EditMode emode = getEditMode();
        if (emode == NtDocument.EditMode.EDITMODE) {

            if (!_isDetailWindowMode) {

                NtUnitController rootUnitController = getCurrentRootUnitController();
                if (rootUnitController != null) {
                    TargetLayerType targetLayerType = getTargetLayerType();

                    if ( targetLayerType == TargetLayerType.PRIVATE ||
                         (targetLayerType == TargetLayerType.EDIT && m_isEditLayerEditable == true) )
                    {
                        _focusManager.requestSetFocus(rootUnitController);
                    }
                }
            }
        }

        NtEditorWindowController.getInstance().refreshDetailWindow();
    }




    public void currentPageRestored()
    {

        // _isReady is set even if any step throws, so the note is never left unready after a
        // restore.
        try {

            adjustFocusUnitOnPageDisplayed();

            distributeCollaboNoteIfNeeded();

            askCollabolizeIfNeeded();

            collabolizeFromTemplate();
        } finally {

            _isReady = true;
        }
    }

    void distributeCollaboNoteIfNeeded()
    {
    }

    void askCollabolizeIfNeeded()
    {

    }

    void collabolizeFromTemplate()
    {

    }

    // jumpBackLinkを取得する
    public String getJumpBackLink()
    {
        return getEditValueAsString("jumpBackLink");
    }

    public void setJumpBackLink(String link)
    {
        // The link is stored in the edit status and also passed to setJmpHis.
        setEditValue("jumpBackLink", link);
        setJmpHis(link);
    }

    public void setEditValue(String name, int value)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if(model==null){
            CmLog.error("can't find freenoteeditstatus");
        }else if(value>=0) {
            model.setProperty(name, value);
        }else {
            model.deleteProperty(name);
        }
    }

    public void setEditValue(String name, String value)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if(model==null){
            CmLog.error("can't find freenoteeditstatus");
        }else if(value!=null) {
            model.setProperty(name, value);
        }else {
            model.deleteProperty(name);
        }
    }


    //
    // extendedModel が null の場合はプロパティを削除する。
    //
    public void setEditValueWithModel(String name, IModel extendedModel)
    {
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if(model==null){
            CmLog.error("can't find freenoteeditstatus");
        }else if(extendedModel!=null) {
            model.setProperty(name, extendedModel);
        }else {
            model.deleteProperty(name);
        }
    }

    public int getEditValue(String name)
    {
        // Returns -1 both when the property is missing and when the edit status model cannot be
        // found.
        int value = -1;
        IModel rootModel = getModel();
        if ( rootModel != null )
        {
            IModel model = rootModel.getPropertyAsModel("?editstatus");
            if(model!=null)
            {
                return model.getPropertyAsInt(name,-1);
            }
        }

        CmLog.error("model is null or can't find freenoteeditstatus");
        return value;
    }

    public String getEditValueAsString(String name)
    {
        String value = null;
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if(model==null){
            CmLog.error("can't find freenoteeditstatus");
        }else {
            value = model.getPropertyAsString(name);
        }

        return value;
    }

    public IModel getEditValueAsModel(String name)
    {
        IModel value = null;
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if(model==null){
            CmLog.error("can't find freenoteeditstatus");
        }else {
            value = model.getPropertyAsModel(name);
        }

        return value;
    }

    public Map<String, Object> getEditValueAsDictionary(String name)
    {
        Map<String, Object> value = null;
        IModel model = getModel().getPropertyAsModel("?editstatus");
        if(model==null){
            CmLog.error("can't find freenoteeditstatus");
        }else {
            value = model.getPropertyAsDictionary(name);
        }

        return value;
    }

    public int pageIndexFromPageId(String pageId)
    {
        int ret = -1;

        int count = getNumberOfPages();
        for (int i=0; i<count; i++) {
            NtPageController page = (NtPageController)getPage(i);

            if (null != page) {

                // Returns the page's own index rather than the loop index, and -1 when no page has
                // the given id.
                if (page.getPageId().equals(pageId)) {

                    ret = page.getPageIndex();
                    break;
                }
            }
        }
        return ret;
    }


    public List<String> pageIds()
    {

        int count = getNumberOfPages();

        // Pages for which getPage returns null are skipped, so the list can be shorter than the
        // page count.
        List<String> ids = new ArrayList<String>(count);
        for (int i=0; i<count; ++i) {
            NtPageController page = (NtPageController)getPage(i);
            if (null != page) {
                ids.add(page.getPageId());
            }
        }
        return ids;
    }

    public String getFocusUnitType()
    {
        String type = null;
        NtUnitController focusUnit = _focusManager.getFocusUnit();
        if (null != focusUnit) {
            type = focusUnit.getModel().getModelType();
        }
        return type;
    }


    public void clearLaserPointer(){
        if(_laserLayer != null){

            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {

                    // laser をクリアする
                    _laserLayer.clear();

            } });
        }
    }




    @Override
    public EditContext beginEdit(Object info)
    {
        EditContext edit = ((NtDocument)_document).beginEdit(info);
        // An info implementing INoNeedCurrentPageUndo skips the page undo model entirely; endEdit
        // checks the same marker, so begin and end must be given the same info object or the pair
        // of models goes out of step.
        if (null == info || !(info instanceof INoNeedCurrentPageUndo)) {

            IModel model = NoteUndoPerformer.makeNewUndoModelForController(this, "pageundo", 1);
            // "p" is the page that was current when the edit began; replaying the undo returns the
            // view to this page.
            model.setProperty("p", getCurrentPageIndex());
            model.setProperty("u", false);

            if(null != info && info instanceof INoNeedUpdatePageThumbnailUndo)
                model.setProperty("t", false);

            edit.addUndo(model, false);
        }
        return edit;
    }

    @Override
    public void endEdit(EditContext edit)
    {
        // ここでマークを付ける
        if(edit.getExtraInfo() != null && edit.getExtraInfo() instanceof INoNeedCurrentPageUndo){
            // This only holds when every INoNeedCurrentPageUndo info also implements
            // INoNeedUpdatePageThumbnailUndo, since that branch never marks the thumbnail for
            // update.
            assert edit.getExtraInfo() == null || edit.getExtraInfo() instanceof INoNeedUpdatePageThumbnailUndo;
        }else {

            // 自身のアンドゥモデルに、ページインデックスの属性を追加する。
            IModel model = NoteUndoPerformer.makeNewUndoModelForController(this, "pageundo", 1);
            model.setProperty("p", getCurrentPageIndex());
            model.setProperty("u", true);
            if(null != edit.getExtraInfo() && edit.getExtraInfo() instanceof INoNeedUpdatePageThumbnailUndo){
                model.setProperty("t", false);
            }
            edit.addUndo(model, false);

            // The thumbnail is marked stale only if the edit produced a significant undo and the
            // caller did not opt out of thumbnail updates.
            if((null == edit.getExtraInfo() || (edit.getExtraInfo() instanceof INoNeedUpdatePageThumbnailUndo == false)) && edit.isSignificantUndoExist()){
                //
                // 有意なundoがある場合は、thumbnailの更新を指定する
                //
                NtPageController page = (NtPageController)getCurrentPage();
                page.setNeedsUpdateThumbnail();
            }
        }

        ((NtDocument)_document).endEdit(edit);
    }

    private void performPageUndoOrRedo(boolean isUndo, IModel undoModel)
    {
        // The same "pageundo" model is recorded twice per edit: beginEdit stores it with "u" false
        // and endEdit with "u" true, so only the endEdit entry triggers the page switch here,
        // whichever direction is being replayed.
        boolean isUndoRedoActionForUs = undoModel.getPropertyAsBool("u", false);

        // Both branches reduce to checking "u" alone, so undo and redo behave the same: the page
        // named by "p" is restored and the thumbnail refreshed.
        if ( (isUndo && isUndoRedoActionForUs) || (!isUndo && isUndoRedoActionForUs) ) {

            // In a collaborative note the current page is not moved back on undo or redo; only the
            // thumbnail flag below still applies.
            if (!isCollabo()) {

                // A missing "p" falls back to page 0, so a model without the index sends the note
                // to the first page.
                int pageno = undoModel.getPropertyAsInt("p", 0);
                if (pageno != getCurrentPageIndex()) {

                    setCurrentPageIndex(pageno);
                    processAfterCurrentPageChanged(false);
                }
            }

            // "t" defaults to true, so a thumbnail refresh happens unless the edit was begun with
            // an INoNeedUpdatePageThumbnailUndo info object, which writes "t" false.
            boolean isNeedUpdateThumbnail = undoModel.getPropertyAsBool("t", true);
            if ( isNeedUpdateThumbnail ) {
                //
                // thumbnail更新を行う
                //
                getCurrentPage().setNeedsUpdateThumbnail();
            }
        }
    }
}
