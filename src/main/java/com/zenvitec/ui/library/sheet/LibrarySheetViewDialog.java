/*
 * Sheet library dialog built on the note library dialog: it loads and saves page data through the
 * sheet template manager instead of note templates, creates sheet page views, and applies a chosen
 * sheet to the editor. Selecting a part first checks compatibility. It then applies the sheet at
 * once for the add-page flow, or asks how to apply it. applySheetTemplate stores the file and
 * change type in the shared context before running the apply command. Downloads are registered as
 * sheet template metadata and flagged for contents sync. The last three methods convert between
 * shown page indexes and entries of m_libraryPageDataArray.
 */
package com.zenvitec.ui.library.sheet;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibrarySheetViewDialog extends LibraryNoteViewDialog {

    /**
     * Ways a sheet can be applied; the chosen value reaches the apply command through the context
     * entry sheetChangeType.
     */
    public enum SheetChangeType {
        AllPages,
        CurrentPage,
        CurrentPageAndAfter,
        Sheets,
        AddPage,
        AddCover,
        ChangeCover,
    }

    /**
     * Paired with savePageDataArray, which writes the same array back through the sheet template
     * manager.
     */
    protected List<Object> loadPageData() {
		//シートはノートブックに加えずここで取得
		return LbLibrarySheetTemplateManager.getInstance().loadPageDataArray();
	}

    @Override
    protected boolean useNoteTemplate() {
        // Returning false keeps the inherited dialog from using note templates for this library.
        return false;
    }

    protected LibraryPageView createViewClass(Context context, boolean isStore, Map<String, Object>pageDic){
		LibraryPageView libraryPageView = null;

		// Store pages get the sheet store view; every other page type gets the sheet page view.
		if (isStore) {
			libraryPageView = new LibrarySheetStorePageView(context);
		}
		else {
			libraryPageView = new LibrarySheetPageView(context);
		}
		// Pages are sized to the scroll view as it is measured at creation time.
		libraryPageView.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());
    	return libraryPageView;
    }

    /**
     * The store opened from this library is the sheet version.
     */
    protected LibraryStoreViewDialog createLibraryStoreViewDialog() {
    	return new LibrarySheetStoreViewDialog();
    }

    /**
     * isMain true gives the library title; false gives the part info title.
     */
    protected int dialogTitleId(boolean isMain){
		if(isMain){
			return R.string.Library_Sheet_Title;
		}
		else{
			return R.string.Library_Sheet_ContextMenu_PartInfo;
		}
	}

    protected void updateTextLabel(){
		if(m_titleLabel != null && m_imgView != null){
			int stringId = 0;
			int imageId = 0;

			// Only store, history, extension and bookmark pages change the label and icon; any
			// other type returns early and leaves both unchanged.
			switch (this.pageTypeOfIndex(this.getCurrentIndex())) {

	        case LbPageType_STORE:
	        	stringId = R.string.Library_Sheet_Title_Store;
				imageId = R.drawable.library_icon_store;
	        	break;

	        case LbPageType_HISTORY:
	        	stringId = R.string.Library_Sheet_Title_History;
	        	imageId = R.drawable.library_icon_history;
	        	break;
	        case LbPageType_EXTENSION:
	        	// The extension page takes its text from tabButtonStringId but shows the system
	        	// icon.
	        	stringId = this.tabButtonStringId();
	        	imageId = R.drawable.library_icon_system;
	        	break;
	        case LbPageType_BOOKMARK:
	        	stringId = R.string.Library_Sheet_Title_Bookmark;
	        	imageId = R.drawable.library_icon_bookmark;
	        	break;

	        default:
	        	return;
			}

			Resources res = getResources();
	        m_titleLabel.setText(res.getString(stringId));
			m_imgView.setImageResource(imageId);
		}
	}

    protected String systemOptionKeyCurrentPage() {
		return "LibrarySheetCurrentPage";
	}

	/**
	 * Default for the saved current page when nothing is stored; index 2 is also the shown page
	 * that covers data entries 2 and 3 in the mapping below.
	 */
	protected int systemOptionKeyCurrentPageDefault() {
		return 2;
	}

    protected String systemOptionKeyLastAccessId() {
		return "LibrarySheetLastaccessId";
	}

    protected int maxDisplayCount(){
    	return Integer.MAX_VALUE;  // シートは上限なし
    }

    @Override
    protected void savePageDataArray() {
    	// シートはノートブックに加えずここで保存
    	LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray);
    }

    public void selectPart(final Map<String, Object> partDic) {
        boolean isCompatibility = NtCompatibilityUtil.isCompatibilityForLibraryDLG(partDic, NtCompatibilityUtil.CompatibleType.Sheet);
        if (!isCompatibility) {
            // 互換性がない場合は何もしない
            return;
        }

        // シートを適用する
        String entityId = (String)partDic.get("entityId");
        // May be null; the page count then stays 1 and the three-way choice is offered.
        final File storageFile = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(entityId);

        // An AddPage request already in the context applies the sheet at once, without the choice
        // dialog or the duplicate-dialog check.
        SheetChangeType changeType = (SheetChangeType)m_context.getExtData("sheetChangeType");
        if(changeType != null && changeType == SheetChangeType.AddPage) {
            applySheetTemplate(partDic, storageFile, SheetChangeType.AddPage);
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("LibrarySheetViewDialog#selectPart");
        // A dialog still showing under this tag blocks a second one.
        if (fragment != null)
            return;

        int pageCount = 1;

        if (storageFile != null) {
            // The number of pages in the template's state file decides which dialog is shown.
            pageCount = NtEditorWindowController.getInstance().pageCountFromStatefile(storageFile);
        }

        Resources res = getResources();

        String message = res.getString(R.string.Library_Sheet_SelectAlert_Msg);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);

        alertDialogBuilder.setTitle(message);
        // A multi-page template, for example one with 3 pages, can only be applied as whole
        // sheets; a one-page template offers all pages, current page, or current page and after.
        if (pageCount > 1) {
        	alertDialogBuilder.setPositiveButton(res.getString(R.string.Library_Sheet_SelectAlert_Sheets), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
                    applySheetTemplate(partDic, storageFile, SheetChangeType.Sheets);
                }
	        });
        	alertDialogBuilder.setNegativeButton(res.getString(R.string.Library_Sheet_SelectAlert_Cancel), null);
        }
        else {
            CharSequence[] items = { res.getString(R.string.Library_Sheet_SelectAlert_AllPages), res.getString(R.string.Library_Sheet_SelectAlert_CurrentPage),
                    res.getString(R.string.Library_Sheet_SelectAlert_CurrentPageAndAfter), res.getString(R.string.Msg_CANCEL) };
            // Item positions match the items array: 0 all pages, 1 current page, 2 current page
            // and after, and 3 cancel, which applies nothing; any other position falls through
            // default to AllPages.
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SheetChangeType changeType = SheetChangeType.AllPages;
                    switch (which) {
                    default:
                    case 0:
                        break;
                    case 1:
                        changeType = SheetChangeType.CurrentPage;
                        break;
                    case 2:
                        changeType = SheetChangeType.CurrentPageAndAfter;
                        break;
                    case 3:
                        return;
                    }
                    applySheetTemplate(partDic, storageFile, changeType);
                }
            });
        }

        UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
        alertDialog.show(fragmentManager, "LibrarySheetViewDialog#selectPart");

    }

    void applySheetTemplate(Map<String, Object> partDic, File storageFile, SheetChangeType sheetChangeType) {
        // The entity id whose use date is updated comes from selectPartInner.
        String entityId = selectPartInner(partDic);

        LbLibrarySheetTemplateManager libSheetTemplateManager = LbLibrarySheetTemplateManager.getInstance();

        // 利用日時を変更
        libSheetTemplateManager.updateSheetTemplateUseDate(entityId);

        // Both values must be in the context before the command runs, because the command is given
        // m_context.
        m_context.setExtData("storageFile", storageFile);
        m_context.setExtData("sheetChangeType", sheetChangeType);
        NtEditorWindowController window = NtEditorWindowController.getInstance();
        // With no editor instance, the use date is still updated but no sheet is applied.
        if (window != null){
	        window.getCommandManager().execCommand(NtCommand.CMD_APPLY_SHEETTEMPLATE, m_context);
        }
    }

    protected void addBookmarkAfterExec(String entityId, boolean isBookmark, boolean isClose) {
    	// The bookmark flag is stored at once; the bookmark page data is written only when isClose
    	// is true.
    	LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateBookmarked(entityId, isBookmark);
    	if(isClose){
    		LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray, LbConstants.LbPageType.LbPageType_BOOKMARK);
    	}
    }

    /**
     * Deletion goes straight to the sheet template manager by entity id.
     */
    protected void deleteItem(String entityId) {
    	LbLibrarySheetTemplateManager.getInstance().deleteSheetTemplate(entityId);
    }

    public void partInfo(final Map<String, Object> partDic) {
        String entityId = (String)partDic.get("entityId");
	    String title = (String)partDic.get("title");
        partInfoInner(entityId, partDic, title);
    }


    protected void updateItemName(String entityId, String name) {
        // A null name is stored as an empty string, so neither the manager nor the part titles
        // receive null from here.
        if (name == null)
        {
            name = "";
        }
        LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateName(entityId, name);
        // 全ページのパーツのタイトルを更新する
        updateAllPagePartViewTitle(entityId, name);
    }


	@Override
	protected Map<String, Object> downloadProductDic(String productID, String downloadURL) {
		// Download and update checks both delegate to the sheet template manager, which is given
		// this dialog for the download.
		return LbLibrarySheetTemplateManager.getInstance().downloadProduct(productID, downloadURL, this);
	}

	@Override
	protected boolean isNeedUpdate(String entityId, Map<String,Object> jsonPartDic, boolean isTrial ) {
		return LbLibrarySheetTemplateManager.getInstance().needUpdate(entityId, jsonPartDic, isTrial);
	}


	@Override
	protected Map<String, Object> registerDounloadContent(File sheetsDownloadDir, Map<String, Object> jsonPartDic, Map<String, Object> productDic,
							String entityId, boolean isUpdate, LbConstants.DownloadMode downloadMode, String productLocale) {

		// Stays null when registration fails, and that null is what the caller receives.
		Map<String,Object> sheetTemplateDic = null;
		// The metadata's trial flag is true only for DownloadMode.Trial; on success the entity is
		// flagged for a sync update and its part dictionary is built.
		LbLibrarySheetTemplateManager libSheetTemplateManager = LbLibrarySheetTemplateManager.getInstance();

		// The part file name comes from the JSON part entry and is resolved inside the download
		// directory.
		File partFile = new File(sheetsDownloadDir, (String)jsonPartDic.get("partFile"));	// ＤＬＤＡＴデータへのパス

		// メタデータを作成
		DmLibrarySheetTemplateMetaData metaData = libSheetTemplateManager.createLibraryDownloadSheetTemplateMetaData(jsonPartDic, productDic, (downloadMode == LbConstants.DownloadMode.Trial), productLocale);
		// 登録
		if(libSheetTemplateManager.registerLibrarySheetTemplateFromFile(partFile, metaData, entityId, isUpdate)){

			// コンテンツ同期の[更新]にフラグ追加
			DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);

			// dictionaryを作成
			sheetTemplateDic = libSheetTemplateManager.createPartDic(metaData);
		}
		else{
			CmLog.debug("[NtLibraryNoteViewDialog] sheetTemplate regist FAILED! entityId="+ entityId);
		}

		// Null on failure; otherwise the part dictionary built from the registered metadata.
		return sheetTemplateDic;
	}

	@Override
	protected LibraryPageViewEx createViewExClass(Context context, List<Object>pageDataArray) {
		LibraryPageViewEx libraryPageViewEx = new LibrarySheetPageViewEx(context);
		libraryPageViewEx.createContents(context, this, pageDataArray, m_scrollView.getWidth(), m_scrollView.getHeight());
		return libraryPageViewEx;
	}

	@Override
	protected List<Object> pageDataArrayArrayForPageViewEx() {
		// Entries 2 (system) and 3 (download) of m_libraryPageDataArray follow the category order
		// of LibrarySheetPageViewEx; without downloads only the system entry is passed.
		List<Object> pageDataArrayArray = new ArrayList<Object>();
		if (hasDownload() == false) {
			pageDataArrayArray.add(m_libraryPageDataArray.get(2));
		}
		else {
			pageDataArrayArray.add(m_libraryPageDataArray.get(2));
			pageDataArrayArray.add(m_libraryPageDataArray.get(3));
		}
		return pageDataArrayArray;
	}

	/**
	 * The count is one less than the number of data entries because entries 2 and 3 share one
	 * shown page; for example, 5 entries give 4 pages.
	 */
	protected int getPageCount() {
		// 注意：システムがひとつの前提
		return m_libraryPageDataArray.size() -1;
	}

	protected int pageDataArrayIndexFromPageIndex(int nPageIndex) {
		// 注意：システムがひとつの前提
		int nPageDataArrayIndex = nPageIndex;
		// Pages after index 2 skip data entry 3, so page 3 maps to entry 4; pages 0 to 2 keep the
		// same index.
		if (nPageIndex > 2)	nPageDataArrayIndex++;
		return nPageDataArrayIndex;
	}

	protected int pageIndexFromPageDataArrayIndex(int nPageDataArrayIndex) {
		// 注意：システムがひとつの前提
		int nPageIndex = nPageDataArrayIndex;
		// Entries 2 and 3 both map to page 2; later entries shift down by one, so entry 5 gives
		// page 4; entries below 2 keep their index.
		if (nPageIndex >= 2) {
			if (nPageIndex < 4) {
				nPageIndex = 2;
			}
			else {
				nPageIndex--;
			}
		}
		return nPageIndex;
	}
}
