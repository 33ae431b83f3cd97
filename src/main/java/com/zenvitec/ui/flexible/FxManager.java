/*
 * Turns the FxManagerDef table, whose entries tie an FxId to a command, a title key and an icon,
 * into the UI of one Activity: menus, icons, enabled state and help balloons. menuLayout gives the
 * fixed structure of each menu, and makeMenuItems and makeMenuItem turn it into UiMenuItems,
 * recursing into sub-menus. execFxUi opens an FxId's menu or runs its command through the command
 * manager. That manager is the editor's, or is found by reflection on the Activity. Menu choices
 * come back through onSelect. Help parts registered with setHelpItem or putHelpItem are kept in
 * _helpItems and handed to a HelpController made on first use, and hint-group show counts are
 * stored in NtUserDefaults.
 */
package com.zenvitec.ui.flexible;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxManagerDef.MMJFXIdListStruct;
import com.zenvitec.ui.help.HelpController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////
//
// FxManager
//  FXコンポーネント：FxManagerDef の表（FxId ↔ NtCommand）からメニュー・画像・有効状態・ヘルプを作る
//
////////////////////////////////////////////////////////////////////////////////
public class FxManager implements MenuEventListener {

	/**
	 * Where a UI part sits, which is also the side its help balloon opens away from.
	 * HelpItemSortComparator groups balloons in this order.
	 */
	public enum FxAnchorState {
		TOP,		// 上端のバー：吹き出しは下に
		BOTTOM,		// 下端のバー：吹き出しは上に
		RIGHT,		// 右端のバー：吹き出しは左に
		CENTER,		// 画面中のパーツ：吹き出しは下に
	}

	/**
	 * Help groups. ALL shows every registered part; the others are hint groups, shown on their
	 * own only the first time (see HINT_HELP_MAX).
	 */
	public enum FxHelpId {
		/**
		 * helpGroup returns null for ALL, so launchHelp neither counts nor limits it and passes
		 * every registered part.
		 */
		MMJFX_HELP_GROUP_ALL,
		MMJFX_HELP_GROUP_CABINET_BASE,		// 書庫：初回起動時
		MMJFX_HELP_GROUP_CABINET_BACK,		// 書庫：エディタからの復帰時
	}

	// ヒントヘルプを自動表示する回数
	static final int HINT_HELP_MAX = 1;
	/**
	 * One counter per hint group: this prefix plus the FxHelpId name, for example
	 * "HintHelpCount_MMJFX_HELP_GROUP_CABINET_BASE".
	 */
	static final String KEY_HINT_HELP_COUNT = "HintHelpCount_";

	/**
	 * Used for strings, for finding the CustomMenuView and for finding the command manager.
	 */
	private Activity _activity;
	/**
	 * Registered help parts in the order they were added. After putHelpItem, one FxId may have
	 * several items on different views.
	 */
	private ArrayList<FxItem> _helpItems = new ArrayList<FxItem>();
	/**
	 * Created only by getHelpController. addHelpItem and getHintHelpVisibleList check it for null,
	 * so they never create it.
	 */
	private HelpController _helpController;

	public FxManager(Activity activity) {
		_activity = activity;
	}

	//------------------------------------------------------------------------
	// FxManagerDef の表の参照
	//------------------------------------------------------------------------

	/**
	 * The table entry of fxid, or null when the table has none. The table is public and may be
	 * changed at run time, so it is searched on each call.
	 */
	static MMJFXIdListStruct findDef(FxId fxid) {
		// Linear scan in which null slots are skipped and, if two entries share an FxId, the first
		// wins.
		for (MMJFXIdListStruct def : FxManagerDef.fxuiitemlist) {
			if (def != null && def.fxid == fxid) {
				return def;
			}
		}
		return null;
	}

	/**
	 * The first FxId whose entry runs command; FXUIID_NON if none does.
	 */
	public static FxId getFxId(NtCommand command) {
		// Rejecting null here keeps a null request from matching the first entry that has no
		// command.
		if (command != null && command != NtCommand.CMD_INVALID) {
			for (MMJFXIdListStruct def : FxManagerDef.fxuiitemlist) {
				if (def != null && def.command == command) {
					return def.fxid;
				}
			}
		}
		return FxId.FXUIID_NON;
	}

