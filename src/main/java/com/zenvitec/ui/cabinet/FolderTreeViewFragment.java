/*
 * Keeps the cabinet's current folder in a static field, persisted across launches through user
 * defaults and the drive managers, and shows the folder tree whose adapter builds each row. The
 * fixed folders are single instances compared by identity, so fixed() maps any item of those types
 * back to them before it is stored or expanded. Taps make a folder current and tell the host; long
 * presses start folder drags, and drops either reorder sibling folders at once or show a copy/move
 * menu. That menu's choice returns through onSelect with a DropParam and ends in a paste into the
 * target through MainActivity.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdInvitedDriveBean;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * キャビネットのフォルダツリー。
 * 現在のフォルダ（起動をまたいで保持）と、ツリーの表示・選択・ドラッグ＆ドロップを受け持つ。
 */
public class FolderTreeViewFragment extends Fragment implements MenuEventListener {

	/** フォルダ選択の通知先（ホストのActivityが実装する） */
	public interface OnFolderClickListener {
		void onFolderItemClick(CabinetTreeItem folder);
	}

	/** TreeView からのドラッグ通知 */
	public interface TreeViewDragListener {
		void onDuringDrag(int from, int to, int x, int y, boolean isDisplayLine, NoteListViewFragment.Item duringItem);
		void onStopDrag(int from, int to, int x, int y);
		void onStopDrag(CabinetTreeItem fromFolder, int to, int x, int y);
		void onStopDrag(String fromDriveId, ArrayList<String> fromDocIds, int to, int x, int y);
	}

	// 固定フォルダ（== で比較される）
	public static final CabinetTreeItem ALL_NOTE_FOLDER_INFO = CabinetTreeItem.createAsAllNote();
	public static final CabinetTreeItem CABINET_ROOT_FOLDER_INFO = CabinetTreeItem.createAsLocalRoot();
	public static final CabinetTreeItem RECYCYLE_BIN_FOLDER_INFO = CabinetTreeItem.createAsRecycleBin();
	public static final CabinetTreeItem TEMPLATE_FOLDER_INFO = CabinetTreeItem.createAsTemplateFolder();
	/**
	 * Never restored as current, since fixed() has no case for its type.
	 */
	private static final CabinetTreeItem SHARED_DRIVE_ROOT_FOLDER_INFO = CabinetTreeItem.createAsSharedDriveRoot();

	/** 固定フォルダを開いていた場合、その種類を保存するキー（フォルダのパスとドライブは SdCurrentFolder / SdCurrentDrive） */
	private static final String KEY_CURRENT_FOLDER_TYPE = "CabinetCurrentFolderType";

	/**
	 * Loaded lazily by getCurrentFolder; static, so every screen shares it.
	 */
	private static CabinetTreeItem _currentFolder = null;

	public TreeView _treeView;
	/**
	 * Whether the tree panel is shown; changed only through setOpen.
	 */
	public boolean isOpen = true;

	private View _treeLayout;
	private FolderTreeAdapter _adapter;
	private OnFolderClickListener _folderClickListener;
	private FolderTreeChangeEventListener _folderChangeEventListener;

	//================================================================================
	// 現在のフォルダ
	//================================================================================
	public static CabinetTreeItem getCurrentFolder() {
		if (_currentFolder == null) {
			NtUserDefaults ud = NtUserDefaults.getInstance();
			// Fixed folders are stored by type alone; the default makes a first launch open the
			// local root.
			String type = ud.getStringValue(KEY_CURRENT_FOLDER_TYPE, CabinetTreeItem.Type.LOCAL_ROOT.name());
			CabinetTreeItem folder = fixed(CabinetTreeItem.Type.valueOf(type));
			if (folder == null) {
				// Other folders are rebuilt from the saved path on the current drive.
				String path = ud.getStringValue(NtUserDefaultsConstants.Keys.SD_CURRENT_FOLDER);
				folder = CabinetTreeItem.createFromAbsPath(path, SdDriveManager.getInstance().getCurrentDrive());
			}
			// A folder that no longer exists falls back to the local root.
			_currentFolder = existsFolder(folder) ? folder : CABINET_ROOT_FOLDER_INFO;
		}
		return _currentFolder;
	}

