/*
 * Declares what a host screen of the cabinet must implement so cabinet code can refresh its views,
 * toggle sync indicators for one note id or a batch of ids, show or hide a sync status message,
 * and open a thumbnail view or context menu placed at an anchor rectangle.
 */
package com.zenvitec.ui.cabinet;

import android.graphics.Rect;

import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;

public interface CabinetActivityInterface {
	public void	setDeletedNoteCount(int deletedNoteCount);
	public void reloadAllView();

	public void	showNoteListSyncInfo(final String uid, boolean force);
	public void	hideNoteListSyncInfo(final String uid);
	public void showNoteListSyncInfo(final ArrayList<String>uids, boolean force);
	public void	hideNoteListSyncInfo(final ArrayList<String>uids);
	
	public void showSyncStatusView(String message);
	public void hideSyncStatusView();

	public void	ShowThumbView(Rect anchorRect, String noteId, int pageIndex);

	public void	ShowContextMenu(ArrayList<UiMenuItem> menuItems, MenuEventListener menuEventListener, Rect anchorRect);
}
