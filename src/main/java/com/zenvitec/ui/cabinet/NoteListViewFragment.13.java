package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class NoteListViewFragment extends CabinetNodeViewFragment
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

	/////////////////////////////////////////////////////////////////////////////////////
	// Constants

	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple,
	};
	///////////////////////////////////////////////////////////////////////////////
	class Item {
		/**
		 * These values are also returned by the view holders' getType, so both sides must use the
		 * same numbers.
		 */
		public static final int NEW_DOCUMENT_TYPE = 0;
		public static final int DOCUMENT_TYPE = 1;
		public static final int FOLDER_TYPE = 2;
		public static final int HEADER_TYPE = 3;
		public static final int NEW_DRIVE_TYPE = 4;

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
			String docid = null;
			if (_type == DOCUMENT_TYPE) {
				docid = (String)((Pair<String,String>)_content).first;
			}
			return docid;
		}

		/**
		 *
		 * @return ドライブID documentならドライブID, フォルダのときもドライブID, それ以外はnull
		 */
		public String getDriveId() {
			String driveid = null;
			if (_type == DOCUMENT_TYPE) {
				driveid = (String)((Pair<String,String>)_content).second;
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
			String drive_id = getDriveId();
			return drive_id != null && !drive_id.isEmpty();
		}

		public void SetMetaData(Object metadata) { _metadata = metadata; }
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private boolean isMultiSelectItem(Item item){
		return _multiSelectItems.indexOf(item) >= 0;
	}

	///////////////////////////////////////////////////////////////////////////////
	private class NoteListViewDragListener extends SimpleDragListener {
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
				// The first move outside the list only starts the tree-side drag; positions are
				// forwarded on later moves, once _draggingByNoteList is set.
				folder_tree_view._treeView.startDragByNoteList();
			}
			return super.onDuringDrag(from, to, x, y);
		}

		@Override
		public boolean onStopDrag(int from, int to, int x, int y) {
			// Both drag callbacks can report a from index outside the list, so it is range-checked
			// before any lookup.
			if(0 > from || _itemList.size() <= from) return super.onStopDrag(from, to, x, y);
			
			Item fromItem = getItem(from);
			if(fromItem == null) return super.onStopDrag(from, to, x, y);

			FolderTreeViewFragment folder_tree_view = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
			Object fromObj = fromItem._content;
			if (folder_tree_view != null) {
				// A target of -1 means the drop landed outside the list, so the drop is handed to
				// the folder tree at the raw x, y.
				if (-1 == to) {
					// The literals 2 and 1 match FOLDER_TYPE and DOCUMENT_TYPE.
					if(2 == fromItem._type) {
						folder_tree_view._treeView.stopDragByNoteList((CabinetTreeItem)fromObj, x, y);
					}
					else if(1 == fromItem._type){
						ArrayList<String> docids = new ArrayList<String>();
						// In multi-select mode every selected document is moved, not only the
						// dragged one; the drive ID still comes from the dragged item, so all
						// selected items are assumed to be on the same drive.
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

			// Dropping onto itself, or outside the list range, shows no menu.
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
						
						// The target cell may be off screen or not yet laid out; without its view
						// there is nothing to anchor the menu to, so the drop is dropped.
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
						// Unlike the drop onto the tree, only the dragged document is passed here
						// even in multi-select mode.
						ArrayList<String> fromDocIds = new ArrayList<String>();
						fromDocIds.add(fromItem.getDocId());
						// _currentDisplayedFolder is passed as the source because a document has
						// no tree item of its own.
						showDragContextMenuForNote(targetView, new DragContextMenuParam2(fromDocIds, _currentDisplayedFolder, (CabinetTreeItem)toItem._content));						
					}
				}
			}
			return super.onStopDrag(from, to, x, y);
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	private class DragContextMenuParam {
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;

		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
	}
	private class DragContextMenuParam2{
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
	// メモリ不足時にサムネイルキャッシュを破棄する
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

	//////////////////////////////////////////////////////////////////////////////////////
	abstract static class ViewHolder {
		abstract int getType();
	}

	abstract static class DetailViewHolder extends ViewHolder{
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
	//////////////////////////////////////////////////////////////////////////////////////
	private DetailGridView _detailView;
	private NoteListGridView _normalView;
	private SimpleGridView _simpleView;
	
	private NoteListModeType _NoteListMode;

	private boolean _multiSelectMode = false;


	// 現在表示しているフォルダ(ドライブ)
	CabinetTreeItem _currentDisplayedFolder;

	// 現在表示されているフォルダのアイテムリスト
	private ArrayList<Item> _itemList;
	private ArrayList<Item> _multiSelectItems;

	// サムネイル処理タスク
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();

	private Activity _activity;

	// コマンド管理用
	private NtCommandManager _commandManager;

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
		for (Future<?>task : _thumbTaskMap.values()) {
			task.cancel(false);
		}
		_thumbTaskMap.clear();
	}

	///////////////////////////////////////////////////////////////////////////////
	private void showNewDriveDialog() {
		MainActivity.createDrive(_activity);
	}

	public interface IDriveDocumentEditorOpener{
		/**
		 * ドライブアイテム内のドキュメントを開く。
		 * @param drive_id ドライブID
		 * @param document_id ドキュメントID
		 * @param activating_photo_id 選択された写真のID
		 * @param isEditMode 作成、ライトエディットモード
		 */
		void openDriveDocumentEditor(String drive_id, String document_id, String activating_photo_id, boolean isEditMode);
		void onCancel();
	}

	/**
	 * Dims the list to show that work is in progress; endWaiting restores full opacity. Both do
	 * nothing if the view hierarchy is gone.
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
    	View newNoteView = null;
    	View itemView = null;
		int max = _itemList.size();
		for(int i = 0 ; i < max ; i++) {
			// ノートリストは上から順にi=0として、一番上の新規ノートのthumbnailを発見する
			if(_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
				itemView = _normalView.getItemView(i);
				if (null != itemView) {
					// In Normal mode the tag is cast without a type check, so every Normal row
					// must carry a NormalViewHolder tag.
					NoteListViewFragment.NormalViewHolder holder = (NoteListViewFragment.NormalViewHolder)itemView.getTag();
					if(holder.getType() == Item.NEW_DOCUMENT_TYPE) {
						Rect noteListBound = new Rect();
						_normalView.getGlobalVisibleRect(noteListBound);  // Visibleなもののみ取得
						Rect newNoteViewBound = new Rect();
						holder._thumbnail.getGlobalVisibleRect(newNoteViewBound);
						// Rect.intersect changes noteListBound, but it is rebuilt on each pass, so
						// this does not matter.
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
