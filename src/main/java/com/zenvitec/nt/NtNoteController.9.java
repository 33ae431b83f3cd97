package com.zenvitec.nt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtLaserPointerDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NtNoteController
    extends DfNoteController
    implements
        ICommandProcessor,
        INtAppFrame,
        UiDialog.Callback,
        INsDirectionHandler,
        INtController
{

    public static enum NoteMode {
        NONE, PEN, ERASER, SELECT, TEXT, VIEW, LIVE, LASER, JUMP_SETTING, UNKNOWN;
        public int intValue() { return ordinal(); }
        /**
         * Out-of-range ints map to UNKNOWN instead of throwing; values follow declaration order,
         * so reordering the constants changes stored ints.
         */
        public static NoteMode valueOf(int value) { return ((0 <= value) && (value < MAP.length)) ? MAP[value] : UNKNOWN; }
        private static final NoteMode MAP[] = values();
    }

    private boolean _ignoreTextUnitFocus = false;
    private boolean _prepareTextMode = false;

    VcRecordingsController _recordingsController;
    private IModel _tempLinkJumpsModel = null;

    /**
     * 既存のTextUnitをタップしたとき、View/Edit の Touch処理の優先度が
     * 制御されていないので、TextUnit以外をタップしたときのModeを保存し、
     * VIEWモードからTextUnitのモードへ移行するときに利用する。
     */
    private NoteMode _currentNoteMode  = NoteMode.NONE;
    private NoteMode _preModeOfText    = NoteMode.NONE;

    private NtFocusManager _focusManager;
    private NtLinkJumpManager _linkJumpManager;

    /**
     * viewMode...，タップした場所にあるリンクを開く
     */
    void onViewModeTap(PointF vpPt) {
        if (getEditMode() == NtDocument.EditMode.VIEWMODE) {
            // unit hittest
            NtUnitController rootUnitCtlr = getCurrentRootUnitController();
            if (rootUnitCtlr != null) {

                Stage stage = getStage();
                Viewport vp = getViewport();
                PointF stPt       = vp.viewportToStage(vpPt);
                PointF spritePt   = stage.stageToSprite(stPt);
                PointF localPt    = rootUnitCtlr.getBaseSprite().globalToLocal(spritePt);

                // SYSTEM_TAG_WEB open link
                String urlStr = rootUnitCtlr.linkHitTest(localPt);
                // A link hit takes priority: the URL is opened and voice playback is skipped. If
                // no activity is current, control falls through to the voice check.
                if (urlStr != null) {
                    Uri uri = Uri.parse(urlStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    if (activity != null) {
                        activity.startActivity(intent);
                        return;
                    }
                }

                // SYSTEM_TAG_VOICE play voice
                CtTaggableObject unit = rootUnitCtlr.tagHitTest(localPt);
                // When no tag is hit, the hit unit itself is used as the tag owner, but only if it
                // can carry tags.
                if (unit == null) {
                    NtUnitController controller = rootUnitCtlr.unitHitTest(localPt);
                    if (controller != null && controller instanceof CtTaggableObject) {
                        unit = (CtTaggableObject)controller;
                    }
                }
                if (unit != null) {
                    CtDocTagManager docTagManager = rootUnitCtlr.getDocTagManager();
                    if (docTagManager != null) {
                        List<CtTagInstance> voiceTagInstanceList = docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, Collections.singletonList(unit), false);
                        // Voice plays only when the unit has at least one voice tag.
                        if (voiceTagInstanceList != null && voiceTagInstanceList.size() > 0) {
                            VcUtil.playFromVoiceTagInstances(voiceTagInstanceList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Textモードで選択状態におけるタップ処理
     * @param vpPt viewport座標系でのタップ座標
     */
    private void onTextSelectModeTap(PointF vpPt) {
        // タップごとに_prepareTextModeをfalseに戻す
        boolean isPrePareTextMode = _prepareTextMode;
        _prepareTextMode = false;
        if (getEditMode() == NtDocument.EditMode.EDITMODE && _currentNoteMode == NoteMode.TEXT) {
            // not edit state
            if (_focusManager.getFocusUnit() != null) {
                return;
            }
            if (isPrePareTextMode) {
                return;
            }
            // ここで新しいUnitを追加する
            createTextUnitWithTapPoint(vpPt);
        }
    }

    /**
     * Tap位置に新しいTextUnitを作る
     * Tap位置に既存のTextUnitがある場合はそのTextUnitにフォーカスする
     *
     * @param vpPt タップ位置
     */
    private void createTextUnitWithTapPoint(PointF vpPt) {
        NtUnitController rootUnitCtlr = getCurrentRootUnitController();
        if (rootUnitCtlr != null) {
            final INtEditor editor = getEditorDelegate();

            // TextModeの場合にPageListViewを閉じる
            if (editor.getPageListViewStatus() == 0) {
                editor.setPageListViewStatus(4);
            }
            if (editor.getJumpListViewStatus() == 0) {
                editor.setJumpListViewStatus(4);
            }

            assert("$draw".equals(rootUnitCtlr.getModel().getModelType()));

            // UnTextUnitがあるかないか探す
            Stage stage = getStage();
            Viewport vp = getViewport();
            PointF stPt       = vp.viewportToStage(vpPt);
            PointF spritePt   = stage.stageToSprite(stPt);
            PointF localPt    = rootUnitCtlr.getBaseSprite().globalToLocal(spritePt);

            NtUnitController hitUnit = rootUnitCtlr.unitHitTest(localPt);
            // The hit unit is kept only when it is a text unit; any other unit leads to a new text
            // unit being created.
            final UnTextUnit _hitUnit;
            if(hitUnit != null){
                if(hitUnit instanceof UnTextUnit){
                    _hitUnit = (UnTextUnit) hitUnit;
                } else {
                    _hitUnit = null;
                }
            } else {
                _hitUnit = null;
            }

            if (_hitUnit != null) {
                final UnTextUnit textUnit = _hitUnit;
                final PointF finalSpritePt = spritePt;
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                        // changeToolMode may overwrite _preModeOfText, so it is saved first and
                        // restored afterwards.
                        NoteMode saveMode = _preModeOfText;

                        // フォーカスが無い場合はルートユニットにフォーカスする
                        NtFocusManager focusManager = _focusManager;
                        if (focusManager.getFocusUnit() == null) {
                            focusManager.setFocusToRootUnit();
                        }

                        changeToolMode(NtDocument.ToolMode.TEXT);

                        _preModeOfText = saveMode;
                        endTextSelectMode();

                        // タップ位置をTextUnitのローカル座標に変換してフォーカスする
                        Sprite hitUnitSprite = textUnit.getBaseSprite();
                        // The tap is converted into the text unit's own coordinates so the caret
                        // is placed at the spot tapped.
                        PointF sProSpritePt = hitUnitSprite.globalToLocal(finalSpritePt);
                        NtFocusOption option = new NtFocusOption();
                        option.setTapPos(sProSpritePt);
                        requestSetFocus(textUnit, option);
                        // keyboard を表示
                        NtEditorWindowController.getInstance().showSoftInput(textUnit.getViewForSoftInput());
                        NtEditorWindowController.editorDelegate().setTextUnitInputStyleBarVisible(true);
                    }

                });
            } else {
                // _ignoreTextUnitFocus is set to true while the mode changes and the unit is
                // added, and restored in finally, so its previous value comes back even if adding
                // fails.
                boolean ignoreTextUnitFocus_tmp = _ignoreTextUnitFocus;

                IModel textUnitModel;
                try {
                    _ignoreTextUnitFocus = true;
                    changeToolMode(NtDocument.ToolMode.TEXT);
                    endTextSelectMode();

                    // unit instance を作る
                    textUnitModel = UnTextUnit.createNewTextModel(getModelManager(), getTextUnitSettings());

                    // UnTextUnit を追加する
                    CmContext options = new CmContext();
                    // The new unit's top-left corner is placed at the tap point, and the unit gets
                    // focus without being selected.
                    options.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
                    options.setExtData("location", localPt);
                    options.setExtData("toFocus", true);
                    options.setExtData("toSelect", false);
                    rootUnitCtlr.addUnit(textUnitModel, options);
                }
                finally {
                    _ignoreTextUnitFocus = ignoreTextUnitFocus_tmp;
                }

                // NtDocumentからモデルに対応するコントローラを取得する。
                UnTextUnit textUnit = (UnTextUnit) getDocument().getControllerOf(textUnitModel);

                // keyboard を表示
                if (textUnit != null) {
                    NtEditorWindowController.getInstance().showSoftInput(textUnit.getViewForSoftInput());
                }
                // テキストモードのスタイルバーを表示
                NtEditorWindowController.editorDelegate().setTextUnitInputStyleBarVisible(true);
            }

        }

    }

    private void startTextSelectMode() {
        // Text select mode pans with one finger; endTextSelectMode sets this back to two.
        setNumberOfTouchesPanGesture(1);
    }

    private void endTextSelectMode() {

        // TextUnit位置指定ビューの取り消しはUIスレッドで行う
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

            @Override
            public void run() {
                INtEditor editorPage = getEditorDelegate();
                if (editorPage != null) {
                    if(editorPage.isShowTextUnitLocationView()){
                        editorPage.cancelSetTextUnitLocationView();
                    }
                }

            }

        });
        setNumberOfTouchesPanGesture(2);
    }

    public void endTextSelectModeIfNeeded() {
        // テキストモードでフォーカスが無い場合、テキストユニットの選択モードを抜ける
        if (NtDocument.ToolMode.TEXT == getToolMode()) {
            if (getFocusUnit() == null) {
                endTextSelectMode();
            }
        }
    }

    @Override
    public void onDialogClosed(int modal, String tag, Bundle data, boolean completed)
    {
        if (completed) {
            Toast.makeText(
                    ((Activity) getViewport().getContext()).getApplication(),
                    "Done tag = " + tag, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(
                    ((Activity)getViewport().getContext()).getApplication(),
                    "Cancel tag = " + tag, Toast.LENGTH_LONG).show();
        }

    }

    // ----------------------
    // creates link jump location from current view.
    // ----------------------
    public NtJumpLocation getLocation(int index, int aspect, RectF pageRect, NtLinkJump.Type bookmarkType)
    {
        NtPageController currentPage = this.getCurrentPage();
        if( currentPage == null )	return null;

        // Create Thumbnail
        float	scale;
        switch(aspect)
        {
            case 0:	scale = 80;	break;
            case 3:	scale = 45; break;
            case 2:	scale = 80; break;
            case 1:	scale = 60; break;
            default:scale = 80; break;
        }

        float x = pageRect.left;
        float y = pageRect.top;
        float w = pageRect.width();
        float h = pageRect.height();
        // scale becomes the ratio of target thumbnail width to the page rect width. For example,
        // aspect 1 with a 300 wide rect gives 60 / 300 = 0.2, so the snapshot is 60 wide. A rect
        // of zero width would divide by zero.
        scale /= pageRect.width();

        // Create NtJumpLocation
        NtJumpLocation loc = new NtJumpLocation(
                null,
                currentPage.getPageId(),
                bookmarkType,
                currentPage.getViewport().getWidth()/w,
                x, y,
                w, h
        );
        int bgColor = this.getStageBackgroundColor();
        Bitmap bitmap = currentPage.takeSnapshot(scale, new PointF(x,y), new SizeF(w,h), new PaintSolid(bgColor), this.getDocument().isPrivate());
        if( bitmap != null )
        {
            loc.setThumbnail(ImageUtils.createBlobFromBitmap(bitmap));
            // The bitmap is recycled once its blob exists, so it must not be used after this
            // point.
            bitmap.recycle();
        }

        // Add or Insert LinkJump to LinkJumpManager
        if( index < _linkJumpManager.getLinks().size() )	_linkJumpManager.insertBackLink(loc, index);
        else											_linkJumpManager.addLink(loc);

        return loc;
    }

    public Blob makeThumbnail(String pageId, float x, float y, float w, float h, float scale)
    {
        int pageIndex = pageIndexFromPageId(pageId);
        if( pageIndex < 0 )		return null;

        NtPageController page = this.getPage(pageIndex);
        int bgColor = this.getStageBackgroundColor();
        Bitmap bitmap = page.takeSnapshot(scale, new PointF(x,y), new SizeF(w,h), new PaintSolid(bgColor), this.getDocument().isPrivate());

        if( bitmap != null )
        {
            Blob blob = ImageUtils.createBlobFromBitmap(bitmap);
            bitmap.recycle();
            return blob;
        }

        return null;
    }

    // ---------------------------------------------------------------------------
    // Creates PageLinkJump
    //
    void handleLinkJumpAdd(CmContext options)
    {
        NtPageController currentPage = this.getCurrentPage();
        if( currentPage == null )
        {
            CmLog.warn("Failed to create PageLinkJump");
            return;
        }

        // ---- add page link ------------------------------------------------------

        NtLinkJump loc;

        loc = new NtPageLinkJump(currentPage);

        // Generates thumbnail image
        {
            SizeF screenSize = new SizeF(currentPage.getViewportWidth(), currentPage.getViewportHeight());
            float screenLength = Math.min(screenSize.width, screenSize.height);
            PointF offset = currentPage.getViewportOffset();
            // square region with the shorter side of the viewport
            SizeF limit = new SizeF(screenLength, screenLength);

            // Scales the square region so its side maps to 120. For example, a 1024x768 viewport
            // gives a 768 side and a scale of 120 / 768 = 0.156.
            float scale = 120 / screenLength;
            int bgColor = this.getStageBackgroundColor();
            Bitmap bitmap = currentPage.takeSnapshot(scale, offset, limit, new PaintSolid(bgColor), this.getDocument().isPrivate());
            if( bitmap != null )
            {
                loc.setThumbnail(ImageUtils.createBlobFromBitmap(bitmap));
                bitmap.recycle();
            }
        }

        // ---- Add link jump ------------------------------------------------------

        int insertIndex = options.getExtData("insertIndex", 0);
        // The insertIndex default of 0 inserts at the front whenever links already exist.
        if( insertIndex < _linkJumpManager.getLinks().size() )
            _linkJumpManager.insertBackLink((NtJumpLocation) loc, insertIndex);
        else
            _linkJumpManager.addLink((NtJumpLocation) loc);

        // The created link is handed back to the caller through options.
        options.setExtData("insertedLinkJumpObj", loc);
    }

    // ---------------------------------------------------------------------------
    // Deletes link jumps
    // ---------------------------------------------------------------------------
    void handleLinkJumpDelete(CmContext options)
    {
        List<Integer> links = options.getExtData("linkjumps", null);
        _linkJumpManager.removeLinks(links);
    }

    // ---------------------------------------------------------------------------
    // Moves link jump
    // ---------------------------------------------------------------------------
    void handleLinkJumpMove(CmContext options)
    {
        NtJumpLocation from = options.getExtData("fromLinkJumpIndex", null);
        NtJumpLocation to 	= options.getExtData("toLinkJumpIndex",	  null);
        // The manager receives the destination first and the source second.
        _linkJumpManager.moveTo(to, from);
    }

    // ---------------------------------------------------------------------------
    // Performs linkJump
    // ---------------------------------------------------------------------------
    void handleLinkJumpJump(CmContext options)
    {
        handlePageJump(options);
    }

    // ---------------------------------------------------------------------------
    //  Performs linkJump back
    // ---------------------------------------------------------------------------
    void handleLinkJumpBack(CmContext options)
    {
        String jumpBackLinkString = this.getJumpBackLink();
        if( jumpBackLinkString != null )
        {
            NtLinkJump linkJump = NtLinkJump.linkJumpWithURLString(jumpBackLinkString);
            if( linkJump != null )
                linkJump.performJump(this, getCommandManager());
        }
    }

    // ------------------------------------------------------------------------
    // NtNoteController::onStateDataSaving
    // ------------------------------------------------------------------------
    /*
     * @name onStateDataSaving
     * @memberof NtNoteController
     * @return void
     *
     * リンクジャンプのデータを取得します。
     * 永続化前に呼び出されます。
     */
    public void onStateDataSaving() {

        // The link jumps are written to the model only when they have changed. The model is kept
        // in _tempLinkJumpsModel so that onStateDataSaved can purge it after persistence.
        if(_linkJumpManager.isModified()) {
            _tempLinkJumpsModel = getModel().getPropertyAsModel("linkjumps");
            if( _tempLinkJumpsModel == null ) {
                // A linkjumps model is created and attached the first time it is needed.
                _tempLinkJumpsModel = getModelManager().newModel("linkjumps");
                getModel().setProperty("linkjumps", _tempLinkJumpsModel);
            }
            _linkJumpManager.saveToModel(_tempLinkJumpsModel);
            _linkJumpManager.setModified(false);
        }
    }

    // ------------------------------------------------------------------------
    // NtNoteController::onStateDataSaved
    // ------------------------------------------------------------------------
    /**
     * 永続化した後に呼び出されるメソッドです。
     *
     */
    public void onStateDataSaved() {

        // リンクジャンプのモデルを削除します。
        if(_tempLinkJumpsModel != null) {
            // Purging happens only when onStateDataSaving wrote a model during this save cycle.
            getLinkJumpManager().purgeModel(_tempLinkJumpsModel);
            _tempLinkJumpsModel = null;
        }
    }

    public NtUnitController findUnitById(String unitId) {
        return NtNoteController.findUnitById(this, unitId);
    }

    /**
     * controller の子孫から unitId が一致する NtUnitController を検索する
     *
     * @param unitId ユニットを特定する唯一のID
     * @return unitId から見つかった NtUnitController
     */
    private static NtUnitController findUnitById(DfController controller, String unitId) {
        List<DfController> children = controller.getChildren();
        // Depth-first search: a matching child wins over its own descendants, and earlier
        // siblings, along with their subtrees, are searched before later ones. A child that is an
        // NtUnitController but does not match is still searched further down.
        for (int i = 0, ci = children.size(); i < ci; i++) {
            DfController child = children.get(i);
            if (child != null) {
                if(child instanceof NtUnitController && ((NtUnitController)child).getUnitId().equals(unitId)) {
                    return (NtUnitController)child;
                } else {
                    // 子供からもう一度検索
                    NtUnitController groundson = NtNoteController.findUnitById(child, unitId);
                    if (groundson != null) {
                        return groundson;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pageのindex指定でControllerを取得する
     * @param index Pageのindex
     * @return NtPageController
     */
    @Override
    public NtPageController getPage(int index) {
        // Children are assumed to be page controllers in page order.
        return (NtPageController) this.getChild(index);
    }

    // ---------------------------------------------------------------------------
    // presenterへ追従する
    // @param pageId ページのID
    // @param pageRect ページのRect
    // @param zoomScale ズーム率
    // ---------------------------------------------------------------------------
    public boolean followPresenterWithPage( String pageId, RectF pageRect, double zoomScale )
    {

        // getCurrentPage() is not checked for null here, unlike getLocation.
        if( !this.getCurrentPage().getPageId().equals(pageId))
        {
            int pageIndex = pageIndexFromPageId(pageId);
            // Returns false only when the presenter's page is unknown; every other path follows
            // the presenter and returns true.
            if( -1 == pageIndex ) {
                return false;
            }

            CmContext options = new CmContext();
            options.setExtData("pageIndex", pageIndex);
            options.setExtData("rect", pageRect);
            performCommand(NtCommand.CMD_PAGE_JUMP, options);

            // The recordings controller is notified only after a page change, not after scrolling
            // within the page.
            if (_recordingsController != null) {
                _recordingsController.handlePagesStatusDidChange();
            }

        }
        else {
            // ページ内の範囲移動する
            getCurrentPage().fitToRect(pageRect);
        }
        return true;
    }
    /**
     * ServerとCLientでページの同期を取るためにPageIdリストで状態を確認する
     * readyCanonicalPageList で現状のPageIdリストを保持する
     * 同期する場合はreflectCanonicalPageListを使う
     */
    void readyCanonicalPageList() {
        // The current page order is recorded only once: an existing canonicalPageList is left
        // unchanged, so it keeps the first snapshot until reflectCanonicalPageList deletes it.
        if(isDirectable())
        {
            List<Object> list = _model.getPropertyAsList("canonicalPageList");
            if(list == null) {
                int pageCount = getNumberOfPages();
                list = new ArrayList<Object>(pageCount);
                for(int index = 0; index < pageCount; index ++) {
                    NtPageController pageController = getPage(index);
                    String pageId = pageController.getPageId();
                    list.add(pageId);
                }
                _model.setProperty("canonicalPageList", list);
            }
        }
    }

    boolean reflectCanonicalPageList() {
        boolean result = false;

        List<Object> list = _model.getPropertyAsList("canonicalPageList");
        if (list == null) {
            ;
        } else {
            boolean completelyReflected = true;
            int countV = list.size();	// view / viewer...
            int countM = getNumberOfPages();	// model / server / device

            int index, indexV;
            indexV = 0;
            // Walks the saved list (index) and the live pages (indexV) in step, moving each live
            // page into the saved order. When a saved id no longer exists, indexV is stepped back
            // so the same live slot is compared again with the next saved id; the loop stops as
            // soon as either side runs out.
            for (index = 0; index < countV && indexV < countM; ++index, ++indexV) {
                String pageIdV = (String) list.get(index);
                String pageIdM = getPage(indexV).getPageId();
                if (pageIdV.equals(pageIdM) == false) {
                    int toIndexV = pageIndexFromPageId(pageIdV);
                    if (-1 == toIndexV) {
                        completelyReflected = false;
                        // Cancels the ++indexV of the loop header, so a missing id uses up only a
                        // saved entry and never a live page.
                        --indexV;
                        continue;
                    }
                    // Moves the page found at toIndexV into slot indexV. Slots before indexV
                    // already match the saved list, so only later pages are shifted and earlier
                    // matches stay in place.
                    movePage(toIndexV, indexV);
                    result = true;
                }
            }

            // Saved ids left over once every live page has been visited cannot be placed, so the
            // list is not fully reflected and those ids are only logged.
            if (index < countV) {
                completelyReflected = false;
                for (; index < countV; ++index) {
                    String pageIdV = (String) list.get(index);
                    CmLog.debug("reflectCanonicalPageList skipped %s [B]", pageIdV);
                }
            }

            // Live pages left over after the saved list is used up stay in their current order and
            // also count as not fully reflected.
            if (indexV < countM) {
                completelyReflected = false;
                for (; indexV < countM; ++indexV) {
                    NtPageController pageController = getPage(indexV);
                    String pageId = pageController.getPageId();
                    CmLog.debug("reflectCanonicalPageList skipped %s [C]", pageId);
                }
            }

            CmLog.debug("reflectCanonicalPageList completelyReflected : %b",
                    completelyReflected);

            // The saved list is deleted only after a full match, so a partial reflection leaves it
            // in the model for a later call.
            if (completelyReflected) {
                _model.deleteProperty("canonicalPageList");
            }
        }
        // Returns true when at least one page was moved, even if the list could not be fully
        // reflected.
        return result;
    }

    List<Object> getMutableCanonicalPageList() {
        List<Object> list = _model.getPropertyAsList("canonicalPageList");
        // Returns a copy, so changes made by the caller do not reach the list stored in the model;
        // returns null when no list is stored.
        return list == null ? null : new ArrayList<Object>(list);
    }


    void sendInsertPagesDirection(NtInsertPagesDirectionData directionData)
    {
        // Direction送信
        NsDirectionManager directionManager = getDirectionManager();
        if( directionManager != null ) {
            // Private layers are hidden before the page models are gathered and sent, and the
            // finally block always restores them and destroys the data, even when sharing or
            // sending throws.
            directionData.hidePrivateLayers();
            try {
                ArrayList<IModel> allPageModels = new ArrayList<IModel>();
                int idx, max;
                for (idx = 0, max = directionData.insertionCount(); idx < max; ++idx) {
                    List<IModel> pageModels = directionData.pageModelsAtIndex(idx);
                    allPageModels.addAll(pageModels);
                }
                // Attachments of every inserted page are shared before the direction itself is
                // sent.
                shareAttachmentsOnCollabo(allPageModels, "ROOM");

                directionManager.sendDirection(directionData.getDirection(),
                        "TheNote", false, true,
                        "ROOM");
            }
            finally {
                directionData.restoreHiddenPrivateLayers();
                CmLog.debug("sent InsertPagesDirection %s", directionData.toString());
                directionData.destroy();
            }
        }
    }

    void sendRemovePagesDirection(NtRemovePagesDirectionData directionData) {
        NsDirectionManager directionManager = getDirectionManager();
        if (directionManager != null) {
            directionManager.sendDirection(directionData.getDirection(),
                    "TheNote", false, true,
                    "ROOM");
            directionData.destroy();
        }
    }

    void sendMovePagesDirection(NtMovePagesDirectionData directionData) {
        NsDirectionManager directionManager = getDirectionManager();
        if (directionManager != null) {
            directionManager.sendDirection(directionData.getDirection(),
                    "TheNote", false, true,
                    "ROOM");
            directionData.destroy();
        }
    }

    public void sendLaserPointerDirection(NtLaserPointerDirectionData directionData) {
        NsDirectionManager directionManager = getDirectionManager();
        if (directionManager != null) {
            directionManager.sendDirection(directionData.getDirection(),
                    "TheNoteLaserP", true, false);
            directionData.destroy();
        }
    }

    // ------------------------------------------------------------------------
    // INsDirectionHandler methods
    // ------------------------------------------------------------------------

    @Override
    public String getDirectionHandlerID() {
        return "TheNote";
    }

    @Override
    public void handleDirections(final List<NsReceivedDirection> directions,
                                 final INsDirectionObserver observer, final Runnable onComplete) {
        // Received directions are handled one by one, in the order given, off the UI thread;
        // onComplete runs only after the whole list has been handled, and a direction of an
        // unknown kind is only logged.
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {

            public void run() {
                for (NsReceivedDirection receivedDirection : directions) {
                    Object direction = receivedDirection.direction();
                    if (NtInsertPagesDirectionData.isTargetDirection(direction)) {
                        NtNoteController.this.handleInsertPagesDirection(
                                receivedDirection, observer);
                    } else if (NtRemovePagesDirectionData.isTargetDirection(direction)) {
                        NtNoteController.this.handleRemovePagesDirection(
                                receivedDirection, observer);
                    } else if (NtMovePagesDirectionData.isTargetDirection(direction)) {
                        NtNoteController.this.handleMovePagesDirection(
                                receivedDirection, observer);
                    } else {
                        CmLog.warn("received unknown direction");
                    }
                }
                onComplete.run();
            }

        }, null, null);
    }

}