	public static void setCurrentFolder(Activity activity, CabinetTreeItem folder) {
		// null is ignored and leaves the current folder as it was.
		if (folder == null) {
			return;
		}
		CabinetTreeItem fixedFolder = fixed(folder.getType());
		// Any item of a fixed type is replaced by its singleton so later identity checks hold.
		_currentFolder = (fixedFolder != null) ? fixedFolder : folder;

		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue(KEY_CURRENT_FOLDER_TYPE, _currentFolder.getType().name());
		SdDriveManager sdMgr = SdDriveManager.getInstance();
		sdMgr.setCurrentDrive(_currentFolder.getDriveId());
		if (_currentFolder.getAbsPath() != null) {
			// Folder tags are written only for items that have a path.
			sdMgr.setCurrentFolder(_currentFolder.getTags());
		}
		// 新規ノートの作成先となるタグドライブのカレントフォルダ
		if (_currentFolder.getType() == CabinetTreeItem.Type.LOCAL_ROOT || _currentFolder.getType() == CabinetTreeItem.Type.LOCAL_FOLDER) {
			// A failure here is logged and does not undo the state already saved above.
			try {
				TdFolderManager.getInstance().setCurrentFolder(_currentFolder.getAbsPath());
			} catch (CmException ex) {
				CmLog.error(ex, "[FolderTreeViewFragment] :: ERROR setCurrentFolder:");
			}
		}

		// ツリーが表示されていれば選択を合わせる
		if (activity != null) {
			// Without the tree fragment only the stored state changes.
			Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
			if (fragment instanceof FolderTreeViewFragment) {
				((FolderTreeViewFragment) fragment).selectInTree(_currentFolder);
			}
		}
	}

	/** 固定フォルダのインスタンス。固定フォルダでなければ null */
	private static CabinetTreeItem fixed(CabinetTreeItem.Type type) {
		switch (type) {
		case ALL_NOTE:		return ALL_NOTE_FOLDER_INFO;
		case LOCAL_ROOT:	return CABINET_ROOT_FOLDER_INFO;
		case RECYCLE_BIN:	return RECYCYLE_BIN_FOLDER_INFO;
		case TEMPLATE:		return TEMPLATE_FOLDER_INFO;
		default:			return null;
		}
	}

