/*
 * Runs the note editor screen. It makes itself the editor delegate of the shared
 * NtEditorWindowController and supplies the viewport, bars, lists, menus and pickers that the
 * controller drives. Launch and new intents are handled on a background thread, which chooses how
 * to build an NtDocumentEditor and hands it to the controller through openIntoEditor. When the
 * note opens, updateDocumentEditor records it in the recent list, and bindNote, on the UI thread,
 * ties the lists, map, scroll buttons and page listener to the main sheet. Many INtEditor calls
 * arrive off the UI thread, so their view changes go through safeRunOnUIThread. closeDocument
 * returns to the cabinet, and a rotation passes the open document on through retainDocument.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtItemListScrollView;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.CommandFloater;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.DraggableStackPanel;
import com.zenvitec.ui.HistoryTab;
import com.zenvitec.ui.IDraggableContainer;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.ZoomBar;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.dialog.DocumentThumbnail;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.web.UnWebUnit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * ノートの編集画面。NtEditorWindowControllerのINtEditorとして画面部品(アクションバー, モードバー,
 * ホバー, 詳細ウィンドウ, ページ/ジャンプ一覧, 試用・プレイヤー・シェアのバー, メニュー)を受け持ち、
 * ドキュメントのViewportを持つINtOwnerViewになる。
 */
