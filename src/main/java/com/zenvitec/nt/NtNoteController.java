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

public class NtNoteController extends DfNoteController
implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    /** ノートモード */
    static public enum NoteMode {
        NONE, PEN, ERASER, SELECT, TEXT, VIEW, LIVE, LASER, JUMP_SETTING, UNKNOWN;
        /**
         * values() returns a new array on every call, so the lookup table is built once here and
         * reused by valueOf(int).
         */
        private static final NoteMode[] MAP = NoteMode.values();
        /**
         * The int form is the declaration ordinal, so inserting or reordering constants changes
         * the numbers that intValue and valueOf(int) exchange.
         */
        public int intValue() {
            return ordinal();
        }
        static public NoteMode valueOf(int ordinal) {
            // Any ordinal outside 0..9 maps to UNKNOWN instead of throwing, so valueOf(-1) and
            // valueOf(10) both give UNKNOWN, and so does valueOf(9), which is UNKNOWN's own
            // ordinal.
            return (ordinal >= 0 && ordinal < MAP.length) ? MAP[ordinal] : UNKNOWN;
        }
    }

    static private final String EVNAME_EDITMODE = "editMode";
    static private final String EVNAME_JUMP_BACK_LINK = "jumpBackLink";
    static private final String EVNAME_TOOLMODE = "toolMode";


    public INtEditor getEditorDelegate() {
        // This returns null when no document is attached, instead of dereferencing it.
        return _document != null ? getDocument().getEditorDelegate() : null;
    }
    @Override
    public void addUndoOrRedoListener(IUndoOrRedoEventHandler observer) {
        // The listener list is created on the first add. A remove before any add does nothing.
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
    private class UndoOrRedoEventListeners implements IUndoOrRedoEventHandler {
        /**
         * Duplicates are allowed: a handler added twice is notified twice, and each remove drops
         * only its first occurrence.
         */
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
            // This loop iterates the ArrayList directly, so a listener that adds or removes
            // listeners during the callback makes the iterator throw
            // ConcurrentModificationException.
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
    UndoOrRedoEventListeners _undoOrRedoListeners;



    /** データモデルのバージョン */
    static public final int NOTE_VERSION_LATEST = 1;

    /** ノートのモデルタイプ */
    static public final String MODELTYPE = "$freenote";
    /**
     * This has the same value as MODELTYPE, so either constant identifies the same note model
     * type.
     */
    static public final String MODELTYPE_NOTE = "$freenote";

    /** ノートのモデルタイプ (協同編集用)*/
    static public final String MODELTYPE_COLLABO = "$sharenote";

    static public final String MMJNT_MODELPROP_NOTE_CHATDATA = "chatdata";

    // リンクジャンプ
    static public final String MMJNT_MODELPROP_NOTE_LINKJUMPS = "linkjumps";
    static public final String MMJNT_MODELTYPE_LINKJUMPS = "linkjumps";
    static public final int MMJNT_MODELPROPVALUE_LINKJUMPS_VERSION_1 = 1;
    /**
     * The latest link jump version is 2, while version 1 keeps its own constant.
     */
    static public final int MMJNT_MODELPROPVALUE_LINKJUMPS_VERSION_LATEST = 2;

    // Undoモデルのタイプ
    static private final String MMJNT_MODELTYPE_PAGEUNDO = "pageundo";
    static private final String MMJNT_MODELTYPE_ADDPAGESUNDO = "addpagesundo";
    static private final String MMJNT_MODELTYPE_REMOVEPAGESUNDO = "removepagesundo";
    static private final String MMJNT_MODELTYPE_MOVEPAGEUNDO = "movepageundo";
    static public final String MMJNT_MODELTYPE_APPLYTEMPLATEUNDO = "applytemplateundo";

    // Undoモデルのバージョン
    static private final int PAGE_UNDO_VERSION_CURRENT = 1;
    static private final int ADDPAGE_UNDO_VERSION_CURRENT = 1;
    static private final int MMJNT_MODELPROPVALUE_REMOVEPAGESUNDO_VERSION_LATEST = 1;
    static private final int MMJNT_MODELPROPVALUE_MOVEPAGEUNDO_VERSION_LATEST = 1;
    static private final int MMJNT_MODELPROPVALUE_APPLYTEMPLATEUNDO_VERSION_LATEST = 1;

    // Undoモデルのプロパティ
    static private final String MMJNT_MODELPROP_PAGEUNDO_PAGE = "p";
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

    static private final String PBPAGE_TYPEID = "pbpage";
    static private final int PBPAGE_VERSION_CURRENT = 1;

    /** ページ命令 */
    public static final String CMD_CONTEXT_PAGES = "pages";        //!< ページ配列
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


    static private class NoteUndoPerformer extends NtControllerUndoPerformer {
        @Override
        public boolean checkUndoModelVersion(IModel undoModel) {
            // Only an exact match with the current version is accepted. Both older and newer undo
            // models are rejected.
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
                // A model type this performer does not know is logged and rejected, falling
                // through with result still false.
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

    private boolean _ignoreTextUnitFocus = false;
    
    // prev focused edit unit for simple print
    private NtUnitController _prevFocusUnit = null;

    //--------------------------------------------------------------------------------
    // 詳細Augdraw
    private boolean _isDetailWindowMode = false;

    // プリントアウト用Flg
    private boolean _prepareTextMode = false;

    private IModel _tempLinkJumpsModel = null;

    /**
     * This class always reports itself as non-collaborative.
     */
    public boolean isCollabo() {
        return false;
    }

    /**
     * This class always reports itself as non-directable.
     */
    public boolean isDirectable() {
        return false;
    }


    /**
     * 初期化完了フラグ
     */
    private boolean _isReady = false;
    public boolean isReady() {
        return this._isReady;
    }

    //--------------------------------------------------------------------------------
    /** ノートのドキュメント */
    @Override
    public NtDocument getDocument(){ return (NtDocument)_document; }

    /** アプリケーションフレーム */
    public INtAppFrame getAppFrame(){ return this; }

    private NtEditorWindowController getWindowController() {
        NtDocument doc = getDocument();
        // Both the document and its window controller may be absent. Callers of getCommandManager
        // must handle null.
        return (doc != null) ? doc.getWindowController() : null;
    }
    /** コマンドマネージャ */
    public NtCommandManager getCommandManager(){
        NtEditorWindowController window = getWindowController();
        return (window != null) ? window.getCommandManager() : null;
    }
    
    private boolean m_isEditLayerEditable = false;  // 編集可能かのフラグ
    
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT; // 描画選択中レイヤー 
    
    private boolean m_distributeNoteOnBeginningOfEdit = false;    // 昇格処理フラグ
    // 一度collaboフラグがtrueになった時に共有モードの案内を出したかどうか
    private boolean m_askCollabolizeOnBeginningOfEdit = false;
    
    //--------------------------------------------------------------------------------
    public CmEventListener<NtPageController> onThumbnailChangedEventListener = new CmEventListener<NtPageController>();
    public void fireThumbnailChangeEvent(NtPageController noteTag) {
        this.onThumbnailChangedEventListener.fire(noteTag);
    }

    public enum TargetLayerType {
    	EDIT,
    	PRIVATE;    // プライベートレイヤー
    	
    	public int toInt() {
    		// The int values are fixed at 0 and 1 rather than taken from ordinal(), so they stay
    		// stable if constants are reordered.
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

    	/**
    	 * Only 0 and 1 are accepted. Any other value throws IllegalArgumentException.
    	 */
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
    private NoteMode _saveNoteMode;
    // 矩形選択
    private NtJumpLocationSettingSupport _rubberBand;

    private NoteMode _currentNoteMode = NoteMode.NONE;
    private NoteMode _preModeOfText = NoteMode.NONE;
    
    DfPageController.WaType _requestWaType = DfPageController.WaType.UNDEFINED;
    /**
     * ページ変更時のスクロールに使うマージン
     */
    private final float SCROLL_WHEN_PAGE_CHANGE_MARGIN = 15.0f;
    /**
     * This margin is applied to the scroll position when the current page changes.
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
        super(context, model, type);
        this._linkJumpManager = new NtLinkJumpManager(this);
        // Editing is enabled only for a non-collaborative document. This relies on the super
        // constructor having already set the document, because getDocument() is dereferenced here.
        m_isEditLayerEditable = !getDocument().isCollabo();	// 編集可能か
        m_targetLayerType = TargetLayerType.EDIT;	// 描画選択レイヤーは編集レイヤー
        m_distributeNoteOnBeginningOfEdit = false;

        // ノートタップ
        this._tapListener = new TapListener() {
            @Override public void tap(TouchEvent ev) {
                // A double tap goes only to the view-mode handler. A single tap goes to the
                // view-mode handler first and then to the text-select handler.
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
            // One context object is shared by every viewport callback. It is cleared before each
            // dispatch so that extra data from one event does not reach the next handler.
            CmContext context = new CmContext();
            @Override public void scrollStart() {
                this.context.clearExtData();
                onViewportScrollStart(this.context);
            }
            @Override public void scrollChanging() {
                // Changing notifications carry no context, so they do not clear the shared one.
                onViewportScrollChanging();
            }
            @Override public void scrollEnd(boolean doesInertia) {
                // When inertia follows the drag, the end is reported from scrollInertiaEnd
                // instead, so handlers see one scroll end per gesture.
                if (!doesInertia) {
                    this.context.clearExtData();
                    onViewportScrollEnd(this.context);
                }
            }
            @Override public void scrollInertiaStart() { }
            // The scroll end is reported even when the inertia produced no movement.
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
                // When a rebound animation follows, the zoom end is reported from zoomReboundEnd
                // instead, giving one zoom end per gesture.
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

        // The auto scroller receives this controller while the constructor is still running.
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
     * Only the IAutoScrollSupporter interface of the auto scroller is exposed to callers.
     */
    public IAutoScrollSupporter getAutoScrollSupporter(){ return this._autoScroller; } // インターフェースを公開

    @Override
    public NtPageController getCurrentPage() {
        // The cast assumes every page held by this controller is an NtPageController.
        return (NtPageController) super.getCurrentPage();
    }

    //--------------------------------------------------------------------------------
    @Override
    public void performUndoOrRedo(boolean isUndo, IModel model){
        String modelType = model.getModelType();
        // This dispatch must cover every type registered in registerPerformer. Any other type is
        // logged as an error and no undo or redo is performed.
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

    public static IModel createNewNoteModel(IModelManager modelManager) {
        // A new note is created at the latest data version and starts on page index 0.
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
        // One performer instance serves all five undo types, so checkUndoModelVersion must handle
        // every type registered here.
        NoteUndoPerformer pageUndoPerformer = new NoteUndoPerformer();
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_PAGEUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_ADDPAGESUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_REMOVEPAGESUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_MOVEPAGEUNDO, pageUndoPerformer);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO, pageUndoPerformer);
    }
    public static void unregisterPerformer(com.zenvitec.df.model.IModelManager targetModelManager) {
        // This registers null for the same five types that registerPerformer uses, so the two
        // lists must be kept in step when an undo type is added.
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_PAGEUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_ADDPAGESUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_REMOVEPAGESUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_MOVEPAGEUNDO, null);
        targetModelManager.registerUndoPerformer(MMJNT_MODELTYPE_APPLYTEMPLATEUNDO, null);
    }

}