	/**
	 * The command of fxid's entry; CMD_INVALID when it has none or no entry.
	 */
	public static NtCommand getNtCommand(FxId fxid) {
		MMJFXIdListStruct def = findDef(fxid);
		// A null command is folded into CMD_INVALID so callers compare against one value only.
		return (def == null || def.command == null) ? NtCommand.CMD_INVALID : def.command;
	}

	/**
	 * The icon of fxid's entry at its real size; null when the entry has no icon.
	 */
	public static Bitmap getImage(FxId fxid) {
		MMJFXIdListStruct def = findDef(fxid);
		// An imageId of 0 is treated as no icon.
		if (def == null || def.imageId == 0) {
			return null;
		}
		return HoverCm.getRealSizeImage(def.imageId);
	}

	/**
	 * Rebuilds a context menu into out: each item takes the label and icon of its command's
	 * table entry where it has none of its own, sub-menus are rebuilt the same way, and
	 * sub-menus left empty are dropped.
	 */
	public static void makeContextMenu(ArrayList<UiMenuItem> out, FxId fxid, ArrayList<UiMenuItem> src) {
		if (src == null) {
			return;
		}
		for (UiMenuItem item : src) {
			if (item == null) {
				continue;
			}
			// Items are changed in place (set_menus, set_captionid, icons) and the same objects
			// are added to out, so the items in src are modified too.
			if (item.is_haveSubMenu()) {
				ArrayList<UiMenuItem> subs = new ArrayList<UiMenuItem>();
				makeContextMenu(subs, fxid, item.get_menus());
				// A sub-menu that ends up empty, even after recursion, is skipped and not added to
				// out.
				if (subs.isEmpty()) {
					continue;
				}
				item.set_menus(subs);
			} else if (item.get_command() instanceof NtCommand) {
				// The entry is looked up by the item's command through getFxId, so it is the first
				// table entry running that command.
				MMJFXIdListStruct def = findDef(getFxId((NtCommand) item.get_command()));
				if (def != null) {
					// Only gaps are filled: an item with its own text, resource id or icon keeps
					// it, and the pushed icon is set to the same image.
					if (item.get_caption() == null && item.get_captionid() == 0) {
						item.set_captionid(def.titlekey);
					}
					if (item.get_NormalIcon_resid() == 0 && item.get_NormalIcon_drawable() == null) {
						item.set_NormalIcon_resid(def.imageId);
						item.set_PushIcon_resid(def.imageId);
					}
				}
			}
			out.add(item);
		}
	}

	//------------------------------------------------------------------------
	// メニューの構成（FxManagerDef の表の並びに沿う）
	//------------------------------------------------------------------------

