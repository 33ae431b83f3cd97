/*
 * Shows one page of library note items for a single page type and handles deleting them. It gives
 * the base LibraryPageView a fixed thumbnail size, the number of columns, a guidance string chosen
 * by the page's type, and a LibraryNotePartView for each part dictionary. deletePart first refuses
 * an item whose document is open in the editor, then asks for confirmation with wording that
 * depends on whether this is the bookmark page. When the user confirms, the part view is removed,
 * m_handler deletes the entity, and arrangement mode ends on all pages once this page has no parts
 * left.
 */
package com.zenvitec.ui.library.note;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPartView;

import java.util.Map;

//==============================================================================================
//	カテゴリ 1 ページ分の項目ビュー
//==============================================================================================
public class LibraryNotePageView extends LibraryPageView {

	/**
	 * Column count: tablets always get 4; on phones a portrait screen gets 4 / 2 = 2 columns and a
	 * landscape screen gets 4.
	 */
	final static int THUMBNAIL_HORIZONTAL_MAX = 4;

	public final static int THUMBNAIL_WIDTH = 130;
	public final static int THUMBNAIL_HEIGHT = 160;
	

	public LibraryNotePageView(Context context) {
		super(context);
	}

	@Override
	protected Size getBasicThumbnailSize() {
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}
	
	// ガイダンス文字列 ID を取得する
	@Override
	protected int guidanceStringId() {
		int stringId = 0;
		// The page type comes from m_pageDic under "type"; any type not listed gives 0.
		switch ((LbConstants.LbPageType) m_pageDic.get("type")) {
		case LbPageType_HISTORY:	stringId = R.string.Library_Note_Comment_History;	break;
		case LbPageType_BOOKMARK:	stringId = R.string.Library_Note_Comment_Bookmark;	break;
		case LbPageType_USER:		stringId = R.string.Library_Note_Comment_User;		break;
		case LbPageType_SYSTEM:		stringId = R.string.Library_Note_Comment_System;	break;
		case LbPageType_DOWNLOAD:	stringId = R.string.Library_Note_Comment_Download;	break;
		default: break;
		}
		
		return stringId;
	}
	
	// 横方向の最大表示数を取得する
	@Override
	protected int getHorizontalMaxCount() {
		return CmUtils.isTabletSize() ? THUMBNAIL_HORIZONTAL_MAX : THUMBNAIL_HORIZONTAL_MAX / (this.isPortrait() ? 2 : 1);
	}

	// パーツビューを生成する
	@Override
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic) {
		// Each part builds its own contents from its dictionary with this page as owner.
		LibraryPartView partView = new LibraryNotePartView(context);
		partView.createContents(this, partDic);
		return partView;
	}
	
	// パーツ項目を削除する
	@Override
	public void deletePart(final LibraryPartView partView) {
		final FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
		String TagStr = "LibraryNotePageView#deletePart";
		// If a dialog with this tag is already showing, return at once so repeated taps cannot
		// stack a second dialog.
		Fragment fgtAlert = fm.findFragmentByTag(TagStr);
		if(fgtAlert  != null) {
			return;
		}

		final String entityId = (String) partView.m_partDic.get("entityId");
		
		Resources res = this.getResources();
		
		
		//-------------------------------------------------------------------------------
		// 編集中の項目は削除できない
		//-------------------------------------------------------------------------------

		NtEditorWindowController viewController = NtEditorWindowController.getInstance();

		if(viewController != null){
			DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
			// When the entity has no matching user-template document, or no document is open, the
			// edit check is skipped and deletion goes ahead.
			String docEntityId = metaDataManager.getDocumentIdFromUserTemplateEntityId(entityId);
			NtDocument currentDocument = viewController.getDocument();
			if(docEntityId != null && null != currentDocument) {
				String currentDocumentEntityId = currentDocument.getDocumentID();
				// The item's document is the one being edited, so only an error with an OK button
				// is shown and nothing is deleted.
				if(docEntityId.equals(currentDocumentEntityId)) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(), R.style.UiAlertDialogTheme);
					
					alertDialogBuilder.setTitle(res.getString(R.string.Library_Note_Title));
					alertDialogBuilder.setMessage(res.getString(R.string.Library_Note_Msg_Delete_Error));
					
					//-----------------------------------------------------
					// ＯＫ :: DO_NOTHING
					//-----------------------------------------------------
					alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);
					
					UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
					alertDialog.show(fm, TagStr);
					return;
				}
			}
		}

		String title = (String) partView.m_partDic.get("title");
		// The placeholder "no title" text is treated as empty, so the generic message is used
		// instead of naming the item.
		if(title != null && title.equals(res.getString(R.string.Cabinet_NoTitle))) {
			title = "";
		}
		
		int dlgTitleStrId;
		int msgStrId;
		int msgTitleStrId;
		int deleteStrId;
		// The bookmark page uses its own strings for the message, the named message, the dialog
		// title and the delete button.
		boolean isBookmark = (pageType() == LbConstants.LbPageType.LbPageType_BOOKMARK);
		msgStrId = isBookmark ? R.string.Library_Note_DeleteAlert_Msg_Bookmark: R.string.Library_Note_DeleteAlert_Msg;
		msgTitleStrId = isBookmark ? R.string.Library_Note_DeleteAlert_Msg_With_Name_Bookmark : R.string.Library_DeleteAlert_Msg_With_Name;
		dlgTitleStrId = isBookmark ? R.string.Library_DeleteAlert_Title_Bookmark : R.string.Library_Note_DeleteAlert_Title;
		deleteStrId =  isBookmark ? R.string.Library_DeleteAlert_Delete_Bookmark : R.string.Library_DeleteAlert_Delete;
		
		String msg = res.getString(msgStrId);
		if(title != null && title.length() != 0) {
			String msgTitle = res.getString(msgTitleStrId);
			// The named-message string uses %@ placeholders; swapping them for %s lets
			// String.format fill in the title, e.g. "Delete %@?" becomes "Delete Memo?".
			msgTitle = msgTitle.replace("%@", "%s");
			msg = String.format(msgTitle, title);
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(), R.style.UiAlertDialogTheme);
		
		alertDialogBuilder.setTitle(res.getString(dlgTitleStrId));
		alertDialogBuilder.setMessage(msg);
		
		// 削除ボタンリスナー
		DialogInterface.OnClickListener deletePartListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The view is removed before the handler deletes the entity, so the size check
					// below sees the count after this removal.
					LibraryNotePageView.this.removePartView(partView);
					LibraryNotePageView.this.m_handler.deletePart(pageType(), entityId);
					// Arrangement mode is stopped on all pages only when this page has just become
					// empty.
					if ( LibraryNotePageView.this.m_partViewArray.size() == 0 ) {
						LibraryNotePageView.this.stopArrangementModeAllPages();
					}
				}
			};
		alertDialogBuilder.setPositiveButton(res.getString(deleteStrId), deletePartListener);

		alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
		
		UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
		alertDialog.show(fm, TagStr);
	}	
	
	// パーツのタイトルを更新する
	@Override
	public void updatePartViewTitle(LbConstants.LbPageType type, int index){

		// The cast holds because createPartView always makes LibraryNotePartView instances here.
		LibraryNotePartView partView = (LibraryNotePartView)m_partViewArray.get(index);
		
		if (partView != null) {
			partView.updateTitle();
		}
	}
}