	public static boolean existsFolder(CabinetTreeItem folder) {
		if (folder == null) {
			return false;
		}
		SdDriveManager sdMgr = SdDriveManager.getInstance();
		// Fixed folders and the shared-drive parent always exist; the rest are checked against the
		// tag folder or drive managers.
		switch (folder.getType()) {
		case ALL_NOTE:
		case LOCAL_ROOT:
		case RECYCLE_BIN:
		case TEMPLATE:
		case SHARED_DRIVE_PARENT:
			return true;
		case LOCAL_FOLDER:
			return TdFolderManager.getInstance().existsFolder(folder.getAbsPath());
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
			return sdMgr.getDriveById(folder.getDriveId()) != null;
		case SHARED_DRIVE_FOLDER: {
			SdDriveDocumentManager sdDocMgr = sdMgr.getDocumentManagerByDriveId(folder.getDriveId());
			return sdDocMgr != null && sdDocMgr.existsFolder(folder.getAbsPath());
		}
		case SHARED_DRIVE_INVITED:
			// Invited drives are matched by drive id against the current invitation list.
			for (SdInvitedDriveBean invited : sdMgr.getInvitedDriveList()) {
				if (folder.getDriveId().equals(invited.getDriveId())) {
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	/** ドキュメントが表示されるローカルフォルダをカレントにする */
	public static void setCurrentFolderForDocument(Activity activity, String docId) {
		try {
			DmDocumentManager dm = DmDocumentManager.getInstance();
			// The document's tag ids are narrowed to those matching an absolute path and turned
			// into a folder item.
			List<Object> tags = dm.getAbsPathMatchTags(dm.getTagIdListForDocument(docId));
			setCurrentFolder(activity, CabinetTreeItem.createFromTags(tags));
		} catch (CmException ex) {
			CmLog.error(ex, "[FolderTreeViewFragment] :: ERROR setCurrentFolderForDocument:");
		}
	}

	/** カレントフォルダが無くなっていれば、存在する親フォルダを開く */
	public static void correctCurrent(Activity activity, FolderTreeChangeEventListener listener) {
		CabinetTreeItem folder = getCurrentFolder();
		if (existsFolder(folder)) {
			return;
		}
		// Climbs to the nearest existing ancestor: with /A/B/C current and both C and B removed,
		// /A becomes current; with none left, the local root is used.
		while (folder != null && !existsFolder(folder)) {
			folder = folder.getParent();
		}
		if (folder == null) {
			folder = CABINET_ROOT_FOLDER_INFO;
		}
		setCurrentFolder(activity, folder);
		// The listener hears only of a real change, since an existing folder returned early.
		if (listener != null) {
			listener.onFolderOpened(getCurrentFolder());
		}
	}

	public static boolean isTrashEmpty() {
		return !DmDocumentManager.getInstance().hasDocumentInTrash();
	}

	//================================================================================
	// フラグメント
	//================================================================================
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnFolderClickListener or this cast throws; the change listener
		// is optional.
		_folderClickListener = (OnFolderClickListener) activity;
		if (activity instanceof FolderTreeChangeEventListener) {
			_folderChangeEventListener = (FolderTreeChangeEventListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_folder_tree, container, false);
		_treeLayout = root.findViewById(R.id.folder_tree_layout);
		_treeView = (TreeView) root.findViewById(R.id.folder_tree_view);
		// The tree's drag events go to DragListener.
		_treeView._dragListener = new DragListener();

		_treeView.setOnTreeItemClickListener(new TreeView.OnTreeItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, Object treeItem, int position) {
				// タグ操作中（同期中）はフォルダを開かない
				if (MainActivity.getTagDBLockedFlg()) {
					CabinetUtils.showCabinetAlertDialog(getActivity(), getString(R.string.Cabinet_Msg_Error_Sync_Stop));
					return;
				}
				CabinetTreeItem folder = (CabinetTreeItem) treeItem;
				// Made current first, so the host already sees the new folder when it is told.
				setSelectedFolder(folder);
				_folderClickListener.onFolderItemClick(folder);
			}
		});
		_treeView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CabinetTreeItem.Type type = _adapter.getItem(position).getType();
				// フォルダのみドラッグできる
				if (type != CabinetTreeItem.Type.LOCAL_FOLDER && type != CabinetTreeItem.Type.SHARED_DRIVE_FOLDER) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
				return _treeView.startDrag(null, position, _treeView.getScrollX());
			}
		});

