/*
 * Process-wide singleton that owns the current NtDocument and the command manager, and sits
 * between the note and the screen that registers itself through setEditorDelegate. Documents are
 * opened with openDocument or genericEditDocument, closed with closeDocument (which decides
 * whether to save), and detached without closing by retainDocument, which parks the editor in the
 * static retain data. Commands flow through the ICommandProcessor methods: window-level commands
 * are handled here, screen commands go through performEditorCommand, and the rest go to the main
 * sheet. Most UI helpers forward to the delegate and do nothing while no delegate is registered.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.socket.NsCollaboSocketConstants;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.tle.TextLineExtractType;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.nt.sns.TumblrSendImage;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.LaserPointerStyle;
import com.zenvitec.ui.dialog.PaperSelect;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 編集画面のウィンドウ全体を受け持つ(シングルトン)。ドキュメントの開閉, コマンドの振り分け,
 * 画面部品(メニュー, ソフトキーボード, 詳細ウィンドウ, プレイヤーバー, 試用バー, ホバー)の窓口。
 * 画面そのものはINtEditor(EditorActivity)が実装し、setEditorDelegateで登録する。
 */
public class NtEditorWindowController implements ICommandProcessor {

    /**
     * How a document is being opened; NtDocument.init treats New and CopyFromTemplate as opening
     * from a template.
     */
    public enum EditOperation {
        New, Edit, Import, PDF, Welcome, StartGuide, Restore, CopyFromTemplate, Collaborize
    }

    public enum DiscardOption {
        Auto,   // 変更があれば保存する
        Yes     // 変更を捨てる
    }

    /**
     * Supplies the editor to open. genericEditDocument calls it after closing the current
     * document, and calls it a second time after leaving collaboration when a retry is allowed.
     */
    public interface IPrepareDocumentEditor {
        NtDocumentEditor createDocumentEditor();
    }

    /**
     * Keeps the document editor across screen recreation: openDocument and retainDocument store
     * it, while closeDocument and closeLastEditingDocument clear it.
     */
    private static final NtRetainData s_retainData = new NtRetainData();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final NtEditorWindowController s_instance = new NtEditorWindowController();

    /**
     * Fired with a null payload by userDrawingStart and userDrawingEnd.
     */
    public final CmEventListener<Void> UserDrawingStartEvent = new CmEventListener<Void>();
    public final CmEventListener<Void> UserDrawingEndEvent = new CmEventListener<Void>();

    private final NtCommandManager _commandManager;
    private INtEditor _editorDelegate = null;
    private NtDocument _document = null;
    /**
     * Note mode saved by retainDocument for the recreated screen; it is read, and optionally
     * reset, through getPrevNoteMode.
     */
    private NtNoteController.NoteMode _prevNoteMode = NtNoteController.NoteMode.NONE;
    /**
     * Set when a drawing stroke hid the hover, so that userDrawingEnd shows it again and
     * popupVisibleChanged does not show it in the middle of a stroke.
     */
    private boolean _hoverHiddenForDrawing = false;

    private NtEditorWindowController() {
        // The command manager is constructed with this controller and initialised before anything
        // else can reach the singleton.
        _commandManager = new NtCommandManager(this);
        _commandManager.init();
    }

    public static NtEditorWindowController getInstance() {
        return s_instance;
    }

    public static NtRetainData retainData() {
        return s_retainData;
    }

    public static INtEditor editorDelegate() {
        return getInstance().getEditorDelegate();
    }

    public static Activity getCurrentActivity() {
        // Prefers the editor screen's activity and falls back to the generally tracked current
        // activity when there is no editor or the editor has no activity.
        INtEditor editor = editorDelegate();
        if (editor != null && editor.getActivity() != null) {
            return editor.getActivity();
        }
        return UiCurrentActivityManager.getInstance().getCurrentActivity();
    }

    //--------------------------------------------------------------------------------
    // accessors

    public void setEditorDelegate(INtEditor editor) {
        _editorDelegate = editor;
    }

    public INtEditor getEditorDelegate() {
        return _editorDelegate;
    }

    public Activity getEditorPage() {
        return _editorDelegate != null ? _editorDelegate.getActivity() : null;
    }

    public NtCommandManager getCommandManager() {
        return _commandManager;
    }

    public NtDocument getDocument() {
        return _document;
    }

    public NtNoteController getMainSheet() {
        return _document != null ? _document.getMainSheet() : null;
    }

    public String getDocumentID() {
        return _document != null ? _document.getDocumentID() : null;
    }

    public CtDocTagManager getDocTagManager() {
        return _document != null ? _document.getDocTagManager() : null;
    }

    public boolean isNotePrepared() {
        // True only when a document is open and its main sheet reports ready.
        NtNoteController sheet = getMainSheet();
        return sheet != null && sheet.isReady();
    }

    public CustomMenuView getMenu() {
        return _editorDelegate != null ? _editorDelegate.getMenu() : null;
    }

    public NtJumpList<?> getJumpList() {
        return _editorDelegate != null ? _editorDelegate.getJumpList() : null;
    }

    public NsCollaboModeViewBase getCollaboModeBar() {
        return _editorDelegate != null ? _editorDelegate.getCollaboModeBar() : null;
    }

    public VcPlayerBar getPlayerBar() {
        return _editorDelegate != null ? _editorDelegate.getPlayerBar() : null;
    }

    public TrialModeBar getTrialModeBar() {
        return _editorDelegate != null ? _editorDelegate.getTrialModeBar() : null;
    }

    //--------------------------------------------------------------------------------
    // document lifecycle

    /**
     * 編集中のドキュメントを閉じ、prepareが用意したエディタで開き直す。バックグラウンドで呼ぶ。
     * エディタの用意に失敗したとき、uncollaboratizeBeforeRetryなら共有を終えてから一度だけやり直す。
     * objectDropPoint, dropObjectDictionary (ドロップされたオブジェクト) を受け取る画面はまだ無い。
     */
    public void genericEditDocument(IPrepareDocumentEditor prepare, DiscardOption discardOption, EditOperation editOperation,
            Point objectDropPoint, Map<String, Object> dropObjectDictionary, boolean uncollaboratizeBeforeRetry) {
        // The current document is closed before the new editor is prepared, so a failure in
        // prepare leaves no document open.
        closeDocument(discardOption);
        NtDocumentEditor documentEditor;
        try {
            documentEditor = prepare.createDocumentEditor();
        } catch (RuntimeException e) {
            // Without the retry flag, the original exception propagates unchanged.
            if (!uncollaboratizeBeforeRetry) {
                throw e;
            }
            CmLog.warn("genericEditDocument: retry after leaving collaboration: %s", e.toString());
            // The retry happens once, after leaving collaboration; a second failure propagates to
            // the caller.
            NsCollaboManager.getInstance().terminateOnCloseCollaboDocument();
            documentEditor = prepare.createDocumentEditor();
        }
        // A prepare that returns null is reported as AP0056 instead of failing later inside
        // openDocument.
        if (documentEditor == null) {
            throw new CmException("AP0056", "no document editor to open.");
        }
        openDocument(documentEditor, editOperation);
    }

