/*
 * Shows the notes, subfolders and create-note or create-drive entries of one cabinet folder in one
 * of three grid layouts, and handles the taps, long presses, drags, multi-selection and context
 * menus on them. update() is the entry point: it settles which folder is shown, refreshes the
 * toolbar buttons and search label, and then calls updateNoteListView. updateNoteListView rebuilds
 * _itemList through getItemList and binds it to the adapter of the current layout only. The three
 * adapters share _itemList and the per-grid selected position, while _multiSelectItems,
 * _imageCache and _thumbTaskMap hold the selection, decoded local thumbnails and pending drive
 * thumbnail loads. Menu picks return through onSelect, which dispatches on the type of its params
 * object. Drive notes open through editNoteInDrive, which downloads them on a background task and
 * hands the result to an IDriveDocumentEditorOpener.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiProgressRing;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdThumbnailLoader;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.BulkImportActivity;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ThumbView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.SelectNote;
import com.zenvitec.ui.dialog.SelectTagList;
import com.zenvitec.ui.dialog.TitleEdit;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;
import java.io.File;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

//ノートや用紙の一覧を表示

public class NoteListViewFragment extends CabinetNodeViewFragment 
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

    // メモリ不足時に画像キャッシュを破棄するリスナー
    static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener {
        /**
         * Shared by reference with the fragment's _imageCache, so clearing it here empties the
         * fragment's cache too.
         */
        WeakHashMap<String, Bitmap> mCache = null;

        /**
         * Takes the fragment's own map, not a copy; onCreateView passes _imageCache.
         */
        LowMemoryListener(WeakHashMap<String, Bitmap> cache) {
            mCache = cache;
        }

        @Override
        public void didReceiveMemoryWarning() {
            // Drops every decoded thumbnail; the next bind of each row decodes its file again in
            // setThumbnailImage.
            mCache.clear();
        }

        /**
         * onDestroyView removes the listener from the low-memory manager before calling this, so
         * only the map reference is released here.
         */
        void dispose() {
            mCache = null;
        }
    }

    /**
     * The ordinal is what onPause saves under "CabinetViewMode2" and what onCreateView reads back,
     * so reordering the constants changes how saved settings are read.
     */
    enum NoteListModeType {
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple
    }
	
	/**
	 * Host activity captured in onCreateView; help anchors need a MainActivity or
	 * NoteListViewActivity, and sort, search and the drag menus act only under MainActivity.
	 */
	private Activity _activity;

	/**
	 * Both listeners are the host activity itself, cast in onAttach, so the host must implement
	 * both interfaces.
	 */
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	private NtUserDefaults _userDefaults;
	
	/**
	 * Folder now on display. update() replaces it, and checkCurrentDisplayedFolderExistence may
	 * move it to a parent, so it can differ from the folder passed to update().
	 */
	CabinetTreeItem _currentDisplayedFolder;
	private FolderTreeChangeEventListener _folderChangeEventListener;
	
	/**
	 * Width of the grid that laid out last, recorded by the layout listeners and passed to
	 * ShowThumbView.
	 */
	private int thisViewWidth;
	
	/**
	 * Same string that showLibraryViewDialog, editNote and showThumbView use to find an open
	 * library dialog.
	 */
	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";

	private View _rootView;
	/**
	 * Current layout; every getView reads it to decide whether its grid should draw real rows.
	 */
	private NoteListModeType _NoteListMode;
	private ImageButton _normalModeBtn;
	private ImageButton _detailModeBtn;
	private ImageButton _simpleModeBtn;
	private UiButton _driveMemberBtn;
	private Button _multiSelectDeleteBtn;
	private UiButton _multiSelectBtn;
	private UiButton _multiSelectEtcBtn;
	private UiButton _multiSelectCancelBtn;
	private UiButton _multiSelectStarBtn;
    private UiButton _multiSelectSelectBtn;
    private UiButton _multiSelectRevertBtn;
    private UiButton _trashDeleteBtn;

	private TextView _searchLabel;
	private View _searchLabelLeft;
	private View _searchLabelRight;

	private NoteListGridView _normalView;
	private DetailGridView _detailView;
	private SimpleGridView _simpleView;
	
	private ArrayAdapter<Item> _normalViewAdapter;
	private ArrayAdapter<Item> _detailViewAdapter;
	private ArrayAdapter<Item> _simpleViewAdapter;
	
	private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;
	private ViewTreeObserver.OnGlobalLayoutListener _detailViewOnGlobalLayoutListener;
	private ViewTreeObserver.OnGlobalLayoutListener _simpleViewOnGlobalLayoutListener;

	private LinearLayout _itemLinearLayout;
	private FrameLayout _multiselectLayout;
	private FrameLayout _normalLayout;
	/**
	 * Recorded at ACTION_DOWN on a normal-grid thumbnail and compared on ACTION_MOVE against
	 * CabinetDef.ON_TOUCH_MARGIN to decide whether a long press still counts on phones.
	 */
	private float _normalThumbOnTouch_x; // サムネイルのタッチ開始位置
	private float _normalThumbOnTouch_y;
	/**
	 * Screen x where the first move after showing the thumbnail preview landed; zero means it has
	 * not been recorded yet.
	 */
	private int _thumbViewOriginPoint;
	/**
	 * Start of the current touch on the simple grid, used to measure movement in dp for drag
	 * detection.
	 */
	private Point _touchStartPoint;

	/**
	 * Rebuilt by getItemList on every refresh. The adapters are built over a given list object, so
	 * updateNoteListView recreates the adapter whenever this reference changes.
	 */
	private ArrayList<Item> _itemList; // 表示中の文書／フォルダの一覧
	/**
	 * Set when the editor is launched and cleared in onResume, so a second tap cannot start
	 * another editor while one is opening.
	 */
	private boolean _isEditing; // リスト表示処理中か？
	/**
	 * Holds Item objects of the current list, matched by identity; it is emptied whenever
	 * multi-select mode is switched on or off.
	 */
	private ArrayList<Item> _multiSelectItems;
	private FolderPathManager _folderPathMgr;

	/**
	 * When true, getItemList asks CabinetUtils for share notes only, by passing their MIME type as
	 * the filter.
	 */
	boolean _squeezeShare = false;
	private boolean _multiSelectMode = false;
	/**
	 * Set by updateButtons from the folder type. getItemList and the touch handlers read it, so
	 * updateButtons has to run before the list is rebuilt.
	 */
	private boolean _isTrash = false; // 表示中がごみ箱か？

	/**
	 * The two timers drive touch handling on the simple grid: after 200 ms _shortPressFlg is set,
	 * and after 600 ms the long-press action runs and _longPressFlg is set.
	 */
	private UiTimer _shortPressTimer = null; // ショートプレス検出タイマー
	private UiTimer _longPressTimer = null; // ロングタッチ検出タイマー
	private boolean _shortPressFlg = false;
	private boolean _longPressFlg = false;
	/**
	 * Row view and item under the finger at ACTION_DOWN on the simple grid; the long-press timer
	 * reads them, and initTouchInfo clears them.
	 */
	private View _currentView = null;
	private Item _currentItem = null;
	/**
	 * _dragFlg means the finger moved past the drag threshold; _startDragFlg means a drag was
	 * actually started and must be stopped on ACTION_UP.
	 */
	private boolean _dragFlg = false;
	private boolean _startDragFlg = false;
	/**
	 * Pending drive thumbnail loads keyed by the row view they paint into. A recycled row cancels
	 * its old entry, and cancelThumbTaskAll cancels them all.
	 */
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
	private CmTaskManager.IWaitingScreen _waitingScreen = new UiProgressRing.UiWaitingScreen();
	/**
	 * Set by refreshSyncStatus at the start of every getItemList; while it is false, no local sync
	 * status is queried for documents.
	 */
	private boolean _syncUser = false; // 同期ユーザーか？
	/**
	 * Reused buffer for getLocationOnScreen, so the touch handlers do not allocate an array on
	 * every event.
	 */
	private int[] _forLocOnSc = new int[2];

	private NtCommandManager _commandManager;
	ImageButton _shareBtn;
	
	private Resources _res;
	
	/**
	 * Static so it outlives the fragment. It records whether a sync was running when an editor was
	 * opened, and isNeedUpdate resets it once sync has stopped.
	 */
	private static boolean static_startSyncFlg = false;

    private View.OnClickListener _normalNewButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the create-note thumbnail in the normal grid opens the library dialog, as
            // onItemClickCore does for this entry.
            showLibraryViewDialog();
        }
    };

    private View.OnClickListener _normalNewDriveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showNewDriveDialog();
        }
    };

    // タッチ位置のアイテムを選択状態にする
    private View.OnTouchListener _normalNewButtonOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The event comes from the thumbnail child view. Raw screen coordinates minus the
            // grid's screen origin give the grid-relative point that pointToPosition expects; a
            // grid at screen x 100 touched at raw x 350 gives 250.
            _normalView.getLocationOnScreen(_forLocOnSc);
            int pos = _normalView.pointToPosition((int) (event.getRawX() - _forLocOnSc[0]),
                    (int) (event.getRawY() - _forLocOnSc[1]));
            // While the finger is down, the entry under it is highlighted and the previous
            // highlight is removed. On up or cancel the highlight is cleared and the selection
            // reset to -1, so the button does not stay lit. Returning false lets the click
            // listener still fire.
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                _normalView._selectedPosition = pos;
                _normalView.setItemViewActivated(pos, true);
            } else {
                _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                _normalView._selectedPosition = -1;
            }
            return false;
        }
    };

    private boolean _longClickStarted = false;
    private boolean _normalPressing = false;

    private View.OnTouchListener _normalThumbOnTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false for down, move and cancel keeps the view's own long-click detection
            // running. The true returns on some lifts and on other actions consume the event, so
            // no click follows.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    _normalView.getLocationOnScreen(_forLocOnSc);
                    int pos = _normalView.pointToPosition((int) (event.getRawX() - _forLocOnSc[0]),
                            (int) (event.getRawY() - _forLocOnSc[1]));
                    // Clears the old highlight before lighting the touched row, and forgets any
                    // selection restored from _selectedDocId so the new touch takes over.
                    _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                    _normalView.setItemViewActivated(pos, true);
                    _normalView._selectedPosition = pos;
                    _selectedDocId = null;
                    // Tells the long-click listener the finger is still down; ACTION_UP clears it.
                    _normalPressing = true;
                    Item item = (Item) v.getTag();
                    // Dragging starts at touch-down only on tablet-sized screens and outside the
                    // trash. A document drags its thumbnail, and a folder drags with no image.
                    if (CmUtils.isTabletSize() && !_isTrash) {
                        _longClickStarted = false;
                        if (item._type == Item.DOCUMENT_TYPE) {
                            _normalView.startDrag(NoteListGridView.DRAG_NOTE, item._thumbnailPath,
                                    event, _multiSelectItems.size() > 1);
                        } else if (item._type == Item.FOLDER_TYPE) {
                            CabinetTreeItem.Type itemType = ((CabinetTreeItem) item._content).getType();
                            // 共有ドライブはドラッグしない
                            if (itemType != CabinetTreeItem.Type.SHARED_DRIVE
                                    && itemType != CabinetTreeItem.Type.SHARED_DRIVE_OWN) {
                                _normalView.startDrag(NoteListGridView.DRAG_FOLDER, null,
                                        event, _multiSelectItems.size() > 1);
                            }
                        }
                    }
                    // Set on every touch-down on both screen sizes. Only the phone branch of the
                    // long-click listener reads it, and a move past the margin, a cancel or any
                    // other action clears it.
                    _longClickStarted = true;
                    _normalThumbOnTouch_x = event.getX();
                    _normalThumbOnTouch_y = event.getY();
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    _normalPressing = false;
                    // Ends any drag the tablet branch started at touch-down.
                    _normalView.stopDrag(event, false);
                    CustomMenuView menu = (CustomMenuView) _activity.findViewById(R.id.CustomMenuView);
                    // While a popup menu is open, the lift only ends that interaction and the item
                    // is not opened.
                    if (menu.isCurrentPopupVisible()) {
                        return true;
                    }
                    Item item = (Item) v.getTag();
                    // Folder items are always opened on tap, even when the thumbnail view is
                    // visible or the trash is shown.
                    if (item._type == Item.FOLDER_TYPE) {
                        onItemClickCore(item);
                        return false;
                    }
                    // When the thumbnail preview opened by a long press is visible, lifting the
                    // finger turns it into the item's context menu instead of opening the note.
                    if (menu.isThumbViewVisible()) {
                        showItemContextMenu(v, item);
                    } else if (!_isTrash) {
                        onItemClickCore(item);
                        // In multi-select, onItemClickCore has toggled the check mark and the
                        // event is passed on. Outside multi-select the editor was opened and the
                        // event is consumed below.
                        if (_multiSelectMode) {
                            return false;
                        }
                    } else if (_multiSelectMode) {
                        onItemClickCore(item);
                        return false;
                    }
                    // In the trash outside multi-select, a tap on a document item does nothing and
                    // the event is consumed.
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // タッチ位置が許容範囲を超えたらロングクリック扱いをやめる
                    float x = event.getX();
                    float y = event.getY();
                    // Allows a square of side twice ON_TOUCH_MARGIN around the down point. With a
                    // margin of 20 and a down at (100, 100), a move to (125, 100) cancels the long
                    // press, while (115, 118) keeps it.
                    if (x < _normalThumbOnTouch_x - CabinetDef.ON_TOUCH_MARGIN
                            || _normalThumbOnTouch_x + CabinetDef.ON_TOUCH_MARGIN < x
                            || y < _normalThumbOnTouch_y - CabinetDef.ON_TOUCH_MARGIN
                            || _normalThumbOnTouch_y + CabinetDef.ON_TOUCH_MARGIN < y) {
                        _longClickStarted = false;
                    }
                    return false;
                }
                case MotionEvent.ACTION_CANCEL: {
                    _longClickStarted = false;
                    return false;
                }
                // Other actions, such as a second pointer, also cancel the long press and are
                // consumed.
                default: {
                    _longClickStarted = false;
                    return true;
                }
            }
        }
    };

    private View.OnLongClickListener _normalThumbOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // On tablets a long press counts only if no drag started from the touch-down; on
            // phones it counts only while the finger stayed inside the touch margin. In
            // multi-select these menus are never shown.
            if (!_multiSelectMode && ((CmUtils.isTabletSize() && !_normalView._dragging)
                    || (!CmUtils.isTabletSize() && _longClickStarted))) {
                Item item = (Item) v.getTag();
                if (item._type == Item.DOCUMENT_TYPE) {
                    // Document items with no drive id open the thumbnail preview. Items on a drive
                    // show the context menu, but only while the finger is still down.
                    if (item.getDriveId() == null) {
                        showThumbView(v, item.getDocId());
                    } else if (_normalPressing) {
                        showItemContextMenu(v, item);
                    }
                } else if (item._type == Item.FOLDER_TYPE) {
                    showItemContextMenu(v, item);
                }
            }
            // Always consumed, so the view does not also treat the press as a click.
            return true;
        }
    };

    /**
     * Keyed by document id; a WeakHashMap entry can go once nothing else holds its key.
     * setThumbnailImage uses the same String held in the Item's Pair as the key, so a bitmap stays
     * cached while its item is listed, unless update(String) or a low-memory warning removes it.
     */
    WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
    LowMemoryListener _lowMemoryListener = null;
    /**
     * Document to highlight on the next rebuild. getItemList copies its position into all three
     * grids, and any new touch on a grid clears it.
     */
    private String _selectedDocId = null;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both listener interfaces; if it does not, these casts throw at
        // attach time.
        _folderClickListener = (FolderTreeViewFragment.OnFolderClickListener) activity;
        _folderChangeEventListener = (FolderTreeChangeEventListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	// The fragment is retained (see setRetainInstance below), so an existing view is returned
    	// as is and none of the setup below runs again. onDestroyView sets _rootView to null, so a
    	// real teardown does rebuild everything.
    	if (_rootView != null) {
            return _rootView;
		}

    	super.onCreate(savedInstanceState);
	    
	    _res = getResources();

		_multiSelectItems = new ArrayList<Item>();
		
        // Retained across configuration changes, which is why onConfigurationChanged rebuilds the
        // list itself.
        setRetainInstance(true);

        _userDefaults = NtUserDefaults.getInstance();
        {
        	NoteListModeType[] values = NoteListModeType.values();
        	// The saved ordinal indexes values() directly. onPause writes _NoteListMode.ordinal(),
        	// so the stored number is a position among the three constants; Normal is the default
        	// when nothing has been saved.
        	int typeOrder = _userDefaults.getIntValue("CabinetViewMode2", NoteListModeType.NoteListModeType_Normal.ordinal());
        	NoteListModeType modetype = values[typeOrder]; 
        	_NoteListMode = modetype; // ノートリストの表示方法
        	MainActivity.setNoteListSortKey(_userDefaults.getStringValue("CabinetSortKey", "update")); // デフォルトはupdate日付順
    		MainActivity.setNoteListAscending(_userDefaults.getBoolValue("CabinetAscending", false)); // falseが降順、trueが昇順
        }
        
    	// The fragment is the command processor, so performCommand and the process* methods below
    	// receive the commands routed through this manager.
    	_commandManager = new NtCommandManager(this);

	    // Inflate the layout for this fragment
	    _rootView = (ViewGroup) inflater.inflate(R.layout.fragment_note_list, container, false);

	    _activity = getActivity();
	    FxManager fxmanager = null;
	    if(_activity instanceof MainActivity){
	    	fxmanager = ((MainActivity)_activity).getFxManager();
	    }else if(_activity instanceof NoteListViewActivity){
	    	fxmanager = ((NoteListViewActivity)_activity).getFxManager();
	    }
	    // Help anchors for the search and multi-select buttons are registered only when the host
	    // supplies an FxManager and the buttons exist in the layout.
	    if(fxmanager != null){
	    	View btn = _rootView.findViewById(R.id.cabinet_search_button);
	        if(btn != null){
	        	fxmanager.putHelpItem(FxManagerDef.FxId.FXUIID_CABINET_SEARCH_MENU,btn ,new Rect() ,FxManager.FxAnchorState.CENTER);
	        }
	        btn = _rootView.findViewById(R.id.cabinet_multiselect_button);
	        if(btn != null){
	        	fxmanager.putHelpItem(FxManagerDef.FxId.FXUIID_CABINET_EDIT_BTN,btn ,new Rect(), FxManager.FxAnchorState.CENTER);
	        }	        
	    }

	    HorizontalScrollView hsv = (HorizontalScrollView) _rootView.findViewById(R.id.cabinet_folder_path_view);	    
	    // Shows the path of the current folder in the horizontal scroller; update() calls its
	    // updateView on every refresh.
	    _folderPathMgr = new FolderPathManager(
	    		hsv, _activity, _folderClickListener, _folderChangeEventListener);
	    
        // These must run after inflation and before any update(), because updateButtons and
        // changeMultiSelectMode use the buttons they look up.
        prepareModeChangeButton();
        prepareTrashAllDeleteButton();
        prepareDriveMemberButton();
        prepareMultiSelectButton(); // マルチセレクトボタンを準備      
        prepareSearchLabel();
        prepareSortButton();
        prepareShareButton();
        prepareSearchButton();

        // One listener serves all three grids; it reads _NoteListMode to know which grid to query.
        NoteListViewDragListener dragListener = new NoteListViewDragListener();

        // 表示モードに応じて表示領域のViewとリスナーを設定
        _normalView = (NormalGridView) _rootView.findViewById(R.id.cabinet_normal_view);
        _normalView.setDragListener(dragListener);
        _normalView.setDragBackgroundResource(R.drawable.cabinet_new_select_drag);
        
        ViewTreeObserver normalViewObserver = _normalView.getViewTreeObserver();
        // The column count depends on the measured width, which is only known after layout, so it
        // is recomputed on every global layout pass.
        _normalViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
            	 setNormalViewNumColumns();
             }
            };
        normalViewObserver.addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener);

        _detailView = (DetailGridView) _rootView.findViewById(R.id.cabinet_detail_view);
        _detailView.setDragListener(dragListener);
        _detailView.setDragBackgroundResource(R.drawable.cabinet_drag_detail_select2);
        
        ViewTreeObserver detailViewObserver = _detailView.getViewTreeObserver();
        _detailViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
            	 // The detail and simple grids only re-apply their own _columns value; their width
            	 // is still recorded for the thumbnail preview.
            	 thisViewWidth = _detailView.getWidth();
            	 _detailView.setNumColumns(_detailView._columns);
             }
            };
        detailViewObserver.addOnGlobalLayoutListener(_detailViewOnGlobalLayoutListener);

        // simple        
        _simpleView = (SimpleGridView) _rootView.findViewById(R.id.cabinet_simple_view);
        _simpleView.setDragListener(dragListener);
        _simpleView.setDragBackgroundResource(R.drawable.cabinet_drag_detail_select2);
        ViewTreeObserver simpleViewObserver = _simpleView.getViewTreeObserver();
        _simpleViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
            	 thisViewWidth = _simpleView.getWidth();
            	 _simpleView.setNumColumns(_simpleView._columns);
             }
            };
        simpleViewObserver.addOnGlobalLayoutListener(_simpleViewOnGlobalLayoutListener);
        
    	// Registers the fragment with the list observer singleton, which then receives the
    	// matching onResume and onPause calls below.
    	NoteListObserver.getInstance().onCreate(this);

        // メモリ不足イベントリスナー作成
        if (_lowMemoryListener == null) {
            _lowMemoryListener = new LowMemoryListener(_imageCache);
            CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(_lowMemoryListener);
        }
        
        return _rootView;
    }
 
    /**
     * Integer division drops the remainder: a 1000-pixel grid with a selector width of 200 gives 5
     * columns, and 1190 pixels still gives 5.
     */
    private void setNormalViewNumColumns() {
   	 thisViewWidth = _normalView.getWidth();
   	 int culumns = thisViewWidth / CabinetDef.NORMAL_SELECTOR_WIDTH;
   	 _normalView.setNumColumns(culumns);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        NoteListObserver.getInstance().onResume();
        
        MainActivity.refreshSyncButton(_activity);
        
        // Layout listeners removed in onPause are registered again here; removing first keeps a
        // single registration after onCreateView has already added them.
        _normalView.getViewTreeObserver().removeGlobalOnLayoutListener(_normalViewOnGlobalLayoutListener);
        _normalView.getViewTreeObserver().addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener);
        _detailView.getViewTreeObserver().removeGlobalOnLayoutListener(_detailViewOnGlobalLayoutListener);
        _detailView.getViewTreeObserver().addOnGlobalLayoutListener(_detailViewOnGlobalLayoutListener);
        _simpleView.getViewTreeObserver().removeGlobalOnLayoutListener(_simpleViewOnGlobalLayoutListener);
        _simpleView.getViewTreeObserver().addOnGlobalLayoutListener(_simpleViewOnGlobalLayoutListener);
        
        // Returning from the editor allows notes to be opened again; startEditorActivity had set
        // the flag.
        _isEditing = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        NoteListObserver.getInstance().onPause();

        // Settings are written on every pause, so the next onCreateView restores the same layout
        // and sort.
        _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());
        _userDefaults.setValue("CabinetSortKey", MainActivity.getNoteListSortKey());
        _userDefaults.setValue("CabinetAscending", MainActivity.getNoteListAscending());
        
        // Removes the three layout listeners added in onCreateView. Because a retained fragment
        // returns early from onCreateView, onResume adds them back.
        ViewTreeObserver normalViewObserver = _normalView.getViewTreeObserver();
        normalViewObserver.removeGlobalOnLayoutListener(_normalViewOnGlobalLayoutListener);
        ViewTreeObserver detailViewObserver = _detailView.getViewTreeObserver();
        detailViewObserver.removeGlobalOnLayoutListener(_detailViewOnGlobalLayoutListener);
        ViewTreeObserver simpleViewObserver = _simpleView.getViewTreeObserver();
        simpleViewObserver.removeGlobalOnLayoutListener(_simpleViewOnGlobalLayoutListener);
       
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 処理中作業は全て停止
        cancelThumbTaskAll();
        // Unregistering before dispose means the manager no longer holds a listener whose map
        // reference is about to be released.
        if (_lowMemoryListener != null) {
            CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(_lowMemoryListener);
            _lowMemoryListener.dispose();
            _lowMemoryListener = null;
        }
        // Frees the decoded bitmaps along with the view; the map object itself stays and refills
        // on the next bind.
        _imageCache.clear();

        // With the reference cleared, the next onCreateView inflates and sets up a fresh view
        // instead of returning this one.
        _rootView=null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面回転対応：同じフォルダで開き直す
        update(_currentDisplayedFolder, true);
    }
    
    /**
     * 同期ユーザーかどうかをチェックし、同期ボタンを表示/非表示の状態に更新します.
     */
    private void refreshSyncStatus() {
    	
        try {
        	CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo info = settings.getUserInfo();
            if (info == null) {
            	_syncUser = false;
            	MainActivity.refreshSyncButton(_activity);
        	} else if(info.userType != 4){
            	_syncUser = false;
            	MainActivity.refreshSyncButton(_activity);
            } else {
            	boolean ret = DmDCSyncManager.getInstance().toDoSync();
            	if (ret == true) {
            		_syncUser = true;
            	} else {
            		_syncUser = false;
            	}
            	MainActivity.refreshSyncButton(_activity);        	
            }
        	
        } catch (Exception er) {
        }

        return;
    }
    
    /**
     * このフラグメントが保持しているアイテム群の中から指定のインデックス位置にあるアイテムを取得して返します。
     * @param index 取得対象の位置
     * @return アイテム、ただしindexが有効でない場合はnull
     */
    private Item getItem(int index) {
        // Bounds-checked, so callers can pass a grid's selected position, which is -1 when nothing
        // is selected, and get null back.
        return (index >= 0 && _itemList.size() > index) ? _itemList.get(index) : null;
    }


    /**
     * Builds the rows in display order. First a create-note entry (not in trash, multi-select, the
     * template folder or the drive parent), then a create-drive entry (drive parent only, not in
     * multi-select), then a blank header (simple mode), then subfolders (not in multi-select),
     * then documents. A local folder in normal mode with two subfolders and three notes gives
     * create-note at 0, folders at 1 and 2, and notes at 3 to 5. If the second note is
     * _selectedDocId, all three grids get selected position 4.
     */
    private ArrayList<Item> getItemList(CabinetTreeItem folderInfo) {
        // The selection is reset first and restored only if _selectedDocId turns up among the
        // documents.
        _normalView._selectedPosition = -1;
        _detailView._selectedPosition = -1;
        _simpleView._selectedPosition = -1;
        ArrayList<Item> result = null;
        try {
            // Refreshes _syncUser, which decides below whether the sync status of local documents
            // is queried.
            refreshSyncStatus();

            result = new ArrayList<Item>();
            CabinetTreeItem.Type type = folderInfo.getType();

            if (!_isTrash && !_multiSelectMode && type != CabinetTreeItem.Type.TEMPLATE && type != CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                result.add(new Item(Item.NEW_DOCUMENT_TYPE, _res.getString(R.string.Cabinet_CreateNote)));
            }

            if (!_multiSelectMode && type == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                result.add(new Item(Item.NEW_DRIVE_TYPE, _res.getString(R.string.Cabinet_CreateSharedDrive_BtnCaption)));
            }

            if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
                result.add(new Item(Item.HEADER_TYPE, null)); // blank entry
            }

            if (!_multiSelectMode) {
                // List folders.
                for (CabinetTreeItem item : folderInfo.getChildren()) {
                    // Each folder row shows the number of notes below it, counted over all its
                    // descendants.
                    int noteNum = item.getDescendantNoteCount();
                    result.add(new Item(Item.FOLDER_TYPE, item, null, null, noteNum, false));
                }
            }

            // List document.
            switch (type)
            {
                case TEMPLATE:
                case ALL_NOTE:
                case RECYCLE_BIN:
                case LOCAL_ROOT:
                case LOCAL_FOLDER:
                {
                    // Ids keep the order CabinetUtils returns; the metadata map only pairs each id
                    // with its record.
                    List<String> docIds = CabinetUtils.getDocumentIDs(folderInfo, (_squeezeShare) ? "application/vnd.zenvitec.model.atshare" : null);
                    DmDocumentManager mgr = DmDocumentManager.getInstance();
                    HashMap<String, DmDocumentMetaData> metaMap = new HashMap<String, DmDocumentMetaData>();
                    // One batch call fetches all the metadata; an id with no record gets null
                    // metadata in its Item.
                    for (DmDocumentMetaData metadt : mgr.getDocumentsInfo((ArrayList<String>)docIds)) {
                        metaMap.put(metadt.getEntityId(), metadt);
                    }
                    for (String docId:docIds) {
                        final DmDocumentMetaData metadata = metaMap.get(docId);
                        String thumbnailPath = mgr.getDocumentIconImagePath(docId);
                        boolean isWaitingSync = false;

                        if (_syncUser) {
                            String syncStatus = mgr.GetDocumentSyncStatus(docId);
                            // Only a status equal to "target" marks the note as waiting for sync,
                            // which drives the sync-wait icon.
                            if ("target".equals(syncStatus)) { isWaitingSync = true; }
                        }

                        // set data
                        result.add(new Item(Item.DOCUMENT_TYPE, new Pair<String,String>(docId, null), metadata, thumbnailPath, isWaitingSync));

                        if (docId.equals(_selectedDocId)) {
                            int position = result.size() - 1;

                            _normalView._selectedPosition = position;
                            _detailView._selectedPosition = position;
                            _simpleView._selectedPosition = position;
                        }
                    }
                    break;
                }
                case SHARED_DRIVE:
                case SHARED_DRIVE_OWN:
                case SHARED_DRIVE_FOLDER:
                {
                    // Drive documents take their waiting flag from the drive metadata and their
                    // icon path from the drive's document manager.
                    List<String> docIds = CabinetUtils.getDocumentIDs(folderInfo, (_squeezeShare) ? "application/vnd.zenvitec.model.atshare" : null);
                    String driveId = folderInfo.getDriveId();
                    SdDriveDocumentManager sdDocMng = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                    HashMap<String, SdDocumentMetaDataBean> metaMap = new HashMap<String, SdDocumentMetaDataBean>();
                    for (SdDocumentMetaDataBean bean : sdDocMng.getDocumentsInfo(docIds)) {
                        metaMap.put(bean.getDocId(), bean);
                    }

                    for (String docId:docIds) {
                        SdDocumentMetaDataBean metadata = metaMap.get(docId);
                        String thumbnailPath = sdDocMng.getDocumentIconImagePath(metadata);
                        result.add(new Item(Item.DOCUMENT_TYPE, new Pair<String,String>(docId, driveId), metadata, thumbnailPath, metadata.isWaitingSync()));

                        if (docId.equals(_selectedDocId)) {
                            int position = result.size()-1;

                            _normalView._selectedPosition = position;
                            _detailView._selectedPosition = position;
                            _simpleView._selectedPosition = position;
                        }
                    }

                    break;
                }
                case SHARED_DRIVE_PARENT:
                default:
                    // nothing to do.
                    break;
            }
        } catch (CmException ex) {
            // On failure the partly built list is dropped and an empty list is shown, after the
            // error has been logged and reported to the user.
            CmLog.error(ex, "[NoteListViewFragment] :: ERROR getItemList:");
            CabinetUtils.dmErrorAnalise(_activity, ex);
            result = new ArrayList<Item>();
        }
        return result;
    }

    /**
     * 表示モード選択ボタンの準備を行います。<br>
     */
    private void prepareModeChangeButton() {
        _normalModeBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_normal_mode_button);
        _detailModeBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_detail_mode_button);
        _simpleModeBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_simple_mode_button);

        // Marks the button of the restored layout as selected; the other two keep their inflated
        // state.
        if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
            _normalModeBtn.setSelected(true);
        } else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
            _detailModeBtn.setSelected(true);
        } else {
            _simpleModeBtn.setSelected(true);
        }

        // Each mode button deselects the other two when the finger goes down, and switches the
        // layout when it is lifted: the list is rebuilt for the new mode and only that grid is
        // made visible. The lift is consumed; other actions are left to the button.
        _normalModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Normal;
                    updateNoteListView(_currentDisplayedFolder);

                    _normalModeBtn.setSelected(true);
                    _normalView.setVisibility(View.VISIBLE);
                    _detailView.setVisibility(View.INVISIBLE);
                    _simpleView.setVisibility(View.INVISIBLE);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _detailModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }
                return false;
            }
        });

        _detailModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Detail;
                    updateNoteListView(_currentDisplayedFolder);

                    _detailModeBtn.setSelected(true);
                    _detailView.setVisibility(View.VISIBLE);
                    _normalView.setVisibility(View.INVISIBLE);
                    _simpleView.setVisibility(View.INVISIBLE);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }
                return false;
            }
        });

        _simpleModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Simple;
                    updateNoteListView(_currentDisplayedFolder);


                    _simpleModeBtn.setSelected(true);
                    _simpleView.setVisibility(View.VISIBLE);
                    _detailView.setVisibility(View.INVISIBLE);
                    _normalView.setVisibility(View.INVISIBLE);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _detailModeBtn.setSelected(false);
                }
                return false;
            }
        });
    }

    /**
     * ごみ箱一括削除ボタンの準備を行います。<br>
     */
    private void prepareTrashAllDeleteButton() {
        // Hidden until updateButtons finds the recycle bin.
        _trashDeleteBtn = (UiButton) _rootView.findViewById(R.id.cabinet_trash_all_delete_button);
        _trashDeleteBtn.setVisibility(View.INVISIBLE);
        _trashDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
                alertDialogBuilder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));
                alertDialogBuilder.setMessage(_res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete));
                alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            DmDocumentManager dm = DmDocumentManager.getInstance();
                            // Walks the entries currently shown and deletes only note
                            // entries, leaving create, blank and folder entries alone. If one
                            // deletion fails, the rest of the loop is skipped, but the refresh
                            // below still runs.
                            int count = _itemList.size();
                            for (int i = 0; i < count; i++) {
                                Item item = getItem(i);
                                // only note entries are deleted
                                if ((null != item) && (Item.DOCUMENT_TYPE == item._type)) {
                                    dm.deleteDocument(item.getDocId());
                                }
                            }
                        } catch (CmException ex) {
                            CmLog.error(ex,"[NoteListViewFragment] :: ERROR prepareTrashAllDeleteButton.onClick:");
                            CabinetUtils.dmErrorAnalise(_activity, ex);
                        }
                        // The refresh and folder notifications run whether or not every deletion
                        // succeeded, so the list and the tree show what actually remains.
                        update(_currentDisplayedFolder, true);
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    }
                });
                // "No" has no handler, so the dialog just closes; setCancelable(false) forces an
                // explicit choice.
                alertDialogBuilder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
                alertDialogBuilder.setCancelable(false);
                UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
                // handleMultiDeleteButtonTap shows its dialog under this same tag.
                alertDialog.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
            }
        });
    }

    // ドライブメンバー管理ボタンの準備
    private void prepareDriveMemberButton()
    {
        // Hidden here; updateButtons shows it only for shared and own drives.
        _driveMemberBtn = (UiButton)_rootView.findViewById(R.id.cabinet_drive_member_button);
        _driveMemberBtn.setVisibility(View.GONE);

        _driveMemberBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the folder tree's current folder rather than _currentDisplayedFolder; a
                // missing or empty drive id does nothing.
                String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
                if (driveId != null && ! driveId.isEmpty() ) {
                    MainActivity.showDriveMember(getActivity(), driveId);
                }
            }
        } );
    }

    /**
     * 並べ替えボタンの準備を行います。<br>
     */
    private void prepareSortButton() {
        // Sort and search act only under MainActivity, whose helpers they call; under another host
        // these buttons get no listener.
        if (_activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) _activity;
            View imgBtn = _rootView.findViewById(R.id.cabinet_sort_button);
            if (imgBtn != null) {
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.showSortListDialog(getFragmentManager(), mainActivity, mainActivity);
                    }
                });
            }
        }
    }

    /**
     * 共有ボタンの準備を行います。<br>
     */
    private void prepareShareButton() {
        // Starts hidden. The button may be missing from the layout, hence the null check.
        _shareBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_share_button);
        if (_shareBtn != null) {
            _shareBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 検索ボタンの準備を行います。<br>
     */
    private void prepareSearchButton() {
        if (_activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) _activity;
            View imgBtn = _rootView.findViewById(R.id.cabinet_search_button);
            if (imgBtn != null) {
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.openSearchMenu(view);
                    }
                });
            }

        }
    }

    /**
     * Sizes and skins a share button for the screen class. Tablets get a width of 37 dp; phones
     * get 40 dp with a 10 dp left margin. The on or off image is chosen for the same class.
     */
    public void changeShareBtnImage(Activity activity, ImageButton shareBtn, boolean bON) {

        LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        Resources res = activity.getResources();
        lp.width = (int)CmUtils.dipToPx(37);
        if(CmUtils.isTabletSize() == false)
        {
            lp.width = (int)CmUtils.dipToPx(40);
            lp.leftMargin = (int)CmUtils.dipToPx(10);
        }

        shareBtn.setLayoutParams(lp);

        if(CmUtils.isTabletSize())
        {
            if(bON == true)
            {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_on));
            }
            else {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_off));
            }

        }
        else
        {
            if(bON == true)
            {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_phone_on));
            }
            else {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_phone_off));
            }
        }

    }

    /**
     * Looks up every multi-select control. The action buttons start disabled, and
     * changeMultiselectButtonEnabled enables them once something is selected.
     */
    private void prepareMultiSelectButton(){
        _multiSelectBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_button);
        _multiSelectCancelBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_cancel_button);
        _multiSelectDeleteBtn = (Button) _rootView.findViewById(R.id.cabinet_multiselect_delete_button);
        _multiSelectSelectBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_select_button);
        _multiSelectStarBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_star_button);
        _multiSelectEtcBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_etc_button);
        _multiSelectRevertBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_revert_button);
        _normalLayout = (FrameLayout)_rootView.findViewById(R.id.cabinet_normal_layout);
        _multiselectLayout = (FrameLayout)_rootView.findViewById(R.id.cabinet_multiselect_layout);

        _multiSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forced refresh follows each switch, because getItemList leaves out the create
                // entries and folders while multi-select is on.
                changeMultiSelectMode(true);
                update(_currentDisplayedFolder, true);
            }
        });
        _multiSelectCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMultiSelectMode(false);
                update(_currentDisplayedFolder, true);
            }
        });
        if(_multiSelectDeleteBtn != null){
            _multiSelectDeleteBtn.setEnabled(false);
            _multiSelectDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMultiDeleteButtonTap();
                }
            });
        }
        if(_multiSelectSelectBtn != null){
            _multiSelectSelectBtn.setEnabled(false);
            _multiSelectSelectBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The select button offers select-all and select-none. Both return to onSelect
                    // without an Item param and reach changeMultiselectCheckVisibility(boolean).
                    ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_SELECT_ALL,
                                             null, R.string.Cabinet_Multiselect_Select_All, R.drawable.mnu_icon_select_note, R.drawable.mnu_icon_select_note));
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_SELECT_NONE,
                                             null, R.string.Cabinet_Multiselect_Select_None, R.drawable.mnu_icon_unselect, R.drawable.mnu_icon_unselect));
                    MainActivity.showActionMenu(_activity, menus, NoteListViewFragment.this, v);
                }
            });
        }
        if(_multiSelectStarBtn != null){
            _multiSelectStarBtn.setEnabled(false);
            _multiSelectStarBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both star entries lead to a placeholder dialog in onSelect.
                    ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_STAR_ADD,
                                             null, R.string.Cabinet_Multiselect_Star_Add, R.drawable.mnu_icon_add_star, R.drawable.mnu_icon_add_star));
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_STAR_REMOVE,
                                             null, R.string.Cabinet_Multiselect_Star_Remove, R.drawable.mnu_icon_remove_star, R.drawable.mnu_icon_remove_star));
                    MainActivity.showActionMenu(_activity, menus, NoteListViewFragment.this, v);
                }
            });
        }
        if(_multiSelectEtcBtn != null){
            _multiSelectEtcBtn.setEnabled(false);
            _multiSelectEtcBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                    boolean includeSharenote = false;
                    boolean includeTemplate = false;
                    // Scans the selection for a share note and a template, and stops as soon as
                    // both have been seen, since nothing else changes the menu.
                    for(Item item : _multiSelectItems){
                        if(item == null) {
                            continue;
                        }
                        if(!includeSharenote && isShareNote(item._metadata)){
                            includeSharenote = true;
                            if(includeTemplate){
                                break;
                            }
                        }
                        if(!includeTemplate && isTemplate(item._metadata)) {
                            includeTemplate = true;
                            if(includeSharenote){
                                break;
                            }
                        }
                    }

                    // With the history bar setting off, "Edit" appears only when at most one note
                    // is selected. A template or share note in the selection hides it in every
                    // case.
                    boolean isVisibleHistoryBar = _userDefaults.getBoolValue("MMJNtHistoryBarShow", true);
                    if(!includeTemplate && (!includeSharenote && (isVisibleHistoryBar || _multiSelectItems.size() <= 1))){
                        menus.add(new UiMenuItem(PopupCommand.CABINET_EDIT_NOTE,
                                                 null, R.string.Cabinet_ContextMenu_Edit, R.drawable.mnu_icon_open_note, R.drawable.mnu_icon_open_note));
                    }
                    if(NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
                        if(!includeSharenote) {
                            menus.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES,
                                                     null, R.string.Cabinet_Multiselect_Export_Button_Label, R.drawable.mnu_icon_send_anytime, R.drawable.mnu_icon_send_anytime));
                        }
                    }
                    // copyNote on folder should not be displayed, that is in Template NoteList.
                    if( FolderTreeViewFragment.getCurrentFolder().getType() != CabinetTreeItem.Type.TEMPLATE ){
                        menus.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE,
                                                 null, R.string.Cabinet_Folder_Copy, R.drawable.mnu_icon_copy_note, R.drawable.mnu_icon_copy_note));
                        // Moving is not offered in the all-notes view, and it needs a folder in
                        // the current drive to move into.
                        if (FolderTreeViewFragment.getCurrentFolder().getType() != CabinetTreeItem.Type.ALL_NOTE) {
                            if (CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId())) {
                                menus.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, null, R.string.Cabinet_Folder_Move, R.drawable.mnu_icon_move_note, R.drawable.mnu_icon_move_note));
                            }
                        }
                    }
                    // Nothing is shown when every entry was filtered out.
                    if (menus.size()>0)
                        MainActivity.showActionMenu(_activity, menus, NoteListViewFragment.this, v);
                }
            });
        }
        if(_multiSelectRevertBtn != null){
            _multiSelectRevertBtn.setEnabled(false);
            _multiSelectRevertBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DmDocumentManager mgr = DmDocumentManager.getInstance();
                    try {
                        // Restores the selected notes in order. The first failure stops the loop
                        // and skips the refresh, leaving the notes before it restored.
                        int count = _multiSelectItems.size();
                        for(int i=0; i<count; i++) {
                            Item item = _multiSelectItems.get(i);
                            mgr.revertFromTrash(item.getDocId());
                        }
                        update(_currentDisplayedFolder, true);
                    } catch (CmException ex) {
                        CmLog.error(ex, "[NoteListViewFragment] :: ERROR restoreNote:");
                        CabinetUtils.dmErrorAnalise(_activity, ex);
                    }
                }
            });
        }
    }
    /**
     * Confirms, then deletes the selected notes. In the trash the message warns of permanent
     * deletion; elsewhere CabinetUtils builds it from the drive and the selected ids.
     */
    private void handleMultiDeleteButtonTap(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
        alertDialogBuilder.setTitle( _res.getString(R.string.Cabinet_Msg_Note_Delete_Title) );
        final String driveId = _currentDisplayedFolder.getDriveId();
        if( _isTrash ) {
            alertDialogBuilder.setMessage( _res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete) );
        }else {
            ArrayList<String> docIds = new ArrayList<String>();
            for(Item item : _multiSelectItems) {
                docIds.add( item.getDocId() );
            }
            alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(true, driveId, docIds, null));
        }
        alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mutable holders let the anonymous callbacks report back. The list is refreshed
                // only if at least one deletion reported success.
                final MutableBoolean needUpdate = new MutableBoolean(false);
                if( driveId != null && !driveId.isEmpty() ) {
                    SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                    final MutableBoolean failure = new MutableBoolean(false);
                    for(Item item : _multiSelectItems) {
                        // Drive notes are deleted through the drive's manager. The failure flag is
                        // checked after each call, and the loop stops once the failure block has
                        // set it.
                        sdDocMan.deleteDocument(item.getDocId(), new SdSuccessBlock() {
                            @Override
                            public Void call() {
                                needUpdate.setValue( true );
                                return null;
                            }
                        }, new SdFailureBlock() {
                            @Override
                            public Void call() {
                                CabinetUtils.sdErrorAnalize(_activity, getArgument());
                                failure.setValue( true );
                                return null;
                            }
                        });
                        if(failure.getValue()){
                            break;
                        }
                    }
                } else {
                    try {
                        DmDocumentManager dm = DmDocumentManager.getInstance();
                        for(Item item : _multiSelectItems) {
                            if(item == null) {
                                continue;
                            }
                            // only document items are deleted
                            if (item._type == Item.DOCUMENT_TYPE) {
                                // In the trash a note is removed for good; elsewhere it is only
                                // moved to the trash.
                                if( _isTrash ) {
                                    dm.deleteDocument( item.getDocId() );
                                } else {
                                    dm.moveToTrash( item.getDocId() );
                                }
                                needUpdate.setValue( true );
                            }
                        }
                    } catch (CmException ex) {
                        CmLog.error(ex, "[NoteListViewFragment] :: ERROR prepareTrashAllDeleteButton.onClick:");
                        CabinetUtils.dmErrorAnalise(_activity, ex);
                    }
                }
                // The folder listeners are told as well, so the counts in the tree follow the
                // deletion.
                if( needUpdate.getValue() ) {
                    NoteListViewFragment.this.update(_currentDisplayedFolder, true);
                    NoteListViewFragment.this._folderChangeEventListener.onFolderChanged();
                    NoteListViewFragment.this._folderChangeEventListener.onFolderOpened(NoteListViewFragment.this._currentDisplayedFolder);
                }
            }
        });
        alertDialogBuilder.setNegativeButton( _res.getString(R.string.Msg_NO), null );
        alertDialogBuilder.setCancelable(false);
        UiAlertDialog alertDialog = new UiAlertDialog( alertDialogBuilder );

        alertDialog.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
    }

    /**
     * Switching on swaps in the multi-select toolbar and empties the selection. The trash gets
     * select and restore, the template folder gets select only, and other folders get select and
     * the extra-actions button; the star button is always hidden. Switching off restores the
     * normal toolbar and also empties the selection.
     */
    private void changeMultiSelectMode(boolean modeOn) {
        if( modeOn ){
            this._multiSelectMode = true;
            this._normalLayout.setVisibility(View.GONE);
            this._multiselectLayout.setVisibility(View.VISIBLE);
            this._multiSelectItems.clear();
            if( _isTrash ) {
                this._multiSelectSelectBtn.setVisibility(View.VISIBLE);
                this._multiSelectStarBtn.setVisibility(View.GONE);
                this._multiSelectEtcBtn.setVisibility(View.GONE);
                this._multiSelectRevertBtn.setVisibility(View.VISIBLE);
            }else{
                boolean tplMode = FolderTreeViewFragment.getCurrentFolder().getType()==CabinetTreeItem.Type.TEMPLATE;
                this._multiSelectSelectBtn.setVisibility(View.VISIBLE);
                this._multiSelectStarBtn.setVisibility(View.GONE);
                this._multiSelectEtcBtn.setVisibility(tplMode?View.GONE:View.VISIBLE);
                this._multiSelectRevertBtn.setVisibility(View.GONE);
            }
            // Sets the enabled states for the empty selection; select is enabled only if the
            // current list holds a document.
            changeMultiselectButtonEnabled();
        }else{
            this._multiSelectMode = false;
            this._multiselectLayout.setVisibility(View.GONE);
            this._normalLayout.setVisibility(View.VISIBLE);
            this._multiSelectItems.clear();
        }
    }
    private void setSearchLabelVisibility(int visibility) {
        if(_searchLabelLeft != null){
            _searchLabelLeft.setVisibility(visibility);
        };
        if(_searchLabelRight != null){
            _searchLabelRight.setVisibility(visibility);
        };
        if(_searchLabel != null){
            _searchLabel.setVisibility(visibility);
        };
    }
    /**
     * The label stays hidden until updateSearchLabel finds an active search.
     */
    private void prepareSearchLabel() {
        _searchLabelLeft = _rootView.findViewById(R.id.cabinet_search_label_left);
        _searchLabelRight = _rootView.findViewById(R.id.cabinet_search_label_right);
        _searchLabel = (TextView)_rootView.findViewById(R.id.cabinet_search_label_center);
        setSearchLabelVisibility(View.GONE);
    }

