/*
 * Controls a multi-page note. It tracks the note mode, which is derived from the edit and tool
 * modes stored in the model's "?editstatus" child, moves focus through NtFocusManager, and routes
 * commands to its own handlers, then to the recordings controller and finally to the current page.
 * Page operations run on background threads inside beginEdit and endEdit, and they write undo
 * models that performUndoOrRedo replays. In shared notes they also send insert, remove and move
 * directions, and received directions are merged through a canonical page ID list. The
 * constructor, init, initAfter and the one-shot initSheet run in that order, and
 * preDestroyController and destroyController undo them.
 */
package com.zenvitec.nt;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.List;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController.WaType;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtLaserPointerDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.SearchWordUtil;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Acts as its own application frame (getAppFrame returns this), command processor, dialog callback
 * and direction handler named "TheNote". Most per-note state below is built in the constructor,
 * init and initAfter, and torn down in preDestroyController and destroyController.
 */
public class NtNoteController extends DfNoteController
implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    /** ノートモード */
    static public enum NoteMode {
        /**
         * Note modes combine edit mode and tool mode into one value for commands and the UI.
         * JUMP_SETTING and LIVE are only ever set through handleSetNoteMode; getNoteMode and
         * convMode never produce them.
         */
        NONE, PEN, ERASER, SELECT, TEXT, VIEW, LIVE, LASER, JUMP_SETTING, UNKNOWN;
        /**
         * Cached once so valueOf does not copy the array on every call. valueOf(int) returns
         * UNKNOWN for anything outside 0..9, e.g. -1 or 10. Because intValue is the ordinal,
         * reordering the constants changes the numbers passed to selectCommand for
         * CMD_SET_NOTEMODE.
         */
        private static final NoteMode[] MAP = NoteMode.values();
        public int intValue() {
            return ordinal();
        }
        static public NoteMode valueOf(int ordinal) {
            return (ordinal >= 0 && ordinal < MAP.length) ? MAP[ordinal] : UNKNOWN;
        }
    }

    /**
     * Keys inside the "?editstatus" child model. getEditMode, getToolMode and getJumpBackLink use
     * the same strings as literals, so these constants must stay equal to them.
     */
    static private final String EVNAME_EDITMODE = "editMode";
    static private final String EVNAME_JUMP_BACK_LINK = "jumpBackLink";
    static private final String EVNAME_TOOLMODE = "toolMode";


    /**
     * Null while no document is attached; otherwise delegates to the note document's editor.
     * Callers that can run after teardown must handle null.
     */
    public INtEditor getEditorDelegate() {
        return _document != null ? getDocument().getEditorDelegate() : null;
    }
    @Override
    public void addUndoOrRedoListener(IUndoOrRedoEventHandler observer) {
        // The listener list is created lazily on first registration; handleUndo and handleRedo
        // test it for null before notifying.
        if(_undoOrRedoListeners == null) {
            _undoOrRedoListeners = new UndoOrRedoEventListeners();
        }
        _undoOrRedoListeners.add(observer);
    }
    @Override
    public void removeUndoOrRedoListener(IUndoOrRedoEventHandler observer) {
        if(_undoOrRedoListeners != null) {
            _undoOrRedoListeners.remove(observer);
        }
    }
    /**
     * Fans undo and redo notifications out to every registered handler in registration order.
     * Since it is an ArrayList, a handler added twice is called twice, and remove drops only its
     * first occurrence.
     */
    private class UndoOrRedoEventListeners implements IUndoOrRedoEventHandler {
        List<IUndoOrRedoEventHandler> _listeners = new ArrayList<IUndoOrRedoEventHandler>();
        public UndoOrRedoEventListeners() { }
        void add(IUndoOrRedoEventHandler handler) {
            this._listeners.add(handler);
        }
        void remove(IUndoOrRedoEventHandler handler) {
            this._listeners.remove(handler);
        }
        void removeAll() {
            this._listeners.clear();
        }
        public void willUndoOrRedo(boolean isUndo) {
            for(IUndoOrRedoEventHandler listner : _listeners) {
                listner.willUndoOrRedo(isUndo);
            }
        }
        public void didUndoOrRedo(boolean isUndo) {
            for(IUndoOrRedoEventHandler listner : _listeners) {
                listner.didUndoOrRedo(isUndo);
            }
        }
    }
    /**
     * Stays null until addUndoOrRedoListener runs.
     */
    UndoOrRedoEventListeners _undoOrRedoListeners;



    /** データモデルのバージョン */
    static public final int NOTE_VERSION_LATEST = 1;

    /** ノートのモデルタイプ */
    static public final String MODELTYPE = "$freenote";
    /**
     * Same type string as MODELTYPE; createNewNoteModel stamps new notes with it.
     */
    static public final String MODELTYPE_NOTE = "$freenote";

    /** ノートのモデルタイプ (協同編集用)*/
    static public final String MODELTYPE_COLLABO = "$sharenote";

    /**
     * Both the child model stored on the note and the list inside it use this key; see getChatData
     * and setChatData.
     */
    static public final String MMJNT_MODELPROP_NOTE_CHATDATA = "chatdata";

    // リンクジャンプ
    static public final String MMJNT_MODELPROP_NOTE_LINKJUMPS = "linkjumps";
    static public final String MMJNT_MODELTYPE_LINKJUMPS = "linkjumps";
    static public final int MMJNT_MODELPROPVALUE_LINKJUMPS_VERSION_1 = 1;
    static public final int MMJNT_MODELPROPVALUE_LINKJUMPS_VERSION_LATEST = 2;

    // Undoモデルのタイプ
    static private final String MMJNT_MODELTYPE_PAGEUNDO = "pageundo";
    /**
     * Undo model types owned by this controller. registerPerformer maps each one to
     * NoteUndoPerformer, and performUndoOrRedo dispatches on the same strings. A new type
     * therefore needs an entry in both places, plus a version check in checkUndoModelVersion.
     */
    static private final String MMJNT_MODELTYPE_ADDPAGESUNDO = "addpagesundo";
    static private final String MMJNT_MODELTYPE_REMOVEPAGESUNDO = "removepagesundo";
    static private final String MMJNT_MODELTYPE_MOVEPAGEUNDO = "movepageundo";
    static public final String MMJNT_MODELTYPE_APPLYTEMPLATEUNDO = "applytemplateundo";

    // Undoモデルのバージョン
    static private final int PAGE_UNDO_VERSION_CURRENT = 1;
    /**
     * Each undo type accepts exactly one version. A stored model whose version differs from its
     * constant here is rejected by checkUndoModelVersion.
     */
    static private final int ADDPAGE_UNDO_VERSION_CURRENT = 1;
    static private final int MMJNT_MODELPROPVALUE_REMOVEPAGESUNDO_VERSION_LATEST = 1;
    static private final int MMJNT_MODELPROPVALUE_MOVEPAGEUNDO_VERSION_LATEST = 1;
    static private final int MMJNT_MODELPROPVALUE_APPLYTEMPLATEUNDO_VERSION_LATEST = 1;

    // Undoモデルのプロパティ
    static private final String MMJNT_MODELPROP_PAGEUNDO_PAGE = "p";
    /**
     * Single-letter property keys inside undo models. Letters repeat across types with different
     * meanings: "p" is a page index in page and add-pages undo but a page model in remove-pages
     * undo, and "i" is an insert index or an index list. beginEdit, endEdit and the page handlers
     * write the same letters as string literals.
     */
    static private final String MMJNT_MODELPROP_PAGEUNDO_FOR_UNDO = "u";
    static private final String MMJNT_MODELPROP_PAGEUNDO_NEED_UPDATE_THUMBNAIL = "t";
    static private final String MMJNT_MODELPROP_ADDPAGESUNDO_ADDED_PAGES = "a";
    static private final String MMJNT_MODELPROP_ADDPAGESUNDO_INSERT_INDEX = "i";
    static private final String MMJNT_MODELPROP_ADDPAGESUNDO_PREV_CURRENT_PAGE = "p";
    static private final String MMJNT_MODELPROP_REMOVEPAGESUNDO_REMOVED_PAGES = "r";
    static private final String MMJNT_MODELPROP_REMOVEPAGESUNDO_REMOVED_PAGE_INDICES = "i";
    static private final String MMJNT_MODELPROP_REMOVEPAGESUNDO_PREV_CURRENT_PAGE_MODEL = "p";
    static private final String MMJNT_MODELPROP_REMOVEPAGESUNDO_NEXT_CURRENT_PAGE_MODEL = "n";
    static private final String MMJNT_MODELPROP_MOVEPAGEUNDO_FROM = "f";
    static private final String MMJNT_MODELPROP_MOVEPAGEUNDO_TO = "t";
    static private final String MMJNT_MODELPROP_APPLYTEMPLATEUNDO_PD = "pd";
    static private final String MMJNT_MODELPROP_APPLYTEMPLATEUNDO_OLD_FRONT_COVER = "ofc";
    static private final String MMJNT_MODELPROP_APPLYTEMPLATEUNDO_NEW_FRONT_COVER = "nfc";

    /**
     * Root model type and version for page clipboard data. insertPagesCore checks for "pbpage" and
     * version 1 as literals, and both exporters create roots of this type.
     */
    static private final String PBPAGE_TYPEID = "pbpage";
    static private final int PBPAGE_VERSION_CURRENT = 1;

    /** ページ命令 */
    public static final String CMD_CONTEXT_PAGES = "pages";        //!< ページ配列
    /**
     * Several extras share one string: "pages" serves delete, cut and copy, and "pageIndex" serves
     * both jump and paste, so one CmContext can be read by any of those handlers.
     */
    public static final String CMD_CONTEXT_PAGE_SCROLL_TO = "scrollTo";
    public static final String CMD_CONTEXT_PAGE_INDEX = "page";

    /**
     * ページ削除 エクストラ情報 : Index(Integer配列)
     */
    public static final String MMJNT_EXTINFO_PAGE_DELETE_PAGE_INDICES = "pages";



    // ページ命令 extras
    public static final String MMJNT_EXTINFO_PAGE_CUT_PAGE_INDICES = "pages";
    public static final String MMJNT_EXTINFO_PAGE_COPY_PAGE_INDICES = "pages";
    public static final String MMJNT_EXTINFO_PAGE_SCROLL_TO = "scrollTo";
    public static final String MMJNT_EXTINFO_PAGE_TOP = "top";
    public static final String MMJNT_EXTINFO_PAGE_LEFT = "left";
    public static final String MMJNT_EXTINFO_PAGE_RIGHT = "right";
    public static final String MMJNT_EXTINFO_PAGE_BOTTOM = "bottom";
    public static final String MMJNT_EXTINFO_PAGE_LEFT_TOP = "leftTop";
    public static final String MMJNT_EXTINFO_PAGE_NOCHANGE = "nochange";

    // ページ移動 extras
    public static final String MMJNT_EXTINFO_MOVE_PAGE_FROM_INDEX = "fromPageIndex";
    public static final String MMJNT_EXTINFO_MOVE_PAGE_TO_INDEX = "toPageIndex";
    // リンクジャンプ移動 extras
    public static final String MMJNT_EXTINFO_LINKJUMP_MOVE_FROM_INDEX = "fromLinkJumpIndex";
    public static final String MMJNT_EXTINFO_LINKJUMP_MOVE_TO_INDEX = "toLinkJumpIndex";

    // ジャンプExtras
    public static final String MMJNT_EXTINFO_PAGE_JUMP_VIEWPORT_RECT = "rect";      //!< Rect : ジャンプ先のビューポートRect
    public static final String MMJNT_EXTINFO_PAGE_JUMP_VIEWPORT_OFFSET = "offset";  //!< PointF : ジャンプ先のビューポートOffset
    public static final String MMJNT_EXTINFO_PAGE_JUMP_ZOOM = "zoom";               //!< Float : Zoom
    public static final String MMJNT_EXTINFO_PAGE_JUMP_PAGE_INDEX = "pageIndex";    //!< Integer : Page Index
    // ジャンプ戻り
    public static final String MMJNT_EXTINFO_PAGE_JUMP_COMMAND_EXECUTE_CANCEL = "cancel";
    // ページ貼付
    public static final String MMJNT_EXTINFO_PAGE_PASTE_INDEX = "pageIndex";


    /**
     * Version gate for the five note-level undo types; any other type is logged and rejected.
     * makeNewUndoModelForController, used throughout this class, is reached through this subclass
     * name.
     */
    static private class NoteUndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel undoModel) {
            boolean result = false;
            String modelType = undoModel.getModelType();
            int version = undoModel.getVersion();
            
            if (modelType.equals(MMJNT_MODELTYPE_PAGEUNDO)) {
                result = (PAGE_UNDO_VERSION_CURRENT == version);
            } else if (modelType.equals(MMJNT_MODELTYPE_ADDPAGESUNDO)) {
                result = (ADDPAGE_UNDO_VERSION_CURRENT == version);
            } else if (modelType.equals(MMJNT_MODELTYPE_REMOVEPAGESUNDO)) {
                result = (MMJNT_MODELPROPVALUE_REMOVEPAGESUNDO_VERSION_LATEST == version);
            } else if (modelType.equals(MMJNT_MODELTYPE_MOVEPAGEUNDO)) {
                result = (MMJNT_MODELPROPVALUE_MOVEPAGEUNDO_VERSION_LATEST == version);
            } else if (modelType.equals(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO)) {
                result = (MMJNT_MODELPROPVALUE_APPLYTEMPLATEUNDO_VERSION_LATEST == version);
            } else {
                CmLog.info("[" + modelType + "] unsupported version : " + version);
            }
            return result;
        }
    }
    

    //################################################################################
    // Properties
    //================================================================================

    //--------------------------------------------------------------------------------
    private boolean _initialized = false;

    //--------------------------------------------------------------------------------
    private boolean _ignoreMazecClosed = false;

    /**
     * Set to true around focus changes this class makes itself, so that
     * enterTextToolModeOnFocusChanged and leaveTextToolModeOnFocusChanged ignore them. Every
     * writer saves the old value and restores it in a finally block, so nested suppressions unwind
     * correctly.
     */
    private boolean _ignoreTextUnitFocus = false;
    
    // prev focused edit unit for simple print
    private NtUnitController _prevFocusUnit = null;

    //--------------------------------------------------------------------------------
    // 詳細Augdraw
    private boolean _isDetailWindowMode = false;

    // プリントアウト用Flg
    private boolean _prepareTextMode = false;

    /**
     * Holds the link jump model written by onStateDataSaving until onStateDataSaved purges it;
     * null when nothing was written.
     */
    private IModel _tempLinkJumpsModel = null;

    /**
     * The note is collaborative when its document is a shared note.
     */
    public boolean isCollabo() {
        // Reads the flag from the document on every call. m_isEditLayerEditable is computed from
        // the same flag, but only once, in the constructor.
        return getDocument().isCollabo();
    }

    /**
     * The note sends and receives directions when its document has a direction manager.
     */
    public boolean isDirectable() {
        // True only when the document has a direction manager. Page operations use this to decide
        // whether to send insert, remove or move directions and whether to keep the canonical page
        // list.
        return getDirectionManager() != null;
    }


    /**
     * 初期化完了フラグ
     */
    private boolean _isReady = false;
    /**
     * Becomes false while the background page-switch task in setCurrentPageIndex runs. It becomes
     * true again when that task finishes or currentPageRestored completes, even if a step throws.
     */
    public boolean isReady() {
        return this._isReady;
    }

    //--------------------------------------------------------------------------------
    /** ノートのドキュメント */
    @Override
    public NtDocument getDocument(){ return (NtDocument)_document; }

    /** アプリケーションフレーム */
    public INtAppFrame getAppFrame(){ return this; }

    /**
     * Null when no document is attached.
     */
    private NtEditorWindowController getWindowController() {
        NtDocument doc = getDocument();
        return (doc != null) ? doc.getWindowController() : null;
    }
    /** コマンドマネージャ */
    public NtCommandManager getCommandManager(){
        // Null when there is no window controller. Most callers here use the result without a null
        // check, so they expect the note to be attached to a window.
        NtEditorWindowController window = getWindowController();
        return (window != null) ? window.getCommandManager() : null;
    }
    
    /**
     * Set in the constructor to true only for non-shared notes. Later changes go through
     * setEditLayerEditable, which applies them on a background thread.
     */
    private boolean m_isEditLayerEditable = false;  // 編集可能かのフラグ
    
    /**
     * Which layer edits target. changeTargetLayer switches it, and correctCurrentPageLayer applies
     * it to the current page.
     */
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT; // 描画選択中レイヤー 
    
    private boolean m_distributeNoteOnBeginningOfEdit = false;    // 昇格処理フラグ
    // 一度collaboフラグがtrueになった時に共有モードの案内を出したかどうか
    private boolean m_askCollabolizeOnBeginningOfEdit = false;
    
    //--------------------------------------------------------------------------------
    public CmEventListener<NtPageController> onThumbnailChangedEventListener = new CmEventListener<NtPageController>();
    /**
     * Passes the page controller to every thumbnail listener registered on
     * onThumbnailChangedEventListener.
     */
    public void fireThumbnailChangeEvent(NtPageController noteTag) {
        this.onThumbnailChangedEventListener.fire(noteTag);
    }

    /**
     * toInt maps EDIT to 0 and PRIVATE to 1. valueOf is an instance method, so any constant is
     * needed to call it, and any other int throws IllegalArgumentException.
     */
    public enum TargetLayerType {
    	EDIT,
    	PRIVATE;    // プライベートレイヤー
    	
    	public int toInt() {
    		int value;
    		switch(this){
    		case EDIT:
    			value = 0;
    			break;
    		case PRIVATE:
    			value = 1;
    			break;
    		default:
    			throw new IllegalArgumentException();
    		}
    		return value;
    	}

    	public TargetLayerType valueOf(int value){
    		TargetLayerType type = null;
    		switch(value){
    		case 0:
    			type = EDIT;
    			break;
    		case 1:
    			type = PRIVATE;
    			break;
    		default:
    			throw new IllegalArgumentException();
    		}
    		return type;
    	}
    }

    //--------------------------------------------------------------------------------
    /// タップ用
    TapListener _tapListener = null;
    /// タッチ用
    TouchListener _touchListener = null;
    /// ロングプレス用
    LongPressListener _longPressListener = null;
    /// スクロール・ズーム用
    ViewportListener _viewportListener = null;
    /// LaserPointer
    private LaserPointerCanvas _laserLayer;

    // VoiceChat Recorder
    VcRecordingsController _recordingsController;
    /**
     * Note mode in effect before the last accepted handleSetNoteMode. It stays null until that
     * first happens, and comparisons such as NoteMode.TEXT != _saveNoteMode then treat it as not
     * TEXT.
     */
    private NoteMode _saveNoteMode;
    // 矩形選択
    private NtJumpLocationSettingSupport _rubberBand;

    /**
     * Cached mode last chosen by initSheet, changeToolMode or handleSetNoteMode. Unlike
     * getNoteMode, which derives a mode from the stored edit and tool modes, this field can hold
     * JUMP_SETTING or LIVE.
     */
    private NoteMode _currentNoteMode = NoteMode.NONE;
    /**
     * Mode to return to when text tool mode ends. changeToolMode records _currentNoteMode here on
     * every switch to TEXT, and leaveTextToolMode falls back to SELECT when this is NONE or TEXT.
     */
    private NoteMode _preModeOfText = NoteMode.NONE;
    
    /**
     * Set only inside the RestoringPage task of setCurrentPageIndex and reset to UNDEFINED in its
     * finally block. queryWorkareaLayoutOnActivation therefore returns the requested layout only
     * while that switch is under way.
     */
    DfPageController.WaType _requestWaType = DfPageController.WaType.UNDEFINED;
    /**
     * ページ変更時のスクロールに使うマージン
     */
    private final float SCROLL_WHEN_PAGE_CHANGE_MARGIN = 15.0f;
    /**
     * Set while handleSetNoteMode runs, so any command it executes that calls handleSetNoteMode
     * again returns at once.
     */
    private boolean whileNoteModeChang = false;//ノートモードがチェンジ中かのフラグ

    //--------------------------------------------------------------------------------
    /**
     * constructor
     * @param context
     * @param model
     * @param type
     */
    public NtNoteController(ControllerContext context, IModel model, String type) {
        // super must attach the document before the following lines, because isCollabo is read
        // from it to decide whether the edit layer starts out editable.
        super(context, model, type);
        // Created here rather than in init, because init loads the saved link jumps into it.
        this._linkJumpManager = new NtLinkJumpManager(this);
        m_isEditLayerEditable = !getDocument().isCollabo();	// 編集可能か
        m_targetLayerType = TargetLayerType.EDIT;	// 描画選択レイヤーは編集レイヤー
        m_distributeNoteOnBeginningOfEdit = false;

        // ノートタップ
        this._tapListener = new TapListener() {
            @Override public void tap(TouchEvent ev) {
                if (ev.doubleTapped()) {
                    onViewModeDoubleTap(ev.getPoint());
                } else {
                    onViewModeTap(ev.getPoint());
                    // 点線部
                    onTextSelectModeTap(ev.getPoint());
                }
            }
        };

        // ロングプレス
        this._longPressListener = new LongPressListener(){
            @Override public void longPressStart(TouchEvent ev) {
                onViewModeLongPress(ev.getPoint());
            }
            @Override public void longPressMove(TouchEvent ev) { }
            @Override public void longPressEnd(TouchEvent ev) { }
            @Override public void longPressCancel(TouchEvent ev) { }
        };
        
        // Viewportリスナ
        this._viewportListener = new ViewportListener() {
            CmContext context = new CmContext();
            @Override public void scrollStart() {
                this.context.clearExtData();
                onViewportScrollStart(this.context);
            }
            @Override public void scrollChanging() {
                onViewportScrollChanging();
            }
            @Override public void scrollEnd(boolean doesInertia) {
                if (!doesInertia) {
                    this.context.clearExtData();
                    onViewportScrollEnd(this.context);
                }
            }
            @Override public void scrollInertiaStart() { }
            @Override public void scrollInertiaEnd(boolean scrolled) { 
                this.context.clearExtData();
                onViewportScrollEnd(this.context);
            }

            @Override public void zoomStart() {
                this.context.clearExtData();
                onViewportZoomStart(this.context);
            }
            @Override public void zoomChanging() {
                onViewportZoomChanging();
            }
            @Override public void zoomEnd(boolean doesReboundAnime) {
                if (!doesReboundAnime) {
                    this.context.clearExtData();
                    onViewportZoomEnd(this.context);
                }
            }
            @Override public void zoomReboundStart() { }
            @Override public void zoomReboundEnd(boolean zoomed) {
                this.context.clearExtData();
                onViewportZoomEnd(this.context);
            }

            // サイズ変更
            @Override public void sizeChanged(int width, int height) {
                this.context.clearExtData();
                onViewportSizeChanged(this.context);
            }
            @Override public void scrollChanged() {
                this.context.clearExtData();
                onViewportScrollChanged(this.context);
            }
            @Override public void zoomChanged() {
                this.context.clearExtData();
                onViewportZoomChanged(this.context);
            }
        };

        // Exposed through getAutoScrollSupporter and dropped by destroyController.
        this._autoScroller = new NtAutoScroller(this);
        assert _document != null;
    }

    //--------------------------------------------------------------------------------
    // スクロール
    //--------------------------------------------------------------------------------
    /** スクロールした時に発行されるイベント */
    public CmEventListener<CmContext> onViewportScrollStartEventListener = new CmEventListener<CmContext>();
    /** スクロール開始し、ビューの表示位置が変わっていく時に発行されるイベント */
    public CmEventListener<Void> onViewportScrollChangingEventListener = new CmEventListener<Void>();
    /*** スクロールした時に発行されるイベント */
    public CmEventListener<CmContext> onViewportScrollEndEventListener = new CmEventListener<CmContext>();
    /*** スクロールした時に発行されるイベント */
    public CmEventListener<CmContext> onViewportScrollChangedEventListener = new CmEventListener<CmContext>();

    /*** ズームした時に発行されるイベント */
    public CmEventListener<CmContext> onViewportZoomStartEventListener = new CmEventListener<CmContext>();
    /** ズーム開始後、ビューの状態が変化している時に発行されるイベント */
    public CmEventListener<Void> onViewportZoomChangingEventListener = new CmEventListener<Void>();
    /*** ズームした時に発行されるイベント */
    public CmEventListener<CmContext> onViewportZoomEndEventListener = new CmEventListener<CmContext>();
    /*** ズームした時に発行されるイベント */
    public CmEventListener<CmContext> onViewportZoomChangedEventListener = new CmEventListener<CmContext>();

    /*** サイズが変更した時に発行されるイベント */
    public CmEventListener<CmContext> onViewportSizeChangedEventListener = new CmEventListener<CmContext>();
    /*** 向きが変わった時に発行されるイベント */
    public CmEventListener<CmContext> onOrientationChangeEventListener = new CmEventListener<CmContext>();
    /*** ペーパーサイズが変更された時に発行されるイベント */
    public CmEventListener<DfPageController> onPaperSizeChangedEventListener = new CmEventListener<DfPageController>();
    /*** ワークエリアが変更としたイベント */
    public CmEventListener<DfPageController> onWorkareaChangedEventListener = new CmEventListener<DfPageController>();

    // Unit描画開始・終了ハンドラ 生成
    private class UserDrawingStartHandler implements ICmEventHandler<Void>{
        /**
         * Registered on the window controller's drawing-start event in initAfter and forwarded to
         * onUserDrawingStart; the end handler below does the same for onUserDrawingEnd.
         */
        @Override
        public void invoke(Void arg) {
            onUserDrawingStart();
        }
    }
    
    private class UserDrawingEndHandler implements ICmEventHandler<Void>{
        @Override
        public void invoke(Void arg) {
            onUserDrawingEnd();
        }
    }
    
    UserDrawingStartHandler mUserDrawingStartHandler = new UserDrawingStartHandler();
    UserDrawingEndHandler mUserDrawingEndHandler = new UserDrawingEndHandler();

    /** 戻るナビ用 */
    private List<String> _jumpHis = new ArrayList<String> ();

    /** _jumpHisの現在位置 (back,backでupdateされる) */
    private int _jumpHisCount = 0;
    
    /** ホットキーを保持するオブジェクト */
    private NtFocusManager _focusManager = null;
    
    /** インタラクティブイベントを管理するオブジェクト */
    private NtInteractiveEventManager _interactiveEventManager = null;
    
    /** Linkjumpリスト管理を行うオブジェクト */
    private NtLinkJumpManager _linkJumpManager;
    public NtLinkJumpManager getLinkJumpManager(){ return _linkJumpManager; }

    /** オートスクロールをサポートするオブジェクト */
    private NtAutoScroller _autoScroller;
    /**
     * Exposes the auto scroller only through its interface.
     */
    public IAutoScrollSupporter getAutoScrollSupporter(){ return this._autoScroller; } // インターフェースを公開

    @Override
    public NtPageController getCurrentPage() {
        // Narrows the inherited result; this throws ClassCastException if the current page is some
        // other controller type.
        return (NtPageController) super.getCurrentPage();
    }

    //--------------------------------------------------------------------------------
    @Override
    public void performUndoOrRedo(boolean isUndo, IModel model){
        // Dispatches on the undo model type. The five types match those registered in
        // registerPerformer; any other type is only logged.
        String modelType = model.getModelType();
        if (modelType.equals(MMJNT_MODELTYPE_PAGEUNDO)) {
            this.performPageUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_ADDPAGESUNDO)) {
            this.performAddPagesUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_REMOVEPAGESUNDO)) {
            this.performRemovePagesUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_MOVEPAGEUNDO)) {
            this.performMovePageUndoOrRedo(isUndo, model);
        } else if (modelType.equals(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO)) {
            this.performApplyTemplateUndoOrRedo(isUndo, model);
        } else {
            CmLog.error("Unknown undo/redo (" + modelType + ")");
        }
    }

    /**
     * Creates an empty note root at the latest version, with page 0 current.
     */
    public static IModel createNewNoteModel(IModelManager modelManager) {
        IModel noteModel = modelManager.newModel(NtNoteController.MODELTYPE);
        noteModel.setVersion(NtNoteController.NOTE_VERSION_LATEST);
        noteModel.setProperty("currentPage", 0);
        return noteModel;
    }

    /**
     * Undo/Redoキュー・パフォーマ登録
     * @param targetModelManager IModelManager
     */
    public static void registerPerformer(com.zenvitec.df.model.IModelManager targetModelManager) {
        // One performer instance serves all five types, because its version check switches on the
        // type.
        NoteUndoPerformer pageUndoPerformer = new NoteUndoPerformer();
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_PAGEUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_ADDPAGESUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_REMOVEPAGESUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_MOVEPAGEUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO, pageUndoPerformer);
    }
    /**
     * Registers null for each type that registerPerformer set; the list must stay in step with it.
     */
    public static void unregisterPerformer(com.zenvitec.df.model.IModelManager targetModelManager) {
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_PAGEUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_ADDPAGESUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_REMOVEPAGESUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_MOVEPAGEUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO, null);
    }
    
    /*****************************

    initializing

    *****************************/

	@Override
	protected void init(ControllerContext context)
	{
		// super.init runs first, so the model and pages exist before link jumps, the focus manager
		// and the direction handlers are set up.
		super.init(context);
		
		// ページリンクジャンプ
		IModel linkJumpsModel = getModel().getPropertyAsModel("linkjumps");
		// Saved link jumps are loaded into the manager, and the model's memory is then released.
		// onStateDataSaving writes them back under the same key.
		if(linkJumpsModel != null)
		{
			_linkJumpManager.loadFromModel(linkJumpsModel);
			linkJumpsModel.purgeMemory(true);
		}
		
		_focusManager = new NtFocusManager(this);
		_focusManager.init();
		// The focus manager reports focus and page changes through these callbacks, which route to
		// onChangeFocusUnit and onWillChangeFocusUnit.
		_focusManager.setFocusOrPageChangedCallback(new ICmEventHandler<NtFocusManager>(){
			public void invoke(NtFocusManager arg){
				onChangeFocusUnit(arg);
			}
		});
		_focusManager.setWillFocusOrPageChangeCallback(new ICmEventHandler<Object[]>() {

			@Override
			public void invoke(Object[] arg) {
				onWillChangeFocusUnit(arg);
			}
		});
		// The laser layer and recordings controller are created before direction registration,
		// because both are registered as handlers or made directable just below.
		_laserLayer = new LaserPointerCanvas(this);
		
		_recordingsController = new VcRecordingsController(this);
		
		// 指示 Interface の登録
		NsDirectionManager directionManager = getDirectionManager();
		// Only notes with a direction manager register here: this note, the attachments manager
		// and recordings controller under their own IDs, and the laser layer. preDestroyController
		// undoes these registrations.
		if(directionManager != null)
		{
			directionManager.registerHandler(this);
			attachmentsManager().makeDirectableWithDirectionManager(directionManager, "TheAttachMan");
			// LaserLayer
			directionManager.registerHandler(_laserLayer);
			_recordingsController.makeDirectableWithDirectionManager(directionManager, "TheRecordingsMan");
		}
	}
	
	@Override
	protected void initAfter(ControllerContext context, int beginPageIndex)
	{
		super.initAfter(context, beginPageIndex);
		// The interactive event manager needs the viewport, which exists only after
		// super.initAfter. preDestroyController removes the same four listeners.
		_interactiveEventManager = new NtInteractiveEventManager(getViewport());
		
		// イベント設定
		_interactiveEventManager.addTapListener(_tapListener);
		_interactiveEventManager.addLongPressListener(_longPressListener);
		_interactiveEventManager.addTouchListener(_touchListener);
		_interactiveEventManager.addViewportListener(_viewportListener);

		// The handlers go on the window controller singleton. preDestroyController calls removeAll
		// on these two events, which clears every handler registered there, not only these two.
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		
	    // userDrawingStart event
	    windowController.UserDrawingStartEvent.add(mUserDrawingStartHandler);
	
	    // userDrawingEnd event
	    windowController.UserDrawingEndEvent.add(mUserDrawingEndHandler);
   
	    // laserLayer 初期化
		_laserLayer.init();
	}
	
	public void initSheet(NtEditorWindowController.EditOperation editOperation)
	{
		// Runs its body only once per controller. A mode kept by the window controller wins:
		// read-only documents and VIEW open in view mode, and LASER opens in laser mode. Edit
		// modes are restored with TEXT mapped to SELECT and every other mode mapped to PEN.
		// Without a kept mode, the opening operation decides between view mode and pen editing.
		if(!_initialized)
		{
			_initialized = true;
			
			// イベント発行
			getCommandManager().selectCommand(NtCommand.CMD_CHANGE_LAYER, (m_targetLayerType != TargetLayerType.EDIT));
			
			NtDocument document = getDocument();
			NtEditorWindowController editorWindowController = document.getWindowController();
			// 画面復帰時ノートモード復帰処理
			NoteMode retainedNoteMode = editorWindowController.getPrevNoteMode(true);
			// NONE means nothing was retained. For example, a retained TEXT takes the edit branch
			// and ends with _currentNoteMode SELECT and tool mode SELECT.
			if( retainedNoteMode != NoteMode.NONE )
			{
				if( document.isReadOnly() || NoteMode.VIEW == retainedNoteMode )
				{
					// 閲覧モードへ切替え
					changeToViewMode(true);
					_currentNoteMode = NoteMode.VIEW;
					_focusManager.initFocusViewmode();
				}
				else if( NoteMode.LASER == retainedNoteMode )
				{
					changeToLaserMode(true);
					_currentNoteMode = NoteMode.LASER;
					_focusManager.initFocusViewmode();
				}
				else
				{
					// 編集モードへ切替え
					NtDocument.ToolMode toolMode = NtDocument.ToolMode.NONE;
					switch( retainedNoteMode )
					{
					case PEN:
						toolMode = NtDocument.ToolMode.PEN;
						break;
					case ERASER:
						toolMode = NtDocument.ToolMode.ERASER;
						break;
					case SELECT:
						toolMode = NtDocument.ToolMode.SELECT;
						break;
					case TEXT: // 過渡期のモードであるため、選択に置き換え
						toolMode = NtDocument.ToolMode.SELECT;
						retainedNoteMode = NoteMode.SELECT;
						break;
					default: // 過渡期のモードであるため、ペンに置き換え
						toolMode = NtDocument.ToolMode.PEN;
						retainedNoteMode = NoteMode.PEN;
						break;
					}						
					changeToEditMode(true);
					_currentNoteMode = retainedNoteMode;
					changeToolMode(toolMode);
				}
			}
			else
			{
				// Falls back to the opening operation and, for Restore, to the edit mode stored in
				// the note.
				NtDocument.EditMode initEditMode = getEditMode();
				
				if( this.isViewmodeOperation(editOperation, initEditMode ) ){
					// 閲覧モードへ切替え
					changeToViewMode(true);
					_currentNoteMode = NoteMode.VIEW;
					_focusManager.initFocusViewmode();
				}
				else{
					// 編集ペンモードへ切替え
					changeToEditMode(true);
					_currentNoteMode = NoteMode.PEN;
					_focusManager.initFocus();
					changeToolMode(NtDocument.ToolMode.PEN);
				}
			}
		}
	}
	
	/*****************************

	destroying

	*****************************/
	public void shutdownViewport()
	{
		// Stops the viewport's thread when a viewport exists.
		Viewport vp = this.getViewport();
		if(vp != null)
			vp.stopThread();
	}

    @Override
	public void preDestroyController(ControllerContext context)
	{
		// Teardown mirrors init and initAfter, all before super: direction handlers are
		// unregistered and recordings detached and cleared. Then public event listeners are
		// emptied, interactive listeners removed, the focus manager destroyed, window events
		// cleared and the laser layer destroyed.
		NsDirectionManager directionManager = this.getDirectionManager();
		if(directionManager != null)
		{
    		directionManager.unregisterHandler(this);
			directionManager.unregisterHandler(_laserLayer);
		}
    	attachmentsManager().unmakeDirectable();
		_recordingsController.unmakeDirectable();
		// From here on the recordings controller is null; processEnableCommand,
		// processInhibitCommand, onPageStateChanged and followPresenterWithPage test for that.
		_recordingsController = null;
		
		this.onPageChangedEventListener.removeAll();
		this.onViewportScrollStartEventListener.removeAll();
		this.onViewportScrollChangingEventListener.removeAll();
		this.onViewportScrollEndEventListener.removeAll();
		this.onViewportScrollChangedEventListener.removeAll();
		this.onViewportZoomStartEventListener.removeAll();
		this.onViewportZoomChangingEventListener.removeAll();
		this.onViewportZoomEndEventListener.removeAll();
		this.onViewportZoomChangedEventListener.removeAll();
		this.onViewportSizeChangedEventListener.removeAll();
		this.onOrientationChangeEventListener.removeAll();
		this.onPaperSizeChangedEventListener.removeAll();
		this.onWorkareaChangedEventListener.removeAll();
		
		
		_interactiveEventManager.removeTapListener(_tapListener);
		_interactiveEventManager.removeLongPressListener(_longPressListener);
		_interactiveEventManager.removeTouchListener(_touchListener);
		_interactiveEventManager.removeViewportListener(_viewportListener);
		_focusManager.destroy();
		
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		
	    // userDrawingStart event
	    windowController.UserDrawingStartEvent.removeAll();
	
	    // userDrawingEnd event
	    windowController.UserDrawingEndEvent.removeAll();

		_laserLayer.destroy();
		
		super.preDestroyController(context);
	}

    @Override
	public void destroyController(ControllerContext context)
	{
		// Runs after preDestroyController. The interactive event manager is disposed only here,
		// once its listeners were removed; the focus manager was already destroyed and is only
		// dropped.
		_autoScroller = null;
		_focusManager = null;
		_interactiveEventManager.dispose();
		_interactiveEventManager = null;
		_prevFocusUnit = null;
		this.onThumbnailChangedEventListener.removeAll();
		super.destroyController(context);
	}

	/*****************************

	public

	*****************************/
    
 	public NtUnitController getFocusUnit() {
	    // Returns null once destroyController has dropped the focus manager.
	    return (_focusManager != null) ? _focusManager.getFocusUnit() : null;
	}

	public void requestSetFocus(NtUnitController unitController) {
		_focusManager.requestSetFocus(unitController);
	}
	
	public void requestSetFocus(NtUnitController unitController,  NtFocusOption option) {
		_focusManager.requestSetFocus(unitController, option);
	}
	
	public void requestKillFocus() {
		_focusManager.requestKillFocus();
	}
	
	public void requestKillFocus(NtFocusOption option) {
		// In text tool mode, a tap on another text unit just moves focus there. Otherwise, with a
		// text unit focused, the note returns to _preModeOfText via CMD_SET_NOTEMODE when that is
		// a real mode. If it is not, focus is killed with _prepareTextMode set and text entry
		// restarts, through the location view when enabled or by selecting TEXT mode. Any other
		// focus is simply killed.
		NtUnitController unit = _focusManager.getFocusUnit();
		
		if(!changeFocusUnitDuringTextToolMode(option))
		{
			if(unit != null && unit instanceof UnTextUnit)
			{
				if ((NoteMode.NONE != _preModeOfText) && (NoteMode.TEXT != _preModeOfText)) {
					CmContext cemDirectionScroll = new CmContext();
					cemDirectionScroll.setExtData("index", _preModeOfText);
					getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cemDirectionScroll);
				} else {
					// Marks text as being prepared before focus is killed. leaveTextToolMode,
					// reached through the focus change, then does not switch the note mode, and
					// onTextSelectModeTap skips creating a unit on the next tap.
					_prepareTextMode = true;
					_focusManager.requestKillFocus();
					if (NtSetTextLocation.isEnableSetLocationUI()){
						_prepareTextMode = false;
						enterTextToolModeWithChangingToolMode(true, null, true, true);
					} else {
						CmContext cemDirectionScroll = new CmContext();
						cemDirectionScroll.setExtData("index", NoteMode.TEXT);
						getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cemDirectionScroll);
					}
				}		
			}
			else {
				_focusManager.requestKillFocus();
			}
		}
		
	}	

	public NtInteractiveEventManager getInteractiveEventManager() {
        return _interactiveEventManager;
    }

	/**
	 * Null for notes that are not shared; isDirectable tests exactly this.
	 */
	public NsDirectionManager getDirectionManager() {
		return getDocument().getDirectionManager();
	}

	public void shareAttachmentsOnCollabo(List<IModel> models) {
		// Shares the attachments referenced by the given models, tagged with the current page's
		// ID.
		shareAttachmentsOnCollabo(models, getCurrentPage().getPageId());
	}
	
	private void shareAttachmentsOnCollabo(List<IModel> models, String boothID) {
		// Collects attachment tickets from the models with the attachment traverser and visitor,
		// then sends one sharing direction for them under boothID. sendInsertPagesDirection passes
		// "ROOM" instead of a page ID.
		ModelTraverser attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
		IModelVisitor attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();
		HashSet<String> tickets = AttachmentsManager.collectTicket(models, attachTraverser, attachVisitor, null);
		attachmentsManager().sendSharingDirectionOfTickets(tickets, boothID);
	}

	public void shareAttachmentsOnCollaboByTickets(Collection<String> tickets) {
		attachmentsManager().sendSharingDirectionOfTickets(tickets, getCurrentPage().getPageId());
	}
	
	private boolean isViewmodeOperation(
			NtEditorWindowController.EditOperation operation,
			NtDocument.EditMode initEditMode) {
		// Edit, Import, PDF, Welcome and StartGuide open in view mode. Restore opens in view mode
		// only when the saved edit mode was VIEWMODE. Any other operation opens for pen editing.
		boolean viewmodeOperation = false;
		switch (operation) {
		case Edit:
		case Import:
		case PDF:
		case Welcome:
		case StartGuide:
			viewmodeOperation = true;
		    break;
		case Restore:
			if(initEditMode == NtDocument.EditMode.VIEWMODE) {
				viewmodeOperation = true;
			}
		    break;
		}
		return viewmodeOperation;
	}
	
	public int getStageBackgroundColor() {
        return CmUtils.getApplicationContext().getResources().getColor(R.color.main_stage_background);
	};
	
	@Override
	protected boolean canRestoreOnPurge() {
		return false;
	}

	public NtUnitController getCurrentRootUnitController() {
		// Null while the current page is purged, that is, before its children are restored; many
		// callers use this null to skip their work.
		NtPageController pageController = this.getCurrentPage();
		if(pageController.isPurged())
			return null;
		else
			return pageController.getCurrentRootUnitController();
	}

	public String extractText() {
		// Walks every page with a fresh controller context and joins the non-empty page texts with
		// newlines. For example, pages "a", "" and "b" give "a\nb". The iterator is released
		// afterwards.
		String text = "";

		ControllerContext context = this.createControllerContext(null);			
		NtNoteController.PagesIterator itr = this.getPagesIterator(context);
		while(itr.hasNext())
		{
			NtPageController pageController = (NtPageController)itr.next();
			String pageText = pageController.extractText();
			if(pageText != null && pageText.length() > 0)
			{
				if(text.length() > 0)
					text += "\n";
				text += pageText;
			}
		}
		itr.release();
		
		return text;
	}
	
	/*****************************

    event listener

    *****************************/
	private void onWillChangeFocusUnit(Object[] args) {
		// args[0] is the focus manager, still holding the unit about to lose focus, and args[1] is
		// the unit about to gain it. The soft keyboard of the losing unit is hidden only in text
		// tool mode, and only when focus leaves a text unit for something that is not a "$text"
		// model.
		NtFocusManager focusManager = (NtFocusManager)args[0];
		NtUnitController willLostFocusUnit = focusManager.getFocusUnit();
		
		NtUnitController willGainFocusUnit = (NtUnitController)args[1];

		NtDocument.ToolMode toolMode = this.getToolMode();
		
		UnTextUnit textUnit = null;
		if (toolMode == NtDocument.ToolMode.TEXT) {
			if ( willGainFocusUnit != null && "$text".equals(willGainFocusUnit.getModel().getModelType()) ) {
				// そのまま
			} else {
				if (willLostFocusUnit instanceof UnTextUnit) {
					textUnit = (UnTextUnit)willLostFocusUnit;
				}
			}
		}
		if (textUnit != null) {
			// キーボードを隠す
			NtEditorWindowController.getInstance().hideSoftInput(textUnit.getViewForSoftInput());
		}
	}
	
	// フォーカスユニットが変更された時の処理
	private void onChangeFocusUnit(NtFocusManager focusManager)
	{
		// The new focus is stored in _prevFocusUnit, and the old value is kept locally. Outside
		// text tool mode, focusing a "$text" unit enters text tool mode. In text tool mode while
		// editing, losing text focus leaves that mode, and a text unit that just lost focus while
		// empty is removed from the current root. On a directable root the undo history is then
		// cleared.
		UnTextUnit prevTextUnit = null;
		NtUnitController thePrevFocusUnit = _prevFocusUnit;
		_prevFocusUnit = focusManager.getFocusUnit();
		
		NtDocument.ToolMode toolMode = this.getToolMode();
		if(toolMode != NtDocument.ToolMode.TEXT)
		{
			if(_prevFocusUnit != null && "$text".equals(_prevFocusUnit.getModel().getModelType()))
			{
				enterTextToolModeOnFocusChanged((UnTextUnit)_prevFocusUnit);
			}
		}
		else if(toolMode == NtDocument.ToolMode.TEXT && this.getEditMode() == NtDocument.EditMode.EDITMODE)
		{
			if(_prevFocusUnit == null || !"$text".equals(_prevFocusUnit.getModel().getModelType()))
			{
				leaveTextToolModeOnFocusChanged();
			}
			
			if ( thePrevFocusUnit != _prevFocusUnit && thePrevFocusUnit instanceof UnTextUnit)
			{
				// 以前のフォーカスを持っていたテキストユニットが空文字なら削除
				prevTextUnit = (UnTextUnit)thePrevFocusUnit;
				boolean delUnit = false;
				if (prevTextUnit != null) {
					delUnit = prevTextUnit.isContentEmpty();
				}
				if (delUnit) {
					NtUnitController currentRootUnitController = this.getCurrentRootUnitController();
					if (currentRootUnitController != null) {
						assert ("$draw".equals( currentRootUnitController.getModel().getModelType() ));
						currentRootUnitController.removeUnit(prevTextUnit, new CmContext());
						if (currentRootUnitController.isDirectable()) {
							NtDocument document = this.getDocument();
							document.clearUndo();
						}
					}
				}
			}
		}
	}
	
	public NoteMode getNoteMode(){
		// Derives the mode from the stored edit and tool modes, so it never yields JUMP_SETTING or
		// LIVE, unlike getCurrentNoteMode. Edit mode with an unrecognised tool gives NONE.
		NoteMode result;
		switch(this.getEditMode()){
			case VIEWMODE:
				result = NoteMode.VIEW;
				break;
			case LASERMODE:
				result = NoteMode.LASER;
				break;
			case EDITMODE:
				switch(this.getToolMode()){
					case PEN:
						result = NoteMode.PEN;
						break;
					case ERASER:
						result = NoteMode.ERASER;
						break;
					case SELECT:
						result = NoteMode.SELECT;
						break;
					case TEXT:
						result = NoteMode.TEXT;
						break;
					default:
						result = NoteMode.NONE;
						break;
				}
				break;
			default: 
				result = NoteMode.NONE;
				break;
		}
		return result;
	}
	
	public NoteMode getCurrentNoteMode(){
		return _currentNoteMode;
	}

	public NtDocument.EditMode getEditMode(){
		// Stored as an int under "editMode" in the edit status model; a missing value comes back
		// from getEditValue as -1 before conversion.
		return NtDocument.EditMode.valueOf(this.getEditValue("editMode"));
	}

	public void setEditMode(NtDocument.EditMode value)
	{
		// Stores the mode in the note model first, then tells the window controller.
		this.setEditValue("editMode", value.intValue());
		getWindowController().notifyEditModeChanged(value);
	}
	
	public NtDocument.ToolMode getToolMode(){
		// A stored NONE tool mode reads as PEN.
		NtDocument.ToolMode toolMode = NtDocument.ToolMode.valueOf(this.getEditValue("toolMode"));
		if( toolMode == NtDocument.ToolMode.NONE )
		{
			toolMode = NtDocument.ToolMode.PEN; // 未設定ならペンとする
		}
		return toolMode;
	}

	public void setToolMode(NtDocument.ToolMode value)
	{
		this.setEditValue("toolMode", value.intValue());
	}
	
	private void changeEditMode(NtDocument.EditMode nextEditMode, boolean bForc)
	{
		// For view or laser mode, focus is dropped when forced or when the mode actually changes.
		// For edit mode, the root unit is focused when forced or when entering edit mode; without
		// the location UI, also when already editing with no focus, no text preparation and a
		// saved mode of TEXT. Focus goes to the root only on the private layer or an editable edit
		// layer. For view or laser, tool state is then broadcast, undo commands refreshed and
		// tools-and-library disabled.
		if (nextEditMode == NtDocument.EditMode.VIEWMODE || nextEditMode == NtDocument.EditMode.LASERMODE) {
			if (bForc || getEditMode() != nextEditMode)
			{
				_focusManager.requestSetFocus(null);
			}
		}
		else
		{
			boolean change;
			if (NtSetTextLocation.isEnableSetLocationUI()){
				if (bForc || getEditMode() != NtDocument.EditMode.EDITMODE) {
					change = true;
				}
				else {
					change = false;
				}				
			}
			else {
				// !(preparing || focused || TEXT != saved) is true only when text is not being
				// prepared, nothing is focused and the saved mode was TEXT.
				if (    bForc
					 || getEditMode() != NtDocument.EditMode.EDITMODE
					 || !(   _prepareTextMode
					      || _focusManager.getFocusUnit() != null
					      || NoteMode.TEXT  != _saveNoteMode)
					)
				{
					change = true;
				}
				else {
					change = false;
				}				
			}
			
			if( change )
			{
				TargetLayerType targetLayerType = m_targetLayerType;
				if( targetLayerType == TargetLayerType.PRIVATE
				 || (	targetLayerType == TargetLayerType.EDIT
					 && this.isEditLayerEditable()))
				{
					// ページ全体にフォーカス
					NtUnitController rootunit = this.getCurrentRootUnitController();
					if (rootunit != null)
					{
						_focusManager.requestSetFocus(rootunit);
					}
				}
			}
		}
		
		
		setEditMode(nextEditMode);
		
		// 閲覧モード・レーザーモードに切り替えた際にツールアンドライブラリが出ないようにする。
		if ((nextEditMode == NtDocument.EditMode.VIEWMODE) || (nextEditMode == NtDocument.EditMode.LASERMODE))
		{
			NtDocument.ToolMode toolMode = getToolMode();
			broadcastToolModeChanged(nextEditMode, toolMode);

			// Undo/Redoの状態を明示的に更新する
			this.getDocument().updateUndoRedoCommandState();
			
			// 「ツールアンドライブラリ」ボタンは無効化
			getCommandManager().enableCommand(NtCommand.CMD_TOOLS_AND_LIBRARY, NtCommandManager.Grayout.DISABLE);
		}
	}
	
	private void changeToEditMode(boolean bForc) 
	{
		// Edit mode pans with two fingers, view mode with one. CMD_SET_NOTEMODE is selected as PEN
		// here, and changeToolMode selects the actual tool mode afterwards.
		setNumberOfTouchesPanGesture(2);
		changeEditMode(NtDocument.EditMode.EDITMODE, bForc);
		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.PEN.intValue() );

		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
	}

    // =======================================================================
    //	local method
    // convert edit mode and tool mode to note mode
    static NoteMode convMode(NtDocument.EditMode eM, NtDocument.ToolMode toolMode) {
        // VIEWMODE maps to VIEW. Any other edit mode, LASERMODE included, maps by tool mode, and a
        // tool mode outside the four gives NONE.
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
        // Closes the detail window before changing mode, then clears all three tool buttons, since
        // no tool applies in view mode.
        NtEditorWindowController.getInstance().hideDetailWindow(true);

        changeEditMode(NtDocument.EditMode.VIEWMODE, bForc);

        setNumberOfTouchesPanGesture(1);

        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.VIEW.intValue());
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);

        _selectToolModeCommand(NtDocument.ToolMode.NONE);
    }

    // -----------------------------------------------------------------------
    private void changeToLaserMode(boolean bForc) {
        // Laser mode keeps two-finger panning, disables text search and turns the laser layer on;
        // handleSetNoteMode turns it off again when leaving LASER.
        NtEditorWindowController.getInstance().hideDetailWindow(true);

        changeEditMode(NtDocument.EditMode.LASERMODE, bForc);
        setNumberOfTouchesPanGesture(2);

        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.LASER.intValue());
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT,NtCommandManager.Grayout.DISABLE);
        getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV,NtCommandManager.Grayout.DISABLE);

        _laserLayer.enable();
    }

    // -----------------------------------------------------------------------
    private void changeToolMode(NtDocument.ToolMode toolMode)
    {
        // Records the mode that text is entered from, so leaving text mode can return to it.
        if( NtDocument.ToolMode.TEXT == toolMode )
            _preModeOfText = _currentNoteMode;

        // Only pen and eraser keep the detail window open.
        if( toolMode!=NtDocument.ToolMode.PEN && toolMode!=NtDocument.ToolMode.ERASER )
        {
            NtEditorWindowController.getInstance().hideDetailWindow(true);
        }
        NtDocument.EditMode eM = getEditMode();

        // Edit mode is re-entered when not editing. Without the location UI, it is also re-entered
        // when editing with no focus, no text preparation and a saved mode of TEXT; in that case
        // endTextSelectMode runs first and cancels any open location view.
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
            eM = getEditMode();
        }
        NoteMode noteMode = convMode(eM, toolMode);

        if ( _currentNoteMode != noteMode )
            _currentNoteMode = noteMode;

        // Command selections, the stored tool mode and the broadcast all follow the mode computed
        // from the edit mode as it stands after any switch above.
        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());

        _selectToolModeCommand(toolMode);

        setToolMode(toolMode);

        broadcastToolModeChanged(eM, toolMode);

        NtDocument doc = getDocument();
        doc.updateUndoRedoCommandState();
    }
    public void changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode toolMode) {
        // Does nothing when TEXT is requested on an edit layer that cannot be edited. Leaving TEXT
        // from edit mode exits text tool mode and remembers the focused unit for reselection if it
        // is still attached. Entering TEXT with anything other than exactly one selected unit
        // either opens the location view and returns, when that UI is enabled, or falls back to
        // text-select mode.
        if (toolMode != NtDocument.ToolMode.TEXT || m_targetLayerType != TargetLayerType.EDIT || m_isEditLayerEditable ) {

            boolean bEnableTextEdit = true;
            NtUnitController unitToSelect = null;
            NtDocument.ToolMode prevToolMode = getToolMode();

            NtDocument.EditMode preEditMode = getEditMode();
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

            // Runs when text editing is disabled or TEXT was just entered. Either editing starts
            // on the single selected text unit, or text-select mode begins: one-finger panning,
            // focus cleared without triggering the text handlers, and TEXT selected and broadcast.
            // Unless text is being prepared, the location view is also shown on the UI thread.
            if (!bEnableTextEdit || prevToolMode != NtDocument.ToolMode.TEXT && toolMode == NtDocument.ToolMode.TEXT) {
                if (bEnableTextEdit) {
                    enterTextToolModeOnModeChanging();
                } else {
                    startTextSelectMode();
                    boolean save = _ignoreTextUnitFocus;
                    try {
                        _ignoreTextUnitFocus = true;
                        _focusManager.requestSetFocus(null);
                    } finally {
                        _ignoreTextUnitFocus = save;
                    }
                    getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.TEXT.intValue());
                    broadcastToolModeChanged(NtDocument.EditMode.EDITMODE, NtDocument.ToolMode.TEXT);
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

            // The unit that was focused in TEXT is selected inside whatever unit now has focus,
            // normally the root.
            if (unitToSelect != null) {
                NtUnitController focusUnitController = _focusManager.getFocusUnit();
                if (focusUnitController != null) {
                    focusUnitController.selectUnit(unitToSelect);
                }
            }
            // Re-evaluates these buttons; processInhibitCommand blocks them while text is being
            // prepared or in text mode without focus.
            getCommandManager().enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
            getCommandManager().enableCommand(NtCommand.CMD_SHOW_WRIST_GUARD, NtCommandManager.Grayout.AUTO);
        }
    }

    private void broadcastToolModeChanged(NtDocument.EditMode newEditMode, NtDocument.ToolMode newToolMode) {
        // Sends the new edit and tool modes to every descendant controller. Failures are logged
        // and swallowed, so the caller's mode change continues.
        try {
            NtToolModeChangedContext context = new NtToolModeChangedContext(newEditMode, newToolMode);
            broadcastEventToDescendent(context, true);
        } catch (Exception e) {
            CmLog.error(e, "broadcastToolModeChanged");
        }
    }
    private void broadcastSelectChanged(int selectNum) {
        // Sends the new selection kind index to descendants; failures are only logged.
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
        // No-op when the layer is unchanged. A purged page is left alone here, because
        // prepareCurrentPage corrects the layer when the page loads. Shared notes drop the undo
        // history on every switch.
        if( m_targetLayerType != nextLayerType )
        {
            m_targetLayerType = nextLayerType;

            getCommandManager().selectCommand(NtCommand.CMD_CHANGE_LAYER, nextLayerType != TargetLayerType.EDIT );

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
        // Returns early when the value already matches. Otherwise the change is applied on a
        // background thread, so the field can still hold the old value when this returns.
        if (m_isEditLayerEditable == isEditLayerEditable) {
            return;
        }
        CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
            @Override
            public void run() {
                internalSetEditLayerEditable(isEditLayerEditable);
            }
        });
    }
    private void internalSetEditLayerEditable(final boolean isEditLayerEditable)
    {
        // Acts only when the edit layer is targeted in edit mode. Becoming editable focuses the
        // root unit unless the detail window is open. Becoming read-only leaves text tool mode for
        // pen, then either drops focus or, when the detail window is open, closes it.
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
        // Opening the detail window first forces pen mode unless already editing with pen or
        // eraser, then clears focus and pans with one finger. Closing it returns to two-finger
        // panning and refocuses the root unit on the private layer or an editable edit layer.
        if(_isDetailWindowMode == isDetailWindowMode)
            return;
        if(isDetailWindowMode){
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

        _isDetailWindowMode = isDetailWindowMode;
        if (_isDetailWindowMode) {
            // Deselect
            _focusManager.requestSetFocus(null);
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

    /**
     * The list is stored under "chatdata" inside a child model that is also named "chatdata"; the
     * result is null when that child does not exist.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getChatData() {
        IModel map = _model.getPropertyAsModel("chatdata");
        return map == null ? null : map.getPropertyAsList("chatdata");
    }

    public void setChatData(List<Object> value) {
        // Creates the child map model on the first write.
        IModel chatdata = _model.getPropertyAsModel("chatdata");
        if (chatdata == null) {
            chatdata = _model.getModelManager().newModel("map");
            _model.setProperty("chatdata", chatdata);
        }
        chatdata.setProperty("chatdata", value);
    }

    public void setSetTextLocationViewSettings(NtSetTextLocation view) {
        // With the location UI enabled, visible page and jump lists are hidden first. The view is
        // then shown with this controller and its focus manager, and TEXT is selected.
        if (NtSetTextLocation.isEnableSetLocationUI()) {
            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            // A visible list is made invisible before the location view opens, the same way as when
            // entering text mode.
            if (editorViewController.getEditorDelegate().getPageListViewStatus() == View.VISIBLE) {
                editorViewController.getEditorDelegate().setPageListViewStatus(View.INVISIBLE);
            }
            if (editorViewController.getEditorDelegate().getJumpListViewStatus() == View.VISIBLE) {
                editorViewController.getEditorDelegate().setJumpListViewStatus(View.INVISIBLE);
            }
        }
        view.show(this, _focusManager);
        getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.TEXT.intValue());
    }

    void enterTextToolModeWithChangingToolMode(boolean bChangingToolMode, UnTextUnit imputTextUnit, final boolean bShowTextUnitLocationView, final boolean bChangeMzecVisible, PointF inTextPos) {
        // With the location UI enabled, a request to show it and no unit given, the view opens and
        // work continues in its callbacks, which call back in with bShowTextUnitLocationView false
        // so the view is not reopened. Otherwise a text unit is edited at once: the given one, or
        // a new one added to the current root.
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
                    // Creates the unit at the chosen position, keeping the caller's tool-mode and
                    // keyboard choices.
                    enterTextToolModeWithChangingToolMode(refChangeToolMode, null, false, refShowMazec, inTextPos);
                }

                @Override
                public void tappedInTextUnit(NtUnitController hitUnit, NtFocusOption opt) {
                    // Focus first falls back to the root unit. The tool then switches to TEXT, and
                    // the hit unit is focused with the tap option while focus handlers are
                    // suppressed, before editing starts on it.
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

            // Both list views, when visible, are made invisible before text editing starts; a list
            // already hidden is left alone.
            if (editor.getPageListViewStatus() == View.VISIBLE) {
                editor.setPageListViewStatus(View.INVISIBLE);
            }
            if (editor.getJumpListViewStatus() == View.VISIBLE) {
                editor.setJumpListViewStatus(View.INVISIBLE);
            }
            if (bChangingToolMode) {
                changeToolMode(NtDocument.ToolMode.TEXT);
            }
            if (imputTextUnit == null) {
                // The new unit is placed at LEFTTOP, or at inTextPos when given, and is focused
                // but not selected.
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

                    // Suppresses the focus handlers while addUnit runs, so focusing the new unit
                    // does not call back into text-mode entry; the old flag value is restored
                    // afterwards.
                    boolean save = _ignoreTextUnitFocus;
                    try {
                        this._ignoreTextUnitFocus = true;
                        tContainer.addUnit(newTextUnitModel, ctx);
                    } finally {
                        _ignoreTextUnitFocus = save;
                    }
                }

                NtDocument doc = getDocument();
                // Looks up the controller built for the new model. If no root existed, the unit
                // was never added, and the keyboard step below is skipped.
                imputTextUnit = (UnTextUnit) doc.getControllerOf(newTextUnitModel);
            }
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
        // Exactly one selected "$text" unit is focused and edited in place. Otherwise a new unit
        // is made, through the location view when it is enabled.
        NtUnitController tContainer = getCurrentRootUnitController();
        if (tContainer != null) {
            List<NtUnitController> selectedUnits = tContainer.getSelectedUnitControllers();
            if (selectedUnits != null && 1 == selectedUnits.size()) {
                NtUnitController theOnlySelectedUnit = selectedUnits.get(0);
                if ("$text".equals(theOnlySelectedUnit.getModel().getModelType())) {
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
        // Skipped while this class is changing focus itself.
        if (!_ignoreTextUnitFocus) {
            enterTextToolModeWithChangingToolMode(true, newTextUnitForEdit, false, true);
        }
    }

    void leaveTextToolModeWithHidingMazec(UnTextUnit caller, boolean bDeselectUnits, boolean bForceChange, boolean bPenChange, NtDocument.ToolMode nextToolMode ) {
        // The arguments pass on in order as killFocus, changeToolMode, selectUnit and the page
        // tool mode. While the soft input is being hidden, _ignoreMazecClosed makes mazecDidClosed
        // ignore the resulting close, so text mode is not left twice.
        boolean bSave = _ignoreTextUnitFocus;
        try {
            this._ignoreTextUnitFocus = true;
            if( caller != null ) {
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


    /**
     * テキストツールモードを終了し、以前のノートモードに戻す。
     */
    void leaveTextToolMode(boolean killFocus, boolean changeToolMode, boolean selectUnit, NtDocument.ToolMode pageToolMode)
    {
        // Hides the style bar on the UI thread. With killFocus set, it kills the focus of a
        // focused text unit and keeps that unit for reselection unless it was detached. With
        // changeToolMode set and no text preparation, it returns to _preModeOfText, or to SELECT
        // when that is NONE or TEXT. The kept unit is reselected when selectUnit is set, except
        // after a switch to a mode other than pen, select or eraser; e.g. text entered from ERASER
        // returns to ERASER with the old unit selected.
        boolean save = _ignoreTextUnitFocus;
        try{
            _ignoreTextUnitFocus = true;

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
            if (changeToolMode && !_prepareTextMode) {
                NoteMode toMode = NoteMode.SELECT;

                if (NoteMode.NONE != _preModeOfText &&
                    NoteMode.TEXT != _preModeOfText)
                {
                    toMode = _preModeOfText;
                }

                if (toMode == NoteMode.PEN ||
                    toMode == NoteMode.SELECT ||
                    toMode == NoteMode.ERASER)
                {
                    isNoteModeSelect = false;
                }else {

                    isNoteModeSelect = true;
                }

                // Any non-null page tool mode makes sure the root unit holds focus before the mode
                // command runs.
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
        // Ignored while this class changes focus itself. Otherwise text tool mode is left with
        // focus kept and no reselection. The page tool mode passed is SELECT, or PEN or ERASER
        // when the current mode is one of those in the second branch.
        if (_ignoreTextUnitFocus) {
            // 抜ける
        }
        else {
            if (_prepareTextMode || _saveNoteMode != NoteMode.TEXT
                    && (_currentNoteMode != NoteMode.TEXT || _focusManager.getFocusUnit() == null || _focusManager.getFocusUnit() instanceof UnTextUnit))
            {
            	leaveTextToolMode(false, true, false, NtDocument.ToolMode.SELECT);
            }
            else {



                NtDocument.ToolMode pageToolMode = NtDocument.ToolMode.SELECT;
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
        // Acts only in text tool mode with something focused. The tap is hit-tested against the
        // current root, and a "$text" hit is focused with the tap converted into its own
        // coordinates. Returns whether focus moved; on that path the option must carry a tap
        // position.
        boolean changed = false;

        if (getToolMode() == NtDocument.ToolMode.TEXT)
        {
            NtUnitController focusUnit = _focusManager.getFocusUnit();
            if (null != focusUnit) {
                NtUnitController rootUnitController = getCurrentRootUnitController();
                if (null != rootUnitController) {
                    PointF location = option.getTapPos();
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

        // Ignored while leaveTextToolModeWithHidingMazec is hiding the input itself.
        if (!_ignoreMazecClosed) {
          leaveTextToolModeOnMazecClosing();
        }
    }


    public void handleInternalAddPage(CmContext info)
    {
        // Reads the "insPage" Uri, resolves it to an import file and inserts its pages the way a
        // paste does; a missing Uri or file does nothing.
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
        // Builds a text unit from plain text and adds it inside a single edit context, so it
        // undoes as one step. An optional "location" in param positions it. Nothing happens while
        // the current page is purged.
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
                EditContext editContext = document.beginEdit(null);
                rootUnitController.addUnit(textModel, context);
                document.endEdit(editContext);
            }
        }
    }


    public IUnTextSettings getTextUnitSettings()
    {
        // Page-level text settings win. Otherwise the document settings decide between the
        // system-wide text settings and their own.
        IUnTextSettings settings = null;
        NtPageController pageController = getCurrentPage();
        if (pageController.hasTextUnitSettings()) {
            settings = (IUnTextSettings)pageController;
        }else {
            NtDocument commonDocument = getDocument();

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
        // Applies m_targetLayerType to the current page. It is called only for a loaded page,
        // either after an isPurged check or after restoring.
        final NtPageController currentPage = getCurrentPage();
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

        // In edit mode, and outside the detail window, the root unit is focused on an editable
        // layer. Tool, pen and eraser state are then re-broadcast so the newly shown page matches
        // the current settings. The detail window is refreshed, and shared notes are told about
        // the new page and viewing position.
        NtDocument.EditMode emode = getEditMode();
        if (emode == NtDocument.EditMode.EDITMODE) {

            // 詳細画面でない時のみ処理する
            if (!_isDetailWindowMode) {

                NtUnitController rootUnitController = getCurrentRootUnitController();
                if (rootUnitController != null) {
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
        // Applies the same focus rule used when a page is displayed, here after a layer switch.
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

        // Runs after a page's children are restored. _isReady is set in finally, so a failing step
        // does not leave the note marked not ready.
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
        // Stores the link and also pushes it onto the in-memory jump history used by the
        // double-tap fallback.
        setEditValue("jumpBackLink", link);
        setJmpHis(link);
    }

    public void setEditValue(String name, int value)
    {
        // A negative value deletes the key instead; e.g. -1 removes it, so getEditValue returns -1
        // again. A missing status model is only logged.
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
        // A null value deletes the key.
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
        // Returns -1 when the key is absent, and also, with an error logged, when the root or
        // status model is missing.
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
        // These getters return null and log an error when the status model is missing.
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
        // Linear scan over the page controllers; returns the page's own index, or -1 when no page
        // has the ID.
        int ret = -1;

        int count = getNumberOfPages();
        for (int i=0; i<count; i++) {
            NtPageController page = getPage(i);

            if (null != page) {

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

        // IDs in page order. Missing controllers are skipped, so the list can be shorter than the
        // page count.
        int count = getNumberOfPages();

        List<String> ids = new ArrayList<String>(count);
        for (int i=0; i<count; ++i) {
            NtPageController page = getPage(i);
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
        // Clearing runs on the UI thread.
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
        // Brackets the document edit with "pageundo" markers that carry the current page index:
        // u=false here and u=true from endEdit. Info implementing INoNeedCurrentPageUndo
        // suppresses both markers, and INoNeedUpdatePageThumbnailUndo adds t=false so replay skips
        // the thumbnail refresh. The page handlers pass NoteNoNeedUpdatePageThumbnailUndo, which
        // implements INoNeedCurrentPageUndo, so their edits get no markers.
        EditContext edit = ((NtDocument)_document).beginEdit(info);
        if (null == info || !(info instanceof INoNeedCurrentPageUndo)) {

            IModel model = NoteUndoPerformer.makeNewUndoModelForController(this, "pageundo", 1);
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

            if((null == edit.getExtraInfo() || (edit.getExtraInfo() instanceof INoNeedUpdatePageThumbnailUndo == false)) && edit.isSignificantUndoExist()){
                //
                // 有意なundoがある場合は、thumbnailの更新を指定する
                //
                NtPageController page = getCurrentPage();
                page.setNeedsUpdateThumbnail();
            }
        }

        ((NtDocument)_document).endEdit(edit);
    }

    private void performPageUndoOrRedo(boolean isUndo, IModel undoModel)
    {
        // Acts only on closing markers (u=true), for both undo and redo. Outside shared notes it
        // returns to the page the edit happened on, then refreshes that page's thumbnail unless
        // t=false was recorded.
        boolean isUndoRedoActionForUs = undoModel.getPropertyAsBool("u", false);

        if ( (isUndo && isUndoRedoActionForUs) || (!isUndo && isUndoRedoActionForUs) ) {

            if (!isCollabo()) {

                int pageno = undoModel.getPropertyAsInt("p", 0);
                if (pageno != getCurrentPageIndex()) {

                    setCurrentPageIndex(pageno);
                    processAfterCurrentPageChanged(false);
                }
            }

            boolean isNeedUpdateThumbnail = undoModel.getPropertyAsBool("t", true);
            if ( isNeedUpdateThumbnail ) {
                //
                // thumbnail更新を行う
                //
                getCurrentPage().setNeedsUpdateThumbnail();
            }
        }
    }

	@Override
	public boolean performCommand(NtCommand command, CmContext options)
	{
		// Returns true when a handler here owns the command. Unhandled commands go to the
		// recordings controller and then to the current page.
		boolean ret = true;
		switch (command) {
			case CMD_UNDO:
				handleUndo();
				break;
			case CMD_REDO:
				handleRedo();
				break;
			case CMD_PAGE_BACKW:
				handlePageBackward(options);
				break;
			case CMD_PAGE_FORW:
				handlePageForward(options);
				break;
			case CMD_PAGE_JUMP:
				handlePageJump(options);
				break;
			case CMD_JUMP_BACKW:
				handleLinkJumpBackward();
				break;
			case CMD_JUMP_FORW:
				handleLinkJumpForward();
				break;
			case CMD_JUMP_JUMP:
				handleLinkJumpJump(options);
				break;
			case CMD_DELETE_JUMP:
				handleLinkJumpDelete(options);
				break;
			case CMD_MOVE_JUMP:
				handleLinkJumpMove(options);
				break;
			case CMD_JUMP_BACK:
				handleLinkJumpBack(null);
				break;
			case CMD_NEW_PAGE:
				handleNewPage(options);
				break;
			case CMD_PAGE_COPY:
				handleCopyPage(options);
				break;
			case CMD_PAGE_CUT:
				handleCutPage(options);
				break;
			case CMD_PAGE_PASTE:
				handlePastePage(options);
				break;
			case CMD_PAGE_DELETE:
				// Shared notes only ask the others to delete after confirmation; nothing is
				// removed locally here.
				if (isCollabo()) {
					handleDeletePageOnCollabo(options);
					break;
				}
				handleDeletePage(options);
				break;
			case CMD_PAGE_MOVE:
				handleMovePage(options);
				break;
			case CMD_SET_NOTEMODE:
				handleSetNoteMode(options);
				break;
			case CMD_EXIT_JUMP_SETTING_MODE:
				handleExitJumpSettingMode();
				break;
			case CMD_SELECTPEN:
				handleSetPen(options);
				break;
			case CMD_SELECTPEN2:
				handleSetPen2(options);
				break;
			case CMD_SELECTERASER:
				handleSetEraser(options);
				break;
			case CMD_SELECTRUBBERBANDKIND:
				handleSetSelectType(options);
				break;
			case CMD_SHOW_PEN_ATTR:
				handleShowPenAttr(options);
				break;
			case CMD_LASER_POINTER_COLOR_CHANGED:
				handleChangeLaserPointerColor(options);
				break;
			case CMD_SHOW_CONTEXT_MENU:
				// Consumed without any action.
				ret = true;
				break;
			case CMD_CLOSEMENU:
				handleCloseMenu();
				ret = true;
				break;
			case CMD_END_EDIT:
				handleEndEditMode();
				break;
			case CMD_NAV_SELECTTOOL:
				handleSelectTool();
				break;
			case CMD_NAV_PENTOOL:
				handlePenTool(options);
				break;
			case CMD_NAV_ERASERTOOL:
				handleEraserTool(options);
				break;
			case CMD_TEXT_PEN_EDIT:
				handleTextUnitPenEdit();
				break;
			case CMD_TEXT_PENSET:
				handleTextPenSet();
				break;
			case CMD_TEXT_SHOW_HIDE_MAZEC:
				handleTextShowHideMazec();
				break;
			case CMD_SHOW_SEARCH_TEXT_BAR:
				handleShowSearchTextBar(options);
				break;
			case CMD_HIDE_SEARCH_TEXT_BAR:
				handleHideSearchTextBar(options);
				break;
			case CMD_SEARCH_TEXT_NEXT:
				handleSearchTextNext(options);
				break;
			case CMD_SEARCH_TEXT_PREV:
				handleSearchTextPrev(options);
				break;
			case CMD_INTERNAL_ADD_TEXT_UNIT:
				handleInternalAddTextUnit(options);
				break;
			case CMD_INTERNAL_ADD_PAGE:
				handleInternalAddPage(options);
				break;
			default:
				ret = false;
				break;
		}

		// 未処理のコマンドは録音コントローラ、カレントページの順に委譲する。
		if (!ret) {
			ret = _recordingsController.performCommand(command, options);
		}
		if (!ret) {
			NtPageController currentPage = getCurrentPage();
			if (currentPage != null && currentPage.performCommand(command, options)) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled)
	{
		// Both the recordings controller and the current page see every enable change, and either
		// can make the result true.
		boolean ret = false;
		switch (command) {
			case CMD_SHOW_SEARCH_TEXT_BAR:
				if (!enabled) {
					// Hiding the bar touches views, so it runs on the UI thread, and only when the
					// bar is visible.
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							INtEditor editorPage = getEditorDelegate();
							NtSearchTextBar searchTextBar = editorPage.getSearchTextBar();
							// 0: View.VISIBLE
							if (searchTextBar != null && searchTextBar.getVisibility() == View.VISIBLE) {
								handleHideSearchTextBar(new CmContext());
							}
						}
					});
				}
				break;
			case CMD_CHANGE_VIEW_LOCATION:
				// Disabling view location changes turns off both panning and pinching.
				getViewport().setPanEnabled(enabled);
				getViewport().setPinchEnabled(enabled);
				break;
			case CMD_CAN_NOTEMODE_TEXT:
				// Cancels an open text location view when TEXT mode becomes unavailable.
				if (!enabled) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							INtEditor editorPage = getEditorDelegate();
							if (editorPage != null && editorPage.isShowTextUnitLocationView()) {
								editorPage.cancelSetTextUnitLocationView();
							}
						}
					});
				}
				break;
			default:
				break;
		}
		if (!ret && _recordingsController != null) {
			ret = _recordingsController.processEnableCommand(command, enabled);
		}
		NtPageController currentPage = getCurrentPage();
		if (currentPage != null && currentPage.processEnableCommand(command, enabled)) {
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected)
	{
		// Nothing is handled here; the recordings controller and the current page both receive the
		// selection.
		boolean ret = false;
		if (!ret) {
			ret = _recordingsController.processSelectCommand(command, selected);
		}
		NtPageController currentPage = getCurrentPage();
		if (currentPage != null && currentPage.processSelectCommand(command, selected)) {
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command)
	{
		// True inhibits the command. Page backward is blocked on the first page and page forward
		// on the last; e.g. with 3 pages, forward is blocked at index 2. Search is blocked in
		// laser mode.
		boolean ret = false;
		switch (command) {
			case CMD_PAGE_BACKW:
				if (getCurrentPageIndex() <= 0) {
					ret = true;
				}
				break;
			case CMD_PAGE_FORW:
				if (getCurrentPageIndex() >= getNumberOfPages() - 1) {
					ret = true;
				}
				break;
			case CMD_SEARCH_TEXT_NEXT:
			case CMD_SEARCH_TEXT_PREV:
				if (getEditMode() == NtDocument.EditMode.LASERMODE) {
					ret = true;
				}
				break;
			case CMD_DETAIL_WINDOW:
			case CMD_SHOW_WRIST_GUARD:
				// テキスト入力準備中、またはフォーカスのないテキストモード中は抑止する。
				if (!_prepareTextMode && (getEditMode() != NtDocument.EditMode.EDITMODE
						|| _currentNoteMode != NoteMode.TEXT || _focusManager.getFocusUnit() != null)) {
					break;
				}
				return true;
			default:
				break;
		}
		if (!ret && _recordingsController != null) {
			ret = _recordingsController.processInhibitCommand(command);
		}
		if (!ret) {
			NtPageController currentPage = getCurrentPage();
			if (currentPage != null) {
				ret = currentPage.processInhibitCommand(command);
			}
		}
		return ret;
	}

	/* アンドゥを行う。 */
	void handleUndo()
	{
		// Undo runs on a background thread between the listener notifications. The stage disposer
		// is released in finally, and the undo and redo command state is refreshed after that.
		final IModelManager modelManager = getModelManager();
		if (modelManager.canUndo()) {
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					StageQueueingDisposer d = new StageQueueingDisposer(getStage());
					try {
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.willUndoOrRedo(true);
						}
						modelManager.undo();
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.didUndoOrRedo(true);
						}
						NtEditorWindowController.getInstance().refreshDetailWindow();
					} finally {
						d.dispose();
					}
					getDocument().updateUndoRedoCommandState();
				}
			}, null);
		}
	}

	/* リドゥを行う。 */
	void handleRedo()
	{
		// Same sequence as handleUndo, in the redo direction.
		final IModelManager modelManager = getModelManager();
		if (modelManager.canRedo()) {
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					StageQueueingDisposer d = new StageQueueingDisposer(getStage());
					try {
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.willUndoOrRedo(false);
						}
						modelManager.redo();
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.didUndoOrRedo(false);
						}
						NtEditorWindowController.getInstance().refreshDetailWindow();
					} finally {
						d.dispose();
					}
					getDocument().updateUndoRedoCommandState();
				}
			}, null);
		}
	}

	@Override
	public DfPageController.WaType queryWorkareaLayoutOnActivation()
	{
		// Layout requested by a page switch in progress; otherwise UNDEFINED.
		return _requestWaType;
	}

	/**
	 * カレントページインデックスを設定する。
	 * @param pageindex ページインデックス
	 * @param watype ページ活性化時に要求する WA タイプ
	 * @param pagingAction ページングアクション。nullを指定しても良い。
	 * @param completionAction 完了時に実行する追加アクション。キャンセル時は true が渡される。
	 * null を指定しても良い。
	 */
	public void setCurrentPageIndex(final int pageindex,
			DfPageController.WaType watype,
			final ICmEventHandler<Integer> pagingAction,
			final IAction1<Boolean> completionAction)
	{
		//求められたページ番号が有効範囲内にない場合は、エラーを出して何もしない。
		if (0 > pageindex || pageindex >= this.getNumberOfPages()) {
			// Out-of-range indices are rejected and reported to completionAction as cancelled,
			// e.g. index 5 in a 5-page note.
			CmLog.error("CurrentPageIndex set: invalid page number");
			if (null != completionAction) {
				completionAction.perform(true);
			}
			return;
		}

		final CmTaskManager tm = CmTaskManager.getInstance();
		// On a non-background thread the request is dropped, and reported as cancelled, when a
		// RestoringPage task is running and cannot be cancelled.
		if (!tm.isBackgroundThread()) {
			// バックグラウンドスレッドではない場合、"RestoringPage"タスクが
			// キャンセルできない状態であれば抑止する。
			if (!tm.isIdleOrCancellable("RestoringPage")) {
				if (completionAction != null) {
					completionAction.perform(true);
				}
				return;
			}
		}

		// キューに同じ名前のタスクが存在する場合は、キャンセルされる。
		tm.cancelAndRunOnBackground("RestoringPage", new Runnable() {
			@Override
			public void run() {
				// Inside the task, _isReady is false and _requestWaType is set until finally. The
				// base class switches the index, pagingAction sees the new index, and
				// processAfterCurrentPageChanged restores a purged page on a further background
				// task that the next switch can cancel. Exceptions are logged.
				try {
					_isReady = false;
					_requestWaType = watype;
					NtNoteController.super.setCurrentPageIndex(pageindex);

					if(pagingAction != null) {
						pagingAction.invoke(pageindex);
					}
					processAfterCurrentPageChanged(true, completionAction);
				} catch(Throwable thr) {
					CmLog.error(thr, "NtNoteController.setCurrentPageIndex");
				} finally {
					_requestWaType = WaType.UNDEFINED;
					_isReady = true;
				}
			}
		});
	}

	/**
	 * カレントページインデックスを設定する。
	 * @param pageIndex ページインデックス
	 * @param pagingAction ページングアクション
	 */
	public void setCurrentPageIndex(final int pageIndex, ICmEventHandler<Integer> pagingAction)
	{
		setCurrentPageIndex(pageIndex, WaType.UNDEFINED, pagingAction, null);
	}

	/**
	 * カレントページインデックスを設定する。
	 * @param pageIndex ページインデックス
	 */
	@Override
	public void setCurrentPageIndex(int pageIndex)
	{
		// Plain switch with the default layout and no callbacks; it completes asynchronously.
		setCurrentPageIndex(pageIndex, WaType.UNDEFINED, null, null);
	}

	private void processAfterCurrentPageChanged(boolean cancellable)
	{
		processAfterCurrentPageChanged(cancellable, null);
	}
	private void processAfterCurrentPageChanged(boolean cancellable, final IAction1<Boolean> completionAction)
	{
		// A purged page has its children restored on a background task, tagged RestoringPage when
		// cancellable, with autosave suppressed and re-permitted with 2000 afterwards.
		// currentPageRestored runs only if the task was not cancelled, and completionAction gets
		// the cancelled flag. A loaded page is adjusted at once and reported as not cancelled.
		final DfPageController pageController = getCurrentPage();

		if (pageController.isPurged())
		{
			// ページがパージされていれば、子要素を復元する
			final ControllerContext context;
			context = getDocument().createControllerContext(this);
			if (cancellable) {
				context.setCancellable("RestoringPage");
			}

			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					NtDocument doc = getDocument();
					doc.suppressAutoSave();
					try {
						pageController.restoreChildren(context);
						pageController.notifyPageActivated();

						if (!context.isCancelled())
						{
							currentPageRestored();
						}
					} finally {
						doc.permitAutoSave(2000);
					}
					if (null != completionAction) {
						completionAction.perform(context.isCancelled());
					}
				}
			}, context, null);
		}
		else
		{
			adjustFocusUnitOnPageDisplayed();
			if (null != completionAction) {
				completionAction.perform(false);
			}
		}
	}

	/* 前ページへ移動する。 */
	private void handlePageBackward(CmContext context)
	{
		// On the first page the target -1 is rejected by setCurrentPageIndex and only logged. The
		// scroll extra, defaulting to leftTop, is applied through scrollWhenPageChange.
		int pageindex = this.getCurrentPageIndex();
		setCurrentPageIndex(pageindex - 1);

		boolean done = false;
		if (null != context) {
			Object place = context.getExtData("scrollTo");
			if (null != place) {
				scrollWhenPageChange((String)place);
				done = true;
			}
		}

		// デフォルトは、左上原点。
		if (!done) {
			scrollWhenPageChange("leftTop");
		}
	}

	/* 次ページへ移動する。 */
	private void handlePageForward(CmContext context)
	{
		// Mirror of handlePageBackward; on the last page the target index is rejected and logged.
		final int pageindex = this.getCurrentPageIndex();
		setCurrentPageIndex(pageindex + 1);

		boolean done = false;
		if (null != context) {
			Object place = context.getExtData("scrollTo");
			if (null != place) {
				scrollWhenPageChange((String)place);
				done = true;
			}
		}

		// デフォルトは、左上原点。
		if (!done) {
			scrollWhenPageChange("leftTop");
		}
	}

	/**
	 * リンクジャンプの履歴を戻る。
	 */
	private void handleLinkJumpBackward()
	{
		// Delegates to the editor; nothing happens without one.
		final INtEditor editorPage = getEditorDelegate();
		if (editorPage != null)
		{
			editorPage.performLinkJumpBackward();
		}
	}

	/**
	 * リンクジャンプの履歴を進む。
	 */
	private void handleLinkJumpForward()
	{
		final INtEditor editorPage = getEditorDelegate();
		if (editorPage != null)
		{
			editorPage.performLinkJumpForward();
		}
	}

	/**
	 * ページ変更時のスクロール位置を調整する。
	 * @param place "nochange", "left", "top", "right", "bottom", "leftTop"
	 */
	private void scrollWhenPageChange(String place)
	{
		// The visible viewport is converted to page coordinates. An offset changes only when the
		// requested paper edge is out of view, and then the edge is placed 15 units inside the
		// viewport; e.g. for "right" with paper width 1000 and viewport width 400, the x offset
		// becomes 615. "leftTop" adjusts both axes independently. Unknown places are logged and
		// leave the offset as it is.
		if (!"nochange".equals(place)) {
			final NtPageController page = this.getCurrentPage();
			final PointF viewportOffset = page.getViewportOffset();
			final Viewport viewport = this.getViewport();
			RectF visible = new RectF(0, 0, viewport.getWidth(), viewport.getHeight());

			visible = viewport.viewportToStage(visible);
			final Stage stage = viewport.getStage();
			visible = stage.stageToSprite(visible);

			if ("left".equals(place)) {
				if (visible.left > 0 || visible.right < 0) {
					viewportOffset.x = -15.f;
				}
			} else if ("top".equals(place)) {
				if (visible.top > 0 || visible.bottom < 0) {
					viewportOffset.y = -15.f;
				}
			} else if ("right".equals(place)) {
				final float paperRight = page.getPaperWidth();
				if (visible.right < paperRight || visible.left > paperRight) {
					viewportOffset.x = paperRight - page.getViewportWidth() + 15.f;
				}
			} else if ("bottom".equals(place)) {
				final float paperBottom = page.getPaperHeight();
				if (visible.bottom < paperBottom || visible.top > paperBottom) {
					viewportOffset.y = paperBottom - page.getViewportHeight() + 15.f;
				}
			} else if ("leftTop".equals(place)) {
				if (visible.left > 0 || visible.right < 0) {
					viewportOffset.x = -15.f;
				}
				if (visible.top > 0 || visible.bottom < 0) {
					viewportOffset.y = -15.f;
				}
			} else {
				CmLog.warn("unknown place specified : %s", place);
				return;
			}
			page.setViewportOffset(viewportOffset, false);
		}
	}

	// context:pageIndex / rect / zoom / offset (ExtData)[option]
	private void handlePageJump(final CmContext context)
	{
		// Invalid indices skip the whole jump. After a page switch request, "cancel" is set only
		// if the completion has already run by the time the call returns, as on the rejected
		// paths; otherwise the view is positioned straight away.
		int pageIndex = context.getExtData("pageIndex", -1);
		if (pageIndex >= 0 && pageIndex < this.getNumberOfPages()) {
			// changing index.
			if (this.getCurrentPageIndex() != pageIndex)
			{
				setCurrentPageIndex(pageIndex, WaType.UNDEFINED, null, new IAction1<Boolean>()
				{
					@Override
					public void perform(Boolean arg)
					{
						if (arg)
						{
							context.setExtData("cancel", true);
						}
					}
				});
				if (context.getExtData("cancel") != null)
				{
					return;
				}
			}
			NtPageController page = getCurrentPage();
			boolean done = false;

			// rect
			Object value = context.getExtData("rect");
			// A rect fits the page to it and overrides zoom and offset, which can combine with
			// each other; with none of them the view goes to leftTop.
			if (value != null) {
				page.fitToRect((RectF)value);
				done = true;
			} else {
				// zoom
				value = context.getExtData("zoom");
				if (value != null) {
					page.setZoom(CmUtils.toFloat(value), true);
					done = true;
				}

				// offset
				value = context.getExtData("offset");
				if (value != null) {
					page.setViewportOffset((PointF)value, false);
					done = true;
				}
			} // else

			if  (!done) {
				scrollWhenPageChange("leftTop");
			}
		}
	}

	/**
     * 詳細ウィンドウを閉じ、ペンモードにする
     */
    public void closeDetailWindowAndEnsurePenMode()
	{
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null)
		{
			window.closeDetailWindowAndEnsurePenMode();
		}
	}


	/** 新しいページを追加する。
	 * @param context 			追加パラメータ。
	 */
	private void handleNewPage(CmContext context)
	{
		// 詳細パレットを閉じる。
		closeDetailWindowAndEnsurePenMode();

		// Creates a page from the template of the given page (the current one by default) and
		// inserts it right after that page; e.g. page 2 gives a new page 3. The detail window is
		// closed and pen mode ensured first. Without a scrollTo extra the view goes to leftTop.
		int pageIndex = -1;
		String place = null;
		if (null != context) {
			pageIndex = context.getExtData("page", -1);
			place = context.getExtData("scrollTo", null);
		}

	  	if (pageIndex < 0) {
	  		pageIndex = this.getCurrentPageIndex();
	  	}

		final DfPageController pageController = getPage(pageIndex);
		if(null == pageController)
		{
			CmLog.error("NtNoteController::handleNewPge invalid page index.");
		}
		else
		{
			final IModel pageModel = NtDocumentTemplate.newPageFromModel(getModelManager(), pageController.getModel());
			List<IModel> models = new ArrayList<IModel>();
			models.add(pageModel);

			addPagesCore(models, pageIndex, place);
			if(null == place)
			{
				scrollWhenPageChange("leftTop");
			}
		}
	}

	/** ペーストを行う。
	 * @param context
	 */
	private void handlePastePage(CmContext context)
	{
		// 詳細パレットを閉じる。
		closeDetailWindowAndEnsurePenMode();

		// ペーストボードから読み込み
		File srcFile = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 1);

		// Without clipboard data nothing is pasted.
		if(null != srcFile)
		{
			insertPagesCore(srcFile, context);
		}
	}

	/**　ノート内へのページ（群）の挿入を行う。
	 * @param srcFile
	 * @param context
	 */
	private void insertPagesCore(File srcFile, CmContext context)
	{
		// ファイルからモデルを作成
		List<IModel> models = null;

		try
		{
			// The pre-check throws for roots that are not "pbpage" or not version 1; any failure
			// is logged and nothing is inserted. Pages go after the "pageIndex" extra, or after
			// the current page when it is absent.
			models = NtPasteDataUtil.importModelsFromFile(srcFile,
																						getDocument(),
																						new NtPasteDataUtil.IPreChecker()
																						{
																							@Override
																							public void preCheck(final IModel inRootModel)
																							{
																								if (!inRootModel.getModelType().equals("pbpage"))
																								{
																									throw new CmException("AP0013", "unsupported data in handlePastePage");
																								}
																								else if (1 != inRootModel.getVersion())
																								{
																									throw new CmException("AP0014", "unsupported versionin handlePastePage");
																								}
																							}
																						});
		}
		catch(Exception e)
		{
			CmLog.error(e, "failed to retrieve page data in pasteboard.");
			return;
		}

		if (null != models)
		{
			int pageIndex = -1;
			if (null != context) {
				pageIndex = context.getExtData("pageIndex", -1);
			}

		  	if (pageIndex < 0) {
			   pageIndex = this.getCurrentPageIndex();
			}

			addPagesCore(models, pageIndex, null);
		}
	}

  /** カレントページのサムネイル更新を不要とする編集の目印 */
  private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {
  }

  public void addPagesCore(final List<IModel> inPages, final int inIndex, final String inScrollWhen) {
    // Runs on a background thread. Pages go right after inIndex in order; e.g. inIndex 2 with
    // three pages fills 3, 4 and 5, and page 5 becomes current. Local notes record an add-pages
    // undo inside one edit with thumbnails suppressed; shared notes skip undo and only flag
    // saving. Directable notes send the new pages with the ID of the page at inIndex as the
    // insertion point. List label updates are paused throughout and refreshed in finally.
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        boolean writable = !isCollabo();
        EditContext edit = null;

        if (writable)
          edit = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo()); // サムネイルアップデート抑制

        // Snapshots the page ID order before any insertion, so received directions can be merged
        // against it.
        readyCanonicalPageList();
        IModel undo = null;

        if (writable) {
          undo = NoteUndoPerformer.makeNewUndoModelForController(NtNoteController.this,
              "addpagesundo", 1);
          undo.setProperty("a", inPages);
          undo.setProperty("i", inIndex);
          // The stored previous current page accounts for the insertion. With current page 1 and
          // two pages added after page 0, it becomes 3, because the old page 1 has moved there;
          // when inIndex is at or past the current page, it stays as it is.
          int cpix = getCurrentPageIndex();
          if (inIndex < cpix)
            cpix += inPages.size();
          undo.setProperty("p", cpix);
        }

        int i = inIndex;
        INtEditor editor = getEditorDelegate();
        editor.setStopUpdateListLabel(true);

        try {
          for (IModel m : inPages) {
            insertPageAt(++i, m);
            NtPageController pc = CmUtils.as(_document.getControllerOf(m),
                NtPageController.class);
            if (pc != null) {
              // 追加したページのサムネイルを更新する
              pc.updateThumbnail(false);
            }
          }
          // 共有ノートでは追加したページを他の参加者に送る (挿入位置は直前のページID)
          if (isDirectable()) {
            NtInsertPagesDirectionData directionData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
            directionData.insertPageModels(inPages, getPage(inIndex).getPageId());
            sendInsertPagesDirection(directionData);
          }
          if (writable)
            edit.addUndo(undo, true);
          setCurrentPageIndex(i);
          if (inScrollWhen != null)
            scrollWhenPageChange(inScrollWhen);
        } finally {
          if (writable)
            endEdit(edit);
          else
            ((NtDocument) _document).setSaveOnEnd(true);
          editor.setStopUpdateListLabel(false);
          editor.updatePageLabel();
        }

        processAfterCurrentPageChanged(true);
      }
    });
  }

  public void addPageWithDoc(final String inDocID, final String inDriveID) {
    // Re-runs itself on a background thread when needed. A null drive ID opens a local document;
    // otherwise the drive's document manager fetches the contents and opens it, and the editor is
    // read from the holder right after the request returns. After an optional password check the
    // pages are pasted after the current page, and the document is closed with Discard in finally.
    CmTaskManager tm = CmTaskManager.getInstance();

    if (!tm.isBackgroundThread()) {
      tm.runOnBackground(new Runnable() {
        @Override
        public void run() {
          addPageWithDoc(inDocID, inDriveID);
        }
      });
    } else {
      SdDriveDocumentManager ddmgr = (inDriveID == null || inDriveID.isEmpty()) ? null :
        SdDriveManager.getInstance().getDocumentManagerByDriveId(inDriveID);
      DmDocumentManager dmgr = DmDocumentManager.getInstance();
      IDmDocumentEditor doc = null;

      if (inDriveID == null) {
        // ローカルファイル
        doc = dmgr.quickViewDocument(inDocID);
      } else {
        // ドライブ上のファイル
        final Mutable<IDmDocumentEditor> editor = new Mutable<IDmDocumentEditor>(null);
        final SdDriveDocumentManager manager = ddmgr;

        ddmgr.getDocumentContents(inDocID, new SdRequestCanceller(), new SdSuccessBlock() {
          @SuppressWarnings("unchecked")
          @Override
          public Void call() throws Exception {
            manager.quickViewDocument(inDocID, new SdSuccessBlock() {
              @Override
              public Void call() throws Exception {
                Map<String, Object> retval = this.getArgument();
                editor.setValue((IDmDocumentEditor) retval.get("editor"));
                return null;
              }
            }, null);
            return null;
          }
        }, new SdFailureBlock() {
          @Override
          public Void call() throws Exception {
            final SdError error = this.getArgument();
            // 未ログインエラーの場合は、ログイン処理後に復帰
            if (error.getErrCode() == SdErrCode.NotLoginError) {
              tryUserLogin(new Runnable() {
                @Override
                public void run() {
                  CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                      addPageWithDoc(inDocID, inDriveID);
                      return null;
                    }
                  });
                }
              });
            } else if (error.getErrCode() != SdErrCode.RequestCancelError){
              CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                  Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                  if (act != null) {
                    CabinetUtils.sdErrorAnalize(act, error);
                  }
                  return null;
                }
              });
            }
            return null;
          }
        });
        doc = editor.getValue();
      }
      if (doc != null) {
        int targetIndex = getCurrentPageIndex();
        try {
          // Password-protected documents need the password dialog to succeed. On failure the
          // method returns, and finally still closes the document.
          String password = doc.getModelManager().getRootModel().getPropertyAsString("password");
          if (password != null) {
            PBE pbe = UiPasswordDialog.checkPassword(password);
            if (pbe == null) {
              return;
            }
          }
          pastePageFromModelManager(doc.getModelManager(), targetIndex, false);
        } catch (Throwable t) {
          CmLog.error(t, "NtNoteController.addPageWithDoc");
        } finally {
          if (inDriveID == null) {
            // ローカルファイル
            dmgr.closeDocument(doc, DmDocumentManagerCloseMode.Discard);
          } else {
            // ドライブ上のファイル
            ddmgr.closeDocument(doc, DmDocumentManagerCloseMode.Discard, null, null);
          }
        }
      }
    }
  }

  protected void tryUserLogin(final Runnable callback) throws Exception {
    // Calls back only when the user info refresh returns error code 0; with no current activity
    // nothing happens.
    Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
    if (act != null) {
      CabinetUserManager userMgr = new CabinetUserManager();
      userMgr.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
        @Override
        public void callBack(CsResponseBaseAbstract _response) {
          CsResponseBaseAbstract response = _response;
          if (response != null && response.errorCode == 0) {
            callback.run();
          }
        }
      }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, act);
    }
  }

  private void pastePageFromModelManager(final IModelManager inDocModelManager,
      final int inTargetIndex, final boolean inShowWaitScreenImmediately) {
    // Runs on a background thread. The source is first checked and, if needed, converted for
    // compatibility; a failure shows an unsupported-version dialog and stops. The root's children
    // are then exported to a temporary file as "pbpage", imported back for this note's document,
    // and added after inTargetIndex. The temporary file is deleted in finally.
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        if (inShowWaitScreenImmediately) {
        }

        File cacheDir = null;
        try {
          ModelCompatibility compatibility = NtFactoryMaps.createModelCompatibility();
          ModelTraverser     traverser     = NtFactoryMaps.createModelCompatibilityTraverser();

          ModelCompatibilityResultWrapper checkCompatibilityResult = compatibility.checkCompatibility(inDocModelManager, traverser);
          if ( checkCompatibilityResult.result == ModelCompatibility.Result.NeedConvert ) {
            // convert version
            ModelCompatibilityResultWrapper convertResult = compatibility.convert(inDocModelManager, traverser);
            if ( convertResult.result != ModelCompatibility.Result.Compatible ) {
              throw new CmException("AP0074", "converting version was failed.");
            }
          } else if ( checkCompatibilityResult.result == ModelCompatibility.Result.CantRead ) {
            // cant read
            throw new CmException("AP0075", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD." );
          }
        } catch (Exception e) {
          CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
              CmUtils.confirmDialog(R.string.Msg_PastePageFromDoc_FailedToLoadDocument_UnsupportedVersion,
                  R.string.MsgTitle_ImportToCurrentNote_Failed, null);
            }
          });

          return;
        }
        try {
          List<IModel> models = new ArrayList<IModel>();
          IModel note = inDocModelManager.getRootModel();
          for (IModel m = note.getFirstChild(); m != null; m = m.getNextSibling()) {
            models.add(m);
          }

          cacheDir = NtPasteDataUtil.exportModelsAsFile(models, getDocument(), new NtPasteDataUtil.IRootModelCreator() {
            @Override
            public IModel create(IModelManager inModelManager) {
              IModel rm = inModelManager.newModel("pbpage");
              rm.setProperty("!version", 1);
              return rm;
            }
          });
          List<IModel> pages;
          try {
            pages = NtPasteDataUtil.importModelsFromFile(cacheDir, getDocument(), new NtPasteDataUtil.IPreChecker() {
              @Override
              public void preCheck(IModel inRootModel) {
              }
            });
          } catch (Exception e1) {
            CmLog.error(e1, "failed to retrieve page data in pasteboard.");
            return;
          }
          addPagesCore(pages, inTargetIndex, null);
        } finally {
          CmUtils.deleteDirOrFile(cacheDir);
        }
      }
    });
  }

  void performAddPagesUndoOrRedo(boolean inIsUndo, IModel inUndoModel) {
    // Undo removes the pages that follow insertIndex; e.g. i=2 with two pages removes indices 3
    // and 4. Page IDs are collected first for the remove direction, and listeners are told before
    // removal. Redo inserts the pages again after insertIndex and makes the last one current.
    int prevPageIndex = inUndoModel.getPropertyAsInt("p", 0);
    int insertIndex = inUndoModel.getPropertyAsInt("i", prevPageIndex);
    List<?> pages = inUndoModel.getPropertyAsList("a");
    int currentPageIndex = getCurrentPageIndex();

    boolean needNotifyPageChanged = false;

    readyCanonicalPageList();

    if (inIsUndo) {
      List<String> removePageIDs = null;

      if (isDirectable()) {
        removePageIDs = new ArrayList<String>(pages.size());

        // ページ ID を収集
        for (Object o : pages) {
          IModel pageModel = CmUtils.as(o, IModel.class);
          NtPageController pc = CmUtils.as(getControllerOf(pageModel),
              NtPageController.class);
          if (pc != null)
            removePageIDs.add(pc.getPageId());
        }
      }

      for (Object o : pages) {
        IModel pageModel = (IModel) o;
        NtPageController pc = (NtPageController) getControllerOf(pageModel);
        if (pc != null) {
          CtObjectListener listener = pc.getObjectListener();
          if (listener != null)
            listener.notifyObjectRemoving(pc);
        }
      }
      // "p" was stored already adjusted for the insertion, so it still names the page that was
      // current before the pages were added.
      if (currentPageIndex != prevPageIndex) {
        // カレントページを削除する前に、まずカレントページを変えておく
        super.setCurrentPageIndex(prevPageIndex);
        needNotifyPageChanged = true;
      }

      int count = pages.size();
      List<Integer> pageIndices = new ArrayList<Integer>(count);

      for (int i = 0; i < count; i++) {
        int index = (insertIndex + 1) + i;
        pageIndices.add(index);
      }

      removePages(pageIndices);

      // ページ削除後に削除指示を送る
      if (isDirectable()) {
        NtRemovePagesDirectionData ndd =
          NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
        ndd.setRemovePageIDs(removePageIDs);
        sendRemovePagesDirection(ndd);
      }
    } else {
      int i = insertIndex;

      for (Object o : pages) {
        IModel pageModel = (IModel) o;
        insertPageAt(++i, pageModel);
      }
      // 最終のカレントページを変えておく
      super.setCurrentPageIndex(i);
      needNotifyPageChanged = true;
    }

    // カレントページが変更された場合、各種追加処理を行う
    if (needNotifyPageChanged) {
      processAfterCurrentPageChanged(true);
    }
  }

  private void handleCopyPage(CmContext inOption) {
    // A null option copies only the current page, and an option without a "pages" list copies
    // nothing. Indices are sorted on the background thread before export.
    final List<Integer> pageIndices;
    if (inOption != null) {
      pageIndices = (List<Integer>) inOption.getExtData("pages", null);
    } else {
      pageIndices = new ArrayList<Integer>();
      pageIndices.add(getCurrentPageIndex());
    }
    if (pageIndices == null || pageIndices.size() == 0) {
      return;
    }
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        if (pageIndices.size() > 1) {
          Collections.sort(pageIndices);
        }
        copyPagesCore(pageIndices);
      }
    });
  }

  private void handleCutPage(CmContext inOption) {
    // Cutting is disabled for shared notes.
    if (!isCollabo()) {
      handleCutOrDeletePage(inOption, true);
    }
  }

  private void handleDeletePage(CmContext inOption) {
    handleCutOrDeletePage(inOption, false);
  }

  void handleDeletePageOnCollabo(CmContext inOption) {
    // Shared notes only send a remove direction after the user confirms, in a modal dialog shown
    // from a background thread.
    if (isCollabo()) {
      final List<Integer> pageIndices = (List<Integer>) inOption.getExtData("pages", null);

      if (pageIndices == null || pageIndices.size() == 0) {
        return;
      }
      CmTaskManager.getInstance().runOnBackground(new Runnable() {
        @Override
        public void run() {
          Collections.sort(pageIndices);
          ArrayList<String> removePageIDs = new ArrayList<String>(pageIndices.size());
          for (int pIndex : pageIndices) {
            NtPageController pc = getPage(pIndex);
            removePageIDs.add(pc.getPageId());
          }
          // ダイアログがでる
          if (confirmBeforeDeletePage(R.string.Title_DeletePage)) {
            if (isDirectable()) {
              NtRemovePagesDirectionData ndd =
                NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
              ndd.setRemovePageIDs(removePageIDs);
              sendRemovePagesDirection(ndd);
            }
          }
        }
      });
    }
  }

  private boolean confirmBeforeDeletePage(int titleid) {
    // Any dialog failure counts as No.
    boolean result = false;
    try {
      result = CmUtils.modalYesNoDialog(R.string.Msg_ConfirmDeletePageInShareNote, titleid);
    } catch (Exception e) {
      CmLog.error(e);
    }
    return result;
  }

  private void handleCutOrDeletePage(CmContext inOption, final boolean inCopies) {
    // Refuses when the note has one page or fewer, or when no indices are given. Indices are
    // sorted, cut copies them to the clipboard first, and page change handling runs only when the
    // current page model differs afterwards.
    if (inOption == null || getNumberOfPages() <= 1) {
      return;
    }
    final List<Integer> pageIndices = (List<Integer>) inOption.getExtData("pages", null);
    if (pageIndices == null || pageIndices.size() == 0) {
      return;
    }
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        Collections.sort(pageIndices);
        IModel prevPageModel = getCurrentPage().getModel();
        if (inCopies) {
          copyPagesCore(pageIndices);
        }
        removePagesCore(pageIndices);
        IModel currentPageModel = getCurrentPage().getModel();
        boolean needNotify = !prevPageModel.equalsToModel(currentPageModel);

        if (needNotify) {
          processAfterCurrentPageChanged(true);
        }
      }
    });
  }

  private void copyPagesCore(List<Integer> inPageIndexList) {
    // The current page's thumbnail is refreshed before its model is exported, when it is among the
    // pages copied. Models go into a "pbpage" version 1 file, and the clipboard is updated only
    // when the export succeeded.
    DfPageController currentPage = getCurrentPage();
    List<IModel> pages = new ArrayList<IModel>(inPageIndexList.size());
    for (int idx : inPageIndexList) {
      NtPageController page = getPage(idx);
      if (page == currentPage) {
        ((NtPageController) currentPage).updateThumbnail(false);
      }
      pages.add(getPage(idx).getModel());
    }

    File f = NtPasteDataUtil.exportModelsAsFile(pages, NtNoteController.this.getDocument(), new NtPasteDataUtil.IRootModelCreator() {
      @Override
      public IModel create(IModelManager inModelManager) {
        IModel rm = inModelManager.newModel("pbpage");
        rm.setVersion(1);
        return rm;
      }
    });
    if (f == null) {
      CmLog.error("copyPageCore: exportModels returns null.");
    } else {
      NtNoteDataProvider.putClipboard(CmUtils.getApplicationContext(), 1);
    }
  }
	
	/**
	 * Removes the pages at the specified indices.
	 * @param pageIndices Integer list of pageIndices to remove.
	 */
	private void removePagesCore(List<Integer> pageIndices) {
		// Shared notes clear undo and skip recording. Other notes record, in one edit, the removed
		// models, their sorted indices and the current page before and after removal. Listeners
		// hear about each page before removal, the page IDs are sent to others afterwards, and
		// finally either endEdit or setSaveOnEnd runs.
		EditContext editContext = null;
		boolean isUndoable;
		if (!isCollabo()) {
			isUndoable = true;
		} else {
			isUndoable = false;
		}
		if (!isUndoable) {
			// undoを持つのを中止する
			// そのためのひとつの手段として clearUndo() を使っている
			getDocument().clearUndo();
		}
		if (isUndoable) {
			editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
		}
		try {
			readyCanonicalPageList();
			ArrayList<String> removePageIDs = null;
			if (isDirectable()) {
				removePageIDs = new ArrayList<String>(pageIndices.size());
			}
			List<IModel> pageModels = new ArrayList<IModel>(pageIndices.size());
			for (int index : pageIndices) {
				NtPageController pageController = getPage(index);
				pageModels.add(pageController.getModel());
				if (removePageIDs != null) {
					removePageIDs.add(pageController.getPageId());
				}
			}
			
			/*
			 * removePages 前にリスナ通知
			 */
			for (int index : pageIndices) {
				NtPageController pageController = getPage(index);
				if (pageController != null) {
					CtObjectListener objectListener = pageController.getObjectListener();
					if (objectListener != null) {
						objectListener.notifyObjectRemoving(pageController);
					}	
				}
			}
			
			IModel undoModel = null;
			if (isUndoable) {
				undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "removepagesundo", 1);
				undoModel.setProperty("r",pageModels);
				undoModel.setProperty("i",pageIndices);
				undoModel.setProperty("p",getCurrentPage().getModel());
			}
			
			removePages(pageIndices);
			
			if (isUndoable) {
				undoModel.setProperty("n",getCurrentPage().getModel());
				editContext.addUndo(undoModel, true);
			}
	
			// notify NSControl
			if (isDirectable()) {
				NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
				directionData.setRemovePageIDs(removePageIDs);
				sendRemovePagesDirection(directionData);
			}
		} finally {
			if (editContext != null) {
				endEdit(editContext);	
			} else {
				((NtDocument) _document).setSaveOnEnd(true);
			}
		}
	}

	void performRemovePagesUndoOrRedo(boolean isUndo, IModel model) {
		// Undo re-inserts the models at their stored ascending indices, which are final positions:
		// removing [1,3] from A..E left A,C,E, and inserting B at 1 and then D at 3 restores A..E.
		// For others, consecutive indices are grouped with the preceding page's ID as the
		// insertion point, here B after A and D after C. Redo notifies listeners, moves the
		// current page to "n" first, then removes.
		boolean pageChanged = false;
		IModel currentPageModel = getCurrentPage().getModel();
		readyCanonicalPageList();
		// add pages undo/redo
		if (isUndo) {
			// 変更したための準備
			NtInsertPagesDirectionData directionData = null;
			List<IModel> consecutivePageModels = null;
			String consecutivePageInsertionPoint = null; // 差分の先頭の挿入場所ID
			boolean isDirectable = isDirectable();
			if (isDirectable) {
				directionData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
				consecutivePageModels = new ArrayList<IModel>();
			}
			// 変更する
			List<Integer> pageIndices = model.getPropertyAsList("i");
			List<IModel> pageModels = model.getPropertyAsList("r");
			int lastAddedPageIndex = -1;
			for (int ix = 0; ix < pageIndices.size(); ix++) {
				int pageIndex = pageIndices.get(ix);
				IModel pageModel = pageModels.get(ix);
				// A gap in the indices ends the current run. Index 0 continues the initial run,
				// whose insertion point is null.
				insertPageAt(pageIndex, pageModel);
				
				// notify NSControl
				if (isDirectable()) {
					// 差分収集
					if (pageIndex != lastAddedPageIndex + 1) {
						// 差分が切れたので送る
						if (isDirectable && consecutivePageModels.size() > 0) {
							directionData.insertPageModels(consecutivePageModels, consecutivePageInsertionPoint);
							consecutivePageModels.clear();
						}
						consecutivePageInsertionPoint = getPage(pageIndex - 1).getPageId();
					}
					// 差分
					if (isDirectable) {
						consecutivePageModels.add(pageModel);
					}
				}
				lastAddedPageIndex = pageIndex;
			}		
			// 溜まっているものがあれば送る
			if (isDirectable && consecutivePageModels.size() > 0) {
				directionData.insertPageModels(consecutivePageModels, consecutivePageInsertionPoint);
				consecutivePageModels.clear();
			}
			if (isDirectable) {
				sendInsertPagesDirection(directionData);
			}
			IModel prevPageModel = model.getPropertyAsModel("p");
			if (!currentPageModel.equalsToModel(prevPageModel)) {
				int pageIndex = getPageIndex((DfPageController) getControllerOf(prevPageModel));
				setCurrentPageIndex(pageIndex);
				pageChanged = true;
			}
		}
		// remove pages undo/redo
		else {
			List<Integer> pageIndices = model.getPropertyAsList("i");
			
			ArrayList<String> removePageIDs = null;
			if (isDirectable()) {
				// 差分の添付用
				removePageIDs = new ArrayList<String>(pageIndices.size());
				for (int pageIndex : pageIndices) {
					NtPageController pageController = getPage(pageIndex);
					if (pageController != null) {
						removePageIDs.add(pageController.getPageId());
					}
				}
			}
			
			// 実行
			
			/*
			 * removePages 前にリスナ通知
			 */
			for (int index : pageIndices) {
				NtPageController pageController = getPage(index);
				if (pageController != null) {
					CtObjectListener objectListener = pageController.getObjectListener();
					if (objectListener != null) {
						objectListener.notifyObjectRemoving(pageController);
					}	
				}
			}
			
			IModel nextPageModel = model.getPropertyAsModel("n");
			if (!currentPageModel.equalsToModel(nextPageModel)) {
				int pageIndex = getPageIndex((DfPageController) getControllerOf(nextPageModel));
				setCurrentPageIndex(pageIndex);
				pageChanged = true;
			}
			removePages(pageIndices);

			// notify NSControl
			if (isDirectable()) {
				// 差分の送信
				NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
				directionData.setRemovePageIDs(removePageIDs);
				sendRemovePagesDirection(directionData);
			}
		}
		// update the current page by Undo/Redo.
		if (pageChanged) {
			processAfterCurrentPageChanged(true);
		}
	}

	private void handleMovePage(CmContext context) {
		// Moving forward bumps toPageIndex by one before movePage; e.g. a move from 1 to 3 calls
		// movePage(1, 4). The undo stores the moved page's new index and the new index of the page
		// that followed it, or the page count when it was last. Others get the ID of the page
		// before the target, or null at the front.
		int fromPageIndex = (Integer)context.getExtData("fromPageIndex");
		int toPageIndex = (Integer)context.getExtData("toPageIndex");
		if (toPageIndex != fromPageIndex) {
			if(fromPageIndex < toPageIndex) { toPageIndex ++; }
			if (toPageIndex < 0 || fromPageIndex < 0) return;
			
			EditContext editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
			try {
				DfPageController fromPage = getPage(fromPageIndex);
				DfPageController fromNextPage = getPage(fromPageIndex + 1);

				readyCanonicalPageList();
				NtMovePagesDirectionData directionData = null;
				if (isDirectable()) {
					directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
					final String toPageID;
					if (toPageIndex > 0) {
						toPageID = getPage(toPageIndex - 1).getPageId();
					} else {
						toPageID = null;
					}
					directionData.movePage(((NtPageController) fromPage).getPageId(), toPageID);
				}
				movePage(fromPageIndex, toPageIndex);

				int movedPageIndex = fromPage.getPageIndex();
				int i = (fromNextPage != null)?fromNextPage.getPageIndex():getNumberOfPages();
				IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "movepageundo", 1);
				undoModel.setProperty("f", movedPageIndex);
				undoModel.setProperty("t", i);
				editContext.addUndo(undoModel, true);

				if (directionData != null) {
					sendMovePagesDirection(directionData);
				}
			} finally {
				endEdit(editContext);
			}
		}
	}
	
	private void performMovePageUndoOrRedo(boolean isUndo, IModel model) {
		// Replays a move and rewrites f and t from the result, so each replay records the move
		// that reverses it.
		int fromPageIndex = model.getPropertyAsInt("f", -1);
		int toPageIndex = model.getPropertyAsInt("t", -1);
		
		DfPageController fromPage = getPage(fromPageIndex);
		DfPageController fromNextPage = getPage(fromPageIndex + 1);

		readyCanonicalPageList();
		NtMovePagesDirectionData directionData = null;
		if (isDirectable()) {
			directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
			final String toPageID;
			if (toPageIndex > 0) {
				toPageID = getPage(toPageIndex - 1).getPageId();
			} else {
				toPageID = null;
			}
			directionData.movePage(((NtPageController) fromPage).getPageId(), toPageID);
		}
		movePage(fromPageIndex, toPageIndex);
		
		int movedPageIndex = fromPage.getPageIndex();
		int i = (fromNextPage != null)?fromNextPage.getPageIndex():getNumberOfPages();
		model.setProperty("f", movedPageIndex);
		model.setProperty("t", i);

		if (directionData != null) {
			sendMovePagesDirection(directionData);
		}
	}

	public void changeToViewMode() {
		// Routes through handleSetNoteMode on the UI thread, so the usual mode checks apply.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				CmContext context = new CmContext();
				context.setExtData("index", NoteMode.VIEW);
				handleSetNoteMode(context);
			}
		});
	}
	
	/*
	 * ジャンプ位置設定モードを終了し、直前のノートモードへ戻す
	 */
	void handleExitJumpSettingMode() {
		// Falls back to VIEW when the mode before jump setting was jump setting itself.
		NoteMode mode = _saveNoteMode;
		if (mode == NoteMode.JUMP_SETTING) {
			mode = NoteMode.VIEW;
		}
		CmContext context = new CmContext();
		context.setExtData("index", mode);
		handleSetNoteMode(context);
	}
	
	private void handleSetNoteMode(CmContext context) {
		if (whileNoteModeChang) {return;} // モード変更中の再入を防ぐ
		
		// Nothing changes when the target mode's CAN command is disabled. Otherwise the old mode
		// is saved, and any jump setting or laser state from it is torn down. The target is then
		// routed: tool modes go through changeToolModeInConsiderationOfTextMode, VIEW, LIVE and
		// JUMP_SETTING through view mode, and LASER through laser mode, leaving text mode first
		// when needed.
		boolean chg = false;
		NtDocument.EditMode editMode = getEditMode();
		NoteMode noteMode = (NoteMode)context.getExtData("index");
		if ( (noteMode != NoteMode.VIEW || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_VIEW)) &&
			 (noteMode != NoteMode.LASER || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER))  &&
			 (noteMode != NoteMode.PEN || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_PEN))  &&
			 (noteMode != NoteMode.ERASER || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_ERASER)) &&
			 (noteMode != NoteMode.SELECT || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_SELECT)) &&
			 (noteMode != NoteMode.TEXT || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT)) ) {
			if (_currentNoteMode != noteMode) {
				chg = true;
			}
			whileNoteModeChang = true;
			
			_saveNoteMode = _currentNoteMode;
			_currentNoteMode = noteMode;
			if (_saveNoteMode == NoteMode.JUMP_SETTING) {
				if (_rubberBand != null) {
					_rubberBand.end();	
				}

				if (CmUtils.isTabletSize()) {
					if (NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable", false)){
						NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
						editorViewController.hover_show();
					}
				}
				updateCommandStateForJumpSettingMode();
			}
			
			if (_saveNoteMode == NoteMode.LASER) {
				_laserLayer.disable();	
			}
			
			NtDocument.ToolMode toolMode = NtDocument.ToolMode.NONE;
			
			switch (noteMode) {
			case PEN:
				toolMode = NtDocument.ToolMode.PEN;
				break ;
			case ERASER:
				toolMode = NtDocument.ToolMode.ERASER;
				break ;
			case SELECT:
				toolMode = NtDocument.ToolMode.SELECT;
				break ;
			case TEXT:
				toolMode = NtDocument.ToolMode.TEXT;
				break ;
			default:
				break ;
			}
			
			switch (noteMode) {
			case PEN:
			case ERASER:
			case SELECT:
			case TEXT:
				changeToolModeInConsiderationOfTextMode(toolMode);
				break ;

			case VIEW:
			case LIVE:
			case JUMP_SETTING:
				if(getToolMode() == NtDocument.ToolMode.TEXT) {
					leaveTextToolModeOnTransitingToViewMode();					
				}
				// View mode is re-entered when not already in it, or when the note mode changed,
				// e.g. from VIEW to JUMP_SETTING, which both use VIEWMODE.
				if (editMode != NtDocument.EditMode.VIEWMODE || chg) {
					changeToViewMode(false);	
				}
				if (noteMode == NoteMode.JUMP_SETTING) {
					jumpSettingModeStart();	
				}
				break ;
			case LASER:
				if(getToolMode() == NtDocument.ToolMode.TEXT) {
					leaveTextToolModeOnTransitingToViewMode();					
				}
				changeToLaserMode(false);	
				break ;
			default:
				break ;
			};
			
			// Cleared only at the end of the accepted path; the rejected path never set it.
			whileNoteModeChang = false;
		}
	}

	/*
	 * ジャンプ位置設定モードの開始
	 */
	void jumpSettingModeStart() {
		// Hides the hover selector on tablets, creates the rubber band on first use, and starts it
		// with the mode that jump setting was entered from.
		updateCommandStateForJumpSettingMode();
		if (CmUtils.isTabletSize()) {
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			editorViewController.hover_hide();
		}
		if (_rubberBand == null) {
			_rubberBand = new NtJumpLocationSettingSupport(this);
		}
		getViewport().setNumberOfTouchesPanGesture(2);
		_rubberBand.begin(_saveNoteMode);
	}
	
	/*
	 * ジャンプ位置の状態中に許可するメニューのコントロール
	 */
	void updateCommandStateForJumpSettingMode() {
		// Enables only the commands allowed during jump setting; a no-op without a command
		// manager.
		NtCommandManager commandManager = getCommandManager();
		if (commandManager != null) {
			commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
			commandManager.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
			commandManager.enableCommand(NtCommand.CMD_MEMORY_LOCATION, NtCommandManager.Grayout.AUTO);
		}
	}
	
	/*
	 * 圏登録ダイアログの延期処理
	 */
	public void resumeJumpSettingMode() {
		// Forwards to the rubber band once jump setting has created it.
		if (_rubberBand != null) {
			_rubberBand.contextShowDelay();
		}
	}
	
	void handleSetPen(CmContext context) {
		// Choosing the pen that is already current opens its attribute dialog; any other index
		// becomes current and is broadcast.
		NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		int index = (Integer)context.getExtData("index");
		if (index == settings.getCurrentIndex()) {
			handleSetPen2(context);
		} else {
			settings.setCurrentIndex(index);
			broadcastPenChangedWithIndex(index);
			
			getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);	
		}
	}

	void handleSetPen2(CmContext context) {
		// Always ends by showing the attribute dialog for the index.
		NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		int index = (Integer)context.getExtData("index");
		if (index != settings.getCurrentIndex()) {
			settings.setCurrentIndex(index);
			broadcastPenChangedWithIndex(index);
			
			getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);	
		}
		showPenAttr(index, false);
	}

	void handleChangeLaserPointerColor(CmContext context) {
		getCommandManager().selectCommand(NtCommand.CMD_LASER_POINTER_COLOR_CHANGED, 0);
	}
	
	void handleShowPenAttr(CmContext context) {
		// Both "index" and "fromMazec" must be present, since missing values fail when unboxed.
		int index = (Integer)context.getExtData("index");
		boolean fromMazec = (Boolean)context.getExtData("fromMazec");
		showPenAttr(index, fromMazec);
	}
	
	void showPenAttr(final int index, final boolean fromMazec) {
		
		/*
		 * ペン設定ダイアログを開く
		 * ターゲットはActivity
		 */
		final FragmentManager manager = 
				UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
		// Opens at most one pen dialog: an existing fragment tagged "PenSettings" blocks another.
		// The chosen style is applied only when the dialog closes as done.
		if (manager == null) {
			return;
		}
		
		/*
		 * 上記Activityでのダイアログの既存確認
		 */
		if(manager.findFragmentByTag("PenSettings") != null) {
			return;
		}
			
		/*
		 * パラメタの設定
		 */
		final NtPenSettings settings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		final NtPenStyle style = settings.getPenAt(index);
		final Bundle args = new Bundle();
		
		final PenSettings2 dlg = new PenSettings2(style);
		dlg.setArguments(args);
		
		dlg.setOnClosedListener(new UiDialog.OnClosedListener(){

			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if (done) {
					changePenSettings(dlg.getPenStyle(),index);
				}
			}
		});
		
		/*
		 * ダイアログを出す
		 */
		dlg.show(manager, "PenSettings");
		
	}
	
	public void changePenSettings(NtPenStyle style) {
		// In TEXT tool mode the target is the tab saved under "MazecPenPaletteCurrentTab".
		// Otherwise, or when that is unset, -1 selects the current pen.
		int targetPenSettingsIndex = -1;
		if (this.getToolMode() == NtDocument.ToolMode.TEXT) {
			// TEXTモード中はmazecのペンパレットで選択中のタブを対象にする
			targetPenSettingsIndex = NtUserDefaults.getInstance().getIntValue("MazecPenPaletteCurrentTab", targetPenSettingsIndex);
		}
		this.changePenSettings(style, targetPenSettingsIndex);
	}
		
	public void changePenSettings(final NtPenStyle style, int index) {
		// A negative index means the current pen. The pen is updated, broadcast to the page,
		// selected as updated, and its info sent to mazec.
		final NtPenSettings settingsDone = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		if (index < 0) {
			// 対象未指定時は現在選択中のペンを対象にする
			index = settingsDone.getCurrentIndex();
		}
		settingsDone.updatePen(style, index);
		// 現在ページへ通知
		broadcastPenChangedWithIndex(index);
			
		getCommandManager().selectCommand(NtCommand.CMD_PEN_UPDATE, index);
		// Penの設定をMazecへ通知
		MazecAction.sendPenInfo(this.getViewport());
	}
	
	void broadcastPenChangedWithIndex(int index) {
		// Only the current page's descendants hear about the change.
		getCurrentPage().broadcastEventToDescendent(
				new NtToolChangedContext(NtToolChangedContext.Kind.PenIndex, index), true);
	}
	
	void handleSetEraser(CmContext context) {
		// Stores the eraser index, then broadcasts and selects it.
		NtEraserSettings settings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
		int index = (Integer)context.getExtData("index");
		settings.setCurrentIndex(index);
		broadcastEraserChangedWithIndex(index);
		
		getCommandManager().selectCommand(NtCommand.CMD_SELECTERASER, index);
	}
	
	void handleSetSelectType(CmContext context) {
		// The rubber band kind is persisted in user defaults before it is broadcast.
		int index = (Integer)context.getExtData("index");
		NtUserDefaults.getInstance().setValue("RubberBandKindIndex", index);
		broadcastSelectChanged(index);
		
		getCommandManager().selectCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, index);
	}
	
	void broadcastEraserChangedWithIndex(int index) {
		getCurrentPage().broadcastEventToDescendent(
				new NtToolChangedContext(NtToolChangedContext.Kind.EraserIndex, index), true);
	}

	/**
	 * Used as beginEdit info by applyFormTemplate. Markers are still written, with t=false, so
	 * undo returns to the page without a thumbnail refresh.
	 */
	private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo {}
	
	void handleTextShowHideMazec() {		
		// Toggles the keyboard only for a focused text unit in TEXT tool mode.
		if (this.getToolMode() == NtDocument.ToolMode.TEXT) {
			if (this.getFocusUnit() instanceof UnTextUnit) {
				UnTextUnit textUnit = (UnTextUnit) this.getFocusUnit();
				if (textUnit != null) {
					NtEditorWindowController.getInstance().toggleSoftInput(textUnit.getViewForSoftInput());
				}
			}
		}
	}
	
	void handleShowSearchTextBar(CmContext ev) {
		INtEditor editor = this.getEditorDelegate();
		if (editor != null) {
			editor.updateSearchTextBarPosition();
			editor.getSearchTextBar().show();
		}
	}
	
	void handleHideSearchTextBar(CmContext ev) {
		// In view mode, a search-word change event also goes to the page's descendants.
		INtEditor editor = this.getEditorDelegate();
		if (editor != null) {
			editor.getSearchTextBar().hide();
		}
		
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			this.getCurrentPage().broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
		}
	}
	
	void handleSearchTextNext(CmContext ev) {
		this.handleSearchTextNext(ev, true);
	}
	
	void handleSearchTextNext(CmContext ev, boolean showNotFoundMessage) {
		// The keyword and ignoreCase extras are required. In view mode the search starts after the
		// last child when results exist, or else at the first text model after the page. In edit
		// mode it starts at the focused text unit's search start or at the next text model. Each
		// model is searched forward until the walk returns to the start model; when the start was
		// mid-document, the start model is searched once more from its beginning.
		String keyword = (String)ev.getExtData("searchWord");
		boolean compareNoCase = (Boolean)ev.getExtData("ignoreCase");
		
		TextModel startModel = null;
		TextPosition startPos = null;
		
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			// ビューモード
			if (SearchWordUtil.hasSearchResultInChildModels(this.getCurrentPage().getModel())) {
				startModel = SearchWordUtil.getNextTextModel(SearchWordUtil.getLastChildModel(this.getCurrentPage().getModel()));
			} else {
				startModel = SearchWordUtil.getNextTextModel(this.getCurrentPage().getModel());
			}
			if (startModel != null) {
				startPos = startModel.beginningOfDocument();
			}
		} else {
			// 編集モード			
			if (this.getFocusUnit() instanceof UnTextUnit) {
				// フォーカス中の文字オブジェクトから検索
				startModel = (TextModel)this.getFocusUnit().getModel();
				startPos = SearchWordUtil.getSearchStartPos(startModel, true);
			} else {
				// フォーカスが他のオブジェクトにある場合
				startModel = SearchWordUtil.getNextTextModel(this.getCurrentPage().getModel());
				if (startModel != null) {
					startPos = startModel.beginningOfDocument();
				}
			}
		}
		if (startModel != null) {
			TextModel model = startModel;
			TextPosition pos = startPos;
			TextRange result = null;
			//検索オプション取得
			SearchWordUtil.CompareOptionType compareOption= SearchWordUtil.CompareOptionType.None;
			if (compareNoCase) {compareOption = SearchWordUtil.CompareOptionType.NoCase;}
			
			// Stops after one full cycle: loopCount rises when the walk comes back to startModel.
			int loopCount = 0;
			do {
				result = SearchWordUtil.searchForward(model.getStringWsArrayObject(), keyword, pos, compareOption);
				if (result != null) {
					// 見つかった場合カレントページを設定
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				} else {				
					model = SearchWordUtil.getNextTextModel(model);
					pos = model.beginningOfDocument();	
				}
				if (model.equalsToModel(startModel)) loopCount++;		
			} while (loopCount < 1);		
			
			// Covers the part of the start model before startPos that the first pass skipped.
			if (startPos.compareTo(startModel.beginningOfDocument()) != 0) {
				// examine it once again to avoid missing searchStr;
				result = SearchWordUtil.searchForward(startModel.getStringWsArrayObject(), keyword, startModel.beginningOfDocument(), compareOption);
				if (result != null) {
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				}
			}
			
			// 検索モード終了
			SearchWordUtil.processAfterSearchText(null, showNotFoundMessage);
		} else {
			SearchWordUtil.processAfterSearchText(null, true);
		}
	}
		
	void handleSearchTextPrev(CmContext ev) {
		// Backward counterpart of handleSearchTextNext, starting from document ends; a miss always
		// shows the not-found message.
		String keyword = (String)ev.getExtData("searchWord");
		boolean compareNoCase = (Boolean)ev.getExtData("ignoreCase");
		
		TextModel startModel = null;
		TextPosition startPos = null;
		
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			// ビューモード
			if (SearchWordUtil.hasSearchResultInChildModels(this.getCurrentPage().getModel())) {
				startModel = SearchWordUtil.getPrevTextModel(this.getCurrentPage().getModel());
			} else {
				startModel = SearchWordUtil.getPrevTextModel(SearchWordUtil.getLastChildModel(this.getCurrentPage().getModel()));
			}
			if (startModel != null) {
				startPos = startModel.endOfDocument();
			}
		} else {
			// 編集モード			
			if (this.getFocusUnit() instanceof UnTextUnit) {
				// フォーカス中の文字オブジェクトから検索
				startModel = (TextModel)this.getFocusUnit().getModel();
				startPos = SearchWordUtil.getSearchStartPos(startModel, false);
			} else {
				// フォーカスが他のオブジェクトにある場合
				startModel = SearchWordUtil.getPrevTextModel(this.getCurrentPage().getModel());
				if (startModel != null) {
					startPos = startModel.endOfDocument();
				}				
			}
		}
		if (startModel != null) {
			TextModel model = startModel;
			TextPosition pos = startPos;
			TextRange result = null;
			//検索オプション
			SearchWordUtil.CompareOptionType compareOption = SearchWordUtil.CompareOptionType.None;
			if (compareNoCase) {compareOption = SearchWordUtil.CompareOptionType.NoCase;}
			
			int loopCount = 0;
			do {
				result = SearchWordUtil.searchBackward(model.getStringWsArrayObject(), keyword, pos, compareOption);
				if (result != null) {
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				} else {				
					model = SearchWordUtil.getPrevTextModel(model);
					pos = model.endOfDocument();	
				}
				if (model.equalsToModel(startModel)) loopCount++;		
			} while (loopCount < 1);		
			
			// Covers the part of the start model after startPos that the first pass skipped.
			if (startPos.compareTo(startModel.endOfDocument()) != 0) {
				// examine it once again to avoid missing searchStr;
				result = SearchWordUtil.searchBackward(startModel.getStringWsArrayObject(), keyword, startModel.endOfDocument(), compareOption);
				if (result != null) {
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				}
			}
			// 検索モード終了
			SearchWordUtil.processAfterSearchText(null, true);
		} else {
			// 検索モード終了
			SearchWordUtil.processAfterSearchText(null, true);
		}
	}
		
	
	/**
	 * 帳票テンプレートをこのノートに適用する
	 * @param importModelManager
	 * @param changeType
	 * @return 常に true
	 */
	public boolean applyFormTemplate(IModelManager importModelManager, LibrarySheetViewDialog.SheetChangeType changeType) {
		// Only adding a page to a shared note runs without undo. Per-page template results go into
		// a map keyed by page index string and stored as "pd". AddPage inserts after the current
		// page; AddCover inserts at 0, marks the front cover and records the old and new flags.
		// Added pages use the add-pages keys a, i and p; e.g. current page 2 with AddPage gives
		// page 3, i=2 and p=2, and AddCover gives page 0, i=-1 and p=3.
		IModel pageModel = null;
		
		boolean isUndoable = true;
		if (changeType == LibrarySheetViewDialog.SheetChangeType.AddPage) {
			if (this.isCollabo()) {
				isUndoable = false;
			}
		}

		EditContext editContext = null;
		if (isUndoable) {
			editContext = this.beginEdit(
					new NoNeedCurrentPageUndo());				
		}
		try {
			Map<String, Object> undoPages = new HashMap<String, Object>(1);
			IModel undoModel = null;
			if (isUndoable) {
				undoModel = NtNoteController.NoteUndoPerformer.makeNewUndoModelForController(this, "applytemplateundo");
				undoModel.setVersion(1);
			}
			
			IModel formModel = importModelManager.getRootModel();
			IModel formPageModel = formModel.getFirstChild();

			switch (changeType) {
				case CurrentPage:
					this.applyFormTemplateFrom(formPageModel, this.getCurrentPageIndex(), editContext, undoPages);
					break;
				case CurrentPageAndAfter:
				{
					int numPages = this.getNumberOfPages();
					int from = this.getCurrentPageIndex();
					for (int i = from ; i < numPages ; i ++) {
						this.applyFormTemplateFrom(formPageModel, i, editContext, undoPages);
					}
					break;
				}
				case AllPages:
				{
					int numPages = this.getNumberOfPages();
					for (int i = 0; i < numPages; i++) {
						this.applyFormTemplateFrom(formPageModel, i, editContext, undoPages);
					}
					break;
				}
				case AddPage:
				case AddCover:
				{
					this.readyCanonicalPageList();
					int oldPageIndex = this.getCurrentPageIndex();
					int addPageIndex = oldPageIndex + 1;
					if (changeType == LibrarySheetViewDialog.SheetChangeType.AddCover) {
						addPageIndex = 0;
						// The old current page moves down by one because the cover goes in front
						// of it.
						oldPageIndex++;
						NtDocument doc = NtEditorWindowController.getInstance().getDocument();
						ISettings settings = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
						if (settings != null && settings instanceof NtDocumentSettings)
						{
							NtDocumentSettings nds = (NtDocumentSettings)settings;
							undoModel.setProperty("ofc", nds.hasFrontCover());
							nds.setFrontCover(true);
							undoModel.setProperty("nfc", true);
						}
					}
					pageModel = NtDocumentTemplate.newPage(this.getModelManager());
					this.insertPageAt(addPageIndex, pageModel);
					this.applyFormTemplateFrom(formPageModel, addPageIndex, editContext, undoPages);
					this.setCurrentPageIndex(addPageIndex);
					this.scrollWhenPageChange("leftTop");

					List<IModel> models = new ArrayList<IModel>();
					models.add(pageModel);

					if (isUndoable) {
						undoModel.setProperty("a", models);	
						undoModel.setProperty("i", addPageIndex - 1);
						undoModel.setProperty("p", oldPageIndex);
					}
					break;
				}
				case ChangeCover:
				{
					this.applyFormTemplateFrom(formPageModel, 0, editContext, undoPages);
					break;
				}
				default:
					break;
			}
			
			if (isUndoable) {
				undoModel.setProperty("pd", undoPages);
				editContext.addUndo(undoModel, true);				
			}
		} finally {
			if (isUndoable) {
				this.endEdit(editContext);
			} else {
				// 編集コンテキストがないため保存フラグを直接立てる
				NtDocument document = (NtDocument)_document;
				document.setSaveOnEnd(true);
			}			
		}
		
		return true;
	}
	private void applyFormTemplateFrom(IModel formModel, int dstPageIndex, EditContext editContext, Map<String, Object> undoDic) {
		// Each page writes its template undo data into a fresh "pu" model, filed under its index.
		IModel pageModel = this.getModelManager().newModel("pu");
		NtPageController dstPage = (NtPageController)this.getChild(dstPageIndex);
		dstPage.applyFormTemplateFrom(formModel, editContext, pageModel);
		undoDic.put(Integer.toString(dstPageIndex), pageModel);
	}
	public void performApplyTemplateUndoOrRedo(boolean isUndo, IModel model) {
		
		// Order matters here. The cover flag is restored first. On redo the added pages are
		// re-inserted before templates are reapplied to indices that include them; on undo
		// templates are reverted before the added pages are removed.
		if ((model.hasProperty("ofc") && isUndo) ||
			(model.hasProperty("nfc") && !isUndo))
		{
			boolean isFrontCover = model.getPropertyAsBool(isUndo ? "ofc" : "nfc", false);
			NtDocument doc = NtEditorWindowController.getInstance().getDocument();
			ISettings settings = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
			if (settings != null && settings instanceof NtDocumentSettings)
			{
				NtDocumentSettings nds = (NtDocumentSettings)settings;
				nds.setFrontCover(isFrontCover);	
			}
		}
		
		List<Object> appendPageList =  model.getPropertyAsList("a");
		if (appendPageList != null && !isUndo)
		{
			this.performAddPagesUndoOrRedo(isUndo, model);
		}

		Map<String, Object> undoDic = model.getPropertyAsDictionary("pd");
		if (undoDic != null)
		{
			for (Map.Entry<String, Object> e : undoDic.entrySet()) {
				IModel pageModel = (IModel) e.getValue();
				int pageIndex = Integer.parseInt(e.getKey());
				NtPageController tgtPage = this.getPage(pageIndex);
				tgtPage.performPageApplyTemplateUndoOrRedo(isUndo, pageModel);
			}
		}

		if (appendPageList != null && isUndo)
		{
			this.performAddPagesUndoOrRedo(isUndo, model);
		}
	}


	//------------------------------------------------------------------
	// カレントページ・ページ数の表記
	//------------------------------------------------------------------
	/**
	 * UI 向けカレントページ取得
	 */
	public int getCurrentPageIndexForUI() {
		// Without a front cover the displayed count starts at 1; with one, the cover is shown as
		// 0. E.g. index 0 shows as 1 without a cover, and index 1 shows as 1 with one.
		int currentPageForUI = this.getCurrentPageIndex(); 

		NtDocument document = this.getDocument();
		
		ISettings settings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
		if (settings != null && settings instanceof NtDocumentSettings)
		{
			NtDocumentSettings nds = (NtDocumentSettings)settings;
			if (!nds.hasFrontCover())
			{
				currentPageForUI++;
			}
		}
		return currentPageForUI;
	}

	/**
	 * UI 向けページ数
	 * @return 表紙を除いたページ数
	 */
	public int getNumberOfPagesForUI() {
		// A front cover is not counted; e.g. 5 pages with a cover show as 4.
		int numberOfPagesForUI = this.getNumberOfPages();
		
		NtDocument document = this.getDocument();

		ISettings settings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
		if (settings != null && settings instanceof NtDocumentSettings)
		{
			NtDocumentSettings nds = (NtDocumentSettings)settings;
			if (nds.hasFrontCover())
			{
				numberOfPagesForUI--;	
			}
		}

		return numberOfPagesForUI;
	}

	@Override
	public void onViewportScrollStart(CmContext ev) {
		// Start events reach this class's listeners before the base class handles them; end,
		// changed and size events reach them afterwards.
		this.onViewportScrollStartEventListener.fire(ev);

		super.onViewportScrollStart(ev);
	}
				
	private void onViewportScrollChanging() {

		this.onViewportScrollChangingEventListener.fire(null);
	}

	@Override
	public void onViewportScrollEnd(CmContext ev) {

		super.onViewportScrollEnd(ev);

		this.onViewportScrollEndEventListener.fire(ev);
	}
	
	@Override
	public void onViewportScrollChanged(CmContext ev) {
		super.onViewportScrollChanged(ev);
		
		this.onViewportScrollChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportZoomStart(CmContext ev) {
		this.onViewportZoomStartEventListener.fire(ev);

		super.onViewportZoomStart(ev);
	}
	
	public void onViewportZoomChanging() {
		
		this.onViewportZoomChangingEventListener.fire(null);
	}
		
	@Override
	public void onViewportZoomEnd(CmContext ev) {

		super.onViewportZoomEnd(ev);

		this.onViewportZoomEndEventListener.fire(ev);
	}

	@Override
	public void onViewportZoomChanged(CmContext ev) {

		super.onViewportZoomChanged(ev);

		this.onViewportZoomChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportSizeChanged(CmContext ev) {
		super.onViewportSizeChanged(ev);
		
		this.onViewportSizeChangedEventListener.fire(ev);
	}
	
	@Override
	public void onOrientationChange(CmContext ev) {
		super.onOrientationChange(ev);
		
		this.onOrientationChangeEventListener.fire(ev);
	}
	
	@Override
	public void paperSizeChanged(DfPageController pc) {
		super.paperSizeChanged(pc);
		
		this.onPaperSizeChangedEventListener.fire(pc);
	}
	
	@Override
	public void workareaChanged(DfPageController pc) {
		super.workareaChanged(pc);
		
		this.onWorkareaChangedEventListener.fire(pc);
	}

	public boolean canGoBackPage() {
		return (this.getCurrentPageIndex() > 0);
	}
	
	public boolean canGoForwardPage() {
		return (this.getCurrentPageIndex() + 1 < this.getNumberOfPages());
	}

	@Override
	public void bindToWindow () {
		super.bindToWindow();		
	}

	//------------------------------------------------------------------
	// 制御系イベント処理群
	//------------------------------------------------------------------
	private void handlePageChanging(CmContext ev) {
		if (_focusManager.getFocusUnit() != null) {
			_focusManager.requestSetFocus(null, null);
		}
	}

	private void handlePageChanged(CmContext ev) {
		// reset focus controller
		_focusManager.changeFocus(this);
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			_focusManager.setFocusToRootUnit();
		}
		
		// broadcast current status
		this.broadcastToolModeChanged(this.getEditMode(), this.getToolMode());	
	}

	private void handleChangePagecount(CmContext ev) {
		_focusManager.changeFocus(this);
	}
	
	private void handleEndEditMode() {
		// Kills focus unless the root unit already has it.
		if (!_focusManager.isFocusUnitRoot()) {
			_focusManager.requestKillFocus();
		}
	}

	private void _changeUnitbarAndToolMode(NtDocument.ToolMode toolMode, CmContext options) {}

	private void handleSelectTool() {
		// Ends unit editing via CMD_END_EDIT unless select is already the tool.
		if (this.getToolMode() != NtDocument.ToolMode.SELECT) {
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.SELECT, null);
	}

	private void handlePenEraserTool() {
		// ビューモード、またはペン・消しゴム以外のツールならペンに切り替える
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE
				|| (this.getToolMode() != NtDocument.ToolMode.PEN && this.getToolMode() != NtDocument.ToolMode.ERASER)) {
			this.handlePenTool(null);
		}
	}

	private void chgPenToolIfViewmode() {
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			this.handlePenTool(null);
		}
	}

	private void handlePenTool(CmContext options) {
		if (this.getToolMode() != NtDocument.ToolMode.PEN) {
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.PEN, options);
	}

	private void handleEraserTool(CmContext options) {
		if (this.getToolMode() != NtDocument.ToolMode.ERASER) {
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.ERASER, options);
	}

	private void _selectToolModeCommand(NtDocument.ToolMode toolMode) {
		NtCommandManager commandManager = this.getCommandManager();
		// Exactly one nav button is selected for select, pen or eraser, and none for any other
		// tool mode.
		commandManager.selectCommand(NtCommand.CMD_NAV_SELECTTOOL, toolMode == NtDocument.ToolMode.SELECT);
		commandManager.selectCommand(NtCommand.CMD_NAV_PENTOOL, toolMode == NtDocument.ToolMode.PEN);
		commandManager.selectCommand(NtCommand.CMD_NAV_ERASERTOOL, toolMode == NtDocument.ToolMode.ERASER);
	}

	private void setNumberOfTouchesPanGesture(int n) {
		// Logs an error when the root unit holds focus, but applies the count anyway.
		if (_focusManager.isFocusUnitRoot()) {
			CmLog.error("setNumberOfTouchesPanGesture called when rootUnit has been focused");
		}
		this.getViewport().setNumberOfTouchesPanGesture(n);
	}

	private void handleCloseMenu() {}

	private void handleTextUnitPenEdit() {}

	private void handleTextPenSet() {}

	public void setSaveOnEnd() {
		NtDocument.setSaveOnEnd(this.getModelManager(), true);
	}

    /**
     * viewMode...，タップした場所にあるリンクを開く
     */
    void onViewModeTap(PointF vpPt) {
        // Acts only in view mode. The tap is converted from viewport to stage, sprite and
        // root-local coordinates. A link hit opens its URL in an ACTION_VIEW activity and stops
        // there; otherwise a tagged object, or failing that a taggable unit under the tap, plays
        // its voice tags.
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
        // The pending text preparation is consumed by every tap. In edit-mode TEXT with nothing
        // focused, the tap creates or focuses a text unit, unless preparation was pending.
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
        // Hides visible page and jump lists first. A tap on an existing text unit focuses it at
        // the tap, on the UI thread, and shows the keyboard and style bar. Otherwise a new unit is
        // added at the tap with the focus handlers suppressed.
        NtUnitController rootUnitCtlr = getCurrentRootUnitController();
        if (rootUnitCtlr != null) {
            final INtEditor editor = getEditorDelegate();

            // TextModeの場合にPageListViewを閉じる
            if (editor.getPageListViewStatus() == View.VISIBLE) {
                editor.setPageListViewStatus(View.INVISIBLE);
            }
            if (editor.getJumpListViewStatus() == View.VISIBLE) {
                editor.setJumpListViewStatus(View.INVISIBLE);
            }

            assert("$draw".equals(rootUnitCtlr.getModel().getModelType()));

            // UnTextUnitがあるかないか探す
            Stage stage = getStage();
            Viewport vp = getViewport();
            PointF stPt       = vp.viewportToStage(vpPt);
            PointF spritePt   = stage.stageToSprite(stPt);
            PointF localPt    = rootUnitCtlr.getBaseSprite().globalToLocal(spritePt);

            NtUnitController hitUnit = rootUnitCtlr.unitHitTest(localPt);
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
                        // changeToolMode(TEXT) records the current mode, already TEXT here, as
                        // _preModeOfText. The earlier value is therefore saved and put back,
                        // keeping the mode that text was entered from.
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
        // Text-select mode only lowers the pan gesture to one finger; endTextSelectMode restores
        // two.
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
        // Reports completion or cancellation, with the dialog tag, as a long toast.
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
        // aspect picks the thumbnail width: 60 for 1, 45 for 3, 80 otherwise. scale divides that
        // by the rect width; e.g. width 400 with aspect 1 gives 0.15. The stored zoom is viewport
        // width over rect width. The location is inserted at index when that falls inside the
        // list; otherwise it is appended.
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
            bitmap.recycle();
        }

        // Add or Insert LinkJump to LinkJumpManager
        if( index < _linkJumpManager.getLinks().size() )	_linkJumpManager.insertBackLink(loc, index);
        else											_linkJumpManager.addLink(loc);

        return loc;
    }

    public Blob makeThumbnail(String pageId, float x, float y, float w, float h, float scale)
    {
        // Null for an unknown page ID or a failed snapshot; the bitmap is recycled once it has
        // been copied into the blob.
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
        // The thumbnail covers a square the size of the viewport's shorter side from the current
        // offset, scaled to 120 units; e.g. an 800 by 600 viewport gives scale 0.2. The link is
        // inserted at "insertIndex" (default 0), or appended when that is past the end, and is
        // returned in "insertedLinkJumpObj".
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
        if( insertIndex < _linkJumpManager.getLinks().size() )
            _linkJumpManager.insertBackLink((NtJumpLocation) loc, insertIndex);
        else
            _linkJumpManager.addLink((NtJumpLocation) loc);

        options.setExtData("insertedLinkJumpObj", loc);
    }

    // ---------------------------------------------------------------------------
    // Deletes link jumps
    // ---------------------------------------------------------------------------
    void handleLinkJumpDelete(CmContext options)
    {
        // Removes the links listed under "linkjumps".
        List<Integer> links = options.getExtData("linkjumps", null);
        _linkJumpManager.removeLinks(links);
    }

    // ---------------------------------------------------------------------------
    // Moves link jump
    // ---------------------------------------------------------------------------
    void handleLinkJumpMove(CmContext options)
    {
        // Despite the key names, both extras hold NtJumpLocation objects, which are passed to
        // moveTo as to and then from.
        NtJumpLocation from = options.getExtData("fromLinkJumpIndex", null);
        NtJumpLocation to 	= options.getExtData("toLinkJumpIndex",	  null);
        _linkJumpManager.moveTo(to, from);
    }

    // ---------------------------------------------------------------------------
    // Performs linkJump
    // ---------------------------------------------------------------------------
    void handleLinkJumpJump(CmContext options)
    {
        // Link jumps reuse the page jump extras.
        handlePageJump(options);
    }

    // ---------------------------------------------------------------------------
    //  Performs linkJump back
    // ---------------------------------------------------------------------------
    void handleLinkJumpBack(CmContext options)
    {
        // Jumps to the stored back link when it parses.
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

        // Only a modified list is written. The "linkjumps" model is created when missing, filled
        // and kept in _tempLinkJumpsModel, and the modified flag is cleared.
        if(_linkJumpManager.isModified()) {
            _tempLinkJumpsModel = getModel().getPropertyAsModel("linkjumps");
            if( _tempLinkJumpsModel == null ) {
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
            // Purges the written model once it has been persisted.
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
        // Depth-first search in child order. The first matching unit wins, and a matching child's
        // own descendants are not searched.
        List<DfController> children = controller.getChildren();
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
        // Narrowing cast of the child at index.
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

        // A different page is jumped to with the rect, and the recordings controller is told about
        // the page change; an unknown ID returns false. On the same page the view only fits the
        // rect.
        if( !this.getCurrentPage().getPageId().equals(pageId))
        {
            int pageIndex = pageIndexFromPageId(pageId);
            if( -1 == pageIndex ) {
                return false;
            }

            CmContext options = new CmContext();
            options.setExtData("pageIndex", pageIndex);
            options.setExtData("rect", pageRect);
            performCommand(NtCommand.CMD_PAGE_JUMP, options);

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
        // Snapshots page IDs in order, only for directable notes and only when no list exists. An
        // existing list survives until reflectCanonicalPageList fully applies it.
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
        // Walks the canonical list and the actual pages in step. A mismatched ID found elsewhere
        // is moved into place, while an unknown ID is skipped without advancing the page index.
        // Leftovers on either side leave the list stored for a later pass. E.g. canonical A,B,C
        // over pages B,A,C moves A from 1 to 0 and then matches. Returns whether any page moved.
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
            for (index = 0; index < countV && indexV < countM; ++index, ++indexV) {
                String pageIdV = (String) list.get(index);
                String pageIdM = getPage(indexV).getPageId();
                if (pageIdV.equals(pageIdM) == false) {
                    int toIndexV = pageIndexFromPageId(pageIdV);
                    if (-1 == toIndexV) {
                        completelyReflected = false;
                        --indexV;
                        continue;
                    }
                    movePage(toIndexV, indexV);
                    result = true;
                }
            }

            if (index < countV) {
                completelyReflected = false;
                for (; index < countV; ++index) {
                    String pageIdV = (String) list.get(index);
                    CmLog.debug("reflectCanonicalPageList skipped %s [B]", pageIdV);
                }
            }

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

            if (completelyReflected) {
                _model.deleteProperty("canonicalPageList");
            }
        }
        return result;
    }

    List<Object> getMutableCanonicalPageList() {
        // Returns a copy of the stored list, so edits do not touch the model until they are
        // written back.
        List<Object> list = _model.getPropertyAsList("canonicalPageList");
        return list == null ? null : new ArrayList<Object>(list);
    }


    void sendInsertPagesDirection(NtInsertPagesDirectionData directionData)
    {
        // Direction送信
        NsDirectionManager directionManager = getDirectionManager();
        if( directionManager != null ) {
            directionData.hidePrivateLayers();
            try {
                ArrayList<IModel> allPageModels = new ArrayList<IModel>();
                int idx, max;
                for (idx = 0, max = directionData.insertionCount(); idx < max; ++idx) {
                    List<IModel> pageModels = directionData.pageModelsAtIndex(idx);
                    allPageModels.addAll(pageModels);
                }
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
            // Laser data uses its own handler ID and different flags, and no room.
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
        // Matches the handler name used by the page direction senders.
        return "TheNote";
    }

    @Override
    public void handleDirections(final List<NsReceivedDirection> directions,
                                 final INsDirectionObserver observer, final Runnable onComplete) {
        // Runs on a background thread and handles each direction in order by type. Unknown
        // directions are logged, and onComplete runs after all of them.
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



	public static class ContextDef {
		/**
		 * Keys read by handleInternalAddTextUnit and handleInternalAddPage.
		 */
		public static final String INSERT_TEXT = "insText";
		public static final String INSERT_PAGE = "insPage";
	}

	@Override protected void onPageStateChanged(PageEventContext event) {
		// Page navigation buttons are re-evaluated on every page state change, and current page
		// changes also reach the recordings controller.
		NtCommandManager cmdMgr = this.getCommandManager();
		if (cmdMgr != null) {
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_BACKW, 	NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_FORW, 	NtCommandManager.Grayout.AUTO);
		}

		if (event != null && event.getKind() == PageEventContext.Kind.CurrentPageChanged && _recordingsController != null) {
			_recordingsController.handlePagesStatusDidChange();
		}

		super.onPageStateChanged(event);
	}

	void onUserDrawingStart()
	{
	}

	void onUserDrawingEnd()
	{
	}

	public VcRecordingsController getRecordingsController() {
		return _recordingsController;
	}

	public VcRecordingsManager getRecordingsManager() {
		return this.getDocument().getRecordingsManager();
	}

	/**
	 * Notes report no object listener.
	 */
	@Override public CtObjectListener getObjectListener() { return null; }



	void handleInsertPagesDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer)
	{
		// Directions of our own that come back are not inserted again. Each group goes after its
		// reference page, after the last page when the ID is unknown, or at the start when the
		// reference is null; pages already present are skipped but still take a position. The
		// canonical list is updated the same way and reflected. Every page ID is queued for booth
		// update with -1, and the observer is told only when something changed.
		boolean bySendBack = receivedDirection.receiveInfo().bySendBack;
		CmLog.debug("received InsertPagesDirection bySendBack=%b", bySendBack);

		boolean modified = false;

		NtInsertPagesDirectionData directionData = new NtInsertPagesDirectionData(CmUtils.as(receivedDirection.direction(), IModel.class));
		CmLog.debug("InsertPagesDirection: %s", directionData.toString());

		int insertionCount = directionData.insertionCount();

		if (!bySendBack)
		{
			for (int ix = 0; ix < insertionCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<IModel> pageModels = directionData.pageModelsAtIndex(ix);

				int pix = -1;
				if (refPageID != null) {
					pix = this.pageIndexFromPageId(refPageID);
					if (-1 == pix) {
						pix = this.getNumberOfPages() - 1;
					}
				}

				for (IModel pageModel : pageModels) {
					pix++;
					String pageID = pageModel.getPropertyAsString("pageId");
					int currentPix = this.pageIndexFromPageId(pageID);
					if (-1 == currentPix) {
						this.insertPageAt(pix, pageModel);
						modified = true;
					}
				}
			}
		}

		List<Object> canonicalPageList = getMutableCanonicalPageList();
		if (canonicalPageList != null)
		{
			for (int ix = 0; ix < insertionCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<IModel> pageModels = directionData.pageModelsAtIndex(ix);

				int pix = -1;
				if (refPageID != null) {
					pix = canonicalPageList.indexOf(refPageID);
					if (pix < 0) {
						pix = canonicalPageList.size() - 1;
					}
				}

				for (IModel pageModel : pageModels) {
					pix++;
					String pageID = pageModel.getPropertyAsString("pageId");
					int currentPix = canonicalPageList.indexOf(pageID);
					if (currentPix < 0) {
						canonicalPageList.add(pix, pageID);
					}
				}
			}

			_model.setProperty("canonicalPageList", canonicalPageList);

			if (reflectCanonicalPageList()) {
				modified = true;
			}
		}

		Map<String,Long> notifyBoothIdDic = new HashMap<String,Long>();
		for (int ix = 0; ix < insertionCount; ix++) {
			List<IModel> pageModels = directionData.pageModelsAtIndex(ix);
			for (IModel pageModel : pageModels) {
				String pageID = pageModel.getPropertyAsString("pageId");
				notifyBoothIdDic.put(pageID, (long)-1);
			}
		}

		if (notifyBoothIdDic.size() > 0) {
			NsCollaboManager.getInstance().addNotifyBoothUpdated(notifyBoothIdDic);
		}

		if (modified) {
			observer.documentModified();
		}
	}

	void handleRemovePagesDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer)
	{
		// Ignored when it would leave no pages, judged against the canonical list when present.
		// Pages found locally are announced and removed, and the canonical list drops the IDs and
		// is reflected. Updated-booth marks are cleared, with the info icon refreshed on the UI
		// thread. A changed current page clears undo in shared notes before the page change is
		// processed.
		boolean bySendBack = receivedDirection.receiveInfo().bySendBack;
		CmLog.debug("received RemovePagesDirection bySendBack=%b", bySendBack);

		int currentPageIndex = this.getCurrentPageIndex();
		IModel currentPageModel = this.getPage(currentPageIndex).getModel();

		NtRemovePagesDirectionData directionData = new NtRemovePagesDirectionData(CmUtils.as(receivedDirection.direction(), Map.class));
		CmLog.debug("RemovePagesDirection: %s", directionData.toString());

		List<String> removePageIDs = directionData.removePageIDs();

		List canonicalList = _model.getPropertyAsList("canonicalPageList");

		ArrayList<String> pageIDList;
		if (canonicalList != null)
		{
			pageIDList = new ArrayList<String>(canonicalList);

		}else{
			int pageCount = this.getNumberOfPages();
			pageIDList = new ArrayList<String>(pageCount);
			for (int ix = 0; ix < pageCount; ix++) {
				pageIDList.add(this.getPage(ix).getPageId());
			}
		}

		pageIDList.removeAll(removePageIDs);

		// E.g. a two-page note that receives a removal of both pages ignores the direction.
		if (pageIDList.size() <= 0) {
			CmLog.debug("ignore remove pages direction...");
			return;
		}

		boolean modified = false;

		List<Integer> pageIndexList = new ArrayList<Integer>(removePageIDs.size());
		for (String pageID : removePageIDs) {
			int pageIndex = this.pageIndexFromPageId(pageID);
			if (pageIndex >= 0) {
				pageIndexList.add(pageIndex);
			}
		}

		if (pageIndexList.size() > 0) {
			for (Integer pageIndex : pageIndexList) {
				NtPageController pageController = this.getPage(pageIndex);
				if (pageController != null) {
					CtObjectListener objectListener = pageController.getObjectListener();
					if (objectListener != null) {
						objectListener.notifyObjectRemoving(pageController);
					}
				}
			}

			this.removePages(pageIndexList);
			modified = true;
		}

		List<Object>  canonicalPageList = getMutableCanonicalPageList();
		if (canonicalPageList != null)
		{
			canonicalPageList.removeAll(removePageIDs);

			_model.setProperty("canonicalPageList", canonicalPageList);

			if (reflectCanonicalPageList()) {
				modified = true;
			}
		}

		NsCollaboSettings collaboSettings = (NsCollaboSettings)this.getDocument().getDocumentSettingsForType("MMJNsShareSettings");
		boolean needUpdateInfoIcon = false;
		for (String pageId : removePageIDs) {
			if (collaboSettings.removeUpdatedBoothId(pageId)) {
				needUpdateInfoIcon = true;
			}
		}
		if (needUpdateInfoIcon) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

				@Override
				public void run() {
					NsCollaboCommand.updatePageInfoIcon();
				}
			});
		}

		if (modified) {
			observer.documentModified();
		}

		if (!currentPageModel.equalsToModel(this.getCurrentPage().getModel())) {
			// current pageが変わった
			CmLog.debug("current page changed when handleing RemovePagesDirection");

			NtDocument doc = this.getDocument();
			if (doc.isCollabo()) {
				doc.clearUndo();
			}

			this.processAfterCurrentPageChanged(true);
		}
	}

	void handleMovePagesDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer)
	{
		// With a canonical list, the move is applied there and then reflected onto the pages;
		// without one, the pages move directly. Each page goes right after the reference page.
		boolean bySendBack = receivedDirection.receiveInfo().bySendBack;
		CmLog.debug("received MovePagesDirection bySendBack=%b", bySendBack);

		boolean modified = false;

		NtMovePagesDirectionData directionData = new NtMovePagesDirectionData(CmUtils.as(receivedDirection.direction(), Map.class));
		CmLog.debug("MovePagesDirection: %s", directionData.toString());

		int moveCount = directionData.moveCount();

		List<Object>  canonicalPageList = getMutableCanonicalPageList();
		if (canonicalPageList != null)
		{
			for (int ix = 0; ix < moveCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<String> pageIDs = directionData.pageIDsAtIndex(ix);
				int pix = -1;
				if (refPageID != null) {
					pix = canonicalPageList.indexOf(refPageID);
					if (pix < 0) {
						pix = canonicalPageList.size() - 1;
					}
				}

				for (String pageID : pageIDs) {
					pix++;
					int currentPix = canonicalPageList.indexOf(pageID);
					if (currentPix >= 0) {
						if (pix != currentPix) {
							canonicalPageList.remove(currentPix);
							// Removing an entry before the target shifts the target left. In
							// A,B,C,D with reference C, moving A gives position 3; A is removed
							// from 0, the position drops to 2, and A lands after C as B,C,A,D.
							if (currentPix < pix) {
								pix --;
							}
							canonicalPageList.add(pix, pageID);
						}
					}
				}
			}

			_model.setProperty("canonicalPageList", canonicalPageList);

			modified = reflectCanonicalPageList();

		}
		else
		{
			for (int ix = 0; ix < moveCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<String> pageIDs = directionData.pageIDsAtIndex(ix);

				int pix = -1;
				if (refPageID != null) {
					pix = this.pageIndexFromPageId(refPageID);
					if (-1 == pix) {
						pix = this.getNumberOfPages() - 1;
					}
				}

				for (String pageID : pageIDs) {
					pix++;
					int currentPix = this.pageIndexFromPageId(pageID);
					if (-1 != currentPix && pix != currentPix) {
						this.movePage(currentPix, pix);
						modified = true;
					}
				}
			}
		}

		if (modified) {
			observer.documentModified();
		}
	}

	void onViewModeLongPress(PointF pos) {
		// 表示ランプ
		if(getCurrentNoteMode() != NoteMode.VIEW && getCurrentNoteMode() != NoteMode.LASER) return;

		// ページID
		NtPageController page = this.getCurrentPage();
		String pageID = page.getPageId();

		// ジャプリストを取得
		INtEditor nteditor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> list = nteditor.getJumpList().GetJumpItems(pageID);
		if(list.size()<=0) return;

		// 表示ランプ用レイアウト
		final RelativeLayout lpv = nteditor.GetJumpLocationView();
		if(lpv==null) return;
		lpv.removeAllViews();

		//まず現在のviewportの状態を取得する
		final PointF viewportOffset = page.getViewportOffset();
		Viewport viewport = this.getViewport();
		SizeF viewSize = new SizeF(viewport.getWidth(), viewport.getHeight());
		final float zoom = viewport.getZoomScale();
		float x = viewportOffset.x * zoom;
		float y = viewportOffset.y * zoom;

		// 表示ランプを作成

		for(int ix=0; ix<list.size(); ix++)
		{
			com.zenvitec.nt.NtJumpLocation jump = list.get(ix);

			// ジャンプ先の矩形を現在のズームで算出
			RectF targetFrame = jump.calcTargetRect(zoom, viewSize);
			targetFrame.offset(-x, -y);
			View view = new View(lpv.getContext());
			view.setBackgroundColor(Color.argb(40, 13, 153, 191));
			RelativeLayout.LayoutParams lpcp = new RelativeLayout.LayoutParams((int)targetFrame.width(), (int)targetFrame.height());
			lpcp.leftMargin = (int) targetFrame.left;
			lpcp.topMargin  = (int) targetFrame.top;
			lpv.addView(view, lpcp);
		}
		lpv.setVisibility(View.VISIBLE);

		lpv.getHandler().postDelayed(new Runnable(){
			public void run(){
				lpv.setVisibility(View.INVISIBLE);
			}
		}, 4000);

		lpv.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent event) {
				lpv.setVisibility(View.INVISIBLE);
				return false;
			}});
	}

	/**
	 * ダブルタップ時にジャンプをおこなう
	 * @param	pt		タップ位置
	 */
	void onViewModeDoubleTap(PointF pt) {
		// Acts only in view or laser mode. The tap is turned into page coordinates as offset +
		// tap/zoom; e.g. offset 100,50 with zoom 2 and tap 40,20 gives 120,60. The search starts
		// after the jump matching the current view, so repeated double taps cycle through
		// overlapping targets. The first target containing the tap is jumped to; with none, the
		// jump history is popped.
		if(getCurrentNoteMode() != NoteMode.VIEW && getCurrentNoteMode() != NoteMode.LASER) return;

		// ページID
		NtPageController page = getCurrentPage();
		String pageID = page.getPageId();

		// ジャプリストを取得
		INtEditor nteditor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> list = nteditor.getJumpList().GetJumpItems(pageID);
		if(list.size()<=0) return;

		// noteViewのタッチ位置からpageViewの位置を算出する
		PointF viewportOffset = page.getViewportOffset();

		Viewport viewport = this.getViewport();

		float zoom = viewport.getZoomScale();
		float x = viewportOffset.x + pt.x / zoom;
		float y = viewportOffset.y + pt.y / zoom;

		PointF pos = new PointF(x, y);

		// リストを検索してタッチした座標と合致するものにジャンプする
		boolean jumpexec = false;
		int ix = 0;
		int cx = 0;
		while(ix<list.size()) {
			com.zenvitec.nt.NtJumpLocation target = list.get(ix);
			if(this.IsSameJump(target)) {break;}
			ix++;
		}
		// Starts after the matching jump, or at 0 when none matched or the match was last.
		ix++;
		if(ix>=list.size()) ix = 0;
		cx = ix;
		do {
			com.zenvitec.nt.NtJumpLocation source = list.get(cx);
			if(IsContainFrame(source, pos)){
				jumpexec = true;
				source.performJump(this, this.getCommandManager());
				nteditor.getJumpList().EnableJumpBackButton();
				break;
			}
			else {
				cx++;
				if(cx>=list.size()) cx = 0;
				if(cx==ix) break;
			}
		}while(true);

		if(!jumpexec){
			goJumpHis();
		}
	}

	/**
	 * 同じジャンプかどうか
	 * ･現在のviewportと同じ位置に復帰しようとするジャンプを判定する
	 * @param	jump	ｼﾞｬﾝﾌﾟﾛｹｰｼｮﾝ
	 * @return	TRUE=同じ FALSE=異なる
	 */
	private boolean IsSameJump(NtJumpLocation jump) {
		// A jump counts as the same when its offset is within 2 units on each axis and its scale
		// within 1 percent; e.g. a target scale of 2.0 needs the zoom within 0.02.
		NtPageController page = this.getCurrentPage();
		float zoom = this.getZoom();
		final PointF viewportOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int pageindex = page.getPageIndex();
		float[] _s = new float[]{1.0f};
		final PointF _o = new PointF(0, 0);
		jump.calc(this, pageindex, _s, _o, true);
		if( Math.abs(_o.x - viewportOffset.x) <= 2 &&
				Math.abs(_o.y - viewportOffset.y) <= 2 &&
				Math.abs(_s[0] - zoom) < _s[0] * 0.01) {return true;}
		else {return false;}
	}

	/**
	 * 同じフレーム内かどうか
	 * 　･現在のviewportと同じ位置に復帰するジャンプは対象外
	 * @param	jump	ｼﾞｬﾝﾌﾟﾛｹｰｼｮﾝ
	 * @param	point	タップした座標
	 * @return	TRUE=フレーム内を示す FALSE=フレーム外または対象外を示す
	 */
	private boolean IsContainFrame(NtJumpLocation jump, PointF point) {
		// 現在のviewportと同じ位置に復帰させようとするジャンプは除外
		NtPageController page = getCurrentPage();
		// Jumps back to the current view are excluded, so a double tap cannot jump in place.
		float zoom = this.getZoom();
		final PointF viewportOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int pageindex = page.getPageIndex();
		float[] _s = new float[]{1.0f};
		final PointF _o = new PointF(0, 0);
		jump.calc(this, pageindex, _s, _o, true);
		if( Math.abs(_o.x - viewportOffset.x) <= 2 &&
				Math.abs(_o.y - viewportOffset.y) <= 2 &&
				Math.abs(_s[0] - zoom) < _s[0] * 0.01) {return false;}
		else{
			// タップした座標がtarget rect内にあるかどうか
			Viewport viewport = getViewport();
			SizeF viewSize = new SizeF(viewport.getWidth(), viewport.getHeight());
			RectF targetFrame = jump.getTargetRect(viewSize);
			return targetFrame.contains(point.x, point.y);
		}
	}

	void setJmpHis(String jmpurl) {
		// Holds at most five entries. Below five, the entry at the count is overwritten or
		// appended and the count rises. When full, the oldest entry is dropped; e.g. a,b,c,d,e
		// plus f becomes b,c,d,e,f.
		if(_jumpHisCount<5) {
			if(_jumpHis.size()>_jumpHisCount) {
				_jumpHis.set(_jumpHisCount,jmpurl);
			}
			else {
				_jumpHis.add(jmpurl);
			}
			_jumpHisCount++;
		}
		else {
			for(int ix=1; ix<5; ix++) {
				String data = _jumpHis.get(ix);
				_jumpHis.set(ix-1,data);      // 1つずらし
			}
			_jumpHis.set(4,jmpurl);         // 新しいデータ(ジャンプ先)をセットする
		}
	}

	void goJumpHis() {
		// Pops the newest entry; the count drops even when the entry is null or does not parse.
		if(_jumpHisCount==0) return;     // ジャプ履歴がない場合は終了
		String jumpstring = _jumpHis.get(_jumpHisCount-1);
		_jumpHisCount--;
		if(jumpstring==null) return;
		NtJumpLocation jmploc = NtJumpLocation.linkJumpWithURLString(jumpstring);
		if(jmploc==null) return;
		jmploc.performJump(this, this.getCommandManager(), true);
	}


    public NtFocusManager getFocusManager() {
        return _focusManager;
    }
}