    /**
     * 開いたエディタからNtDocumentを組み立てて画面に結びつける。
     */
    public NtDocument openDocument(NtDocumentEditor documentEditor, EditOperation editOperation) {
        // An existing document is closed with Auto, so its changes are saved before it is
        // replaced.
        if (_document != null) {
            closeDocument(DiscardOption.Auto);
        }
        boolean collabo = documentEditor.isCollabo();
        // Collaboration hooks run both before and after opening; for a normal document they run
        // only when the screen shows a collaboration mode bar.
        if (collabo) {
            NsCollaboCommand.onCollaboDocumentOpening(documentEditor);
        } else if (getCollaboModeBar() != null) {
            NsCollaboCommand.onNormalDocumentOpening(documentEditor);
        }
        INtEditor editor = _editorDelegate;
        // The editor screen's activity serves as the context when it exists, otherwise the
        // application context.
        Context context = (editor != null && editor.getActivity() != null) ? editor.getActivity() : CmUtils.getApplicationContext();
        NtDocument document = new NtDocument(documentEditor, this, context);
        // _document is assigned before init and cleared again if init or bindToWindow throws. In
        // that case the half-built document is destroyed, the screen is told about the error, and
        // the exception is rethrown.
        _document = document;
        try {
            INtOwnerView ownerView = (editor != null) ? editor.getOwnerView() : null;
            SizeF displaySize = (editor != null) ? editor.getDisplaySize() : null;
            document.init(ownerView, displaySize, editOperation);
            document.bindToWindow();
        } catch (RuntimeException e) {
            _document = null;
            document.destroy();
            if (editor != null) {
                editor.errorInLoadingNote(e);
            }
            throw e;
        }
        // Only after a successful open is the editor marked as currently editing, kept in retain
        // data, and the restoring counter reset to 0.
        documentEditor.setCurrentEditing(true);
        s_retainData.set(NtRetainData.KEY_DOCUMENTEDITOR, documentEditor);
        NtUserDefaults.getInstance().setValue("DocumentEditorRestoringCount", 0);
        if (editor != null) {
            // The screen learns the new editor and title and clears any earlier loading error.
            editor.updateDocumentEditor(documentEditor);
            editor.notifyTitleUpdated(document.getDocumentTitle());
            editor.resetNoteLoadingError();
        }
        if (collabo) {
            NsCollaboCommand.onCollaboDocumentOpened(documentEditor);
        } else if (getCollaboModeBar() != null) {
            NsCollaboCommand.onNormalDocumentOpened(documentEditor);
        }
        // 今のページを表示する(パージされていれば復元する); 終わるとシートがreadyになる
        document.getMainSheet().setCurrentPageIndex(document.getMainSheet().getCurrentPageIndex());
        return document;
    }

