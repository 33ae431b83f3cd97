/*
 * Collects the registered UI parts that have a help string and draws a balloon for each on a
 * full-screen help view. showHelp clears the old items, stores the filter, turns showing on and
 * passes every registered item through itemRegistered, which keeps only parts with a help string,
 * a view and a place in the filter. getHelpView finds or creates the overlay view and links it
 * back to this controller. drawRect lays out the visible items, sorts them, pushes apart
 * overlapping balloons on the same edge and shows their link buttons. hideHelp undoes all of this.
 */
package com.zenvitec.ui.help;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.flexible.FxItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows help balloons for the registered UI parts on the screen's CustomHelpView. Balloons are
 * laid out against that view when drawn, sorted with HelpItemSortComparator and moved apart so
 * that balloons along the same edge do not overlap.
 */
public class HelpController {

	// 各パーツのヘルプ文字列
	private static final Map<FxId, Integer> s_messages = new EnumMap<FxId, Integer>(FxId.class);
	static {
		// A part with no entry here never gets a balloon, because helpMessage returns null for it
		// and itemRegistered then skips it.
		s_messages.put(FxId.FXUIID_CABINET_COMMAND_MENU, R.string.Help_CabinetCommandMenu);
		s_messages.put(FxId.FXUIID_CABINET_ADD_MENU, R.string.Help_CabinetAddMenu);
		s_messages.put(FxId.FXUIID_CABINET_SEARCH_MENU, R.string.Help_CabinetSearchMenu);
		s_messages.put(FxId.FXUIID_CABINET_EDIT_BTN, R.string.Help_CabinetEditButton);
		s_messages.put(FxId.FXUIID_CABINET_SYNC_BTN, R.string.Help_CabinetSyncButton);
		s_messages.put(FxId.FXUIID_CABINET_SORT_BTN, R.string.Help_CabinetSortButton);
		s_messages.put(FxId.FXUIID_CABINET_SHOW_FOLDERTREE, R.string.Help_CabinetFolderTree);
		s_messages.put(FxId.FXUIID_BACK_CABINET, R.string.Help_BackCabinet);
		s_messages.put(FxId.FXUIID_VIEW_MODE, R.string.Help_ViewMode);
		s_messages.put(FxId.FXUIID_LASER_MODE, R.string.Help_LaserMode);
		s_messages.put(FxId.FXUIID_PEN_MODE, R.string.Help_PenMode);
		s_messages.put(FxId.FXUIID_ERASER_MODE, R.string.Help_EraserMode);
		s_messages.put(FxId.FXUIID_SELECT_MODE, R.string.Help_SelectMode);
		s_messages.put(FxId.FXUIID_TEXT_MODE, R.string.Help_TextMode);
		s_messages.put(FxId.FXUIID_UNDO_REDO_COMB, R.string.Help_UndoRedo);
		s_messages.put(FxId.FXUIID_ADD_MENU, R.string.Help_AddMenu);
		s_messages.put(FxId.FXUIID_MAIN_MENU, R.string.Help_MainMenu);
		s_messages.put(FxId.FXUIID_HIDE_BAR, R.string.Help_HideBar);
		s_messages.put(FxId.FXUIID_SHOW_BAR, R.string.Help_ShowBar);
		s_messages.put(FxId.FXUIID_HELP_MODE, R.string.Help_HelpMode);
		s_messages.put(FxId.FXUIID_PAGE_TAB, R.string.Help_PageTab);
		s_messages.put(FxId.FXUIID_DETAILWINDOW, R.string.Help_DetailWindow);
		s_messages.put(FxId.FXUIID_VC_NAVIGATION, R.string.Help_VoiceNavigation);
		s_messages.put(FxId.FXUIID_JUMP_BACK, R.string.Help_JumpBack);
		s_messages.put(FxId.FXUIID_COLLABO_NEW_DOCUMENT, R.string.Help_CollaboNewDocument);
		s_messages.put(FxId.FXUIID_COLLABO_SHARE_MODE_BTN, R.string.Help_CollaboShareMode);
		s_messages.put(FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN, R.string.Help_CollaboPrivateMode);
		s_messages.put(FxId.FXUIID_COLLABO_USER_VIEW, R.string.Help_CollaboUserView);
		s_messages.put(FxId.FXUIID_COLLABO_CHAT_VIEW, R.string.Help_CollaboChatView);
		s_messages.put(FxId.FXUIID_COLLABO_BAR_CLOSE_BTN, R.string.Help_CollaboBarClose);
		s_messages.put(FxId.FXUIID_COLLABO_BAR_OPEN_BTN, R.string.Help_CollaboBarOpen);
	}

