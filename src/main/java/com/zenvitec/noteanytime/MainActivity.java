/*
 * Runs the cabinet screen: a folder tree and, on tablet-size devices, a pane holding either a note
 * list or an invitation view, chosen per folder. The static methods form a toolbox that
 * NoteListViewActivity and other callers use with their own Activity. Search, sort and sync state
 * live in static fields, so they outlive any one screen and are read back when a screen resumes.
 * Folder, clipboard and drive operations finish by calling the listener's onFolderChanged and then
 * updating the pane. Cloud calls report on the UI thread and act only on a zero error code. The
 * syncEventHandler_ methods keep the sync flags and the per-note sync direction, and draw them on
 * whatever activity they are given, which may be null.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteMemberToDriveParam;
import com.zenvitec.cs.dc.params.CsGetStorageUsageParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteMemberToDriveResponse;
import com.zenvitec.cs.dc.response.CsGetStorageUsageResponse;
import com.zenvitec.cs.dc.response.CsRenameDriveResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.response.CsReplyToDriveResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetNodeViewFragment;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.CloudServiceCallSupport;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.InvitedSharedDriveFragment;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.user.management.DriveMemberAdminDialog;
import com.zenvitec.ui.cabinet.user.management.DriveNameDialog;
import com.zenvitec.ui.dialog.CreateFolder;
import com.zenvitec.ui.dialog.SearchString;
import com.zenvitec.ui.dialog.SearchTagList;
import com.zenvitec.ui.dialog.SortList;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.TagList;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cabinet screen: the folder tree and, on tablet-size devices, the note list of the folder
 * selected in it (phones open NoteListViewActivity for a folder). It keeps the search and sort
 * state of the note lists, runs the folder, drive, import and sync operations of the cabinet for
 * itself and for NoteListViewActivity, and shows the sync progress sent by SyncEventService, which
 * may call its handlers while no activity is in front.
 */
