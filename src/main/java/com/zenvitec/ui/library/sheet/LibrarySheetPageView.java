/*
 * Specializes a library note page for sheet items: it picks the guidance text from the page's
 * type, builds a sheet part view for each part dictionary, and confirms before deleting a part.
 * Deletion shows a dialog under a fixed fragment tag, and that tag blocks a second dialog while
 * one is still open. Only the positive button acts. It removes the view, passes this page's type
 * and the part's entity id to the shared handler, and ends arrangement mode on all pages once this
 * page has no parts left.
 */
package com.zenvitec.ui.library.sheet;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.note.LibraryNotePageView;

import java.util.Map;

public class LibrarySheetPageView extends LibraryNotePageView {

	public LibrarySheetPageView(Context context) {
		super(context);
	}

	@Override
	protected int guidanceStringId() {
		// Other page types, such as store or extension pages, leave the result at 0.
		int stringId = 0;
		// The type is read from the page dictionary and cast; a missing entry yields null, and
		// switching on a null enum throws NullPointerException.
		switch((LbConstants.LbPageType)m_pageDic.get("type")){
        case LbPageType_BOOKMARK:
        	stringId = R.string.Library_Sheet_Comment_Bookmark; break;
        case LbPageType_DOWNLOAD:
        	stringId = R.string.Library_Sheet_Comment_Download;	break;
        case LbPageType_HISTORY:
        	stringId = R.string.Library_Sheet_Comment_History;	break;
		case LbPageType_SYSTEM:
			stringId = R.string.Library_Sheet_Comment_System;	break;
		default:
	        break;
		}
		return stringId;
	}

	@Override
	protected LibraryPartView createPartView(Context context, Map<String,Object> partDic) {
		LibrarySheetPartView partView = new LibrarySheetPartView(context);
		partView.createContents(this, partDic);
		return partView;
	}

	@Override
	public void deletePart(final LibraryPartView partView) {
		// Fragment manager of the activity currently in front; it is used both to look for the
		// dialog and to show it.
		FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
		// A fragment already present under this tag means a confirmation is still pending, so a
		// repeated request does nothing.
		Fragment fragment = fragmentManager.findFragmentByTag("LibrarySheetPageView#deletePart");
		if (fragment == null) {
			final String entityId = (String)partView.m_partDic.get("entityId");
			String title = (String)partView.m_partDic.get("title");

			// Bookmark pages get their own title, message and button texts; every other page type
			// uses the generic sheet texts.
			boolean isBookmark = false;
			if(this.pageType() == LbConstants.LbPageType.LbPageType_BOOKMARK) {
				isBookmark = true;
			}

			Resources res = this.getResources();

			String message1 = res.getString(isBookmark ? R.string.Library_Sheet_DeleteAlert_Msg_Bookmark : R.string.Library_Sheet_DeleteAlert_Msg);
			String message2 = res.getString(isBookmark ? R.string.Library_Sheet_DeleteAlert_Msg_With_Name_Bookmark : R.string.Library_DeleteAlert_Msg_With_Name);
			message2 = message2.replace("%@", "%s");  // translate to Java format %s

			String message;
			String negativeButtonTitle = res.getString(R.string.Msg_CANCEL);
			String positiveButtonTitle;

			int titleStringId;

			if (isBookmark) {
				titleStringId = R.string.Library_DeleteAlert_Title_Bookmark;
			}
			else {
				titleStringId = R.string.Library_Sheet_DeleteAlert_Title;
			}

			// A missing or empty title falls back to the message without a name, so the formatted
			// message never carries an empty name.
			if (title == null || title.length() == 0) {
				message = message1;
			} else {
				message = String.format(message2, title);
			}

			if (isBookmark) {
				positiveButtonTitle = res.getString(R.string.Library_DeleteAlert_Delete_Bookmark);
			}
			else {
				positiveButtonTitle = res.getString(R.string.Library_DeleteAlert_Delete);
			}
			// The dialog is built on the handler's dialog activity, not on this view's context.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(), R.style.UiAlertDialogTheme);

			alertDialogBuilder.setTitle(res.getString(titleStringId));
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		// The view is removed before the handler deletes the stored item, so the size
	        		// check below already sees the list without this part.
	        		LibrarySheetPageView.this.removePartView(partView);
	        		m_handler.deletePart(LibrarySheetPageView.this.pageType(), entityId);

	        		// Once the last part is gone, arrangement mode is stopped on every page.
	        		if (m_partViewArray.size() == 0) {
	        			stopArrangementModeAllPages();
	        		}
	            }
	        });
			// A null listener means Cancel only closes the dialog.
			alertDialogBuilder.setNegativeButton(negativeButtonTitle, null);

			UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
			alertDialog.show(fragmentManager, "LibrarySheetPageView#deletePart");
		}
	}
}