	/**
	 * The help text of fxid; null when the part has none.
	 */
	public static String helpMessage(FxId fxid) {
		Integer resId = s_messages.get(fxid);
		// The resource is looked up again on every call; nothing is cached.
		return (resId == null) ? null : CmUtils.getApplicationContext().getString(resId);
	}

	private Activity _activity;
	private FxManager _fxmanager;
	private CustomHelpView _helpView;
	/**
	 * One HelpItem per accepted part, in the order the parts were accepted. getItems hands out
	 * this same list, so callers see later changes to it.
	 */
	private ArrayList<HelpItem> _items = new ArrayList<HelpItem>();
	private Collection<FxId> _showIds;	// 表示するパーツ（null:すべて）
	/**
	 * Gates itemRegistered, getVisibleList and drawRect. Only showHelp sets it and only hideHelp
	 * clears it.
	 */
	private boolean _showing = false;

	public HelpController(Activity activity, FxManager fxmanager) {
		_activity = activity;
		_fxmanager = fxmanager;
	}

	/**
	 * Shows the balloons of the registered parts in ids (all parts when null).
	 */
	public void showHelp(Collection<FxId> ids, List<FxItem> registered) {
		// Clears first, while _helpView still holds the previous balloons' link buttons, so that
		// showing help twice does not leave old buttons behind.
		clearItems();
		_showIds = ids;
		// Must be set before the loop, because itemRegistered returns at once while _showing is
		// false.
		_showing = true;
		for (FxItem item : registered) {
			itemRegistered(item);
		}
		// May create the overlay and attach it. bringToFront keeps it above the content, and
		// invalidate asks for a redraw with the new items.
		CustomHelpView view = getHelpView();
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		view.invalidate();
	}

	/**
	 * A part registered while help is showing joins it when it belongs to the shown group.
	 */
	public void itemRegistered(FxItem item) {
		// A part is dropped when help is off, when it has no help string, or when it has no view
		// to point at.
		if (!_showing || helpMessage(item.fxid) == null || item.uiPartView == null) {
			return;
		}
		if (_showIds != null && !_showIds.contains(item.fxid)) {
			return;
		}
		// Nothing checks for duplicates, so registering the same item twice adds two HelpItems.
		_items.add(new HelpItem(item));
		// _helpView is still null during the first showHelp loop, so the invalidate is skipped
		// there. showHelp then invalidates once after the loop.
		if (_helpView != null) {
			_helpView.invalidate();
		}
	}

	/**
	 * The shown parts, as FxId ordinals.
	 */
	public int[] getVisibleList() {
		// Otherwise the ordinals follow _items order. For example, accepted items PEN_MODE then
		// UNDO_REDO_COMB give an array of two elements holding their ordinals in that order.
		if (!_showing) {
			return new int[0];
		}
		int[] list = new int[_items.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = _items.get(i).fxid.ordinal();
		}
		return list;
	}

	public boolean isShowing() {
		return _showing;
	}

	public List<HelpItem> getItems() {
		return _items;
	}

