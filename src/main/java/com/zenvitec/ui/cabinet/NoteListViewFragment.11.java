package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.ui.BulkImportActivity;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.SelectNote;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.List;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener,ICommandProcessor {
	private Activity _activity = null;
	
	/**
	 * ノートリストの通常モード
	 */
	private NoteListGridView _normalView;
	/**
	 * ノートリストの詳細モード
	 */
	private DetailGridView _detailView;
	/**
	 * ノートリストのシンプルモード
	 */
	private SimpleGridView _simpleView;
	
	/**
	 * 内部表示アイテムリスト
	 */
	private ArrayList<Item> _itemList;
	
	private ArrayList<Item> _multiSelectItems;
	
	/**
	 * 表示モード
	 */
	private NoteListModeType _NoteListMode;
	
	/**
	 * 表示中のフォルダ
	 */
	CabinetTreeItem _currentDisplayedFolder;
	
	private Resources _res;
	
	private FolderTreeChangeEventListener _folderChangeEventListener;
	
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	
	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	}
	
	abstract static class NormalViewHolder extends ViewHolder {
		public TextView _mainText;
		public ImageView _thumbnail;
	}
	
	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;
		public ImageView _multiselectCheck;
		public ImageView _shareIcon;
		public TextView _subText;
		public ImageView _tagOverflow;
		public ImageView[] _tagViews;
		public ImageView _templateIcon;
		
		@Override
		public int getType() {
			// Always returns 1, which the sync-indicator methods take to mean a document row.
			return 1;
		}
	}
	
	abstract static class DetailViewHolder extends ViewHolder {
		int _position;
	}
	
	private static class DetailDocumentViewHolder extends DetailViewHolder {
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;
		public TextView _createDate;
		public ImageView _multiselectCheck;
		public ImageView _normalTagOverflow;
		public DetailNormalTagView[] _normalTagViews;
		public ImageView _shareIcon;
		public ImageView _smallTagOverflow;
		public ImageView[] _smallTagViews;
		public ImageView _templateIcon;
		public ImageView _thumbnail;
		public TextView _title;
		public TextView _updateDate;
		
		@Override
		public int getType() {
			return 1;
		}
	}
	
	abstract static class SimpleViewHolder extends ViewHolder {
		int _position;
	}
	
	private static class SimpleDocumentViewHolder extends SimpleViewHolder {
		public ImageView _cabinetSync;
		public ImageView _cabinetSyncWait;
		public TextView _createDate;
		public ImageView _multiselectCheck;
		public ImageView _shareIcon;
		public ImageView _templateIcon;
		public ImageView _thumbnail;
		public TextView _title;
		public TextView _updateDate;
		
		@Override
		public int getType() {
			return 1;
		}
	}
	
	/**
	 * ドラッグアンドドロップメニュー表示
	 * @param anchorView
	 * @param params
	 */
	private void showDragContextMenu(View anchorView, DragContextMenuParam params) {
		// Only a move entry is offered for folder drags. onSelect can still handle
		// DRAG_DROP_COPY_FOLDER if that entry is ever added here.
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		menus.add(new UiMenuItem(PopupCommand.DRAG_DROP_MOVE_FOLDER, params, R.string.Cabinet_Folder_Move));
		
		Rect rect = new Rect(0, 0, 0, 0);
		anchorView.getGlobalVisibleRect(rect);
		// The menu is shown only when hosted by MainActivity. Under any other activity the call
		// does nothing.
		if(_activity instanceof MainActivity) {
			((MainActivity)_activity).ShowContextMenu(menus, this, rect);
		}
	}
	
	/**
	 * Holds the source and drop target of a folder drag until a menu entry is chosen.
	 */
	private class DragContextMenuParam {
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
	}

	
	/**
	 * Holds the dragged docIds and their source folder, and the drop target, until a menu entry is
	 * chosen.
	 */
	private class DragContextMenuParam2 {
		private ArrayList<String> _fromDocIds;
		private CabinetTreeItem   _from;
		private CabinetTreeItem   _to;
		public DragContextMenuParam2(ArrayList<String> fromDocIds, CabinetTreeItem from, CabinetTreeItem to) {
			_fromDocIds = fromDocIds;
			_from = from;
			_to = to;
		}
	}

	/**
	 * ノートのドラッグアンドドロップメニュー表示
	 * @param anchorView
	 * @param params
	 */
	private void showDragContextMenuForNote(View anchorView, DragContextMenuParam2 params) {
		// A note drag offers both copy and move. Both entries share the same params, so onSelect
		// tells them apart by the command alone.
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
		// _itemList.size() is read once, so items added or removed during the loop are not
		// visited.
		int itemCount = _itemList.size();
		for (int iCount = 0; iCount < itemCount; iCount ++) {
			Item item = getItem(iCount);
			if (1 == item._type) {
				if(docID != null && docID.equals(item.getDocId())){
					if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
						View view = _normalView.getItemView(iCount);
						// A null view means the row is not currently laid out, for example
						// scrolled out of view. The method then stops instead of searching
						// further, since only the first matching docId is handled.
						if(view == null){return;}
						NoteListViewFragment.NormalViewHolder viewHolderBase = (NoteListViewFragment.NormalViewHolder)view.getTag();
						// getType() is 1 for every document holder shown here. Any other holder
						// type for the matching item ends the method without changing anything.
						if(1 == viewHolderBase.getType()){
							NoteListViewFragment.NormalDocumentViewHolder viewHolder = (NoteListViewFragment.NormalDocumentViewHolder)viewHolderBase;
							if(syncWay){
								// Image level 2 means syncWay is true, level 1 means false.
								// hideNoteListSyncInfo resets the level to 0.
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
						if(1 == viewHolderBase.getType()){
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
						if(1 == viewHolderBase.getType()){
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
		// Mirrors showNoteListSyncInfo: it stops at the first item whose docId matches. A null
		// docID matches nothing.
		int itemCount = _itemList.size();
		for (int iCount = 0; iCount < itemCount; iCount ++) {
			Item item = getItem(iCount);
			if (1 == item._type) {
				if(docID != null && docID.equals(item.getDocId())){
					if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
						View view = _normalView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.NormalViewHolder viewHolderBase = (NoteListViewFragment.NormalViewHolder)view.getTag();
						if(1 == viewHolderBase.getType()){
							NoteListViewFragment.NormalDocumentViewHolder viewHolder = (NoteListViewFragment.NormalDocumentViewHolder)viewHolderBase;
							viewHolder._cabinetSync.setImageLevel(0);
							// Normal and detail rows hide the wait indicator with GONE, which
							// frees its space. Simple rows below use INVISIBLE, which keeps the
							// layout width.
							viewHolder._cabinetSyncWait.setVisibility(View.GONE);
						}else{
							return;
						}
					}else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
						View view = _detailView.getItemView(iCount);
						if(view == null){return;}
						NoteListViewFragment.DetailViewHolder viewHolderBase = (NoteListViewFragment.DetailViewHolder)view.getTag();
						if(1 == viewHolderBase.getType()){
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
						if(1 == viewHolderBase.getType()){
							NoteListViewFragment.SimpleDocumentViewHolder viewHolder = (NoteListViewFragment.SimpleDocumentViewHolder)viewHolderBase;
							viewHolder._cabinetSync.setImageLevel(0);
							// INVISIBLE here, unlike GONE in the other two modes, so simple-mode
							// rows keep their column alignment.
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
		// The type of params decides which command set applies. An Item comes from a row's context
		// menu, a DragContextMenuParam from dropping a folder, and a DragContextMenuParam2 from
		// dropping notes. Anything else is taken as a multi-select toolbar button, whose tag alone
		// picks the command.
		if(params instanceof Item) {
			Item item = (Item)params;
			PopupCommand id = (PopupCommand)tag;
			
			switch(id){
			case CABINET_EDIT_NOTE: {
				// _type 1 marks a document row and 2 a folder row. Each command first checks that
				// the row kind fits it, and silently does nothing otherwise.
				if (1 == item._type) {
					// A template is never edited in place from this command. It is copied and the
					// copy is opened as a new note. CABINET_NOTETEMPLATE_EDIT is the path that
					// edits the template itself.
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
				editNote(item, true);
				break;

			case EXPORT_ATDOC:
				if (1 == item._type) {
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
				if (1 == item._type) {
					// The source tags come from the folder on display, not from the item. That
					// matches the item only if the item's row belongs to _currentDisplayedFolder.
					copyNotes(item.getDriveId(), item.getDocId(), _currentDisplayedFolder.getTags());
				}
				break;

			case CABINET_MOVE_NOTE:
				if (1 == item._type) {
					moveNotes(item.getDriveId(), item.getDocId(), _currentDisplayedFolder.getTags());
				}
				break;

			case CABINET_DUMP_NOTE_FOR_DEBUG:
				if (1 == item._type) {
					dumpNoteForDebug(item.getDriveId(), item.getDocId(), NoteListViewFragment.getTitleString(item));
				}
				break;

			case CABINET_CREATE_FOLDER:
				if (2 == item._type) {
					final CabinetTreeItem folderInfo = (CabinetTreeItem)item._content;
					MainActivity.createNewFolder(_activity, folderInfo, _folderChangeEventListener);
				}
				break;
				
			case CABINET_DELETE_FOLDER: 
				if (2 == item._type) {
					final CabinetTreeItem folderInfo = (CabinetTreeItem)item._content;
					MainActivity.deleteFolder(_activity, folderInfo, _folderChangeEventListener);
				}
				break;

			case CABINET_COPY_FOLDER:
				if (2 == item._type) {
					MainActivity.copyFolderForContextmenu((CabinetTreeItem)item._content);
				}
				break;

			case CABINET_MOVE_FOLDER:
				if (2 == item._type) {
					MainActivity.moveFolderForContextmenu((CabinetTreeItem)item._content);
				}
				break;
				
			case CABINET_PASTE:
				if (2 == item._type) {
					MainActivity.pasteForContextmenu(_activity, (CabinetTreeItem)item._content, _currentDisplayedFolder, _folderChangeEventListener);
				}
				break;
				
			case CABINET_IMPORT_NOTES:
				if (2 == item._type) {
					BulkImportActivity.doImport(_activity, (CabinetTreeItem)item._content);
				}
				break;

			case CABINET_EXPORT_NOTES:
				if (2 == item._type) {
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
				if (1 == item._type) {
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
			PopupCommand id = (PopupCommand)tag;
			switch(id) {
			case DRAG_DROP_COPY_FOLDER: {
				DragContextMenuParam param = (DragContextMenuParam)params;
				MainActivity.copyFolderForContextmenu(param._from);
				// Dropping a folder works as copy or move followed by paste. The paste refreshes
				// relative to the folder tree's current folder.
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
				NoteListViewFragment.copyNoteForContextmenu(param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId());
				// For a note drop, the drag source folder param._from is passed as the folder to
				// refresh, not the one on display.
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
				// Every selected note except the first is inserted at index 0, so the used-docs
				// list gets them in reverse selection order. The first one is left out because it
				// is the note opened by editNote below.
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
				// Multi-select mode is turned off only after the note has been opened, so
				// _multiSelectItems is still filled for the call above.
				changeMultiSelectMode(false);
				break;
			}
			case CABINET_COPY_NOTE: {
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
	 * Returns null, not an empty list, when nothing is selected. Every caller passes the result
	 * straight on, so copyNotes, moveNotes and doExport can receive null.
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
	 * Opens the note picker on the source drive and folder. The copy happens only if the dialog
	 * closes with done set. The listener captures fromDriveId and fromTags, so the same-folder
	 * check compares against where the notes came from.
	 */
	private void copyNotes(final String fromDriveId, final ArrayList<String> docIds, final List<String> fromTags) {
		final SelectNote copyNotesDialog = new SelectNote(R.string.Cabinet_Folder_Copy, null);
		copyNotesDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if(done){
					String toDriveId = copyNotesDialog.DriveID;
					List<String> toTags = copyNotesDialog.Tags;
	
					// A copy is refused only when both the drive and the tag path match. The same
					// tags on a different drive count as a different folder.
					if (SdUtils.isSameDrive(fromDriveId, toDriveId)
						&& SdUtils.isSameTags(fromTags, toTags)) {
						// 同一ドライブかつ同一フォルダ
						CabinetUtils.showCabinetAlertDialog(_activity, _res.getString(R.string.Cabinet_Msg_Could_Not_Copy_Same_Folder));
					}
					else {
						// The destination is rebuilt from the tags and drive chosen in the dialog,
						// not from _currentDisplayedFolder.
						CabinetTreeItem targetFolderInfo
								= CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);
				
						// The source notes are registered as the clipboard first, and
						// pasteForContextmenu then runs on that clipboard. The two calls must keep
						// this order.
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

	/**
	 * Wraps one docId in a list so the single-note context menu and multi-select use the same
	 * dialog flow.
	 */
	private void copyNotes(final String fromDriveId, final String docId, final List<String> fromTags) {
		ArrayList<String> docIds = new ArrayList<String>();
		docIds.add(docId);
		copyNotes(fromDriveId, docIds, fromTags);
	}

	/**
	 * Wraps one docId in a list so the single-note and multi-select paths share the list overload.
	 */
	private void moveNotes(final String fromDriveId, String docId, List<String> fromTags) {
		ArrayList<String> docIds = new ArrayList<String>();
		docIds.add(docId);
		moveNotes(fromDriveId, docIds, fromTags);
	}
}