public class MainActivity extends Activity implements
	CabinetActivityInterface, MenuEventListener, FolderTreeViewFragment.OnFolderClickListener, FolderTreeChangeEventListener, ActionBarButton.IActionBarContainer {

	/**
	 * Bundle key for the help-hint visibility array. onSaveInstanceState writes it and onCreate
	 * reads it back after a recreation.
	 */
	static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";  //FOR_HELP

	// 検索条件（タグ・タイトル・本文・タグなし）
	private static ArrayList<Object> _searchTags = null;
	/**
	 * The search fields are static, so a search condition stays in force across screens until it
	 * is replaced or lifted. setSearchCondition changes all four together, and the public getters
	 * read them one by one.
	 */
	private static String _searchTitleString = null;
	private static String _searchTextString = null;
	/**
	 * When true, searchNothingTag has set it and cleared the tag, title and text fields, so it is
	 * the only condition in force.
	 */
	private static boolean _searchNothings = false;

	// 並べ替え条件（"title", "update", "create"）
	private static String _noteListSortKey = "update";
	/**
	 * Starts as false with the key "update". Both sort values are static and are read by whichever
	 * note list is built next.
	 */
	private static boolean _noteListAscending = false;

	// 同期状態
	private static boolean _startSyncFlg = false;
	/**
	 * Set while the folders, tags or tagged-drive steps of a sync run. Each step's end handler
	 * clears it, and so does syncEnded.
	 */
	private static boolean _tagDBLockedFlg = false;
	/**
	 * Last status text shown in the sync bar; null means no bar. It is written even when no
	 * activity is in front, so onResume can redraw the bar from it.
	 */
	private static String _syncInfoString = null;
	/** Document id of each note being synced: true while it goes up, false while it comes down. */
	public static Map<String, Boolean> _docIdToSyncWay = new ConcurrentHashMap<String, Boolean>();
	/** Invited drives joined here whose notes wait for the next sync. */
	private static Set<String> _syncWaitingInvitedDrives = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Parallel to OFFICE_MIME_TYPES by index: the extension at position i is opened with the MIME
	 * type at position i, so both arrays must keep the same order and length.
	 */
	private static final String[] OFFICE_EXTENSIONS = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"};
	private static final String[] OFFICE_MIME_TYPES = {
		"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};

	/**
	 * Built in onCreate on top of _cabinetCommandManager, and handed out through
	 * getCommandManager.
	 */
	NtCommandManager _commandManager;
	CabinetCommandManager _cabinetCommandManager;
	/**
	 * Owns the help bubbles and the FxId menus. onSelect forwards every menu selection to it.
	 */
	private FxManager _fxmanager;
	/**
	 * The fragment in the note pane. onResume and tablet folder clicks reassign it, and it may be
	 * null.
	 */
	private CabinetNodeViewFragment _noteListViewFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the layout is inflated and before any manager below is built.
		NtStartup.initialize(this);
		setContentView(R.layout.activity_main);

		// 自身のActivityをカレントに設定
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// コマンドマネージャを生成
		_cabinetCommandManager = new CabinetCommandManager(this);
		// Must follow the creation of _cabinetCommandManager, which it wraps.
		_commandManager = new NtCommandManager(_cabinetCommandManager);
		// Must exist before prepareActionBar, which registers the sync button as a help anchor on
		// it.
		_fxmanager = new FxManager(this);

		// スマートフォンではフォルダツリーのみ表示し、ノート一覧はNoteListViewActivityで表示する
		if (!CmUtils.isTabletSize()) {
			// On phones the note pane and the add button stay hidden; onFolderItemClick starts
			// NoteListViewActivity instead.
			findViewById(R.id.cabinet_note_list_core).setVisibility(View.GONE);
			findViewById(R.id.cabinet_commandbar_btn_addmenu).setVisibility(View.GONE);
		}
		prepareActionBar();

		// エディタからの復帰であれば、そのノートのフォルダを開く
		final Intent intent = getIntent();
		// A non-null "fromEditorActivity" extra marks a return from the editor. The extra's value
		// itself is not read.
		if (intent.getStringExtra("fromEditorActivity") != null) {
			returnFromEditor(intent);
		}

		//FOR_HELP
		if ((intent.getStringExtra("fromEditorActivity") != null) || (savedInstanceState == null)) {
			// Help groups launch on a first creation or an editor return, but not when the
			// activity is only recreated from saved state.
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
		}
		if (savedInstanceState != null) {
			int[] hvs = savedInstanceState.getIntArray(KEY_HintHelpVisibleList);
			// hvs is null when the saved state holds no help list, and then the default visibility
			// stays.
			if (hvs != null) _fxmanager.restoreHintHelpVisibleList(hvs);
		}
	}

	// アクションバーのボタン
	private void prepareActionBar() {
		// Captured because this inside the anonymous listeners below refers to the listener, not
		// the activity.
		final Activity activity = this;
		// The list button is never shown on this screen.
		findViewById(R.id.cabinet_list_button).setVisibility(View.GONE);
		findViewById(R.id.cabinet_system_button).setOnClickListener(new View.OnClickListener() {	//設定ボタン
			public void onClick(View view) {
				showSystemOption(getFragmentManager(), activity);
			}
		});
		findViewById(R.id.cabinet_synccancel_button).setOnClickListener(new View.OnClickListener() {	//同期キャンセルボタン
			public void onClick(View view) {
				// Only asks the sync manager to stop; the buttons and flags change later, through
				// the sync event handlers.
				stopDCSync();
			}
		});
		View imgBtn = findViewById(R.id.cabinet_refresh_button);	//同期ボタン
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// clickSyncBtn refuses while a sync runs and otherwise asks for confirmation
				// first.
				clickSyncBtn(activity);
			}
		});
		// The empty Rect is passed on as given; FxAnchorState.BOTTOM anchors the bubble below the
		// button.
		_fxmanager.putHelpItem(FxId.FXUIID_CABINET_SYNC_BTN, imgBtn, new Rect(), FxAnchorState.BOTTOM);
		final View anytime = findViewById(R.id.cabinet_anytime_button);	//Anytimeボタン
		anytime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The same command menu that the hardware MENU key opens in onKeyDown.
				_fxmanager.execFxUi(FxId.FXUIID_CABINET_COMMAND_MENU, anytime, null, FxAnchorState.TOP);
			}
		});
		final View add = findViewById(R.id.cabinet_commandbar_btn_addmenu);	//＋ボタン
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				_fxmanager.execFxUi(FxId.FXUIID_CABINET_ADD_MENU, add, null, FxAnchorState.TOP);
			}
		});
		findViewById(R.id.cabinet_commandbar_btn_help).setOnClickListener(new View.OnClickListener() {	//?ボタン
			public void onClick(View view) {
				_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
			}
		});
	}

	//FOR_HELP
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray(KEY_HintHelpVisibleList, _fxmanager.getHintHelpVisibleList());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see this one, not the one the
		// activity started with.
		setIntent(intent);
		// Redraws the pane for the current folder without forcing a rebuild.
		updateIfNeeded(this);
		// スマートフォンでノート一覧から戻ったとき：その間に変わったフォルダ（招待されたドライブなど）をツリーに出す
		if (!CmUtils.isTabletSize()) {
			// onFolderChanged reloads the tree and then corrects the current folder against it.
			onFolderChanged();
		}
		if (intent.getStringExtra("fromEditorActivity") != null) {
			// Phones also reach this, though their pane is hidden; returnFromEditor still selects
			// the folder and clears the clipboard.
			returnFromEditor(intent);
			//FOR_HELP
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
		}
	}

	// エディタから帰ってきたとき：ノートを含むフォルダを開き、クリップボードを空にする
	private void returnFromEditor(final Intent intent) {
		// Posting on the root layout delays the work until the current lifecycle call has returned
		// and the layout is attached, so the tree and the pane fragment exist by then.
		findViewById(R.id.main_activity_layout).post(new Runnable() {
			@Override
			public void run() {
				// アプリ評価・クチコミダイアログの表示判定
				PromotionDialogManager.Instance().mayShowPromotionDialog(0.0f, MainActivity.this);
				// This activity serves as both the Activity and the listener, so tablets also show
				// the folder in the pane.
				openFolderContainsDocument(MainActivity.this, intent.getStringExtra("driveId"), intent.getStringExtra("docId"), MainActivity.this);
				// Cleared after the folder is opened, so anything copied or cut before the editor
				// session is dropped.
				NtCabinetClipboard.clearData();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 表示中のフラグメントを更新する
		CabinetNodeViewFragment newFragment = updateCabinetNodeViewFragment(this, FolderTreeViewFragment.getCurrentFolder());
		// A non-null result means the pane needed another kind of fragment for the current folder,
		// which may have changed while the screen was away; otherwise the fragment already in the
		// pane is kept.
		if (newFragment != null) {
			_noteListViewFragment = newFragment;
		} else {
			_noteListViewFragment = getNodeViewFragment(this);
		}

		// Registers again on every resume because onPause unregisters.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		View btn = findViewById(R.id.cabinet_anytime_button);
		// The notify state is updated only when the layout gives the Anytime button that class.
		if (btn instanceof NtAnytimeNotifyButton)
			NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)btn);

		// 同期中表示の初期化
		if (_syncInfoString == null || _syncInfoString.isEmpty()) {
			// Sync events may have arrived while the screen was away; the static status string
			// decides whether the bar shows and what it says.
			hideSyncStatusView();
		} else {
			showSyncStatusView(_syncInfoString);
		}
		// Brings the sync and cancel buttons in line with _startSyncFlg and the signed-in user.
		refreshSyncButton(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Open dialogs are closed only when the activity is really ending, not on every pause.
		if (isFinishing()) {
			// アクティビティ終了までに開いたままに残っているダイアログをすべて閉じる
			UiDialog.dismissAllDialogs();
		}
		// Pairs with the registration in onCreate and onResume.
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	// ハードウェアキー操作の処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		// Any key first closes an open custom menu; when one was closed, the key is consumed and
		// goes no further.
		if (menu.CloseMenu()) return true; // メニューをさきにしめる
		// The MENU key opens the command menu above the Anytime button, the same way a tap on that
		// button does.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			_fxmanager.execFxUi(FxId.FXUIID_CABINET_COMMAND_MENU, findViewById(R.id.cabinet_anytime_button), null, FxAnchorState.TOP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			showSystemOption(getFragmentManager(), this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public FxManager getFxManager() {
		return _fxmanager;
	}

	public NtCommandManager getCommandManager() {
		return _commandManager;
	}

	// ヘルプアイテムを登録する
	public void setHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		_fxmanager.setHelpItem(fxid, anchorView, anchorRect, anchorState);
	}

	// 検索メニュー
	public void openSearchMenu(View view) {
		_fxmanager.execFxUi(FxId.FXUIID_CABINET_SEARCH_MENU, view, null, FxAnchorState.TOP);
	}

	//
	// FolderTreeViewFragment.OnFolderClickListener / FolderTreeChangeEventListener
	//
	@Override
	public void onFolderItemClick(CabinetTreeItem folder) {
		// On phones a folder click only starts NoteListViewActivity with its slide-in animation,
		// and the pane here is left untouched.
		if (!CmUtils.isTabletSize()) {
			// スマートフォンではノート一覧画面を開く
			Intent intent = new Intent(this, NoteListViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_notelist_from_right, R.anim.slide_out_tree);
			return;
		}
		// A null result means the pane already holds the right kind of fragment, so that fragment
		// is updated without forcing a rebuild.
		CabinetNodeViewFragment newFragment = updateCabinetNodeViewFragment(this, folder);
		if (newFragment != null) {
			_noteListViewFragment = newFragment;
		} else if (_noteListViewFragment != null) {
			_noteListViewFragment.update(folder, false);
		}
	}

	@Override
	public void onFolderOpened(CabinetTreeItem folder) {
		// The current folder is set first, so the tablet branch reads back the folder that
		// setCurrentFolder stored rather than the argument.
		FolderTreeViewFragment.setCurrentFolder(this, folder);
		// On phones opening a folder only changes the current folder; nothing is shown until a
		// list is opened.
		if (CmUtils.isTabletSize()) {
			onFolderItemClick(FolderTreeViewFragment.getCurrentFolder());
		}
	}

	@Override
	public void onFolderChanged() {
		// フォルダツリーを作り直す（最上位の一覧も読み直される）
		FolderTreeViewFragment tree = (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		// The tree fragment may be missing or not have a view yet, and then no reload is made.
		if (tree != null && tree.getView() != null) {
			tree.reloadTree();
		}
		// Runs after the reload, with this as both the activity and the listener.
		FolderTreeViewFragment.correctCurrent(this, this);
	}

	//
	// CabinetActivityInterface
	//
	@Override
	public void reloadAllView() {
		// The tree is rebuilt first, then the pane reloads everything it shows.
		onFolderChanged();
		if (_noteListViewFragment != null) {
			_noteListViewFragment.reloadAllView();
		}
	}

	@Override
	public void setDeletedNoteCount(int deleted) {
		// The interface methods here delegate to the static versions, so the static sync state is
		// updated along with the views.
		setDeletedNoteCount(this, deleted);
	}

	@Override
	public void showNoteListSyncInfo(String uid, boolean force) {
		showNoteListSyncInfo(this, uid, force);
	}

	@Override
	public void hideNoteListSyncInfo(String uid) {
		hideNoteListSyncInfo(this, uid);
	}

	@Override
	public void showNoteListSyncInfo(ArrayList<String> uids, boolean force) {
		showNoteListSyncInfo(this, uids, force);
	}

	@Override
	public void hideNoteListSyncInfo(ArrayList<String> uids) {
		hideNoteListSyncInfo(this, uids);
	}

	@Override
	public void showSyncStatusView(String message) {
		// The text goes into SyncChildview, a view inside the bar, before the bar is made visible.
		View view = findViewById(R.id.SyncStatusView);
		((TextView) findViewById(R.id.SyncChildview)).setText(message);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSyncStatusView() {
		findViewById(R.id.SyncStatusView).setVisibility(View.GONE);
	}

	@Override
	public void ShowThumbView(Rect touchedRect, String selectedNoteFileName, int maxWidth) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		menu.ShowThumbView(touchedRect, selectedNoteFileName, maxWidth);
	}

	@Override
	public void ShowContextMenu(ArrayList<UiMenuItem> itemList, MenuEventListener menuEvent, Rect rectTouch) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		menu.ShowContextMenu(itemList, menuEvent, rectTouch);
	}

	@Override
	public void onSelect(View view, Object item, Object param) {
		// Menu selections are handled by FxManager, which opened the menus through execFxUi.
		_fxmanager.onSelect(view, item, param);
	}

	//
	// ActionBarButton.IActionBarContainer
	//
	@Override
	public void setActionBarButtonPressed(View view, PointF mousePositionInView, boolean isPressed) {
		// A pressed button gets the push background; a release clears its background altogether.
		if (isPressed) {
			view.setBackgroundResource(R.drawable.bar_btn_base_push);
		} else {
			view.setBackgroundDrawable(null);
		}
	}

	@Override
	public ViewGroup getActionBarButtonsLayer() {
		return (ViewGroup) findViewById(R.id.actionbar_button_layer);
	}

	/*=====================================================================================
	 * 検索・並べ替え
	 *=====================================================================================*/
	public static ArrayList<Object> getSearchTags() {
		// Returns the stored list itself, not a copy.
		return _searchTags;
	}

	public static String getSearchTitleString() {
		return _searchTitleString;
	}

	public static String getSearchTextString() {
		return _searchTextString;
	}

	public static boolean getSearchNothings() {
		return _searchNothings;
	}

	/** Replaces the whole search condition; all null and false lift it. */
	public static void setSearchCondition(ArrayList<Object> tags, String title, String text, boolean nothings) {
		// All four fields are replaced at once, so a new condition never keeps part of an old one.
		_searchTags = tags;
		_searchTitleString = title;
		_searchTextString = text;
		_searchNothings = nothings;
	}

	public static String getNoteListSortKey() {
		return _noteListSortKey;
	}

	/**
	 * The key is stored as given; nothing here checks it against the three known keys.
	 */
	public static void setNoteListSortKey(String key) {
		_noteListSortKey = key;
	}

	public static boolean getNoteListAscending() {
		return _noteListAscending;
	}

	public static void setNoteListAscending(boolean ascending) {
		_noteListAscending = ascending;
	}

	// ダイアログがOKで閉じられたらノート一覧を作り直す
	private static void showAndRefresh(UiDialog dlg, FragmentManager fm, final Activity activity, String tag) {
		// The listener is set before show so it also sees a quick close. A close with done false,
		// a cancel, leaves the list as it is.
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String dialogTag, Bundle params, boolean done) {
				if (done) {
					// refreshNoteList rebuilds the pane for the current folder with force set.
					refreshNoteList(activity);
				}
			}
		});
		dlg.show(fm, tag);
	}

	private static void refreshNoteList(Activity activity) {
		// When the pane holds no fragment, for example on a phone, the refresh does nothing.
		CabinetNodeViewFragment fragment = getNodeViewFragment(activity);
		if (fragment != null) {
			fragment.update(FolderTreeViewFragment.getCurrentFolder(), true);
		}
	}

	public static void showSearchTagListDialog(Activity activity) {
		ArrayList<Object> tags = new ArrayList<Object>();
		// Tags come from the current folder's drive: a null drive id means the local document
		// manager, otherwise that shared drive's manager. A current folder must exist.
		String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
		if (driveId == null) {
			tags.addAll(DmDocumentManager.getInstance().getTagList());
		} else {
			tags.addAll(SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId).getTagList());
		}
		showAndRefresh(new SearchTagList(tags), activity.getFragmentManager(), activity, "SearchTagList");
	}

	public static void searchNothingTag(Activity activity) {
		// Selecting notes without tags also drops any tag, title and text condition.
		setSearchCondition(null, null, null, true);
		refreshNoteList(activity);
	}

	public static void refinementString(Activity activity) {
		// The search dialog is told whether the current folder is a shared drive.
		boolean isSharedDrive = FolderTreeViewFragment.getCurrentFolder().isSharedDrive();
		showAndRefresh(new SearchString(isSharedDrive), activity.getFragmentManager(), activity, "SearchString");
	}

	public static void liftSearchCondition(Activity activity) {
		// Lifting clears every field, including the no-tag flag, and rebuilds the list.
		setSearchCondition(null, null, null, false);
		refreshNoteList(activity);
	}

	public static void showSortListDialog(FragmentManager fm, Activity activity, FolderTreeChangeEventListener listener) {
		showAndRefresh(new SortList(), fm, activity, "SortList");
	}

	public static void showTagListDialog(FragmentManager fm, Activity activity, FolderTreeChangeEventListener listener) {
		CabinetNodeViewFragment fragment = getNoteListViewFragment(activity);
		// getNoteListViewFragment returns null unless the pane holds a note list, so TagList may
		// get a null fragment.
		new TagList(FolderTreeViewFragment.getCurrentFolder().getDriveId(), (NoteListViewFragment) fragment, listener).show(fm, "TagList");
	}

	public static void showSystemOption(FragmentManager fm, Activity activity) {
		new SystemOption().show(fm, "SystemOption");
	}

	public static void showActionMenu(Activity activity, ArrayList<UiMenuItem> itemList, MenuEventListener listener, View view) {
		CustomMenuView menu = (CustomMenuView) activity.findViewById(R.id.CustomMenuView);
		// The menu is anchored to the button's bounds, mapped out of its own coordinates by
		// CmUtils.transformRect.
		Rect rectMenu = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);

		// 本来のボタン外枠サイズを取得する
		if (view.getLayoutParams() instanceof MarginLayoutParams) {
			// Margins widen the anchor to the button's outer frame. For example, a 48 by 48 button
			// with 4 on each side gives a 56 by 56 rectangle.
			MarginLayoutParams margin = (MarginLayoutParams) view.getLayoutParams();
			rectMenu.left -= margin.leftMargin;
			rectMenu.top -= margin.topMargin;
			rectMenu.right += margin.rightMargin;
			rectMenu.bottom += margin.bottomMargin;
		}
		menu.ShowActionMenu(itemList, listener, rectMenu);
	}

	/*=====================================================================================
	 * ペイン
	 *=====================================================================================*/
	private static CabinetNodeViewFragment getNodeViewFragment(Activity activity) {
		// Returns null when the pane is empty or holds a fragment of another type.
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.cabinet_node_view);
		return (fragment instanceof CabinetNodeViewFragment) ? (CabinetNodeViewFragment) fragment : null;
	}

	/** The note list on display, or null when none is (phone tree, invited drive). */
	public static CabinetNodeViewFragment getNoteListViewFragment(Activity activity) {
		CabinetNodeViewFragment fragment = getNodeViewFragment(activity);
		// An InvitedSharedDriveFragment fails this test, so callers get null while an invitation
		// is on display.
		return (fragment instanceof NoteListViewFragment) ? fragment : null;
	}

	/**
	 * Puts in the pane the fragment the folder needs (the invitation view for an invited drive,
	 * else the note list) and returns it, showing the folder; null when the fragment on display
	 * already fits or the screen has no note pane.
	 */
	public static CabinetNodeViewFragment updateCabinetNodeViewFragment(Activity activity, final CabinetTreeItem folder) {
		View pane = activity.findViewById(R.id.cabinet_node_view);
		// MainActivity on a phone never gets a pane fragment here; another activity with a pane,
		// such as NoteListViewActivity, passes this check even on phones.
		if (pane == null || (activity instanceof MainActivity && !CmUtils.isTabletSize())) {
			return null;
		}
		// A null folder counts as a note list folder.
		Class<?> needed = (folder != null && folder.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED)
				? InvitedSharedDriveFragment.class : NoteListViewFragment.class;
		CabinetNodeViewFragment current = getNodeViewFragment(activity);
		// Compares exact classes: the same kind of fragment returns null, and the caller updates
		// the existing fragment itself.
		if (current != null && current.getClass() == needed) {
			return null;
		}
		final CabinetNodeViewFragment fragment = (needed == NoteListViewFragment.class)
				? new NoteListViewFragment() : new InvitedSharedDriveFragment();
		FragmentManager fm = activity.getFragmentManager();
		fm.beginTransaction().replace(R.id.cabinet_node_view, fragment).commit();
		// Runs the replace right away so the new fragment is attached and may already have its
		// view before it is updated.
		fm.executePendingTransactions();
		// When the view does not exist yet, the update is posted to the pane. The posted task
		// checks again and skips the update if there is still no view.
		if (fragment.getView() != null) {
			fragment.update(folder, true);
		} else {
			pane.post(new Runnable() {
				@Override
				public void run() {
					if (fragment.getView() != null) fragment.update(folder, true);
				}
			});
		}
		return fragment;
	}

	/** Selects in the tree the folder holding the document, and shows it. */
	public static void openFolderContainsDocument(Activity activity, String driveId, String docId, FolderTreeChangeEventListener listener) {
		// Without a document id nothing changes, and the listener is not called either.
		if (docId == null) {
			return;
		}
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// A note in another shared drive switches to that drive's root, built from its id alone. A
		// local note is moved to only when a local folder is shown and the note is not in it;
		// every other case keeps the current folder.
		if (driveId != null && !driveId.equals(current.getDriveId())) {
			FolderTreeViewFragment.setCurrentFolder(activity, CabinetTreeItem.createAsSharedDrive(driveId));
		} else if (driveId == null && (current.getType() == CabinetTreeItem.Type.LOCAL_ROOT || current.getType() == CabinetTreeItem.Type.LOCAL_FOLDER)
				&& !DmDocumentManager.getInstance().existsDocumentInFolder(docId, current.getAbsPath())) {
			// 表示中のフォルダに無ければ、ノートのあるフォルダへ
			FolderTreeViewFragment.setCurrentFolderForDocument(activity, docId);
		}
		// The listener shows the folder that ends up current. Only when a note list is then on
		// display is the note itself updated in it.
		listener.onFolderOpened(FolderTreeViewFragment.getCurrentFolder());
		CabinetNodeViewFragment fragment = getNoteListViewFragment(activity);
		if (fragment != null) {
			((NoteListViewFragment) fragment).update(docId);
		}
	}

	/** Shows again what a return to the screen may have changed. */
	public static void updateIfNeeded(Activity activity) {
		// Not forced, so the fragment decides how much to rebuild.
		CabinetNodeViewFragment fragment = getNodeViewFragment(activity);
		if (fragment != null) {
			fragment.update(FolderTreeViewFragment.getCurrentFolder(), false);
		}
	}

	/*=====================================================================================
	 * フォルダ操作
	 *=====================================================================================*/
	/** A folder can be made in the local root, local folders and shared drives. */
	public static boolean canMakeFolder() {
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		// No current folder means a folder cannot be made.
		if (current == null) {
			return false;
		}
		switch (current.getType()) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
			return true;
		default:
			return false;
		}
	}

	public static void createNewFolder(Activity activity, CabinetTreeItem parent, FolderTreeChangeEventListener listener) {
		// Only the parent reaches the dialog; the listener argument is not passed on.
		new CreateFolder(parent).show(activity.getFragmentManager(), "CreateFolder");
	}

	public static void deleteFolder(final Activity activity, final CabinetTreeItem folder, final FolderTreeChangeEventListener listener) {
		CmUtils.yesNoDialog(CmUtils.loadString(R.string.Cabinet_Msg_Delete_Folder_Only), CmUtils.loadString(R.string.Cabinet_ContextMenu_DeleteFolder), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The parent is read before the delete, while the folder still exists, so it can
				// be opened afterwards.
				final CabinetTreeItem parent = folder.getParent();
				// A local folder, one without a drive id, is deleted synchronously together with
				// its children. A shared-drive folder is deleted asynchronously and reports
				// through the two blocks.
				if (folder.getDriveId() == null) {
					// A false result leaves the tree and the list as they were.
					if (CabinetUtils.deleteFolderWithChild(activity, folder.getTagId(), folder.getAbsPath())) {
						folderRemoved(activity, folder, parent, listener);
					}
				} else {
					SdDriveManager.getInstance().getDocumentManagerByDriveId(folder.getDriveId()).deleteFolder(folder.getAbsPath(), new SdSuccessBlock() {
						@Override
						public Void call() throws Exception {
							folderRemoved(activity, folder, parent, listener);
							return null;
						}
					}, new SdFailureBlock() {
						@Override
						public Void call() throws Exception {
							CabinetUtils.sdErrorAnalize(activity, getArgument());
							return null;
						}
					});
				}
			}
		});
	}

	// 削除したフォルダかその中を表示していれば親フォルダを開く（それ以外は一覧を作り直す）
	private static void folderRemoved(Activity activity, CabinetTreeItem folder, CabinetTreeItem parent, FolderTreeChangeEventListener listener) {
		// Read before onFolderChanged, so the check below uses the folder that was on display when
		// the delete ran.
		CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
		listener.onFolderChanged();
		// When the deleted folder or one inside it was on display, its parent is opened; otherwise
		// only the list is rebuilt.
		if (isInside(current, folder)) {
			listener.onFolderOpened(parent);
		} else {
			refreshNoteList(activity);
		}
	}

	// item がフォルダそのものかその中にあるか
	private static boolean isInside(CabinetTreeItem item, CabinetTreeItem folder) {
		// Both paths must be set, the drives must match, item must be at least as deep as folder
		// (counted in tags), and folder.isLineal(item) must hold. An item one tag deep against a
		// folder two tags deep fails before isLineal is reached.
		return item.getAbsPath() != null && folder.getAbsPath() != null && item.isSameDrive(folder)
				&& item.getTags().size() >= folder.getTags().size() && folder.isLineal(item);
	}

	public static void copyFolderForContextmenu(CabinetTreeItem folder) {
		// Only references are stored: tag id, path and drive id. pasteForContextmenu rebuilds the
		// source folder from the path and the drive id.
		NtCabinetClipboard.setData(NtCabinetClipboard.Type_Folder, NtCabinetClipboard.Mode_Copy, folder.getTagId(), folder.getAbsPath(), folder.getDriveId());
	}

	public static void moveFolderForContextmenu(CabinetTreeItem folder) {
		NtCabinetClipboard.setData(NtCabinetClipboard.Type_Folder, NtCabinetClipboard.Mode_Move, folder.getTagId(), folder.getAbsPath(), folder.getDriveId());
	}

	/**
	 * Pastes the folder or notes on the clipboard into the folder to; from is the folder whose
	 * list is refreshed after. A move empties the clipboard. Between the local cabinet and a
	 * shared drive only notes go, as copies, once the user agrees.
	 */
	public static void pasteForContextmenu(final Activity activity, final CabinetTreeItem to, final CabinetTreeItem from, final FolderTreeChangeEventListener listener) {
		final NtCabinetClipboard.Data data = NtCabinetClipboard.getData();
		// An empty clipboard makes paste a no-op.
		if (data == null || data._type == NtCabinetClipboard.Type_None) {
			return;
		}
		boolean move = (data._mode == NtCabinetClipboard.Mode_Move);
		// Two local ends, both with null drive ids, count as the same drive. A local clipboard
		// pasted into a shared drive gives false.
		boolean sameDrive = (data._driveID == null) ? (to.getDriveId() == null) : data._driveID.equals(to.getDriveId());
		final CabinetTreeItem source = CabinetTreeItem.createFromAbsPath(data._absPath, data._driveID);
		// done and failed are shared by every asynchronous call below. In the cross-drive loop
		// done runs once per note, so pasted runs once per note.
		final SdSuccessBlock done = new SdSuccessBlock() {
			@Override
			public Void call() throws Exception {
				pasted(activity, data, to, from, listener);
				return null;
			}
		};
		final SdFailureBlock failed = new SdFailureBlock() {
			@Override
			public Void call() throws Exception {
				CabinetUtils.sdErrorAnalize(activity, getArgument());
				return null;
			}
		};
		// Across drives only notes between the local cabinet and a shared drive go. A folder, or
		// notes going from one shared drive to another, get a restriction message instead.
		if (!sameDrive) {
			// ドライブをまたぐとノートのコピーのみ（ローカルと共有ドライブの間）
			if (data._type == NtCabinetClipboard.Type_Folder || (data._driveID != null && to.getDriveId() != null)) {
				CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Folder_Restriction));
				return;
			}
			// to has a drive id for a local-to-drive copy, and none for a drive-to-local copy,
			// where the clipboard's drive is the source.
			final boolean toDrive = (to.getDriveId() != null);
			CmUtils.yesNoDialog(CmUtils.loadString(toDrive ? R.string.CabinetSdNoteCopyAndMoveToDrive_Msg : R.string.CabinetSdNoteCopyAndMoveFromDrive_Msg), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each note gets its own asynchronous copy into the target folder's tags.
					for (String docId : data._objectIDs) {
						if (toDrive) {
							SdDriveManager.getInstance().getDocumentManagerByDriveId(to.getDriveId()).copyDocumentFromLocalDrive(docId, to.getTags(), done, failed);
						} else {
							SdDriveManager.getInstance().getDocumentManagerByDriveId(data._driveID).copyDocumentToLocalDrive(docId, to.getTags(), done, failed);
						}
					}
				}
			});
			return;
		}
		try {
			if (data._type == NtCabinetClipboard.Type_Folder) {
				// A folder cannot go into itself or a folder inside it. With source A and to A/B,
				// isInside is true and the paste is refused.
				if (isInside(to, source)) {
					CabinetUtils.showMsgDialog(activity, CmUtils.loadString(move ? R.string.Cabinet_Not_Move_Folder : R.string.Cabinet_Not_Copy_Folder));
					return;
				}
				// In a shared drive a folder can only be moved; a copy is refused. The move is
				// asynchronous, so pasted runs from done rather than at the end of the try.
				if (data._driveID != null) {
					if (!move) {
						CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Cabinet_Not_Copy_Folder));
						return;
					}
					SdDriveManager.getInstance().getDocumentManagerByDriveId(data._driveID).moveFolderFrom(source.getTags(), to.getTags(), null, true, done, failed);
					return;
				}
				DmDocumentManager dm = DmDocumentManager.getInstance();
				// The local manager checks first, so a refused move or copy shows a message and
				// changes nothing.
				boolean ok = move ? dm.checkMoveFolder(source.getTagsObject(), to.getTagsObject(), null)
						: dm.checkCopyFolderFrom(source.getTagsObject(), to.getTagsObject(), null);
				if (!ok) {
					CabinetUtils.showMsgDialog(activity, CmUtils.loadString(move ? R.string.Cabinet_Not_Move_Folder : R.string.Cabinet_Not_Copy_Folder));
					return;
				}
				// Local folder operations are synchronous and fall through to pasted below.
				if (move) {
					dm.moveFolder(source.getTagsObject(), to.getTagsObject(), null, true);
				} else {
					dm.copyFolder(source.getTagsObject(), to.getTagsObject(), null, true);
				}
			} else {
				// Notes pasted into the folder they came from are refused.
				if (to.equals(source)) {
					CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Could_Not_Copy_Same_Folder));
					return;
				}
				// Shared-drive notes go as one asynchronous call with the whole id list.
				if (data._driveID != null) {
					if (move) {
						SdDriveManager.getInstance().getDocumentManagerByDriveId(data._driveID).moveDocument(data._objectIDs, source.getTags(), to.getTags(), done, failed);
					} else {
						SdDriveManager.getInstance().getDocumentManagerByDriveId(data._driveID).copyDocument(data._objectIDs, source.getTags(), to.getTags(), done, failed);
					}
					return;
				}
				DmDocumentManager dm = DmDocumentManager.getInstance();
				// Local notes go one at a time. A CmException from any note jumps to the catch, so
				// the notes before it stay pasted and pasted is not called.
				for (String docId : data._objectIDs) {
					if (move) {
						dm.moveDocument(docId, source.getTagsObject(), to.getTagsObject());
					} else {
						dm.copyDocument(docId, source.getTagsObject(), to.getTagsObject());
					}
				}
			}
			// Reached only by the synchronous local paths; the asynchronous paths returned earlier
			// and rely on done.
			pasted(activity, data, to, from, listener);
		} catch (CmException ex) {
			CmLog.error(ex, "[MainActivity] :: ERROR pasteForContextmenu:");
			CabinetUtils.dmErrorAnalise(activity, ex);
		}
	}

	private static void pasted(Activity activity, NtCabinetClipboard.Data data, CabinetTreeItem to, CabinetTreeItem from, FolderTreeChangeEventListener listener) {
		// A move empties the clipboard; a copy keeps it, so the same content can be pasted again.
		if (data._mode == NtCabinetClipboard.Mode_Move) {
			NtCabinetClipboard.clearData();
		}
		listener.onFolderChanged();
		CabinetNodeViewFragment fragment = getNodeViewFragment(activity);
		if (fragment != null) {
			// Rebuilds the list of from with force set, not the list of the target folder.
			fragment.update(from, true);
		}
	}

	/** The folder the import and export choosers start in; made when missing. */
	public static File getInitiaHayabusaDocFileDir() {
		// The folder is NoteAnytime in the root of external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "NoteAnytime");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** The folder given when it exists, else the initial one. */
	public static File ensureInitialFileDirExist(File dir) {
		// A null, missing or non-directory folder falls back to the initial folder.
		if (dir != null && dir.isDirectory()) {
			return dir;
		}
		return getInitiaHayabusaDocFileDir();
	}

	/*=====================================================================================
	 * インポート
	 *=====================================================================================*/
	private static void selectFileToImport(final Activity activity, String[] extensions, final ImportAction action) {
		// The folder last used by any import kind, or null before the first import.
		String path = NtUserDefaults.getInstance().getStringValue("LastAtdocDir", null);
		File baseDir = ensureInitialFileDirExist(path == null ? null : new File(path));
		UiFileSelectDialog.selectFileForRead(baseDir, extensions, R.string.Menu_ReadFile, activity.getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
			@Override
			public void fileSelected(File file, File baseDir) {
				// A null file means the chooser was cancelled; the folder is remembered and the
				// action runs only for a chosen file.
				if (file != null) {
					NtUserDefaults.getInstance().setValue("LastAtdocDir", baseDir.getPath());
					action.run(file);
				}
			}
		});
	}

	private interface ImportAction {
		void run(File file);
	}

	// 外部ファイルとして開く（EntryActivityが種類ごとに取り込む）
	private static void openAsOutsideContent(Activity activity, File file, String mimeType) {
		// An explicit ACTION_VIEW intent to EntryActivity, carrying the file Uri and the MIME type
		// given.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, EntryActivity.class);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		activity.startActivity(intent);
	}

	/** Imports a note file (.atdoc) into the folder on display. */
	public static void importHayabusaDoc(final Activity activity) {
		selectFileToImport(activity, new String[]{".atdoc"}, new ImportAction() {
			@Override
			public void run(File file) {
				try {
					CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
					// Only a LOCAL_FOLDER lends its tags. The local root, shared drives and any
					// other folder import with an empty tag list.
					ArrayList<Object> tags = (current.getType() == CabinetTreeItem.Type.LOCAL_FOLDER) ? current.getTagsObject() : new ArrayList<Object>();
					DmDocumentManager.getInstance().importDocumentBinaryToStorageWithTags(file, tags);
					refreshNoteList(activity);
				} catch (CmException ex) {
					CmLog.error(ex, "[MainActivity] :: ERROR importHayabusaDoc:");
					CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Msg_ImportNoteError));
				}
			}
		});
	}

	public static void importPdfFile(final Activity activity) {
		// Both spellings are listed so that upper-case names also show in the chooser.
		selectFileToImport(activity, new String[]{".pdf", ".PDF"}, new ImportAction() {
			@Override
			public void run(File file) {
				openAsOutsideContent(activity, file, "application/pdf");
			}
		});
	}

	public static void importMsOfficeFile(final Activity activity) {
		selectFileToImport(activity, OFFICE_EXTENSIONS, new ImportAction() {
			@Override
			public void run(File file) {
				// Lower-cased before matching, so "Report.DOCX" matches ".docx" at index 1 and
				// opens with the MIME type at index 1. A name matching none of the extensions does
				// nothing.
				String name = file.getName().toLowerCase();
				for (int i = 0; i < OFFICE_EXTENSIONS.length; i++) {
					if (name.endsWith(OFFICE_EXTENSIONS[i])) {
						openAsOutsideContent(activity, file, OFFICE_MIME_TYPES[i]);
						return;
					}
				}
			}
		});
	}

	/*=====================================================================================
	 * 共有ドライブ
	 *=====================================================================================*/
	private static <T extends CsResponseBaseAbstract> CloudServiceCallSupport.ServiceCallbacks<T> onSuccess(final Runnable success) {
		// Builds the callbacks for a cloud call: nothing happens on the background thread, and
		// success runs on the UI thread only for a non-null response with error code 0. Other
		// responses are ignored here.
		return new CloudServiceCallSupport.ServiceCallbacks<T>() {
			@Override
			public void onPostCallInBackgroundThread(T response) {
				// 結果はUIスレッドの onPostCall で扱う
			}

			@Override
			public void onPostCall(T response) {
				if (response != null && response.errorCode == 0) {
					success.run();
				}
			}
		};
	}

	// ドライブ一覧を同期し直してツリーを更新
	private static void syncDrivesAndRefresh(Activity activity) {
		// The tree is reloaded right away; the per-drive sync end events reload it again once each
		// drive is synced.
		DmDCSyncManager.getInstance().startAllSharedDrivesSync(activity);
		CabinetUtils.reloadAllView(activity);
	}

	public static void createDrive(final Activity activity) {
		final DriveNameDialog dlg = new DriveNameDialog();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// A cancelled dialog sends nothing to the service.
				if (!done) return;
				CsCreateDriveParam param = new CsCreateDriveParam();
				// The name is read from the dialog after it has closed with done.
				param.driveName = dlg.getDriveName();
				new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeCreateDriveWithParam", param,
						MainActivity.<CsCreateDriveResponse>onSuccess(new Runnable() {
					@Override
					public void run() {
						CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.CabinetSd_MakeDrive_DgMsg_Success));
						syncDrivesAndRefresh(activity);
					}
				}));
			}
		});
		dlg.show(activity.getFragmentManager(), "DriveNameDialog");
	}

	public static void showDriveMember(Activity activity, String driveId) {
		new DriveMemberAdminDialog(driveId).show(activity.getFragmentManager(), "DriveMemberAdminDialog");
	}

	// ドライブを手放した後：ローカルの内容を消して共有ドライブのルートを開く
	private static void driveRemoved(final Activity activity, String driveId, final FolderTreeChangeEventListener listener) {
		// The local copy of the drive is cleared first; only on success is the tree rebuilt and
		// the cabinet root opened, since the drive's folders are gone.
		SdDriveManager.getInstance().clearDrive(driveId, true, new SdSuccessBlock() {
			@Override
			public Void call() throws Exception {
				listener.onFolderChanged();
				listener.onFolderOpened(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				return null;
			}
		}, new SdFailureBlock() {
			@Override
			public Void call() throws Exception {
				CabinetUtils.sdErrorAnalize(activity, getArgument());
				return null;
			}
		});
	}

	public static void leaveDrive(final Activity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		CmUtils.yesNoDialog(CmUtils.loadString(R.string.CabinetSdMsg_RemoveFromMemberConfirm), CmUtils.loadString(R.string.CabinetSdContextMenu_RemoveFromMembers), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CsDeleteMemberToDriveParam param = new CsDeleteMemberToDriveParam();
				param.driveId = driveId;
				new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeUnreferenceDriveWithParam", param,
						MainActivity.<CsDeleteMemberToDriveResponse>onSuccess(new Runnable() {
					@Override
					public void run() {
						// Leaving a drive and deleting one end the same way, through driveRemoved.
						driveRemoved(activity, driveId, listener);
					}
				}));
			}
		});
	}

	public static void renameDrive(final Activity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		SdDriveBean bean = SdDriveManager.getInstance().getDriveById(driveId);
		// Prefilled with the drive's current name, or empty when the drive is unknown.
		final DriveNameDialog dlg = new DriveNameDialog(bean != null ? bean.getName() : "");
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if (!done) return;
				// Final so the success runnable can read the new name from it.
				final CsRenameDriveParam param = new CsRenameDriveParam();
				param.driveId = driveId;
				param.driveName = dlg.getDriveName();
				new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeRenameDriveWithParam", param,
						MainActivity.<CsRenameDriveResponse>onSuccess(new Runnable() {
					@Override
					public void run() {
						// The local drive name changes only after the server has accepted the
						// rename.
						SdDriveManager.getInstance().updateDriveName(driveId, param.driveName, new SdSuccessBlock() {
							@Override
							public Void call() throws Exception {
								listener.onFolderChanged();
								return null;
							}
						}, new SdFailureBlock() {
							@Override
							public Void call() throws Exception {
								CabinetUtils.sdErrorAnalize(activity, getArgument());
								return null;
							}
						});
					}
				}));
			}
		});
		dlg.show(activity.getFragmentManager(), "DriveNameDialog");
	}

	public static void deleteDrive(final Activity activity, final String driveId, final FolderTreeChangeEventListener listener) {
		CmUtils.yesNoDialog(CmUtils.loadString(R.string.CabinetSdMsg_DeleteDriveConfirm), CmUtils.loadString(R.string.CabinetSdContextMenu_DeleteDrive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CsDeleteDriveParam param = new CsDeleteDriveParam();
				param.driveId = driveId;
				new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeDeleteDriveWithParam", param,
						MainActivity.<CsDeleteDriveResponse>onSuccess(new Runnable() {
					@Override
					public void run() {
						driveRemoved(activity, driveId, listener);
					}
				}));
			}
		});
	}

	public static void checkDriveUsage(final Activity activity, String driveId) {
		// The parameter is sent as newly built; the driveId argument is not put into it.
		new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeGetStorageUsageWithParams", new CsGetStorageUsageParam(),
				new CloudServiceCallSupport.ServiceCallbacks<CsGetStorageUsageResponse>() {
			@Override
			public void onPostCallInBackgroundThread(CsGetStorageUsageResponse response) {
				// 結果はUIスレッドの onPostCall で扱う
			}

			@Override
			public void onPostCall(CsGetStorageUsageResponse response) {
				// A failed call shows nothing.
				if (response == null || response.errorCode != 0) return;
				// 使用量はバイト数の文字列
				String amount = android.text.format.Formatter.formatFileSize(activity, Long.parseLong(response.amountUsage));
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
				builder.setTitle(R.string.CabinetSd_AmountUsedTitle);
				builder.setMessage(amount);
				builder.setPositiveButton(R.string.Msg_OK, null);
				CabinetUtils.showCabinetAlertDialog(activity, builder);
			}
		});
	}

	/*=====================================================================================
	 * 招待
	 *=====================================================================================*/
	/** Shows the invited drives in the tree. */
	public static void handleHasInvitation(Activity activity) {
		// Only activities that are FolderTreeChangeEventListener reload their tree; a null
		// activity fails the instanceof test and nothing happens.
		if (activity instanceof FolderTreeChangeEventListener) {
			((FolderTreeChangeEventListener) activity).onFolderChanged();
		}
	}

	/**
	 * Sends the answer synchronously through executeWithAutoLoginFor. A null response or a
	 * non-zero error code shows a message and returns false; success refreshes the invited drive
	 * list.
	 */
	private static boolean replyToDrive(Activity activity, String driveId, boolean accept) throws CmException {
		CsReplyToDriveParam param = new CsReplyToDriveParam();
		param.driveId = driveId;
		param.isAccept = accept;
		CsReplyToDriveResponse response = (CsReplyToDriveResponse) CsCloudService.executeWithAutoLoginFor("executeReplyToDriveWithParams", param);
		if (response == null || response.errorCode != 0) {
			CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Cabinet_SdParticipate_NotInvited_Msg_Error));
			return false;
		}
		SdDriveManager.getInstance().updateInvitedDriveList();
		return true;
	}

	/** Joins the invited drive; its notes come with the next sync. */
	public static boolean participateSharedDrive(Activity activity, String driveId) throws CmException {
		if (!replyToDrive(activity, driveId, true)) {
			return false;
		}
		// The drive stays in the waiting set until Sd_OneDriveEnd reports it or ProcessEnd clears
		// the whole set.
		_syncWaitingInvitedDrives.add(driveId);
		DmDCSyncManager.getInstance().startAllSharedDrivesSync(activity);
		return true;
	}

	public static boolean rejectSharedDrive(final Activity activity, String driveId) throws CmException {
		if (!replyToDrive(activity, driveId, false)) {
			return false;
		}
		// once the invitation view's click is over: the tree's reload replaces that view
		activity.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// Runs after the invitation view's click has finished, because handleHasInvitation
				// reloads the tree.
				handleHasInvitation(activity);
			}
		});
		return true;
	}

	public static boolean isSyncWaitingInvitedDrive(String driveId) {
		return _syncWaitingInvitedDrives.contains(driveId);
	}

	/*=====================================================================================
	 * 同期
	 *=====================================================================================*/
	public static boolean getStartSyncFlg() {
		return _startSyncFlg;
	}

	public static boolean getTagDBLockedFlg() {
		return _tagDBLockedFlg;
	}

	public static String getSyncInfoString() {
		return _syncInfoString;
	}

	public static void showSyncStatusView(Activity activity, String status) {
		// Stored before any drawing, so a screen resumed later shows the same text through
		// onResume.
		_syncInfoString = status;
		// Drawn only when the activity is non-null, implements CabinetActivityInterface and has
		// the bar in its layout.
		if (activity instanceof CabinetActivityInterface && activity.findViewById(R.id.SyncStatusView) != null) {
			((CabinetActivityInterface) activity).showSyncStatusView(status);
		}
	}

	public static void hideSyncStatusView(Activity activity) {
		// Cleared even without an activity, so a later onResume hides the bar.
		_syncInfoString = null;
		if (activity instanceof CabinetActivityInterface && activity.findViewById(R.id.SyncStatusView) != null) {
			((CabinetActivityInterface) activity).hideSyncStatusView();
		}
	}

	/** Counts in the status bar the notes the sync moved to the trash. */
	public static void setDeletedNoteCount(Activity activity, int deleted) {
		// Zero or negative counts show nothing. Three notes show the trash text followed by a
		// space and 3.
		if (deleted > 0) {
			showSyncStatusView(activity, CmUtils.loadString(R.string.Cabinet_DeleteNote_Trash) + " " + deleted);
		}
	}

	public static void showNoteListSyncInfo(Activity activity, ArrayList<String> docIds, boolean isUpload) {
		for (String docId : docIds) {
			showNoteListSyncInfo(activity, docId, isUpload);
		}
	}

	public static void showNoteListSyncInfo(Activity activity, String docId, boolean isUpload) {
		// The direction is stored even without an activity, so a note list built later can still
		// mark the note.
		_docIdToSyncWay.put(docId, isUpload);
		// A null activity, or a pane without a note list, only updates the map.
		CabinetNodeViewFragment fragment = (activity != null) ? getNoteListViewFragment(activity) : null;
		if (fragment != null) {
			((NoteListViewFragment) fragment).showNoteListSyncInfo(docId, isUpload);
		}
	}

	public static void hideNoteListSyncInfo(Activity activity, ArrayList<String> docIds) {
		for (String docId : docIds) {
			hideNoteListSyncInfo(activity, docId);
		}
	}

	public static void hideNoteListSyncInfo(Activity activity, String docId) {
		// Removed from the map first, then from the list on display, if there is one.
		_docIdToSyncWay.remove(docId);
		CabinetNodeViewFragment fragment = (activity != null) ? getNoteListViewFragment(activity) : null;
		if (fragment != null) {
			((NoteListViewFragment) fragment).hideNoteListSyncInfo(docId);
		}
	}

	/** The sync button shows for a signed-in cloud user; the cancel button while a sync runs. */
	public static void refreshSyncButton(Activity activity) {
		// A null activity, or a layout without the sync button, leaves the buttons as they are.
		if (activity == null) {
			return;
		}
		View syncBtn = activity.findViewById(R.id.cabinet_refresh_button);
		View cancelBtn = activity.findViewById(R.id.cabinet_synccancel_button);
		if (syncBtn == null) {
			return;
		}
		CsDCUserInfo info = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// Only a signed-in user whose userType is 4 counts as a sync user here; anyone else sees
		// neither button.
		boolean syncUser = (info != null && info.userType == 4);
		// For a sync user exactly one of the two shows: the sync button while idle, the cancel
		// button while a sync runs.
		syncBtn.setVisibility(syncUser && !_startSyncFlg ? View.VISIBLE : View.GONE);
		if (cancelBtn != null) {
			cancelBtn.setVisibility(syncUser && _startSyncFlg ? View.VISIBLE : View.GONE);
		}
	}

	public static void startDCSync(Activity activity) {
		DmDCSyncManager.getInstance().startFullSync(activity);
		// _startSyncFlg is set only by the sync event handlers, so this call may still show the
		// sync button until BeforeProcess or ProcessStart arrives.
		refreshSyncButton(activity);
	}

	public static void stopDCSync() {
		DmDCSyncManager.getInstance().stopSync();
	}

	public static void clickSyncBtn(final Activity activity) {
		// While a sync runs, a tap only explains that one is in progress.
		if (_startSyncFlg) {
			CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Confrict_SyncProcess));
			return;
		}
		CmUtils.yesNoDialog(CmUtils.loadString(R.string.Cabinet_Msg_Confirm_DCSync_Start), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDCSync(activity);
			}
		});
	}

	public static boolean simpleDriveAutoSync(Activity activity, String driveId) {
		// Returns whatever the sync manager reports for starting the drive's automatic sync.
		return DmDCSyncManager.getInstance().startSharedDriveAutoSync(activity, driveId);
	}

	//
	// SyncEventService から UIスレッドで呼ばれる（activity は null のこともある）
	//
	private static Serializable exParam(DmIntentServiceEventParams arg, String key) {
		// A null event or an event without extra parameters yields null for every key.
		Map<String, Serializable> params = (arg != null) ? arg.getExParams() : null;
		return (params != null) ? params.get(key) : null;
	}

	private static boolean isUpload(DmIntentServiceEventParams arg) {
		Serializable action = exParam(arg, "action");
		// Case-insensitive: an action such as "NoteUpload" counts as an upload, while a missing
		// action counts as a download.
		return action != null && action.toString().toLowerCase().contains("upload");
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<String> entityIds(DmIntentServiceEventParams arg) {
		Serializable ids = exParam(arg, "entityIds");
		// Anything but a List yields an empty list. A List is copied into a new ArrayList.
		return (ids instanceof List) ? new ArrayList<String>((List<String>) ids) : new ArrayList<String>();
	}

	private static void showProgress(Activity activity, DmIntentServiceEventParams arg, int defaultMessage) {
		// The event's own message wins; a null or empty one falls back to the given string
		// resource.
		String message = (arg != null) ? arg.getMessage() : null;
		showSyncStatusView(activity, (message != null && !message.isEmpty()) ? message : CmUtils.loadString(defaultMessage));
	}

	// 一段階の終わり：同期中なら全体の表示に戻す
	private static void stepEnded(Activity activity) {
		// Outside a full sync the bar is left as the step left it.
		if (_startSyncFlg) {
			showSyncStatusView(activity, CmUtils.loadString(R.string.CabinetSdMenu_FullSync));
		}
	}

	private static void syncEnded(Activity activity) {
		// The flags are cleared before refreshSyncButton so that the buttons show the idle state.
		_startSyncFlg = false;
		_tagDBLockedFlg = false;
		// Drops every per-note direction; hideSyncStatusView then clears the stored status text
		// too.
		_docIdToSyncWay.clear();
		hideSyncStatusView(activity);
		refreshSyncButton(activity);
		CabinetUtils.reloadAllView(activity);
	}

	public static void syncEventHandler_BeforeProcess(Activity activity, DmIntentServiceEventParams arg) {
		// Only the flag and the buttons change; no status text is shown until ProcessStart.
		_startSyncFlg = true;
		refreshSyncButton(activity);
	}

	public static void syncEventHandler_ProcessNotStarted(Activity activity, DmIntentServiceEventParams arg) {
		// A sync that never started gets the same cleanup as one that ended.
		syncEnded(activity);
	}

	public static void syncEventHandler_ProcessStart(Activity activity, DmIntentServiceEventParams arg) {
		_startSyncFlg = true;
		refreshSyncButton(activity);
		showProgress(activity, arg, R.string.CabinetSdMenu_FullSync);
	}

	public static void syncEventHandler_ProcessEnd(Activity activity, DmIntentServiceEventParams arg) {
		// The waiting drives are dropped before syncEnded, so the reload that follows shows none
		// of them as waiting.
		_syncWaitingInvitedDrives.clear();
		syncEnded(activity);
	}

	public static void syncEventHandler_StopErrorPaymentRequired(Activity activity, DmIntentServiceEventParams arg) {
		syncEnded(activity);
		// Without an activity the state is still reset, but the payment message is not shown.
		if (activity != null) {
			CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.InAppPurchase_GoldService_Autosync_Comment));
		}
	}

	public static void syncEventHandler_TaggedDriveStart(Activity activity, DmIntentServiceEventParams arg) {
		// The tag database counts as locked until the matching End or Error handler runs.
		_tagDBLockedFlg = true;
	}

	public static void syncEventHandler_TaggedDriveEnd(Activity activity, DmIntentServiceEventParams arg) {
		_tagDBLockedFlg = false;
		// Unlocks the tag database and reloads the views, since the tagged drive may have changed
		// folders and notes.
		CabinetUtils.reloadAllView(activity);
	}

	public static void syncEventHandler_TaggedDriveError(Activity activity, DmIntentServiceEventParams arg) {
		_tagDBLockedFlg = false;
		if (activity != null) {
			CabinetUtils.showMsgDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Default));
		}
	}

	public static void syncEventHandler_Sd_OneDriveStart(Activity activity, DmIntentServiceEventParams arg) {
		Serializable name = exParam(arg, "driveName");
		// The drive name, when the event carries one, is appended after a space.
		showSyncStatusView(activity, CmUtils.loadString(R.string.CabinetSd_DriveSyincStart) + (name != null ? " " + name : ""));
	}

	public static void syncEventHandler_Sd_OneDriveEnd(Activity activity, DmIntentServiceEventParams arg) {
		Serializable driveId = exParam(arg, "driveId");
		if (driveId != null) {
			// toString gives the String form stored by participateSharedDrive, so the set can
			// match it.
			_syncWaitingInvitedDrives.remove(driveId.toString());
		}
		CabinetUtils.reloadAllView(activity);
	}

	public static void syncEventHandler_Sd_DrivesEnd(Activity activity, DmIntentServiceEventParams arg) {
		// Once the drive list has synced, the tree is reloaded to show the invited drives.
		handleHasInvitation(activity);
	}

	public static void syncEventHandler_Sd_NotesStart(Activity activity, DmIntentServiceEventParams arg) {
		// Shared-drive note events are handled exactly like local ones.
		syncEventHandler_NotesStart(activity, arg);
	}

	public static void syncEventHandler_Sd_NotesEnd(Activity activity, DmIntentServiceEventParams arg) {
		syncEventHandler_NotesEnd(activity, arg);
	}

	public static void syncEventHandler_Sd_OneNoteStart(Activity activity, DmIntentServiceEventParams arg) {
		syncEventHandler_ANoteStart(activity, arg);
	}

	public static void syncEventHandler_Sd_OneNoteEnd(Activity activity, DmIntentServiceEventParams arg) {
		syncEventHandler_ANoteEnd(activity, arg);
	}

	public static void syncEventHandler_NotesStart(Activity activity, DmIntentServiceEventParams arg) {
		// Every note in the event is marked with the direction that the event's action gives.
		showNoteListSyncInfo(activity, entityIds(arg), isUpload(arg));
	}

	public static void syncEventHandler_NotesEnd(Activity activity, DmIntentServiceEventParams arg) {
		// Hides every note still in the map, not only those named in the event. The keys are
		// copied into a list first because each hide removes its key from the map.
		hideNoteListSyncInfo(activity, new ArrayList<String>(_docIdToSyncWay.keySet()));
		CabinetUtils.reloadAllView(activity);
	}

	public static void syncEventHandler_ANoteStart(Activity activity, DmIntentServiceEventParams arg) {
		Serializable docId = exParam(arg, "entityId");
		// An event without an entityId is ignored.
		if (docId != null) {
			showNoteListSyncInfo(activity, docId.toString(), isUpload(arg));
		}
	}

	public static void syncEventHandler_ANoteEnd(Activity activity, DmIntentServiceEventParams arg) {
		Serializable docId = exParam(arg, "entityId");
		if (docId != null) {
			hideNoteListSyncInfo(activity, docId.toString());
			// After the sync mark is removed, the note's row is refreshed to show what the sync
			// brought.
			CabinetNodeViewFragment fragment = (activity != null) ? getNoteListViewFragment(activity) : null;
			if (fragment != null) {
				((NoteListViewFragment) fragment).update(docId.toString());
			}
		}
	}

	public static void syncEventHandler_FoldersStart(Activity activity, DmIntentServiceEventParams arg) {
		// Folders sync under the tag database lock, like tags.
		_tagDBLockedFlg = true;
	}

	public static void syncEventHandler_FoldersEnd(Activity activity, DmIntentServiceEventParams arg) {
		_tagDBLockedFlg = false;
		// The folder tree is reloaded, which also shows newly invited drives.
		handleHasInvitation(activity);
	}

	public static void syncEventHandler_TagsStart(Activity activity, DmIntentServiceEventParams arg) {
		_tagDBLockedFlg = true;
	}

	public static void syncEventHandler_TagsEnd(Activity activity, DmIntentServiceEventParams arg) {
		_tagDBLockedFlg = false;
	}

	public static void syncEventHandler_LibraryItemsStart(Activity activity, DmIntentServiceEventParams arg) {
		// The library, license and ink steps all show the event's message, with the full-sync text
		// as the fallback.
		showProgress(activity, arg, R.string.CabinetSdMenu_FullSync);
	}

	public static void syncEventHandler_LibraryItemsEnd(Activity activity, DmIntentServiceEventParams arg) {
		// stepEnded puts the full-sync text back between steps.
		stepEnded(activity);
	}

	public static void syncEventHandler_LibrarySheetsStart(Activity activity, DmIntentServiceEventParams arg) {
		showProgress(activity, arg, R.string.CabinetSdMenu_FullSync);
	}

	public static void syncEventHandler_LibrarySheetsEnd(Activity activity, DmIntentServiceEventParams arg) {
		stepEnded(activity);
	}

	public static void syncEventHandler_LibraryTemplatesStart(Activity activity, DmIntentServiceEventParams arg) {
		showProgress(activity, arg, R.string.CabinetSdMenu_FullSync);
	}

	public static void syncEventHandler_LibraryTemplatesEnd(Activity activity, DmIntentServiceEventParams arg) {
		stepEnded(activity);
		// After templates the views are also reloaded, in addition to restoring the full-sync
		// text.
		CabinetUtils.reloadAllView(activity);
	}

	public static void syncEventHandler_ProductLicenseStart(Activity activity, DmIntentServiceEventParams arg) {
		showProgress(activity, arg, R.string.CabinetSdMenu_FullSync);
	}

	public static void syncEventHandler_ProductLicenseEnd(Activity activity, DmIntentServiceEventParams arg) {
		stepEnded(activity);
	}

	public static void syncEventHandler_InkStart(Activity activity, DmIntentServiceEventParams arg) {
		showProgress(activity, arg, R.string.CabinetSdMenu_FullSync);
	}

	public static void syncEventHandler_InkEnd(Activity activity, DmIntentServiceEventParams arg) {
		stepEnded(activity);
	}
}
