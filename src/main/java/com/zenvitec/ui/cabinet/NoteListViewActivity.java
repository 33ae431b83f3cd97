/*
 * Shows the note list for the current folder on phone-size screens. On tablet-size screens
 * onCreate at once goes back to MainActivity and does no further setup. On phones it wires action
 * bar buttons to MainActivity sync helpers and FxManager menus and help. It handles a return from
 * the editor in both onCreate and onNewIntent. The node-view fragment is looked up in onResume.
 * The activity registers as current in onCreate and onResume and unregisters in onPause. Interface
 * calls for sync status go to MainActivity static helpers, and menu calls go to the CustomMenuView
 * in this layout. The back key with no "UserView" fragment returns to MainActivity with a slide
 * animation.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBarButton;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

import java.util.ArrayList;

public class NoteListViewActivity extends Activity implements
	CabinetActivityInterface, MenuEventListener, FolderTreeViewFragment.OnFolderClickListener, FolderTreeChangeEventListener, ActionBarButton.IActionBarContainer {

	/**
	 * Wraps the cabinet command manager created just below; other code gets it through
	 * getCommandManager.
	 */
	NtCommandManager _commandManager;
	CabinetCommandManager _cabinetCommandManager;
	private View _cabinetMenuButton;
	/**
	 * Null until onResume or a folder click sets it; replaced whenever MainActivity returns a new
	 * fragment.
	 */
	private CabinetNodeViewFragment _noteListViewFragment;
	/**
	 * Created only in the phone-size branch of onCreate.
	 */
	private FxManager _fxmanager;
	/**
	 * Same object as this; used by the anonymous listeners and the static MainActivity helpers.
	 */
	private Activity _activity;

	/**
	 * Bundle key for the hint-help visibility snapshot, saved in onSaveInstanceState and read back
	 * in onCreate.
	 */
	static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";  //FOR_HELP

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NtStartup.initialize(this);
		setContentView(R.layout.activity_note_list);
		_activity = this;

		// 自身のActivityをカレントに設定
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// コマンドマネージャを生成
		_cabinetCommandManager = new CabinetCommandManager(this);
		_commandManager = new NtCommandManager(_cabinetCommandManager);

		// 大きい端末の場合
		if (CmUtils.isTabletSize()) {
			// MainActivityに戻す
			returnToMainActivity();

		// スマートフォンの場合
		} else {
			_fxmanager = new FxManager(this);
			getFragmentManager();

			//アクションバーのリストボタン
			final Button btn = (Button) findViewById(R.id.cabinet_list_button);
			if (btn != null) {
				// A 40x35 dp button size, converted to pixels for the button image.
				final int w = (int) CmUtils.dipToPx(40);
				final int h = (int) CmUtils.dipToPx(35);
				Bitmap image = HoverCm.getRealSizeImage(R.drawable.cabinet_icon_list_n);
				EditorActivityModeBarController.setSelectBtn(btn, image, w, h, false);
				btn.setSelected(false);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						btn.setSelected(true);
						returnToMainActivity();
					}
				});
			}

			View imgBtn = findViewById(R.id.cabinet_system_button);	//閉じるボタン
			if (imgBtn != null) {
				// Both buttons start hidden; the sync cancel button still gets a handler that
				// stops the sync.
				imgBtn.setVisibility(View.GONE);
			}
			imgBtn = findViewById(R.id.cabinet_synccancel_button);	//同期キャンセルボタン
			if (imgBtn != null) {
				imgBtn.setVisibility(View.GONE);
				//同期キャンセルボタンが押された時の処理
				imgBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						MainActivity.stopDCSync();
					}
				});
			}
			imgBtn = findViewById(R.id.cabinet_refresh_button);	//同期ボタン
			if (imgBtn != null) {
				//同期ボタンが押された時の処理
				imgBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						MainActivity.clickSyncBtn(_activity);
					}
				});
			}
			imgBtn = findViewById(R.id.cabinet_anytime_button);	//Anytimeボタン
			if (imgBtn != null) {
				final View anchor = imgBtn;
				imgBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Both menus open with the tapped button as anchor and FxAnchorState.TOP.
						_fxmanager.execFxUi(FxId.FXUIID_CABINET_COMMAND_MENU, anchor, null, FxAnchorState.TOP);
					}
				});
			}
			imgBtn = findViewById(R.id.cabinet_commandbar_btn_addmenu);	//＋ボタン
			if (imgBtn != null) {
				final View anchor = imgBtn;
				//＋ボタンが押された時の処理
				imgBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						_fxmanager.execFxUi(FxId.FXUIID_CABINET_ADD_MENU, anchor, null, FxAnchorState.TOP);
					}
				});
			}
			imgBtn = findViewById(R.id.cabinet_commandbar_btn_help);	//?ボタン
			if (imgBtn != null) {
				//?ボタンが押された時の処理
				imgBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
					}
				});
			}

			// エディタからの復帰であれば、変更部分のハイライトを行う
			final Intent intent = getIntent();
			// This extra is present only on return from the editor; its value is handed to
			// notifyFinishEditing as the last document ID.
			final String back = intent.getStringExtra("fromEditorActivity");
			if(back != null && _noteListViewFragment != null) {
				View view = _noteListViewFragment.getView();
				if(view != null) {
					// post places the work on the UI message queue, so it runs after onCreate
					// returns.
					view.post(new Runnable(){
						@Override
						public void run() {
							notifyFinishEditing(back); // エディタから帰ってきた通知
							String docId = intent.getStringExtra("docId");
							String driveId = intent.getStringExtra("driveId");
							// Opens the folder that holds the edited document, found by drive ID
							// and document ID, then clears the cabinet clipboard.
							MainActivity.openFolderContainsDocument(NoteListViewActivity.this, driveId, docId, NoteListViewActivity.this);
							NtCabinetClipboard.clearData();
						}
					});
				}
			}

			//FOR_HELP
			if((back != null) || (savedInstanceState == null)) {
				_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
				_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
			}
			if(savedInstanceState != null) {
				int[] hvs = savedInstanceState.getIntArray(KEY_HintHelpVisibleList);
				if( hvs != null ) _fxmanager.restoreHintHelpVisibleList(hvs);
			}
		}
	}

	//FOR_HELP
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Snapshot of which first-run hint views are showing, restored in onCreate after
		// recreation.
		int [] hvs = _fxmanager.getHintHelpVisibleList();	// 初回起動用表示ビューのスナップショットをとる
		outState.putIntArray(KEY_HintHelpVisibleList, hvs);
	}

	/**
	 * 新規Intentの受信
	 *
	 * @param intent
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		// エディタからの復帰であれば、変更部分のハイライトを行う
		MainActivity.updateIfNeeded(this);

		final String back = intent.getStringExtra("fromEditorActivity");
		if(back != null && _noteListViewFragment != null) {
			View view = _noteListViewFragment.getView();
			if(view != null) {
				view.post(new Runnable(){
					@Override
					public void run() {
						notifyFinishEditing(back); // エディタから帰ってきた通知
						String docId = intent.getStringExtra("docId");
						String driveId = intent.getStringExtra("driveId");
						MainActivity.openFolderContainsDocument(NoteListViewActivity.this, driveId, docId, NoteListViewActivity.this);
						NtCabinetClipboard.clearData();
					}
				});
			}
		}
		//FOR_HELP
		if(back != null) {
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
		}

		super.onNewIntent(intent);
	}

	//
	// MainActivityに戻る
	//
	private void returnToMainActivity() {
		Intent intent = new Intent(_activity, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward and clears activities above it; finish
		// also closes this one, and the transition override after it sets the slide animations.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

		// アニメーション付きで実行する
		overridePendingTransition(R.anim.slide_in_tree, R.anim.slide_out_notelist_from_right);
	}

	/**
	 * エディタ終了による復帰通知
	 */
	private void notifyFinishEditing(final String lastDocumentID) {
		// アプリ評価・クチコミダイアログの表示判定
		double zoomScale = 0.0f;
		PromotionDialogManager.Instance().mayShowPromotionDialog(zoomScale, this);
	}

	public void showActionMenu(ArrayList<UiMenuItem> itemList, View view) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		Rect rect, rectMenu;
		rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		// The button's bounds are transformed by CmUtils.transformRect with a null target view.
		// Adding the margins then anchors the menu to the button's outer frame; for example,
		// margins of 4 widen each side by 4. The view's layout params must be MarginLayoutParams.
		rectMenu = CmUtils.transformRect(rect, view, null);

		// 本来のボタン外枠サイズを取得する
		MarginLayoutParams margin = (MarginLayoutParams) view.getLayoutParams();
		rectMenu.left -= margin.leftMargin;
		rectMenu.top -= margin.topMargin;
		rectMenu.right += margin.rightMargin;
		rectMenu.bottom += margin.bottomMargin;

		menu.ShowActionMenu(itemList, this, rectMenu);
	}

	// システムメニューの内容
	public void setMainMenu(ArrayList<UiMenuItem> list) {}

	// システムメニュー
	private void openSystemOptionMenu(View view) {
		ArrayList<UiMenuItem> itemList = new ArrayList<>();
		setMainMenu(itemList);

		showActionMenu(itemList, view);
	}

	@Override
	public void onSelect(View view, Object item, Object param) {
	}

	@Override
	public void onFolderItemClick(CabinetTreeItem folder) {
		// MainActivity may hand back a new fragment; otherwise the existing one is pointed at the
		// clicked folder.
		CabinetNodeViewFragment newFragment = MainActivity.updateCabinetNodeViewFragment(_activity, folder);
		if (newFragment != null) {
			_noteListViewFragment = newFragment;
		} else if (_noteListViewFragment != null) {
			// 新しいデータソースをフラグメントへ設定する
			_noteListViewFragment.update(folder, false);
		}
	}

	@Override
	public void onFolderOpened(CabinetTreeItem folder) {
		// Stores the opened folder as current, then shows it through the same path as a click.
		FolderTreeViewFragment.setCurrentFolder(_activity, folder);
		onFolderItemClick(FolderTreeViewFragment.getCurrentFolder());
	}

	@Override
	public void onFolderChanged() {

	}

	@Override
	public void ShowContextMenu( ArrayList<UiMenuItem> itemList, MenuEventListener menuEvent, Rect rectTouch ) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		// Context menus and thumbnail views are both drawn by the CustomMenuView in this layout.
		menu.ShowContextMenu(itemList, menuEvent, rectTouch);
	}

	/**
	 * サムネイルの詳細ビュー送信
	 * @param touchedRect  選択中ノートの位置
	 * @param selectedNoteFileName 選択中ノートのドキュメントID
	 */
	@Override
	public void ShowThumbView(Rect touchedRect, String selectedNoteFileName, int maxWidth) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		menu.ShowThumbView(touchedRect, selectedNoteFileName, maxWidth);
	}


	@Override
	public void reloadAllView() {
		if (_noteListViewFragment != null) {
			// After the list reloads, the folder tree's current folder is corrected.
			_noteListViewFragment.reloadAllView();
		}
		FolderTreeViewFragment.correctCurrent(_activity, this);
	}

	@Override
	public void showSyncStatusView(final String strStatus) {
		// Each sync status method passes this activity to the MainActivity helper of the same
		// name.
		MainActivity.showSyncStatusView(this, strStatus);
	}

	@Override
	public void hideSyncStatusView() {
		MainActivity.hideSyncStatusView(this);
	}

	@Override
	public void setDeletedNoteCount(final int deleted) {
		MainActivity.setDeletedNoteCount(this, deleted);
	}

	@Override
	public void showNoteListSyncInfo( ArrayList<String> syncingNoteIds, boolean isCompressing ) {
		MainActivity.showNoteListSyncInfo(this, syncingNoteIds, isCompressing);
	}

	@Override
	public void showNoteListSyncInfo( String syncingNoteId, boolean isCompressing ) {
		MainActivity.showNoteListSyncInfo(this, syncingNoteId, isCompressing);
	}

	@Override
	public void hideNoteListSyncInfo( ArrayList<String> syncingNoteIds ) {
		MainActivity.hideNoteListSyncInfo(this, syncingNoteIds);
	}

	@Override
	public void hideNoteListSyncInfo( String syncingNoteId ) {
		MainActivity.hideNoteListSyncInfo(this, syncingNoteId);
	}


	
	// ハードウェアキー操作の処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open custom menu is closed first and the key is used up, so back then only dismisses
		// the menu.
		if(closeMenu()) return true; // メニューをさきにしめる

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Fragment取得
			FragmentManager fm = getFragmentManager();
			Fragment fragment = fm.findFragmentByTag("UserView");
			// Without a "UserView" fragment, back returns to MainActivity; with one, default back
			// handling runs.
			if (fragment == null) {
				returnToMainActivity();
				return true; // リターンキーをシステムが別途処理しないように！
			}
			break;

		case KeyEvent.KEYCODE_MENU:
			if (_cabinetMenuButton != null)
				openSystemOptionMenu(_cabinetMenuButton);
			// The menu key is always used up, whether or not a menu opens.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	boolean closeMenu() {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		return(menu.CloseMenu());
	}
	
	//
	// ActionBarButton.IActionBarContainer
	//
	@Override
	public void setActionBarButtonPressed(View view, PointF mousePositionInView, boolean isPressed) {
		// Pressed shows the push background; release clears the background entirely.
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
	
	@Override
	protected void onResume() {
		super.onResume();

		// 表示中のフラグメントを更新する
		CabinetNodeViewFragment newFragment = MainActivity.updateCabinetNodeViewFragment(this, FolderTreeViewFragment.getCurrentFolder());
		if (newFragment != null) {
			_noteListViewFragment = newFragment;
		}

		// fragmentにインスタンス化したヴィュー格納
		if( _noteListViewFragment == null ) {
			FragmentManager fragmentManager = getFragmentManager();
			_noteListViewFragment = (CabinetNodeViewFragment) fragmentManager.findFragmentById(R.id.cabinet_node_view);
		}

		// 自身のActivityをカレントに設定
		UiCurrentActivityManager.getInstance().registerActivity(this);

		View btn = findViewById(R.id.cabinet_anytime_button);
		// The Anytime button's notification state is refreshed asynchronously.
		if (btn != null && btn instanceof NtAnytimeNotifyButton)
			NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)btn);

		// 同期中表示初期化
		String strSync = MainActivity.getSyncInfoString();
		// The sync status view is hidden when there is no sync info text.
		if (strSync == null || strSync.isEmpty()) {
			hideSyncStatusView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leftover dialogs are closed only when the activity is finishing, not on a plain pause.
		if (this.isFinishing()) {
			// アクティビティ終了までに開いたままに残っているダイアログをすべて閉じる
			UiDialog.dismissAllDialogs();
		}
		// カレントActivityを解除
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}
	
	// ヘルプアイテムを登録する
	public void setHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		_fxmanager.setHelpItem(fxid, anchorView, anchorRect, anchorState);
	}
	
	public FxManager getFxManager() {
		return _fxmanager;
	}

	public NtCommandManager getCommandManager() {
		return _commandManager;
	}
}
