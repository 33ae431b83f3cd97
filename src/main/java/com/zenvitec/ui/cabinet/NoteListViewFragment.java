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

//ノートや用紙の一覧を表示

public class NoteListViewFragment extends CabinetNodeViewFragment 
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

    // メモリ不足時に画像キャッシュを破棄するリスナー
    static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener {
        WeakHashMap<String, Bitmap> mCache = null;

        LowMemoryListener(WeakHashMap<String, Bitmap> cache) {
            mCache = cache;
        }

        @Override
        public void didReceiveMemoryWarning() {
            mCache.clear();
        }

        void dispose() {
            mCache = null;
        }
    }

    enum NoteListModeType {
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple
    }
	
	private Activity _activity;

	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	private NtUserDefaults _userDefaults;
	
	CabinetTreeItem _currentDisplayedFolder;
	private FolderTreeChangeEventListener _folderChangeEventListener;
	
	/**
	 * Last measured width of whichever grid view ran its global-layout callback most recently; the
	 * normal, detail and simple callbacks all overwrite it.
	 */
	private int thisViewWidth;
	
	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";

	private View _rootView;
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
	private float _normalThumbOnTouch_x; // サムネイルのタッチ開始位置
	private float _normalThumbOnTouch_y;
	private int _thumbViewOriginPoint;
	private Point _touchStartPoint;

	private ArrayList<Item> _itemList; // 表示中の文書／フォルダの一覧
	private boolean _isEditing; // リスト表示処理中か？
	private ArrayList<Item> _multiSelectItems;
	private FolderPathManager _folderPathMgr;

	boolean _squeezeShare = false;
	private boolean _multiSelectMode = false;
	private boolean _isTrash = false; // 表示中がごみ箱か？

	private UiTimer _shortPressTimer = null; // ショートプレス検出タイマー
	private UiTimer _longPressTimer = null; // ロングタッチ検出タイマー
	private boolean _shortPressFlg = false;
	private boolean _longPressFlg = false;
	private View _currentView = null;
	private Item _currentItem = null;
	private boolean _dragFlg = false;
	private boolean _startDragFlg = false;
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
	private CmTaskManager.IWaitingScreen _waitingScreen = new UiProgressRing.UiWaitingScreen();
	private boolean _syncUser = false; // 同期ユーザーか？
	private int[] _forLocOnSc = new int[2];

	private NtCommandManager _commandManager;
	ImageButton _shareBtn;
	
	private Resources _res;
	
	private static boolean static_startSyncFlg = false;

    private View.OnClickListener _normalNewButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
            _normalView.getLocationOnScreen(_forLocOnSc);
            // Raw screen coordinates are converted to coordinates inside the grid by subtracting
            // the grid's own position on screen, because the event may come from a child view.
            int pos = _normalView.pointToPosition((int) (event.getRawX() - _forLocOnSc[0]),
                    (int) (event.getRawY() - _forLocOnSc[1]));
            // DOWN and MOVE keep the highlight on the item under the finger, tracking it as it
            // moves. UP and CANCEL clear it and reset the selection to -1.
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                _normalView._selectedPosition = pos;
                _normalView.setItemViewActivated(pos, true);
            } else {
                _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                _normalView._selectedPosition = -1;
            }
            // Returns false so the event still reaches the click listener of the same button.
            return false;
        }
    };

    private boolean _longClickStarted = false;
    private boolean _normalPressing = false;

    private View.OnTouchListener _normalThumbOnTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    _normalView.getLocationOnScreen(_forLocOnSc);
                    int pos = _normalView.pointToPosition((int) (event.getRawX() - _forLocOnSc[0]),
                            (int) (event.getRawY() - _forLocOnSc[1]));
                    _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                    _normalView.setItemViewActivated(pos, true);
                    _normalView._selectedPosition = pos;
                    _selectedDocId = null;
                    _normalPressing = true;
                    Item item = (Item) v.getTag();
                    // Dragging starts at touch-down only on tablet-sized screens and outside the
                    // trash. Type 1 drags its thumbnail, and type 2 drags with no image.
                    if (CmUtils.isTabletSize() && !_isTrash) {
                        _longClickStarted = false;
                        if (item._type == 1) {
                            _normalView.startDrag(1, item._thumbnailPath, event, _multiSelectItems.size() > 1);
                        } else if (item._type == 2) {
                            CabinetTreeItem.Type itemType = ((CabinetTreeItem) item._content).getType();
                            // 共有ドライブはドラッグしない
                            if (itemType != CabinetTreeItem.Type.SHARED_DRIVE
                                    && itemType != CabinetTreeItem.Type.SHARED_DRIVE_OWN) {
                                _normalView.startDrag(0, null, event, _multiSelectItems.size() > 1);
                            }
                        }
                    }
                    // Set after the drag branch, so every DOWN leaves long-click allowed until a
                    // move past the margin or a cancel clears it.
                    _longClickStarted = true;
                    _normalThumbOnTouch_x = event.getX();
                    _normalThumbOnTouch_y = event.getY();
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    _normalPressing = false;
                    _normalView.stopDrag(event, false);
                    CustomMenuView menu = (CustomMenuView) _activity.findViewById(R.id.CustomMenuView);
                    // While a popup menu is showing, UP is consumed so the tap does not open or
                    // select an item behind it.
                    if (menu.isCurrentPopupVisible()) {
                        return true;
                    }
                    Item item = (Item) v.getTag();
                    // Type 2 items are always opened on tap, even when the thumbnail view is
                    // visible or the trash is shown.
                    if (item._type == 2) {
                        onItemClickCore(item);
                        return false;
                    }
                    if (menu.isThumbViewVisible()) {
                        showItemContextMenu(v, item);
                    } else if (!_isTrash) {
                        onItemClickCore(item);
                        if (_multiSelectMode) {
                            return false;
                        }
                    } else if (_multiSelectMode) {
                        onItemClickCore(item);
                        return false;
                    }
                    // In the trash outside multi-select, a tap on a type 1 item does nothing and
                    // the event is consumed.
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // タッチ位置が許容範囲を超えたらロングクリック扱いをやめる
                    float x = event.getX();
                    float y = event.getY();
                    // A box of ON_TOUCH_MARGIN on each side of the touch-down point; leaving it in
                    // any direction cancels the long click.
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
                // Any other action, for example a second pointer, cancels the long click and is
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
            // On tablets the long click counts only when no drag is active; on phones it counts
            // only when the finger stayed inside the margin. Multi-select mode suppresses it on
            // both.
            if (!_multiSelectMode && ((CmUtils.isTabletSize() && !_normalView._dragging)
                    || (!CmUtils.isTabletSize() && _longClickStarted))) {
                Item item = (Item) v.getTag();
                if (item._type == 1) {
                    // Type 1 items with no drive id open the thumbnail preview. Items on a drive
                    // show the context menu, but only while the finger is still down.
                    if (item.getDriveId() == null) {
                        showThumbView(v, item.getDocId());
                    } else if (_normalPressing) {
                        showItemContextMenu(v, item);
                    }
                } else if (item._type == 2) {
                    showItemContextMenu(v, item);
                }
            }
            // Always consumes the long click so the later touch-up is not also treated as a plain
            // click.
            return true;
        }
    };

    WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
    LowMemoryListener _lowMemoryListener = null;
    private String _selectedDocId = null;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _folderClickListener = (FolderTreeViewFragment.OnFolderClickListener) activity;
        _folderChangeEventListener = (FolderTreeChangeEventListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	// With setRetainInstance(true) the fragment survives a configuration change, so the
    	// already inflated view is handed back instead of rebuilding listeners, adapters and mode
    	// state a second time.
    	if (_rootView != null) {
            return _rootView;
		}

    	// Runs the base onCreate from inside onCreateView, so it only runs when a new view is
    	// built; a retained fragment that still holds _rootView returns at the check above and
    	// skips it.
    	super.onCreate(savedInstanceState);
	    
	    _res = getResources();

		_multiSelectItems = new ArrayList<Item>();
		
        setRetainInstance(true);

        _userDefaults = NtUserDefaults.getInstance();
        {
        	NoteListModeType[] values = NoteListModeType.values();
        	// The stored ordinal is used directly as an index into values(), so reordering or
        	// removing NoteListModeType constants changes which mode a saved value selects, and an
        	// out-of-range stored value throws.
        	int typeOrder = _userDefaults.getIntValue("CabinetViewMode2", NoteListModeType.NoteListModeType_Normal.ordinal());
        	NoteListModeType modetype = values[typeOrder]; 
        	_NoteListMode = modetype; // ノートリストの表示方法
        	MainActivity.setNoteListSortKey(_userDefaults.getStringValue("CabinetSortKey", "update")); // デフォルトはupdate日付順
    		MainActivity.setNoteListAscending(_userDefaults.getBoolValue("CabinetAscending", false)); // falseが降順、trueが昇順
        }
        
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
	    _folderPathMgr = new FolderPathManager(
	    		hsv, _activity, _folderClickListener, _folderChangeEventListener);
	    
        prepareModeChangeButton();
        prepareTrashAllDeleteButton();
        prepareDriveMemberButton();
        prepareMultiSelectButton(); // マルチセレクトボタンを準備      
        prepareSearchLabel();
        prepareSortButton();
        prepareShareButton();
        prepareSearchButton();

        NoteListViewDragListener dragListener = new NoteListViewDragListener();

        // 表示モードに応じて表示領域のViewとリスナーを設定
        _normalView = (NormalGridView) _rootView.findViewById(R.id.cabinet_normal_view);
        _normalView.setDragListener(dragListener);
        _normalView.setDragBackgroundResource(R.drawable.cabinet_new_select_drag);
        
        ViewTreeObserver normalViewObserver = _normalView.getViewTreeObserver();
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
        
    	NoteListObserver.getInstance().onCreate(this);

        // メモリ不足イベントリスナー作成
        if (_lowMemoryListener == null) {
            // The listener holds the same map instance as _imageCache, so a memory warning empties
            // the cache this fragment draws from.
            _lowMemoryListener = new LowMemoryListener(_imageCache);
            CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(_lowMemoryListener);
        }
        
        return _rootView;
    }
 
    private void setNormalViewNumColumns() {
   	 thisViewWidth = _normalView.getWidth();
   	 // Integer division drops any partial column: for example, with a width of 700 and a selector
   	 // width of 200, the grid gets 3 columns. A width smaller than one selector gives 0.
   	 int culumns = thisViewWidth / CabinetDef.NORMAL_SELECTOR_WIDTH;
   	 _normalView.setNumColumns(culumns);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        NoteListObserver.getInstance().onResume();
        
        MainActivity.refreshSyncButton(_activity);
        
        _isEditing = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        NoteListObserver.getInstance().onPause();

        // Persists the mode as an ordinal under the same key that onCreateView reads it from, so
        // the enum order must stay stable between the save and the later read.
        _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());
        _userDefaults.setValue("CabinetSortKey", MainActivity.getNoteListSortKey());
        _userDefaults.setValue("CabinetAscending", MainActivity.getNoteListAscending());
        
        // Removes the three layout listeners added in onCreateView. Because a retained fragment
        // returns early from onCreateView, they are not added back on a later resume.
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
        // Unregisters before dispose() nulls the listener's cache reference; a warning delivered
        // after dispose() would otherwise call clear() on null.
        if (_lowMemoryListener != null) {
            CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(_lowMemoryListener);
            _lowMemoryListener.dispose();
            _lowMemoryListener = null;
        }
        _imageCache.clear();

        // Clearing the root view forces the next onCreateView to inflate again and register fresh
        // listeners rather than return a detached view.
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
            	// Only user type 4 can be a sync user, and then only when the sync manager reports
            	// that there is something to sync.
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
        // Returns null instead of throwing for a negative index or one past the end, for example
        // -1 from pointToPosition when no item is under the point.
        return (index >= 0 && _itemList.size() > index) ? _itemList.get(index) : null;
    }

}