		// 分離バー：タップで開閉、フリックで開く／閉じる
		CabinetSeparatorView separator = (CabinetSeparatorView) root.findViewById(R.id.folder_tree_separator);
		separator.setOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				setOpen(!isOpen);
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A swipe counts only when it stays within the vertical limit, travels far enough
				// sideways and is fast enough; a missing first event is rejected.
				if (e1 == null
						|| Math.abs(e1.getY() - e2.getY()) > CabinetDef.SEPARATOR_SWIPE_MAX_OFF_PATH
						|| Math.abs(e1.getX() - e2.getX()) < CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE
						|| Math.abs(velocityX) < CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY) {
					return false;
				}
				// A rightward swipe opens the panel, a leftward one closes it.
				setOpen(velocityX > 0);
				return true;
			}
		});

		// Selecting the current folder also expands its ancestors.
		_adapter = new FolderTreeAdapter(topLevelFolders());
		_treeView.setTreeAdapter(_adapter);
		selectInTree(getCurrentFolder());
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (_adapter != null) {
			// The expanded nodes are saved on every pause.
			_adapter.saveTreeExpandedState();
		}
	}

	/** フォルダやドライブが増減・改名したとき、ツリーを作り直す */
	public void reloadTree() {
		// A fresh top-level list, so the shared-drive root appears or disappears with the drives.
		_adapter = new FolderTreeAdapter(topLevelFolders());
		_treeView.setTreeAdapter(_adapter);
		selectInTree(getCurrentFolder());
	}

	/** フォルダを選択し、カレントにする */
	public void setSelectedFolder(CabinetTreeItem folder) {
		setCurrentFolder(getActivity(), folder);
		// Selects getCurrentFolder() rather than folder, as setCurrentFolder may have swapped in a
		// singleton or ignored a null.
		selectInTree(getCurrentFolder());
	}

	private void selectInTree(CabinetTreeItem folder) {
		if (_adapter == null) {
			return;
		}
		// 親フォルダを開いてから選択する
		LinkedList<CabinetTreeItem> parents = new LinkedList<CabinetTreeItem>();
		// Ancestors are collected outermost first: for /A/B under the local root the list is root
		// then A, so outer levels expand before inner ones. Fixed types are swapped for the
		// singletons the adapter holds.
		for (CabinetTreeItem parent = folder.getParent(); parent != null; parent = parent.getParent()) {
			parents.addFirst(fixed(parent.getType()) != null ? fixed(parent.getType()) : parent);
		}
		for (CabinetTreeItem parent : parents) {
			_adapter.expand(parent);
		}
		_adapter.setSelectedItem(folder);
		_adapter.notifyDataSetChanged();
	}

	private void setOpen(boolean open) {
		if (isOpen == open) {
			return;
		}
		isOpen = open;
		_treeLayout.setVisibility(open ? View.VISIBLE : View.GONE);
		// ノート一覧の表示幅が変わる
		Fragment node = getFragmentManager().findFragmentById(R.id.cabinet_node_view);
		if (node instanceof CabinetNodeViewFragment) {
			((CabinetNodeViewFragment) node).reloadAllView();
		}
	}

	private static List<CabinetTreeItem> topLevelFolders() {
		List<CabinetTreeItem> folders = new ArrayList<CabinetTreeItem>();
		folders.add(ALL_NOTE_FOLDER_INFO);
		folders.add(CABINET_ROOT_FOLDER_INFO);
		SdDriveManager sdMgr = SdDriveManager.getInstance();
		// The shared-drive root is listed only when there is at least one drive or invitation.
		if (!sdMgr.getDriveAll().isEmpty() || !sdMgr.getInvitedDriveList().isEmpty()) {
			folders.add(SHARED_DRIVE_ROOT_FOLDER_INFO);
		}
		folders.add(TEMPLATE_FOLDER_INFO);
		folders.add(RECYCYLE_BIN_FOLDER_INFO);
		return folders;
	}

	//================================================================================
	// ツリーのアダプタ
	//================================================================================
	private class FolderTreeAdapter extends TreeAdapter<CabinetTreeItem> {

		FolderTreeAdapter(List<CabinetTreeItem> folders) {
			super(getActivity(), 0, folders);
		}

		@Override
		public List<CabinetTreeItem> getChildObjects(CabinetTreeItem item) {
			// タグ操作中（同期中）はタグドライブを読まない。同期の終わりにツリーが作り直される
			if (MainActivity.getTagDBLockedFlg()) {
				// null means no children, so rows show no arrow while the tag database is locked.
				return null;
			}
			try {
				return item.getChildren();
			} catch (CmException ex) {
				CmLog.error(ex, "[FolderTreeViewFragment] :: ERROR getChildObjects:");
				// A read failure also counts as no children.
				return null;
			}
		}

		@Override
		public boolean getIsExpandedByDefault(CabinetTreeItem item) {
			// Only the local root and the shared-drive root start expanded.
			return item == CABINET_ROOT_FOLDER_INFO || item == SHARED_DRIVE_ROOT_FOLDER_INFO;
		}

		@Override
		public View getTreeItemView(final CabinetTreeItem item, boolean isExpanded, int position) {
			Activity activity = getActivity();
			// Rows are rebuilt on every call; selection is compared with equals, not identity.
			boolean selected = item.equals(getCurrentFolder());

			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.VERTICAL);
			// The lines above and below the body start invisible.
			row.addView(line(R.drawable.cabinet_tree_upper_line, "FolderTreeViewFragment.upperLine"));

			LinearLayout body = new LinearLayout(activity);
			body.setOrientation(LinearLayout.HORIZONTAL);
			body.setGravity(Gravity.CENTER_VERTICAL);
			body.setMinimumHeight(CabinetDef.FOLDER_TREE_VIEW_HEIGHT);

			// 開閉の矢印
			ImageView arrow = new ImageView(activity);
			// The arrow gets an image and a click handler only when there are children, but the
			// empty view is still added so every row keeps the same indent.
			List<CabinetTreeItem> children = getChildObjects(item);
			if (children != null && !children.isEmpty()) {
				arrow.setImageResource(isExpanded ? R.drawable.cabinet_tree_arrow_bottom : R.drawable.cabinet_tree_arrow_right);
				arrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleExpand(item);
					}
				});
			}
			body.addView(arrow, new LinearLayout.LayoutParams(CabinetDef.FOLDER_TREE_INDENT_WIDTH, CabinetDef.FOLDER_TREE_ICON_SIZE));

			// アイコン（通常／選択中）と、フォルダ内のノート数
			int[] icons = iconResources(item);
			FrameLayout iconFrame = new FrameLayout(activity);
			// Both icons carry the note count, 0 while the tag database is locked.
			int noteCount = MainActivity.getTagDBLockedFlg() ? 0 : item.getDescendantNoteCount();
			TreeIconView icon = new TreeIconView(activity);
			icon.setImageResource(icons[0]);
			icon.setNoteCount(noteCount);
			icon.setTag("FolderTreeViewFragment.iconImage");
			// Two stacked icons with one visible: the selected icon stands in for the plain one.
			icon.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
			TreeIconView selectedIcon = new TreeIconView(activity);
			selectedIcon.setImageResource(icons[1]);
			selectedIcon.setNoteCount(noteCount);
			selectedIcon.setTag("FolderTreeViewFragment.selectedIconImage");
			selectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			iconFrame.addView(icon, new FrameLayout.LayoutParams(CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_ICON_SIZE));
			iconFrame.addView(selectedIcon, new FrameLayout.LayoutParams(CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_ICON_SIZE));
			body.addView(iconFrame);

			OutlineCharacterOnActivatedTextView title = new OutlineCharacterOnActivatedTextView(activity);
			// Invited drives show their tag id with the owner name in parentheses instead of a
			// label.
			title.setText(item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED
					? item.getTagId() + " (" + item.getOwnerName() + ")" : item.getLabelName());
			title.setSingleLine(true);
			title.setTag("FolderTreeViewFragment.titleText");
			title.setActivated(selected);
			body.addView(title);

			row.addView(body);
			row.addView(line(R.drawable.cabinet_tree_under_line, "FolderTreeViewFragment.underLine"));
			return row;
		}

		private View line(int resId, String tag) {
			ImageView line = new ImageView(getActivity());
			line.setImageResource(resId);
			line.setScaleType(ImageView.ScaleType.FIT_XY);
			line.setTag(tag);
			line.setVisibility(View.INVISIBLE);
			return line;
		}
	}

	/**
	 * Index 0 is the plain icon and 1 the selected one; folders and any type not listed get the
	 * folder icons, and the bin's pair depends on whether the trash holds documents.
	 */
	private static int[] iconResources(CabinetTreeItem item) {
		switch (item.getType()) {
		case ALL_NOTE:
			return new int[] { R.drawable.cabinet_tree_thumb_all, R.drawable.cabinet_tree_thumb_all_select };
		case LOCAL_ROOT:
			return new int[] { R.drawable.cabinet_tree_thumb_root, R.drawable.cabinet_tree_thumb_root_select };
		case TEMPLATE:
			return new int[] { R.drawable.cabinet_tree_thumb_template, R.drawable.cabinet_tree_thumb_template_select };
		case RECYCLE_BIN:
			return isTrashEmpty()
					? new int[] { R.drawable.cabinet_tree_trash_empty, R.drawable.cabinet_tree_trash_empty_select }
					: new int[] { R.drawable.cabinet_tree_trash, R.drawable.cabinet_tree_trash_select };
		case SHARED_DRIVE_PARENT:
			return new int[] { R.drawable.design1_tree_thumb_driveall, R.drawable.design1_tree_thumb_driveall_select };
		case SHARED_DRIVE:
			return new int[] { R.drawable.design1_tree_thumb_drive, R.drawable.design1_tree_thumb_drive_select };
		case SHARED_DRIVE_OWN:
			return new int[] { R.drawable.design1_tree_thumb_mydrive, R.drawable.design1_tree_thumb_mydrive_select };
		case SHARED_DRIVE_INVITED:
			return new int[] { R.drawable.design1_tree_thumb_drive_invited, R.drawable.design1_tree_thumb_drive_invited_select };
		default:
			return new int[] { R.drawable.cabinet_tree_thumb_folder, R.drawable.cabinet_tree_thumb_folder_select };
		}
	}

	//================================================================================
	// ドラッグ＆ドロップ
	//================================================================================
	private class DragListener implements TreeViewDragListener {
		@Override
		public void onDuringDrag(int from, int to, int x, int y, boolean isDisplayLine, NoteListViewFragment.Item duringItem) {
			// Drive of the dragged thing: a dragged note's drive, else the dragged folder's drive,
			// null when neither is known.
			String fromDriveId = (duringItem != null) ? duringItem.getDriveId()
					: (from >= 0) ? _adapter.getItem(from).getDriveId() : null;
			_adapter.onDuringDrag(to, y, isDisplayLine, fromDriveId);
		}

		@Override
		public void onStopDrag(int from, int to, int x, int y) {
			// The drop position is read before onStopDrag clears the adapter's drag state.
			int position = _adapter.getDropPosition(x, y);
			_adapter.onStopDrag();
			// A drop outside the rows does nothing.
			if (from >= 0 && to >= 0 && to < _adapter.getCount()) {
				dropFolder(_adapter.getItem(from), to, position);
			}
		}

		@Override
		public void onStopDrag(CabinetTreeItem fromFolder, int to, int x, int y) {
			int position = _adapter.getDropPosition(x, y);
			_adapter.onStopDrag();
			if (to >= 0 && to < _adapter.getCount()) {
				dropFolder(fromFolder, to, position);
			}
		}

		@Override
		public void onStopDrag(String fromDriveId, ArrayList<String> fromDocIds, int to, int x, int y) {
			_adapter.onStopDrag();
			if (to < 0 || to >= _adapter.getCount()) {
				return;
			}
			CabinetTreeItem target = _adapter.getItem(to);
			switch (target.getType()) {
			case RECYCLE_BIN:
				// ローカルのノートのみゴミ箱へ移動できる
				if (fromDriveId == null) {
					try {
						// Moves stop at the first failure, which is reported; the view reloads
						// either way.
						for (String docId : fromDocIds) {
							DmDocumentManager.getInstance().moveToTrash(docId);
						}
					} catch (CmException ex) {
						CmLog.error(ex, "[FolderTreeViewFragment] :: ERROR moveToTrash:");
						CabinetUtils.dmErrorAnalise(getActivity(), ex);
					}
					((CabinetActivityInterface) getActivity()).reloadAllView();
				}
				break;
			case LOCAL_ROOT:
			case LOCAL_FOLDER:
			case SHARED_DRIVE:
			case SHARED_DRIVE_OWN:
			case SHARED_DRIVE_FOLDER: {
				// The current folder is recorded as the notes' source.
				DropParam param = new DropParam(getCurrentFolder(), target, fromDriveId, fromDocIds);
				ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
				menus.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE, param, R.string.ContextMenu_Copy));
				menus.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, param, R.string.Cabinet_Folder_Move));
				showDropMenu(to, menus);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * フォルダのドロップ。中央ならコピー／移動のメニュー、上下のラインなら同じ親の中での並べ替え、ゴミ箱なら削除。
	 */
	private void dropFolder(final CabinetTreeItem from, int to, int position) {
		CabinetTreeItem target = _adapter.getItem(to);
		// Dropping a folder on itself does nothing.
		if (from.equals(target)) {
			return;
		}
		switch (target.getType()) {
		case RECYCLE_BIN:
			// The recycle bin deletes the folder at once, without a menu.
			MainActivity.deleteFolder(getActivity(), from, _folderChangeEventListener);
			return;
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
			break;
		default:
			return;
		}
		boolean isFolder = target.getType() == CabinetTreeItem.Type.LOCAL_FOLDER || target.getType() == CabinetTreeItem.Type.SHARED_DRIVE_FOLDER;
		CabinetTreeItem parent = target.getParent();
		// A drop on the line above or below a sibling folder reorders within their common parent.
		if (position != TreeAdapter.CENTER_POSITION && isFolder && parent.equals(from.getParent())) {
			reorderFolder(from, target, parent, position == TreeAdapter.UNDER_POSITION);
			return;
		}
		// Otherwise the folder goes into the target on a center drop or when the target is a root
		// or drive, and into the target's parent on a line drop beside a non-sibling folder.
		DropParam param = new DropParam(from, (position == TreeAdapter.CENTER_POSITION || !isFolder) ? target : parent, null, null);
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		menus.add(new UiMenuItem(PopupCommand.TREE_COPY_FOLDER, param, R.string.Cabinet_Folder_Copy));
		menus.add(new UiMenuItem(PopupCommand.TREE_MOVE_FOLDER, param, R.string.Cabinet_Folder_Move));
		showDropMenu(to, menus);
	}

	private void reorderFolder(CabinetTreeItem from, CabinetTreeItem target, CabinetTreeItem parent, boolean after) {
		try {
			// With children A, B, C and C dropped under A: the order without C is A, B, A sits at
			// 0, so C goes in at 1, giving A, C, B.
			ArrayList<Object> order = new ArrayList<Object>();
			for (CabinetTreeItem child : parent.getChildren()) {
				if (!child.equals(from)) {
					order.add(child.getTagId());
				}
			}
			order.add(order.indexOf(target.getTagId()) + (after ? 1 : 0), from.getTagId());

			if (parent.isSharedDrive()) {
				List<String> names = new ArrayList<String>();
				for (Object name : order) {
					// Shared drives take the folder names as strings.
					names.add((String) name);
				}
				// Runs asynchronously: the tree hears of the change in the success callback, and
				// errors are reported in the failure callback.
				SdDriveManager.getInstance().getDocumentManagerByDriveId(parent.getDriveId()).reOrderFolderIn(parent.getTags(), names,
						new SdSuccessBlock() {
							@Override
							public Void call() throws Exception {
								_folderChangeEventListener.onFolderChanged();
								return null;
							}
						}, new SdFailureBlock() {
							@Override
							public Void call() throws Exception {
								CabinetUtils.sdErrorAnalize(getActivity(), getArgument());
								return null;
							}
						});
			} else {
				// The local reorder finishes before the listener is told.
				DmDocumentManager.getInstance().reOrderFolderIn(parent.getTagsObject(), order);
				_folderChangeEventListener.onFolderChanged();
			}
		} catch (CmException ex) {
			CmLog.error(ex, "[FolderTreeViewFragment] :: ERROR reorderFolder:");
			CabinetUtils.dmErrorAnalise(getActivity(), ex);
		}
	}

	private void showDropMenu(int position, ArrayList<UiMenuItem> menus) {
		// Stays empty when no row view is found, and the menu is shown for that empty rectangle.
		Rect rect = new Rect(0, 0, 0, 0);
		View view = _treeView.getChildByIndex(position);
		if (view != null) {
			view.getGlobalVisibleRect(rect);
		}
		((CabinetActivityInterface) getActivity()).ShowContextMenu(menus, this, rect);
	}

	@Override
	public void onSelect(View view, Object item, Object param) {
		// Choices from menus without a DropParam are ignored.
		if (!(param instanceof DropParam)) {
			return;
		}
		DropParam drop = (DropParam) param;
		switch ((PopupCommand) item) {
		case TREE_COPY_FOLDER:
			// Each case hands the source to MainActivity or NoteListViewFragment; the paste below
			// then targets drop._to.
			MainActivity.copyFolderForContextmenu(drop._from);
			break;
		case TREE_MOVE_FOLDER:
			MainActivity.moveFolderForContextmenu(drop._from);
			break;
		case CABINET_COPY_NOTE:
			NoteListViewFragment.copyNoteForContextmenu(drop._docIds, drop._from.getAbsPath(), drop._driveId);
			break;
		case CABINET_MOVE_NOTE:
			NoteListViewFragment.moveNoteForContextmenu(drop._docIds, drop._from.getAbsPath(), drop._driveId);
			break;
		default:
			// Unknown commands return before the paste.
			return;
		}
		MainActivity.pasteForContextmenu(getActivity(), drop._to, getCurrentFolder(), _folderChangeEventListener);
	}

	/** ドロップメニューのパラメータ */
	private static class DropParam {
		/**
		 * _from is the dragged folder, or the current folder for note drops; _driveId and _docIds
		 * are null for folder drops.
		 */
		final CabinetTreeItem _from;
		final CabinetTreeItem _to;
		final String _driveId;
		final ArrayList<String> _docIds;

		DropParam(CabinetTreeItem from, CabinetTreeItem to, String driveId, ArrayList<String> docIds) {
			_from = from;
			_to = to;
			_driveId = driveId;
			_docIds = docIds;
		}
	}
}