public class EditorActivity extends Activity implements INtEditor, INtOwnerView,
		ActionBarButton.IActionBarContainer, MenuEventListener {

	/** startActivityForResultの要求コード */
	public static class RequestCode {
		/**
		 * In-app purchase results go to LbInAppPurchaseManager before onActivityResult checks
		 * RESULT_OK. The other codes choose a case in that switch.
		 */
		public static final int InAppPurchase = 10001;
		public static final int SelectImage = 10002;
		public static final int CaptureImage = 10003;
		public static final int WebPage = 10004;
		public static final int SelectPaperBackground = 10005;
		public static final int SelectDocThumbnail = 10006;
	}

	// インテントのコマンドとextra
	static final String EXTRA_COMMAND = "command";
	/**
	 * Values of the EXTRA_COMMAND extra that processIntent compares. An unknown or missing command
	 * only restores an interrupted edit when no note is open.
	 */
	static final String CMD_START_GUIDE = "startGuide";
	static final String CMD_RESTORE = "restore";
	static final String CMD_EDIT_NOTE = "editNote";
	static final String CMD_COPY_FROM_TEMPLATE = "copyFromTemplate";
	static final String CMD_COPY_FROM_TEMPLATE_AS_NEW = "copyFromTemplateAsNew";
	static final String CMD_COPY_NOTE = "copyNote";

	/**
	 * Fragment tags let fragment() find the parts the fragment manager kept when the activity was
	 * recreated, instead of adding a second copy.
	 */
	static final String TAG_PAGELIST = "PageList";
	static final String TAG_JUMPLIST = "JumpList";
	static final String TAG_DETAILWINDOW = "DetailWindow";
	static final String TAG_TRIALMODEBAR = "TrialModeBar";
	static final String TAG_PLAYERBAR = "PlayerBar";
	static final String TAG_PLAYLIST = "Playlist";
	static final String TAG_SETTEXTLOCATION = "SetTextLocation";
	static final String TAG_ZOOMBAR = "ZoomBar";
	static final String TAG_FLOATER = "CommandFloater";

	/**
	 * Weak so a finished editor can still be collected. onCreate sets it, onDestroy clears it only
	 * if it still points here, and discardActivity reads it to close the editor from another
	 * screen.
	 */
	private static WeakReference<EditorActivity> s_current = new WeakReference<EditorActivity>(null);

	/**
	 * Process-wide controller that owns the open document and command manager; this activity is
	 * only its current delegate.
	 */
	private final NtEditorWindowController _window = NtEditorWindowController.getInstance();
	private FxManager _fxManager;
	private EditorActivityModeBarController _modeBarController;
	private ScrollButtonManager _scrollButtonManager;
	private UiDungeonMapView _dungeonMap;
	private DraggableStackPanel _historyPanel;

	/** 履歴タブ: 選ぶとそのノートを開き, 閉じると最近使ったノートから外す */
	private final HistoryTab.IHistoryTabEventHandler _historyTabHandler = new HistoryTab.IHistoryTabEventHandler() {
		@Override
		public void selectMe(Object backReference) {
			// The client data was set to the tab's MRU item in updateHistoryBar.
			openMruItem((NtMRUDocList.ItemBase)((HistoryTab)backReference).getClientData());
		}

		@Override
		public void deleteMe(Object backReference) {
			NtMRUDocList.ItemBase item = (NtMRUDocList.ItemBase)((HistoryTab)backReference).getClientData();
			// Removes the note from the recent list, then rebuilds every tab so the bar matches
			// the list again.
			NtMRUDocList.getInstance().removeUsedDoc(item.docId());
			updateHistoryBar();
		}
	};
	// パネルは弱参照で持つので, ここで保持する
	private final IDraggableContainer.OnItemDropListener _historyDropListener = new IDraggableContainer.OnItemDropListener() {
		@Override
		public void onItemMoved(View view, int src, int dst) {
			// Keeps the recent list in the same order as the tabs after a drag, so the next
			// rebuild shows the order the user left.
			NtMRUDocList.getInstance().moveMru(src, dst);
		}
	};
	/**
	 * Cached viewport for _viewportDocument. It is used only when the main sheet has no viewport
	 * of its own, and getViewport rebuilds it when the open document changes.
	 */
	private Viewport _viewport;
	private NtDocument _viewportDocument;
	private FrameLayoutDetectableSoftInput _softInputFrame;
	private CustomHoverSelectorView _hover;
	private CustomMenuView _menu;
	private NtSearchTextBar _searchTextBar;
	private NtTextUnitInputStyleBar _textUnitInputStyleBar;
	/**
	 * Final so bindNote can publish the same cursor views through retainData each time a note is
	 * bound.
	 */
	private final TextCursors _textCursors = new TextCursors();
	private UnTextEditUserInfoView _textEditUserInfoView;
	private DetailWindow _detailWindow;
	private TrialModeBar _trialModeBar;
	private VcPlayerBar _playerBar;
	private VcPlaylist _playlist;
	private NsCollaboModeViewBase _collaboModeBar;
	private NtPageList<NtItemListScrollView.NtItemListHorizontalScrollView> _pageList;
	private NtJumpList<NtItemListScrollView.NtItemListHorizontalScrollView> _jumpList;
	private NtSetTextLocation _setTextLocation;
	private ZoomBar _zoomBar;
	private CommandFloater _commandFloater;
	/** 結びつけたノート: ページの移動・追加・削除(とその取り消し)でページ番号を出し直す */
	private NtNoteController _boundSheet;
	/**
	 * Kept in a field so unbindNote can remove the exact instance that bindNote added to the
	 * sheet.
	 */
	private final ICmEventHandler<PageEventContext> _pageChangedListener = new ICmEventHandler<PageEventContext>() {
		@Override
		public void invoke(PageEventContext arg) {
			updatePageLabel();
		}
	};

	/**
	 * Set by closeDocument and discardActivity. It stops a second close, makes openIntoEditor
	 * return quietly on failure, and stops onDestroy from keeping the document for a new instance.
	 */
	private boolean _closing = false;
	/**
	 * Whether the top and bottom bars should be visible. It is read when the mode bar is rebuilt,
	 * when the soft keyboard hides and when the search bar is placed.
	 */
	private boolean _showEditorBars = true;
	/**
	 * While true, updatePageLabel and updateJumpLabel leave the tab labels as they are.
	 */
	private boolean _stopUpdateListLabel = false;
	/**
	 * Added to the soft-input frame on the first load error and reused after that;
	 * resetNoteLoadingError removes it.
	 */
	private View _loadingErrorView = null;
	/**
	 * Sent to the cabinet by closeDocument so it can show the note the user just left.
	 */
	private String _docId = null;	// 最後に開いたノート
	private String _driveId = null;

	//--------------------------------------------------------------------------------
	// statics

	/**
	 * 編集画面を捨てる: 開いている編集画面を閉じ、残っている編集中のノートを保存して閉じてから、
	 * from の代わりにキャビネットを開く。
	 */
	public static void discardActivity(Activity from) {
		// The editor may already be gone, for example when discardActivity is called from another
		// screen while no editor is open.
		EditorActivity editor = s_current.get();
		if (editor != null) {
			// Set before finish so onDestroy does not keep the document as it would during a
			// rotation.
			editor._closing = true;
			editor.finish();
		}
		// The application context outlives the calling activity, which may finish before the close
		// callback runs.
		final Context context = from.getApplicationContext();
		// The cabinet opens only after the last edited note has been closed, from the callback.
		NtEditorWindowController.closeLastEditingDocument(new Runnable() {
			@Override
			public void run() {
				// Tablet-size screens return to MainActivity and smaller ones to
				// NoteListViewActivity, the same choice closeDocument makes.
				Intent intent = new Intent(context, CmUtils.isTabletSize() ? MainActivity.class : NoteListViewActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because an application context starts it;
				// CLEAR_TOP drops screens above an existing cabinet.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
	}

	/** ワンタップスクローラー(スクロールボタン, ズームバー)を使うか */
	public static boolean isOneTapScrollerEnabled() {
		// The setting is read each time a note is bound, so a change takes effect on the next
		// bindNote.
		return NtUserDefaults.getInstance().getBoolValue(NtUserDefaultsConstants.Keys.ONETAPSCROLLER, NtUserDefaultsConstants.DefValues.ONETAPSCROLLER);
	}

	//--------------------------------------------------------------------------------
	// lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the controller can call back, so discardActivity can reach this
		// instance.
		s_current = new WeakReference<EditorActivity>(this);
		UiCurrentActivityManager.getInstance().registerActivity(this);
		// From here on the controller sends its editor calls to this activity.
		_window.setEditorDelegate(this);
		_fxManager = new FxManager(this);

		setContentView(R.layout.activity_editor);
		_softInputFrame = (FrameLayoutDetectableSoftInput)findViewById(R.id.softkeyboard_frame);
		_hover = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
		_menu = (CustomMenuView)findViewById(R.id.CustomMenuView);
		_searchTextBar = (NtSearchTextBar)findViewById(R.id.searchTextBar);
		_textUnitInputStyleBar = (NtTextUnitInputStyleBar)findViewById(R.id.textUnitInputStyleBar);
		_textEditUserInfoView = (UnTextEditUserInfoView)findViewById(R.id.inputArea);
		// テキストユニットのカーソル (挿入位置, 選択範囲の左右) は編集領域に置き, retainData で渡す
		_textCursors._ins = addTextCursor(R.drawable.text_ins_cur);
		_textCursors._selL = addTextCursor(R.drawable.text_sel_cur_l);
		_textCursors._selR = addTextCursor(R.drawable.text_sel_cur_r);
		_dungeonMap = new UiDungeonMapView(this);
		((ViewGroup)findViewById(R.id.gadget_layer)).addView(_dungeonMap);
		_historyPanel = new DraggableStackPanel((FrameLayout)findViewById(R.id.historyTabBar));
		// The panel holds its drop listener weakly, so the field above keeps it alive.
		_historyPanel.setOnItemDropListener(_historyDropListener);
		findViewById(R.id.historyMoreButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the recent-notes menu above the button, listing every recent note except
				// the open one.
				_fxManager.showActionMenu(getMruItemMenu(), v, CustomMenuView.MenuDirection.MENU_UP, false);
			}
		});
		// setUpBars runs after _fxManager and _hover exist, because it registers a help item and
		// its listener uses them.
		setUpBars();
		// Fragments are created or found before any note is opened, since bindNote calls methods
		// on the page and jump lists.
		createFragments();
		NtMazecImsManager.getInstance().onCreateEditorActivity(this);

		// 作り直された画面は, 前の画面が渡したノートを開き直す
		final boolean recreated = (savedInstanceState != null);
		final Intent intent = getIntent();
		// Opening a note can wait on dialogs and storage, so it runs off the UI thread; errors are
		// shown back on the UI thread by openIntoEditor.
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				if (recreated) {
					openRestoreOrNew();
				} else {
					processIntent(intent);
				}
			}
		}, null);
	}

	/** 上のバー: 完了, 音声パレット, 追加メニュー, メインメニュー; 下のバー: ページ送り, ページ一覧, ジャンプ一覧, 詳細ウィンドウ */
	private void setUpBars() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command manager is looked up on each click, because the controller may
				// replace it when another note opens.
				NtCommandManager commands = _window.getCommandManager();
				int id = v.getId();
				if (id == R.id.bottombar_prev) {
					commands.execCommand(NtCommand.CMD_PAGE_BACKW, null);
				} else if (id == R.id.bottombar_next) {
					commands.execCommand(NtCommand.CMD_PAGE_FORW, null);
				} else if (id == R.id.bottombar_page || id == R.id.jumplist_change_tab) {
					setJumpListViewStatus(View.GONE);
					setPageListViewStatus(getPageListViewStatus() == View.VISIBLE ? View.GONE : View.VISIBLE);
				} else if (id == R.id.bottombar_jump || id == R.id.pagelist_change_tab) {
					setPageListViewStatus(View.GONE);
					setJumpListViewStatus(getJumpListViewStatus() == View.VISIBLE ? View.GONE : View.VISIBLE);
				} else if (id == R.id.pagelist_add) {
					commands.execCommand(NtCommand.CMD_NEW_PAGE, new CmContext());
				} else if (id == R.id.prevHistory) {
					performLinkJumpBackward();
				} else if (id == R.id.nextHistory) {
					performLinkJumpForward();
				} else if (id == R.id.editor_commandbar_btn_done) {
					_fxManager.execFxUi(FxManagerDef.FxId.FXUIID_BACK_CABINET, v, null, FxManager.FxAnchorState.TOP);
				} else if (id == R.id.editor_commandbar_btn_voice) {
					_hover.getTinyPallet().voicePalletShow(v);
				} else if (id == R.id.editor_commandbar_btn_newdoc) {
					_fxManager.execFxUi(FxManagerDef.FxId.FXUIID_ADD_MENU, v, null, FxManager.FxAnchorState.TOP);
				} else if (id == R.id.editor_commandbar_btn_menu) {
					_fxManager.execFxUi(FxManagerDef.FxId.FXUIID_MAIN_MENU, v, null, FxManager.FxAnchorState.TOP);
				} else if (id == R.id.bottombar_dwindow) {
					// The detail button toggles the window: a second press closes it.
					if (isDetailWindowOpen()) {
						closeDetailWindow();
					} else {
						openDetailWindow();
					}
				}
			}
		};
		for (int id : new int[] { R.id.bottombar_prev, R.id.bottombar_next, R.id.bottombar_page, R.id.bottombar_jump,
				R.id.bottombar_dwindow, R.id.pagelist_add, R.id.pagelist_change_tab, R.id.jumplist_change_tab,
				R.id.prevHistory, R.id.nextHistory, R.id.editor_commandbar_btn_done, R.id.editor_commandbar_btn_newdoc,
				R.id.editor_commandbar_btn_menu, R.id.editor_commandbar_btn_voice }) {
			// One listener serves every bar button and branches on the view id.
			findViewById(id).setOnClickListener(listener);
		}
		// 音声パレットはこのボタンから下がる (FxManager.getVoiceAnchor)
		setHelpItem(FxManagerDef.FxId.FXUIID_VC_NAVIGATION, findViewById(R.id.editor_commandbar_btn_voice), new Rect(), FxManager.FxAnchorState.TOP);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent, not the one that first started the
		// activity.
		setIntent(intent);
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				processIntent(intent);
			}
		}, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on every resume, because another editor instance may have taken the
		// delegate role while this one was paused.
		UiCurrentActivityManager.getInstance().registerActivity(this);
		_window.setEditorDelegate(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters from the current-activity manager, but the editor delegate is kept until
		// onDestroy.
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Detaches the ink input manager and unbinds the lists before the delegate is cleared,
		// while the controller still points here.
		NtMazecImsManager.getInstance().onDestroyEditorActivity(this);
		unbindNote();
		// Only the current delegate hands off or clears it; an older instance destroyed later must
		// not undo the newer one.
		if (_window.getEditorDelegate() == this) {
			// 回転などで作り直すときは, 編集中のノートを閉じずに次の画面へ渡す
			if (!_closing && isChangingConfigurations()) {
				_window.retainDocument();
			}
			_window.setEditorDelegate(null);
		}
		// Cleared only if it still points here, so a newer instance created first stays reachable.
		if (s_current.get() == this) {
			s_current = new WeakReference<EditorActivity>(null);
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_modeBarController != null) {
			// Re-applies the bar visibility the user chose, since the mode bar lays itself out
			// again on a configuration change.
			_modeBarController.changeModeBarVisible(_showEditorBars);
		}
		_hover.reLayoutTinyPallet();
		refreshDetailWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes, in order, an open menu, then the detail window, and only then the note;
			// it always consumes the key.
			if (_menu.CloseMenu()) {
				// 開いていたメニュー(バーのボタンのアクションメニュー, コンテキストメニュー)だけを閉じた
			} else if (isDetailWindowOpen()) {
				closeDetailWindow();
			} else {
				// Closing goes through the command, which ends in closeDocument and the return to
				// the cabinet.
				_window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unchecked")
	private void createFragments() {
		FragmentManager fm = getFragmentManager();
		// All seven parts go into one transaction. Parts kept from a previous instance are
		// returned as they are and are not added again.
		FragmentTransaction ft = fm.beginTransaction();
		_trialModeBar = fragment(ft, R.id.trialmodebar_layer, TAG_TRIALMODEBAR, new TrialModeBar());
		_detailWindow = fragment(ft, R.id.dwindow_layer, TAG_DETAILWINDOW, new DetailWindow());
		_playerBar = fragment(ft, R.id.playerbar_layer, TAG_PLAYERBAR, new VcPlayerBar());
		_playlist = fragment(ft, R.id.playlist_layer, TAG_PLAYLIST, new VcPlaylist());
		_setTextLocation = fragment(ft, R.id.setTextUnitLocation, TAG_SETTEXTLOCATION, new NtSetTextLocation());
		_pageList = fragment(ft, R.id.pagelist, TAG_PAGELIST, new NtPageList<NtItemListScrollView.NtItemListHorizontalScrollView>());
		_jumpList = fragment(ft, R.id.jumplist, TAG_JUMPLIST, new NtJumpList<NtItemListScrollView.NtItemListHorizontalScrollView>());
		// The fragments get their views when the activity is created; hiding one before then
		// would ask it to hide a view it doesn't have yet.
		ft.commit();
	}

	/** 画面部品のフラグメント: 作り直された画面では残っているものを使い, 無ければ隠して加える */
	@SuppressWarnings("unchecked")
	private <F extends Fragment> F fragment(FragmentTransaction ft, int containerId, String tag, F created) {
		// A recreated activity already has its fragments restored under these tags, so the new
		// instance passed in is thrown away.
		Fragment found = getFragmentManager().findFragmentByTag(tag);
		if (found != null) {
			return (F)found;
		}
		// New parts start hidden; showFragment shows them on demand.
		ft.add(containerId, created, tag).hide(created);
		return created;
	}

	//--------------------------------------------------------------------------------
	// intents

	/**
	 * 起動インテントを処理する(バックグラウンド)。command でノートを開き、
	 * EntryActivityから来たVIEW/SENDは開いているノートに画像, テキスト, ページとして入れる。
	 */
	void processIntent(Intent intent) {
		String action = intent.getAction();
		// A shared or viewed item is inserted into the open note. When nothing is open, the
		// interrupted edit or a new note is opened first to receive it.
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
			if (_window.getDocument() == null) {
				openRestoreOrNew();
			}
			insertIntentContent(intent);
			return;
		}
		String command = intent.getStringExtra(EXTRA_COMMAND);
		final String docId = intent.getStringExtra("docid");
		// ローカルのノートは driveid が無いか空
		final String driveId = isLocal(intent.getStringExtra("driveid")) ? null : intent.getStringExtra("driveid");
		if (CMD_RESTORE.equals(command)) {
			openRestoreOrNew();
		} else if (CMD_START_GUIDE.equals(command)) {
			openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
				@Override
				public NtDocumentEditor createDocumentEditor() {
					// The guide note is opened by id from the local document manager, with the
					// StartGuide operation.
					return (NtDocumentEditor)DmDocumentManager.getInstance().editDocument(docId);
				}
			}, NtEditorWindowController.EditOperation.StartGuide);
		} else if (CMD_EDIT_NOTE.equals(command)) {
			String copiedDocId = intent.getStringExtra("copiedDocId");
			boolean readOnly = intent.getBooleanExtra("IsReadOnly", false);
			// 共有ノートはローカルのコピーを開く
			if (copiedDocId != null) {
				editDocument(copiedDocId, null, null, NtEditorWindowController.EditOperation.Edit, null);
			} else {
				Map<String, Object> options = new HashMap<String, Object>();
				options.put("driveid", driveId);
				options.put("IsReadOnly", readOnly);
				editDocument(docId, null, null, NtEditorWindowController.EditOperation.Edit, options);
			}
		} else if (CMD_COPY_FROM_TEMPLATE.equals(command)) {
			final File contentsFile = (File)intent.getSerializableExtra("contentsFile");
			// Tags arrive as CharSequence and are turned into Strings for the document manager.
			final ArrayList<Object> tags = tagsFrom(intent.getCharSequenceArrayListExtra("tags"));
			final String noteTemplateDocId = intent.getStringExtra("noteTemplateDocId");
			openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
				@Override
				public NtDocumentEditor createDocumentEditor() {
					// ノートテンプレートから作るときは, そのノートの内容を写す
					if (noteTemplateDocId != null) {
						return (NtDocumentEditor)DmDocumentManager.getInstance().copyDocumentAsNew(driveId, noteTemplateDocId, tags);
					}
					return (NtDocumentEditor)DmDocumentManager.getInstance().copyDocumentFromTemplate(driveId, docId, contentsFile, tags);
				}
			}, NtEditorWindowController.EditOperation.CopyFromTemplate);
		} else if (CMD_COPY_FROM_TEMPLATE_AS_NEW.equals(command)) {
			final boolean giveTags = intent.getBooleanExtra("giveTags", false);
			openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
				@Override
				public NtDocumentEditor createDocumentEditor() {
					DmDocumentManager dm = DmDocumentManager.getInstance();
					// A local template becomes a new local note and can receive its tags; a drive
					// template is copied inside that drive.
					if (driveId == null) {
						return (NtDocumentEditor)dm.copyDocumentAsNew(docId, giveTags);
					}
					// ドライブのテンプレートは, そのドライブの中に写す
					return (NtDocumentEditor)dm.copyDocument(driveId, docId);
				}
			}, NtEditorWindowController.EditOperation.CopyFromTemplate);
		} else if (CMD_COPY_NOTE.equals(command)) {
			// A plain copy of the note, opened for editing.
			openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
				@Override
				public NtDocumentEditor createDocumentEditor() {
					return (NtDocumentEditor)DmDocumentManager.getInstance().copyDocument(driveId, docId);
				}
			}, NtEditorWindowController.EditOperation.Edit);
		} else if (_window.getDocument() == null && NtDocumentEditor.isExistRestoreData()) {
			openRestoreOrNew();
		}
	}

	private static boolean isLocal(String driveId) {
		return driveId == null || driveId.isEmpty();
	}

	private static ArrayList<Object> tagsFrom(ArrayList<CharSequence> list) {
		// A null list gives an empty list, never null.
		ArrayList<Object> tags = new ArrayList<Object>();
		if (list != null) {
			for (CharSequence tag : list) {
				tags.add(tag.toString());
			}
		}
		return tags;
	}

	/** 前回の編集(回転で渡されたもの, 異常終了で残ったもの)を開く。無ければ新しいノートを作る。 */
	private void openRestoreOrNew() {
		// 前の画面で開いていたノートは, この画面で開き直す
		if (_window.getDocument() != null) {
			_window.retainDocument();
		}
		final NtDocumentEditor retained = (NtDocumentEditor)NtEditorWindowController.retainData().get(NtRetainData.KEY_DOCUMENTEDITOR);
		// The kept editor comes first, then restore data left on disk, and only when neither
		// exists is a new note opened.
		if (retained != null || NtDocumentEditor.isExistRestoreData()) {
			openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
				@Override
				public NtDocumentEditor createDocumentEditor() {
					return (retained != null) ? retained : NtDocumentEditor.restoreCurrentEditing();
				}
			}, NtEditorWindowController.EditOperation.Restore);
		} else {
			openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
				@Override
				public NtDocumentEditor createDocumentEditor() {
					// The new note gets no drive id, so it is created as a local note.
					return (NtDocumentEditor)DmDocumentManager.getInstance().openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
				}
			}, NtEditorWindowController.EditOperation.New);
		}
	}

	private void openIntoEditor(NtEditorWindowController.IPrepareDocumentEditor prepare, NtEditorWindowController.EditOperation operation) {
		try {
			// Every path that opens a note goes through here, with the Auto discard option and no
			// extra arguments.
			_window.genericEditDocument(prepare, NtEditorWindowController.DiscardOption.Auto, operation, null, null, false);
		} catch (final RuntimeException e) {
			if (_closing) {
				return;	// パスワードをキャンセルした: キャビネットへ戻る
			}
			// Any other failure is logged and shown over the editing area, and the editor screen
			// stays open.
			CmLog.error(e, "EditorActivity: open failed");
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					errorInLoadingNote(e);
				}
			});
		}
	}

	private void insertIntentContent(Intent intent) {
		// The MIME type picks the content: images become an image unit, plain text a text unit,
		// and anything else is added as pages from its URI.
		String mime = IntentContent.getMimeType(intent);
		CmContext context = new CmContext();
		NtCommand command;
		if (mime != null && mime.startsWith("image/")) {
			// SEND carries the image as a stream extra and VIEW carries it in the intent data, so
			// each is read its own way into a .jpg file.
			IntentContent content = Intent.ACTION_SEND.equals(intent.getAction())
					? IntentContent.getContentForSend(intent, getContentResolver(), ".jpg")
					: IntentContent.getContentForView(intent, getContentResolver(), ".jpg");
			context.setExtData(UnImageUnit.ContextDef.IMAGE_SOURCE, content);
			command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
		} else if ("text/plain".equalsIgnoreCase(mime)) {
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			// VIEW は本文をファイルやコンテントで渡す
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				IntentContent content = IntentContent.getContentForView(intent, getContentResolver(), ".txt");
				if (content != null) {
					text = CmUtils.readStringFromFile(content.getFile());
					// The temporary content is disposed once its text has been read.
					content.dispose();
				}
			}
			context.setExtData("insText", text);
			command = NtCommand.CMD_INTERNAL_ADD_TEXT_UNIT;
		} else {
			// SEND uses EXTRA_STREAM and VIEW uses the intent data as the page source.
			Uri uri = Intent.ACTION_SEND.equals(intent.getAction())
					? (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
			context.setExtData("insPage", uri);
			command = NtCommand.CMD_INTERNAL_ADD_PAGE;
		}
		// The command runs on the current background thread, after the note opened above.
		_window.getCommandManager().execCommand(command, context);
	}

	//--------------------------------------------------------------------------------
	// INtOwnerView

	@Override
	public INtEditor getEditor() {
		return this;
	}

	@Override
	public Context getAndroidContext() {
		return this;
	}

	/**
	 * ノートの表示面。ノートを閉じると破棄されるので, 次のノートには新しく作って編集領域のいちばん下に置く。
	 */
	@Override
	public Viewport getViewport() {
		// A viewport the main sheet already owns wins; the cached one below is only for a document
		// still being opened.
		NtNoteController sheet = _window.getMainSheet();
		if (sheet != null && sheet.getViewport() != null) {
			return sheet.getViewport();
		}
		NtDocument document = _window.getDocument();
		// Example: opening note B after note A finds _viewportDocument is A, so a new viewport
		// replaces A's.
		if (_viewport == null || _viewportDocument != document) {
			_viewportDocument = document;
			// The view work has to run on the UI thread, and the viewport it returns becomes the
			// cache.
			_viewport = CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Viewport>() {
				@Override
				public Viewport call() {
					ViewGroup editingArea = (ViewGroup)findViewById(R.id.editing_area);
					if (_viewport != null) {
						// Removes the old viewport first so only one note surface stays in the
						// editing area.
						editingArea.removeView(_viewport);
					}
					Viewport viewport = new Viewport(EditorActivity.this);
					// Index 0 puts the viewport under the cursors and other views added to the
					// editing area.
					editingArea.addView(viewport, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					viewport.setTurnOverMediator(new EditorTurnPage(EditorActivity.this));
					// Applies the paint response setting to each new viewport.
					setMinPaintInterval(NtUserDefaults.getInstance(), viewport);
					return viewport;
				}
			});
		}
		return _viewport;
	}

	@Override
	public void addMainView(DfNoteController controller) {
		Viewport viewport = controller.getViewport();
		// Adding a view that already has a parent throws, so an attached viewport is left where it
		// is.
		if (viewport != null && viewport.getParent() == null) {
			((ViewGroup)findViewById(R.id.editing_area)).addView(viewport, 0,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public INtOwnerView getOwnerView() {
		return this;
	}

	//--------------------------------------------------------------------------------
	// document

	@Override
	public void editDocument(final String doc_id, String doc_relative_path, final PBE pbe,
			NtEditorWindowController.EditOperation editOperation, Map<String, Object> options) {
		// With no options the note is local and writable.
		final String driveId = (options != null) ? (String)options.get("driveid") : null;
		final boolean readOnly = (options != null) && CmUtils.toBool(options.get("IsReadOnly"));
		openIntoEditor(new NtEditorWindowController.IPrepareDocumentEditor() {
			@Override
			public NtDocumentEditor createDocumentEditor() {
				NtDocumentEditor editor;
				// Local notes open in quick view when read-only and in edit mode otherwise; drive
				// notes go through their drive's document manager.
				if (isLocal(driveId)) {
					DmDocumentManager dm = DmDocumentManager.getInstance();
					editor = (NtDocumentEditor)(readOnly ? dm.quickViewDocument(doc_id) : dm.editDocument(doc_id));
				} else {
					editor = editDriveDocument(driveId, doc_id, readOnly);
				}
				PBE checked = pbe;
				// A password is asked only when the caller gave no encryptor and the note holds a
				// hashed password.
				if (editor != null && pbe == null && editor.getHashedPassword() != null) {
					// パスワード付のノートはパスワードを聞く。キャンセルなら保存せずに閉じてキャビネットへ戻る
					try {
						checked = UiPasswordDialog.checkPassword(editor.getHashedPassword());
					} catch (Exception e) {
						// Any failure of the dialog is turned into a CmException, which
						// openIntoEditor logs and shows.
						throw new CmException("fatal error during checking pwd.", e);
					}
					if (checked == null) {
						// Cancel: the editor is closed with Discard so nothing is saved, and
						// closeDocument then returns to the cabinet on the UI thread.
						NtEditorWindowController.closeDocumentEditor(editor, DmDocumentManagerCloseMode.Discard);
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								closeDocument();
							}
						});
						return null;
					}
				}
				// Sets the encryptor passed in, or the one the password dialog returned.
				if (editor != null && checked != null) {
					editor.setEncryptor(checked);
				}
				return editor;
			}
		}, editOperation);
	}

	private static NtDocumentEditor editDriveDocument(String driveId, String docId, boolean readOnly) {
		SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
		// The success block stores the editor here, and the method returns whatever is in it once
		// sd.editDocument returns; after a failure it is null.
		final Mutable<Object> result = new Mutable<Object>(null);
		sd.editDocument(docId, readOnly, new SdSuccessBlock() {
			@SuppressWarnings("unchecked")
			@Override
			public Void call() throws Exception {
				result.setValue(getArgument().get("editor"));
				return null;
			}
		}, new SdFailureBlock() {
			@Override
			public Void call() throws Exception {
				CmLog.error("EditorActivity: drive note could not be opened: %s", String.valueOf(getArgument()));
				return null;
			}
		});
		return (NtDocumentEditor)result.getValue();
	}

	/**
	 * ノートが開いた: 最近使ったノートに加え, 画面部品をノートに結びつける。
	 */
	@Override
	public void updateDocumentEditor(final NtDocumentEditor documentEditor) {
		// Kept so closeDocument can tell the cabinet which note was last open.
		_docId = documentEditor.getDocumentID();
		_driveId = documentEditor.getDriveID();
		// Puts the note in the recent list, marked as local or drive by the same empty-id rule as
		// isLocal.
		NtMRUDocList.getInstance().addUsedDoc(documentEditor.getDriveID(), documentEditor.getDocumentID(), documentEditor.getDocumentID(),
				documentEditor.isReadOnly(), isLocal(documentEditor.getDriveID()) ? NtMRUDocList.FeedFrom.LOCAL : NtMRUDocList.FeedFrom.SDRIVE);
		// Binding touches views, so it is posted to the UI thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				bindNote();
			}
		});
	}

	private ImageView addTextCursor(int resId) {
		// Starts invisible; text editing shows and places it.
		ImageView cursor = new ImageView(this);
		cursor.setImageResource(resId);
		cursor.setVisibility(View.INVISIBLE);
		((ViewGroup)findViewById(R.id.editing_area)).addView(cursor, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return cursor;
	}

	private void bindNote() {
		// Nothing is bound until the controller has a main sheet.
		NtNoteController sheet = getMainSheet();
		if (sheet == null) {
			return;
		}
		// Publishes the cursor views so text editing can find them.
		NtEditorWindowController.retainData().set(NtRetainData.KEY_TEXTCURSORS, _textCursors);
		// Unbinds any earlier note first, so listeners and scroll buttons are never attached
		// twice.
		unbindNote();
		// A fresh mode bar controller for each note, started with the current bar visibility.
		_modeBarController = new EditorActivityModeBarController(this);
		_modeBarController.resumeEtc(_showEditorBars, false);
		// The page list opens at the current page; the jump list starts at index 0.
		_pageList.initializeList(sheet, sheet.getCurrentPageIndex());
		_jumpList.initializeList(sheet, 0);
		_dungeonMap.bind(sheet);
		_boundSheet = sheet;
		// Page moves, additions and deletions now refresh the page label until unbindNote.
		sheet.onPageChangedEventListener.add(_pageChangedListener);
		updateHistoryBar();
		if (isOneTapScrollerEnabled()) {
			// Scroll buttons are created only when the one-tap scroller is on and are destroyed
			// again in unbindNote.
			_scrollButtonManager = new ScrollButtonManager((RelativeLayout)findViewById(R.id.gadget_layer));
			_scrollButtonManager.bind(sheet);
		}
		// Opens or closes the collaboration bar to match the note.
		collaboModeChanged(sheet.getDocument().isCollabo());
		updatePageLabel();
		updateButtonStatus();
		// The hover selector appears only when the HoverSelectorEnable setting is on, which is off
		// by default.
		if (NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable", false)) {
			_hover.show();
		}
	}

	private void unbindNote() {
		// Safe to call with nothing bound: every part checks its own state or does nothing on
		// destroy.
		if (_scrollButtonManager != null) {
			_scrollButtonManager.destroy();
			_scrollButtonManager = null;
		}
		if (_boundSheet != null) {
			_boundSheet.onPageChangedEventListener.remove(_pageChangedListener);
			_boundSheet = null;
		}
		_dungeonMap.unbind();
		_pageList.destroy();
		_jumpList.destroy();
	}

	/** ノートを閉じ終えた(CMD_CLOSE_DOCUMENT): キャビネットに戻る。 */
	@Override
	public void closeDocument() {
		// Runs at most once per instance; a second close while finishing is ignored.
		if (_closing) {
			return;
		}
		_closing = true;
		Intent intent = new Intent(this, CmUtils.isTabletSize() ? MainActivity.class : NoteListViewActivity.class);
		if (_docId != null) {
			// The extras are added only when a note was opened here.
			intent.putExtra("fromEditorActivity", _docId);
			intent.putExtra("docId", _docId);
			intent.putExtra("driveId", _driveId);
		}
		// CLEAR_TOP returns to an existing cabinet instead of stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

		// 保存を終えてキャビネットへ切り替わる: 必要なら自動同期を開始し、共有ドライブの招待をチェック
		DmDCSyncManager.getInstance().checkAndRunAutoSync(this, false, SdDriveManager.getInstance().getCurrentDrive());
	}

	@Override
	public boolean isClosing() {
		return _closing;
	}

	/** ノートを開けなかった: 理由とスタックトレースを編集領域の上に出す */
	@Override
	public void errorInLoadingNote(Throwable th) {
		// The trace is built on the calling thread; only the view work is posted.
		final StringWriter trace = new StringWriter();
		th.printStackTrace(new PrintWriter(trace));
		final String message = String.valueOf(th.getMessage());
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The error view is inflated once; a later error only replaces its text.
				if (_loadingErrorView == null) {
					_loadingErrorView = getLayoutInflater().inflate(R.layout.activity_editor_error_alternative, _softInputFrame, false);
					_softInputFrame.addView(_loadingErrorView);
				}
				((TextView)_loadingErrorView.findViewById(R.id.error_info)).setText(message);
				((TextView)_loadingErrorView.findViewById(R.id.stack_trace)).setText(trace.toString());
			}
		});
	}

	@Override
	public void resetNoteLoadingError() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when no error is shown.
				if (_loadingErrorView != null) {
					_softInputFrame.removeView(_loadingErrorView);
					_loadingErrorView = null;
				}
			}
		});
	}

	//--------------------------------------------------------------------------------
	// list B: accessors and bars

	public NtNoteController getMainSheet() {
		return _window.getMainSheet();
	}

	public ActionBar getTopAppBar() {
		return (ActionBar)getFragmentManager().findFragmentById(R.id.actionbar);
	}

	@Override
	public int getTopAppBarHeight() {
		ActionBar bar = getTopAppBar();
		// Returns 0 when the bar is missing, hidden or has no view yet, so callers can add it to
		// positions directly.
		return (bar == null || bar.isHidden() || bar.getView() == null) ? 0 : bar.getView().getHeight();
	}

	public void setHelpItem(FxManagerDef.FxId fxid, View anchor, Rect anchorRect, FxManager.FxAnchorState anchorState) {
		_fxManager.setHelpItem(fxid, anchor, anchorRect, anchorState);
	}

	public ZoomBar createZoomBar() {
		// executePendingTransactions runs the add now, so the bar has its view before it is
		// returned.
		_zoomBar = new ZoomBar();
		getFragmentManager().beginTransaction().add(R.id.zoombar_layer, _zoomBar, TAG_ZOOMBAR).hide(_zoomBar).commit();
		getFragmentManager().executePendingTransactions();
		return _zoomBar;
	}

	public void destroyZoomBar() {
		// removeFragment always returns null, which clears the field.
		_zoomBar = (ZoomBar)removeFragment(_zoomBar);
	}

	public void showZoomBar(boolean animated) {
		showFragment(_zoomBar, true, animated);
	}

	public void hideZoomBar() {
		showFragment(_zoomBar, false, false);
	}

	public void createCommandFloater() {
		_commandFloater = new CommandFloater();
		// Added hidden and committed at once, so showCommandFloater can show it right away.
		getFragmentManager().beginTransaction().add(R.id.floater_layer, _commandFloater, TAG_FLOATER).hide(_commandFloater).commit();
		getFragmentManager().executePendingTransactions();
	}

	public void destroyCommandFloater() {
		_commandFloater = (CommandFloater)removeFragment(_commandFloater);
	}

	public void showCommandFloater(boolean animated) {
		showFragment(_commandFloater, true, animated);
	}

	public void hideCommandFloater() {
		showFragment(_commandFloater, false, false);
	}

	private Fragment removeFragment(Fragment fragment) {
		// A destroyed activity cannot commit, and state loss is allowed because these parts are
		// rebuilt on demand.
		if (fragment != null && !isDestroyed()) {
			getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
		return null;
	}

	private void showFragment(Fragment fragment, boolean show, boolean animated) {
		// Returns when there is nothing to change: for show true and a fragment not hidden,
		// isHidden equals false, which is not equal to true, so it returns.
		if (fragment == null || isDestroyed() || fragment.isHidden() != show) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (animated) {
			// Only an animated change gets the open or close transition.
			ft.setTransition(show ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		}
		if (show) {
			ft.show(fragment);
		} else {
			ft.hide(fragment);
		}
		ft.commitAllowingStateLoss();
	}

	public boolean isDetailWindowOpen() {
		// A window never created counts as closed.
		return _detailWindow != null && !_detailWindow.isHidden();
	}

	/** 詳細ウィンドウを開く(下のバーの詳細ボタン) */
	public void openDetailWindow() {
		showFragment(_detailWindow, true, true);
		// Tells the scroll buttons the detail window is open so they can hide for it.
		updateScrollButtons(ScrollButtonManager.COND_DETAILWINDOW, true);
	}

	public boolean isJumpListActive() {
		return getJumpListViewStatus() == View.VISIBLE;
	}

	public boolean canPerformLinkJumpForward() {
		return _jumpList.haveNext();
	}

	public boolean canPerformLinkJumpBackward() {
		return _jumpList.havePrev();
	}

	private void updateScrollButtons(int condition, boolean set) {
		// Without a bound note with scroll buttons these conditions are dropped; bindNote creates
		// new buttons for the next note.
		if (_scrollButtonManager != null) {
			_scrollButtonManager.setHideCondition(condition, set);
		}
	}

	//--------------------------------------------------------------------------------
	// IActionBarContainer, MenuEventListener

	@Override
	public ViewGroup getActionBarButtonsLayer() {
		return (ViewGroup)findViewById(R.id.actionbar_buttons_layer);
	}

	@Override
	public void setActionBarButtonPressed(View ctrl, PointF center, boolean press) {
		ctrl.setPressed(press);
	}

	/** メニュー項目の選択: コマンド, UI機能 */
	@Override
	public void onSelect(View view, Object item, Object param) {
		if (item instanceof NtCommand) {
			// A parameter that is not a CmContext is passed on as null.
			_window.getCommandManager().execCommand((NtCommand)item, (param instanceof CmContext) ? (CmContext)param : null);
		} else if (item instanceof FxManagerDef.FxId) {
			_fxManager.execFxUi((FxManagerDef.FxId)item, view, null, FxManager.FxAnchorState.BOTTOM);
		}
	}

	/** 最近使ったノートを開く */
	private void openMruItem(NtMRUDocList.ItemBase doc) {
		// Choosing the note that is already open does nothing.
		if (doc.docId().equals(_window.getDocumentID())) {
			return;
		}
		final String docId = doc.docId();
		final Map<String, Object> options = mruOptions(doc);
		// Opening may show a password dialog and read storage, so it runs in the background like
		// onCreate.
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				editDocument(docId, null, null, NtEditorWindowController.EditOperation.Edit, options);
			}
		}, null);
	}

	/**
	 * The same option keys editDocument reads (driveid, IsReadOnly), plus docid for the open-by-id
	 * command.
	 */
	private static Map<String, Object> mruOptions(NtMRUDocList.ItemBase doc) {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("docid", doc.docId());
		options.put("driveid", doc.driveId());
		options.put("IsReadOnly", doc.isReadOnly());
		return options;
	}

	@Override
	public ArrayList<UiMenuItem> getMruItemMenu() {
		ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
		NtMRUDocList mru = NtMRUDocList.getInstance();
		String current = _window.getDocumentID();
		for (int i = 0; i < mru.count(); i++) {
			NtMRUDocList.Item item = mru.getMruAt(i);
			// Skips entries with no id and the open note, so the menu only offers other notes.
			if (item.docId() != null && !item.docId().equals(current)) {
				// 文書ID指定で開く: docid, driveid, IsReadOnly
				CmContext context = new CmContext();
				for (Map.Entry<String, Object> entry : mruOptions(item).entrySet()) {
					context.setExtData(entry.getKey(), entry.getValue());
				}
				items.add(new UiMenuItem(NtCommand.CMD_OPEN_DOCID, context, mru.getDocTitle(item)));
			}
		}
		return items;
	}

	/** 履歴バー: 最近使ったノートをタブで並べる(設定 MMJNtHistoryBarShow) */
	private void updateHistoryBar() {
		// Visible by default; with the setting off the bar is hidden and emptied.
		boolean show = NtUserDefaults.getInstance().getBoolValue("MMJNtHistoryBarShow", true);
		findViewById(R.id.historyBar).setVisibility(show ? View.VISIBLE : View.GONE);
		// Tabs are always rebuilt from scratch, so this is called after any change to the recent
		// list or the title.
		_historyPanel.removeAllChildren();
		if (!show) {
			return;
		}
		NtMRUDocList mru = NtMRUDocList.getInstance();
		NtDocument document = _window.getDocument();
		// With no open note no tab is selected.
		String current = document != null ? document.getDocumentID() : null;
		for (int i = 0; i < mru.count(); i++) {
			NtMRUDocList.Item item = mru.getMruAt(i);
			HistoryTab tab = new HistoryTab(this);
			tab.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			tab.setText(item.docId().equals(current) ? document.getDocumentTitle() : mru.getDocTitle(item));	// 開いているノートは保存前のタイトル
			tab.setClientData(item);
			tab.setSelected(item.docId().equals(current));
			tab.setHistoryTabEventListener(_historyTabHandler);
			tab.setDraggableContainer(_historyPanel);
			_historyPanel.addChild(tab);
		}
	}

	//--------------------------------------------------------------------------------
	// INtEditor: bars

	@Override
	public void showEditorBars() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				_showEditorBars = true;
				// The top bar is a fragment and the bottom bar a plain view, so they are shown in
				// different ways.
				showFragment(getTopAppBar(), true, true);
				showBottomBar();
				// The hover's show-bars button is hidden while the bars are visible.
				_hover.hideShowBarBtn();
				updateScrollButtons(ScrollButtonManager.COND_SHOWNAVIBAR, true);
			}
		});
	}

	@Override
	public void hideEditorBars() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				_showEditorBars = false;
				showFragment(getTopAppBar(), false, true);
				hideBottomBar();
				// バーを隠している間は, ホバーに「バーを出す」ボタンを出す
				_hover.showShowBarBtn();
				updateScrollButtons(ScrollButtonManager.COND_SHOWNAVIBAR, false);
			}
		});
	}

	@Override
	public boolean isShowEditorBars() {
		return _showEditorBars;
	}

	@Override
	public boolean containsInEditorBars(PointF pt) {
		// Hidden bars never contain the point, even if their views still have size.
		return _showEditorBars && (containsPoint(getTopAppBar().getView(), pt) || containsPoint(findViewById(R.id.bottombar), pt));
	}

	@Override
	public boolean containsInCollaboModeBar(PointF pt) {
		return _collaboModeBar != null && containsPoint(_collaboModeBar.getView(), pt);
	}

	private boolean containsPoint(View view, PointF pt) {
		// Hidden or missing views never contain the point.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		// The view's own bounds are moved into window coordinates before the test, so pt is in
		// window coordinates.
		Rect inWindow = CmUtils.transformRect(rect, view, null);
		return inWindow.contains((int)pt.x, (int)pt.y);
	}

	@Override
	public void showBottomBar() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void hideBottomBar() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.bottombar).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void showStatusBar() {
		// Handled by showing the editor bars.
		showEditorBars();
	}

	@Override
	public void updateSharePallet(boolean showSharePallet) {
		_hover.updateSharePallet(showSharePallet);
	}

	@Override
	public void openCollaboModeBar() {
		// Only one bar at a time; a second call does nothing.
		if (_collaboModeBar != null) {
			return;
		}
		_collaboModeBar = NsCollaboModeViewBase.creaetNsCollaboModeWindow();
		_collaboModeBar.addStateChangedListener(new NsCollaboModeViewBase.ICollaboModeBarWidthChanged() {
			@Override
			public void onWidthChanged(int newWidth) {
				_hover.collaboModeBarWidthChanged(newWidth); // the hover's button and tiny pallet step back from the bar
			}
		});
		getFragmentManager().beginTransaction().add(R.id.collabomodebar_layer, _collaboModeBar, NsCollaboModeViewBase.TAG_COLLABOMODEBAR).commitAllowingStateLoss();
		getFragmentManager().executePendingTransactions(); // its callers set the bar up at once
		_collaboModeBar.show(); // the bar keeps its view hidden until it is shown
	}

	@Override
	public void closeCollaboModeBar() {
		if (_collaboModeBar != null) {
			_collaboModeBar.hide(); // tells the hover the bar's width is 0 again
		}
		// hide runs before removal so the hover is told the width is 0 while the bar still exists.
		_collaboModeBar = (NsCollaboModeViewBase)removeFragment(_collaboModeBar);
	}

	@Override
	public NsCollaboModeViewBase getCollaboModeBar() {
		return _collaboModeBar;
	}

	@Override
	public void collaboModeChanged(final boolean collaboMode) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Turning collaboration on always opens the bar; turning it off closes it only
				// when the collaboration manager is absent or not collaborating.
				if (collaboMode) {
					openCollaboModeBar();
				} else if (NsCollaboManager.getInstance() == null || !NsCollaboManager.getInstance().isCollabo()) { // the private layer of a shared note keeps the bar: its private button brings the shared layer back
					closeCollaboModeBar();
				}
				if (_modeBarController != null) {
					_modeBarController.collaboModeChanged();
				}
				// The scroll buttons also track the shared-note state.
				updateScrollButtons(ScrollButtonManager.COND_SHARENOTE, collaboMode);
			}
		});
	}

	//--------------------------------------------------------------------------------
	// INtEditor: soft input, text bars

	@Override
	public void setSoftInputDetectable(boolean detectable) {
		_softInputFrame.setDetectable(detectable);
	}

	@Override
	public void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener listener) {
		_softInputFrame.setOnShowHideSoftInputListener(listener);
	}

	@Override
	public boolean isSoftInputVisible() {
		return _softInputFrame.isSoftInputVisible();
	}

	@Override
	public void attachViewForSoftInput(View v) {
		// A 1x1 view in the editing area can take soft-keyboard focus without showing; an attached
		// view is left where it is.
		if (v.getParent() == null) {
			((ViewGroup)findViewById(R.id.editing_area)).addView(v, new ViewGroup.LayoutParams(1, 1));
		}
	}

	@Override
	public void detachViewForSoftInput(View v) {
		// Removes the view from whichever parent it has, not only the editing area.
		if (v != null && v.getParent() instanceof ViewGroup) {
			((ViewGroup)v.getParent()).removeView(v);
		}
	}

	@Override
	public View getInputViewForTLE() {
		return findViewById(R.id.inputViewForTLE);
	}

	@Override
	public void setTextUnitInputStyleBarVisible(boolean isVisible) {
		_textUnitInputStyleBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		// The controller is told of the change so it can respond to the bar's visibility.
		_window.onTextUnitInputStyleBarVisibilityChanged(isVisible);
	}

	@Override
	public boolean getTextUnitInputStyleBarVisible() {
		return _textUnitInputStyleBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public NtTextUnitInputStyleBar getTextUnitInputStyleBar() {
		return _textUnitInputStyleBar;
	}

	@Override
	public void setTextEditUserInfoViewVisibility(final int visibility) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				_textEditUserInfoView.setVisibility(visibility);
			}
		});
	}

	@Override
	public UnTextEditUserInfoView getUnTextEditUserInfoView() {
		return _textEditUserInfoView;
	}

	@Override
	public NtSearchTextBar getSearchTextBar() {
		return _searchTextBar;
	}

	@Override
	public void updateSearchTextBarPosition() {
		// The search bar is placed below the top bar when the bars are shown.
		_searchTextBar.updatePosition(_showEditorBars, getTopAppBarHeight());
	}

	/** ソフトキーボードが出ている間はページ送りとページ一覧を隠す */
	@Override
	public void updatePageNavigationButtonsByShowSoftInput(boolean shown) {
		// The bottom bar hides while the keyboard is up and returns afterwards only if the user
		// has not hidden the bars.
		if (shown) {
			hideBottomBar();
		} else if (_showEditorBars) {
			showBottomBar();
		}
	}

	@Override
	public RelativeLayout GetJumpLocationView() {
		return (RelativeLayout)findViewById(R.id.JumpLocationView);
	}

	@Override
	public void showSetTextUnitLocationView(NtNoteController noteController, NtSetTextLocation.NtSetTextLocationListener setTextLocationListener) {
		// The listener is set before the view is shown so it sees the first user action.
		_setTextLocation.setTextLocationListener(setTextLocationListener);
		showFragment(_setTextLocation, true, false);
		// Runs the show now, so the fragment has its view before show() is called on it.
		getFragmentManager().executePendingTransactions();
		_setTextLocation.show(noteController, noteController.getFocusManager());
	}

	@Override
	public void closeSetTextUnitLocationView() {
		// Hides the view but keeps its listener until the next showSetTextUnitLocationView.
		showFragment(_setTextLocation, false, true);
	}

	@Override
	public void cancelSetTextUnitLocationView() {
		_setTextLocation.cancel();
	}

	@Override
	public boolean isShowTextUnitLocationView() {
		return !_setTextLocation.isHidden();
	}

	//--------------------------------------------------------------------------------
	// INtEditor: parts

	@Override
	public CustomHoverSelectorView getHover() {
		return _hover;
	}

	@Override
	public TrialModeBar getTrialModeBar() {
		return _trialModeBar;
	}

	@Override
	public DetailWindow getDetailWindow() {
		return _detailWindow;
	}

	@Override
	public CustomMenuView getMenu() {
		return _menu;
	}

	@Override
	public FxManager getFxmanager() {
		return _fxManager;
	}

	@Override
	public boolean isInstance(Object object) {
		// True only for this exact instance.
		return object == this;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public VcPlayerBar getPlayerBar() {
		return _playerBar;
	}

	@Override
	public VcPlaylist getPlaylist() {
		return _playlist;
	}

	@Override
	public NtJumpList<?> getJumpList() {
		return _jumpList;
	}

	@Override
	public Boolean isShowPlayerBar() {
		// Boxed results follow the interface; a created fragment never gives null.
		return !_playerBar.isHidden();
	}

	@Override
	public Boolean isShowPlaylist() {
		return !_playlist.isHidden();
	}

	@Override
	public void showPlayerBar(boolean shouldPlay) {
		showFragment(_playerBar, true, true);
		if (shouldPlay) {
			// the bar turns play on only in the update that didChangeCurrentTrack posts once the playlist holds a
			// recording, so a recording just added (a download into a note with none) goes into the playlist first
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					_playerBar.updateTrackTable();
					_playerBar.didChangeCurrentTrack(null);
					// The press is posted after the track update and current-track change so it
					// runs once the bar has the new recording.
					CmTaskManager.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							_playerBar.handlePlayButtonTouchUp();
						}
					});
				}
			});
		}
	}

	@Override
	public void hidePlayerBar() {
		// The playlist is hidden first so it is never left open without its player bar.
		hidePlaylist();
		showFragment(_playerBar, false, true);
	}

	@Override
	public void showPlaylist() {
		_playlist.setTopPadding(getTopAppBarHeight()); // made before the top bar had a height, it is padded below the bar when shown
		showFragment(_playlist, true, true);
	}

	@Override
	public void hidePlaylist() {
		showFragment(_playlist, false, true);
	}

	@Override
	public void closeDetailWindow() {
		showFragment(_detailWindow, false, true);
		// Clears the detail-window hide condition set in openDetailWindow.
		updateScrollButtons(ScrollButtonManager.COND_DETAILWINDOW, false);
	}

	@Override
	public void closeDetailWindowAndEnsurePenMode() {
		closeDetailWindow();
		NtNoteController sheet = getMainSheet();
		// Switches to pen only when another tool is active, through the call that also handles
		// text mode.
		if (sheet != null && sheet.getToolMode() != NtDocument.ToolMode.PEN) {
			sheet.changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);
		}
	}

	@Override
	public void refreshDetailWindow() {
		// A closed window is not refreshed.
		if (isDetailWindowOpen()) {
			_detailWindow.refresh();
		}
	}

	@Override
	public SizeF getDisplaySize() {
		// Display size in pixels, as reported by the default display.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return new SizeF(size.x, size.y);
	}

	/**
	 * Example: PaintResponse 1 gives 16 and 2 gives 32; a missing value is read as 0, so there is
	 * no minimum interval.
	 */
	@Override
	public void setMinPaintInterval(NtUserDefaults ud, Viewport viewport) {
		// 描画応答速度: 0 高, 1 中, 2 低
		viewport.setMinPaintInterval(ud.getIntValue("PaintResponse", 0) * 16);
	}

	@Override
	public void showDebugMenu() {
		// Only logs the document id and page count; 0 pages when no sheet is bound.
		CmLog.debug("EditorActivity: document %s, pages %d", _window.getDocumentID(),
				getMainSheet() != null ? getMainSheet().getNumberOfPages() : 0);
	}

	//--------------------------------------------------------------------------------
	// INtEditor: page and jump lists

	@Override
	public int getPageListViewStatus() {
		// The container's visibility decides whether the list counts as open, and the page and
		// jump buttons toggle on this value.
		return findViewById(R.id.pagelist).getVisibility();
	}

	@Override
	public void setPageListViewStatus(final int status) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The container, its controls, the fragment and the scroll-button condition all
				// change together so they never disagree.
				findViewById(R.id.pagelist).setVisibility(status);
				findViewById(R.id.pagelist_controls).setVisibility(status);
				showFragment(_pageList, status == View.VISIBLE, true);
				updateScrollButtons(ScrollButtonManager.COND_PAGELIST, status == View.VISIBLE);
			}
		});
	}

	@Override
	public int getJumpListViewStatus() {
		return findViewById(R.id.jumplist).getVisibility();
	}

	@Override
	public void setJumpListViewStatus(final int status) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.jumplist).setVisibility(status);
				findViewById(R.id.jumplist_controls).setVisibility(status);
				showFragment(_jumpList, status == View.VISIBLE, true);
				updateScrollButtons(ScrollButtonManager.COND_JUMPLIST, status == View.VISIBLE);
			}
		});
	}

	@Override
	public void setStopUpdateListLabel(boolean stop) {
		// Stays on until the caller turns it off again.
		_stopUpdateListLabel = stop;
	}

	/** ページ番号 "いま/全部" を下のバーとページ一覧のタブに出す */
	@Override
	public void updatePageLabel() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NtNoteController sheet = getMainSheet();
				// Nothing is drawn before a note is bound.
				if (_stopUpdateListLabel || sheet == null) {
					return;
				}
				// The same current/total label goes on the bottom bar button and the page-list
				// tab.
				_pageList.updateTabLabel(sheet, (TextView)findViewById(R.id.bottombar_page));
				_pageList.updateTabLabel(sheet, (TextView)findViewById(R.id.pagelist_label));
			}
		});
	}

	@Override
	public void updateJumpLabel() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NtNoteController sheet = getMainSheet();
				if (_stopUpdateListLabel || sheet == null) {
					return;
				}
				_jumpList.updateTabLabel(sheet, (TextView)findViewById(R.id.jumplist_label));
			}
		});
	}

	@Override
	public void updatePageButtonInfoIcon(int badgeNumber) {
		final int badge = badgeNumber;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				TextView page = (TextView)findViewById(R.id.bottombar_page);
				// A positive badge adds the modified-page flag to the right of the page icon; 0
				// removes it.
				page.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editor_bottombar_page, 0, badge > 0 ? R.drawable.collabo_modified_page_flag : 0, 0);
			}
		});
	}

	@Override
	public void updatePageButtonInfoIcon() {
		NtNoteController sheet = getMainSheet();
		// Only a shared note passes the page-list count as the badge; otherwise the flag is
		// cleared.
		updatePageButtonInfoIcon(sheet != null && sheet.getDocument().isCollabo() ? _pageList.getCount() : 0);
	}

	@Override
	public void updatePageListInfoIcon(String roomId) {
		NtNoteController sheet = getMainSheet();
		if (sheet != null) {
			// Updates the page-list info icon of the current page.
			_pageList.updateInfoIcon(sheet.getCurrentPage().getPageId());
		}
	}

	@Override
	public void performLinkJumpBackward() {
		// A negative index means there is no earlier jump, so nothing is selected.
		int index = _jumpList.getPrevLinkJump();
		if (index >= 0) {
			_jumpList.selectItem(index, true, false);
		}
	}

	@Override
	public void performLinkJumpForward() {
		int index = _jumpList.getNextLinkJump();
		if (index >= 0) {
			_jumpList.selectItem(index, true, false);
		}
	}

	//--------------------------------------------------------------------------------
	// INtEditor: notifications

	@Override
	public boolean notifySelectCommand(NtCommand cmd, int index) {
		// Every part is told; the result is true if the hover or the detail window handled the
		// command.
		boolean ret = _hover.notifySelectCommand(cmd, index);
		_hover.getTinyPallet().notifySelectCommand(cmd, index);
		if (_detailWindow.notifySelectCommand(cmd, index)) {
			ret = true;
		}
		if (_modeBarController != null) {
			_modeBarController.notifySelectCommand(cmd, index);
		}
		_playerBar.processSelectCommand(cmd, index);
		return ret;
	}

	@Override
	public void notifyEnableCommand(final NtCommand cmd, final boolean enable) {
		_hover.notifyEnableCommand(cmd, enable);
		_detailWindow.notifyEnableCommand(cmd, enable);
		_menu.notifyEnableCommand(cmd, enable);
		if (_modeBarController != null) {
			_modeBarController.notifyEnableCommand(cmd, enable);
		}
		_playerBar.processEnableCommand(cmd, enable);
		// Only undo and redo change the floater, and only when it has been created.
		if ((cmd == NtCommand.CMD_UNDO || cmd == NtCommand.CMD_REDO) && _commandFloater != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					View root = _commandFloater.getView();
					if (root != null) {
						// The floater may not have its view yet; then the button state is skipped.
						root.findViewById(cmd == NtCommand.CMD_UNDO ? R.id.floater_undo : R.id.floater_redo).setEnabled(enable);
					}
				}
			});
		}
	}

	@Override
	public void notifyTitleUpdated(final String title) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				TextView text = (TextView)findViewById(R.id.editor_title_text);
				if (text != null) {
					text.setText(title);
				}
				// Rebuilt so the open note's tab shows the new, unsaved title.
				updateHistoryBar();
			}
		});
	}

	@Override
	public void notifyEditModeChanged(final NtDocument.EditMode editMode) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Scroll buttons hide in view mode; the mode bar and hover buttons are refreshed
				// as well.
				updateScrollButtons(ScrollButtonManager.COND_VIEWMODE, editMode == NtDocument.EditMode.VIEWMODE);
				updateButtonStatus();
			}
		});
	}

	@Override
	public void updateButtonStatus() {
		// The mode bar exists only once a note has been bound.
		if (_modeBarController != null) {
			_modeBarController.updateButtonState();
		}
		_hover.refresh();
	}

	//--------------------------------------------------------------------------------
	// INtEditor: adding content (pickers and library)

	@Override
	public void addShape(CmContext context) {
		// The dialog opens with the last shape style and receives the command context it adds the
		// shape with.
		ShapeList dialog = new ShapeList(shapeStyle());
		dialog.setCmContext(context);
		dialog.show(getFragmentManager(), "ShapeList");
	}

	/** 新しい図形のスタイル: ShapeSettings が保存した前回値 (Shape*), 無い項目は黒の 2pt 実線・塗りなし */
	private static NtPenStyle shapeStyle() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		NtPenStyle style = new NtPenStyle();
		List<Integer> lineColors = numbers(defaults.getListValue(NtUserDefaultsConstants.Keys.SHAPE_LINECOLORS), Integer.class);
		// An empty or missing colour list keeps the style's own line colours.
		if (lineColors != null && lineColors.size() > 0) {
			style.setInkColors(lineColors);
			style.setLineColor(lineColors.get(0));
		}
		// The other values are read without checks, so missing list settings stay null and missing
		// numbers use the defaults given here.
		style.lineDash = numbers(defaults.getListValue(NtUserDefaultsConstants.Keys.SHAPE_LINEDASH), Float.class);
		style.lineAlpha = defaults.getFloatValue(NtUserDefaultsConstants.Keys.SHAPE_LINEALPHA, 1.0f);
		style.lineWidth = defaults.getFloatValue(NtUserDefaultsConstants.Keys.SHAPE_LINEWIDTH, 2.0f);
		style.fillType = defaults.getStringValue(NtUserDefaultsConstants.Keys.SHAPE_FILLTYPE);
		style.fillColors = numbers(defaults.getListValue(NtUserDefaultsConstants.Keys.SHAPE_FILLCOLORS), Integer.class);
		style.fillAlpha = defaults.getFloatValue(NtUserDefaultsConstants.Keys.SHAPE_FILLALPHA, 1.0f);
		style.arrowType = defaults.getStringValue(NtUserDefaultsConstants.Keys.SHAPE_ARROWTYPE);
		style.arrowKinds = defaults.getStringValue(NtUserDefaultsConstants.Keys.SHAPE_ARROWKINDS);
		return style;
	}

	/** 保存されたJSONの数値列を type の列にする (null はそのまま) */
	private static <T extends Number> List<T> numbers(List<?> values, Class<T> type) {
		// Null in gives null out, so an unset list setting stays unset.
		if (values == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		for (Object value : values) {
			Number number = (Number)value;
			// The Object casts stop Java from promoting both branches to float, which would make
			// type.cast fail for Integer. Example: 2.7 read as Integer gives 2.
			list.add(type.cast(type == Integer.class ? (Object)number.intValue() : (Object)number.floatValue()));
		}
		return list;
	}

	@Override
	public void addPartsFromLibrary(CmContext context) {
		// The library dialog receives the command context in the same way as the shape dialog.
		LibraryViewDialog dialog = new LibraryViewDialog();
		dialog.setCmContext(context);
		dialog.show(getFragmentManager(), "LibraryViewDialog");
	}

	@Override
	public void captureImageAndAddUnit() {
		// No EXTRA_OUTPUT is given, so the camera returns its picture in the result intent.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), RequestCode.CaptureImage);
	}

	@Override
	public void selectImageAndAddUnit() {
		startActivityForResult(imagePicker(), RequestCode.SelectImage);
	}

	@Override
	public void selectImageForPaperBackground() {
		startActivityForResult(imagePicker(), RequestCode.SelectPaperBackground);
	}

	@Override
	public void selectDocThumbnailImage() {
		startActivityForResult(imagePicker(), RequestCode.SelectDocThumbnail);
	}

	private static Intent imagePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	@Override
	public void addWebPage() {
		// A new web unit starts at the default URL, with no unit id to replace.
		prepareWebPage(null, UnWebUnit.ModelDef.DEFAULT_URL);
	}

	/** Web取り込み画面を開く。unitIdがあればそのWebユニットを差し替える。 */
	@Override
	public void prepareWebPage(String unitId, String url) {
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtra(WebPageActivity.KEY_URL, url);
		// With a unit id the result replaces that web unit instead of adding a new one.
		if (unitId != null) {
			intent.putExtra(WebPageActivity.KEY_UNITID, unitId);
		}
		startActivityForResult(intent, RequestCode.WebPage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Purchase results are forwarded even when cancelled or without data.
		if (requestCode == RequestCode.InAppPurchase) {
			LbInAppPurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
			return;
		}
		// Cancelled picks and empty results add nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		CmContext context = new CmContext();
		NtCommandManager commands = _window.getCommandManager();
		// 追加はフォーカスのユニットが受けるので, ライブラリや図形の挿入と同じくペンに切り替えてから送る (閲覧モードにはフォーカスが無い)
		CmContext pen = new CmContext();
		// Used only before add commands; replacing a web page skips the switch.
		pen.setExtData("index", NtNoteController.NoteMode.PEN);
		switch (requestCode) {
			case RequestCode.SelectImage:
			case RequestCode.CaptureImage:
				// EXTRA_OUTPUT を渡さないカメラは URI を返さず, 写真を Bitmap で "data" に入れる
				Bitmap photo = data.getParcelableExtra("data");
				// A URI comes first, then a camera bitmap made into a blob, and only then content
				// read from the intent's stream.
				context.setExtData(UnImageUnit.ContextDef.IMAGE_SOURCE,
						data.getData() != null ? (Object)data.getData() : photo != null ? ImageUtils.createBlobFromBitmap(photo) : IntentContent.getContentForSend(data, getContentResolver(), ".jpg"));
				commands.execCommand(NtCommand.CMD_SET_NOTEMODE, pen);
				commands.execCommand(NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT, context);
				break;
			case RequestCode.WebPage:
				context.setExtData(UnWebUnit.ContextDef.URL, data.getStringExtra(WebPageActivity.KEY_URL));
				// WebPageActivity leaves its capture in a static field, which is cleared after
				// being taken so it is used only once.
				context.setExtData(UnImageUnit.ContextDef.IMAGE_SOURCE, WebPageActivity.capturedBlob);
				WebPageActivity.capturedBlob = null;
				String unitId = data.getStringExtra(WebPageActivity.KEY_UNITID);
				if (unitId != null) {
					context.setExtData(UnWebUnit.ContextDef.UNITID, unitId);
					commands.execCommand(NtCommand.CMD_INTERNAL_UPDATE_WEB_PAGE, context);
				} else {
					commands.execCommand(NtCommand.CMD_SET_NOTEMODE, pen);
					commands.execCommand(NtCommand.CMD_ADD_WEB_UNIT, context);
				}
				break;
			case RequestCode.SelectPaperBackground: {
				// The image goes to the paper background dialog if it is still showing; otherwise
				// it is dropped.
				PaperBackground dialog = (PaperBackground)getFragmentManager().findFragmentByTag("PaperBackground");
				if (dialog != null) {
					dialog.setSelectImage(data.getData());
				}
				break;
			}
			case RequestCode.SelectDocThumbnail: {
				// The same applies to the thumbnail dialog.
				DocumentThumbnail dialog = (DocumentThumbnail)getFragmentManager().findFragmentByTag("DocumentThumbnail");
				if (dialog != null) {
					dialog.setSelectImage(data.getData());
				}
				break;
			}
			default:
				break;
		}
	}
}
