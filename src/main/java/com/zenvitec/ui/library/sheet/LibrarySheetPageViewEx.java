/*
 * Lays out the combined sheet library page as one or two categories. The system category is always
 * present, and a download category is added only when hasDownload() is true.
 * createPartViewArrayArray, the title and comment lookups and categoryNoFromPageType all branch on
 * that same check, so category 0 is always system and category 1 is download. Deleting a part maps
 * the part's own page type to a category and asks for confirmation in a tag-guarded dialog. On
 * confirmation it removes the view from that category, forwards the delete to the handler, and
 * ends arrangement mode once no category holds a part.
 */
package com.zenvitec.ui.library.sheet;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.note.LibraryNotePageViewEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibrarySheetPageViewEx extends LibraryNotePageViewEx {

	public LibrarySheetPageViewEx(Context context) {
		super(context);
	}

	@Override
	protected List<List<LibraryPartView>> createPartViewArrayArray() {
		// One inner list per category, in the order categoryNoFromPageType uses: index 0 system,
		// index 1 download.
		List<List<LibraryPartView>> partViewArrayArray = new ArrayList<List<LibraryPartView>>();
		if (hasDownload() == false) {
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
		}
		else {
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
			partViewArrayArray.add(new ArrayList<LibraryPartView>());
		}
		return partViewArrayArray;
	}

	@Override
	protected int categoryTitleStringId(int categoryNo) {
		// -1 stands for no category title, so without downloads the single system category is
		// shown untitled.
		int stringId = -1;
		if (hasDownload() == false) {
			stringId = -1;
		}
		else {
			switch(categoryNo){
			case 0: stringId = R.string.Library_Sheet_Title_System;		break;
			// Any number other than 0 gets the download title, for example 1 for the download
			// category.
			default:stringId = R.string.Library_Sheet_Title_Download;	break;
			}
		}
		return stringId;
	}

	@Override
	protected int categoryCommentStringId(int categoryNo) {
		// Without downloads, every category number gets the system comment.
		int stringId = R.string.Library_Sheet_Comment_System;
		if (hasDownload()){
			switch(categoryNo){
			case 0: stringId = R.string.Library_Sheet_Comment_System;	break;
			default:stringId = R.string.Library_Sheet_Comment_Download;	break;
			}
		}
		return stringId;
	}

	@Override
	protected LibraryPartView createPartView(Context context, Map<String,Object> partDic) {
		// The context argument is not used; the part view is built on the application context.
		LibrarySheetPartView partView = new LibrarySheetPartView(CmUtils.getApplicationContext());
		partView.createContents(this, partDic);
		return partView;
	}

	@Override
	protected int categoryNoFromPageType(LbConstants.LbPageType pageType) {
		// Page types with no category here map to -1, for example bookmark or history;
		// LbPageType_DOWNLOAD gives 1 with downloads and -1 without.
		int categoryNo = 0;
		if (hasDownload() == false) {
			switch(pageType) {
			case LbPageType_SYSTEM:
				categoryNo = 0;
		        break;

			default:
				categoryNo = -1;	break;
			}
		}
		else {
			switch(pageType) {
			case LbPageType_SYSTEM:
				categoryNo = 0;
		        break;

			case LbPageType_DOWNLOAD:
				categoryNo = 1;    	break;

			default:
				categoryNo = -1;	break;
			}
		}
		return categoryNo;
	}

	@Override
	public void deletePart(final LibraryPartView partView) {
		// The type comes from the part's own dictionary, because this page holds parts of more
		// than one type.
		final LbConstants.LbPageType pageType = (LbConstants.LbPageType)partView.m_partDic.get("type");
		final int categoryNo = categoryNoFromPageType(pageType);
		// A negative category means the part belongs to no shown category, so no dialog appears.
		if(categoryNo >= 0){
			FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
			// A fragment still present under this tag blocks a second confirmation dialog.
			Fragment fragment = fragmentManager.findFragmentByTag("LibrarySheetPageViewEx#deletePart");
			if (fragment == null) {
				final String entityId = (String)partView.m_partDic.get("entityId");
				String title = (String)partView.m_partDic.get("title");

				Resources res = this.getResources();
				String message1 = res.getString(R.string.Library_Sheet_DeleteAlert_Msg);
				String message2 = res.getString(R.string.Library_DeleteAlert_Msg_With_Name);
				message2 = message2.replace("%@", "%s");  // translate to Java format %s
				String message;

				// Unlike the single-type sheet page, the same title, message and button texts are
				// used for every part type here.
				int titleStringId  = R.string.Library_Sheet_DeleteAlert_Title;

				if (title == null || title.length() == 0) {
					message = message1;
				} else {
					message = String.format(message2, title);
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(), R.style.UiAlertDialogTheme);

				alertDialogBuilder.setTitle(res.getString(titleStringId));
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(res.getString(R.string.Library_DeleteAlert_Delete), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// The view is removed from the category found above before the handler
		        		// deletes the stored item.
		        		LibrarySheetPageViewEx.this.removePartView(partView, categoryNo);
		        		m_handler.deletePart(pageType, entityId);

		        		// Parts are counted across all categories, so arrangement mode ends only
		        		// when every list is empty; for example, sizes 0 and 2 keep it on.
		        		int count = 0;
		        		for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
		        			count += partViewArray.size();
		        		}

		        		if (count == 0) {
		        			stopArrangementModeAllPages();
		        		}
		            }
		        });
				alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);

				UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
				alertDialog.show(fragmentManager, "LibrarySheetPageViewEx#deletePart");
			}
		}
	}
}