	CustomHelpView getHelpView() {
		if (_helpView == null) {
			// The view is resolved once and cached. An existing view in the layout with this id is
			// preferred.
			_helpView = (CustomHelpView) _activity.findViewById(R.id.CustomHelpView);
			if (_helpView == null) {
				// 画面にヘルプビューがなければ最前面に重ねる
				_helpView = new CustomHelpView(_activity);
				// The new view gets the same id, so later lookups by that id find it.
				_helpView.setId(R.id.CustomHelpView);
				ViewGroup content = (ViewGroup) _activity.findViewById(android.R.id.content);
				// The view is added last to the activity's content frame and fills it, so it draws
				// over the other content.
				content.addView(_helpView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// Runs only when the view is first resolved.
			_helpView.setHelpController(this);
		}
		return _helpView;
	}

	/**
	 * Lays out and draws the balloons of the visible parts on the help view.
	 */
	public void drawRect(Canvas canvas, Rect rect) {
		// Nothing is drawn until getHelpView has run at least once.
		if (!_showing || _helpView == null) {
			return;
		}
		ArrayList<HelpItem> shown = new ArrayList<HelpItem>();
		for (HelpItem item : _items) {
			// Parts that are hidden, or not laid out yet (width 0), get no balloon, and their link
			// button is hidden.
			if (item.isVisible() && item.uiPartView.getWidth() > 0) {
				item.layout(_helpView, item.anchorState);
				item.layoutFin(true);
				shown.add(item);
			} else if (item.m_webBtn != null) {
				item.m_webBtn.setVisibility(View.GONE);
			}
		}
		// The overlap pass below compares only neighbours in this order, so balloons on the same
		// edge must end up next to each other in it.
		Collections.sort(shown, new HelpItemSortComparator());

		// 同じ辺の吹き出しが重ならないようにずらす
		for (int i = 1; i < shown.size(); i++) {
			HelpItem prev = shown.get(i - 1);
			HelpItem item = shown.get(i);
			// The item's frame is moved before it becomes prev on the next step, so a chain of
			// overlapping balloons stacks one after another.
			if (prev.anchorState != item.anchorState || !Rect.intersects(prev.frame(), item.frame())) {
				continue;
			}
			Rect frame = item.frame();
			if (item.anchorState == FxManager.FxAnchorState.RIGHT || item.anchorState == FxManager.FxAnchorState.TOP
					|| item.anchorState == FxManager.FxAnchorState.CENTER) {
				// RIGHT, TOP and CENTER balloons move down so that their top meets the previous
				// balloon's bottom. For example, prev spans 100–160 and item.top is 140, so the
				// offset is 20 and the item starts at 160. The other anchors move up so that their
				// bottom meets prev's top.
				frame.offset(0, prev.frame().bottom - frame.top);
			} else {
				frame.offset(0, prev.frame().top - frame.bottom);
			}
		}

		// Drawing happens only after every shift, so each balloon is drawn in its final place.
		for (HelpItem item : shown) {
			item.drawRect(canvas, rect);
			View button = item.layoutButton(_helpView);
			if (button != null) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(_webLinkListener);
			}
		}
	}

	// 吹き出しのリンク：マニュアルを開く
	private final View.OnClickListener _webLinkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Help is hidden and its buttons removed before the manual is opened.
			hideHelp();
			_fxmanager.execFxUi(FxId.FXUIID_LOOK_MANUAL, null, null, null);
		}
	};

	/**
	 * Hides the balloons.
	 */
	public void hideHelp() {
		// Cleared before clearItems, so parts registered from now on are ignored. _helpView stays
		// cached for the next showHelp.
		_showing = false;
		clearItems();
		if (_helpView != null) {
			_helpView.setVisibility(View.GONE);
		}
	}

	private void clearItems() {
		for (HelpItem item : _items) {
			// Buttons are removed only if the view exists, but the list is emptied in every case.
			if (item.m_webBtn != null && _helpView != null) {
				_helpView.removeView(item.m_webBtn);
			}
		}
		_items.clear();
	}
}
