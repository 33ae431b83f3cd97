package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdThumbnailLoader;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class NoteListViewFragment extends CabinetNodeViewFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener,
	    MenuEventListener, ICommandProcessor {

    private Activity _activity;

	enum NoteListModeType
	{
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	};

	private NoteListModeType _NoteListMode;
    private boolean _multiSelectMode = false;
    private boolean _isTrash = false;
	
	/** 多重選択ボタン */
	private UiButton _multiSelectBtn;
	
    /** ドライブメンバーボタン */
	private UiButton _driveMemberBtn;

	/** ゴミ箱削除ボタン */
	private UiButton _trashDeleteBtn;
	
	/**
	 * リソースアクセスのためのリソース
	 */
	private Resources _res;

	private FolderPathManager _folderPathMgr;
	
	/**
     * 現在表示フォルダ情報.
     */	
    CabinetTreeItem _currentDisplayedFolder;

    private FolderTreeChangeEventListener _folderChangeEventListener;

    /**
	 * 検索クエリのラベル表示用のTextView
	 */
	private TextView _searchLabel;
    
	/**
	 *  最後のノートを開いたときのSyncStart状態保持（true=StartSyncOn）
	 */
	private static boolean static_startSyncFlg = false;
	
    ImageButton _shareBtn;
    
    private ArrayList<Item> _itemList;
    
    /**
     * サムネイル読み込みタスクの管理用
     */
    private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
    
	/* ThumbnailキャッシュMap */
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
	
	private String _selectedDocId = null;

	/**
	 * サムネイル画像を設定する
	 */
	private void setThumbnailImage(Item currentItem, ImageView thumbnail, View nodeView) {
		// サムネイルの画像を読み込み
		if (2 == currentItem._type) {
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
			Size thumbnailSize = getThumbnailSize(_NoteListMode);

			if (null != currentItem._thumbnailPath) {
				// ローカルノートを表示

				//docIdの取得
				String docid = currentItem.getDocId();
				Bitmap bmp;

				if(docid != null) {
					// The cache is a WeakHashMap keyed by docId strings, so an entry can disappear
					// whenever its key is no longer strongly referenced. A miss simply falls
					// through to decoding the file again, so the cache is only a shortcut.
					bmp = _imageCache.get(docid);
				}else {
					bmp = null;
				}
				if(bmp == null) {
					bmp = ImageUtils.createBitmapFromFile2(
							currentItem._thumbnailPath, 
							thumbnailSize.width, 
							thumbnailSize.height);
					// Only successful decodes are cached here, so a note whose file cannot be read
					// is retried on the next bind instead of being stuck with the placeholder.
					if ( docid != null && bmp != null ) {
						_imageCache.put( docid, bmp );
					}
				}

				if (null != bmp) {
					Drawable d = new BitmapDrawable(getResources(), bmp);
					thumbnail.setImageDrawable(d);
					// The drawable's callback is cleared right after it is handed to the
					// ImageView, so the view and this drawable do not keep a link back to each
					// other once the row is rebound.
					d.setCallback(null);
				} else {
					thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
				}
			} else if (currentItem._metadata instanceof SdDocumentMetaDataBean) {
				// Shared_Drive上の同期しているノートのサムネイル
				String driveId = currentItem.getDriveId();
				String docId = currentItem.getDocId();

				SdDriveManager driveMan = SdDriveManager.getInstance();
				SdDriveDocumentManager docMan = driveMan.getDocumentManagerByDriveId(driveId);

				SdDocumentMetaDataBean metadata = (SdDocumentMetaDataBean)currentItem._metadata;

				// Protected drive notes only get the lock icon. No loader task is started, so
				// their content thumbnail is never fetched.
				if (metadata.isProtected()) {
					// プロテクトノートの場合は鍵アイコンを表示
					thumbnail.setImageResource(R.drawable.design1_lock_note);
				} else {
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

					if (null != nodeView) {
						// Tasks are keyed by the row view, so when that view is rebound or the
						// list is rebuilt, the pending load for its old item can be found and
						// cancelled. If there is no row view, the task is never tracked.
						_thumbTaskMap.put(nodeView, future);
					}
				}
			} else {
				// それ以外のノートは「はてなサムネイル」を表示
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}

			thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
		}
	}
	
	/**
	 * サムネイルファイルからドローアブルオブジェクトを作成する
	 */
	private Drawable getThumbnailDrawable(String thumbnailPath, Size size) {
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
		Size size = new Size();

		// Simple mode uses the same thumbnail size as detail mode.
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
		Bitmap bmp;

		// サムネイルの画像を読み込み
		if (2 == item._type) {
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
		// Tags come from the current folder path, so the new note is tagged to appear in that
		// folder. A null tag list gives an empty list.
		ArrayList<CharSequence> stringTags = getTagNameStringList(_currentDisplayedFolder.getAbsPath());
		intent.putCharSequenceArrayListExtra("tags", stringTags);

		_activity.startActivity(intent);
		_activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
	}

	private void copyAndEditNoteAsNew(Object content) {			
		// 処理中は無視する
		if (CmTaskManager.getInstance().isBusy()) {
			return;
		}

		if (content instanceof NoteListViewFragment.Item) {
			Item item = (Item)content;
			if (1 == item._type) {
				// While the tag database is locked, the user only sees an alert and the editor is
				// not opened.
				if (MainActivity.getTagDBLockedFlg() == true) {
					CabinetUtils.showCabinetAlertDialog(_activity, _res.getString(R.string.Cabinet_Msg_Error_Sync_Stop));
				} else {
					NtUserDefaults defaults = NtUserDefaults.getInstance();

					// The chosen template becomes the most recently used one, and the stored sheet
					// id is removed so the two do not conflict.
					defaults.setValue("MostRecentUsedNoteTemplateId", item.getDocId());
					defaults.removeValue("MostRecentUsedSheetId");

					// Sync起動中フラグ
					static_startSyncFlg = com.zenvitec.noteanytime.MainActivity.getStartSyncFlg();

					// テンプレートフォルダではタグを付与しない
					boolean enableReflection = true;
					// Notes copied while the template folder is shown get no default tags.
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

			// The tag lookup keeps repeated taps from stacking several library dialogs.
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
		
		// Pending thumbnail loads are cancelled after the new item list is fetched and before the
		// views are prepared. This keeps old tasks from drawing into rows reused for the new
		// folder.
		cancelThumbTaskAll();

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
		final CabinetTreeItem.Type type = folderInfo.getType();

		View imgBtn;

		// _isTrash is set here and read by onItemClick and updateSearchLabel, so this must run
		// before both.
		if (type == CabinetTreeItem.Type.RECYCLE_BIN) {
			_trashDeleteBtn.setVisibility(View.VISIBLE);
			_isTrash = true;
		} else {
			_trashDeleteBtn.setVisibility(View.INVISIBLE);
			_isTrash = false;
		}

		if (_driveMemberBtn != null) {
			// ドライブメンバーボタンの表示/非表示設定
			if ((type == CabinetTreeItem.Type.SHARED_DRIVE) ||
			    (type == CabinetTreeItem.Type.SHARED_DRIVE_OWN)) {

				_driveMemberBtn.setVisibility(View.VISIBLE);
			} else {
				_driveMemberBtn.setVisibility(View.GONE);
			}
		}

		final int visibility;
		// The parent node of the shared drives hides multi-select, search and sort. INVISIBLE
		// keeps their space in the layout.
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
			// With no search criteria set, the label is hidden at the end of this method.
			visibility = View.GONE; 
		}

		// While a search is active, deleting from the trash is disabled. If the label view is
		// null, the code falls through to the trash-empty check instead.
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
				// A null or empty drive id is handled as the local cabinet, and the local
				// new-document and updated-document notices are cleared.
				if (driveId != null && !driveId.isEmpty()) {
					SdDriveManager manager = SdDriveManager.getInstance();
					sdm = manager.getDocumentManagerByDriveId(driveId);
				} else {
					DmDocumentManager dm = DmDocumentManager.getInstance();
					dm.clearNewDocumentIDs();
					dm.clearUpdatedDocumentIDs();
				}
				// When this branch is reached, the result is always true; the update is not
				// skipped for the same folder. This branch also clears the saved sync flag once
				// sync is seen to have stopped since a note was opened. As a result, false is
				// returned only for a null folderInfo.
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
		super.update(folderInfo, force);

		// A forced update skips the isNeedUpdate check and its notification clearing.
		if (force || isNeedUpdate(folderInfo)) {
			//ポップアップメニューを閉じる
			CustomMenuView menu = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
			// An open popup or thumbnail menu is closed before the folder is swapped, so it does
			// not act on items from the old list.
			if (null != menu &&(menu.isCurrentPopupVisible() == true || menu.isThumbViewVisible() == true)) {
				//メニュー操作中
				menu.CloseMenu();
			}

			_currentDisplayedFolder = folderInfo;
			checkCurrentDisplayedFolderExistence();
			// If there is no path manager, the new folder is recorded but buttons, search label
			// and list are not refreshed.
			if (_folderPathMgr == null) {
				CmLog.debug("NoteListViewFragment update : _folderPathMgr is null");
			} else {
				_folderPathMgr.updateView(_currentDisplayedFolder);

				updateButtons(_currentDisplayedFolder);
				updateSearchLabel();
				updateNoteListView(_currentDisplayedFolder);
				// 多重選択モードを再適用する
				if (_multiSelectMode) {
					changeMultiSelectMode(true);
				}
			}
		}
	}

	/**
	 * ノートコンテキストが開いたあとの画面更新
	 */
	public void update(String docId) {
		// A null docId drops every cached thumbnail; otherwise only the reopened note's entry is
		// removed, so its new thumbnail is decoded again.
		if (docId == null) {
			// docIdがない場合はキャッシュを全てクリアする
			_imageCache.clear();
		} else if (!_imageCache.isEmpty()) {
			_imageCache.remove(docId);
		}
		_selectedDocId = docId;
		// TEMPLATEフォルダ表示中にテンプレートでないドキュメントの場合、ホームフォルダを表示する
		if (docId != null && FolderTreeViewFragment.getCurrentFolder() == FolderTreeViewFragment.TEMPLATE_FOLDER_INFO) {
			try {
				DmDocumentManager mgr = DmDocumentManager.getInstance();
				DmDocumentMetaData docInfo = mgr.getDocumentInfo(docId);
				// If a non-template note was opened while the template folder is shown, the view
				// falls back to the cabinet root. The tree fragment is used when it is attached;
				// otherwise only the stored current folder is changed.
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

		// Force is false here, but isNeedUpdate still returns true for any non-null folder, so the
		// list is rebuilt.
		update(FolderTreeViewFragment.getCurrentFolder(), false);
	}

	/* 現在表示フォルダの存在チェック */
	private void checkCurrentDisplayedFolderExistence() {
		// Local and drive folders climb their parents recursively until one exists. A drive whose
		// document manager is gone moves up only one level, without checking again.
		switch (_currentDisplayedFolder.getType()) {
			case LOCAL_FOLDER: {
				TdFolderManager fm = TdFolderManager.getInstance();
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
		// The forced update runs before the listeners are called, so they get the folder after the
		// existence check, which may be a parent folder.
		update(_currentDisplayedFolder, true);
		_folderChangeEventListener.onFolderChanged();
		_folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
	}

	/**
	 * メタデータの変更をノートビューに反映する
	 */
	public void refreshNoteViewTitle( String docId, String newTitle){
		try {
			DmDocumentManager mgr = DmDocumentManager.getInstance();
			int itemCount = _itemList.size();
			boolean NotifyDataSetChanged = false;
			// Every matching note is updated, and the list is refreshed once at the end only if
			// one matched. docId must not be null, because equals is called on it.
			for( int i = 0; i < itemCount; i++) {
				Item currentItem = getItem(i);
				if (null == currentItem) {
					continue;
				}

				if( 1 == currentItem._type) {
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
			// Failures are logged and reported to the user. Items updated before the failure stay
			// updated.
			CabinetUtils.dmErrorAnalise(_activity, ex);
		}
	}


	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
                // getItem can return null for a position, so null items are ignored.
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

}