	/**
	 * Items of the menu that fxid opens, as FxIds and special MenuKinds; null when fxid opens
	 * no menu.
	 */
	static List<Object> menuLayout(FxId fxid) {
		// A new fixed-size list is returned on each call. FxId entries are resolved through the
		// table, and MenuKind entries are built directly. A non-null result is what makeMenuItem
		// and execFxUi take to mean that the FxId opens a menu.
		switch (fxid) {
		// 書庫
		case FXUIID_CABINET_COMMAND_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_CABINET_SEARCH_MENU, FxId.FXUIID_CABINET_SORT_CHG,
					FxId.FXUIID_CABINET_TAG_EDIT, FxId.FXUIID_MEDIA_FILES, FxId.FXUIID_SYSTEM_OPTION,
					FxId.FXUIID_MMJID_SIGNIN, FxId.FXUIID_MMJID_SIGNOUT, FxId.FXUIID_MMJID_ACCOUNT,
					FxId.FXUIID_ABOUT_MENU);
		case FXUIID_CABINET_SEARCH_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_CABINET_SEARCHING_SELECT_TAG, FxId.FXUIID_CABINET_SEARCHING_NOTHING_TAG,
					FxId.FXUIID_CABINET_SEARCHING_STRING, FxId.FXUIID_CABINET_SEARCHING_RELEASE);
		case FXUIID_CABINET_ADD_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_NEW_DOCUMENT, FxId.FXUIID_CABINET_MAKE_FOLDER,
					FxId.FXUIID_IMPORT_FILE_MENU, FxId.FXUIID_CABINET_SD_MAKE_DRIVE, FxId.FXUIID_CABINET_SD_ADD_MEMBER);
		case FXUIID_IMPORT_FILE_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_IMPORT_DOC, FxId.FXUIID_IMPORT_PDF, FxId.FXUIID_IMPORT_OFFICE);
		case FXUIID_ABOUT_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_LOOK_NOTIFY, FxId.FXUIID_LOOK_MANUAL, FxId.FXUIID_LOOK_STORE,
					FxId.FXUIID_LOOK_SUPPORT, FxId.FXUIID_LOOK_SUPEN, FxId.FXUIID_LOOK_LEGAL_NOTICES,
					UiMenuItem.MenuKind.VERSION_INFO);
		// エディタ
		case FXUIID_MAIN_MENU:
			return Arrays.<Object>asList(UiMenuItem.MenuKind.TOOLS, FxId.FXUIID_NOTE_MENU, FxId.FXUIID_PAPER_MENU,
					FxId.FXUIID_SEND_MENU, FxId.FXUIID_COLLABO_MENU, FxId.FXUIID_NOTE_SETTING, FxId.FXUIID_NEW_DOCTEMPLATE_FROM_CURRENT,
					FxId.FXUIID_TEMPLATE_SETTING, FxId.FXUIID_SHOW_SEARCH_TEXT_BAR, FxId.FXUIID_PDF_LOCATION,
					FxId.FXUIID_HISTORY_MENU, FxId.FXUIID_SYSTEM_OPTION, FxId.FXUIID_ABOUT_MENU);
		case FXUIID_NOTE_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_NEW_DOCUMENT, FxId.FXUIID_NEW_DOCUMENT_SELECT_PAPER,
					FxId.FXUIID_EDIT_AND_DUPLICATE_DOCUMENT_BY_CURRENT);
		case FXUIID_PAPER_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_PAPER_KIND_CHANGE, FxId.FXUIID_PAPER_SIZE_CHANGE,
					FxId.FXUIID_PAPER_BACKGROUND_SETTING, FxId.FXUIID_PAPER_ENABLE_COVER);
		case FXUIID_SEND_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_SEND_APLI, FxId.FXUIID_SAVE_ALBUM, FxId.FXUIID_PDF_PREVIEW,
					FxId.FXUIID_PRINT, FxId.FXUIID_SEND_EVERNOTE, FxId.FXUIID_SEND_TWITTER,
					FxId.FXUIID_SEND_FACEBOOK, FxId.FXUIID_SEND_TUMBLR);
		case FXUIID_ADD_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_NEWPAGE_ADD_MENU, FxId.FXUIID_PHOTO_MENU, FxId.FXUIID_PUTIN_SHAPE,
					FxId.FXUIID_PUTIN_PARTS, FxId.FXUIID_READ_WEBPAGE);
		case FXUIID_NEWPAGE_ADD_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_NEW_PAGE, FxId.FXUIID_SELECTFORM_NEW_PAGE, FxId.FXUIID_SELECTDOC_NEW_PAGE);
		case FXUIID_PHOTO_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_SELECT_PHOTOLIBRARY, FxId.FXUIID_TAKE_A_PICTURE);
		case FXUIID_ZOOM_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_ZOOM_ENTRE_PAPER, FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH);
		case FXUIID_VOICE_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_VC_PLAY_FROM_AUTHOR_INFO, FxId.FXUIID_VC_PLAY_FROM_VOICE_TAG,
					FxId.FXUIID_VC_ADD_INDEX_AND_TAG, FxId.FXUIID_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,
					FxId.FXUIID_VC_SHOW_PLAYLIST, FxId.FXUIID_VC_SHOW_WAVE_VIEW, FxId.FXUIID_VC_ADD_INDEX,
					FxId.FXUIID_MEDIA_FILES);
		case FXUIID_COLLABO_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_COLLABO_NEW_DOCUMENT, FxId.FXUIID_COLLABO_DISTRIBUTE_MENU,
					FxId.FXUIID_COLLABO_BECOME_PRESENTER, FxId.FXUIID_COLLABO_RESIGN_PRESENTER,
					FxId.FXUIID_COLLABO_BECOME_CLERK, FxId.FXUIID_COLLABO_RESIGN_CLERK, FxId.FXUIID_COLLABO_MANAGE_MEMBER,
					FxId.FXUIID_COLLABO_SWITCH_FREE, FxId.FXUIID_COLLABO_SWITCH_MODERATED,
					FxId.FXUIID_COLLABO_DISABLE_WRITE_ACCESS, FxId.FXUIID_COLLABO_ENABLE_WRITE_ACCESS,
					FxId.FXUIID_COLLABO_RECEIVE_ALL_DATA, FxId.FXUIID_COLLABO_NEW_NORMAL_DOCUMENT,
					FxId.FXUIID_COLLABO_SERVICEINFO, FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE);
		case FXUIID_COLLABO_DISTRIBUTE_MENU:
			return Arrays.<Object>asList(FxId.FXUIID_COLLABO_DISTRIBUTE_SHAREDDRIVE, FxId.FXUIID_COLLABO_DISTRIBUTE_BY_URL,
					FxId.FXUIID_COLLABO_DISTRIBUTE_BY_APPLICATION);
		// バー非表示時のメニュー：モードとツール
		case FXUIID_FULLSCREEN_MENU:
			// Only MenuKinds here, so none of these items depend on the table.
			return Arrays.<Object>asList(UiMenuItem.MenuKind.F_MODES, UiMenuItem.MenuKind.F_TOOLS);
		case FXUIID_UNDO_REDO_COMB:
			return Arrays.<Object>asList(FxId.FXUIID_UNDO, FxId.FXUIID_REDO);
		default:
			return null;
		}
	}

	/**
	 * Builds the items of the menu fxid opens. Entries without a label are left out, and so is a
	 * sub-menu with no items.
	 */
	ArrayList<UiMenuItem> makeMenuItems(FxId fxid) {
		// An FxId without a layout gives an empty list, never null.
		ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
		List<Object> layout = menuLayout(fxid);
		if (layout == null) {
			return items;
		}
		for (Object o : layout) {
			UiMenuItem item = null;
			if (o instanceof UiMenuItem.MenuKind) {
				item = new UiMenuItem((UiMenuItem.MenuKind) o);
			} else if (o == FxId.FXUIID_COLLABO_MENU) {
				// 共有メニュー：有効な共有コマンドをメインメニューに並べる
				NsCollaboCommand.addShareMenuItemsForMain(items);
			} else if (fxid == FxId.FXUIID_UNDO_REDO_COMB) {
				// 連続して押せるアンドゥ・リドゥ：メニューは開いたまま
				MMJFXIdListStruct def = findDef((FxId) o);
				// These two take command, title and icon straight from the table, skipping
				// makeMenuItem's title check and sub-menu handling.
				item = new UiMenuItem(def.command, null, def.titlekey, def.imageId, def.imageId);
				item.set_kind(UiMenuItem.MenuKind.UNDO_REDO_COMB);
			} else {
				// makeMenuItem may return null, and the null check below then drops the entry.
				item = makeMenuItem((FxId) o);
			}
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Returns null when the entry is missing or has no title. It returns a sub-menu item when the
	 * FxId has a layout or is the history menu, an FxId item when the entry has no command, and a
	 * command item otherwise. For example, if none of NOTE_MENU's three entries has a title, its
	 * sub-list is empty and NOTE_MENU itself is dropped.
	 */
	UiMenuItem makeMenuItem(FxId fxid) {
		MMJFXIdListStruct def = findDef(fxid);
		if (def == null || def.titlekey == 0) {
			return null;
		}
		ArrayList<UiMenuItem> subs = null;
		// Without an editor, subs stays null, so the history entry falls through to the command
		// branches below.
		if (fxid == FxId.FXUIID_HISTORY_MENU) {
			// 最近使ったノート
			INtEditor editor = NtEditorWindowController.editorDelegate();
			subs = (editor == null) ? null : editor.getMruItemMenu();
		} else if (menuLayout(fxid) != null) {
			subs = makeMenuItems(fxid);
		}
		if (subs != null) {
			if (subs.isEmpty()) {
				return null;
			}
			// The caption string is the title shown above the opened sub-menu.
			return new UiMenuItem(subs, _activity.getString(def.titlekey), def.imageId, def.imageId);
		}
		if (def.command == null || def.command == NtCommand.CMD_INVALID) {
			// コマンドのない項目は FxId のまま返して execFxUi で処理する
			return new UiMenuItem((Object) fxid, null, def.titlekey);
		}
		return new UiMenuItem(def.command, null, def.titlekey, def.imageId, def.imageId);
	}

	//------------------------------------------------------------------------
	// 実行
	//------------------------------------------------------------------------

	/**
	 * Runs the UI function fxid: opens its menu at the anchor (view, else rect) or runs its
	 * command.
	 */
	public void execFxUi(FxId fxid, View anchor, Rect anchorRect, FxAnchorState anchorState) {
		// Only BOTTOM opens upward. TOP, RIGHT, CENTER and a null state all open downward.
		CustomMenuView.MenuDirection dir = (anchorState == FxAnchorState.BOTTOM)
				? CustomMenuView.MenuDirection.MENU_UP : CustomMenuView.MenuDirection.MENU_DOWN;

		if (menuLayout(fxid) != null) {
			ArrayList<UiMenuItem> items = makeMenuItems(fxid);
			// A view anchor is measured without its margins. Otherwise anchorRect is copied so the
			// menu never holds the caller's Rect, and a null rect later becomes the screen centre.
			if (anchor != null) {
				showActionMenu(items, anchor, dir, false);
			} else {
				showActionMenu(items, anchor, anchorRect != null ? new Rect(anchorRect) : null, dir);
			}
			return;
		}

		// FxIds without a menu: these two are handled here, and the rest run their table command.
		switch (fxid) {
		case FXUIID_SHOW_BAR:
			NtEditorWindowController.showEditorBars();
			return;
		case FXUIID_DEBUG_RESET_HELPCOUNT:
			// Clears the counter of every group, including ALL, which launchHelp never counts.
			for (FxHelpId id : FxHelpId.values()) {
				NtUserDefaults.getInstance().removeValue(KEY_HINT_HELP_COUNT + id.name());
			}
			return;
		default:
			break;
		}

		NtCommand command = getNtCommand(fxid);
		// An FxId with neither a menu, a case above nor a command does nothing.
		if (command != NtCommand.CMD_INVALID) {
			execCommand(command, null);
		}
	}

	/**
	 * The command manager of this FxManager's screen: the editor's when it is the editor,
	 * otherwise the screen's own (the cabinet screens keep one behind getCommandManager()).
	 */
	NtCommandManager getCommandManager() {
		// The editor's manager is used only when the editor belongs to this same Activity.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor != null && editor.getActivity() == _activity) {
			return NtEditorWindowController.getInstance().getCommandManager();
		}
		try {
			// getMethod finds only a public, no-argument getCommandManager. For an Activity
			// without one, the exception is logged and null is returned.
			Method method = _activity.getClass().getMethod("getCommandManager");
			Object manager = method.invoke(_activity);
			if (manager instanceof NtCommandManager) {
				return (NtCommandManager) manager;
			}
		} catch (Exception e) {
			CmLog.error(e, "FxManager.getCommandManager");
		}
		return null;
	}

	boolean execCommand(NtCommand command, CmContext options) {
		NtCommandManager manager = getCommandManager();
		// Without a manager the command is not run and false is returned.
		return manager != null && manager.execCommand(command, options);
	}

	/**
	 * Whether fxid can be used now. Entries without a command are always enabled.
	 */
	public boolean isEnable(FxId fxid) {
		NtCommand command = getNtCommand(fxid);
		if (command == NtCommand.CMD_INVALID) {
			return true;
		}
		NtCommandManager manager = getCommandManager();
		// With no manager the entry counts as enabled, unlike execCommand, which then cannot run
		// it.
		return manager == null || manager.isCommandSurelyEnabled(command);
	}

	/**
	 * The view the voice palette hangs from: the registered voice navigation button.
	 */
	public View getVoiceAnchor() {
		for (FxItem item : _helpItems) {
			// Items registered with only a rect (no view) are skipped, and the first matching view
			// wins.
			if (item.fxid == FxId.FXUIID_VC_NAVIGATION && item.uiPartView != null) {
				return item.uiPartView;
			}
		}
		return null;
	}

	//------------------------------------------------------------------------
	// メニュー表示
	//------------------------------------------------------------------------

	CustomMenuView getMenuView() {
		// Null when the Activity's layout has no such view, and showActionMenu then shows nothing.
		return (CustomMenuView) _activity.findViewById(R.id.CustomMenuView);
	}

	/**
	 * Opens items as an action menu on the anchor view; with withMargin the anchor is the view's
	 * outer frame, margins included.
	 */
	public void showActionMenu(ArrayList<UiMenuItem> items, View anchor, CustomMenuView.MenuDirection dir, boolean withMargin) {
		// Starts from the view's own bounds, (0, 0, width, height), mapped through
		// CmUtils.transformRect. For a 100 by 40 view with margins of 8 on each side, withMargin
		// widens the rect to 116 by 56.
		Rect rect = CmUtils.transformRect(new Rect(0, 0, anchor.getWidth(), anchor.getHeight()), anchor, null);
		LayoutParams lp = anchor.getLayoutParams();
		if (withMargin && lp instanceof MarginLayoutParams) {
			MarginLayoutParams margin = (MarginLayoutParams) lp;
			rect.left -= margin.leftMargin;
			rect.top -= margin.topMargin;
			rect.right += margin.rightMargin;
			rect.bottom += margin.bottomMargin;
		}
		showActionMenu(items, anchor, rect, dir);
	}

	void showActionMenu(ArrayList<UiMenuItem> items, View anchor, Rect rect, CustomMenuView.MenuDirection dir) {
		CustomMenuView menu = getMenuView();
		// Empty item lists never open, so a menu whose entries were all dropped shows nothing.
		if (menu == null || items == null || items.isEmpty()) {
			return;
		}
		if (rect == null) {
			// アンカーがないときは画面中央
			menu.getGlobalVisibleRect(rect = new Rect());
			// Collapses to a zero-size rect at the centre point. For example, a visible area of
			// (0, 0, 1080, 1920) becomes (540, 960, 540, 960).
			rect.set(rect.centerX(), rect.centerY(), rect.centerX(), rect.centerY());
		}
		menu.ShowActionMenu(items, this, anchor, rect, dir);

		// 使えないコマンドは淡色にする
		for (UiMenuItem item : items) {
			// Dimming happens after the menu is shown and covers only top-level NORMAL command
			// items, not sub-menu contents. The manager is looked up again for each item.
			if (item.get_kind() == UiMenuItem.MenuKind.NORMAL && item.get_command() instanceof NtCommand) {
				NtCommand command = (NtCommand) item.get_command();
				NtCommandManager manager = getCommandManager();
				if (manager != null && !manager.isCommandSurelyEnabled(command)) {
					menu.notifyEnableCommand(command, false);
				}
			}
		}
	}

	/**
	 * A selected menu item: a command is run, an FxId is passed to execFxUi.
	 */
	@Override
	public void onSelect(View view, Object item, Object param) {
		if (item instanceof NtCommand) {
			// param is passed on only when it is a CmContext.
			execCommand((NtCommand) item, (param instanceof CmContext) ? (CmContext) param : null);
		} else if (item instanceof FxId) {
			CustomMenuView menu = getMenuView();
			// TOP makes any menu opened this way open downward from the menu's current anchor
			// view.
			execFxUi((FxId) item, menu == null ? null : menu.getAnchorView(), null, FxAnchorState.TOP);
		}
	}

	//------------------------------------------------------------------------
	// ヘルプ
	//------------------------------------------------------------------------

	/**
	 * The parts each hint group shows; null for the group of all parts.
	 */
	static List<FxId> helpGroup(FxHelpId id) {
		switch (id) {
		case MMJFX_HELP_GROUP_CABINET_BASE:
			return Arrays.asList(FxId.FXUIID_CABINET_COMMAND_MENU, FxId.FXUIID_CABINET_ADD_MENU,
					FxId.FXUIID_CABINET_SEARCH_MENU, FxId.FXUIID_CABINET_EDIT_BTN);
		case MMJFX_HELP_GROUP_CABINET_BACK:
			return Arrays.asList(FxId.FXUIID_CABINET_SYNC_BTN, FxId.FXUIID_CABINET_SORT_BTN,
					FxId.FXUIID_CABINET_SHOW_FOLDERTREE);
		default:
			return null;
		}
	}

	HelpController getHelpController() {
		// Created on first use and given this FxManager.
		if (_helpController == null) {
			_helpController = new HelpController(_activity, this);
		}
		return _helpController;
	}

	/**
	 * Shows the balloons of a help group. A hint group shows only while its count is below
	 * HINT_HELP_MAX, and each showing counts.
	 */
	public void launchHelp(FxHelpId id) {
		// For a hint group the counter goes up before the help is shown. With HINT_HELP_MAX 1, a
		// count of 0 is stored as 1 and the help shows, while a count of 1 returns at once.
		List<FxId> group = helpGroup(id);
		if (group != null) {
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			String key = KEY_HINT_HELP_COUNT + id.name();
			int count = defaults.getIntValue(key, 0);
			if (count >= HINT_HELP_MAX) {
				return;
			}
			defaults.setValue(key, count + 1);
		}
		// group is null for ALL.
		getHelpController().showHelp(group, _helpItems);
	}

	/**
	 * Registers the help item of fxid, replacing any item registered for it before.
	 */
	public void setHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		// Walks backward so that removing an item does not skip the next one. Every item of fxid
		// goes, whatever its view.
		for (int i = _helpItems.size() - 1; i >= 0; i--) {
			if (_helpItems.get(i).fxid == fxid) {
				_helpItems.remove(i);
			}
		}
		addHelpItem(fxid, anchorView, anchorRect, anchorState);
	}

	/**
	 * Adds a help item for fxid beside those of other views; one on the same view is replaced.
	 */
	public void putHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		for (int i = _helpItems.size() - 1; i >= 0; i--) {
			FxItem item = _helpItems.get(i);
			if (item.fxid == fxid && item.uiPartView == anchorView) {
				_helpItems.remove(i);
			}
		}
		addHelpItem(fxid, anchorView, anchorRect, anchorState);
	}

	private void addHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		FxItem item = new FxItem();
		item.fxid = fxid;
		item.uiPartView = anchorView;
		// A null rect is replaced by an empty Rect, so a registered item never holds a null
		// anchorRect.
		item.anchorRect = (anchorRect != null) ? anchorRect : new Rect();
		item.anchorState = anchorState;
		_helpItems.add(item);
		// Only a controller that already exists is told, and none is created here.
		if (_helpController != null) {
			// 表示中のヘルプに後から登録されたパーツも加える
			_helpController.itemRegistered(item);
		}
	}

	/**
	 * The parts whose hint balloons are showing, as FxId ordinals, to keep across a restart.
	 */
	public int[] getHintHelpVisibleList() {
		// An empty array until some help has been shown.
		return (_helpController == null) ? new int[0] : _helpController.getVisibleList();
	}

	/**
	 * Shows again the hint balloons saved by getHintHelpVisibleList.
	 */
	public void restoreHintHelpVisibleList(int[] list) {
		if (list == null || list.length == 0) {
			return;
		}
		// Stored values are enum ordinals, so they map back correctly only while FxId keeps its
		// order. Out-of-range values are dropped.
		FxId[] values = FxId.values();
		ArrayList<FxId> ids = new ArrayList<FxId>();
		for (int ordinal : list) {
			if (ordinal >= 0 && ordinal < values.length) {
				ids.add(values[ordinal]);
			}
		}
		getHelpController().showHelp(ids, _helpItems);
	}
}