//--------------------------------------------------------------------------------------------------------------------------
    
    private void prepareNormalView() {
    	
    	// Copied into a final local so the anonymous adapter can use it; it is the same map as
    	// _thumbTaskMap.
    	final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
    	
    	// Built over the current _itemList; the adapter is recreated on every refresh because the
    	// list reference changes.
    	_normalViewAdapter = new ArrayAdapter<Item>(_activity, 0/*res*/, _itemList) {

            @Override
    		public View getView(int position, View convertView, ViewGroup parent) {
            	
            	// サムネイル読み込みタスクのキャンセル
            	if (convertView != null) {
            		// A recycled row may still have a drive thumbnail load running for the item it
            		// showed before. cancel(false) stops a load that has not started and lets one
            		// that is already running finish.
            		Future<?> future = thumbTaskMap.get(convertView);
            		if (future != null) {
           			 	future.cancel(false);
            		}
            	}

            	View returnView;
        	
            	// All three adapters share _itemList, so a grid that is not the current mode draws
            	// empty placeholder views instead of real rows.
            	if (position >= 0
	        		&& _itemList.size() > position && _NoteListMode == NoteListModeType.NoteListModeType_Normal) {
        		
		    		Item currentItem = getItem(position);
				
					// ConvertViewがある場合、TypeをCheckして必要であれば、ViewHolder作成
		    		NormalViewHolder viewHolderBase = null;
		    		// A recycled view is reused only if its holder was built for the same item
		    		// type, since each type inflates a different layout.
		    		if (convertView != null) {
		    			viewHolderBase = (NormalViewHolder)convertView.getTag();
		    			// A type mismatch drops the holder, so a new view of the right layout is
		    			// built below.
		    			if (viewHolderBase.getType() != currentItem._type) {
		    				viewHolderBase = null;
		    			}
		    		}
				
		    		if (viewHolderBase == null) {
				
		    			View view = null;

		    			switch (currentItem._type) {
		    			case Item.NEW_DOCUMENT_TYPE: // 新規ノートボタン
						{
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);					
		                    NormalNewButtonViewHolder viewHolder = new NormalNewButtonViewHolder();
				
		                    viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		                    viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
				
		                    // Create-entry rows drop the row background so that only the button
		                    // image shows.
		                    view.setBackgroundDrawable(null);
		                    viewHolder._thumbnail.setImageResource(R.drawable.cabinet_new_note_button);
		            		viewHolder._thumbnail.setOnClickListener(_normalNewButtonOnClickListener);
		                    viewHolder._thumbnail.setOnTouchListener(_normalNewButtonOnTouchListener);
				
		                    viewHolderBase = viewHolder;

		    			} 	break;
				
		    			case Item.DOCUMENT_TYPE: // ドキュメント
						{	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
				
		        			NormalDocumentViewHolder viewHolder = new NormalDocumentViewHolder();
				
		        			viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		                    viewHolder._cabinetSync = (ImageView)view.findViewById(R.id.cabinetSync);
		            		viewHolder._cabinetSyncWait = (ImageView)view.findViewById(R.id.cabinetSyncWait);
		            		viewHolder._multiselectCheck = (ImageView)view.findViewById(R.id.cabinetMultiSelectCheck);
		            		viewHolder._templateIcon = (ImageView)view.findViewById(R.id.cabinetnotetemplateicon);
		            		viewHolder._shareIcon = (ImageView)view.findViewById(R.id.cabinetshareicon);
		        			viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
		            		viewHolder._subText = (TextView)view.findViewById((R.id.subText));
				
		                    int[] tagIds = {
		                            R.id.smallTag1, R.id.smallTag2, R.id.smallTag3,
		                            R.id.smallTag4, R.id.smallTag5, };
		                    viewHolder._tagViews = new ImageView[tagIds.length];
		                    for (int ni = 0; ni < tagIds.length; ++ni) {
		                    	viewHolder._tagViews[ni] =
		                            (ImageView)view.findViewById(tagIds[ni]);
		                    } 
		                    viewHolder._tagOverflow =
		                            (ImageView)view.findViewById(R.id.detailSmallTagOverflow);
				
		                    // Document and folder thumbnails share one touch listener and one
		                    // long-click listener; the item they act on is read from the
		                    // thumbnail's tag.
		                    viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
		                    viewHolder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);
				
		                    // Overwritten by every new document row. In multi-select the row
		                    // background is removed when the row is inflated.
		                    _itemLinearLayout = (LinearLayout)view.findViewById(R.id.cabinetItemLinearLayout);
		                    if(_itemLinearLayout != null && _multiSelectMode == true) {
		                    	_itemLinearLayout.setBackgroundDrawable(null);
				        	}
				        
		                    viewHolderBase = viewHolder;

		        		} 	break;

		    			case Item.FOLDER_TYPE: // フォルダ
						{	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
				
		        			NormalFolderViewHolder viewHolder = new NormalFolderViewHolder();
				
		        			viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		        			viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
				
		                    viewHolder._subText = (TextView)view.findViewById(R.id.subText);
		            		
		                    switch (((CabinetTreeItem) currentItem._content).getType()) {
		                    case SHARED_DRIVE:
		                    	viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
		        				break;
		                    case SHARED_DRIVE_OWN:
		        				viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);
		        				break;
		        			case SHARED_DRIVE_INVITED:
								viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive_invited);
								break;
		                    default:
		        				viewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
		                    	break;
		                    }
		            		viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
		                    viewHolder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);
				
		                    viewHolderBase = viewHolder;
			
			        } 	break;

		    			case Item.NEW_DRIVE_TYPE: // 新規ドライブボタン
						{	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);					
		                    NormalNewDriveViewHolder viewHolder = new NormalNewDriveViewHolder();
		                    viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		                    viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
		                    view.setBackgroundDrawable(null);
		                    viewHolder._thumbnail.setImageResource(R.drawable.cabinet_new_drive_button);
		                    viewHolder._thumbnail.setOnClickListener(_normalNewDriveOnClickListener);
		                    viewHolder._thumbnail.setOnTouchListener(_normalNewButtonOnTouchListener);

		                    viewHolderBase = viewHolder;
		    			}	break;

		                default:
		                	viewHolderBase = null;
		                	break;
		    			}
		                // The holder is stored on the row view so that getTag can find it when the
		                // view is recycled.
		                view.setTag(viewHolderBase);
		    			returnView = view;
				
		    		} else {
		    			returnView = convertView;
		    		}
			
		    		// The thumbnail's tag always points to the item bound now, so listeners
		    		// attached at creation act on the right item after recycling.
		    		viewHolderBase._thumbnail.setTag(currentItem);

		    		// Highlights the row at the grid's selected position, for example the note
		    		// restored from _selectedDocId.
		    		returnView.setActivated((position == _normalView._selectedPosition));
			
		    		// タイトル、ThumbnailImage、日付、tag等
		    		String title = getTitleString(currentItem);
		    		viewHolderBase._mainText.setText(title);
				
		    		switch (viewHolderBase.getType()) {
		    		case Item.NEW_DOCUMENT_TYPE: // 新規ノートボタン
		    			break;
					
		    		case Item.DOCUMENT_TYPE: // ドキュメント
			       
		    			NormalDocumentViewHolder viewHolder = (NormalDocumentViewHolder)viewHolderBase;
				    	
		    			// Passing the row view lets a drive thumbnail load be registered under it
		    			// for later cancellation.
		    			setThumbnailImage(currentItem, viewHolderBase._thumbnail, returnView);
		    			viewHolder._subText.setText(getDateString(currentItem._metadata));
		                prepareTagView(viewHolder, currentItem);
				    	
		                setSyncImageLevel(viewHolder._cabinetSync, currentItem.getDocId());
		                // The sync icon level comes from MainActivity's shared map, and the wait
		                // icon from the flag captured when the list was built.
		                setSyncWaitVisibility(viewHolder._cabinetSyncWait, currentItem);
							
		                // マルチセレクト
		                setMultiselectCheckVisibility(viewHolder._multiselectCheck, currentItem);
		            	
		            	setTemplateIconVisibility(viewHolder._templateIcon, isTemplate(currentItem._metadata));
		            	setShareIconVisibility(viewHolder._shareIcon, isShareNote(currentItem._metadata));
		            	break;
				    	
					
		            case Item.FOLDER_TYPE: // フォルダ
			       	
		            	NormalFolderViewHolder v = (NormalFolderViewHolder)viewHolderBase;

		            	// An invited drive shows its pending status instead of a note count.
		            	if (((CabinetTreeItem) currentItem._content).getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED) {
		            		v._subText.setText(_res.getString(R.string.Cabinet_SdStatusPendingPaiticipate));
		            	} else {
		            		v._subText.setText(getNoteCountString(currentItem._noteCount));
		            	} 		
		                break;
				
		            case Item.NEW_DRIVE_TYPE: // 新規ドライブボタン
								
		            	break;		
		            }
            	}
            	else {
            		// Blank view for positions out of range, or when another layout is active.
            		returnView = new View(_activity);
            	}			

	            return returnView;
        	
            }
        };

        _normalView.setAdapter(_normalViewAdapter);
        _normalView.setOnTouchListener(this);
        // Restores the grid's own scroll position after the adapter swap.
        _normalView.updateScrollPosition();
        
        setNormalViewVisibility();
        // Makes sure the grid redraws with the adapter just created.
        _normalViewAdapter.notifyDataSetChanged();
        
    }

    /**
     * Level 2 when the map holds true for the document, 1 when it holds false, 0 when it has no
     * entry; the icon's drawable picks its image by level.
     */
    private void setSyncImageLevel(ImageView syncImage, String key) {
    	
    	if (MainActivity._docIdToSyncWay.containsKey(key) == true) {
			if (MainActivity._docIdToSyncWay.get(key) == true) {
				syncImage.setImageLevel(2);
			} else {
				syncImage.setImageLevel(1);
			}
		} else {
			syncImage.setImageLevel(0);
		} 
    }
    
    private void setSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
    	
    	// The wait icon shows only if the item was marked as waiting when the list was built and
    	// sync is in use; normal and detail rows collapse it with GONE.
    	if (currentItem._isWaitingSync == true && CabinetUserUtils.isUseSync() == true) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.GONE);
		}	
    }  
    
    /**
     * Same rule as setSyncWaitVisibility, but hidden with INVISIBLE, so the simple row keeps the
     * icon's space and its columns stay aligned.
     */
    private void setSimpleSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
    	
    	if (currentItem._isWaitingSync == true && CabinetUserUtils.isUseSync() == true) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.INVISIBLE);
		}	
    }  
    
    /**
     * Outside multi-select the check is hidden and reset to the unchecked level, so a row reused
     * after leaving multi-select shows no stale check.
     */
    private void setMultiselectCheckVisibility(ImageView checkImage, Item currentItem) {
    	
		if (_multiSelectMode == true) {
			checkImage.setVisibility(View.VISIBLE);
			if ((isMultiSelectItem(currentItem) == true)) {
		    	checkImage.setImageLevel(2);
		    } else {
		    	checkImage.setImageLevel(1);
		    }
		} else {
			checkImage.setVisibility(View.INVISIBLE);
		    checkImage.setImageLevel(1);
		}    
    } 
    
    private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {
    	if (templateFlg) {
    		templateIcon.setVisibility(View.VISIBLE);
    	} else {
    		templateIcon.setVisibility(View.GONE);    		
    	}
    } 
    
    private void setShareIconVisibility(ImageView shareIcon, boolean shareFlg) {
    	if (shareFlg) {
    		shareIcon.setVisibility(View.VISIBLE);
    	} else {
    		shareIcon.setVisibility(View.GONE);    		
    	}
    } 
    
    /**
     * Toggles one document in the selection. If a selected item has the same document id, the item
     * is removed and shown unchecked (level 1); otherwise it is added and shown checked (level 2).
     * The toolbar buttons are then re-evaluated.
     */
    private void changeMultiselectCheckVisibility(ImageView checkImage, Item currentItem) {
    	
    	int itemCount;
    	int i;
    	Item item;
    	boolean bAlready;
    	
    	if (_multiSelectMode == true) { //Check for safety, must check in caller
    		bAlready = false;
    		//Find the same Item in array
    		itemCount = _multiSelectItems.size();
    		for (i = 0; i < itemCount; i++) {
    			item = _multiSelectItems.get(i);
    			if (item.getDocId().equals(currentItem.getDocId()) == true) {
            		bAlready = true;
            		break;
            	}
    		}
    		
    		if (bAlready) { //Change checkmark to uncheck state and remove Item from array
	        	_multiSelectItems.remove(currentItem);
	        	checkImage.setImageLevel(1); //Uncheck state
    		} else { //Change checkmark to check state and add Item to array
	        	_multiSelectItems.add(currentItem);
	        	checkImage.setImageLevel(2); //Check state
    		}
        	
    		changeMultiselectButtonEnabled();
        }
    	
    }
    
    /**
     * Selects or deselects every document in the list; items already in the wanted state
     * are skipped so none is added twice.
     */
    private void changeMultiselectCheckVisibility(boolean bSelect) {
    
    	if (_multiSelectMode == true) { //Check for safety, must check in caller
    		
    		int itemCount;
    		int i;
    		Item item;
    		boolean skip;
    		
    		// Walks every row of the list; only documents take part.
    		itemCount = _itemList.size();
    		for (i = 0; i < itemCount; i++) {
    			item = getItem(i);
    			if (item._type != Item.DOCUMENT_TYPE) {
    				continue;
    			}
    			// Skips items already in the wanted state, so select-all never adds a note twice
    			// and select-none never removes one that is absent.
    			skip = (_multiSelectItems.contains(item) == bSelect);
    			if (skip) {
    				continue;
    			}
    			
    			//Change checkmark to appropriate state
    			
    			int index = getItemIndexForItem(item);
    			if (index < 0) {
    				continue;
    			}
    			
    			ImageView checkImage = null;
    			NormalViewHolder vbase;
    			switch (_NoteListMode) {
    			case NoteListModeType_Normal:
    				NormalDocumentViewHolder nv;
    				// Only rows on screen have a view. Off-screen items are still added or removed
    				// below, and their check is drawn from the selection when getView binds them.
    				View normalView = _normalView.getItemView(index);
    				if (normalView != null) {
    					vbase = (NormalViewHolder)normalView.getTag();
        				if (Item.DOCUMENT_TYPE == vbase.getType()) {
        					nv = (NormalDocumentViewHolder)vbase;
        					checkImage = nv._multiselectCheck;
        				}
    				}
    				break;
    			case NoteListModeType_Detail:
    				DetailViewHolder vd;
    				View detailView = _detailView.getItemView(index);
    				if (detailView != null) {
    					vd = (DetailViewHolder)detailView.getTag();
        				if (Item.DOCUMENT_TYPE == vd.getType()) {
        					DetailDocumentViewHolder v = (DetailDocumentViewHolder)vd;
        					checkImage = v._multiselectCheck;
        				}
    				}
    				break;
    			case NoteListModeType_Simple:
    				SimpleViewHolder vs;
    				View simpleView = _simpleView.getItemView(index);
    				if (simpleView != null) {
    					vs = (SimpleViewHolder)simpleView.getTag();
        				if (Item.DOCUMENT_TYPE == vs.getType()) {
        					SimpleDocumentViewHolder v = (SimpleDocumentViewHolder)vs;
        					checkImage = v._multiselectCheck;
        				}
    				}
    				break;
    			default:
    				checkImage = null;
    				continue;
    			}
    			
    			
    			if (bSelect) {
    				//Add item
    				_multiSelectItems.add(item);
    				if (checkImage != null) {
    					checkImage.setImageLevel(2); //Check state
    				}
    			} else {
    				//Remove item
    				_multiSelectItems.remove(item);
    				if (checkImage != null) {
    					checkImage.setImageLevel(1); //Uncheck state
    				}
    			}
    		}
    		
    		changeMultiselectButtonEnabled();
    		
    	}
	    
    }
    
    /**
     * The actions need at least one selected note. The select menu needs at least one document in
     * the list, selected or not.
     */
    private void changeMultiselectButtonEnabled() {
    	
    	// The same flag drives delete, star, extra actions and restore, including buttons that are
    	// currently hidden.
    	boolean b = (_multiSelectItems.size() > 0);
    	_multiSelectDeleteBtn.setEnabled(b);
    	_multiSelectStarBtn.setEnabled(b);
    	_multiSelectEtcBtn.setEnabled(b);
    	_multiSelectRevertBtn.setEnabled(b);
    	
    	//Check if Document exists, then enable btn_multiSelectSelect
    	boolean obExistDoc = false;
    	int i;
    	Item item;
    	for (i = 0; i < _itemList.size(); i++) {
    		item = _itemList.get(i);
    		if (item._type ==  Item.DOCUMENT_TYPE) {
    			obExistDoc = true;
    			break;
    		}
    	}
    	_multiSelectSelectBtn.setEnabled(obExistDoc);
    }
    
    /**
     * Thin wrapper used by handleUpdateNoteTemplate.
     */
    private void changeTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {
    	
    	setTemplateIconVisibility(templateIcon, templateFlg); 
    	
    } 

    /**
     * Touch handler shared by the grids; the detail and simple grids call it from their own
     * listeners. It acts only while the thumbnail preview or a popup is open, and returns true for
     * the moves it handles so the grid does not scroll.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
    	boolean handled = false;
    	
    	if (view instanceof NoteListGridView) {
    		NoteListGridView noteListView = (NoteListGridView)view;
    		CustomMenuView menu = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
    		
    		// Up and cancel are treated the same, so a cancelled touch also converts the preview
    		// into a context menu.
    		switch (event.getAction()) {
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_CANCEL:
    			// サムネイル表示中に指を離したらメニューを閉じてコンテキストメニュー表示
    			if (menu.isThumbViewVisible()) {
    				menu.CloseMenu();
    				Item currentItem = getItem(noteListView._selectedPosition);
    				if (currentItem != null && Item.DOCUMENT_TYPE == currentItem._type) {
    					View currentView = noteListView.getItemView(noteListView._selectedPosition);
    					showItemContextMenu(currentView, currentItem);
    				}
    			}
    			break;
    			
    		case MotionEvent.ACTION_MOVE:
    			if (menu.isThumbViewVisible()) {
    				// Zero means no origin yet. showThumbView resets it, so the first move after
    				// opening the preview becomes the reference point.
    				if (_thumbViewOriginPoint == 0) {
    					_thumbViewOriginPoint = (int)event.getX();
    				}
    				// 開始位置からの移動量でサムネイルをスクロール
    				ThumbView thumbView = menu.getThumbView();
    				// The distance from the origin picks the action. With a margin of 50 and an
    				// origin of 300, x = 320 (20) stops scrolling, x = 240 (-60) scrolls left, and
    				// x = 400 (100) scrolls right.
    				int position = (int)event.getX() - _thumbViewOriginPoint;
    				if (-CabinetDef.THUMBS_VIEW_SCROLL_MARGIN < position
    						&& position < CabinetDef.THUMBS_VIEW_SCROLL_MARGIN) {
    					thumbView.stopScroll();
    				} else if (position <= -CabinetDef.THUMBS_VIEW_SCROLL_MARGIN) {
    					thumbView.scrollLeft();
    				} else {
    					thumbView.scrollRight();
    				}
    				// Clears the grid's drag state, so moving across the preview does not start a
    				// drag.
    				noteListView.clearDragState();
    				handled = true;
    				break;
    			}
    			if (menu.isCurrentPopupVisible()) {
    				noteListView.clearDragState();
    				handled = true;
    			}
    			break;
    			
    		default:
    			break;
    		}
    	}
    	
    	return handled;
    }
	
    /**
     * Folders use their label and documents their metadata title, which is empty for metadata of
     * neither known type. Create and header entries use the String stored as content, which is
     * null for the header.
     */
    private static String getTitleString(Item item) {
        return (Item.FOLDER_TYPE == item._type) ?
                ((CabinetTreeItem)item._content).getLabelName()
                : (Item.DOCUMENT_TYPE == item._type)
                ? (
                		
                (item._metadata instanceof DmDocumentMetaData) ? 
                    ((DmDocumentMetaData)item._metadata).getTitle() :
                (item._metadata instanceof SdDocumentMetaDataBean) ? 
                	((SdDocumentMetaDataBean)item._metadata).getTitle() : 
                "" 
                		)
                		: (String)item._content;
    }
	
	private String getCreatedDateString(Object metadata) {
    	
        // Short date and time in the device locale; metadata of neither known type gives an empty
        // string.
        DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
        
        return
            (metadata instanceof DmDocumentMetaData) ?
                df.format(((DmDocumentMetaData)metadata).getCreate()) :
            (metadata instanceof SdDocumentMetaDataBean) ?
            	df.format(((SdDocumentMetaDataBean)metadata).getContentsCreate()) :
            "";
    }
	
	private String getUpdatedDateString(Object metadata) {
    	
        DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
        
        return
            (metadata instanceof DmDocumentMetaData) ?
                df.format(((DmDocumentMetaData)metadata).getUpdate()) :
            (metadata instanceof SdDocumentMetaDataBean) ?
            	df.format(((SdDocumentMetaDataBean)metadata).getContentsUpdate()) :
            "";
    }

	/**
	 * The date follows the sort key: "create" shows the creation time, and any other key shows the
	 * update time.
	 */
	private String getDateString(Object metadata) {
		if (MainActivity.getNoteListSortKey().equals("create")) {
			// 作成日時
			return getCreatedDateString(metadata);
		} else {
			// 更新日時
			return getUpdatedDateString(metadata);
		}
	}
	
	/**
	 * Only local metadata carries a template flag; drive notes and missing metadata count as
	 * non-templates.
	 */
	private boolean isTemplate(Object metaData) {
		if (metaData instanceof DmDocumentMetaData) {
			DmDocumentMetaData meta = (DmDocumentMetaData)metaData;
			return meta.getTemplateFlg();
		} else {
			return false;
		}
	}

	/**
	 * Unknown or null metadata yields "", so isShareNote returns false for it.
	 */
	private static String getMimeType(Object metaData) {
		if (metaData instanceof DmDocumentMetaData) {
			return ((DmDocumentMetaData)metaData).getMimeType();
		} else if (metaData instanceof SdDocumentMetaDataBean) {
			return ((SdDocumentMetaDataBean)metaData).getContentsMimeType();
		}
		return "";
	}
	
	private static boolean isShareNote(Object metaData) {
		return getMimeType(metaData).equals("application/vnd.zenvitec.model.atshare");
	}

	/**
	 * The count is followed directly by a localized suffix, so 12 notes show as "12" plus the
	 * suffix.
	 */
	private String getNoteCountString(int noteCount) {
		return noteCount + _res.getString(R.string.Cabinet_Note);
	}
	
	/**
	 * Together, the three visibility setters make exactly one grid visible; INVISIBLE keeps the
	 * hidden grids laid out.
	 */
	private void setNormalViewVisibility() {
		if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
			_normalView.setVisibility(View.VISIBLE);
		} else {
			_normalView.setVisibility(View.INVISIBLE);
		}
	}

	private void setDetailViewVisibility() {
		if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
			_detailView.setVisibility(View.VISIBLE);
		} else {
			_detailView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setSimpleViewVisibility() {
		if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
			_simpleView.setVisibility(View.VISIBLE);
		} else {
			_simpleView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 指定したアイテムに表示されるタグを取得
	 * 
	 * @param item 取得したいタグを含むアイテム
	 * 
	 * @return タグ情報リスト
	 */
	private List<?> getDisplayTagInfos(Item item) {
		// Returns TdTagInfoBean entries for local and special folders and SdTagBean entries for
		// drive folders; callers check the type of each entry. On error, or for any other folder
		// type, the list is empty.
		List tagInfos;

		try {
			switch (_currentDisplayedFolder.getType()) {
			case ALL_NOTE:		// 全てのノート、ゴミ箱、テンプレートフォルダ
			case RECYCLE_BIN:
			case TEMPLATE:
				// 該当ノートのタグをすべて表示。
				tagInfos = new ArrayList<TdTagInfoBean>();
				DmDocumentManager dm = DmDocumentManager.getInstance();
				ArrayList<?> tags = dm.getTagIdListForDocument(item.getDocId());
				for (Object tag : tags) {
					tagInfos.add(dm.getTag((String)tag));
                }
				break;
			case LOCAL_ROOT:	// ローカルドライブ	
			case LOCAL_FOLDER:	// ローカルドライブのフォルダ
				// すでに選択されているタグは表示しない。
				tagInfos = new ArrayList<TdTagInfoBean>();
				dm = DmDocumentManager.getInstance();
				tags = dm.getTagIdListForDocument(item.getDocId());
				// A local folder is a tag path, so the tags it already implies are removed and
				// only the note's other tags are shown on the row.
				ArrayList<?> currentTags = TdUtils.getTagNameList(_currentDisplayedFolder.getAbsPath());
				tags.removeAll(currentTags);
				for (Object tag : tags) {
					tagInfos.add(dm.getTag((String)tag));
				}
				break;
			case SHARED_DRIVE: // 共有ドライブ用
			case SHARED_DRIVE_OWN: // 共有ドライブ用
			case SHARED_DRIVE_FOLDER: // 共有ドライブのフォルダ
				// すでに選択されているタグは表示しない。
				SdDriveDocumentManager ddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(
						item.getDriveId());
				// Drive notes are looked up in the manager of the item's own drive.
				List<String> tags2 = ddmgr.getTagNameListForDocument(item.getDocId());
				currentTags = TdUtils.getTagNameList(_currentDisplayedFolder.getAbsPath());
				tags2.removeAll(currentTags);
				tagInfos = ddmgr.getTags(tags2);
				break;
			default:
				tagInfos = new ArrayList<SdTagBean>();
				break;
			}
		} catch (CmException ex) {
			CmLog.error(ex, "[NoteListViewFragment] :: ERROR getDisplayTagInfos:");
			CabinetUtils.dmErrorAnalise(_activity, ex);
			tagInfos = new ArrayList<SdTagBean>();
		}
		return tagInfos;
	}

	/**
	 * タグ表示準備
	 * 
	 * @param holder
	 * @param item
	 */
	private void prepareTagView(NormalDocumentViewHolder holder, Item item) {
		// Shows up to one tag per slot, but keeps the last slot for the overflow mark when the
		// note has at least as many tags as there are slots. With five slots, four tags show four;
		// five tags show four plus overflow; seven tags also show four plus overflow.
		List<?> tagInfos = getDisplayTagInfos(item);
		boolean isOverflow = false;
		if (tagInfos.size() >= holder._tagViews.length) {
			isOverflow = true;
		}

		// タグの表示準備
		int count = Math.min(holder._tagViews.length, tagInfos.size());
		if (isOverflow) {
			// 一つ分スペースを空ける
			count--;
		}

		int i = 0;
		for (; i < count; i++) {
			ImageView v = holder._tagViews[i];
			Object tagInfo = tagInfos.get(i);
			int iconColor = 0;
			if(tagInfo instanceof TdTagInfoBean){
				iconColor = (int)((TdTagInfoBean)tagInfo).color;
			}else{
				iconColor = ((SdTagBean)tagInfo).getColor();
			}
			v.setImageResource(CabinetUtils.getSmallTagImageID(iconColor));
			v.setVisibility(View.VISIBLE);
		}
		for (; i < holder._tagViews.length; i++) {
			holder._tagViews[i].setVisibility(View.GONE);
		}

		// With no tags the first slot is made INVISIBLE rather than GONE, so the row keeps its
		// height.
		if (tagInfos.size() == 0) {
			// タグがない場合
			holder._tagViews[0].setVisibility(View.INVISIBLE);
		}

		holder._tagOverflow.setVisibility(isOverflow ? View.VISIBLE : View.GONE);
	}

	/**
	 * A _tagLayout of zero selects the compact colour dots, anything else the labelled tags, and
	 * the unused set is hidden. Overflow appears only when the tags exceed the slots: with twelve
	 * dots, twelve tags show twelve, and thirteen show twelve plus overflow.
	 */
	private void prepareDetailTagView(DetailDocumentViewHolder holder, Item item) {
		List<?> tagInfos = getDisplayTagInfos(item);
		
		// タグの表示準備
		if(_detailView._tagLayout == 0){
			
			for (int i = 0; i < holder._normalTagViews.length; i++) {
				holder._normalTagViews[i].setVisibility(View.GONE);
			}
			
			boolean isOverflow = false;
			if (tagInfos.size() > holder._smallTagViews.length) {
				isOverflow = true;
			}
		
			int count = Math.min(holder._smallTagViews.length, tagInfos.size());
		
			int i = 0;
			for (; i < count; i++) {
				ImageView v = holder._smallTagViews[i];
				Object tagInfo = tagInfos.get(i);
				int iconColor;
				if(tagInfo instanceof TdTagInfoBean){
					iconColor = (int)((TdTagInfoBean)tagInfo).color;
				}else{
					iconColor = ((SdTagBean)tagInfo).getColor();
				}
				v.setImageResource(CabinetUtils.getSmallTagImageID(iconColor));
				v.setVisibility(View.VISIBLE);
			}
			
			for (; i < holder._smallTagViews.length; i++) {
				holder._smallTagViews[i].setVisibility(View.GONE);
			}

			holder._smallTagOverflow.setVisibility(isOverflow ? View.VISIBLE : View.GONE);
			
		}else{
			
			for (int i = 0; i < holder._smallTagViews.length; i++) {
				holder._smallTagViews[i].setVisibility(View.GONE);
			}
			
			boolean isOverflow = false;
			if (tagInfos.size() > holder._normalTagViews.length) {
				isOverflow = true;
			}
		
			int count = Math.min(holder._normalTagViews.length, tagInfos.size());
		
			int i = 0;
			for (; i < count; i++) {
				DetailNormalTagView v = holder._normalTagViews[i];
				Object tagInfo = tagInfos.get(i);
				int iconColor;
				String tagName;
				if(tagInfo instanceof TdTagInfoBean){
					iconColor = (int)((TdTagInfoBean)tagInfo).color;
					// Local tag beans show their tagId as the label; drive tags show their name.
					tagName = ((TdTagInfoBean)tagInfo).tagId;
				}else{
					iconColor = ((SdTagBean)tagInfo).getColor();
					tagName = ((SdTagBean)tagInfo).getName();
				}
					
				v.setBackgroundResource(CabinetUtils.getTagImageID(iconColor));
				v.setText(tagName);
				v.setVisibility(View.VISIBLE);
			}
			
			for (; i < holder._normalTagViews.length; i++) {
				holder._normalTagViews[i].setVisibility(View.GONE);
			}

			holder._normalTagOverflow.setVisibility(isOverflow ? View.VISIBLE : View.GONE);
			
		}

	}

    private void prepareDetailView()
    {
    	final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;

        _detailViewAdapter = new ArrayAdapter<Item>(_activity,0,_itemList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
            	// 以前のサムネイル作成処理をキャンセル
            	if (convertView != null) {
            		// Same cancellation as in the normal adapter: a load for the view's previous
            		// item must not keep running for a row that now shows another item.
            		Future<?> task = thumbTaskMap.get(convertView);
            		if (task != null) {
            			task.cancel(false);
            		}
            	}
            	View result;
                // Placeholders cover positions out of range and the case where another layout is
                // active, since this adapter shares _itemList with the other two.
                if ((position >= 0) && (_itemList.size() > position) && _NoteListMode == NoteListModeType.NoteListModeType_Detail)
                {
                    final Item currentItem = getItem(position);
                    DetailViewHolder holder = null;
                    // A convert view is reused only if its holder type matches the item; otherwise
                    // a new row is built.
                    if (convertView != null && ((DetailViewHolder)convertView.getTag()).getType() == currentItem._type)
                    {
                        holder = (DetailViewHolder)convertView.getTag();
                    }
                    else
                    {
                        // DetailViewのベースを用意する
                        ViewGroup base = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_base, parent, false);
                        View view = null;
                        switch (currentItem._type)
                        {
                            case Item.FOLDER_TYPE:
                            {
                            	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_folder, parent, false);
                            	DetailFolderViewHolder viewHolder = new DetailFolderViewHolder();
                            	viewHolder._folderName = (TextView) view.findViewById(R.id.folderName);
                                viewHolder._subText = (TextView) view.findViewById(R.id.noteNum);

                                ImageView imageView = (ImageView)view.findViewById(R.id.cabinet_thumb_folder);
                                OutlineCharacterOnActivatedTextView folderNameHeader = (OutlineCharacterOnActivatedTextView)view.findViewById(R.id.folderNameHeader);
                                switch (((CabinetTreeItem)currentItem._content).getType()) {
                                case SHARED_DRIVE:
                                    imageView.setImageResource(R.drawable.design1_thumb_drive);
                                    folderNameHeader.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
                                    break;
                                case SHARED_DRIVE_OWN:
                                    imageView.setImageResource(R.drawable.design1_thumb_mydrive);
                                    folderNameHeader.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
                                    break;
                                case SHARED_DRIVE_INVITED:
                                    imageView.setImageResource(R.drawable.design1_thumb_drive_invited);
                                    folderNameHeader.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
                                    break;
                                default:
                                    break;
                                }
                            	imageView.setOnTouchListener(new View.OnTouchListener() {
                        			@Override
                        			public boolean onTouch(View view, MotionEvent event) {
                        				// Folders drag only on tablets, outside the trash and
                        				// outside multi-select, and drives never drag. Returning
                        				// false lets the grid still receive the touch.
                        				if(CmUtils.isTabletSize() && !_isTrash && !_multiSelectMode) {
                        					switch(event.getAction()){
                        					case MotionEvent.ACTION_DOWN:
                        						// ドライブはドラッグさせない
                    							CabinetTreeItem.Type type = ((CabinetTreeItem)currentItem._content).getType();
                    							if(type != CabinetTreeItem.Type.SHARED_DRIVE && type != CabinetTreeItem.Type.SHARED_DRIVE_OWN){
                        					    	_detailView.startDrag(NoteListGridView.DRAG_FOLDER, null,
                        					    	        event, _multiSelectItems.size()>1);	
                    							}
                    					    	break;
                        					case MotionEvent.ACTION_UP:
            					    			_detailView.stopDrag(event, false);
                        						break;
                        					}
                        				}
            					    	return false;
                        			}
                        		});
                            	holder = viewHolder;
                            }
                            break;

                            // NewButton表示をするドキュメントボタンアイテムの場合
                            case Item.NEW_DOCUMENT_TYPE:
                            {
                                view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_new_button, parent, false);
                                DetailNewButtonViewHolder viewHolder = new DetailNewButtonViewHolder();
                                viewHolder._title = (TextView) view.findViewById(R.id.title);
                                viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnailImage);
                                holder = viewHolder;
                            }
                            break;

                            case Item.NEW_DRIVE_TYPE:
                            {
                                view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_new_drive_button, parent, false);
                                DetailNewDriveViewHolder viewHolder = new DetailNewDriveViewHolder();
                                viewHolder._title = (TextView) view.findViewById(R.id.title);
                                holder = viewHolder;
                            }
                            break;

                            case Item.DOCUMENT_TYPE:
                            {
                                view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_doc, base, false);
                                DetailDocumentViewHolder viewHolder = new DetailDocumentViewHolder();
                                viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                                viewHolder._thumbnail.setOnTouchListener(new View.OnTouchListener() {
                        			@Override
                        			public boolean onTouch(View view, MotionEvent event) {
                        				// A note drags on tablets outside the trash. In
                        				// multi-select only a selected note can start a drag, and
                        				// with more than one note selected the drag carries the
                        				// whole selection.
                        				if(CmUtils.isTabletSize() && !_isTrash && (!_multiSelectMode || isMultiSelectItem(currentItem))){
                        					switch(event.getAction()){
                        					case MotionEvent.ACTION_DOWN:
                        					    // DRAG_NOTE carries the thumbnail path so the drag
                        					    // shadow can show the note's image; DRAG_FOLDER above
                        					    // passes none.
                        					    _detailView.startDrag(NoteListGridView.DRAG_NOTE, currentItem._thumbnailPath,
                        					            event, _multiSelectItems.size()>1);
                        					    break;
                        					case MotionEvent.ACTION_UP:
            					            	_detailView.stopDrag(event, false);
                        						break;
                        					}
                        				}
            					    	return false;
                        			}
                        		});
                                viewHolder._cabinetSync = (ImageView) view.findViewById(R.id.cabinetSync);
                                viewHolder._cabinetSyncWait = (ImageView) view.findViewById( R.id.cabinetSyncWait);
                                viewHolder._multiselectCheck = (ImageView) view .findViewById(R.id.cabinetMultiSelectCheck);
                                viewHolder._templateIcon = (ImageView) view.findViewById(R.id.cabinetnotetemplateicon);
                                viewHolder._shareIcon = (ImageView) view.findViewById(R.id.cabinetshareicon);
                                viewHolder._title = (TextView) view.findViewById(R.id.title);
                                viewHolder._createDate = (TextView) view .findViewById(R.id.createDate);
                                viewHolder._updateDate = (TextView) view .findViewById(R.id.updateDate);

                                // Both tag sets are made visible here; prepareDetailTagView later
                                // hides the set the current tag layout does not use.
                                view.findViewById(R.id.smallTagViews).setVisibility(View.VISIBLE);
                                final int[] smallTagViewIDs = new int[] { R.id.smallTag1, R.id.smallTag2, R.id.smallTag3, R.id.smallTag4, R.id.smallTag5, R.id.smallTag6,
                                        R.id.smallTag7, R.id.smallTag8, R.id.smallTag9, R.id.smallTag10, R.id.smallTag11, R.id.smallTag12 };
                                viewHolder._smallTagViews = new ImageView[smallTagViewIDs.length];
                                for (int i = 0; i < smallTagViewIDs.length; i++) {
                                    viewHolder._smallTagViews[i] = (ImageView) view.findViewById(smallTagViewIDs[i]);
                                }
                                viewHolder._smallTagOverflow = (ImageView) view.findViewById(R.id.detailSmallTagOverflow);

                                view.findViewById(R.id.normalTagViews).setVisibility(View.VISIBLE);
                                final int[] normalTagViewIDs = new int[] { R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5 };
                                viewHolder._normalTagViews = new DetailNormalTagView[normalTagViewIDs.length];
                                for (int i = 0; i < normalTagViewIDs.length; i++) {
                                    viewHolder._normalTagViews[i] = (DetailNormalTagView) view.findViewById(normalTagViewIDs[i]);
                                }
                                viewHolder._normalTagOverflow = (ImageView) view.findViewById(R.id.detailNormalTagOverflow);

                                holder = viewHolder;
                                _itemLinearLayout = (LinearLayout) view .findViewById(R.id.cabinetItemLinearLayout);
                                if (_itemLinearLayout != null && _multiSelectMode) {
                                    _itemLinearLayout.setBackgroundDrawable(null);
                                }
                            }
                            break;
                            default: {}
                        }

                        // The type-specific view goes in front of the base's own children, at
                        // index 0.
                        base.addView(view, 0);
                        convertView = base;
                        convertView.setTag(holder);
                    }
                    // Records the list position the row shows now.
                    holder._position = position;
                    switch (currentItem._type)
                    {
                        case Item.NEW_DOCUMENT_TYPE:
                        {
                            DetailNewButtonViewHolder viewHolder = (DetailNewButtonViewHolder) holder;

                            // タイトルを表示する
                            String title = getTitleString(currentItem);
                            viewHolder._title.setText(title);
                        }
                        break;
                        case Item.FOLDER_TYPE:
                        {
                            DetailFolderViewHolder viewHolder = (DetailFolderViewHolder) holder;
                            String title = getTitleString(currentItem);
                            viewHolder._folderName.setText(title); // フォルダ名

                            // 共有ドライブ招待状態の場合は、NoteNum欄に参加ステータスを表示する
                            if(((CabinetTreeItem)currentItem._content).getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED){
                            	viewHolder._subText.setText(_res.getString(R.string.Cabinet_SdStatusPendingPaiticipate));
                            }
                            // 通常はNote数を表示する
                            else{
                            	String notenum = getNoteCountString(currentItem._noteCount);
                            	viewHolder._subText.setText(notenum);
                            }
                        }
                        break;
                        case Item.NEW_DRIVE_TYPE:
                        {
                            DetailNewDriveViewHolder viewHolder = (DetailNewDriveViewHolder) holder;
                            // タイトルを表示する
                            String title = getTitleString(currentItem);
                            viewHolder._title.setText(title);
                        }
                        break;
                        case Item.DOCUMENT_TYPE:
                        {
                            DetailDocumentViewHolder viewHolder = (DetailDocumentViewHolder) holder;
                            setThumbnailImage(currentItem, viewHolder._thumbnail, convertView);
                            setSyncImageLevel(viewHolder._cabinetSync, currentItem.getDocId());
                            setSyncWaitVisibility(viewHolder._cabinetSyncWait, currentItem);
                            setMultiselectCheckVisibility(viewHolder._multiselectCheck, currentItem);
                            setTemplateIconVisibility(viewHolder._templateIcon, isTemplate(currentItem._metadata));
                            setShareIconVisibility(viewHolder._shareIcon, isShareNote(currentItem._metadata));
                            String title = getTitleString(currentItem);
                            viewHolder._title.setText(title);
                            String createDate = getCreatedDateString(currentItem._metadata);
                            viewHolder._createDate.setText(createDate);
                            String updateDate = getUpdatedDateString(currentItem._metadata);
                            viewHolder._updateDate.setText(updateDate);
                            prepareDetailTagView(viewHolder, currentItem);
                        }
                        break;
                    }
                    // Highlighting is set on every bind, since rows are recycled across positions.
                    convertView.setActivated(position == _detailView._selectedPosition);
                    result = convertView;
                }
                else
                {
                    result = new View(_activity);
                }
                return result;
            }
        };
        _detailView.setAdapter(_detailViewAdapter);    // アダプタを設定
        _detailView.setOnItemClickListener(this);      // 項目選択時に呼ばれるリスナーを設定
        _detailView.setOnItemLongClickListener(this);
        _detailView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener is on the grid itself, so event coordinates are already relative to
				// the grid.
				final NoteListGridView grid = (NoteListGridView) v;
                final int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                	int pos = grid.pointToPosition((int) event.getX(), (int) event.getY());

                    grid.setItemViewActivated(_detailView._selectedPosition, false);
                    grid.setItemViewActivated(pos, true);
                    _detailView._selectedPosition = pos;
                    // A fresh touch replaces any selection restored from _selectedDocId.
                    _selectedDocId = null;
                } else {
                	// ボタンならば選択状態を解除する
                	Item item = getItem(_detailView._selectedPosition);
                	// The new-note and new-drive buttons only stay highlighted
                	// while pressed; on up or cancel the selection goes back to -1.
                	if (null != item && (Item.NEW_DOCUMENT_TYPE == item._type || Item.NEW_DRIVE_TYPE == item._type)) {
	                    if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
	                    	grid.setItemViewActivated(_detailView._selectedPosition, false);
	                    	_detailView._selectedPosition = -1;
	                    }
		            } else if (MotionEvent.ACTION_UP == action) {
		                CustomMenuView customMenu = (CustomMenuView) _activity.findViewById(R.id.CustomMenuView);
		                if (customMenu.isThumbViewVisible()) {
		                	View view = grid.getItemView(_detailView._selectedPosition);
		                	if (item != null && view != null) {
		                		showItemContextMenu(view, item);
		                	}
		                }
		            }
	            }
                // Ends with the shared handler, whose result decides whether the grid also
                // processes the event.
                return NoteListViewFragment.this.onTouch(v, event);
			}
		});
        _detailView.updateScrollPosition();            // スクロール位置を更新

        setDetailViewVisibility();
        _detailViewAdapter.notifyDataSetChanged();
    }

	//////////////////////////////////////////////////
	// シンプルリスト表示の準備
	//////////////////////////////////////////////////
	private void prepareSimpleView()
	{
		// サムネイル処理のタスクを保持するためのMap
		final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;

		// カスタムした ArrayAdapter
		_simpleViewAdapter = new ArrayAdapter<Item>(_activity, 0, _itemList)
		{
			//////////////////////////////////////////////////
			// リスト中のアイテムを描画するメソッド
			//////////////////////////////////////////////////
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{	
				// 前回のタスクをキャンセル
				if (convertView != null) {
					Future<?> task = thumbTaskMap.get(convertView);
					if (task != null) {
						task.cancel(false);
					}
				}
				
				View view;

				// 表示情報がない場合は描画せず終了
				if (position < 0 || _itemList.size() <= position || _NoteListMode != NoteListModeType.NoteListModeType_Simple) {
					// Same placeholder rule as the other adapters.
					view = new View(_activity);
				}
				else {
					ViewHolder holder;
					Item currentItem = getItem(position);

					// Viewが生成されていない場合は Viewを生成する
					if (convertView == null || ((SimpleViewHolder)convertView.getTag()).getType()!=currentItem._type) {
						holder = null;
						ViewGroup baseView;
						View itemView;

						// Default base for documents, folders and the header; the two create
						// entries swap in a header base.
						baseView = (ViewGroup)(getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_base, parent, false));
						itemView = null;
						switch(currentItem._type) {
							case Item.NEW_DOCUMENT_TYPE:
							{
								// The new-note button and the new-drive button
								// replace the default base with the header base. The base inflated
								// above is then discarded.
								baseView = (ViewGroup)(getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header_base, parent, false));
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_new_button, parent, false);
								SimpleNewButtonViewHolder simpleNewButtonHolder = new SimpleNewButtonViewHolder();
								simpleNewButtonHolder._title      = (TextView)  itemView.findViewById(R.id.title);
								simpleNewButtonHolder._thumbnail  = (ImageView) itemView.findViewById(R.id.thumbnailImage);
								holder = simpleNewButtonHolder;
								break;
							}
							case Item.DOCUMENT_TYPE:
							{
								// Inflated against the base so its layout parameters come from the
								// base layout.
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_doc, baseView, false);
								SimpleDocumentViewHolder simpleDocHolder = new SimpleDocumentViewHolder();
								simpleDocHolder._cabinetSync       = (ImageView) itemView.findViewById(R.id.cabinetSync);
								simpleDocHolder._cabinetSyncWait   = (ImageView) itemView.findViewById(R.id.cabinetSyncWait);
								simpleDocHolder._multiselectCheck  = (ImageView) itemView.findViewById(R.id.cabinetMultiSelectCheck);
								simpleDocHolder._templateIcon      = (ImageView) itemView.findViewById(R.id.cabinetnotetemplateicon);
								simpleDocHolder._shareIcon         = (ImageView) itemView.findViewById(R.id.cabinetshareicon);
								simpleDocHolder._title             = (TextView)  itemView.findViewById(R.id.title);
								simpleDocHolder._updateDate        = (TextView)  itemView.findViewById(R.id.updateDate);
								_itemLinearLayout                  = (LinearLayout)itemView.findViewById(R.id.cabinetItemLinearLayout);
								if(_itemLinearLayout != null && _multiSelectMode) {
									_itemLinearLayout.setBackgroundDrawable(null);
								}
								holder = simpleDocHolder;
								break;
							}
							case Item.FOLDER_TYPE:
							{
								CabinetTreeItem.Type cabinetItemType = null;
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_folder, parent, false);
								SimpleFolderViewHolder simpleFolderHolder = new SimpleFolderViewHolder();
								simpleFolderHolder._folderName = (TextView)itemView.findViewById(R.id.folderName);
								ImageView thumbFolder          = (ImageView)itemView.findViewById(R.id.cabinet_thumb_folder);

								cabinetItemType = ((CabinetTreeItem)currentItem._content).getType();
								// Ordinary folders keep the image the layout provides.
								switch(cabinetItemType){
								case SHARED_DRIVE:
									thumbFolder.setImageResource(R.drawable.design1_thumb_drive);
									break;
								case SHARED_DRIVE_OWN:
									thumbFolder.setImageResource(R.drawable.design1_thumb_mydrive);
									break;
								case SHARED_DRIVE_INVITED:
									thumbFolder.setImageResource(R.drawable.design1_thumb_drive_invited);
									break;
								}

								holder = simpleFolderHolder;
								break;
							}
							case Item.HEADER_TYPE:
							{
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header, parent, false);
								SimpleHeaderViewHolder simpleHeaderHolder = new SimpleHeaderViewHolder();
								simpleHeaderHolder._title      = (TextView)  itemView.findViewById(R.id.title);
								simpleHeaderHolder._updateDate = (TextView)  itemView.findViewById(R.id.updateDate);
								holder = simpleHeaderHolder;
								break;
							}
							case Item.NEW_DRIVE_TYPE:
							{
								baseView = (ViewGroup)(getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header_base, parent, false));
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_new_drive_button, parent, false);
								SimpleNewDriveViewHolder simpleNewDriveButtonHolder = new SimpleNewDriveViewHolder();
								simpleNewDriveButtonHolder._title      = (TextView)  itemView.findViewById(R.id.title);
								holder = simpleNewDriveButtonHolder;
								break;
							}
						}
						baseView.addView(itemView, 0);
						// The base becomes the row view and carries the holder as its tag for
						// later reuse.
						convertView = baseView;
						convertView.setTag(holder);
					}
					else {
						holder = (ViewHolder)convertView.getTag();
					}

					// 値をセットする
					((SimpleViewHolder)holder)._position = position;
					switch(currentItem._type) {
						case Item.NEW_DOCUMENT_TYPE: {
							SimpleNewButtonViewHolder itemHolder = (SimpleNewButtonViewHolder)holder;
							String title = getTitleString(currentItem);

							itemHolder._title.setText(title);

							break;
						}
						case Item.DOCUMENT_TYPE: {
							SimpleDocumentViewHolder itemHolder = (SimpleDocumentViewHolder)holder;

							setMultiselectCheckVisibility(itemHolder._multiselectCheck, currentItem);
						
				            setSimpleSyncWaitVisibility(itemHolder._cabinetSyncWait, currentItem);

							setTemplateIconVisibility(itemHolder._templateIcon, isTemplate(currentItem._metadata));
							setShareIconVisibility(itemHolder._shareIcon, isShareNote(currentItem._metadata));
							
							String title = getTitleString(currentItem);
							itemHolder._title.setText(title);
							itemHolder._updateDate.setText(getDateString(currentItem._metadata));

							// ドキュメント名の表示幅を変える
							FolderTreeViewFragment folderTree = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);

							if(folderTree != null){
								Configuration config = getResources().getConfiguration();
								
								// ノートリストビューとフォルダーツリーが表示された状態
								if(folderTree.isOpen){
									if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
										itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_PORTRAIT);
									}
									else{
										itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_LANDSCAPE);
									}
								}
								// ノートリストビューのみ表示された状態
								else{
									if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
										itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_FULL_PORTRAIT);
									}
									else{
										itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_FULL_LANDSCAPE);
									}
								}
							}
							// フォルダーツリーがない状態
							else{
								itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH);
							}

							break;
						}
						case Item.FOLDER_TYPE: {
							SimpleFolderViewHolder itemHolder = (SimpleFolderViewHolder)holder;
							String folderName = getTitleString(currentItem);
							itemHolder._folderName.setText(folderName);
							break;
						}
						case Item.HEADER_TYPE:{
							SimpleHeaderViewHolder itemHolder = (SimpleHeaderViewHolder)holder;
							// ドキュメント名の表示幅を変える
							FolderTreeViewFragment folderTree = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
							
							if(folderTree != null){
								Configuration config = getResources().getConfiguration();
								
								// ノートリストビューとフォルダーツリーが表示された状態
								if(folderTree.isOpen){
										if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
												itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_PORTRAIT);
										}
										else{
												itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_LANDSCAPE);
										}
								}
								// ノートリストビューのみ表示された状態
								else{
										if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
												itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_FULL_PORTRAIT);
										}
										else{
												itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH_FULL_LANDSCAPE);
										}
								}
							}
							// フォルダーツリーがない状態
							else{
								itemHolder._title.setWidth(CabinetDef.SIMPLE_MODE_TITLE_WIDTH);
							}
							
							// 日付の表示をリストの並び順に合わせる
							if(MainActivity.getNoteListSortKey().equals("create")){
								itemHolder._updateDate.setText(R.string.Cabinet_CreateDate);
							}
							else{
								itemHolder._updateDate.setText(R.string.Cabinet_RenewDate);
							}
							
							break;
						}
						case Item.NEW_DRIVE_TYPE: {
							SimpleNewDriveViewHolder itemHolder = (SimpleNewDriveViewHolder)holder;
							String title = getTitleString(currentItem);

							itemHolder._title.setText(title);

							break;
						}
					}

					// 選択状態に応じたアイテムの背景変更
					convertView.setActivated(position == _simpleView._selectedPosition);
					view = convertView;
				}
				return view;
			}
		};

		_simpleView.setAdapter(_simpleViewAdapter);
        _simpleView.setOnTouchListener(new View.OnTouchListener() {
           @Override
            public boolean onTouch(View view, MotionEvent event) {
        	   boolean ret = false;
               NoteListGridView gridView = (NoteListGridView) view;
               switch (event.getAction()) {
               // Touch-down selects the row, starts both press timers, and records the start
               // point, row view and item for the later phases.
               case MotionEvent.ACTION_DOWN:
                   int newPos = gridView.pointToPosition((int)event.getX(), (int)event.getY());
                   gridView.setItemViewActivated(_simpleView._selectedPosition, false);
                   gridView.setItemViewActivated(newPos, true);
                   _simpleView._selectedPosition = newPos;
                   _selectedDocId = null; // ノートの選択状態を解除
                   // タッチ変数初期化
                   initTouchInfo();
                   // The timers are restarted for each touch; initTouchInfo above has already
                   // cancelled any left from the previous one.
                   startShortPressTimer();
                   startLongPressTimer();
                   _touchStartPoint = new Point((int)event.getX(), (int)event.getY());
                   _currentView = gridView.getItemView(_simpleView._selectedPosition);
                   _currentItem = getItem(_simpleView._selectedPosition);
                   break;
               case MotionEvent.ACTION_MOVE:
            	   // ドラッグ判定フラグ
        		   if(pxToDp(_touchStartPoint.x) + CabinetDef.JUDGE_DRAG_MOVE_POINT < pxToDp(event.getX()) ||
        			  pxToDp(_touchStartPoint.x) - CabinetDef.JUDGE_DRAG_MOVE_POINT > pxToDp(event.getX()) ||
        			  pxToDp(_touchStartPoint.y) + CabinetDef.JUDGE_DRAG_MOVE_POINT < pxToDp(event.getY()) ||
        			  pxToDp(_touchStartPoint.y) - CabinetDef.JUDGE_DRAG_MOVE_POINT > pxToDp(event.getY())) {
        			// Moving more than JUDGE_DRAG_MOVE_POINT dp along either axis marks a drag and
        			// stops both timers, so neither the long-press action nor a tap can follow.
        			_dragFlg = true;
               		clearShortPressTimer();
               		clearLongPressTimer();
        		   }
        		   
        		   // Dragging starts only on tablets, and only after the short-press timer has
        		   // fired, so a quick swipe scrolls the grid instead.
        		   if(CmUtils.isTabletSize()){
        		   // 一定タッチ後、一定以上動いていたら、ドラッグ開始(タブレットのみ)
        		   if (_dragFlg && _shortPressFlg && !_startDragFlg && _currentItem != null) {
					// ドラッグ不可アイテムの場合は処理しない
					boolean startDragFlg = true;

					// Documents and folders can be dragged, except shared-drive and
					// own-drive folders. The new-note and new-drive buttons never start a
					// drag.
					if(_currentItem._type == Item.FOLDER_TYPE ||
							_currentItem._type == Item.DOCUMENT_TYPE){

						if(_currentItem._type == Item.FOLDER_TYPE) {
							CabinetTreeItem.Type cabinetItemType = null;
							cabinetItemType = ((CabinetTreeItem)_currentItem._content).getType();
									
							// ドラッグ不可能アイテム
							if(cabinetItemType == CabinetTreeItem.Type.SHARED_DRIVE ||
									cabinetItemType == CabinetTreeItem.Type.SHARED_DRIVE_OWN) {
								startDragFlg = false;
							}
						}
					}
					else {

							// ドラッグ不可能なアイテム
						if (_currentItem._type == Item.NEW_DOCUMENT_TYPE ||
								_currentItem._type == Item.NEW_DRIVE_TYPE)
							startDragFlg = false;
        			}

					if (startDragFlg) {

						// In multi-select only a selected item may start a drag.
						if(_multiSelectMode && !isMultiSelectItem(_currentItem))
								return ret;

						_startDragFlg = true;
						// The long-press action must not fire once a drag is under way.
						clearLongPressTimer();
						if (_currentItem._type == Item.FOLDER_TYPE) { // Drive
							// ドラッグ開始
							_simpleView.startDrag(NoteListGridView.DRAG_FOLDER, null,
							        event, _multiSelectItems.size() > 1);
						} else { // ドキュメント
							_simpleView.startDrag(NoteListGridView.DRAG_NOTE, _currentItem._thumbnailPath,
							        event, _multiSelectItems.size() > 1);
						}
					}
        			}
                    // 一定時間以上押されていなければ以降の処理を行わない
                    if (!_shortPressFlg && !_longPressFlg){
                        return ret;
                    }
        		   }
                   break;
               case MotionEvent.ACTION_UP:
            	   // 一定時間内に離され、動いていなければクリックとして扱う
            	   if (!_shortPressFlg && !_longPressFlg && !_dragFlg) {
            		   // In the trash a tap acts only in multi-select, where it toggles the check;
            		   // trash items are never opened.
            		   if (!_isTrash || (_isTrash && _multiSelectMode)) {
            				if (_currentItem != null) {
            					onItemClickCore(_currentItem);
            				}
            		   }
            	   }
                   // ドラッグ開始していれば終了させる
                   if (_startDragFlg) {
                	   _simpleView.stopDrag(event, true);
                   }
            	   // タッチ変数初期化
                   initTouchInfo();
                   break;
               case MotionEvent.ACTION_CANCEL:
            	   // タッチ変数初期化
                   initTouchInfo();
            	   break;
               }
               // Every action still reaches the shared handler, except the moves that returned
               // early above.
               ret = NoteListViewFragment.this.onTouch(view, event);
               return ret;
            }
		});

       // 現在選択されているポジションにスクロール合わせる
       _simpleView.updateScrollPosition();

        setSimpleViewVisibility();

        _simpleViewAdapter.notifyDataSetChanged();
    }

    /**
     * Divides by densityDpi/160 and truncates: at 480 dpi, 300 px becomes 100 dp, and 302 px also
     * becomes 100.
     */
    private int pxToDp(float px) {
    	Resources resources = getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	float dp = px / (metrics.densityDpi / 160f);
    	return (int)dp;
    }

	/**
	 * Cancels both timers and clears every per-touch field; it runs on down, up and cancel, so no
	 * state carries over between touches.
	 */
	private void initTouchInfo() {
		clearShortPressTimer();
		clearLongPressTimer();
		_shortPressFlg = false;
        _longPressFlg = false;
        _currentView = null;
        _currentItem = null;
        _dragFlg = false;
        _startDragFlg = false;
	}
	private void startShortPressTimer() {
		clearShortPressTimer();
		_shortPressTimer = new UiTimer();
		_shortPressTimer.schedule(new Runnable() {
			@Override
			public void run() {
				// From now on the press counts as held: a drag may start, and lifting is no longer
				// a tap.
				_shortPressFlg = true;
			}
		}, 200); // 200msec
	}
	// 短押しタイマーのクリア
	private void clearShortPressTimer() {
		if (_shortPressTimer != null) {
			_shortPressTimer.cancel();
			_shortPressTimer = null;
		}
	}
	/**
	 * After 600 ms a local note shows its preview, a drive note shows its context menu, and other
	 * rows show nothing. The flag is set in every case, so the release is not a tap. Moving past
	 * the drag threshold, starting a drag or ending the touch cancels the timer first.
	 */
	private void startLongPressTimer() {
		clearLongPressTimer();
		_longPressTimer = new UiTimer();
		_longPressTimer.schedule(new Runnable() {
			@Override
			public void run() {
				if (_currentItem != null && _currentView != null) {
					if (Item.DOCUMENT_TYPE == _currentItem._type) {
						if(_currentItem.getDriveId() == null) {
							showThumbView(_currentView, _currentItem.getDocId());
						} else {
							showItemContextMenu(_currentView, _currentItem);
						}
					}
				}
				_longPressFlg = true;
			}
		}, 600); // 600msec
	}
	// 長押しタイマーのクリア
	private void clearLongPressTimer() {
		if (_longPressTimer != null) {
			_longPressTimer.cancel();
			_longPressTimer = null;
		}
	}

	/**
	 * サムネイル画像を設定する
	 */
	private void setThumbnailImage(Item currentItem, ImageView thumbnail, View nodeView) {
		// サムネイルの画像を読み込み
		if (Item.FOLDER_TYPE == currentItem._type) {
			// Folders get a fixed image by kind and no shadow background.
			final CabinetTreeItem.Type folderType
					= ((CabinetTreeItem)currentItem._content).getType();

			switch (folderType) {
				case SHARED_DRIVE:
					thumbnail.setImageResource(R.drawable.design1_thumb_drive);break;
				case SHARED_DRIVE_OWN:
					thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);break;
				case SHARED_DRIVE_INVITED:
					thumbnail.setImageResource(R.drawable.design1_thumb_drive_invited);break;
				default:
					thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
			}

			thumbnail.setBackgroundResource(0);				
		} else {
			// The decode size follows the current layout, so normal rows decode larger bitmaps
			// than detail and simple rows.
			Size thumbnailSize = getThumbnailSize(_NoteListMode);

			if (null != currentItem._thumbnailPath) {
				// ローカルノートを表示

				//docIdの取得
				String docid = currentItem.getDocId();
				Bitmap bmp;

				if(docid != null) {
					// Local notes check the cache first. A miss decodes the file at the decode
					// size, and the bitmap is cached only if decoding produced one.
					bmp = _imageCache.get(docid);
				}else {
					bmp = null;
				}
				if(bmp == null) {
					bmp = ImageUtils.createBitmapFromFile2(
							currentItem._thumbnailPath, 
							thumbnailSize.width, 
							thumbnailSize.height);
					if ( docid != null && bmp != null ) {
						_imageCache.put( docid, bmp );
					}
				}

				if (null != bmp) {
					Drawable d = new BitmapDrawable(getResources(), bmp);
					thumbnail.setImageDrawable(d);
					d.setCallback(null);
				} else {
					// A missing or unreadable thumbnail shows the question-mark placeholder.
					thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
				}
			} else if (currentItem._metadata instanceof SdDocumentMetaDataBean) {
				// Shared_Drive上の同期しているノートのサムネイル
				String driveId = currentItem.getDriveId();
				String docId = currentItem.getDocId();

				SdDriveManager driveMan = SdDriveManager.getInstance();
				SdDriveDocumentManager docMan = driveMan.getDocumentManagerByDriveId(driveId);

				SdDocumentMetaDataBean metadata = (SdDocumentMetaDataBean)currentItem._metadata;

				// Protected drive notes show a lock instead of any thumbnail.
				if (metadata.isProtected()) {
					// プロテクトノートの場合は鍵アイコンを表示
					thumbnail.setImageResource(R.drawable.design1_lock_note);
				} else {
					// A cached file, if present, is shown at once. The loader is then asked for a
					// thumbnail in either case.
					String thumbnailPath = docMan.getDocumentThumbnailCachePathWithDocId(docId);

					// thumbnailPathがnull、または空の場合は「はてなサムネイル」を表示
					if (null != thumbnailPath && !thumbnailPath.isEmpty()) {
						Drawable drawable = getThumbnailDrawable(thumbnailPath, thumbnailSize);
						thumbnail.setImageDrawable(drawable);
					} else {
						thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
					}

					Future<?> future = SdThumbnailLoader.getInstance()
																	.addTask(
																			driveId,
																			docId,
																			getActivity(),
																			thumbnail,
																			thumbnailSize
																	);

					// Registered under the row view, so a later rebind of that view or a full
					// refresh can cancel it.
					if (null != nodeView) {
						_thumbTaskMap.put(nodeView, future);
					}
				}
			} else {
				// それ以外のノートは「はてなサムネイル」を表示
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}

			// Every note thumbnail, whatever its source, gets the drop-shadow background.
			thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
		}
	}
	
	/**
	 * サムネイルファイルからドローアブルオブジェクトを作成する
	 */
	private Drawable getThumbnailDrawable(String thumbnailPath, Size size) {
		// Decodes at the requested size; the BitmapDrawable is created whatever the decoder
		// returns.
		Bitmap bmp = ImageUtils.createBitmapFromFile2(
									thumbnailPath, 
									size.width,
									size.height);

		Drawable drawable = new BitmapDrawable(getResources(), bmp);
		drawable.setCallback(null);

		return drawable;
	}

	/**
	 * 表示モードに対応したサムネイルの大きさを取得する
	 */
	private Size getThumbnailSize(NoteListModeType mode) {
		// Detail and simple layouts share one size; normal, and any other mode, use the normal
		// size.
		Size size = new Size();

		switch (mode) {
			case NoteListModeType_Detail:
				size.width = CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
				size.height = CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW;
				break;
			case NoteListModeType_Simple:
				size.width = CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
				size.height = CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW;
				break;
			default:
				size.width = CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW;
				size.height = CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW;
				break;
		}

		return size;
	}

	/**
	 * サムネイル取得
	 * @param item ノートリストアイテム
	 * @return ノートのサムネイル画像
	 */
	private Bitmap getThumbnailImage(Item item) {
		// Bitmap for home-screen shortcuts. Folders load a fixed image by kind, and notes without
		// a thumbnail path a generic image. Other notes use the cached bitmap, or decode one at
		// the current layout's size.
		Bitmap bmp;

		// サムネイルの画像を読み込み
		if (Item.FOLDER_TYPE == item._type) {
			final CabinetTreeItem.Type folderType
					= ((CabinetTreeItem)item._content).getType();

			switch (folderType) {
				case SHARED_DRIVE:
					bmp = ImageUtils.loadAssetBitmap(R.drawable.design1_thumb_drive);
					break;
				case SHARED_DRIVE_OWN:
					bmp = ImageUtils.loadAssetBitmap(R.drawable.design1_thumb_mydrive);
					break;
				case SHARED_DRIVE_INVITED:
					bmp = ImageUtils.loadAssetBitmap(R.drawable.design1_thumb_drive_invited);
					break;
				default:
					bmp = ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumb_folder);
					break;
			}
		} else {
			if (item._thumbnailPath == null) {
				bmp = ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumbnail_any);
			} else {
				//docIdの取得
				String docid = item.getDocId();
				if(docid != null) {
					bmp = _imageCache.get(docid);
				}else {
					bmp = null;
				}
				if(bmp == null) {
					if(_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
						bmp = ImageUtils.createBitmapFromFile2(
								item._thumbnailPath, 
								CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW, 
								CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
					} else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
						bmp = ImageUtils.createBitmapFromFile2(
								item._thumbnailPath, 
								CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW, 
								CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW);
					} else {
						bmp = ImageUtils.createBitmapFromFile2(
								item._thumbnailPath, 
								CabinetDef.DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW, 
								CabinetDef.DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW);
					}

					if ( docid != null ) {
						_imageCache.put( docid, bmp );
					}
				}
			}
		}

		return bmp;
	}

	/**
	 * Starts the editor with the command "copyFromTemplate" and the ids and contents file taken
	 * from options. The new note goes into the current folder's drive with that folder's tags.
	 */
	private void createDocumentFromDocumentTemplate(CmContext options) {
		// Sync起動中フラグ
		static_startSyncFlg = com.zenvitec.noteanytime.MainActivity.getStartSyncFlg();

		PromotionDialogManager.Instance().countupNewDocumentCount();

		// テンプレートから編集画面へ移動。
		Intent intent = new Intent(_activity, EditorActivity.class);

		intent.putExtra("command", "copyFromTemplate");
		intent.putExtra("docid", (String)options.getExtData("entityId"));
		intent.putExtra("noteTemplateDocId", (String)options.getExtData("noteTemplateDocId"));
		intent.putExtra("contentsFile", (File)options.getExtData("storageFile"));
		intent.putExtra("driveid", _currentDisplayedFolder.getDriveId());
		ArrayList<CharSequence> stringTags = getTagNameStringList(_currentDisplayedFolder.getAbsPath());
		intent.putCharSequenceArrayListExtra("tags", stringTags);

		_activity.startActivity(intent);
		_activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
	}

	/**
	 * Opens a template as the basis for a new note. It is ignored while a task is busy, and
	 * refused with an alert while the tag database is locked.
	 */
	private void copyAndEditNoteAsNew(Object content) {			
		// 処理中は無視する
		if (CmTaskManager.getInstance().isBusy()) {
			return;
		}

		if (content instanceof NoteListViewFragment.Item) {
			Item item = (Item)content;
			if (Item.DOCUMENT_TYPE == item._type) {
				if (MainActivity.getTagDBLockedFlg() == true) {
					CabinetUtils.showCabinetAlertDialog(_activity, _res.getString(R.string.Cabinet_Msg_Error_Sync_Stop));
				} else {
					NtUserDefaults defaults = NtUserDefaults.getInstance();

					// Records this template as the most recently used one and forgets the last
					// used sheet.
					defaults.setValue("MostRecentUsedNoteTemplateId", item.getDocId());
					defaults.removeValue("MostRecentUsedSheetId");

					// Sync起動中フラグ
					static_startSyncFlg = com.zenvitec.noteanytime.MainActivity.getStartSyncFlg();

					// テンプレートフォルダではタグを付与しない
					boolean enableReflection = true;
					// Notes made from the template folder get no folder tags; elsewhere the editor
					// is asked to give default tags.
					if (_currentDisplayedFolder.equals(FolderTreeViewFragment.TEMPLATE_FOLDER_INFO)) {
						enableReflection = false;
					}

					// テンプレートから編集画面へ移動。
					Intent intent = new Intent(_activity, EditorActivity.class);

					intent.putExtra("command", "copyFromTemplateAsNew");
					intent.putExtra("docid", item.getDocId());
					intent.putExtra("driveid", item.getDriveId());
					intent.putExtra("giveTags", enableReflection); // this give default tags

					_activity.startActivity(intent);
					_activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
				}
			}
		}
	}

	/**
	 * タグ名文字列リストを取得する
	 * @param path フォルダパス
	 * @return タグ名文字列のリスト
	 */
	private static ArrayList<CharSequence> getTagNameStringList(String path) {
		// Copies each tag name into a CharSequence list for the Intent; a null list from TdUtils
		// gives an empty result.
		ArrayList<CharSequence> stringTags = new ArrayList<CharSequence>();

		ArrayList<Object> tags = TdUtils.getTagNameList(path);
		if (null != tags) {
			for (Object tag : tags) {
				stringTags.add((CharSequence)tag);
			}
		}

		return stringTags;
	}

	private void showLibraryViewDialog() {
		if (CmTaskManager.getInstance().isBusy()) {
			// 処理中はダイアログを表示しない
		} else {
			FragmentManager fm = getFragmentManager();

			final String tag = "NoteListViewFragment#showLibraryViewDialog";

			// The tag lookup stops a second tap from stacking another library dialog on the first.
			if (null == fm.findFragmentByTag(tag)) {
				LibraryNoteViewDialog dlg = new LibraryNoteViewDialog();
				dlg.setCmContext(null);
				dlg.show(fm, tag);
			}
		}
	}

	/**
	 * ノートリストビュー更新時に利用
	 *
	 */
	public void updateNoteListView(CabinetTreeItem folderInfo){
		//リストの中身を再度取得
		_itemList = getItemList(folderInfo);
		
		// Old thumbnail loads target rows of the previous list, so they are cancelled before the
		// new adapter binds.
		cancelThumbTaskAll();

		// Only the current layout's adapter is rebuilt. The other grids keep their old adapters,
		// whose getView draws blanks because the mode no longer matches.
		if( _NoteListMode == NoteListModeType.NoteListModeType_Normal ) {
	    	prepareNormalView();
	    }
		else if( _NoteListMode == NoteListModeType.NoteListModeType_Detail ) {
	    	prepareDetailView();
	    }
		else {
	    	prepareSimpleView();
	    }
		
	}

	/**
	 * 表示ボタンを更新する
	 * @param folderInfo フォルダ情報
	 */
	private void updateButtons(CabinetTreeItem folderInfo) {
		// This is the only place _isTrash is set, which is why update() calls it before rebuilding
		// the list.
		final CabinetTreeItem.Type type = folderInfo.getType();

		View imgBtn;

		if (type == CabinetTreeItem.Type.RECYCLE_BIN) {
			_trashDeleteBtn.setVisibility(View.VISIBLE);
			_isTrash = true;
		} else {
			_trashDeleteBtn.setVisibility(View.INVISIBLE);
			_isTrash = false;
		}

		// Member management is offered only for shared and own drives.
		if (_driveMemberBtn != null) {
			// ドライブメンバーボタンの表示/非表示設定
			if ((type == CabinetTreeItem.Type.SHARED_DRIVE) ||
			    (type == CabinetTreeItem.Type.SHARED_DRIVE_OWN)) {

				_driveMemberBtn.setVisibility(View.VISIBLE);
			} else {
				_driveMemberBtn.setVisibility(View.GONE);
			}
		}

		// Multi-select, search and sort are hidden in the drive parent folder.
		final int visibility;
		if (folderInfo.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}

		if (_shareBtn != null) {
		}

		if (_multiSelectBtn != null) {
			_multiSelectBtn.setVisibility(visibility);
		}

		imgBtn = _activity.findViewById(R.id.cabinet_search_button);
		if (imgBtn != null) {
			imgBtn.setVisibility(visibility);
		}

		imgBtn = _activity.findViewById(R.id.cabinet_sort_button);
		if (imgBtn != null) {
			imgBtn.setVisibility(visibility);
		}		
	}

	/**
	 * 検索ラベルを更新する
	 */
	private void updateSearchLabel() {
		// Priority order: tag search, then title or text search, then the nothing-tag search. With
		// none active the label is hidden.
		setSearchLabelVisibility(View.VISIBLE);
		
		int visibility = View.VISIBLE;
		
		/* 検索モードの場合の処理 */
		/*再描画時に検索情報を設定*/
		int resId = 0;
		if (null != MainActivity.getSearchTags()) {
			resId = R.string.Cabinet_Search_Tag;
		} else if (null != MainActivity.getSearchTitleString()
				|| null != MainActivity.getSearchTextString()) {
			resId = R.string.Cabinet_Search_String;
		} else if (MainActivity.getSearchNothings()) {
			resId = R.string.Cabinet_Search_NothingTag;
		} else {
			visibility = View.GONE; 
		}

		// While a search is active, empty-trash is disabled. Otherwise, in the trash it is enabled
		// only if the trash holds something; outside the trash its state is left alone.
		if (0 != resId && _searchLabel != null) {
			_searchLabel.setText(_res.getString(resId));
            // 検索中はゴミ箱から完全に削除するボタンgray out
			_trashDeleteBtn.setEnabled(false);
		} else {
	        if (_isTrash) {
	            //ゴミ箱が空の場合はゴミ箱削除ボタンのgray out処理
	        	if (FolderTreeViewFragment.isTrashEmpty()) {
	        	_trashDeleteBtn.setEnabled(false);
	        	}else {
	        		_trashDeleteBtn.setEnabled(true);
	            }
	        }
        }

		setSearchLabelVisibility(visibility);
	}

	/**
	 * リストを更新する必要があるかチェック
	 * @param folderInfo フォルダ情報
	 * @return 更新する必要がある場合は true を、ない場合は false を返す
	 */
	private boolean isNeedUpdate(CabinetTreeItem folderInfo) {
		// Returns false only for a null folder. For the folder already shown, it first clears the
		// new and updated document marks when the folder has no drive id, and resets
		// static_startSyncFlg if sync has stopped since an editor was opened. It returns true in
		// both those branches too.
		boolean needUpdate = false;

		if (null != folderInfo) {
			if (null == _currentDisplayedFolder) {
				needUpdate = true;
			} else if (!_currentDisplayedFolder.equals(folderInfo)) {
				needUpdate = true;
			} else {
				String driveId = folderInfo.getDriveId();
				// 通知クリアする
				SdDriveDocumentManager sdm = null;
				if (driveId != null && !driveId.isEmpty()) {
					SdDriveManager manager = SdDriveManager.getInstance();
					sdm = manager.getDocumentManagerByDriveId(driveId);
				} else {
					DmDocumentManager dm = DmDocumentManager.getInstance();
					dm.clearNewDocumentIDs();
					dm.clearUpdatedDocumentIDs();
				}
				// Sync was running when the editor opened and has stopped since, so the flag is
				// consumed.
				if (static_startSyncFlg && !com.zenvitec.noteanytime.MainActivity.getStartSyncFlg()) {
					// 同期停止検知してからの画面更新となる。
					needUpdate = true;
					static_startSyncFlg = false;
				} else {
					needUpdate = true;
				}

			}
		}
		return needUpdate;
	}

	/**
	 * フォルダ更新
	 */
	@Override
	public void update(CabinetTreeItem folderInfo, boolean force) {
		// The parent class is told first, whether or not this list refreshes.
		super.update(folderInfo, force);

		if (force || isNeedUpdate(folderInfo)) {
			//ポップアップメニューを閉じる
			CustomMenuView menu = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
			// An open popup or preview refers to rows that are about to be replaced, so it is
			// closed.
			if (null != menu &&(menu.isCurrentPopupVisible() == true || menu.isThumbViewVisible() == true)) {
				//メニュー操作中
				menu.CloseMenu();
			}

			_currentDisplayedFolder = folderInfo;
			// May replace _currentDisplayedFolder with an existing parent before anything is
			// drawn.
			checkCurrentDisplayedFolderExistence();
			if (_folderPathMgr == null) {
				CmLog.debug("NoteListViewFragment update : _folderPathMgr is null");
			} else {
				_folderPathMgr.updateView(_currentDisplayedFolder);

				// Order matters: updateButtons sets _isTrash, which updateSearchLabel and
				// getItemList then read.
				updateButtons(_currentDisplayedFolder);
				updateSearchLabel();
				updateNoteListView(_currentDisplayedFolder);
				// 多重選択モードを再適用する
				if (_multiSelectMode) {
					// changeMultiSelectMode empties the selection, so every refresh in
					// multi-select starts with nothing selected.
					changeMultiSelectMode(true);
				}
			}
		}
	}

	/**
	 * ノートコンテキストが開いたあとの画面更新
	 */
	public void update(String docId) {
		// Called after a note was opened or changed. Its cached thumbnail is dropped so the next
		// bind decodes the new file; a null id clears the whole cache.
		if (docId == null) {
			// docIdがない場合はキャッシュを全てクリアする
			_imageCache.clear();
		} else if (!_imageCache.isEmpty()) {
			_imageCache.remove(docId);
		}
		// The note is highlighted in the rebuilt list.
		_selectedDocId = docId;
		// TEMPLATEフォルダ表示中にテンプレートでないドキュメントの場合、ホームフォルダを表示する
		if (docId != null && FolderTreeViewFragment.getCurrentFolder() == FolderTreeViewFragment.TEMPLATE_FOLDER_INFO) {
			try {
				DmDocumentManager mgr = DmDocumentManager.getInstance();
				DmDocumentMetaData docInfo = mgr.getDocumentInfo(docId);
				if (!isTemplate(docInfo)) {
					// テンプレートでないドキュメントだった場合、ホームフォルダを表示する
					FolderTreeViewFragment tree = (FolderTreeViewFragment)(getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet));
					if(tree != null) {
						tree.setSelectedFolder(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					} else {
						FolderTreeViewFragment.setCurrentFolder(_activity, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					}
				}
			} catch (CmException exception) {
				// 例外は無視する
			}
		}

		// Not forced; isNeedUpdate decides, and for a non-null folder it returns true.
		update(FolderTreeViewFragment.getCurrentFolder(), false);
	}

	/* 現在表示フォルダの存在チェック */
	private void checkCurrentDisplayedFolderExistence() {
		// A deleted local or drive folder is replaced by its parent, repeating up the tree until
		// an existing folder is found. A drive whose manager is gone is replaced by its parent
		// once.
		switch (_currentDisplayedFolder.getType()) {
			case LOCAL_FOLDER: {
				TdFolderManager fm = TdFolderManager.getInstance();
				// The recursion continues with the parent, so several deleted levels are skipped
				// in one call.
				if(fm.existsFolder(_currentDisplayedFolder.getAbsPath()) == false) {
					// フォルダが存在しない場合は、その親フォルダの情報を取得
					_currentDisplayedFolder = _currentDisplayedFolder.getParent();
					checkCurrentDisplayedFolderExistence();
				}
				break;
			}
			case SHARED_DRIVE:
			case SHARED_DRIVE_OWN: {
				SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(_currentDisplayedFolder.getDriveId());
				if(sd == null)	{
					_currentDisplayedFolder = _currentDisplayedFolder.getParent();
				}
				break;
			}
			case SHARED_DRIVE_FOLDER: {
				SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(_currentDisplayedFolder.getDriveId());
				if (sd != null) {
					if (sd.existsFolder(_currentDisplayedFolder.getAbsPath()) == false) {
						// フォルダが存在しない場合は、その親フォルダの情報を取得
						_currentDisplayedFolder = _currentDisplayedFolder.getParent();
						checkCurrentDisplayedFolderExistence();
					}
				}
				break;
			}
			default:
				// 処理なし
				break;
		}
	}

	@Override
	public void reloadAllView() {
		// Forced rebuild plus notifications, so the folder tree refreshes as well.
		update(_currentDisplayedFolder, true);
		_folderChangeEventListener.onFolderChanged();
		_folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
	}

	/**
	 * メタデータの変更をノートビューに反映する
	 */
	public void refreshNoteViewTitle( String docId, String newTitle){
		// Writes the new title to every listed note with that id and rebuilds the list once if one
		// was found. A failure stops the loop and skips the refresh.
		try {
			DmDocumentManager mgr = DmDocumentManager.getInstance();
			int itemCount = _itemList.size();
			boolean NotifyDataSetChanged = false;
			for( int i = 0; i < itemCount; i++) {
				Item currentItem = getItem(i);
				if (null == currentItem) {
					continue;
				}

				if( Item.DOCUMENT_TYPE == currentItem._type) {
					String currentDocId = currentItem.getDocId();
					if( docId.equals(currentDocId) == true ){
						DmDocumentMetaData docInfo = mgr.getDocumentInfo(docId);
						docInfo.setTitle(newTitle);
						mgr.updateDocumentInfo(docInfo);
						NotifyDataSetChanged = true;
					}
				}
			}
			if (NotifyDataSetChanged) {
				update(_currentDisplayedFolder, true);
			}
		} catch (CmException ex) {
			CmLog.error(ex,"[NoteListViewFragment] :: ERROR refreshNoteViewTitle:");
			CabinetUtils.dmErrorAnalise(_activity, ex);
		}
	}


	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
                // Only the detail grid sends clicks here; the normal and simple grids use their
                // own touch listeners.
                Item currentItem = getItem(position);
                //多重選択操作
                if(_multiSelectMode == true){
                        if(null != currentItem){
                                onItemClickCore(currentItem);
                        }
                }else{
                        // ゴミ箱にいるときにはアイテムはクリックできない
                        if (!_isTrash) {
                                if(null != currentItem){
                                        onItemClickCore(currentItem);
                                }
                        }
                }
        }

    // ---------------------------------------------------------------------------------------------
    // Item click handling.
    // ---------------------------------------------------------------------------------------------
    private void onItemClickCore(Item currentItem){
        // Any other item type falls through and does nothing.
        switch(currentItem._type) {
        case Item.NEW_DOCUMENT_TYPE: // 書庫
        {
            showLibraryViewDialog();
            break;
        }          
        case Item.DOCUMENT_TYPE: // ドキュメント
        {
            // In multi-select a tap only toggles the note's check mark, found through the row view
            // of the current layout; a row without a view is not toggled.
            if(_multiSelectMode){
                int itemIndex = getItemIndexForItem(currentItem);
                
                if(itemIndex >= 0){
                    switch(_NoteListMode){
                        case NoteListModeType_Normal:
                        {
                            // for GridView Adapter
                            View view = _normalView.getItemView(itemIndex);
                            
                            if( null != view )
                            {
                                NormalViewHolder viewHolder = (NormalViewHolder)view.getTag();
                                // Only document holders report DOCUMENT_TYPE, so the cast below is
                                // limited to document rows.
                                if(Item.DOCUMENT_TYPE == viewHolder.getType()){
                                    NormalDocumentViewHolder normalViewHolder = (NormalDocumentViewHolder)viewHolder;
                                    changeMultiselectCheckVisibility(normalViewHolder._multiselectCheck, currentItem);
                                }
                            }
                            break;
                        }
                        case NoteListModeType_Detail:
                        {
                            // for GridView Adapter
                            View view = _detailView.getItemView(itemIndex);
                            
                            if( null != view )
                            {
                                DetailViewHolder viewHolder = (DetailViewHolder)view.getTag();
                                if(Item.DOCUMENT_TYPE == viewHolder.getType()){
                                    DetailDocumentViewHolder detailViewHolder = (DetailDocumentViewHolder)viewHolder;
                                    changeMultiselectCheckVisibility(detailViewHolder._multiselectCheck, currentItem);
                                }
                            }
                            break;
                        }
                        case NoteListModeType_Simple:
                        {
                            // for GridView Adapter
                            View view = _simpleView.getItemView(itemIndex);
                            
                            if( null != view )
                            {
                                SimpleViewHolder viewHolder = (SimpleViewHolder)view.getTag();
                                if(Item.DOCUMENT_TYPE == viewHolder.getType()){
                                    SimpleDocumentViewHolder simpleViewHolder = (SimpleDocumentViewHolder)viewHolder;
                                    changeMultiselectCheckVisibility(simpleViewHolder._multiselectCheck, currentItem);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            else
            {
                // Templates open as a new note copied from them; other notes open for editing.
                if(isTemplate(currentItem._metadata)){
                    copyAndEditNoteAsNew(currentItem);
                }
                else{
                    editNote(currentItem, false);
                }
            }
            break;
        }
        case Item.FOLDER_TYPE: // フォルダ
        {            
            // 選択を解除し選択ID情報を初期化する
            _detailView._selectedPosition = -1;
            _normalView._selectedPosition = -1;
            // シンプルビューでの選択を解除
            _simpleView._selectedPosition = -1;
            _selectedDocId = null;
            // フォルダが選択されたことをリスナーに通知する
            _folderClickListener.onFolderItemClick((CabinetTreeItem) currentItem._content);
            _folderChangeEventListener.onFolderOpened((CabinetTreeItem) currentItem._content);
            break;
        }
        case Item.NEW_DRIVE_TYPE: // ドライブ追加
        {
            showNewDriveDialog();
            break;
        }
        default:
            break;
        }
    }
    
	/**
	 * Does nothing while busy or while the library dialog is open, and share notes only show an
	 * alert. Local notes go straight to the editor; drive notes first pass through
	 * editNoteInDrive.
	 */
	private void editNote(Item currentItem, boolean isReadOnly)
	{
        if(CmTaskManager.getInstance().isBusy()
                || getFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null){
            // ビジーならなにもしない
            // ライブラリダイアログ表示中はアイテムクリック動作させない
            return;
        }
		if(isShareNote(currentItem._metadata))
		{
            String message = CmUtils.getApplicationContext().getResources().getString( R.string.Cabinet_NA_Open_ShareFile_Failed);
            CabinetUtils.showCabinetAlertDialog(_activity, message);
        }
        else
        {
            // _isEditing blocks a second open until onResume runs after the editor returns.
            if(!_isEditing){
                String driveId = currentItem.getDriveId();
                String docId = currentItem.getDocId();
                if(driveId == null || driveId.isEmpty()){
                    startEditorActivity(null, docId, driveId, isReadOnly);
                }
                else{
                    // The opener hands the result back to startEditorActivity; cancelling leaves
                    // the list as it is.
                    editNoteInDrive(_activity, docId, driveId, isReadOnly, new IDriveDocumentEditorOpener(){
						@Override
						public void openDriveDocumentEditor(String copiedDocID,
								String docID, String driveID, boolean isReadOnly) {
							startEditorActivity(copiedDocID, docID, driveID, isReadOnly);
						}
						@Override
						public void onCancel() {
							// do nothing
						}
                    });
                }
            }
        }
	}
    
    /**
     * Compares by identity, so only the very Item object from the current list matches; returns -1
     * when it is absent.
     */
    private int getItemIndexForItem(Item currentItem){
        int itemIndex = -1;
        int itemCount = _itemList.size();
        for(int i = 0; i < itemCount; ++i){
            Item item = getItem(i);
            if(item == currentItem){
                itemIndex = i;
                break;
            }
        }
        return itemIndex;
    }

    /**
     * atSharePathが一致する共有ノートのコピーを検索する
     * @param shareNoteId 共有ノートのパス
     * @return コピー先のドキュメントID。見つからなければnull
     */
    private String searchCopiedShareNoteId(String shareNoteId){
        // Scans every local share note, opening each one's state file to read "atSharePath". The
        // first match wins; null means none matched.
        String result = null;
        DmDocumentManager docMgr = DmDocumentManager.getInstance();
        DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
        cond.setMimeType("application/vnd.zenvitec.model.atshare");
        ArrayList<String> docIds = docMgr.getDocumentIDs(null, cond);
        DmDocumentContentsManager cMgr = DmDocumentContentsManager.getInstance();
        for(String docId : docIds){
            String contentsPath = cMgr.getContentsFilePath(docId, "contents.bin");
            File contentsFile = new File(contentsPath);
            IDmDocumentEditor qEdit = docMgr.newDocumentEditorForQuickEdit();
            qEdit.openStateFile(docId, contentsFile);
            Object atsharePath = qEdit.metaDataForKey("atSharePath");
            if(atsharePath != null && ((String)atsharePath).equals(shareNoteId)){
                result = docId;
                break;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Drive document editing.
    // ---------------------------------------------------------------------------------------------
    
    public interface IDriveDocumentEditorOpener{
    	/**
    	 * Receives the id of the local copy for share notes and null otherwise; the drive flows
    	 * may call it from a background thread.
    	 */
    	public void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean isReadOnly);
    	/**
    	 * Called when the open is abandoned, for example on a discarded drive or a cancel in the
    	 * conflict dialog.
    	 */
    	public void onCancel();
    }
    
    /**
     * Opens a drive share note through a local copy. A quick view supplies the note's company and
     * room ids and is then discarded. An existing copy with the same ids is opened; otherwise the
     * note is first copied to the local drive.
     */
    private static void editShareNoteInDrive(final Activity activity, final String docId, final String driveId, final IDriveDocumentEditorOpener opener){
    	SdDriveDocumentManager sddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
        // とりあえず、quickViewを使う
        final Mutable<IDmDocumentEditor> editor = new Mutable<IDmDocumentEditor>(null);
        sddmgr.quickViewDocument(docId, new SdSuccessBlock(){
            @Override
            public Void call() throws Exception {
                @SuppressWarnings("unchecked")
                Map<String, Object> argMap = this.getArgument();
                editor.setValue((IDmDocumentEditor) argMap.get("editor"));
                return null;
            }
        }, null);
        // Read right after quickViewDocument returns, so only an editor delivered by then is seen;
        // with none, nothing opens.
        IDmDocumentEditor docEditor =  editor.getValue();
        if(docEditor != null){
            // 共有ノートのcompanyId, roomIdを取得する
            Object cID = docEditor.metaDataForKey("collaboCompanyId");
            String companyId;
                if (cID != null) {
                    companyId = (String)cID;
                } else{
                    companyId = null;
                }
            Object rID = docEditor.metaDataForKey("collaboRoomId");
            String roomId;
                if (rID != null) {
                    roomId = (String)rID;
                } else{
                    roomId = null;
                }
            // 関係ないテンポラリなのでとりあえず捨てる
            sddmgr.closeDocument(docEditor, DmDocumentManagerCloseMode.Discard, null, null);

            // companyId, roomIdでコピー済みのノートを検索する
            String copiedDocId = DmDocumentManager.getInstance().searchShareNoteByCompanyIdAndRoomId(companyId, roomId);
            // An earlier copy is reused, so opening the same share note twice does not create a
            // second local copy.
            if(copiedDocId != null){
                // コピー済みのドキュメントが存在している
                opener.openDriveDocumentEditor(copiedDocId, docId, driveId, false);
            }
            else{
                // コピーがなければローカルドライブへコピーしてから開く
                sddmgr.copyDocumentToLocalDrive(docId, new ArrayList<>(), new SdSuccessBlock(){
                    @Override
                    public Void call() throws Exception {
                        Map<String, Object> argMap = getArgument();
                        String copiedDocId = (String) argMap.get("documentId");
                        
                        opener.openDriveDocumentEditor(copiedDocId, docId, driveId, false);
                        
                        return null;
                    }
                    
                }, new SdFailureBlock(){
                    @Override
                    public Void call() throws Exception {
                        // The error is reported on the UI thread, since this block may run on a
                        // worker thread.
                        SdError err = getArgument();
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
                            @Override
                            public void run() {
                                CabinetUtils.sdErrorAnalize(activity, err);
                            }
                        });
                        return null;
                    }
                });
            }
        }
        return;        
    }
    
    // ドライブドキュメントを編集モードでオープンする
    public static void editNoteInDrive(final Activity activity, final String docId, final String driveId, final boolean isReadOnly, final IDriveDocumentEditorOpener opener) {
        
    	 CmTaskManager tm = CmTaskManager.getInstance();
         // ウェイト画面を表示する
         tm.invokeWaitScreenNow();
         
         tm.ensureRunOnBackground(new Runnable() {
            
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                SdDriveManager sdDriveMan = SdDriveManager.getInstance();
                
                final SdDriveDocumentManager sdDocMan
                    = sdDriveMan.getDocumentManagerByDriveId(driveId);
                
                //最新版をダウンロード
                sdDocMan.getDocumentContents(docId, new SdRequestCanceller(),
                        
                        new SdSuccessBlock() {
                            
                            @Override
                            public Void call() throws Exception {
                                if (isReadOnly) {
                                    // 閲覧時
                                    opener.openDriveDocumentEditor(null, docId, driveId, true);
                                }
                                else {
                                    
                                    SdDocumentMetaDataBean docMeta = sdDocMan.getDocumentInfo(docId);
                                    // Share notes are never edited in the drive directly; they go
                                    // through a local copy.
                                    if( "application/vnd.zenvitec.model.atshare".equals(docMeta.getContentsMimeType()) ){
                                		// 共有ノートの場合、分岐する
                                    	editShareNoteInDrive(activity, docId, driveId, opener);
                                    }
                                    else{
                                        // 編集時
                                        // オフライン状態か確認する
                                        boolean offline = false;
                                        Map<String, Object> map = getArgument();
                                        // The success argument may carry an "isOffline" flag; a
                                        // missing flag means online.
                                        if(map.get("isOffline")!=null)
                                        {
                                        	offline = (Boolean)map.get("isOffline");
                                        }

                                        if (offline) {
                                            // オフライン編集の確認ダイアログを表示する
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
                                            alertDialogBuilder.setMessage(R.string.Cabinet_Msg_OfflineEditConfirm);
                                            alertDialogBuilder.setPositiveButton(R.string.Cabinet_Msg_OfflineEdit,
                                            	    new DialogInterface.OnClickListener() {
                                            	        public void onClick(DialogInterface dialog, int id) {
                                                            opener.openDriveDocumentEditor(null, docId, driveId, false);
                                            	        }
                                            	    });
                                            alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL,
                                            	    new DialogInterface.OnClickListener() {
                                            	        public void onClick(DialogInterface dialog, int id) {
                                            	        }
                                            	    });
                                            // Dialogs are built here but shown on the UI thread.
                                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){

    											@Override
    											public Void call() throws Exception {
    												CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
    		                                            return null;
                                            	}});
                                        }
                                        else {
                                        
	                                        // A note with no contents revision yet opens without
	                                        // taking the lock.
	                                        if(docMeta.getContentsRevision() == null){
	                                        	// 新規作成ノートの場合は、ロックを取らずに即編集状態に行くようにする.
	                                            opener.openDriveDocumentEditor(null, docId, driveId, false);
	                                        }
	                                        else if(docMeta.getContentsUpdateFlag())
	                                        {
	                                            // With local changes pending the lock is requested,
	                                            // except during service maintenance, and the editor
	                                            // opens either way.
	                                            if( !sdDocMan.isCloudServiceUnderMaintenance() )
	                                            {
	                                                   sdDocMan.turnOnEditFlag(docId, true);
	                                            }
	                                            
	                                            // エディタを開く
                                                opener.openDriveDocumentEditor(null, docId, driveId, false);
	                                        }
	                                        else{
    	                                        // 他の人がロック中の可能性を潰す
    	                                        String userId = sdDocMan.turnOnEditFlag(docId, false);
    	                                        // A result of "-1" is taken as editable. Any other
    	                                        // id, or null, leads to the conflict dialog, which
    	                                        // names the member when the drive's member map has a
    	                                        // name for that id.
    	                                        if(userId != null && userId.equals("-1")){
    	                                            // 編集可能と判断されたので、editorを開く
                                                    opener.openDriveDocumentEditor(null, docId, driveId, false);
    	                                        }
    	                                        else{
    	                                            // 編集可能ではないと判断されたので、とりあえず閲覧にするか編集にするか尋ねてみる
    	                                            String nickName=null;
    	                                            if(userId != null){
    	                                                Map<String, Object> memInfo=(Map<String, Object>)sdDocMan.memberMap().get(userId);
    	                                                if(memInfo != null){
    	                                                    nickName=(String)memInfo.get("name");
    	                                                }else{
    	                                                    nickName=null;
    	                                                }
    	                                            }
    	                                            final String msg;
    	                                            if (nickName != null && nickName.length() > 0) {
    	                                                // The resource uses "%@" placeholders, which are
    	                                                // turned into "%s" for String.format.
    	                                                String formatStr = activity.getResources().getString(R.string.CabinetSdAlert_ConflictNoticeWithName).replace("%@", "%s");
    	                                                msg = String.format(formatStr, nickName);
    	                                            } else {
    	                                                msg = activity.getResources().getString(R.string.CabinetSdAlert_ConflictNotice);
    	                                            }
    	                                            
    	                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
                                                    alertDialogBuilder.setMessage(msg);
                                                    alertDialogBuilder.setPositiveButton(
                                                            activity.getResources().getString(R.string.CabinetSdContextMenu_OpenAsReadOnly),
                                                    	    new DialogInterface.OnClickListener() {
                                                    	        public void onClick(DialogInterface dialog, int id) {
                                                                    // 直接プレビュー
                                                                    opener.openDriveDocumentEditor(null, docId, driveId, true);
                                                    	        }
                                                    	    });
                                                    
                                                    // The middle choice takes the lock again on a
                                                    // background task and opens for editing anyway.
                                                    alertDialogBuilder.setNeutralButton(
                                                            activity.getResources().getString(R.string.CabinetSdAlert_Open),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                                    // 「開く」ボタン: ロックを取得して編集モードで開く
                                                                    CmTaskManager.getInstance().runOnBackground(new Runnable(){
                                                                        @Override
                                                                        public void run() {
                                                                            // ロックを取得し直す
                                                                            sdDocMan.turnOnEditFlag(docId, true);
                                                                            // 編集モードでエディタを起動する
                                                                            opener.openDriveDocumentEditor(null, docId, driveId, false);
                                                                        }
                                                                        
                                                                    });
                                                                }});
                                                    
                                                    alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL,
                                                    	    new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                                    // Cancelボタンの場合
                                                                    opener.onCancel();
                                                                }});
                                                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){

    														@Override
    														public void run() {
    															CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
    														}});
    	                                        }
	                                        }
                                        }
                                    }
                                }
                                
                                return null;
                                
                            }
                        },
                        
                        new SdFailureBlock() {
                            
                            @Override
                            public Void call() throws Exception {
                                final SdError error = getArgument();
                                // A discarded drive counts as a cancel, and a login error retries
                                // the whole open after a successful login. A cancelled request
                                // does nothing. Other errors are reported on the UI thread, and
                                // deleted or inaccessible drives are also cleared.
                                SdErrCode errorCode = error.getErrCode();
                         
                                // 破棄されたドライブの場合はキャンセル扱い
                                if(errorCode == SdErrCode.DriveIsDiscardError){
                                    opener.onCancel();
                                }
                                else if(error.getErrCode() == SdErrCode.NotLoginError)
                                {
                                    // ログインが完了したら再実行する
                                    tryUserLogin(activity, new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){
                                                @Override
                                                public Void call() throws Exception {
                                                    editNoteInDrive( activity, docId, driveId, isReadOnly,opener);
                                                    
                                                    return null;
                                                }});
                                        }
                                    });
                                }
                                else if(error.getErrCode() == SdErrCode.RequestCancelError){
                                    // 処理を中断させるだけ
                                }
                                else{
                                    // その他のエラー
                                    CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){
                                        @Override
                                        public Void call() throws Exception {
                                            if(error.getErrCode() == SdErrCode.DriveAlreadyDeletedError){
                                                CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
                                            }
                                            else if(error.getErrCode() == SdErrCode.DriveAccessDeniedError){
                                                CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
                                            }
                                            else{
                                                CabinetUtils.sdErrorAnalize(activity, error);
                                            }
                                            return null;
                                        }});
                                }
                                
                                return null;
                            }
                        });
                
                CmTaskManager tm = CmTaskManager.getInstance();
                // Runs after getDocumentContents returns, whatever the outcome.
                tm.revokeWaitScreenNow();
            }
            
        }, null, null);
        
    }
    
    /**
     * Removes the wait screen first so the login interaction is visible. The caller's runnable
     * runs only when the response is non-null with NO_ERROR; on any failure it is never run.
     */
    protected static void tryUserLogin(final Activity curActivity, final Runnable at) throws Exception{
        CmTaskManager tm = CmTaskManager.getInstance();
        tm.revokeWaitScreenNow();
        CabinetUserManager userMgr = new CabinetUserManager();
        userMgr.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack(){
            @Override
            public void callBack(CsResponseBaseAbstract csResponse) {
                if(csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR){
                    at.run();
                }
            }}, 
                                         CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, curActivity);
    }
    
    // ---------------------------------------------------------------------------------------------
    // Helper methods.
    // ---------------------------------------------------------------------------------------------
    protected void startEditorActivity(final String copiedDocId, final String docId, final String driveId, final boolean isReadOnly )
    {
        // Runs on the UI thread, since callers may be on a background task. copiedDocId is null
        // unless a share note was copied.
        CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                _waitingScreen.end();
                _isEditing = true;
                static_startSyncFlg = MainActivity.getStartSyncFlg();
                
                Intent intent = new Intent(_activity, EditorActivity.class);
                intent.putExtra("command", "editNote");
                intent.putExtra("docid", docId);
                intent.putExtra("driveid", driveId);
                intent.putExtra( "IsReadOnly", isReadOnly );
                intent.putExtra("copiedDocId", copiedDocId);

                _activity.startActivity(intent);
                _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                
                return null;
            }});
    }

    /**
     * A drive note can be dumped only once its contents file is local; otherwise a dialog asks for
     * the download first. Local notes go straight on.
     */
    public void dumpNoteForDebug(final String driveId, final String docId, final String docTitle) {
    	SdDriveDocumentManager sd;
    	if (driveId == null || driveId.isEmpty()) {
    		doDumpNoteForDebug(driveId, docId, docTitle);
    	} else {
    		sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
    		File contentsFile = new File(sd.contentsPathWithDocId(docId));
        	if (contentsFile.exists() == false) {
        		CmUtils.confirmDialog("ノートのデバック書き出しに失敗しました。(ノートの本体がありません。本体のダウンロード後に再度実行してください)", "ノートのデバック書き出し", null);
        	} else {
        		doDumpNoteForDebug(driveId, docId, docTitle);
        	}
    	}
    }


    /** デバッグ用にノートのバイナリを書き出す */
    private void doDumpNoteForDebug(final String driveId, final String docId, final String docTitle) {
        // After the user picks a file, writes the note's raw binary on a background task and
        // reports success or failure on the UI thread.
        try {
            // 書き出し先ファイルの選択
            String dfltFileName = NtDocument.getDocumentTitleForFileName(docTitle);
            UiFileSelectDialog.selectFileForWrite(MainActivity.getInitiaHayabusaDocFileDir(), dfltFileName, new String[]{".hybsinternal"}, ".hybsinternal", 0, getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
                @Override
                public void fileSelected(File file, File topdir) {
                    final File outFile = file;
                    // set last note export directory
                    NtUserDefaults.getInstance().setValue("LastAtdocDir" , topdir.getPath());

                    try {
                        CmTaskManager.getInstance().runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                String error_message = null;
                                try {
                                    boolean isSuccess = false;
                                    // Drive notes export from their drive storage by full path;
                                    // local notes by parent folder and file name.
                                    if (driveId != null && driveId.isEmpty() == false) {
                                        SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                                        isSuccess = sd.exportDocumentBinaryFromStorage(docId, outFile.getPath());
                                    } else {
                                        DmDocumentManager dm = DmDocumentManager.getInstance();
                                        isSuccess = dm.exportDocumentBinaryFromStorage(docId, outFile.getParentFile(), outFile.getName(), false);
                                    }
                                    if (isSuccess == true)
                                        error_message = "ノートのデバック書き出しに成功しました。";
                                    else
                                        error_message = "ノートのデバック書き出しに失敗しました。";

                                } catch (Throwable e) {
                                    CmLog.error(e, "NoteListViewFragment#doDumpNoteForDebug: caught an unexpected exception.");
                                    error_message = "ノートのデバック書き出しに失敗しました。";
                                } finally {
                                    if (error_message != null) {
                                        final String errorMsg = error_message;
                                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmUtils.confirmDialog(errorMsg, CmUtils.loadString(R.string.app_name), null);
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    } catch (Throwable e) {
                        CmLog.error(e);
                    }
                }
            });

        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    /**
     * Local notes are opened for quick edit at once. Drive notes are downloaded first and opened
     * from their contents file on the UI thread. If the drive has no manager, nothing happens.
     */
    public void exportNote(final String driveId, final String docId, final String docTitle) {
        if (driveId == null || driveId.isEmpty()) {
            DmDocumentManager dm = DmDocumentManager.getInstance();
            NtDocumentEditorForQuickEdit editor = (NtDocumentEditorForQuickEdit)dm.openEditorForQuickEdit(docId);
            exportNote(editor, docTitle);
        } else {
            final SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
            if (sd != null) {
                CmTaskManager.getInstance().runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        sd.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
                            @Override
                            public Void call() throws Exception {
                                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            File contentsFile = new File(sd.contentsPathWithDocId(docId));
                                            NtDocumentEditorForQuickEdit editor = (NtDocumentEditorForQuickEdit) DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
                                            editor.openStateFile(docId, contentsFile);
                                            exportNote(editor, docTitle);
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                });
                                return (null);
                            }
                        }, new SdFailureBlock() {
                            @Override
                            public Void call() throws Exception {
                                CabinetUtils.sdErrorAnalize(_activity, getArgument());
                                return (null);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * After a file is picked, checks the note's password on a background task if it has one,
     * exports it with its attachments, and shows the outcome. A cancelled password prompt ends
     * silently, and the editor is disposed in every case.
     */
    private void exportNote(final NtDocumentEditorForQuickEdit editor, final String docTitle) {
        try {

            // 書き出し先ファイルの選択
            String dfltFileName = NtDocument.getDocumentTitleForFileName(docTitle);
            UiFileSelectDialog.selectFileForWrite(MainActivity.getInitiaHayabusaDocFileDir(), dfltFileName, new String[]{".atdoc"}, ".atdoc", 0, getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
                @Override
                public void fileSelected(File file, File topdir) {
                    final File outFile = file;
                    // set last note export directory
                    NtUserDefaults.getInstance().setValue("LastAtdocDir" , topdir.getPath());

                    try {
                        CmTaskManager.getInstance().runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                StringBuffer error = new StringBuffer();
                                PBE pbe = null;
                                String error_message = null;
                                try {
                                    // パスワードダイアログ
                                    String pwd = editor.getHashedPassword();
                                    // Only password-protected notes prompt; pbe stays null for
                                    // others.
                                    if (pwd != null) {
                                        try {
                                            pbe = UiPasswordDialog.checkPassword(pwd);
                                        } catch (Exception e) {
                                            CmLog.error(e);
                                            throw new CmException("fatal error during checking pwd.", e);
                                        }
                                        if (pbe == null) {
                                            // ユーザーによるキャンセル
                                            throw new CmException("AP0029", "authentication is canceled.", NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                                        }
                                    }

                                    // Collaboration notes are exported with that flag passed
                                    // through.
                                    boolean isCollabo = editor.isCollabo();

                                    HashMap<String, Object> exportOptions = new HashMap<String, Object>();
                                    HashSet<String> attachmentTickets = NtDocument.attachmentTicketsForExportingAsHayabusadoc(editor.getModelManager().getRootModel(), true, null, true, null);
                                    exportOptions.put("attachmentTickets", attachmentTickets);
                                    // The result picks the message: the success text, else the
                                    // error text collected in the buffer, else the generic error.
                                    boolean isSuccess = NtDocument.exportAsHayabusadoc(exportOptions, editor.getModelManager(), true, outFile, null, error, pbe, null, isCollabo, true);
                                    if (isSuccess == true) {
                                        error_message = CmUtils.loadString(R.string.Msg_ExportSuccess);
                                    } else if (error.length() > 0) {
                                        error_message = error.toString();
                                    } else {
                                        error_message = CmUtils.loadString(R.string.Msg_ExportError);
                                    }
                                } catch (Throwable e) {
                                    if (e instanceof CmException) {
                                        if (((CmException)e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                                            // パスワード認証のキャンセルはエラーにしない
                                            error_message = null;
                                            // Returning from the catch still runs the finally
                                            // block, which disposes the editor; error_message is
                                            // null, so no dialog appears.
                                            return;
                                        }
                                    }
                                    CmLog.error(e, "NoteListViewFragment#exportNote: caught an unexpected exception.");
                                    error_message = CmUtils.loadString(R.string.Msg_ExportError);
                                } finally {
                                    if (editor != null)
                                        editor.dispose();
                                    if (error_message != null) {
                                        final String errorMsg = error_message;
                                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmUtils.confirmDialog(errorMsg, CmUtils.loadString(R.string.app_name), null);
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    } catch (Throwable e) {
                        CmLog.error(e);
                    }
                }
            });

        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    /**
     * ホーム画面にショートカット登録する
     */
    private void createShortcutOnHome(Item item) {
        // Other item types are ignored.
        switch (item._type) {
            // A note shortcut uses its id, title and thumbnail bitmap; a folder shortcut uses its
            // tree item and label.
            case Item.DOCUMENT_TYPE: {
                String docId = item.getDocId();
                String title = getTitleString(item);
                Bitmap icon = getThumbnailImage(item);
                ShortcutManager.createOpenShortcutOnHome(docId, title, icon);
                break;
            }
            case Item.FOLDER_TYPE: {
                CabinetTreeItem info = (CabinetTreeItem)item._content;
                String name = info.getLabelName();
                ShortcutManager.createFolderShortcutOnHome(info, name);
                break;
            }
            default:
                break;
        }
    }

    /**
     * ホーム画面にウィジェットを登録する
     */
    private void createShortcutInWidget(Item item) {
        // Widget entries are keyed by document id for notes and by unique path for folders.
        switch(item._type) {
        	case Item.DOCUMENT_TYPE: // ノート
        	{
	            String docId = item.getDocId();
        	    String title = getTitleString(item);
            	ShortcutManager.createOpenShortcutInWidget(docId, title);
            	break;
        	}
        	case Item.FOLDER_TYPE: // フォルダ
        	{
        	    CabinetTreeItem info = (CabinetTreeItem)item._content;
        	    String uniquePath = info.getUniquePath();
        	    String name = info.getLabelName();
            	ShortcutManager.createFolderShortcutInWidget(uniquePath, name);
            	break;
        	}
        	default:
        		break;
        }
    }
    
    /**
     * ホーム画面にウィジットを解除する
     */
    private void removeShortcutFromWidget(Item item){
        // Removal looks up notes as "Open" by document id and folders as "Folder" by absolute
        // path, the same keys showItemContextMenu passes to isInWidget.
        switch(item._type){
			case Item.DOCUMENT_TYPE: {
				String docId = item.getDocId();
				ShortcutManager.removeShortcutFromWidget("Open", docId);
				break;
			}
			case Item.FOLDER_TYPE: {
				CabinetTreeItem info = (CabinetTreeItem)item._content;
				String absPath = info.getAbsPath();
                ShortcutManager.removeShortcutFromWidget("Folder", absPath);
				break;
			}
			default:
				break;
		}
    }

	/**
	 * Long press on a detail row does nothing while the detail grid drags. Local notes show their
	 * preview; drive notes and folders show their context menu. Missing rows and create entries
	 * return false, so they get no long-press handling.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean ret = true;

		if(_detailView._dragging){
            // ドラッグ中のため処理しない
			return ret;
		}

		final Item currentItem = getItem(position);
		if (null == currentItem) {
			ret = false;
		} else if (Item.DOCUMENT_TYPE == currentItem._type) {
			if (currentItem.getDriveId() == null) {
				showThumbView(view, currentItem.getDocId());
			} else {
				showItemContextMenu(view, currentItem);
			}
		} else if (Item.FOLDER_TYPE == currentItem._type) {
			showItemContextMenu(view, currentItem);
		} else {
			ret = false;
		}

		return ret;
	}
	/**
	 * Skipped while the library dialog is open or in multi-select. Resetting the origin makes the
	 * next move record where preview scrolling is measured from.
	 */
	private void showThumbView(View view, String docId) {
		if ((null == (getFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog")))
				&& (_multiSelectMode == false)) {
			Rect rect = new Rect(0, 0, 0, 0);
			view.getGlobalVisibleRect(rect);
			// Only hosts implementing CabinetActivityInterface can show the preview.
			if (_activity instanceof CabinetActivityInterface) {
				((CabinetActivityInterface)_activity).ShowThumbView(rect, docId, thisViewWidth);
			 	_thumbViewOriginPoint = 0;
			}
		}
	}

	/**
	 * Builds the context menu for a note or a folder and shows it at the view's
	 * on-screen rectangle.
	 */
	private void showItemContextMenu(View view, final Item currentItem) {
		// Notes in the trash get restore and delete only. Other notes get a kind-specific entry:
		// template edit for templates; for drive notes a read-only view and copy-and-edit; for
		// local notes copy-and-edit and make-template. Then follow delete, title, tags, and an
		// Others submenu with move, copy, export and widget entries where they apply. Share notes
		// get no open entries and no export.
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		if (Item.DOCUMENT_TYPE == currentItem._type) { // ノート

            // Trash
            if ( _isTrash ) {
                menus.add(new UiMenuItem(PopupCommand.CABINET_RESTORE_NOTE, currentItem, R.string.Cabinet_Restore));
                menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE, currentItem, R.string.Cabinet_ContextMenu_Delete));
            } else {
                boolean isShared = isShareNote(currentItem._metadata);
                if (isTemplate(currentItem._metadata) == true) {
                    menus.add(new UiMenuItem(PopupCommand.CABINET_NOTETEMPLATE_EDIT, currentItem, R.string.CABINET_EDIT_NOTESTYLE2));
                }
                else if (isShared == false) {
                    // シェアードドライブ上のノートは読み取り専用で開くこともできる
					if (currentItem.isSharedDrive()) {
						menus.add(new UiMenuItem(PopupCommand.CABINET_VIEW_NOTE, currentItem, R.string.CabinetSdContextMenu_OpenAsReadOnly));
					}

					menus.add(new UiMenuItem(PopupCommand.CABINET_COPY_OPEN_NOTE, currentItem, R.string.Cabinet_ContextMenu_CopyNote));

					if (currentItem.isSharedDrive() == false) {
						menus.add(new UiMenuItem(PopupCommand.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE, currentItem, R.string.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE));
					}
                }

			    menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE, currentItem, R.string.Cabinet_ContextMenu_Delete));
			    menus.add(new UiMenuItem(PopupCommand.CABINET_EDIT_TITLE, currentItem, R.string.Cabinet_ContextMenu_Edit_Title));
				menus.add(new UiMenuItem(PopupCommand.CABINET_EDIT_TAG, currentItem, R.string.Cabinet_ContextMenu_Edit_Tag));
 
			    ArrayList<UiMenuItem> submenus = new ArrayList<UiMenuItem>();
			    CabinetTreeItem.Type type = FolderTreeViewFragment.getCurrentFolder().getType();
			    // Move needs a folder in the current drive, and is not offered in the all-notes or
			    // template views.
			    if ((type != CabinetTreeItem.Type.ALL_NOTE) && (type != CabinetTreeItem.Type.TEMPLATE) && CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId()))
			    	submenus.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, currentItem, R.string.Cabinet_Folder_Move));
			    if (type != CabinetTreeItem.Type.TEMPLATE)
			    	submenus.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE, currentItem, R.string.ContextMenu_Copy));
                // ノートのエクスポートは機能が有効な場合のみ
                if (!isShared && NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport))
                    submenus.add(new UiMenuItem(PopupCommand.EXPORT_ATDOC, currentItem, R.string.Menu_ExportNote));
	
	            if(ShortcutManager.isWidgetExist()){
        	        String mimeType = getMimeType(currentItem._metadata);
	
            	    // Widget entries are offered only for notes of the regular note MIME type.
            	    if("application/vnd.zenvitec.model.atdoc".equals(mimeType)){
	                    String key = currentItem.getDocId();
    	                if(ShortcutManager.isInWidget("Open", key)){
        	                submenus.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE, currentItem, R.string.ContextMenu_RemoveFromWidget));
            	        }
                	    else{
                    	    submenus.add(new UiMenuItem(PopupCommand.WIDGET_ADD, currentItem, R.string.ContextMenu_AddToWidget));
	                    }
    	            }
        	    }

			    // The Others submenu is added only if something went into it.
			    if (submenus.size() > 0)
			    	menus.add(new UiMenuItem(submenus, R.string.ContextMenu_TextUnitOthers, 0, 0));
            }
        } else if (Item.FOLDER_TYPE == currentItem._type) { // フォルダ
        	CabinetTreeItem.Type type = ((CabinetTreeItem)currentItem._content).getType();
        	// Local and drive folders get create and delete. Drives get create, paste when the
        	// clipboard has data, members, and a drive submenu: rename and delete need admin
        	// rights, leave is for non-owners.
        	switch (type) {
	        	case LOCAL_FOLDER: {
	        		menus.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
	        		menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_Delete));
	        		break;
	        	}
				case SHARED_DRIVE_OWN:
				case SHARED_DRIVE: {
					menus.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
					if (NtCabinetClipboard.hasData()) {
						menus.add(new UiMenuItem(PopupCommand.CABINET_PASTE, currentItem, R.string.ContextMenu_Paste));
					}

					menus.add(new UiMenuItem(PopupCommand.CABINET_DRIVE_MEMBER, currentItem, R.string.CabinetSdContextMenu_MemberList));
					ArrayList<UiMenuItem> submenus = new ArrayList<UiMenuItem>();
					SdDriveBean drive = SdDriveManager.getInstance().getDriveById(currentItem.getDriveId());
					if (drive.isAdmin()) {
						submenus.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE, currentItem, R.string.CabinetSdContextMenu_EditDriveName));
						submenus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_DRIVE, currentItem, R.string.CabinetSdContextMenu_DeleteDrive));
					}
					if (drive.getOwner() == false) {
						submenus.add(new UiMenuItem(PopupCommand.CABINET_LEAVE_DRVIE, currentItem, R.string.CabinetSdContextMenu_RemoveFromMembers));
					}
					submenus.add(new UiMenuItem(PopupCommand.CABINET_CHECK_DRIVE_USAGE, currentItem, R.string.CabinetSdContextMenu_ConfirmAmountUsed));
					menus.add(new UiMenuItem(submenus, R.string.CabinetSdContextMenu_DriveOperations, 0, 0));
					break;
				}
	        	case SHARED_DRIVE_FOLDER: {
	        		menus.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
	    			menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_Delete));
	    			break;
	        	}
	    		default: {
	    			break;
	    		}
    		}

            // エクスポート
            switch(type){
                case LOCAL_FOLDER:
                case SHARED_DRIVE_FOLDER:
                    // ノートのエクスポートは機能が有効な場合のみ
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport) == true) {
                        // Folder export needs the feature and at least one note below the folder.
                        if (((CabinetTreeItem)currentItem._content).getDescendantNoteCount() > 0) {
                            menus.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES, currentItem, R.string.Menu_ExportNote));
                        }
                    }
                    break;

                default:
                    break;
            }

            // インポート
            switch(type){
                case LOCAL_FOLDER:
                    // ノートのインポートはエクスポート機能が有効な場合のみ
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport) == true)
                        menus.add(new UiMenuItem(PopupCommand.CABINET_IMPORT_NOTES, currentItem, R.string.Menu_ImportNote));
                    break;

                default:
                    break;
            }

            if(ShortcutManager.isWidgetExist()){
            	if(ShortcutManager.isInWidget("Folder", ((CabinetTreeItem)currentItem._content).getAbsPath())){
            		menus.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE, currentItem, R.string.ContextMenu_RemoveFromWidget));
            	}
            	else{
            		menus.add(new UiMenuItem(PopupCommand.WIDGET_ADD, currentItem, R.string.ContextMenu_AddToWidget));
            	}
            }
        }

		Rect rect = new Rect(0, 0, 0, 0);
		view.getGlobalVisibleRect(rect);
		// The menu reports its pick back to onSelect, since this fragment is passed as its
		// listener.
		if (_activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)_activity).ShowContextMenu(menus, this, rect);
		}
	}
	
	/**
	 * ドラッグアンドドロップメニュー表示
	 * @param anchorView
	 * @param params
	 */
	private void showDragContextMenu(View anchorView, DragContextMenuParam params) {
		// Offers to move the dragged folder into the target; only MainActivity hosts show it.
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		menus.add(new UiMenuItem(PopupCommand.DRAG_DROP_MOVE_FOLDER, params, R.string.Cabinet_Folder_Move));
		
		Rect rect = new Rect(0, 0, 0, 0);
		anchorView.getGlobalVisibleRect(rect);
		if(_activity instanceof MainActivity) {
			((MainActivity)_activity).ShowContextMenu(menus, this, rect);
		}
	}

	/**
	 * ノートのドラッグアンドドロップメニュー表示
	 * @param anchorView
	 * @param params
	 */
	private void showDragContextMenuForNote(View anchorView, DragContextMenuParam2 params) {
		// A dropped note is offered copy and move; onSelect handles them through
		// DragContextMenuParam2.
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		menus.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE, params, R.string.ContextMenu_Copy));
		menus.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, params, R.string.Cabinet_Folder_Move));

		Rect rect = new Rect(0, 0, 0, 0);
		anchorView.getGlobalVisibleRect(rect);
		if(_activity instanceof MainActivity) {
			((MainActivity)_activity).ShowContextMenu(menus, this, rect);
		}
	}

	/**
	 * ノートリストのシンクインジケータを表示
	 * @param docID
	 * @param syncWay
	 */
	public void showNoteListSyncInfo(String docID, boolean syncWay){
		// Updates only a row on screen: level 2 or 1 for the sync direction, plus the wait icon.
		// It returns at once if the matching row has no view or a holder of another type.
		int itemCount = _itemList.size();
		for (int iCount = 0; iCount < itemCount; iCount ++) {
			Item item = getItem(iCount);
			if (Item.DOCUMENT_TYPE == item._type) {
				if(docID != null && docID.equals(item.getDocId())){
					if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
						View view = _normalView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.NormalViewHolder viewHolderBase = (NoteListViewFragment.NormalViewHolder)view.getTag();
						if(Item.DOCUMENT_TYPE == viewHolderBase.getType()){
							NoteListViewFragment.NormalDocumentViewHolder viewHolder = (NoteListViewFragment.NormalDocumentViewHolder)viewHolderBase;
							if(syncWay){
								viewHolder._cabinetSync.setImageLevel(2);
							}else{
								viewHolder._cabinetSync.setImageLevel(1);
							}
							viewHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						}else{
							return;
						}
					}else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
						View view = _detailView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.DetailViewHolder viewHolderBase = (NoteListViewFragment.DetailViewHolder)view.getTag();
						if(Item.DOCUMENT_TYPE == viewHolderBase.getType()){
							NoteListViewFragment.DetailDocumentViewHolder viewHolder = (NoteListViewFragment.DetailDocumentViewHolder)viewHolderBase;
							if(syncWay){
								viewHolder._cabinetSync.setImageLevel(2);
							}else{
								viewHolder._cabinetSync.setImageLevel(1);
							}
							viewHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						}else{
							return;
						}
					}else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple){
						View view = _simpleView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.SimpleViewHolder viewHolderBase = (NoteListViewFragment.SimpleViewHolder)view.getTag();
						if(Item.DOCUMENT_TYPE == viewHolderBase.getType()){
							NoteListViewFragment.SimpleDocumentViewHolder viewHolder = (NoteListViewFragment.SimpleDocumentViewHolder)viewHolderBase;
							if(syncWay){
								viewHolder._cabinetSync.setImageLevel(2);
							}else{
								viewHolder._cabinetSync.setImageLevel(1);
							}
							viewHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						}else{
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * ノートリストのシンクインジケータを非表示にする
	 * @param docID
	 */
	public void hideNoteListSyncInfo(String docID){
		// Counterpart of showNoteListSyncInfo: level 0, and the wait icon hidden with GONE in
		// normal and detail rows and INVISIBLE in simple ones.
		int itemCount = _itemList.size();
		for (int iCount = 0; iCount < itemCount; iCount ++) {
			Item item = getItem(iCount);
			if (Item.DOCUMENT_TYPE == item._type) {
				if(docID != null && docID.equals(item.getDocId())){
					if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
						View view = _normalView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.NormalViewHolder viewHolderBase = (NoteListViewFragment.NormalViewHolder)view.getTag();
						if(Item.DOCUMENT_TYPE == viewHolderBase.getType()){
							NoteListViewFragment.NormalDocumentViewHolder viewHolder = (NoteListViewFragment.NormalDocumentViewHolder)viewHolderBase;
							viewHolder._cabinetSync.setImageLevel(0);
							viewHolder._cabinetSyncWait.setVisibility(View.GONE);
						}else{
							return;
						}
					}else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
						View view = _detailView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.DetailViewHolder viewHolderBase = (NoteListViewFragment.DetailViewHolder)view.getTag();
						if(Item.DOCUMENT_TYPE == viewHolderBase.getType()){
							NoteListViewFragment.DetailDocumentViewHolder viewHolder = (NoteListViewFragment.DetailDocumentViewHolder)viewHolderBase;
							viewHolder._cabinetSync.setImageLevel(0);
							viewHolder._cabinetSyncWait.setVisibility(View.GONE);
						}else{
							return;
						}
					}else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple){
						View view = _simpleView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.SimpleViewHolder viewHolderBase = (NoteListViewFragment.SimpleViewHolder)view.getTag();
						if(Item.DOCUMENT_TYPE == viewHolderBase.getType()){
							NoteListViewFragment.SimpleDocumentViewHolder viewHolder = (NoteListViewFragment.SimpleDocumentViewHolder)viewHolderBase;
							viewHolder._cabinetSync.setImageLevel(0);
							viewHolder._cabinetSyncWait.setVisibility(View.INVISIBLE);
						}else{
							return;
						}
					}
				}
			}
		}
	}
	
	/** {@inheritDoc} MenuEventListener.onSelect */
	@Override
	public void onSelect(View parent, Object tag, Object params) {
		// Dispatches on the params type: an Item for row menus, the two drag parameter classes for
		// drops, and anything else for toolbar menus such as the multi-select actions.
		if(params instanceof Item) {
			Item item = (Item)params;
			PopupCommand id = (PopupCommand)tag;
			
			switch(id){
			case CABINET_EDIT_NOTE: {
				// Each command first checks that the row kind fits it, and silently does nothing
				// otherwise.
				if (Item.DOCUMENT_TYPE == item._type) {
					if (isTemplate(item._metadata)) {
						copyAndEditNoteAsNew(item);
					}
					else {
						editNote(item,false);
					}
				}
				break;
			}

			case CABINET_VIEW_NOTE:
				// Read-only open; editNote still applies its busy, dialog and share-note checks.
				editNote(item, true);
				break;

			case EXPORT_ATDOC:
				if (Item.DOCUMENT_TYPE == item._type) {
					exportNote(item.getDriveId(), item.getDocId(), NoteListViewFragment.getTitleString(item));
				}
				break;

			case CABINET_COPY_OPEN_NOTE:
				copyAndEditNote(params);
				break;

			case CABINET_DELETE_NOTE:
				deleteNote(params);
				break;

			case CABINET_RESTORE_NOTE:
				restoreNote(params);
				break;

			case CABINET_EDIT_TITLE:
				editNoteTitle(params);
				break;

			case CABINET_EDIT_TAG:
				editNoteTag(params);
				break;

			case CABINET_COPY_NOTE:
				if (Item.DOCUMENT_TYPE == item._type) {
					// A single note is copied or moved from the current folder's tags, through the
					// same dialog as a selection.
					copyNotes(item.getDriveId(), item.getDocId(), _currentDisplayedFolder.getTags());
				}
				break;

			case CABINET_MOVE_NOTE:
				if (Item.DOCUMENT_TYPE == item._type) {
					moveNotes(item.getDriveId(), item.getDocId(), _currentDisplayedFolder.getTags());
				}
				break;

			case CABINET_DUMP_NOTE_FOR_DEBUG:
				if (Item.DOCUMENT_TYPE == item._type) {
					dumpNoteForDebug(item.getDriveId(), item.getDocId(), NoteListViewFragment.getTitleString(item));
				}
				break;

			case CABINET_CREATE_FOLDER:
				if (Item.FOLDER_TYPE == item._type) {
					final CabinetTreeItem folderInfo = (CabinetTreeItem)item._content;
					MainActivity.createNewFolder(_activity, folderInfo, _folderChangeEventListener);
				}
				break;
				
			case CABINET_DELETE_FOLDER: 
				if (Item.FOLDER_TYPE == item._type) {
					final CabinetTreeItem folderInfo = (CabinetTreeItem)item._content;
					MainActivity.deleteFolder(_activity, folderInfo, _folderChangeEventListener);
				}
				break;

			case CABINET_COPY_FOLDER:
				if (Item.FOLDER_TYPE == item._type) {
					MainActivity.copyFolderForContextmenu((CabinetTreeItem)item._content);
				}
				break;

			case CABINET_MOVE_FOLDER:
				if (Item.FOLDER_TYPE == item._type) {
					MainActivity.moveFolderForContextmenu((CabinetTreeItem)item._content);
				}
				break;
				
			case CABINET_PASTE:
				if (Item.FOLDER_TYPE == item._type) {
					// Pastes the clipboard into the folder that was long-pressed, passing the
					// displayed folder as the current one.
					MainActivity.pasteForContextmenu(_activity, (CabinetTreeItem)item._content, _currentDisplayedFolder, _folderChangeEventListener);
				}
				break;
				
			case CABINET_IMPORT_NOTES:
				if (Item.FOLDER_TYPE == item._type) {
					BulkImportActivity.doImport(_activity, (CabinetTreeItem)item._content);
				}
				break;

			case CABINET_EXPORT_NOTES:
				if (Item.FOLDER_TYPE == item._type) {
					BulkImportActivity.doExport(_activity, (CabinetTreeItem)item._content);
				}
				break;

			case CREATE_HOME_SHORTCUT: {
	            createShortcutOnHome(item);
	            break;
			}

			case WIDGET_ADD: {
				createShortcutInWidget(item);
				break;
			}

			case WIDGET_REMOVE:{
				removeShortcutFromWidget(item);
				break;
			}
			
			case CABINET_NOTETEMPLATE_ADD:
				addNoteTemplate(params);
				break;
				
			case CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE: {
				newNoteTemplateBasedOnNote(item);
				break;
			}

			case CABINET_NOTETEMPLATE_REMOVE:
				removeNoteTemplate(params);
				break;
				
			case CABINET_NOTETEMPLATE_EDIT:
				if (Item.DOCUMENT_TYPE == item._type) {
					editNote(item,false);
				}
				break;
				
			case CABINET_DRIVE_MEMBER:
				MainActivity.showDriveMember(_activity, item.getDriveId());
				break;

			case CABINET_LEAVE_DRVIE:
				MainActivity.leaveDrive(_activity, item.getDriveId(), _folderChangeEventListener);
				break;

			case CABINET_CHECK_DRIVE_USAGE:
				MainActivity.checkDriveUsage(_activity, item.getDriveId());
				break;

			case CABINET_RENAME_DRIVE:
				MainActivity.renameDrive(_activity, item.getDriveId(), _folderChangeEventListener);
				break;

			case CABINET_DELETE_DRIVE:
				MainActivity.deleteDrive(_activity, item.getDriveId(), _folderChangeEventListener);
				break;

			default:
				break;
			}
		} else if (params instanceof DragContextMenuParam) {
			// Folder drops put the folder on the clipboard and paste it into the target at once.
			PopupCommand id = (PopupCommand)tag;
			switch(id) {
			case DRAG_DROP_COPY_FOLDER: {
				DragContextMenuParam param = (DragContextMenuParam)params;
				MainActivity.copyFolderForContextmenu(param._from);
				MainActivity.pasteForContextmenu(_activity, param._to, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
				break;
			}
			case DRAG_DROP_MOVE_FOLDER: {
				DragContextMenuParam param = (DragContextMenuParam)params;
				MainActivity.moveFolderForContextmenu(param._from);
				MainActivity.pasteForContextmenu(_activity, param._to, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
				break;
			}
			default:
				break;
			}
		} else if (params instanceof DragContextMenuParam2) {
			PopupCommand id = (PopupCommand)tag;
			switch(id) {
			case CABINET_COPY_NOTE: {
				DragContextMenuParam2 param = (DragContextMenuParam2)params;
				// Note drops use the folder they came from both as the clipboard source path and
				// as the current folder for the paste.
				NoteListViewFragment.copyNoteForContextmenu(param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId());
				MainActivity.pasteForContextmenu(_activity, param._to, param._from, _folderChangeEventListener);
				break;
			}
			case CABINET_MOVE_NOTE: {
				DragContextMenuParam2 param = (DragContextMenuParam2)params;
				NoteListViewFragment.moveNoteForContextmenu(param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId());
				MainActivity.pasteForContextmenu(_activity, param._to, param._from, _folderChangeEventListener);
				break;
			}
			default:
				break;
			}
		} else {
		//マルチセレクトボタンイベント
		PopupCommand id = (PopupCommand)tag;
		// Without an Item or drag param, the tag is a toolbar command.
		switch(id){
			case CABINET_MULTISELECT_SELECT_ALL:
				changeMultiselectCheckVisibility(true);
				break;

			case CABINET_MULTISELECT_SELECT_NONE:
				changeMultiselectCheckVisibility(false);
				break;

			case CABINET_MULTISELECT_STAR_ADD: {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getActivity(), R.style.UiAlertDialogTheme);
				Resources res = getResources();
				alertDialogBuilder.setTitle("スターをつける");
				alertDialogBuilder.setMessage("未実装");
				alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);

				UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
				alertDialog.show(getFragmentManager(), "underconstruction");
				break;
			}

			case CABINET_MULTISELECT_STAR_REMOVE: {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getActivity(), R.style.UiAlertDialogTheme);
				Resources res = getResources();
				alertDialogBuilder.setTitle("スターをはずす");
				alertDialogBuilder.setMessage("未実装");
				alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);

				UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
				alertDialog.show(getFragmentManager(), "underconstruction");
				break;
			}

			case CABINET_EDIT_NOTE:{
				 //選択ノートのUsedListを更新する
	            ArrayList<NtMRUDocList.ItemBase> docItemList = new ArrayList<NtMRUDocList.ItemBase>();
	            boolean bFirst = true;
				// For a selection A, B, C, D, the loop skips A and inserts each later note at the
				// front, giving D, C, B for the recently used list. A is then opened in the editor
				// and multi-select ends.
				for(Item itemSel : _multiSelectItems) {
	                // 先頭の選択ノートは除外し、残りを逆順に追加する
	                if ( bFirst == true ){
	                    bFirst = false;
	                    continue;
	                }
	            	docItemList.add(0,new NtMRUDocList.MinItem(itemSel.getDriveId(), itemSel.getDocId(), false));
				}
				if (!docItemList.isEmpty()) {
					NtMRUDocList mruDocList = NtMRUDocList.getInstance();
		            mruDocList.addUsedDocs(docItemList);
		        } 
	            //先頭の選択ノートを編集する
				editNote(_multiSelectItems.get(0),false);
				changeMultiSelectMode(false);
				break;
			}
			case CABINET_COPY_NOTE: {
				// Copy, move and export act on the selected document ids, with the displayed
				// folder as the source.
				copyNotes(_currentDisplayedFolder.getDriveId(), getSelectDocIds(), _currentDisplayedFolder.getTags());
				break;
			}

			case CABINET_MOVE_NOTE:
				moveNotes(_currentDisplayedFolder.getDriveId(), getSelectDocIds(), _currentDisplayedFolder.getTags());
				break;

			case CABINET_EXPORT_NOTES:
				BulkImportActivity.doExport(_activity, getSelectDocIds(), _currentDisplayedFolder.getDriveId());
				break;
				
			case CABINET_ALL_FOLDER:
				_folderClickListener.onFolderItemClick(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO);
				_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO);
				break;
			case CABINET_ROOT_FOLDER:
				_folderClickListener.onFolderItemClick(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				break;

			default:
				break;
		}
		}
	}

	/**
	 * Returns null, not an empty list, when nothing is selected.
	 */
	private ArrayList<String> getSelectDocIds() {
		ArrayList<String> docIds = null;
		if(_multiSelectItems != null && _multiSelectItems.size() != 0) {
			docIds = new ArrayList<String>();
			int count = _multiSelectItems.size();
			for(int i = 0; i < count; i ++){
				Item itemSel = _multiSelectItems.get(i);
				docIds.add(itemSel.getDocId());
			}
		}
		return docIds;
	}

	/**
	 * Asks for a target folder, and refuses with an alert a copy into the same drive and tag set.
	 * Otherwise the notes go on the clipboard as a copy and are pasted into the target built from
	 * the chosen drive and tags.
	 */
	private void copyNotes(final String fromDriveId, final ArrayList<String> docIds, final List<String> fromTags) {
		final SelectNote copyNotesDialog = new SelectNote(R.string.Cabinet_Folder_Copy, null);
		copyNotesDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if(done){
					String toDriveId = copyNotesDialog.DriveID;
					List<String> toTags = copyNotesDialog.Tags;
	
					if (SdUtils.isSameDrive(fromDriveId, toDriveId)
						&& SdUtils.isSameTags(fromTags, toTags)) {
						// 同一ドライブかつ同一フォルダ
						CabinetUtils.showCabinetAlertDialog(_activity, _res.getString(R.string.Cabinet_Msg_Could_Not_Copy_Same_Folder));
					}
					else {
						CabinetTreeItem targetFolderInfo
								= CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);
				
						NoteListViewFragment.copyNoteForContextmenu(docIds, SdUtils.pathFromTags(fromTags), fromDriveId);
						MainActivity.pasteForContextmenu(_activity, targetFolderInfo, _currentDisplayedFolder, _folderChangeEventListener);
					}
				}
			}
		});
		copyNotesDialog.selectMode = SelectNote.Mode.CopyNote;
		copyNotesDialog.setInitDriveId(fromDriveId, fromTags);
		copyNotesDialog.show(getFragmentManager(), "SelectNote");
	}

	private void copyNotes(final String fromDriveId, final String docId, final List<String> fromTags) {
		ArrayList<String> docIds = new ArrayList<String>();
		docIds.add(docId);
		copyNotes(fromDriveId, docIds, fromTags);
	}

	private void moveNotes(final String fromDriveId, String docId, List<String> fromTags) {
		ArrayList<String> docIds = new ArrayList<String>();
		docIds.add(docId);
		moveNotes(fromDriveId, docIds, fromTags);
	}

    /**
     * Handles template-based creation and the tag-edit dialog. A new-document command is accepted
     * without action; any other command returns false, so it can be handled elsewhere.
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext options) {
        boolean ret =true;
        switch (command) {

            case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
                createDocumentFromDocumentTemplate(options);
                break;

            case CMD_NEW_DOCUMENT:
                break;

            case CMD_CABINET_TAG_EDIT:
                MainActivity.showTagListDialog(getFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public boolean processEnableCommand(NtCommand command, boolean enabled)
    {
        // Enable, inhibit and select commands are not handled, so each returns false.
        return false;
    }

    @Override
    public boolean processInhibitCommand(NtCommand command)
    {

        return false;
    }

    /**
     * Same flow as copyNotes, but with move semantics; a move into the same folder is not refused
     * here.
     */
    private void moveNotes(
            final String fromDriveId,
            final ArrayList<String> docIds,
            final List<String> fromTags) {

        final SelectNote dlg = new SelectNote(R.string.Cabinet_Folder_Move, null);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean ok) {
                if (ok) {
                    String toDriveId = dlg.DriveID;
                    List<String> toTags = dlg.Tags;
                    CabinetTreeItem targetFolderInfo = CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);
                    moveNoteForContextmenu(docIds, SdUtils.pathFromTags(fromTags), fromDriveId);
                    MainActivity.pasteForContextmenu(_activity, targetFolderInfo, _currentDisplayedFolder, _folderChangeEventListener);
                }
            }
        });
        dlg.selectMode = SelectNote.Mode.MoveNote;

        dlg.setInitDriveId(fromDriveId, fromTags);
        dlg.show(getFragmentManager(), "SelectNote");

    }


    /**
     * ノートテンプレート化
     */
    private void addNoteTemplate(Object options) {
        if (options instanceof Item) {
            Item item = (Item)options;
            // Only document items are changed; DOCUMENT_TYPE is also the type that the document
            // view holders report.
            if (Item.DOCUMENT_TYPE == item._type) {
                this.handleUpdateNoteTemplate(item, true);
            }
        }
    }

    /**
     * ノートテンプレート解除
     */
    private void removeNoteTemplate(Object options) {
        if (options instanceof Item) {
            Item item = (Item)options;
            if (Item.DOCUMENT_TYPE == item._type) {
                this.handleUpdateNoteTemplate(item, false);
            }
        }
    }

    /**
     * Saves the template flag. Un-marking a note while the template folder is shown forces a
     * rebuild so the note leaves the list. Otherwise the row's template icon changes in place and
     * the Item's metadata gets the same flag.
     */
    private void handleUpdateNoteTemplate(Item item, boolean templateFlg) {

        final DmDocumentManager mgr = DmDocumentManager.getInstance();
        try{
            DmDocumentMetaData docInfo = mgr.getDocumentInfo(item.getDocId());
            docInfo.setTemplateFlg(templateFlg);
            mgr.updateDocumentInfo(docInfo);

            if (templateFlg == false && FolderTreeViewFragment.getCurrentFolder() == FolderTreeViewFragment.TEMPLATE_FOLDER_INFO){
                this.update(_currentDisplayedFolder, true);
            } else {
                /* 表示項目更新 */
                int itemIndex = getItemIndexForItem(item);
                if (itemIndex >= 0){
                    ViewHolder viewHolderBase;
                    if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
                        View view = _normalView.getItemView(itemIndex);
                        // A row without a view, or a holder of another type, ends the method
                        // before the Item's metadata is updated.
                        if (view == null) return;

                        viewHolderBase = (NormalViewHolder) view.getTag();
                        if (Item.DOCUMENT_TYPE != viewHolderBase.getType()) return;

                        NormalDocumentViewHolder viewHolder = (NormalDocumentViewHolder) viewHolderBase;
                        this.changeTemplateIconVisibility(viewHolder._templateIcon, templateFlg);
                    }
                    else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
                        View view = _detailView.getItemView(itemIndex);
                        if (view == null) return;

                        viewHolderBase = (DetailViewHolder) view.getTag();
                        if (Item.DOCUMENT_TYPE != viewHolderBase.getType()) return;

                        DetailDocumentViewHolder viewHolder = (DetailDocumentViewHolder) viewHolderBase;
                        this.changeTemplateIconVisibility(viewHolder._templateIcon, templateFlg);
                    }
                    else if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
                        View view = _simpleView.getItemView(itemIndex);
                        if (view == null) return;

                        viewHolderBase = (SimpleViewHolder) view.getTag();
                        if (Item.DOCUMENT_TYPE != viewHolderBase.getType()) return;

                        SimpleDocumentViewHolder viewHolder = (SimpleDocumentViewHolder) viewHolderBase;
                        this.changeTemplateIconVisibility(viewHolder._templateIcon, templateFlg);
                    }
                }
                DmDocumentMetaData metadata = (DmDocumentMetaData)item._metadata;
                metadata.setTemplateFlg(templateFlg);
                item.SetMetaData(metadata);
            }
        } catch (CmException ex) {
            CmLog.error(ex, "[NoteListViewFragment] :: ERROR restoreNote:");
            CabinetUtils.dmErrorAnalise(_activity, ex);
        }
    }

    /**
     * Reads the note's template settings from a quick editor that is discarded at once. When there
     * is a password, it is checked on a background task, and then the settings dialog is posted to
     * the main handler. A cancel or error in the password check stops the flow.
     */
    private void newNoteTemplateBasedOnNote(final Item item) {

        DmDocumentManager docMgr = DmDocumentManager.getInstance();
        IDmDocumentEditor editor = docMgr.openEditorForQuickEdit(item.getDocId());
        final NtNoteTemplateSettings orgSettings = new NtNoteTemplateSettings();
        orgSettings.applyFromModelMgr(editor.getModelManager());
        orgSettings.titleRule = (String)editor.metaDataForKey("title");
        orgSettings.hasRecordings = VcRecordingsManager.hasRecordings(editor.getModelManager().getRootModel());

        editor.closeInMode(DmDocumentManagerCloseMode.Discard);

        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (orgSettings.passwordHash != null) {
                        PBE pbe = UiPasswordDialog.checkPassword(orgSettings.passwordHash);

                        if (pbe == null) return;//キャンセル
                    }
                } catch (Exception e) {
                    CmLog.error(e);
                    return;
                }

                CmTaskManager.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        NoteListViewFragment.this.newNoteTemplateBasedOnNote2(item.getDocId(),
                                orgSettings);

                    }
                });

            }
        });
    }

    /**
     * Fills the settings dialog from the note; on OK it collects the new settings and creates the
     * template.
     */
    private void newNoteTemplateBasedOnNote2(final String docId, final NtNoteTemplateSettings orgSettings) {

        final DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateCreate);

        dlg.setTitleRule(orgSettings.titleRule);
        dlg.setHeader(orgSettings.header);
        dlg.setFooter(orgSettings.footer);
        dlg.setFrontCover(orgSettings.hasFrontCover);
        dlg.setPrintCover(!orgSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(orgSettings.useNoteTextSettings);
        dlg.setUnitStyles(orgSettings.textUnitStyles);
        dlg.setPasswordHash(orgSettings.passwordHash);
        dlg.setIsVoiceGroupVisible(orgSettings.hasRecordings);

        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

            @Override
            public void onDialogClosed(String tag, Bundle args, boolean ok) {
                if (ok) {
                    NtNoteTemplateSettings newSettings = new NtNoteTemplateSettings();

                    newSettings.titleRule = dlg.getTitleRule();
                    newSettings.header = dlg.getHeader();
                    newSettings.footer = dlg.getFooter();
                    newSettings.hasFrontCover = dlg.getFrontCover();
                    newSettings.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();
                    newSettings.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                    newSettings.textUnitStyles = dlg.getUnitStyles();
                    newSettings.passwordHash = dlg.getPasswordHash();
                    newSettings.hasRecordings = dlg.isIncludeVoiceFile();

                    // The thumbnail is refreshed only if password protection was added or removed.
                    // A note with a password saved without one, or the reverse, passes true;
                    // keeping the same state passes false.
                    newNoteTemplateBasedOnNote(docId,
                            newSettings,
                            (orgSettings.passwordHash != null) == (newSettings.passwordHash != null) ? false : true
                            );
                }
            }
        });


        dlg.show(getFragmentManager(), "DocumentSettings2");
    }

    /**
     * Ignored while busy, and refused while the tag database is locked. The new template is
     * selected in the rebuilt list; failures are swallowed.
     */
    private void newNoteTemplateBasedOnNote(String docId, NtNoteTemplateSettings settings, boolean updateThumbnail) {
        if (CmTaskManager.getInstance().isBusy()) return;

        /* タグ操作中は処理しない */
        if (MainActivity.getTagDBLockedFlg()) {
            CabinetUtils.showCabinetAlertDialog(_activity,
                    _res.getString(R.string.Cabinet_Msg_Error_Sync_Stop));
        } else {
            try {

                final DmDocumentManager mgr = DmDocumentManager.getInstance();
                String newDocId = mgr.newNoteTemplateBasedOnNote(docId, settings, updateThumbnail);
                _selectedDocId = newDocId;
                /* 表示項目更新 */
                this.update(_currentDisplayedFolder, true);

            } catch (Exception ex) {
            }
        }
    }


    /**
     * ノート削除
     */
    private void deleteNote(Object options) {
        // In the trash the note is deleted for good. Elsewhere a local note moves to the trash,
        // and a drive note is deleted through its drive's manager. Each path refreshes the list
        // and notifies the folder listeners on success.
        if (options instanceof Item) {
            final Item item = (Item)options;
            if (Item.DOCUMENT_TYPE == item._type) {

                final DmDocumentManager mgr = DmDocumentManager.getInstance();

                /* アラートダイアログ生成 */
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
                alertDialogBuilder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));

                if (_isTrash) {
                    alertDialogBuilder.setMessage(_res.getString(R.string.Cabinet_Msg_Delete_Permanent));
                    /* Yes */
                    alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* ドキュメント削除 */
                                    try {
                                        mgr.deleteDocument(item.getDocId());
                                        /* 表示項目更新 */
                                        NoteListViewFragment.this.update(_currentDisplayedFolder , true);
                                        _folderChangeEventListener.onFolderChanged();
                                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                    } catch (CmException ex) {
                                        CmLog.error(ex, "[NoteListViewFragment] :: ERROR deleteNote:");
                                        CabinetUtils.dmErrorAnalise(_activity, ex);
                                    }
                                }
                            });
                } else {
                    final String driveId = item.getDriveId();
                    alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(false, driveId, null, item.getDocId()));
                    /* Yes */
                    alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if ((driveId == null) || (driveId.isEmpty())) {
                                        try {
                                            mgr.moveToTrash(item.getDocId());
                                            /* 表示項目更新 */
                                            NoteListViewFragment.this.update(_currentDisplayedFolder , true);
                                            _folderChangeEventListener.onFolderChanged();
                                            _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                        } catch (CmException ex) {
                                            CmLog.error(ex, "[NoteListViewFragment] :: ERROR deleteNote:");
                                            CabinetUtils.dmErrorAnalise(_activity, ex);
                                        }
                                    } else {
                                        SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                                        sdDocMan.deleteDocument(
                                                item.getDocId(),
                                                new SdSuccessBlock() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        // 表示項目更新
                                                        NoteListViewFragment.this.update(_currentDisplayedFolder, true);
                                                        _folderChangeEventListener.onFolderChanged();
                                                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                                        return null;
                                                    }
                                                },
                                                new SdFailureBlock() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        CabinetUtils.sdErrorAnalize(_activity, this.getArgument());
                                                        return null;
                                                    }
                                                });
                                    }
                                }
                            });
                }
                /* No */
                alertDialogBuilder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
                alertDialogBuilder.setCancelable(false);

                UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
                alertDialog.show(getFragmentManager(), "NoteList_deleteNote");
            }
        }
    }

    /**
     * ノート復旧
     */
    private void restoreNote(Object options) {
        // Restores a trashed note and rebuilds the list; on failure the error is reported and the
        // list is kept.
        if (options instanceof Item) {
            Item item = (Item)options;
            if (Item.DOCUMENT_TYPE == item._type) {
                final DmDocumentManager mgr = DmDocumentManager.getInstance();
                /* ドキュメント復旧 */
                try {
                    mgr.revertFromTrash(item.getDocId());
                    /* 表示項目更新 */
                    this.update(_currentDisplayedFolder , true);
                } catch (CmException ex) {
                    CmLog.error(ex, "[NoteListViewFragment] :: ERROR restoreNote:");
                    CabinetUtils.dmErrorAnalise(_activity, ex);
                }
            }
        }
    }

    /**
     * ノートコピーして編集
     */
    private void copyAndEditNote(Object options) {
        // Opens a copy of the note in the editor. Local notes start at once unless the tag
        // database is locked. Drive notes are downloaded first under the wait screen, and the
        // editor is started on the UI thread.
        if (!CmTaskManager.getInstance().isBusy()) {
            if (options instanceof Item) {
                Item item = (Item)options;
                if (Item.DOCUMENT_TYPE == item._type) {
                    final String driveId = item.getDriveId();
                    final String docId = item.getDocId();

                    if (driveId == null) {
                        /* タグ操作中は編集しない*/
                        if (MainActivity.getTagDBLockedFlg()) {
                            CabinetUtils.showCabinetAlertDialog(_activity,
                                    _res.getString(R.string.Cabinet_Msg_Error_Sync_Stop));
                        } else {
                            static_startSyncFlg = MainActivity.getStartSyncFlg();

                            /* ドキュメント編集画面へ遷移 */
                            Intent intent = new Intent(_activity, EditorActivity.class);
                            intent.putExtra("command", "copyNote");
                            intent.putExtra("docid", item.getDocId());
                            intent.putExtra("driveid", item.getDriveId());
                            _activity.startActivity(intent);
                            _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                        }
                    } else {
                        // The wait screen is removed once getDocumentContents returns, whatever
                        // the outcome.
                        final SdDriveDocumentManager ddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                        final CmTaskManager tm = CmTaskManager.getInstance();
                        // インジケータを表示
                        tm.invokeWaitScreenNow();

                        tm.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                ddmgr.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
                                    @Override
                                    public Void call() throws Exception {
                                        tm.safeRunOnUIThread(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                static_startSyncFlg = MainActivity.getStartSyncFlg();
                                                /* ドキュメント編集画面へ遷移 */
                                                Intent intent = new Intent(_activity, EditorActivity.class);
                                                intent.putExtra("command", "copyNote");
                                                intent.putExtra("docid", docId);
                                                intent.putExtra("driveid", driveId);
                                                _activity.startActivity(intent);
                                                _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                                                return null;
                                            }
                                        });
                                        return null;
                                    }
                                }, new SdFailureBlock() {
                                    @Override
                                    public Void call() throws Exception {
                                        final SdError error = this.getArgument();
                                        tm.safeRunOnUIThread(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                CabinetUtils.sdErrorAnalize(_activity, error);
                                                return null;
                                            }
                                        });
                                        return null;
                                    }

                                });
                                // インジケータを非表示
                                tm.revokeWaitScreenNow();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * タイトル変更
     */
    private void editNoteTitle(Object options) {
        // After a successful rename the note stays highlighted in the rebuilt list.
        if (options instanceof Item) {
            final Item item = (Item)options;
            if (Item.DOCUMENT_TYPE == item._type) {
                TitleEdit dlg = new TitleEdit(item.getDocId(), item.getDriveId());

                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

                    @Override
                    public void onDialogClosed(String tag, Bundle args, boolean ok) {
                        if (ok) {
                            NoteListViewFragment.this._selectedDocId = item.getDocId();
                            NoteListViewFragment.this.update(_currentDisplayedFolder , true);
                        }
                    }
                });

                dlg.show(getFragmentManager(), "TitleEdit");
            }
        }
    }

    /**
     * タグ変更
     */
    private void editNoteTag(Object options) {
        // The list is rebuilt only when the tag dialog closes with OK.
        if (options instanceof Item) {
            final Item item = (Item)options;
            if (Item.DOCUMENT_TYPE == item._type) {
                /* タグ選択ダイアログ生成 */
                final SelectTagList dlg = new SelectTagList(item.getDocId(), item.getDriveId());
                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

                    @Override
                    public void onDialogClosed(String tag, Bundle args, boolean ok) {
                        if (ok) {
                            NoteListViewFragment.this.update(NoteListViewFragment.this._currentDisplayedFolder , true);
                        }
                    }
                });
                /* タグ選択ダイアログ表示 */
                dlg.show(getFragmentManager(), "SelectTagList");
            }
        }
    }

    /**
     * ノートコピー
     */
    public static void copyNoteForContextmenu(String docId, String currentFolderPath, String driveId) {

        // The copy variants pass 1 as the second value and the move variants pass 2; the first
        // value is 2 in all four.
        NtCabinetClipboard.setData(
                2,
                1,
                docId,
                currentFolderPath,
                driveId);

    }

    /**
     * List overload of the same clipboard call.
     */
    public static void copyNoteForContextmenu(List<String> docIds, String currentFolderPath, String driveId) {

        NtCabinetClipboard.setData(
                2,
                1,
                docIds,
                currentFolderPath,
                driveId);

    }

    /**
     * ノート移動
     */
    public static void moveNoteForContextmenu(String docId, String currentFolderPath, String driveId) {

        NtCabinetClipboard.setData(
                2,
                2,
                docId,
                currentFolderPath,
                driveId);

    }

    public static void moveNoteForContextmenu(List<String> docIds, String currentFolderPath, String driveId) {

        NtCabinetClipboard.setData(
                2,
                2,
                docIds,
                currentFolderPath,
                driveId);

    }
	///////////////////////////////////////////////////////////////////////////////
	class Item {
		/**
		 * Row kinds. The view holders report the same numbers through getType, which is how
		 * recycled views are matched to items.
		 */
		public static final int NEW_DOCUMENT_TYPE = 0;
		public static final int DOCUMENT_TYPE = 1;
		public static final int FOLDER_TYPE = 2;
		public static final int HEADER_TYPE = 3;
		public static final int NEW_DRIVE_TYPE = 4;

		/**
		 * Fixed at construction; getDocId, getDriveId and every adapter switch branch on it.
		 */
		private int _type;
		/** documentがPair<String,String>ドキュメントIDとドライブID、
		 * folderがCabinetTreeItem。	   */
		private Object _content;
		/** ↑のcontentに対応するメタデータ。	   */
		private Object _metadata;
		/** サムネイルのパス		 */
		private String _thumbnailPath;
		/** ノート数			 */
		private int _noteCount;

		/**
		 * Captured when the list is built, so a later sync change shows only after the next
		 * rebuild or through the sync-info methods.
		 */
		private boolean _isWaitingSync = false;

		public Item(int type, Object content, Object metadata, String thumbnail_path, int note_count, boolean isWaitingSync) {
			_type = type;
			_content = content;
			_metadata = metadata;
			_thumbnailPath = thumbnail_path;
			_noteCount = note_count;
			_isWaitingSync = isWaitingSync;
		}

		public Item(int type, Object content, Object metadata, String thumbnail_path, boolean isWaitingSync) {
			this(type, content, metadata, thumbnail_path, 0, isWaitingSync);
		}

		public Item(int type, Object content) {
			this(type, content, null, null, 0, false);
		}

		/**
		 *
		 * @return ドキュメントID documentならドキュメントID, それ以外はnull
		 */
		public String getDocId() {
			// Only documents have an id; every other kind returns null.
			String docid = null;
			if (_type == DOCUMENT_TYPE) {
				docid = ((Pair<String,String>)_content).first;
			}
			return docid;
		}

		/**
		 *
		 * @return ドライブID documentならドライブID, フォルダのときもドライブID, それ以外はnull
		 */
		public String getDriveId() {
			// Documents return the Pair's second value, which is null for local notes; folders
			// return their tree item's drive id; other kinds return null.
			String driveid = null;
			if (_type == DOCUMENT_TYPE) {
				driveid = ((Pair<String,String>)_content).second;
			}
			else if (_type == FOLDER_TYPE) {
				driveid = ((CabinetTreeItem)_content).getDriveId();
			}
			return driveid;
		}

		public int getType() { return _type; }

		/**
		* 共有されているドライブ上の要素か？
		* @return true 共有されている
		*/
		public boolean isSharedDrive() {
			// True only for a non-empty drive id, so local notes and create entries never count as
			// on a shared drive.
			String drive_id = getDriveId();
			return drive_id != null && !drive_id.isEmpty();
		}

		public void SetMetaData(Object metadata) { _metadata = metadata; }
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private boolean isMultiSelectItem(Item item){
		// Item does not override equals, so only the same object matches.
		return _multiSelectItems.indexOf(item) >= 0;
	}

	///////////////////////////////////////////////////////////////////////////////
	private class NoteListViewDragListener extends SimpleDragListener {
		/**
		 * During a drag from the list, moving left of the list's visible area with no target row
		 * (to == -1) hands the drag to the folder tree: the first such move starts the tree's
		 * drag, and later moves update it. Moving back over the list clears the tree's highlight.
		 */
		@Override
		public int onDuringDrag(int from, int to, int x, int y) {
			FolderTreeViewFragment folder_tree_view = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
			if(folder_tree_view == null) return super.onDuringDrag(from, to, x, y);
			
			// ノート一覧の表示領域を取得
			Rect noteListBound = new Rect();
			if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
				_normalView.getGlobalVisibleRect(noteListBound);
			}
			else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
				_detailView.getGlobalVisibleRect(noteListBound);
			}
			else if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
				_simpleView.getGlobalVisibleRect(noteListBound);
			}

			// 一覧の左外（フォルダツリー側）へドラッグしていない場合
			if(-1 != to || 0 <= (x - noteListBound.left)) {
				if( folder_tree_view._treeView._draggingByNoteList ) {
					folder_tree_view._treeView.clearOnDraggingBackground();
				}
				return super.onDuringDrag(from, to, x, y);
			}
			
			Item fromItem = getItem(from);
			if(fromItem == null) return super.onDuringDrag(from, to, x, y);
			
			if( folder_tree_view._treeView._draggingByNoteList ) {
				boolean isFolder = (Item.FOLDER_TYPE == fromItem._type);
				folder_tree_view._treeView.duringDragByNoteList(x, y, isFolder, fromItem);
			}
			else {
				folder_tree_view._treeView.startDragByNoteList();
			}
			return super.onDuringDrag(from, to, x, y);
		}

		/**
		 * On a drop with no target row, the folder tree takes it: as a folder move, or as a note
		 * move carrying the whole selection in multi-select. A drop on another folder row opens a
		 * copy or move menu at that row; drops on notes or on the start row do nothing here.
		 */
		@Override
		public boolean onStopDrag(int from, int to, int x, int y) {
			if(0 > from || _itemList.size() <= from) return super.onStopDrag(from, to, x, y);
			
			Item fromItem = getItem(from);
			if(fromItem == null) return super.onStopDrag(from, to, x, y);

			FolderTreeViewFragment folder_tree_view = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
			Object fromObj = fromItem._content;
			if (folder_tree_view != null) {
				if (-1 == to) {
					if(Item.FOLDER_TYPE == fromItem._type) {
						folder_tree_view._treeView.stopDragByNoteList((CabinetTreeItem)fromObj, x, y);
					}
					else if(Item.DOCUMENT_TYPE == fromItem._type){
						ArrayList<String> docids = new ArrayList<String>();
						if(_multiSelectMode){
							int len = _multiSelectItems.size();
							for(int i = 0;i < len ;i++ ){
								Item item = _multiSelectItems.get(i);
								docids.add(item.getDocId());
							}
						}
						else {
							docids.add(fromItem.getDocId());
						}
						folder_tree_view._treeView.stopDragByNoteList(fromItem.getDriveId(), docids, x, y);
					}
				}
			}

			// Only a different row inside the list counts as a drop target.
			if(0 <= to && _itemList.size() > to && from != to) {
				Item toItem = getItem(to);
				if(toItem == null) return super.onStopDrag(from, to, x, y);
				if(Item.FOLDER_TYPE == toItem._type) {
					// フォルダからフォルダ
					if(Item.FOLDER_TYPE == fromItem._type) {			
						View targetView = null;
						if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
							targetView = _normalView.getItemView(to);
						}
						else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
							targetView = _detailView.getItemView(to);
						}
						else {
							targetView = _simpleView.getItemView(to);
						}
						
						if(targetView == null) return super.onStopDrag(from, to, x, y);
						showDragContextMenu(targetView, new DragContextMenuParam((CabinetTreeItem)fromObj, (CabinetTreeItem)toItem._content));
					}
					// ドキュメントからフォルダ
					else if(Item.DOCUMENT_TYPE == fromItem._type){
						View targetView = null;
						if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
							targetView = _normalView.getItemView(to);
						}
						else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
							targetView = _detailView.getItemView(to);
						}
						else {
							targetView = _simpleView.getItemView(to);
						}
						
						if(targetView == null) return super.onStopDrag(from, to, x, y);
						ArrayList<String> fromDocIds = new ArrayList<String>();
						fromDocIds.add(fromItem.getDocId());
						showDragContextMenuForNote(targetView, new DragContextMenuParam2(fromDocIds, _currentDisplayedFolder, (CabinetTreeItem)toItem._content));						
					}
				}
			}
			return super.onStopDrag(from, to, x, y);
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	private class DragContextMenuParam {
		/**
		 * Source and target folders of a folder drop.
		 */
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;

		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
	}
	private class DragContextMenuParam2{
		/**
		 * Dropped ids, the folder they came from, and the target folder.
		 */
		private ArrayList<String> _fromDocIds;
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
		public DragContextMenuParam2(ArrayList<String> fromDocIds, CabinetTreeItem from, CabinetTreeItem to) {
			_fromDocIds = fromDocIds;
			_from = from;
			_to = to;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	abstract static class ViewHolder {
		/**
		 * Item kind the holder was built for; compared with the item's _type to decide whether a
		 * recycled view can be reused.
		 */
		abstract int getType();
	}

	abstract static class DetailViewHolder extends ViewHolder{
		/**
		 * List position the row showed last.
		 */
		int _position;
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class DetailDocumentViewHolder extends DetailViewHolder {
		public TextView _title;
		public TextView _createDate;
		public TextView _updateDate;
		public ImageView _multiselectCheck;
		public ImageView _thumbnail;
		public DetailNormalTagView _normalTagViews[];
		public ImageView _smallTagViews[];
		public ImageView _smallTagOverflow;
		public ImageView _normalTagOverflow;
		public ImageView _shareIcon;
		public ImageView _templateIcon;
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;

		@Override
		public int getType() {
			return Item.DOCUMENT_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class DetailFolderViewHolder extends DetailViewHolder {
		public TextView _folderName;
		public TextView _subText;

		@Override
		public int getType() {
			return Item.FOLDER_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class DetailNewButtonViewHolder extends DetailViewHolder {
		public TextView _title;
		public ImageView _thumbnail;

		@Override
		public int getType() {
			return Item.NEW_DOCUMENT_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class DetailNewDriveViewHolder extends DetailViewHolder {
		public TextView _title;

		@Override
		public int getType() {
			return Item.NEW_DRIVE_TYPE;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	abstract static class NormalViewHolder extends ViewHolder{
		public ImageView _thumbnail;
		public TextView _mainText;
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class NormalNewButtonViewHolder extends NormalViewHolder {
		@Override
		public int getType() {
			return Item.NEW_DOCUMENT_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class NormalNewDriveViewHolder extends NormalViewHolder {
		@Override
		public int getType() {
			return Item.NEW_DRIVE_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class NormalFolderViewHolder extends NormalViewHolder {
		public TextView _subText;

		@Override
		public int getType() {
			return Item.FOLDER_TYPE;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView _tagViews[];
		public ImageView _tagOverflow;
		public ImageView _shareIcon;
		public ImageView _templateIcon;
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;
		public TextView _subText;
		public ImageView _multiselectCheck;

		@Override
		public int getType() {
			return Item.DOCUMENT_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	abstract static class SimpleViewHolder extends ViewHolder {
		int _position;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static class SimpleNewButtonViewHolder extends SimpleViewHolder {
		public TextView _title;
		public ImageView _thumbnail;

		@Override
		public int getType() {
			return Item.NEW_DOCUMENT_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class SimpleNewDriveViewHolder extends SimpleViewHolder {
		public TextView _title;

		@Override
		public int getType() {
			return Item.NEW_DRIVE_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class SimpleFolderViewHolder extends SimpleViewHolder {
		public TextView _folderName;
		public TextView _subText;

		@Override
		public int getType() {
			return Item.FOLDER_TYPE;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static class SimpleDocumentViewHolder extends SimpleViewHolder {
		public TextView _title;
		public ImageView _thumbnail;
		public TextView _createDate;
		public TextView _updateDate;
		public ImageView _shareIcon;
		public ImageView _templateIcon;
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;
		public ImageView _multiselectCheck;

		@Override
		public int getType() {
			return Item.DOCUMENT_TYPE;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	private static class SimpleHeaderViewHolder extends SimpleViewHolder {
		public TextView _title;
		public TextView _updateDate;

		@Override
		public int getType() {
			return Item.HEADER_TYPE;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean processSelectCommand(NtCommand command , int value) {
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public NtCommandManager getCommandManager() {
		return _commandManager;
	}

	///////////////////////////////////////////////////////////////////////////////
	private void cancelThumbTaskAll() {
		// Cancels every pending drive thumbnail load without interrupting running ones, then
		// empties the map.
		for (Future<?>task : _thumbTaskMap.values()) {
			task.cancel(false);
		}
		_thumbTaskMap.clear();
	}

	///////////////////////////////////////////////////////////////////////////////
	private void showNewDriveDialog() {
		MainActivity.createDrive(_activity);
	}

	/**
	 * Dims the list to 60 percent opacity while waiting; endWaiting restores full opacity. Both do
	 * nothing once the view is gone.
	 */
	public void beginWaiting(){
		View rootView = getView();
		if( rootView != null ){
			View ctrl = rootView.findViewById(R.id.note_list_root);
			if( ctrl != null ){
				ctrl.setAlpha(0.6f);
			}
		}
	}

	public void endWaiting(){
		View rootView = getView();
		if( rootView != null ){
			View ctrl = rootView.findViewById(R.id.note_list_root);
			if( ctrl != null ){
				ctrl.setAlpha(1.0f);
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	public View getNewNoteView() {
    	// Finds the create-note thumbnail among the rows on screen and returns it only if it lies
    	// within the visible area of the current grid; otherwise returns null. The search stops at
    	// the first create-note row found.
    	View newNoteView = null;
    	View itemView = null;
		int max = _itemList.size();
		for(int i = 0 ; i < max ; i++) {
			// ノートリストは上から順にi=0として、一番上の新規ノートのthumbnailを発見する
			if(_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
				itemView = _normalView.getItemView(i);
				if (null != itemView) {
					NoteListViewFragment.NormalViewHolder holder = (NoteListViewFragment.NormalViewHolder)itemView.getTag();
					if(holder.getType() == Item.NEW_DOCUMENT_TYPE) {
						Rect noteListBound = new Rect();
						_normalView.getGlobalVisibleRect(noteListBound);  // Visibleなもののみ取得
						Rect newNoteViewBound = new Rect();
						holder._thumbnail.getGlobalVisibleRect(newNoteViewBound);
						if( noteListBound.intersect(newNoteViewBound) ){
							newNoteView = holder._thumbnail;
						}
						break;
					}
				}
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
				itemView = _detailView.getItemView(i);
				if (null != itemView && itemView.getTag() instanceof NoteListViewFragment.DetailNewButtonViewHolder) {
					NoteListViewFragment.DetailNewButtonViewHolder holder = (NoteListViewFragment.DetailNewButtonViewHolder)itemView.getTag();
					Rect noteListBound = new Rect();
					_detailView.getGlobalVisibleRect(noteListBound);
					Rect newNoteViewBound = new Rect();
					holder._thumbnail.getGlobalVisibleRect(newNoteViewBound);
					if( noteListBound.intersect(newNoteViewBound) ){
						newNoteView = holder._thumbnail;
					} 	
					break;
				}
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
				itemView = _simpleView.getItemView(i);
				if (null != itemView && itemView.getTag() instanceof NoteListViewFragment.SimpleNewButtonViewHolder) {
					NoteListViewFragment.SimpleNewButtonViewHolder holder = (NoteListViewFragment.SimpleNewButtonViewHolder)itemView.getTag();
					Rect noteListBound = new Rect();
					_simpleView.getGlobalVisibleRect(noteListBound);
					Rect newNoteViewBound = new Rect();
					holder._thumbnail.getGlobalVisibleRect(newNoteViewBound);
					if( noteListBound.intersect(newNoteViewBound) ){
						newNoteView = holder._thumbnail;
					}
					break;
				}
			}
		}
		return newNoteView;
    }

}
