/*
 * Static helpers for the note cabinet screens. They collect document IDs for a tree item from
 * either the local document manager or a shared-drive document manager, applying the list's sort
 * order and the current search filters read from MainActivity. They delete or rename a tag through
 * a folder tree by walking it recursively, fix up the tag lists of the documents in each folder,
 * and turn failures into alert dialogs. They also map colour indexes and error codes to resources,
 * build delete-confirmation text, and clear shared drives.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.metadata.DmSearchDocumentType;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.cabinet.ReOrderInfo;
import com.zenvitec.sd.SdDocumentSearchConditions;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSortCondition;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.un.text.SearchWordUtil;

import java.util.ArrayList;
import java.util.List;

public final class CabinetUtils {
    private CabinetUtils() {
    }

    /**
     * Returns false only when the foreground activity is an EditorActivity; a null current
     * activity also yields true, because instanceof is false for null.
     */
    public static boolean isShowCabinetAlertDialog(){
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (act instanceof EditorActivity) {
            return false;
        }
        return true;
    }

    public static boolean showCabinetAlertDialog(Activity activity, String message){
        showMsgDialog(activity, message);
        return true;
    }
    /**
     * Shows the caller's builder as it is, on the calling thread, unlike showMsgDialog, which
     * posts its work to the UI thread. The dialog cannot be cancelled, so one of the builder's
     * buttons must close it.
     */
    public static boolean showCabinetAlertDialog(Activity activity,AlertDialog.Builder alertDialogBuilder){
        UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
        alertDialog.setCancelable(false);
        android.app.FragmentManager transaction = activity.getFragmentManager();
        alertDialog.show(transaction, "CabinetUtils_showMsgDialog");
        return true;
    }

	/**
	 * Sends local types to the local document manager and shared-drive types to the drive's
	 * manager; any other item type leaves the result null.
	 */
	public static List<String> getDocumentIDs(CabinetTreeItem ti, String squeezeMimetype) throws CmException {
    	List<String> docIDs = null;
        switch (ti.getType()) {
        case ALL_NOTE:
        case LOCAL_ROOT:
        case LOCAL_FOLDER:
        case TEMPLATE:
        case RECYCLE_BIN:
        	docIDs = getLocalDocumentIDs(ti, squeezeMimetype);
        	break;

        case SHARED_DRIVE:
        case SHARED_DRIVE_OWN:
        case SHARED_DRIVE_FOLDER:
        	docIDs = getSdDocumentIDs(ti, squeezeMimetype);
        	break;
        }
    	return docIDs;
	}

    /**
     * Sort key and direction come from the note list's current settings. The search filters are
     * tried in a fixed order: explicit search tags win, then title or text search, and the
     * folder-only filter applies only when the no-search flag is set.
     */
    public static List<String> getLocalDocumentIDs(CabinetTreeItem ti, String squeezeMimetype) throws CmException {
		DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
		DmSortCondition sort = new DmSortCondition();
		sort.setSortKey(MainActivity.getNoteListSortKey());
		sort.setAscending(MainActivity.getNoteListAscending());
		ArrayList<DmSortCondition> sortList = new ArrayList<DmSortCondition>();
		sortList.add(sort);
		cond.setSortCondition(sortList);
		if (squeezeMimetype != null) {
			cond.setMimeType(squeezeMimetype);
		}
        switch (ti.getType()) {
        case ALL_NOTE:
			// 1: global search domain
			cond.setSearchDomain(1);
			break;

        case RECYCLE_BIN:
			// 2: recycle bin search domain
			cond.setSearchDomain(2);
        	break;

        // Templates select by document type and set no search domain.
        case TEMPLATE:
        	cond.setSearchDocumentType(DmSearchDocumentType.SearchTemplate);
        	break;

        // Local folders and the local root share the global domain with ALL_NOTE; the folder is
        // narrowed by the item's tags, which are passed to getDocumentIDs in every case.
        default:
			cond.setSearchDomain(1);
        	break;
        }

		ArrayList<Object> tags = ti.getTagsObject();
		if (MainActivity.getSearchTags() != null) {
			cond.setTags(MainActivity.getSearchTags());
		} else if (MainActivity.getSearchTitleString() != null || MainActivity.getSearchTextString() != null) {
			String titleString = MainActivity.getSearchTitleString();
            // The title is normalised by SearchWordUtil before it becomes a condition; the text
            // string is passed unchanged.
            titleString = SearchWordUtil.trimmingPatternText(titleString);
            cond.setTitle(titleString);

		    cond.setText(MainActivity.getSearchTextString());
		} else if (MainActivity.getSearchNothings()) {
			cond.setOnlyFolderTag(true);
			cond.setFolderTagList(tags);
		}

        DmDocumentManager dm = DmDocumentManager.getInstance();
		return dm.getDocumentIDs(tags, cond);

	}

	/**
	 * Mirrors getLocalDocumentIDs for a shared drive, with the same filter precedence; the drive
	 * is looked up from the item's drive ID.
	 */
	public static List<String> getSdDocumentIDs(CabinetTreeItem ti, String squeezeMimetype) throws CmException {
		SdDocumentSearchConditions cond = new SdDocumentSearchConditions();
		SdSortCondition sort = new SdSortCondition(MainActivity.getNoteListSortKey(), MainActivity.getNoteListAscending());
		ArrayList<SdSortCondition> sortList = new ArrayList<SdSortCondition>();
		sortList.add(sort);
		cond.setSort(sortList);
		if (squeezeMimetype != null) {
			cond.setMimeType(squeezeMimetype);
		}
		List<String> tags = ti.getTags();
		if (MainActivity.getSearchTags() != null) {
		    ArrayList<String> searchTags = new ArrayList<String>();
		    // Search tags are held as Objects and are cast one by one to String for the drive API;
		    // a non-String tag would throw ClassCastException.
		    for(Object tag : MainActivity.getSearchTags()){
		        searchTags.add((String)tag);
		    }
			cond.setTags(searchTags);
		} else if (MainActivity.getSearchTitleString() != null || MainActivity.getSearchTextString() != null) {
			String titleString = MainActivity.getSearchTitleString();
            titleString = SearchWordUtil.trimmingPatternText(titleString);
            cond.setTitle(titleString);
		} else if (MainActivity.getSearchNothings()) {
			cond.setOnlyFolderTag(true);
			cond.setTags(tags);
		}

		SdDriveManager dm = SdDriveManager.getInstance();
		SdDriveDocumentManager sdDocMgr = dm.getDocumentManagerByDriveId(ti.getDriveId());
		return sdDocMgr.getDocumentIds(ti.getTags(), cond, 0L, 1000L);
	}

    /**
     * Returns an empty string when the title is acceptable, otherwise a localized message. The
     * length check comes first and excludes the character check, so an over-long title only
     * reports the length.
     */
    public static String getValidDocumentTitleError(String title) {
    	String message = "";
    	// 1. 最大文字数：64 文字
		if (title.length() > 64) {
            Resources res = CmUtils.getApplicationContext().getResources();
			message = res.getString(R.string.Cabinet_Msg_Title_Error_MaxCount);
		} else {
			// 2. 無効な文字：「¥」「/」
			if (title.contains("¥")) {
				message = "「¥」";
			}
			// Both bad characters are listed in a fixed order: for "a¥b/c" the list becomes
			// "「¥」「/」" and is then prefixed by the invalid-character message and a blank line.
			if (title.contains("/")) {
				if (message.isEmpty()) {
					message = "「/」";
				} else {
					message = message + "「/」";
				}
			}
		
			if (message.isEmpty() == false) {
	            Resources res = CmUtils.getApplicationContext().getResources();
				message = res.getString(R.string.Cabinet_Msg_Title_InvalidCahr) + "\n\n" + message;
			}
		}
		return message;
	}
	
	/**
	 * The message is copied into final locals so the Runnable can capture them; the dialog is
	 * built and shown inside safeRunOnUIThread, so callers on background threads can use it.
	 */
	public static void showMsgDialog(Activity activity, String message) {
		
		final String tmpMsg = message;
		final Activity tmpActivity = activity;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(tmpActivity,R.style.UiAlertDialogTheme);
				builder.setMessage(tmpMsg);
				builder.setPositiveButton(tmpActivity.getResources().getString(R.string.Msg_OK), null);
				builder.setCancelable(false);
				//show dialog
				UiAlertDialog alertDialog = new UiAlertDialog(builder);
	
				android.app.FragmentManager transaction = tmpActivity.getFragmentManager();
				alertDialog.show(transaction, "CabinetUtils_showMsgDialog");
			}
		});
	}
	
	/**
	 * Walks every subfolder below absPath. A subfolder whose tag equals tagID is removed along
	 * with its whole subtree; any other subfolder is searched recursively. When renewDoc is set,
	 * the tag is also stripped from documents in each visited folder and finally from documents at
	 * the root path "". The first failing step returns false at once, and the steps already done
	 * stay in place.
	 */
	public static boolean deleteTagWithFolder(Activity activity,String tagID, String absPath, boolean renewDoc) {
		boolean result = false;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<TdFolderInfoBean> tagList = dm.getSubFolderList(absPath);
			int tagCount = tagList.size();
			for (int i = 0; i < tagCount; ++i) {
				TdFolderInfoBean folderInfo = tagList.get(i);
				ArrayList<TdFolderInfoBean> childs = dm.getSubFolderList(folderInfo.absPath);
				// A subfolder is only deleted or descended into when its child list is non-null;
				// documents in it are still handled below when renewDoc is set.
				if (childs != null) {
					if(tagID.equals(folderInfo.tagId)){
						if(deleteFolderWithChild(activity,tagID,folderInfo.absPath) == false){
							return false;
						}
					}else{
						if(deleteTagWithFolder(activity,tagID,folderInfo.absPath,renewDoc) == false){
							return false;
						}
					}
				}
				if(renewDoc){
					if(deleteDocTagInFolder(activity,tagID,folderInfo.absPath) == false){
						return false;
					}
				}
			}
			if (renewDoc && deleteDocTagInFolder(activity,tagID,"") == false) {
				return false;
			}
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR deleteTagWithFolder:");
			// The error is logged and shown in a dialog here, so callers only see false.
			dmErrorAnalise(activity,ex);
		}
		return result;
	}

	/**
	 * Deletes depth-first: every child subtree is removed before dm.deleteFolder runs on absPath
	 * itself, so a parent is never deleted while children remain. The tagID argument is only
	 * passed down the recursion.
	 */
	public static boolean deleteFolderWithChild(Activity activity,String tagID, String absPath) {
		boolean result = false;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<TdFolderInfoBean> tagList = dm.getSubFolderList(absPath);
			int tagCount = tagList.size();
			for (int i = 0; i < tagCount; ++i) {
				TdFolderInfoBean folderInfo = tagList.get(i);
				if(deleteFolderWithChild(activity,folderInfo.tagId,folderInfo.absPath) == false){
					return false;
				}
			}
			dm.deleteFolder(absPath);
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR deleteFolderWithChild:");
			dmErrorAnalise(activity,ex);
		}
		return result;
	}
	
	/**
	 * Looks up the documents filed under the folder's tag-name path and removes the first
	 * occurrence of tagID from each document's tag list. A document is written back only if its
	 * list changed.
	 */
	public static boolean deleteDocTagInFolder(Activity activity,String tagID ,String absPath) {
		boolean result = false;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<Object> tags = TdUtils.getTagNameList(absPath);
			ArrayList<String> docs = dm.getDocumentIDs(tags, null);
			for (String docID : docs) {
				boolean isDel = false;
				ArrayList<Object> tagArray = dm.getTagIdListForDocument(docID);
				for (Object stag : tagArray) {
					if (((String)stag).equals(tagID) ) {
						// Removing inside the for-each is followed straight away by break, so the
						// iterator is never advanced after the list was modified, which would
						// otherwise throw ConcurrentModificationException.
						tagArray.remove(stag);
						isDel = true;
						break;
					}
				}
				if(isDel){
					dm.setTagToDocument(docID, tagArray);
				}
			}
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR deleteDocTagInFolder:");
			dmErrorAnalise(activity,ex);
		}
		return result;
	}

	/**
	 * Renames beforeTag to afterTag throughout the subtree under absPath. A direct subfolder
	 * carrying beforeTag is renamed together with all of its descendants; other subfolders are
	 * searched recursively. Documents in each subfolder, and then at the root, get the tag
	 * replaced. The child tag order of each parent whose children changed is appended to the
	 * caller-owned reOrderList.
	 */
	public static boolean renameTagWithFolder(Activity activity,String absPath, String beforeTag,String afterTag,ArrayList<ReOrderInfo> reOrderList) {
		boolean result = false;
		boolean childChange = false;
		ArrayList<Object> tags = new ArrayList<Object>();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<TdFolderInfoBean> folderList = dm.getSubFolderList(absPath);	
			for(TdFolderInfoBean folderInfo : folderList) {

				ArrayList<TdFolderInfoBean> childs = dm.getSubFolderList(folderInfo.absPath);
				if(folderInfo.tagId.equals(beforeTag)){
					childChange = true;
					// tags records the parent's child tag IDs in their existing order, with the
					// new name taking the old one's place; for children [A, B, C] renamed B to X
					// it becomes [A, X, C].
					tags.add(afterTag);
					if(renameFolder(activity,folderInfo.absPath,beforeTag,afterTag) == false){
						return false;
					}
					if(childs != null){
						if(renameFolderWithChild(activity,folderInfo.absPath,beforeTag,afterTag) == false){
							return false;
						}
					}
					
				} else {
					tags.add(folderInfo.tagId);
					if(childs != null){
						if(renameTagWithFolder(activity,folderInfo.absPath,beforeTag,afterTag,reOrderList) == false){
							return false;
						}
					}
				}
			
				if(renameDocTagInfoFolder(activity,folderInfo.absPath,beforeTag,afterTag) == false){
					return false;
				}
			}
			// A ReOrderInfo is added only when one of this level's children was renamed; it pairs
			// the parent's tag-name path with that new child order.
			if (childChange){
				ReOrderInfo info = new ReOrderInfo();
				info.ParentTag = TdUtils.getTagNameList(absPath);
				info.Childs = tags;
				
				reOrderList.add(info);
			}
			if(renameDocTagInfoFolder(activity,"",beforeTag,afterTag) == false){
				return false;
			}
			
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR renameTagWithFolder:");
			dmErrorAnalise(activity,ex);
		}
		return result;	
	}

	/**
	 * Pre-order walk below an already renamed folder: each descendant's path still contains
	 * beforeTag, so its folder is renamed and its documents retagged before its own children are
	 * visited.
	 */
	public static boolean renameFolderWithChild(Activity activity,String absPath, String beforeTag,String afterTag) {
		boolean result = false;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<TdFolderInfoBean> folderList = dm.getSubFolderList(absPath);

			if(folderList != null && folderList.size() > 0){
				for(TdFolderInfoBean folderInfo : folderList) {
					if(renameFolder(activity,folderInfo.absPath,beforeTag,afterTag) == false){
						return false;
					}
					if(renameDocTagInfoFolder(activity,folderInfo.absPath,beforeTag,afterTag) == false){
						return false;
					}

					ArrayList<TdFolderInfoBean> childs = dm.getSubFolderList(folderInfo.absPath);
					if(childs != null){
						if(renameFolderWithChild(activity,folderInfo.absPath,beforeTag,afterTag)==false){
							return false;
						}
					}
				}
			}			
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR renameFolderWithChild:");
			dmErrorAnalise(activity,ex);
		}
		return result;	
	}

	/**
	 * Builds the new folder path by copying the tag-name list of absPath and replacing only the
	 * first beforeTag at the same index, e.g. [A, B, C] with B→X gives [A, X, C]. A folder is then
	 * created from that list with order 0, and shortcuts are told the old and new paths.
	 */
	public static boolean renameFolder(Activity activity,String absPath, String beforeTag,String afterTag) {
		boolean result = false;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<Object> tagNameList = TdUtils.getTagNameList(absPath);
			ArrayList<Object> tagArray = new ArrayList<Object>(tagNameList);
			for (Object tag : tagArray) {
				if (((String)tag).equals(beforeTag) ) {
					int index = tagArray.indexOf(tag);
					tagArray.remove(tag);
					tagArray.add(index,afterTag);
					break;
				}
			}
			
			// The new folder is only created and announced when the tag list is non-empty.
			if( (tagArray != null) && (tagArray.size() > 0 )){
				TdFolderInfoBean folderInfo = TdFolderInfoBean.beanWithTagsList(tagArray);
				folderInfo.folderOrder = 0L;
				dm.createFolder(folderInfo);
				// フォルダ名が変更されたことを全てのショートカット(全てのドライブも含む)に通知します
				// absPathがフォルダ名を一意に定義できるので、このような処理が可能です。
				ShortcutManager.notifyFolderRename(absPath, folderInfo.absPath, folderInfo.tagId);
			}
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR renameFolder:");
			dmErrorAnalise(activity,ex);
		}
		return result;
	}
	
	/**
	 * Same walk as deleteDocTagInFolder, but the first beforeTag in each document's tag list is
	 * replaced in place by afterTag, so the tag order is kept.
	 */
	public static boolean  renameDocTagInfoFolder(Activity activity,String absPath, String beforeTag,String afterTag) {
		boolean result = false;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		try {
			ArrayList<Object> tags = TdUtils.getTagNameList(absPath);
			ArrayList<String> docs = dm.getDocumentIDs(tags, null);

			for (String docID : docs) {
				boolean isChange = false;
				ArrayList<Object> tagArray = dm.getTagIdListForDocument(docID);
				for (Object stag : tagArray) {
					if (((String)stag).equals(beforeTag) ) {
						int index = tagArray.indexOf(stag);
						tagArray.remove(stag);
						tagArray.add(index,afterTag);
						isChange = true;
						break;
					}
				}
				if (isChange){
					dm.setTagToDocument(docID, tagArray);
				}
			}
			result = true;
		} catch (CmException ex) {
			CmLog.error(ex, "[CabinetUtils] :: ERROR renameDocTagInfoFolder:");
			dmErrorAnalise(activity,ex);
		}
		return result;
	}
	/**
	 * Maps a tag colour index 0 to 9 to the bottom tag drawable; any other value returns 0. The
	 * three methods that follow use the same index order.
	 */
	public static int getTagButtonImageID(int color) {
		int id = 0;
		switch (color) {
			case 0:
				id = R.drawable.cabinet_tag_pink_bottom;
				break;
			case 1:
				id = R.drawable.cabinet_tag_fuchsia_bottom;
				break;
			case 2:
				id = R.drawable.cabinet_tag_purple_bottom;
				break;
			case 3:
				id = R.drawable.cabinet_tag_blue_bottom;
				break;
			case 4:
				id = R.drawable.cabinet_tag_sky_bottom;
				break;
			case 5:
				id = R.drawable.cabinet_tag_emerald_bottom;
				break;
			case 6:
				id = R.drawable.cabinet_tag_green_bottom;
				break;
			case 7:
				id = R.drawable.cabinet_tag_brown_bottom;
				break;
			case 8:
				id = R.drawable.cabinet_tag_grey_bottom;
				break;
			case 9:
				id = R.drawable.cabinet_tag_bluegrey_bottom;
				break;
		}
		return id;
	}
	public static int getTagTopImageID(int color) {
		int id = 0;
		switch (color) {
			case 0:
				id = R.drawable.cabinet_tag_pink_top;
				break;
			case 1:
				id = R.drawable.cabinet_tag_fuchsia_top;
				break;
			case 2:
				id = R.drawable.cabinet_tag_purple_top;
				break;
			case 3:
				id = R.drawable.cabinet_tag_blue_top;
				break;
			case 4:
				id = R.drawable.cabinet_tag_sky_top;
				break;
			case 5:
				id = R.drawable.cabinet_tag_emerald_top;
				break;
			case 6:
				id = R.drawable.cabinet_tag_green_top;
				break;
			case 7:
				id = R.drawable.cabinet_tag_brown_top;
				break;
			case 8:
				id = R.drawable.cabinet_tag_grey_top;
				break;
			case 9:
				id = R.drawable.cabinet_tag_bluegrey_top;
				break;
		}
		return id;
	}

	public static int getSmallTagImageID(int color) {
		int id = 0;
		switch (color) {
			case 0:
				id = R.drawable.cabinet_tag_small_pink;
				break;
			case 1:
				id = R.drawable.cabinet_tag_small_fuchsia;
				break;
			case 2:
				id = R.drawable.cabinet_tag_small_purple;
				break;
			case 3:
				id = R.drawable.cabinet_tag_small_blue;
				break;
			case 4:
				id = R.drawable.cabinet_tag_small_sky;
				break;
			case 5:
				id = R.drawable.cabinet_tag_small_emerald;
				break;
			case 6:
				id = R.drawable.cabinet_tag_small_green;
				break;
			case 7:
				id = R.drawable.cabinet_tag_small_brown;
				break;
			case 8:
				id = R.drawable.cabinet_tag_small_grey;
				break;
			case 9:
				id = R.drawable.cabinet_tag_small_bluegrey;
				break;
		}
		return id;
	}
	
	public static int getTagImageID(int color) {
		int id = 0;
		switch (color) {
		case 0:
			id = R.drawable.cabinet_tag_pink;
			break;
		case 1:
			id = R.drawable.cabinet_tag_fuchsia;
			break;
		case 2:
			id = R.drawable.cabinet_tag_purple;
			break;
		case 3:
			id = R.drawable.cabinet_tag_blue;
			break;
		case 4:
			id = R.drawable.cabinet_tag_sky;
			break;
		case 5:
			id = R.drawable.cabinet_tag_emerald;
			break;
		case 6:
			id = R.drawable.cabinet_tag_green;
			break;
		case 7:
			id = R.drawable.cabinet_tag_brown;
			break;
		case 8:
			id = R.drawable.cabinet_tag_grey;
			break;
		case 9:
			id = R.drawable.cabinet_tag_bluegrey;
			break;
		}
		return id;
	}

	/**
	 * Maps a CmException code to a localized message. Several codes share one message, and any
	 * code not listed falls back to the default message.
	 */
	public static String dmGetErrorMessage(CmException ex){
		String message = "";

        Resources res = CmUtils.getApplicationContext().getResources();		
		switch (ex.getCode()) {
			case 1001:
			case 1002:
			case 1003:
			case 1013:
				message = res.getString(R.string.Cabinet_Msg_Error_Default2);
				break;
	
			case 1004:
				message = res.getString(R.string.Cabinet_Msg_Error_Sync_Stop);
				break;
	
			case 1005:
				message = res.getString(R.string.Cabinet_Msg_Error_Document_Not_Found);
				break;
	
			case 1006:
				message = res.getString(R.string.Cabinet_Msg_Error_Input_Tag_Name_Invalid);
				break;
		
			case 1007:
				message = res.getString(R.string.Cabinet_Msg_Error_Input_Tag_Name_Already);
				break;
	
			case 1008:
				message = res.getString(R.string.Cabinet_Msg_Error_Tag_Not_Found);
				break;
			case 1009:
			case 1010:	
				message = res.getString(R.string.Cabinet_Msg_Error_Folder_Not_Found);
				break;
	
			case 1011:
			case 1012:
				message = res.getString(R.string.Cabinet_CreateFolder_Alert_Error2);
				break;
	
			case 1014:
				message = res.getString(R.string.Cabinet_Msg_Error_Sync_Stop);
				break;
	
			case 1015:
				message = res.getString(R.string.Cabinet_Msg_Error_Doc_Restriction);
				break;
	
			case 1016:
				message = res.getString(R.string.Cabinet_Msg_Error_Tag_Restriction);
				break;
	
			case 1017:
			case 1018:
				message = res.getString(R.string.Cabinet_Msg_Error_Folder_Restriction);
				break;
			case 1019:
				message = res.getString(R.string.Cabinet_Not_Copy_Folder);
				break;
			case 1020:
				message = res.getString(R.string.Cabinet_Not_Move_Folder);
				break;
			default:
				message = res.getString(R.string.Cabinet_Msg_Error_Default2);
				break;
		}
		return message;
	}

	/**
	 * CmExceptionからエラーメッセージを取得して、ダイアログで表示します。
	 * 
	 * @param activity
	 * @param exeption
	 */
	public static void dmErrorAnalise(Activity activity,CmException exeption){
		String message = dmGetErrorMessage(exeption);
		showCabinetAlertDialog(activity, message);
	}
	/**
	 * Shared-drive counterpart of dmErrorAnalise, using the SdError code to pick the message.
	 */
	public static void sdErrorAnalize(Activity activity, SdError error){
		String message = sdGetErrorMessage(error);
		showCabinetAlertDialog(activity, message);
	}
	/**
	 * Mirrors dmGetErrorMessage for SdError codes; unlisted codes give the default message.
	 */
	public static String sdGetErrorMessage(SdError error){
		String message;
        Resources res = CmUtils.getApplicationContext().getResources();		
		switch (error.getErrCode()){
		case TagNotFoundError:
			message = res.getString(R.string.Cabinet_Msg_Error_Tag_Not_Found);
			break;
		case DocumentNotFoundError:
			message = res.getString(R.string.Cabinet_Msg_Error_Document_Not_Found);
			break;
		case ServerError:
			message = res.getString(R.string.Cabinet_User_Msg_General_Error);
			break;
		case NetworkError:
			message = res.getString(R.string.Cabinet_User_Msg_Network_Error);
			break;
		case ServerMaintenanceError:
			// Maintenance errors show the text carried in the error's user info under
			// "maintMessage" rather than a resource string.
			message = (String)error.getUserInfo().get("maintMessage");
			break;
		case TagCountLimitError:
			message = res.getString(R.string.Cabinet_Msg_Error_Tag_Restriction);
			break;
		case InvalidTagNameError:
			message = res.getString(R.string.Cabinet_Msg_Error_Input_Tag_Name_Invalid);
			break;
		case TagAlreadyExistsError:
			message = res.getString(R.string.Cabinet_Msg_Error_Input_Tag_Name_Already);
			break;
		case FolderDepthLimitError:
		case FolderSiblingLimitError:
		case FolderCountLimitError:
			message = res.getString(R.string.Cabinet_Msg_Error_Folder_Restriction);
			break;
		case TagAlreadyExistInParentError:
		case TagAlreadyExistsInSiblingError:
			message = res.getString(R.string.Cabinet_CreateFolder_Alert_Error2);
			break;
		case FolderNotExistsError:
		case ParentFolderNotExistsError:
			message = res.getString(R.string.Cabinet_Msg_Error_Folder_Not_Found);
			break;
		case MoveDocumentToFolderError:
			message = res.getString(R.string.Cabinet_Not_Move_Folder);
			break;
		case CopyDocumentToFolderError:
			message = res.getString(R.string.Cabinet_Not_Copy_Folder);
			break;
		case LocalDocumentCreationError:
		case DriveIsLockedError:
		case DocumentIsLockedError:
		case LocalDocumentIsLockedError:
			message = res.getString(R.string.Cabinet_Msg_Error_Sync_Stop);
			break;
		case TrafficQuotaExceedError:
			message = res.getString(R.string.Cabinet_Error_Message_TrafficQuotaExceed_Text);
			break;
		case OperationDeniedError:
			message = res.getString(R.string.Cabinet_Error_Message_DocDownloadOperation_Text);
			break;
		case CopyDocumentToLocalError:
			message = res.getString(R.string.Cabinet_Error_Message_CopyDocToLocalFailed_Text);
			break;
		case LicenseExpiryDateError:
			message = res.getString(R.string.Cabinet_Error_Message_LicenseExpiryDate_Text);
			break;
		case DriveAlreadyDeletedError:
			message = res.getString(R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text);
			break;
		case DocumentNotRetrievedError:
			message = res.getString(R.string.Cabinet_Error_Message_DocumentNotRetrieved_Text);
			break;
		case DriveAccessDeniedError:
			message = res.getString(R.string.Cabinet_SdMsgDriveAccessDenied);
			break;
		default:
			message = res.getString(R.string.Cabinet_Msg_Error_Default2);
			break;
		}
		return message;
	}
	
	/**
	 * Returns true only when the document ID list could be fetched and is empty. Any exception,
	 * including a null list for an unsupported item type, is logged and gives false.
	 */
	public static boolean isFolderEmpty(CabinetTreeItem ti) {
		boolean ret = false;
		try {
			List<String> lstIDs = getDocumentIDs(ti, null);
			ret = lstIDs.isEmpty();
		} catch (Exception ex) {
			CmLog.error(ex, "isFolderEmpty");
		}
		return ret;
	}
	
	/**
	 * Reason codes for showMessageAndClearDrive: only ClearDriveReasonForDelete selects the "drive
	 * deleted" text; every other value shows the access-denied text.
	 */
	public static final int ClearDriveReasonForLeaveGroup = 0;
	public static final int ClearDriveReasonForDelete = 1;
	// ドライブの削除をお知らせしたあと、ローカルのドライブのデータをクリアします。
	public static void showMessageAndClearDrive(Activity activity, String driveId, int reason) {

        Resources res = activity.getResources();
		String message;
		if (reason == ClearDriveReasonForDelete) {
			message = res.getString(R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text);
		} else {
			message = res.getString(R.string.Cabinet_SdMsgDriveAccessDenied);
		}
                
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.UiAlertDialogTheme);
		builder.setMessage(message);
		builder.setPositiveButton(res.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
					       // The drive is cleared only after the user presses OK; on success every
					       // cabinet view is reloaded, and a failure is ignored.
					       SdDriveManager.getInstance().clearDrive(driveId, false, new SdSuccessBlock() {
					    		           @Override
					    		           public Void call() throws Exception {
					    		               reloadAllView(activity);
					    	                   return null;
					    	           }
					       }, new SdFailureBlock() {
					        		       @Override
					        		       public Void call() throws Exception {
					        		      return null;
					        		}
					      });
				}
		});
		builder.setCancelable(false);
		showCabinetAlertDialog(activity, builder);
	}
	
	/**
	 * Casts each element to String; a non-String element throws ClassCastException.
	 */
	public static List<String> ObjectListToStringList(List<Object> src) {
		ArrayList<String> dst = new ArrayList<String>();
		for (Object item : src) {
			dst.add((String)item);
		}
		return dst;
	}
	
	/**
	 * A null driveId means the local store. The method reports whether the top level (null path)
	 * has at least one subfolder, treating a null list like an empty one.
	 */
	public static boolean hasFolder(String driveId) {
		if (driveId != null) {
			SdDriveManager sdDriveMgr = SdDriveManager.getInstance();
			SdDriveDocumentManager sdDocMgr = sdDriveMgr.getDocumentManagerByDriveId(driveId);
			List<SdFolderBean> lst = sdDocMgr.getSubFolderList(null);
			if (lst == null || lst.size() == 0) {
				return false;
			}
		} else {
			DmDocumentManager dm = DmDocumentManager.getInstance();
			List<TdFolderInfoBean> lst = dm.getSubFolderList(null);
			if (lst == null || lst.size() == 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean isDisplayedMultiFolders(String driveId, String docId) {
		boolean displayedMultiFolders = false;
		if (driveId == null) {
			DmDocumentManager dm = DmDocumentManager.getInstance();
			displayedMultiFolders = dm.isDisplayedMultiFolders(docId);
		} else {
			SdDriveManager sdDriveMgr = SdDriveManager.getInstance();
			SdDriveDocumentManager mgr = sdDriveMgr.getDocumentManagerByDriveId(driveId);
			displayedMultiFolders = mgr.isDisplayedMultiFolders(docId);
		}
		return displayedMultiFolders;
	}
	
	/**
	 * Picks the multi-select or single-note confirmation text; only the arguments used by the
	 * chosen branch need to be set.
	 */
	public static String prepareDeleteNoteMessage(boolean isMultiSelectMode, String driveID, List<String> docIDs, String docID) {
		
		String message;
		if (isMultiSelectMode) {
			message = prepareDeleteMultiNoteMessage(driveID, docIDs);
		} else {
			message = prepareDeleteSingleNoteMessage(driveID, docID);
		}
        return message;
	}
	
	/**
	 * The text depends on the store and on whether the note is shown in more than one folder:
	 * local notes get the ordinary delete wording, shared-drive notes get the permanent-delete
	 * wording.
	 */
	private static String prepareDeleteSingleNoteMessage(String driveID, String docID) {

        Resources res = CmUtils.getApplicationContext().getResources();
        String message;
        if (driveID == null) {
			if (isDisplayedMultiFolders(driveID, docID)) {
		        message = res.getString(R.string.Cabinet_Msg_Delete_Note_Multi_Folders);
			} else {
		        message = res.getString(R.string.Cabinet_Msg_Note_Delete_Message);
			}
        } else {
			if (isDisplayedMultiFolders(driveID, docID)) {
		        message = res.getString(R.string.Cabinet_Msg_Perfect_Delete_Note_Multi_Folders);
			} else {
		        message = res.getString(R.string.Cabinet_Msg_Delete_Permanent);
			}
        }
        return message;
	}

	/**
	 * Splits the selection into notes shown in several folders and the rest. If any note is in
	 * several folders, that header is used and those titles come first with a "* " prefix,
	 * followed by the others without it. addingNotes removes duplicates: for [d1, d2, d1] with d1
	 * in several folders the body is "* T1\nT2\n".
	 */
	private static String prepareDeleteMultiNoteMessage(String driveID, List<String> docIDs) {

        Resources res = CmUtils.getApplicationContext().getResources();
		
        StringBuilder message = new StringBuilder();
		List<String> multi = new ArrayList<String>();
		List<String> single = new ArrayList<String>();
		List<String> addingNotes = new ArrayList<String>();
		DmDocumentManager mgr = null;
		SdDriveDocumentManager sdmgr = null;
		if (driveID == null) {
			mgr = DmDocumentManager.getInstance();
		} else {
			SdDriveManager sdDriveMgr = SdDriveManager.getInstance();
			sdmgr = sdDriveMgr.getDocumentManagerByDriveId(driveID);
		}
		
		try {
			for (String docID : docIDs) {
				if (isDisplayedMultiFolders(driveID, docID)) {
					multi.add(docID);
				} else {
					single.add(docID);
				}
			}
			if (multi.size() > 0) {
				if (driveID == null) {
					message.append(res.getString(R.string.Cabinet_Msg_Delete_Note_Multi_Folders_2));
				} else {
					message.append(res.getString(R.string.Cabinet_Msg_Perfect_Delete_Note_Multi_Folders_2));
				}
				for (String docID : multi) {
					if (!addingNotes.contains(docID)) {
						addingNotes.add(docID);
						message.append("* ");
						message.append(getDocumentTitle(driveID, docID, sdmgr, mgr));
						message.append("\n");
					}
				}
				for (String docID : single) {
					if (!addingNotes.contains(docID)) {
						addingNotes.add(docID);
						message.append(getDocumentTitle(driveID, docID, sdmgr, mgr));
						message.append("\n");
					}
				}
			} else {
				if (driveID == null) {
					message.append(res.getString(R.string.Cabinet_Msg_Delete_Note_Multi_Select));
				} else {
					message.append(res.getString(R.string.Cabinet_Msg_Perfect_Delete_Note_Multi_Select));
				}
				for (String docID : docIDs) {
					if (!addingNotes.contains(docID)) {
						addingNotes.add(docID);
						message.append(getDocumentTitle(driveID, docID, sdmgr, mgr));
						message.append("\n");
					}
				}
			}
		} catch (Exception e) {}
		
		return message.toString();
	}
	
	/**
	 * Uses the manager that matches driveID; an empty title is returned when that manager is null.
	 */
	private static String getDocumentTitle(String driveID, String docID, SdDriveDocumentManager sdmgr, DmDocumentManager mgr) {
		if (driveID == null) {
			if (mgr != null) {
				return mgr.getDocumentInfo(docID).getTitle();
			}
		} else {
			if (sdmgr != null) {
				return sdmgr.getDocumentInfo(docID).getTitle();
			}
		}
		return "";
	}
	
	// 全てのDriveをClearします。isNoteCopyのときは、変更されたノートを先にローカルへコピーします。
	public static void clearAllDrive(boolean isNoteCopy) {
		SdDriveManager dmgr = SdDriveManager.getInstance();
		for (SdDriveBean bean : dmgr.getDriveAll()) {
			// Changed documents are copied to local storage before clearDrive, because clearing
			// removes the drive's local data.
			if(isNoteCopy){
				SdDriveDocumentManager ddmgr = dmgr.getDocumentManagerByDriveId(bean.getDriveId());
				ddmgr.copyChangedDocumentsToLocal();
			}
			dmgr.clearDrive(bean.getDriveId(), false, null, null);
		}
		// After every drive is cleared, the drive invitation list is cleared as well.
		dmgr.clearInviedDriveList();
	}
	
	/**
	 * Only activities that implement CabinetActivityInterface are reloaded; any other activity is
	 * left as it is.
	 */
	public static void reloadAllView(Activity activity) {
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).reloadAllView();
		}
	}
}
