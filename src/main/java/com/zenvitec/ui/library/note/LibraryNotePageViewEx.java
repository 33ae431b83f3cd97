/*
 * Shows the library note templates as one or two categories on a single view and handles deleting
 * them. When hasDownload() is false there is only the system category (index 0); otherwise there
 * is also a download category (index 1). categoryNoFromPageType is the single mapping from page
 * type to category index, and title updates and deletion both go through it. Deletion refuses an
 * item open in the editor, asks for confirmation, then removes the view from its category, tells
 * m_handler to delete the entity, and stops arrangement mode once every category is empty.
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
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryPartView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibraryNotePageViewEx extends LibraryPageViewEx {

	/**
	 * Column count: tablets always get 4; phones get 4 / 2 = 2 in portrait and 4 in landscape.
	 */
	final static int THUMBNAIL_HORIZONTAL_MAX = 4;

	public final static int THUMBNAIL_WIDTH = 130;
	public final static int THUMBNAIL_HEIGHT = 160;
	
	public LibraryNotePageViewEx(Context context) {
		super(context);
	}
	
	@Override
	protected Size getBasicThumbnailSize() {
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}
	
	// 横方向の最大表示数を取得する
	@Override
	protected int getHorizontalMaxCount() {
		return CmUtils.isTabletSize() ? THUMBNAIL_HORIZONTAL_MAX : THUMBNAIL_HORIZONTAL_MAX / (this.isPortrait() ? 2 : 1);
	}
	
	// パーツビューの配列配列を生成する
	@Override
	protected List<List<LibraryPartView>> createPartViewArrayArray() {
		List<List<LibraryPartView>> partViewArrayArray = new ArrayList<List<LibraryPartView>>();
		// The number of lists created here must match the indices returned by
		// categoryNoFromPageType: one list without downloads, two with them.
		if (!hasDownload()) {
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
		} else {
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
		}
		return partViewArrayArray;
	}
	
	// カテゴリタイトル文字列 ID を取得する
	@Override
	protected int categoryTitleStringId(int categoryNo) {
		// Without downloads this returns -1 for every category; with downloads category 0 gets the
		// system title and any other number gets the download title.
		int stringId = -1;
		if (hasDownload()) {
			switch (categoryNo) {
				case 0:  stringId = R.string.Library_Note_Title_System;		break;
				default: stringId = R.string.Library_Note_Title_Download;	break;
			}
		}
		return stringId;
	}
	
	// カテゴリコメント文字列 ID を取得する
	@Override
	protected int categoryCommentStringId(int categoryNo) {
		// Without downloads every category uses the system comment; with downloads only category 0
		// does.
		int stringId = R.string.Library_Note_Comment_System;
		if (hasDownload()) {
			switch (categoryNo) {
				case 0:
					stringId = R.string.Library_Note_Comment_System;
					break;
				default:
					stringId = R.string.Library_Note_Comment_Download;
					break;
			}	
		}
		return stringId;
	}

	// パーツビューを生成する
	@Override
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic) {
		// Parts are built on the application context instead of the context passed in.
		LibraryPartView partView = new LibraryNotePartView(CmUtils.getApplicationContext());
		partView.createContents(this, partDic);
		return partView;
	}
	
	// ページ種別からページ番号を取得す
	@Override
	protected int categoryNoFromPageType(LbConstants.LbPageType type) {
		// A type with no category returns -1; for example, DOWNLOAD maps to 1 only when
		// hasDownload() is true and to -1 otherwise.
		int pageIndex = -1;
		if (!hasDownload()) {
			switch (type) {
				case LbPageType_SYSTEM:		pageIndex = 0;	break;
				default: break;
			}
		} else {
			switch (type) {
				case LbPageType_SYSTEM:		pageIndex = 0;	break;
				case LbPageType_DOWNLOAD:	pageIndex = 1;	break;
				default: break;
			}
		}
		return pageIndex;
	}

	// パーツのタイトルを更新する
	@Override
	public void updatePartViewTitle(LbConstants.LbPageType type, int index){
		
		// The index counts within the category the type maps to, not across all parts on the view.
		int pageIndex = categoryNoFromPageType(type);
		List<LibraryPartView> partViewArray = getPartViewArray(pageIndex);
		LibraryNotePartView partView = (LibraryNotePartView)partViewArray.get(index);
		
		if (partView != null) {
			partView.updateTitle();
		}
	}

	// パーツ項目を削除する
	@Override
	public void deletePart(final LibraryPartView partView) {
		// The page type is read from the part's own dictionary, and a part whose type has no
		// category is left untouched.
		final LbConstants.LbPageType type = (LbConstants.LbPageType) partView.m_partDic.get("type");
		final int categoryNo = categoryNoFromPageType(type);
		if (categoryNo < 0) {
			return;
		}
		
		final FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
		String TagStr = "LibraryNotePageViewEx#deletePart";
		// If a dialog with this tag is already showing, return so repeated taps cannot open
		// another.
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
			// When the entity maps to no document, or nothing is open, the edit check is skipped.
			String docEntityId = metaDataManager.getDocumentIdFromUserTemplateEntityId(entityId);
			NtDocument currentDocument = viewController.getDocument();
			if(docEntityId != null && null != currentDocument) {
				String currentDocumentEntityId = currentDocument.getDocumentID();
				// Deleting the document open in the editor is refused: an OK-only error dialog is
				// shown and nothing is deleted.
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
		// The placeholder "no title" text counts as empty, so the unnamed message is used.
		if(title != null && title.equals(res.getString(R.string.Cabinet_NoTitle))) {
			title = "";
		}
		
		String msg = res.getString(R.string.Library_Note_DeleteAlert_Msg);
		String msgTitle = res.getString(R.string.Library_DeleteAlert_Msg_With_Name);
		// %@ placeholders become %s so String.format can insert the title, e.g. "Delete %@?"
		// becomes "Delete Memo?".
		msgTitle = msgTitle.replace("%@", "%s");
		
		if(title != null && title.length() != 0) {
			msg = String.format(msgTitle, title);
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(), R.style.UiAlertDialogTheme);
		
		alertDialogBuilder.setTitle(res.getString(R.string.Library_Note_DeleteAlert_Title));
		alertDialogBuilder.setMessage(msg);
		
		// 削除ボタンリスナー
		DialogInterface.OnClickListener deletePartListener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The view is removed from its own category, and the handler gets the part's own
				// type rather than a page-wide one.
				LibraryNotePageViewEx.this.removePartView(partView, categoryNo);
				LibraryNotePageViewEx.this.m_handler.deletePart(type, entityId);
				// Parts are counted across all categories, so with 0 system parts and 2 download
				// parts the count is 2 and arrangement mode stays on.
				int count = 0;
				for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
					count += partViewArray.size();
				}
				if(count == 0) {
					LibraryNotePageViewEx.this.stopArrangementModeAllPages();
				}
			}
		};
		alertDialogBuilder.setPositiveButton(res.getString(R.string.Library_DeleteAlert_Delete), deletePartListener);
		
		alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
		
		UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
		alertDialog.show(fm, TagStr);
	}
	
}