    /**
     * 編集中のドキュメントを閉じる。Autoなら変更(undoがある, または保存指定)があるときだけ保存する。
     */
    public void closeDocument(DiscardOption discardOption) {
        final NtDocument document = _document;
        if (document == null) {
            return;
        }
        NtNoteController sheet = document.getMainSheet();
        if (sheet != null && sheet.getToolMode() == NtDocument.ToolMode.TEXT) {
            sheet.changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);
        }
        // 再生・録音を止める(録音中ならその録音を保存前に登録する)
        if (sheet != null) {
            sheet.getRecordingsController().handleCloseDocument();
        }
        NtDocumentEditor documentEditor = document.getDocumentEditor();
        IModelManager modelManager = document.getModelManager();
        // Example: Auto on a writable note with nothing to undo and the save flag unset gives
        // false, so the editor is closed with Discard; any undo entry or the save flag turns this
        // into Save. Yes always discards.
        boolean doSave = discardOption != DiscardOption.Yes && modelManager != null
                && !document.isReadOnly() && (modelManager.canUndo() || document.isSaveOnEnd());
        if (doSave) {
            document.updateCurrentPageThumbnail();
            document.saveModels();
        }
        if (document.isCollabo()) {
            NsCollaboCommand.onCollaboDocumentClosed();
        }
        // エディタで変えたシステム設定(ペンなど)も保存する
        NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
        // _document is cleared before destroy, so callers asking this controller no longer see the
        // document being destroyed. Retain data is then cleared because the editor is about to be
        // closed.
        _document = null;
        document.destroy();
        s_retainData.clear();
        // The close mode mirrors the save decision above.
        closeDocumentEditor(documentEditor, doSave ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard);
    }

    public static void closeDocumentEditor(NtDocumentEditor documentEditor, DmDocumentManagerCloseMode mode) {
        String driveId = documentEditor.getDriveID();
        // CLOSING is raised for the duration of the close and lowered in finally, even if the
        // close throws.
        NtDocumentEditor.CLOSING = true;
        try {
            // Notes with a non-empty drive ID are closed through that drive's document manager,
            // and all others through DmDocumentManager.
            if (driveId != null && !driveId.isEmpty()) {
                SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                sdDocMan.closeDocument(documentEditor, mode, null, null);
            } else {
                DmDocumentManager.getInstance().closeDocument(documentEditor, mode);
            }
        } finally {
            NtDocumentEditor.CLOSING = false;
        }
    }

    /**
     * 画面を作り直すとき(回転など)に、エディタを閉じずにドキュメントだけ外す。
     * 次の画面はretainDataのエディタをEditOperation.Restoreで開き直す。
     */
    public void retainDocument() {
        NtDocument document = _document;
        if (document == null) {
            return;
        }
        NtNoteController sheet = document.getMainSheet();
        // The note mode is remembered before destroy, so the recreated screen can restore it
        // through getPrevNoteMode.
        _prevNoteMode = (sheet != null) ? sheet.getNoteMode() : NtNoteController.NoteMode.NONE;
        // Models are saved but the editor stays open; only the NtDocument is destroyed, and the
        // editor is parked in retain data.
        document.saveModels();
        _document = null;
        document.destroy();
        s_retainData.set(NtRetainData.KEY_DOCUMENTEDITOR, document.getDocumentEditor());
    }

    /** 画面復帰時に戻すノートモード。clearならそれを消す。 */
    public NtNoteController.NoteMode getPrevNoteMode(boolean clear) {
        NtNoteController.NoteMode mode = _prevNoteMode;
        // Clearing resets the value to NONE, so only the first caller that passes true gets the
        // stored mode.
        if (clear) {
            _prevNoteMode = NtNoteController.NoteMode.NONE;
        }
        return mode;
    }

    /**
     * 前回の編集(開いたまま, または異常終了で残ったもの)を保存して閉じてから、afterをUIスレッドで実行する。
     */
    public static void closeLastEditingDocument(final Runnable after) {
        // Runs on a background thread; the after callback is posted to the UI thread whether or
        // not closing threw.
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    NtEditorWindowController window = getInstance();
                    // An open document is closed with Auto. Otherwise, leftover restore data is
                    // closed with Save, using the retained editor or, if there is none, the one
                    // that restoreCurrentEditing returns.
                    if (window.getDocument() != null) {
                        window.closeDocument(DiscardOption.Auto);
                    } else if (NtDocumentEditor.isExistRestoreData()) {
                        NtDocumentEditor editor = CmUtils.as(s_retainData.get(NtRetainData.KEY_DOCUMENTEDITOR), NtDocumentEditor.class);
                        if (editor == null) {
                            editor = NtDocumentEditor.restoreCurrentEditing();
                        }
                        // Retain data is cleared before closing, so it no longer points at the
                        // editor being closed.
                        s_retainData.clear();
                        if (editor != null) {
                            closeDocumentEditor(editor, DmDocumentManagerCloseMode.Save);
                        }
                    }
                } catch (Exception e) {
                    // Errors are only logged, so the after callback still runs.
                    CmLog.error(e, "closeLastEditingDocument");
                }
                if (after != null) {
                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(after);
                }
            }
        }, null, null);
    }

    /** stateファイルのページ数(読めなければ0) */
    public int pageCountFromStatefile(File stateFile) {
        IModelManager modelManager = ModelManagerFactory.restoreModelManager(stateFile);
        // An unreadable state file counts as 0 pages.
        if (modelManager == null) {
            return 0;
        }
        try {
            int count = 0;
            // Only direct children of the root with the page model type are counted, and the
            // restored manager is closed in finally.
            for (IModel child : modelManager.getRootModel().getChildModels()) {
                if (NtPageController.MODELTYPE.equals(child.getModelType())) {
                    count++;
                }
            }
            return count;
        } finally {
            modelManager.close();
        }
    }

    /** 今のノートのコピーを作り、それを開く(CMD_COPY_CURRENT_DOC)。 */
    void handleCopyCurrentNote() {
        final NtDocument document = _document;
        if (document == null) {
            return;
        }
        final String docId = document.getDocumentID();
        final String driveId = document.getDriveID();
        // The copy carries pending edits only if the current note is saved first. With undo
        // entries or the save flag set it closes with Auto; otherwise it closes with Yes, which
        // skips the save.
        final boolean save = document.getModelManager().canUndo() || document.isSaveOnEnd();
        genericEditDocument(new IPrepareDocumentEditor() {
            @Override
            public NtDocumentEditor createDocumentEditor() {
                // The copy is made from the stored document after the close, and is then opened
                // for editing.
                return (NtDocumentEditor)DmDocumentManager.getInstance().copyDocument(driveId, docId);
            }
        }, save ? DiscardOption.Auto : DiscardOption.Yes, EditOperation.Edit, null, null, false);
    }

    //--------------------------------------------------------------------------------
    // notifications from the note

    public void collaboModeChanged(boolean collaboMode) {
        if (_editorDelegate != null) {
            _editorDelegate.collaboModeChanged(collaboMode);
        }
    }

    public void notifyEditModeChanged(NtDocument.EditMode editMode) {
        if (_editorDelegate != null) {
            _editorDelegate.notifyEditModeChanged(editMode);
        }
    }

    public void notifyTitleUpdated(String title) {
        if (_editorDelegate != null) {
            _editorDelegate.notifyTitleUpdated(title);
        }
    }

    public void onTextUnitInputStyleBarVisibilityChanged(boolean visible) {
        if (_editorDelegate != null) {
            // The navigation buttons treat a shown style bar like a visible soft keyboard, so
            // either one is enough.
            _editorDelegate.updatePageNavigationButtonsByShowSoftInput(visible || _editorDelegate.isSoftInputVisible());
        }
    }

    //--------------------------------------------------------------------------------
    // menus

    public static void ShowContextMenu(ArrayList<UiMenuItem> menus, MenuEventListener listener, Rect rect) {
        // These static menu helpers do nothing while no editor screen provides a menu.
        CustomMenuView menu = getInstance().getMenu();
        if (menu != null) {
            menu.ShowContextMenu(menus, listener, rect);
        }
    }

    public static void ShowContextMenu(ArrayList<UiMenuItem> menus, MenuEventListener listener, MenuCloseEventListener closeListener, Rect rect) {
        CustomMenuView menu = getInstance().getMenu();
        if (menu != null) {
            menu.ShowContextMenu(menus, listener, closeListener, rect);
        }
    }

    public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menus, MenuEventListener listener, Rect rect) {
        CustomMenuView menu = getInstance().getMenu();
        if (menu != null) {
            menu.ShowContextMenu(fxid, menus, listener, rect);
        }
    }

    public static void cancelAllMenus() {
        CustomMenuView menu = getInstance().getMenu();
        if (menu != null) {
            menu.cancelAllMenus();
        }
    }

    public static void closeMenu() {
        CustomMenuView menu = getInstance().getMenu();
        if (menu != null) {
            menu.CloseMenu();
        }
    }

    public static boolean isCurrentPopupVisible() {
        CustomMenuView menu = getInstance().getMenu();
        return menu != null && menu.isCurrentPopupVisible();
    }

    /** コンテキストメニューが出ている間はホバーを隠す。 */
    public static void popupVisibleChanged() {
        NtEditorWindowController window = getInstance();
        CustomHoverSelectorView hover = window._editorDelegate != null ? window._editorDelegate.getHover() : null;
        // Without an editor screen or a hover view, nothing changes.
        if (hover == null) {
            return;
        }
        // While a popup is visible the hover is hidden. After the popup closes, the hover comes
        // back only if no stroke hid it and the HoverSelectorEnable user default is true; that
        // default is false.
        if (isCurrentPopupVisible()) {
            hover.hide();
        } else if (!window._hoverHiddenForDrawing && NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable", false)) {
            hover.show();
        }
    }

    public static void showEditorBars() {
        INtEditor editor = editorDelegate();
        if (editor != null) {
            editor.showEditorBars();
        }
    }

    public static void hideEditorBars() {
        INtEditor editor = editorDelegate();
        if (editor != null) {
            editor.hideEditorBars();
        }
    }

    //--------------------------------------------------------------------------------
    // soft input

    public void showSoftInput(View view) {
        InputMethodManager imm = inputMethodManager(view);
        if (imm != null) {
            // The view takes focus first, since the input method is shown for the focused view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftInput(View view) {
        InputMethodManager imm = inputMethodManager(view);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void toggleSoftInput(View view) {
        // Uses the screen's own soft-input state; with no screen registered, it always tries to
        // show.
        if (_editorDelegate != null && _editorDelegate.isSoftInputVisible()) {
            hideSoftInput(view);
        } else {
            showSoftInput(view);
        }
    }

    private static InputMethodManager inputMethodManager(View view) {
        // Returns null for a null view, which makes the show and hide helpers no-ops.
        return view != null ? (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) : null;
    }

    //--------------------------------------------------------------------------------
    // detail window, player bar, playlist, trial bar, hover

    public void hideDetailWindow(boolean ensureClosed) {
        if (_editorDelegate == null || _editorDelegate.getDetailWindow() == null) {
            return;
        }
        // ensureClosed closes even a hidden detail window; otherwise only a visible one is closed.
        if (ensureClosed || !_editorDelegate.getDetailWindow().isHidden()) {
            _editorDelegate.closeDetailWindow();
        }
    }

    public void refreshDetailWindow() {
        if (_editorDelegate != null) {
            _editorDelegate.refreshDetailWindow();
        }
    }

    public void closeDetailWindowAndEnsurePenMode() {
        if (_editorDelegate != null) {
            _editorDelegate.closeDetailWindowAndEnsurePenMode();
        }
    }

    public void showPlayerBar(boolean shouldPlay) {
        if (_editorDelegate != null) {
            _editorDelegate.showPlayerBar(shouldPlay);
        }
    }

    public void hidePlayerBar() {
        if (_editorDelegate != null) {
            _editorDelegate.hidePlayerBar();
        }
    }

    public boolean isShowPlaylist() {
        // A null answer from the delegate counts as not shown.
        return _editorDelegate != null && Boolean.TRUE.equals(_editorDelegate.isShowPlaylist());
    }

    public void showPlaylist() {
        if (_editorDelegate != null) {
            _editorDelegate.showPlaylist();
        }
    }

    public void hidePlaylist() {
        if (_editorDelegate != null) {
            _editorDelegate.hidePlaylist();
        }
    }

    public void showTrialModeBar(boolean animated) {
        setTrialModeBarVisible(true, animated);
    }

    public void hideTrialModeBar(boolean animated) {
        setTrialModeBarVisible(false, animated);
    }

    private void setTrialModeBarVisible(final boolean visible, final boolean animated) {
        final TrialModeBar bar = getTrialModeBar();
        final Activity activity = getEditorPage();
        // With no bar or no editor activity, nothing changes.
        if (bar == null || activity == null) {
            return;
        }
        // The fragment transaction runs on the UI thread and is committed allowing state loss, so
        // it does not throw after the activity has saved its state.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = activity.getFragmentManager();
                android.app.FragmentTransaction ft = fm.beginTransaction();
                // An open or close transition is set only when animation is requested.
                if (animated) {
                    ft.setTransition(visible ? android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN : android.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                }
                if (visible) {
                    ft.show(bar);
                } else {
                    ft.hide(bar);
                }
                ft.commitAllowingStateLoss();
            }
        });
    }

    public void hover_show() {
        CustomHoverSelectorView hover = _editorDelegate != null ? _editorDelegate.getHover() : null;
        if (hover != null) {
            hover.show();
        }
    }

    public void hover_hide() {
        CustomHoverSelectorView hover = _editorDelegate != null ? _editorDelegate.getHover() : null;
        if (hover != null) {
            hover.hide();
        }
    }

    /** ペンで描き始めた: 描画の邪魔になるメニューとホバーを下げ、ノートに知らせる。 */
    public void userDrawingStart() {
        // Menus are cancelled and a showing hover is hidden so they do not cover the stroke; the
        // flag records that drawing hid the hover.
        cancelAllMenus();
        CustomHoverSelectorView hover = _editorDelegate != null ? _editorDelegate.getHover() : null;
        if (hover != null && hover.isShow()) {
            _hoverHiddenForDrawing = true;
            hover.hide();
        }
        UserDrawingStartEvent.fire(null);
    }

    public void userDrawingEnd() {
        // The hover comes back only if userDrawingStart hid it, so a hover that was not showing
        // stays hidden.
        if (_hoverHiddenForDrawing) {
            _hoverHiddenForDrawing = false;
            hover_show();
        }
        UserDrawingEndEvent.fire(null);
    }

    //--------------------------------------------------------------------------------
    // ICommandProcessor

    @Override
    public boolean processSelectCommand(NtCommand cmd, int idx) {
        // The sheet and the screen both see the selection. The command counts as handled if either
        // one handles it, and the screen is notified even when the sheet has already handled it.
        boolean ret = false;
        NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            ret = sheet.processSelectCommand(cmd, idx);
        }
        if (_editorDelegate != null && _editorDelegate.notifySelectCommand(cmd, idx)) {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean processInhibitCommand(NtCommand cmd) {
        // Returning true inhibits the command. Without a document, every command except
        // CMD_CLOSE_DOCUMENT is inhibited.
        NtDocument document = _document;
        if (document == null) {
            return cmd != NtCommand.CMD_CLOSE_DOCUMENT;
        }
        switch (cmd) {
            case CMD_UNDO:
                // Undo and redo follow the model manager directly.
                return !document.getModelManager().canUndo();
            case CMD_REDO:
                return !document.getModelManager().canRedo();
            case CMD_CAN_NOTEMODE_PEN:
            case CMD_CAN_NOTEMODE_ERASER:
            case CMD_CAN_NOTEMODE_SELECT:
            case CMD_PAPER_SELECT:
            case CMD_PAPER_SIZE_SETTING:
            case CMD_PAPER_BACK_SETTING:
            case CMD_TAKE_A_PICTURE:
            case CMD_SELECT_PHOTOLIBRARY:
            case CMD_READ_WEBPAGE:
            case CMD_PUTIN_SHAPE:
            case CMD_PUTIN_PARTS:
                // Commands that add or change content are blocked on read-only notes.
                return document.isReadOnly();
            case CMD_COLLABO_NEW_DOCUMENT:
            case CMD_COLLABO_DISTRIBUTE:
                return document.isReadOnly();
            case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
            case CMD_COLLABO_RECEIVE_ALL_DATA:
            case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
            case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
            case CMD_COLLABO_MANAGE_MEMBER:
            case CMD_CHANGE_LAYER:
                // Collaboration-only commands and layer switching are blocked on non-collaborative
                // notes.
                return !document.isCollabo();
            // 対になるコマンドは現在の状態に合う方だけ(なる/やめる、読取り専用/自由、自由/司会)
            case CMD_COLLABO_BECOME_PRESENTER:
            case CMD_COLLABO_RESIGN_PRESENTER:
                // Example: when the user is presenter, BECOME compares true with true and is
                // inhibited, while RESIGN compares true with false and stays available.
                return !document.isCollabo() || NsCollaboManager.getInstance().isPresenter() == (cmd == NtCommand.CMD_COLLABO_BECOME_PRESENTER);
            case CMD_COLLABO_BECOME_CLERK:
            case CMD_COLLABO_RESIGN_CLERK:
                // Clerk status is the MODE_CLERK bit of the user mode, compared in the same way as
                // presenter status.
                return !document.isCollabo()
                        || ((NsCollaboManager.getInstance().collaboUserMode() & NsCollaboManager.CollaboUserMode.MODE_CLERK) != 0) == (cmd == NtCommand.CMD_COLLABO_BECOME_CLERK);
            case CMD_COLLABO_DISABLE_WRITE_ACCESS:
                // Disabling write access is offered only in free room mode, and enabling it only
                // in read-only room mode.
                return !document.isCollabo() || !NsCollaboSocketConstants.ROOMMODE_FREE.equals(NsCollaboManager.getInstance().roomMode());
            case CMD_COLLABO_ENABLE_WRITE_ACCESS:
                return !document.isCollabo() || !NsCollaboSocketConstants.ROOMMODE_READONLY.equals(NsCollaboManager.getInstance().roomMode());
            case CMD_COLLABO_SWITCH_FREE:
            case CMD_COLLABO_SWITCH_MODERATED:
                // SWITCH_FREE is inhibited when the type is already casual, and SWITCH_MODERATED
                // when it is not.
                return !document.isCollabo()
                        || (NsCollaboManager.getInstance().collaboType() == NsCollaboManager.CollaboType.COLLABO_CASUAL) == (cmd == NtCommand.CMD_COLLABO_SWITCH_FREE);
            case CMD_EDIT_CONVERTTEXT_TOFONT:
                // Text conversion is inhibited when the text line extractor does not enable that
                // direction.
                return !TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToFont);
            case CMD_EDIT_CONVERTTEXT_TOSTROKE:
                return !TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToStroke);
            default:
                break;
        }
        // Every other command is decided by the sheet; with no sheet, the command is allowed.
        NtNoteController sheet = document.getMainSheet();
        return sheet != null && sheet.processInhibitCommand(cmd);
    }

    @Override
    public boolean processEnableCommand(NtCommand cmd, boolean enable) {
        boolean ret = false;
        NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            // Only the sheet's answer is returned, but the screen is always told about the enable
            // change.
            ret = sheet.processEnableCommand(cmd, enable);
        }
        if (_editorDelegate != null) {
            _editorDelegate.notifyEnableCommand(cmd, enable);
        }
        return ret;
    }

    /**
     * ウィンドウが受け持つコマンドをここで処理し、それ以外はノートに渡す。
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext context) {
        // The window-level commands below are handled even with no document open; after the
        // switch, a missing document means the command is not handled.
        final NtDocument document = _document;
        final INtEditor editor = _editorDelegate;
        switch (command) {
            case CMD_CLOSE_DOCUMENT:
                // Closing runs in the background, and the screen's closeDocument is posted to the
                // UI thread in finally, so the screen closes even if saving throws.
                CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeDocument(DiscardOption.Auto);
                        } finally {
                            if (editor != null) {
                                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        editor.closeDocument();
                                    }
                                });
                            }
                        }
                    }
                }, null, null);
                return true;
            case CMD_OPEN_DOCID:
                // 文書ID指定で開く (最近使ったノート): docid, driveid, IsReadOnly
                if (editor != null && context != null) {
                    final Map<String, Object> options = new java.util.HashMap<String, Object>();
                    for (String key : new String[] { "docid", "driveid", "IsReadOnly" }) {
                        options.put(key, context.getExtData(key));
                    }
                    CmTaskManager.getInstance().runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            editor.editDocument((String)options.get("docid"), null, null, EditOperation.Edit, options);
                        }
                    }, null);
                }
                return true;
            case CMD_COPY_CURRENT_DOC:
                // Copying closes and reopens documents, so it runs in the background.
                CmTaskManager.getInstance().runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        handleCopyCurrentNote();
                    }
                }, null);
                return true;
            case CMD_COLLABO_NEW_DOCUMENT:
                NsCollaboCommand.handleCollaboNewDocument(false);
                return true;
            case CMD_COLLABO_DISTRIBUTE:
                NsCollaboCommand.handleCollaboDistribute(false);
                return true;
            case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                NsCollaboCommand.handleCollaboDistributeByApplication();
                return true;
            case CMD_COLLABO_DISTRIBUTE_BY_URL:
            case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
                NsCollaboCommand.handleCollaboDistributeUrlByApplication();
                return true;
            case CMD_COLLABO_BECOME_PRESENTER:
                NsCollaboCommand.handleCollaboBecomePresenter();
                return true;
            case CMD_COLLABO_RESIGN_PRESENTER:
                NsCollaboCommand.handleCollaboResignPresenter();
                return true;
            case CMD_COLLABO_BECOME_CLERK:
                NsCollaboCommand.handleCollaboBecomeClerk();
                return true;
            case CMD_COLLABO_RESIGN_CLERK:
                NsCollaboCommand.handleCollaboResignClerk();
                return true;
            case CMD_COLLABO_MANAGE_MEMBER:
                NsCollaboCommand.handleCollaboManageMember();
                return true;
            case CMD_COLLABO_MENU:
                NsCollaboCommand.handleCollaboSettings();
                return true;
            case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
                NsCollaboCommand.handleCollaboNewNormalDocument();
                return true;
            case CMD_COLLABO_RECEIVE_ALL_DATA:
                NsCollaboCommand.handleCollaboReceiveAllData();
                return true;
            case CMD_COLLABO_DISABLE_WRITE_ACCESS:
                NsCollaboCommand.handleCollaboDisableWriteAccess();
                return true;
            case CMD_COLLABO_ENABLE_WRITE_ACCESS:
                NsCollaboCommand.handleCollaboEnableWriteAccess();
                return true;
            case CMD_COLLABO_SWITCH_FREE:
                NsCollaboCommand.handleCollaboSwitchFree();
                return true;
            case CMD_COLLABO_SWITCH_MODERATED:
                NsCollaboCommand.handleCollaboSwitchModerated();
                return true;
            case CMD_COLLABO_SERVICEINFO:
                NsCollaboCommand.handleCollaboServiceInfo();
                return true;
            case CMD_LOOK_NOTIFY:
            case CMD_LOOK_MANUAL:
            case CMD_LOOK_SUPPORT:
            case CMD_LOOK_SUPEN:
            case CMD_LOOK_STORE:
            case CMD_LOOK_LEGAL_NOTICES:
                // These commands are handed the current activity, which may not be the editor
                // screen.
                NtAnytimeNotifyButton.handleCommandExec(getCurrentActivity(), command);
                return true;
            default:
                break;
        }
        if (document == null) {
            return false;
        }
        // Screen commands are tried before the sheet; a command that neither of them handles
        // returns false.
        if (editor != null && performEditorCommand(command, context, document, editor)) {
            return true;
        }
        NtNoteController sheet = document.getMainSheet();
        return sheet != null && sheet.performCommand(command, context);
    }

    /** 画面(ダイアログ, 画面部品)を使うコマンド */
    private boolean performEditorCommand(NtCommand command, CmContext context, final NtDocument document, INtEditor editor) {
        switch (command) {
            case CMD_PAPER_SELECT: {
                // 用紙の変更はシートライブラリから選ぶ (適用のしかたは選んだあとに聞く)
                LibrarySheetViewDialog dialog = new LibrarySheetViewDialog();
                dialog.setCmContext(context);
                showDialog(dialog, "LibrarySheetViewDialog");
                return true;
            }
            case CMD_PAPER_SIZE_SETTING: {
                // ダイアログは現在のページの用紙サイズ・印刷サイズから始まる (選ばずに完了しても変わらない)
                PaperSelect dialog = new PaperSelect();
                NtPageController page = document.getMainSheet().getCurrentPage();
                dialog.set_paperSize(page.getPaperWidth(), page.getPaperHeight());
                dialog.set_printSize(page.getPrintWidth(), page.getPrintHeight());
                showDialog(dialog, "PaperSelect");
                return true;
            }
            case CMD_PAPER_SIZE_SETTING_DONE: {
                PaperSelect dialog = (PaperSelect)context.getExtData("PaperSizeSettings");
                NtPageController page = document.getMainSheet().getCurrentPage();
                // The size change is wrapped in one edit, so it becomes a single undo entry and
                // schedules the auto-save.
                EditContext edit = document.getMainSheet().beginEdit(null);
                page.setPageStyleSizeChanging(dialog.get_paperSize(), dialog.get_printSize(), edit);
                document.getMainSheet().endEdit(edit);
                return true;
            }
            case CMD_PAPER_BACK_SETTING:
            case CMD_COVER_SELECT_AND_INSERT: {
                // 背景画像(シート)と表紙の追加(カバー)はライブラリの背景画像から選ぶ (アルバムからはその下のボタン)
                LibraryBgImageViewDialog dialog = new LibraryBgImageViewDialog();
                // The same dialog serves sheet backgrounds and covers; setIsSheet is true only for
                // the background setting.
                dialog.setIsSheet(command == NtCommand.CMD_PAPER_BACK_SETTING);
                dialog.configurePage();
                dialog.setCmContext(context);
                showDialog(dialog, LibraryBgImageViewDialog.TAG);
                return true;
            }
            case CMD_PAPER_BACK_SETTING_DONE:
                applyPaperSettings(document, (UiPaperSettingsParam)context.getExtData("UiPaperSettingsParam"));
                return true;
            case CMD_APPLY_SHEETTEMPLATE:
            case CMD_COVER_SELECT_AND_INSERT_DONE: {
                // ライブラリのシートテンプレート(stateファイル)を指定の適用方法でシートに適用する
                IModelManager template = ModelManagerFactory.restoreModelManager((File)context.getExtData("storageFile"));
                if (template == null) {
                    return true;
                }
                try {
                    document.getMainSheet().applyFormTemplate(template, (LibrarySheetViewDialog.SheetChangeType)context.getExtData("sheetChangeType"));
                } finally {
                    template.close();
                }
                // 表紙(先頭に追加したページ)に選んだ背景画像と用紙サイズを設定する
                NtPageController.CreateModelParams cover = (NtPageController.CreateModelParams)context.getExtData("coverParam");
                // Only the cover variant with cover parameters restyles page 0, in a separate edit
                // after the template has been applied.
                if (command == NtCommand.CMD_COVER_SELECT_AND_INSERT_DONE && cover != null) {
                    NtNoteController sheet = document.getMainSheet();
                    EditContext edit = sheet.beginEdit(null);
                    sheet.getPage(0).setPageStyleSpecialWithSizeChanging(true, new SizeF((float)cover.PaperWidth, (float)cover.PaperHeight),
                            new SizeF((float)cover.PrintWidth, (float)cover.PrintHeight), cover.BgImageParams, edit);
                    sheet.endEdit(edit);
                }
                return true;
            }
            case CMD_SELECTFORM_NEW_PAGE: {
                // 用紙(シート)を選んで新しいページを加える: 選んだシートはCMD_APPLY_SHEETTEMPLATE(AddPage)で来る
                LibrarySheetViewDialog dialog = new LibrarySheetViewDialog();
                CmContext sheetContext = new CmContext();
                // A fresh context fixes the change type to AddPage, independent of the incoming
                // context.
                sheetContext.setExtData("sheetChangeType", LibrarySheetViewDialog.SheetChangeType.AddPage);
                dialog.setCmContext(sheetContext);
                showDialog(dialog, "LibrarySheetViewDialog");
                return true;
            }
            case CMD_DOCUMENT_SETTING2: {
                // ダイアログはノートの今のタイトルとパスワードから始める (完了でそのまま書き戻される)
                DocumentSettings2 dialog = new DocumentSettings2(DocumentSettings2.DlgType.NoteSettings);
                dialog.setTitle(document.getDocumentTitle());
                dialog.setPasswordHash(document.getPassword());
                showDialog(dialog, DocumentSettings2.TAG);
                return true;
            }
            case CMD_DOCUMENT_SETTING2_DONE: {
                DocumentSettings2 dialog = (DocumentSettings2)context.getExtData(DocumentSettings2.TAG);
                // The title passes through setDocumentTitle, which ignores an unchanged title.
                document.setDocumentTitle(dialog.getTitle());
                // タグはタグ一覧で選び直したときだけ書き戻す (開かなければnull: ノートのタグのまま)
                if (dialog.getTagIds() != null) {
                    document.setDocumentTags(dialog.getTagIds());
                }
                // A null hash removes the password, and a hash with a plain password replaces it.
                // A hash without a plain password leaves the current password as it is.
                if (dialog.getPasswordHash() == null) {
                    document.clearPassword();
                } else if (dialog.getPassword() != null) {
                    document.setPassword(dialog.getPassword(), dialog.getPasswordHash());
                }
                return true;
            }
            case CMD_NEW_DOCTEMPLATE_FROM_CURRENT: {
                // ダイアログはノートの設定とタイトルから始める。完了でノートを保存して閉じ, テンプレートを作ってから開き直す
                final NtNoteTemplateSettings settings = new NtNoteTemplateSettings();
                // Settings start from the note's model manager, using the current title as the
                // title rule and taking whether the root model has recordings.
                settings.applyFromModelMgr(document.getModelManager());
                settings.titleRule = document.getDocumentTitle();
                settings.hasRecordings = VcRecordingsManager.hasRecordings(document.getModelManager().getRootModel());
                // Whether the note had a password is captured before the dialog can change the
                // settings; after the dialog closes, this decides whether thumbnails must be
                // rebuilt.
                final boolean hadPassword = settings.passwordHash != null;
                final String docId = document.getDocumentID();
                showNoteTemplateDialog(DocumentSettings2.DlgType.NoteTemplateCreate, settings, new Runnable() {
                    @Override
                    public void run() {
                        // The after step closes the current note with Auto, creates the template
                        // from the saved note, then reopens the same document ID and carries over
                        // the old document's encryptor.
                        genericEditDocument(new IPrepareDocumentEditor() {
                            @Override
                            public NtDocumentEditor createDocumentEditor() {
                                // サムネイルはパスワードを付けた, または外したときだけ作り直す
                                DmDocumentManager.getInstance().newNoteTemplateBasedOnNote(docId, settings, hadPassword != (settings.passwordHash != null));
                                NtDocumentEditor reopened = (NtDocumentEditor)DmDocumentManager.getInstance().editDocument(docId);
                                reopened.setEncryptor(document.getEncryptor());
                                return reopened;
                            }
                        }, DiscardOption.Auto, EditOperation.Edit, null, null, false);
                    }
                });
                return true;
            }
            case CMD_NOTETEMPLATE_SETTING: {
                // ダイアログはノートのテンプレート設定から始め, 完了でノートに書き戻す
                final NtNoteTemplateSettings settings = new NtNoteTemplateSettings();
                settings.applyFromModelMgr(document.getModelManager());
                // The front-cover flag is captured before the dialog, so a change can be detected
                // when it closes.
                final boolean hadFrontCover = settings.hasFrontCover;
                showNoteTemplateDialog(DocumentSettings2.DlgType.NoteTemplateSettings, settings, new Runnable() {
                    @Override
                    public void run() {
                        settings.applyToModelMgr(document.getModelManager());
                        // 表紙の変更は文書の設定からも知らせ, ページ一覧とページ表記をすぐ振り直す
                        if (settings.hasFrontCover != hadFrontCover) ((NtDocumentSettings)document.getDocumentSettingsForType("MMJNtDocumentSettings")).setFrontCover(settings.hasFrontCover);
                        // Template settings have been written into the model, so the note is
                        // marked to be saved on close.
                        document.setSaveOnEnd(true);
                    }
                });
                return true;
            }
            case CMD_SYSTEM_OPTION:
                MainActivity.showSystemOption(editor.getActivity().getFragmentManager(), editor.getActivity());
                return true;
            case CMD_CHANGE_LAYER: {
                NtNoteController sheet = document.getMainSheet();
                // Toggles between EDIT and PRIVATE; any type other than EDIT switches to EDIT.
                sheet.changeTargetLayer(sheet.getTargetLayerType() == NtNoteController.TargetLayerType.EDIT
                        ? NtNoteController.TargetLayerType.PRIVATE : NtNoteController.TargetLayerType.EDIT);
                return true;
            }
            case CMD_EDIT_CONVERTTEXT_TOFONT:
                // テキスト設定の「エンジンを使用する」が切なら全体を行分けのみ(All)で変換する
                TextLineExtractorManager.textLineExtract(TextLineExtractorManager.isUseTextLineExtractSetting() ? TextLineExtractType.ToFont : TextLineExtractType.ToFontAll);
                return true;
            case CMD_EDIT_CONVERTTEXT_TOSTROKE:
                TextLineExtractorManager.textLineExtract(TextLineExtractorManager.isUseTextLineExtractSetting() ? TextLineExtractType.ToStroke : TextLineExtractType.ToStrokeAll);
                return true;
            case CMD_LASERPOINTER_STYLE:
            case CMD_LASER_SETTING:
                showDialog(new LaserPointerStyle(), "LaserPointerStyle");
                return true;
            case CMD_SEND:
                showSendDialog(PopupCommand.SEND_TARGET_SERVICE_APPLICATION);
                return true;
            case CMD_SEND_TARGET_SERVICE_APPLICATION: // the send dialog, while CMD_SEND is enabled (not on trial)
                return getCommandManager().execCommand(NtCommand.CMD_SEND, context);
            case CMD_SEND_TARGET_SERVICE_ALBUM:
                showSendDialog(PopupCommand.SEND_TARGET_SERVICE_ALBUM);
                return true;
            case CMD_SEND_TARGET_SERVICE_DROPBOX:
            case CMD_SEND_TARGET_SERVICE_EVERNOTE:
            case CMD_SEND_TARGET_SERVICE_GOOGLEDRIVE:
                // Collaborative notes are shared as atshare, and others as atdoc with shared
                // recordings.
                if (document.isCollabo()) {
                    NtShare.shareAsAtshare(document, null);
                } else {
                    NtShare.shareAsAtdoc(document, VcRecordingsDef.VcConvOption.SHARED);
                }
                return true;
            case CMD_SEND_TARGET_SERVICE_FACEBOOK:
            case CMD_SEND_TARGET_SERVICE_TWITTER:
                NtShare.shareCurrentPageAsImage(document);
                return true;
            case CMD_SEND_TARGET_SERVICE_TUMBLR:
                TumblrSendImage.loginAndSend(getCurrentActivity(), document);
                return true;
            case CMD_SEND_TARGET_SERVICE_PDFPREVIEW:
                NtShare.shareAsPdf(document, null, NtShare.ViewAction.instance);
                return true;
            case CMD_SEND_TARGET_SERVICE_PRINTER:
                NtShare.printDocument(document);
                return true;
            case CMD_TAKE_A_PICTURE:
                editor.captureImageAndAddUnit();
                return true;
            case CMD_SELECT_PHOTOLIBRARY:
                editor.selectImageAndAddUnit();
                return true;
            case CMD_READ_WEBPAGE:
                editor.addWebPage();
                return true;
            case CMD_PUTIN_SHAPE:
                editor.addShape(context);
                return true;
            case CMD_PUTIN_PARTS:
                editor.addPartsFromLibrary(context);
                return true;
            case CMD_DEBUG_MENU:
                editor.showDebugMenu();
                return true;
            case CMD_HIDE_BAR:
                // Toggles the editor bars based on their current visibility.
                if (editor.isShowEditorBars()) {
                    editor.hideEditorBars();
                } else {
                    editor.showEditorBars();
                }
                return true;
            case CMD_VC_NAVIGATION:
                // A null answer from isShowPlayerBar counts as hidden, so the bar is shown without
                // starting playback.
                if (Boolean.TRUE.equals(editor.isShowPlayerBar())) {
                    editor.hidePlayerBar();
                } else {
                    editor.showPlayerBar(false);
                }
                return true;
            case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
                // 音声パレットの中央: 録音中はラベルを付け, ほかはプレイヤーバーを出して再生/一時停止する
                if (VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
                    // While recording, the command is dispatched again as CMD_VC_ADD_INDEX through
                    // the command manager, so that command's own handling applies.
                    getCommandManager().execCommand(NtCommand.CMD_VC_ADD_INDEX, context);
                } else {
                    editor.showPlayerBar(true);
                }
                return true;
            case CMD_VC_SHOW_PLAYLIST:
                if (isShowPlaylist()) {
                    hidePlaylist();
                } else {
                    showPlaylist();
                }
                return true;
            case CMD_VC_SHOW_WAVE_VIEW:
                editor.getPlayerBar().handleResizeButtonTouchUp();
                return true;
            case CMD_JUMP_LIST_MODE:
                // Toggles the jump list between VISIBLE and GONE; any other status, such as
                // INVISIBLE, becomes VISIBLE.
                editor.setJumpListViewStatus(editor.getJumpListViewStatus() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            default:
                return false;
        }
    }

    private void applyPaperSettings(NtDocument document, UiPaperSettingsParam param) {
        NtPageController.BGImageParams bgParams = null;
        // A background image is built only when the setting uses one and a preview bitmap exists;
        // otherwise null bgParams are passed on.
        if (param.bgImageUsed && param.bgImage != null) {
            bgParams = new NtPageController.BGImageParams();
            // アルバムから選んだ画像は, 64x64のプレビューではなく解像度の選択に合わせてURIから読み直す (ライブラリの画像はURIなし)
            Bitmap image = param.bgImageUri == null ? param.bgImage : ImageUtils.createBitmapFromBlob(
                    ImageUtils.createImageBlobFromUri(getCurrentActivity(), Uri.parse(param.bgImageUri), null),
                    AttachmentsManager.getBitmapShortSideSize(param.bgImageResHigh), AttachmentsManager.getBitmapLongSideSize(param.bgImageResHigh), null);
            // Encoded as JPEG or PNG according to the setting, with quality 80 for high resolution
            // and 50 otherwise; the PNG encoder ignores the quality value.
            bgParams.ImageBlob = ImageUtils.createBlobFromBitmap(image,
                    param.bgImageJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, param.bgImageResHigh ? 80 : 50);
            bgParams.Style_2 = param.bgImageLayout;
            bgParams.Opacity = param.bgImageOpacity;
            // Colour opacity is fixed at 1.0 here; only image opacity comes from the setting.
            bgParams.ColorOpacity = 1.0f;
        }
        NtNoteController sheet = document.getMainSheet();
        // Size, print size and background change together in one edit, which gives one undo entry.
        EditContext edit = sheet.beginEdit(null);
        sheet.getCurrentPage().setPageStyleSpecialWithSizeChanging(false, param.paperSize, param.printSize, bgParams, edit);
        sheet.endEdit(edit);
    }

    private void showSendDialog(final PopupCommand target) {
        final SendDialog dialog = new SendDialog(target);
        // テキストのないノートはテキストで送れない
        dialog.textEnabled = !getMainSheet().extractText().isEmpty();
        dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String dialogTag, Bundle params, boolean done) {
                // The document is read again when the dialog closes. Cancelling makes the choice a
                // no-op, and so does a note that was closed in the meantime.
                NtDocument document = _document;
                if (!done || document == null) {
                    return;
                }
                switch (dialog.getSelectedType()) {
                    case Jpeg:
                        NtShare.shareCurrentPageAsImage(document);
                        break;
                    case Pdf:
                        NtShare.shareAsPdf(document, dialog.getPageRange());
                        break;
                    case NoteAnytime:
                        if (document.isCollabo()) {
                            NtShare.shareAsAtshare(document, null);
                        } else {
                            NtShare.shareAsAtdoc(document, dialog.isIncludeVoiceFile());
                        }
                        break;
                    case Text:
                        NtShare.shareAsText(document.getMainSheet().extractText(), null);
                        break;
                    case TextFile:
                        NtShare.shareAsTextFile(document.getMainSheet().extractText(), document);
                        break;
                    default:
                        // Types without a sender are only logged.
                        CmLog.warn("SendDialog: no sender for %s", dialog.getSelectedType().toString());
                        break;
                }
            }
        });
        showDialog(dialog, "SendDialog");
    }

    /** ノートテンプレートの設定ダイアログをsettingsから始め, 完了したら決めた設定をsettingsに移してからafterをバックグラウンドで実行する */
    private void showNoteTemplateDialog(DocumentSettings2.DlgType type, final NtNoteTemplateSettings settings, final Runnable after) {
        final DocumentSettings2 dialog = new DocumentSettings2(type);
        dialog.setTitleRule(settings.titleRule);
        dialog.setHeader(settings.header);
        dialog.setFooter(settings.footer);
        dialog.setFrontCover(settings.hasFrontCover);
        dialog.setPrintCover(!settings.noFrontCoverOnPrinting);
        dialog.setUseNoteSettingsForText(settings.useNoteTextSettings);
        dialog.setUnitStyles(settings.textUnitStyles);
        dialog.setPasswordHash(settings.passwordHash);
        dialog.setIsVoiceGroupVisible(settings.hasRecordings);
        dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String dialogTag, Bundle params, boolean done) {
                if (!done) {
                    return;
                }
                // Results are copied back only when the dialog is done, so cancelling leaves
                // settings untouched and after never runs.
                settings.titleRule = dialog.getTitleRule();
                settings.header = dialog.getHeader();
                settings.footer = dialog.getFooter();
                settings.hasFrontCover = dialog.getFrontCover();
                settings.noFrontCoverOnPrinting = dialog.getNoFrontCoverOnPrinting();
                settings.useNoteTextSettings = dialog.getUseNoteSettingsForText();
                settings.textUnitStyles = dialog.getUnitStyles();
                settings.passwordHash = dialog.getPasswordHash();
                settings.hasRecordings = dialog.isIncludeVoiceFile();
                // after is handed to the background runner, not run on the listener's thread.
                CmTaskManager.getInstance().ensureRunOnBackground(after, null, null);
            }
        });
        showDialog(dialog, DocumentSettings2.TAG);
    }

    private void showDialog(final UiDialog dialog, final String tag) {
        final Activity activity = getEditorPage();
        // Without an editor activity, the dialog is dropped silently.
        if (activity == null) {
            return;
        }
        // The dialog is shown on the UI thread, so commands running in the background can request
        // dialogs.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                dialog.show(activity.getFragmentManager(), tag);
            }
        });
    }
}
