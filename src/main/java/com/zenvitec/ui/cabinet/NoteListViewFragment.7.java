package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Cabinet note list. This part shows the simple grid mode and turns raw touch events into click,
 * long-press and drag by using two timers and a set of per-gesture flags.
 */
public class NoteListViewFragment
    extends CabinetNodeViewFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor
{
	private Activity							_activity;

	// モードを表す列挙型
	enum NoteListModeType
	{
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple,
	}
	private NoteListModeType                    _NoteListMode;

	// Item用のリストインスタンス
	private ArrayList<Item> _itemList;
	
    // ゴミ箱を表示しているかどうか
	private boolean _isTrash = false;

	// シンプルリスト表示
	private SimpleGridView				    _simpleView;
	
	// マルチセレクトされているアイテムのリスト
	private ArrayList<Item> _multiSelectItems;
	
	// シンプルリスト表示用のリストビューアダプター
	private ArrayAdapter<Item>				    _simpleViewAdapter;

	// マルチセレクトモードかどうか
	private boolean						        _multiSelectMode = false;

	// シンプルリスト表示のアイテム
	private LinearLayout _itemLinearLayout;
	
	// シンプルリスト表示用の ViewHolder
	abstract static class SimpleViewHolder extends ViewHolder
	{
		int _position;
	}
	private static class SimpleNewButtonViewHolder extends SimpleViewHolder
	{
		public TextView   _title;
		public ImageView  _thumbnail;
		@Override public int getType() { return 0; }
	}
	private static class SimpleHeaderViewHolder extends SimpleViewHolder
	{
		public TextView   _title;
		public TextView   _updateDate;
		@Override public int getType() { return 3; }
	}
	private static class SimpleNewDriveViewHolder extends SimpleViewHolder
	{
		public TextView   _title;
		@Override public int getType() { return 4; }
	}
	private static class SimpleFolderViewHolder extends SimpleViewHolder
	{
		public TextView   _folderName;
		public TextView   _subText;
		@Override public int getType() { return 2; }
	}
	private static class SimpleDocumentViewHolder extends SimpleViewHolder
	{
		public ImageView _thumbnail;
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;
		public ImageView _multiselectCheck;
		public ImageView _templateIcon;
		public ImageView _shareIcon;
		public TextView  _title;
		public TextView  _updateDate;
		public TextView  _createDate;

		@Override public int getType() { return 1; }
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
					// A recycled row may still have a thumbnail task for the item it showed
					// before. The task is cancelled with false, so a load already running is not
					// interrupted.
					Future<?> task = thumbTaskMap.get(convertView);
					if (task != null) {
						task.cancel(false);
					}
				}
				
				View view;

				// 表示情報がない場合は描画せず終了
				if (position < 0 || _itemList.size() <= position || _NoteListMode != NoteListModeType.NoteListModeType_Simple) {
					// Returns an empty placeholder when the position is out of range or the mode
					// is not simple. This covers the list changing under the adapter or the mode
					// switching away while the grid still asks for rows.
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

						baseView = (ViewGroup)(getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_base, parent, false));
						itemView = null;
						switch(currentItem._type) {
							case 0:
							{
								// The new-note button (type 0) and the new-drive button (type 4)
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
							case 1:
							{
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_doc, baseView, false);
								SimpleDocumentViewHolder simpleDocHolder = new SimpleDocumentViewHolder();
								simpleDocHolder._cabinetSync       = (ImageView) itemView.findViewById(R.id.cabinetSync);
								simpleDocHolder._cabinetSyncWait   = (ImageView) itemView.findViewById(R.id.cabinetSyncWait);
								simpleDocHolder._multiselectCheck  = (ImageView) itemView.findViewById(R.id.cabinetMultiSelectCheck);
								simpleDocHolder._templateIcon      = (ImageView) itemView.findViewById(R.id.cabinetnotetemplateicon);
								simpleDocHolder._shareIcon         = (ImageView) itemView.findViewById(R.id.cabinetshareicon);
								simpleDocHolder._title             = (TextView)  itemView.findViewById(R.id.title);
								simpleDocHolder._updateDate        = (TextView)  itemView.findViewById(R.id.updateDate);
								// _itemLinearLayout is a single field, so it always refers to the
								// last document row that was built, not to any particular row.
								_itemLinearLayout                  = (LinearLayout)itemView.findViewById(R.id.cabinetItemLinearLayout);
								if(_itemLinearLayout != null && _multiSelectMode) {
									_itemLinearLayout.setBackgroundDrawable(null);
								}
								holder = simpleDocHolder;
								break;
							}
							case 2:
							{
								CabinetTreeItem.Type cabinetItemType = null;
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_folder, parent, false);
								SimpleFolderViewHolder simpleFolderHolder = new SimpleFolderViewHolder();
								simpleFolderHolder._folderName = (TextView)itemView.findViewById(R.id.folderName);
								ImageView thumbFolder          = (ImageView)itemView.findViewById(R.id.cabinet_thumb_folder);

								cabinetItemType = ((CabinetTreeItem)currentItem._content).getType();
								// Folder rows of any other tree type keep the layout's default
								// folder image.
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
							case 3:
							{
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header, parent, false);
								SimpleHeaderViewHolder simpleHeaderHolder = new SimpleHeaderViewHolder();
								simpleHeaderHolder._title      = (TextView)  itemView.findViewById(R.id.title);
								simpleHeaderHolder._updateDate = (TextView)  itemView.findViewById(R.id.updateDate);
								holder = simpleHeaderHolder;
								break;
							}
							case 4:
							{
								baseView = (ViewGroup)(getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_header_base, parent, false));
								itemView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_simple_new_drive_button, parent, false);
								SimpleNewDriveViewHolder simpleNewDriveButtonHolder = new SimpleNewDriveViewHolder();
								simpleNewDriveButtonHolder._title      = (TextView)  itemView.findViewById(R.id.title);
								holder = simpleNewDriveButtonHolder;
								break;
							}
						}
						// itemView stays null for a _type outside 0..4, and addView then fails.
						// Only types 0..4 are expected in _itemList.
						baseView.addView(itemView, 0);
						convertView = baseView;
						convertView.setTag(holder);
					}
					else {
						holder = (ViewHolder)convertView.getTag();
					}

					// 値をセットする
					((SimpleViewHolder)holder)._position = position;
					switch(currentItem._type) {
						case 0: {
							SimpleNewButtonViewHolder itemHolder = (SimpleNewButtonViewHolder)holder;
							String title = getTitleString(currentItem);

							itemHolder._title.setText(title);

							break;
						}
						case 1: {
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
						case 2: {
							SimpleFolderViewHolder itemHolder = (SimpleFolderViewHolder)holder;
							String folderName = getTitleString(currentItem);
							itemHolder._folderName.setText(folderName);
							break;
						}
						case 3:{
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
						case 4: {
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
               case MotionEvent.ACTION_DOWN:
                   // pointToPosition can return an invalid position when the touch lands between
                   // items. The selection then stores that value, and getItem may then yield no
                   // item.
                   int newPos = gridView.pointToPosition((int)event.getX(), (int)event.getY());
                   gridView.setItemViewActivated(_simpleView._selectedPosition, false);
                   gridView.setItemViewActivated(newPos, true);
                   _simpleView._selectedPosition = newPos;
                   // Touching the grid clears the note selection kept by document ID, so only the
                   // position-based selection remains.
                   _selectedDocId = null; // ノートの選択状態を解除
                   // タッチ変数初期化
                   initTouchInfo();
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
        			_dragFlg = true;
               		clearShortPressTimer();
               		clearLongPressTimer();
        		   }
        		   
        		   // Dragging starts only on tablet-size screens. It needs the 200 ms short press
        		   // to have fired before movement, and it must not have started already.
        		   if(CmUtils.isTabletSize()){
        		   // 一定タッチ後、一定以上動いていたら、ドラッグ開始(タブレットのみ)
        		   if (_dragFlg && _shortPressFlg && !_startDragFlg && _currentItem != null) {
					// ドラッグ不可アイテムの場合は処理しない
					boolean startDragFlg = true;

					// Documents (1) and folders (2) can be dragged, except shared-drive and
					// own-drive folders. The new-note (0) and new-drive (4) buttons never start a
					// drag.
					if(_currentItem._type == 2 ||
							_currentItem._type == 1){

						if(_currentItem._type == 2) {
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
						if (_currentItem._type == 0 ||
								_currentItem._type == 4)
							startDragFlg = false;
        			}

					if (startDragFlg) {

						// In multi-select mode, a drag that begins on an unselected item is
						// ignored. The return skips the outer onTouch call.
						if(_multiSelectMode && !isMultiSelectItem(_currentItem))
								return ret;

						_startDragFlg = true;
						clearLongPressTimer();
						if (_currentItem._type == 2) { // Drive
							// ドラッグ開始
							_simpleView.startDrag(0, null, event, _multiSelectItems.size() > 1);
						} else { // ドキュメント
							_simpleView.startDrag(1, _currentItem._thumbnailPath, event, _multiSelectItems.size() > 1);
						}
					}
        			}
                    // 一定時間以上押されていなければ以降の処理を行わない
                    if (!_shortPressFlg && !_longPressFlg){
                        // Before the short press fires, MOVE events return false here and are not
                        // passed on to the outer onTouch.
                        return ret;
                    }
        		   }
                   break;
               case MotionEvent.ACTION_UP:
            	   // 一定時間内に離され、動いていなければクリックとして扱う
            	   if (!_shortPressFlg && !_longPressFlg && !_dragFlg) {
            		   if (!_isTrash || (_isTrash && _multiSelectMode)) {
            				if (_currentItem != null) {
            					onItemClickCore(_currentItem);
            				}
            		   }
            	   }
                   // ドラッグ開始していれば終了させる
                   if (_startDragFlg) {
                	   // An active drag is always ended on UP, so the grid is not left stuck in
                	   // drag state.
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
               // Every event that reaches here, including DOWN, UP and CANCEL, is also passed to
               // the fragment's own touch handler, and its result is returned.
               ret = NoteListViewFragment.this.onTouch(view, event);
               return ret;
            }
		});

       // 現在選択されているポジションにスクロール合わせる
       _simpleView.updateScrollPosition();

        setSimpleViewVisibility();

        _simpleViewAdapter.notifyDataSetChanged();
    }

    private int pxToDp(float px) {
    	Resources resources = getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	// Converts pixels to dp using 160 dpi as the baseline, and the result is truncated. For
    	// example, 300 px at 480 dpi gives 100 dp.
    	float dp = px / (metrics.densityDpi / 160f);
    	return (int)dp;
    }

	/**
	 * Cancels both timers before clearing the flags, so a pending timer cannot set a flag again
	 * after the reset.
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
	// 短押しタイマーの設定
	private UiTimer _shortPressTimer = null;
	private void startShortPressTimer() {
		// Cancels any earlier timer so only one short-press timer is ever pending.
		clearShortPressTimer();
		_shortPressTimer = new UiTimer();
		_shortPressTimer.schedule(new Runnable() {
			@Override
			public void run() {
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
	// 長押しタイマーの設定
	private UiTimer _longPressTimer = null;
	private void startLongPressTimer() {
		clearLongPressTimer();
		_longPressTimer = new UiTimer();
		_longPressTimer.schedule(new Runnable() {
			@Override
			public void run() {
				// At 600 ms, a document item with no drive ID shows its thumbnail view, and a
				// document with a drive ID shows the context menu. Other item types only set the
				// flag.
				if (_currentItem != null && _currentView != null) {
					if (1 == _currentItem._type) {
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
	private boolean _shortPressFlg = false; // タッチ時一定時間以上押されたかどうかのフラグ
	private boolean _longPressFlg = false;  // タッチ時一定時間以上長押し(固定)されたかどうかのフラグ
	private View _currentView = null; // 押下時のview
	private Item _currentItem = null; // 押下時のitem
	private Point _touchStartPoint;   // 押下時の位置
	private boolean _dragFlg = false;     // タッチ時一定距離動かしたかどうかのフラグ
	private boolean _startDragFlg = false;     // ドラッグを開始しているかどうかのフラグ

	/**
	 * Maps each recycled row view to its running thumbnail task, so getView can cancel stale work
	 * when that view is reused.
	 */
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();

    // ノートの選択状態ドキュメントID
    private String _selectedDocId = null;
}
