/*
 * Runs the note-sheet (style) library dialog by filling in the sheet-template specifics for the
 * shared library dialog base class. Page data is loaded from and saved back to the
 * LbLibrarySheetTemplateManager singleton, and the same manager handles bookmark, delete, rename,
 * download and registration of templates. Choosing a compatible part records it as most recent and
 * issues a create-document command, either to the open editor or to the cabinet node view. Data
 * entries 2 and 3 (extension and store-extension) share one displayed page, and the index-mapping
 * methods at the end keep page numbers and data indexes in step.
 */
package com.zenvitec.ui.library.note;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.CabinetNodeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//ノートのライブラリviewフラグメント
public class LibraryNoteViewDialog extends LibraryViewDialog {

	@Override
	protected boolean useFooter() {
		// The footer is shown only when CmUtils reports a tablet-size screen.
		return CmUtils.isTabletSize();
	}
	
	@Override
	protected boolean useNoteTemplate() {
		return true;
	}
	
	@Override
	protected List<Object> loadPageData() {
		// The returned list becomes the page data that savePageDataArray later writes back through
		// the same manager.
		return LbLibrarySheetTemplateManager.getInstance().loadPageDataArray();
	}
	
	@Override
	protected LibraryPageView createViewClass(Context context, boolean isStore, Map<String, Object> pageDic) {
		LibraryPageView view;
		// Store pages and local pages use different view classes, but both build their contents
		// sized from m_scrollView's current width and height.
		if (isStore) {
			view = new LibraryNoteStorePageView(context);
		} else {
			view = new LibraryNotePageView(context);
		}
		//contentsエリアの生成
		view.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());
		
		return view;
	}
	
	@Override
	protected LibraryStoreViewDialog createLibraryStoreViewDialog() {
		return new LibraryNoteStoreViewDialog();
	}
	
	@Override
	protected int dialogTitleId(boolean isMain) {
		return isMain?R.string.Library_Note_Title:R.string.Library_Note_ContextMenu_PartInfo;
	}

	@Override
	protected int getTabButtonStringId(){
		return R.string.Library_Tab_Style;
	}
	
	@Override
	protected void updateTextLabel() {
		if(m_titleLabel == null || m_imgView==null) return;

		int imgId;
		int strId;
		// The title and icon follow the page type of the current page; any type not listed returns
		// early and leaves the label and image unchanged.
		switch (pageTypeOfIndex(getCurrentIndex())) {
		case LbPageType_HISTORY:
			imgId = R.drawable.library_icon_history;
			strId = R.string.Library_Note_Title_History;
			break;
		case LbPageType_BOOKMARK:
			imgId = R.drawable.library_icon_bookmark;
			strId = R.string.Library_Note_Title_Bookmark;
			break;
		case LbPageType_EXTENSION:
			imgId = R.drawable.library_icon_system;
			// The extension page reuses the tab button string rather than its own title string.
			strId = tabButtonStringId();
			break;
		case LbPageType_STORE:
			imgId = R.drawable.library_icon_store;
			strId = R.string.Library_Note_Title_Store;
			break;
		default:
			return;
		}
		
		Resources res = getResources();
		m_titleLabel.setText(res.getString(strId));
		m_imgView.setImageResource(imgId);	
	}
	
	@Override
	protected int tabButtonStringId() {
		return R.string.Library_Tab_Style;
	}
	
	@Override
	protected String systemOptionKeyCurrentPage() {
		return "LibrarySheetCurrentPage";
	}
	
	@Override
	protected int systemOptionKeyCurrentPageDefault() {
		return 2;
	}
	
	@Override
	protected String systemOptionKeyLastAccessId() {
		return "LibrarySheetLastaccessId";
	}
	
	@Override
	protected int maxDisplayCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	protected void savePageDataArray() {
		LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray);
	}
	
	@Override
	public void selectPart(Map<String, Object> partDic) {
		//再利用できるかチェック
		boolean isCompatible = NtCompatibilityUtil.isCompatibilityForLibraryDLG(partDic, NtCompatibilityUtil.CompatibleType.Sheet);
		if (isCompatible){
			//再利用できる
			String entityId = selectPartInner(partDic);
			LbLibrarySheetTemplateManager manager = LbLibrarySheetTemplateManager.getInstance();
			manager.updateSheetTemplateUseDate(entityId);
			//デフォルトユーザーオプションにシートID保存
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			// Saving the sheet id and removing the note template id leaves the sheet as the only
			// most-recent choice.
			defaults.setValue("MostRecentUsedSheetId", entityId);
			defaults.removeValue("MostRecentUsedNoteTemplateId");
			//ドキュメント生成
			m_context.setExtData("entityId", entityId);
			File file = manager.getLibrarySheetTemplateFile(entityId);
			m_context.setExtData("storageFile", file);
			NtEditorWindowController  window = NtEditorWindowController.getInstance();
			// An editor window with an open document gets the command first; otherwise the cabinet
			// node view fragment gets it. If that fragment or its command manager is missing,
			// nothing is created.
			if (window!=null && window.getDocument()!=null){
				//開いているドキュメントにコマンドを発行
				window.getCommandManager().execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
			} else {
				//ディスクライブラリーのCabinetNodeViewにコマンドを発行
				CabinetNodeViewFragment nodeViewFragment = (CabinetNodeViewFragment)getFragmentManager().findFragmentById(R.id.cabinet_node_view);
				if (nodeViewFragment!=null){
					NtCommandManager cmdMgr = nodeViewFragment.getCommandManager();
					if (cmdMgr!=null){
						cmdMgr.execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
					}
				}
			}
		}
	}
	
	@Override
	protected void addBookmarkAfterExec(String entityId, boolean bookmarked, boolean needSave) {
		// The bookmark flag is always updated, but page data is saved only when needSave is true,
		// and then only for the bookmark page type.
		LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateBookmarked(entityId, bookmarked);
		//ライブラリーデータもここで保存する
		if (needSave) LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray, LbConstants.LbPageType.LbPageType_BOOKMARK);
	}
	
	@Override
	protected void deleteItem(String entityId) {
		LbLibrarySheetTemplateManager.getInstance().deleteSheetTemplate(entityId);	
	}
	
	@Override
	public void partInfo(Map<String, Object> partDic) {
		// A title equal to the localized "no title" string is cleared to empty before the info
		// view is built.
		String entityId = (String)partDic.get("entityId");
		String title = (String)partDic.get("title");
		Resources res = getResources(); 
		if (title != null && title.equals(res.getString(R.string.Cabinet_NoTitle))){
			title = "";
		}
		partInfoInner(entityId, partDic, title);
	}
	
	@Override
	protected void updateItemName(String entityId, String name) {
		//更新 名前
		try {
			// A null or empty name is replaced with the localized "no title" string, the reverse
			// of what partInfo does.
			if (name==null || name.length()==0){
				Resources res = getResources();		
				name = res.getString(R.string.Cabinet_NoTitle);
			}
			// A user template that maps to a document is renamed in the document metadata and the
			// note list label; otherwise the sheet template itself is renamed.
			String docEntityId = DmLibraryDocumentTemplateMetaDataManager.getInstance().getDocumentIdFromUserTemplateEntityId(entityId);
			if (docEntityId != null){      //ドキュメントの場合
				//DMとDEC情報の更新
				DmDocumentManager mgr = DmDocumentManager.getInstance();
				DmDocumentMetaData info = mgr.getDocumentInfo(docEntityId);
				info.setTitle(name);
				mgr.updateDocumentInfo(info);
				//UIの表示ラベルの更新
				NoteListViewFragment noteList = (NoteListViewFragment)getFragmentManager().findFragmentById(R.id.cabinet_node_view);
				if (noteList != null){
					noteList.refreshNoteViewTitle(docEntityId, name);
				}
			} else {   //ライブラリパーツの場合
				LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateName(entityId, name);
			}
			//update title
			updateAllPagePartViewTitle(entityId, name);
		} catch (Exception e) {
			// Any exception skips the remaining steps, including the page title update, and shows
			// the error alert.
			CmLog.error(e, "[LibraryNoteViewDialog] updateItemName ERROR!");
			//エラーメッセージ
			alertErrorMessage();
		}
	}
	
	@Override
	protected Map<String, Object> downloadProductDic(String productId, String productURL){
		return LbLibrarySheetTemplateManager.getInstance().downloadProduct(productId, productURL, this);
	}
	
	@Override
	protected boolean isNeedUpdate(String entityId, Map<String, Object> jsonPartDic, boolean isTrial) {
		return LbLibrarySheetTemplateManager.getInstance().needUpdate(entityId, jsonPartDic, isTrial);
	}
	
	@Override
	protected Map<String, Object> registerDounloadContent(File tempDir, Map<String, Object> jsonPartDic, Map<String, Object> productDic, String entityId, boolean isExist, LbConstants.DownloadMode mode, String clientLocale) {
		LbLibrarySheetTemplateManager manager = LbLibrarySheetTemplateManager.getInstance();
		// The part file name comes from the "partFile" entry of the downloaded JSON and is
		// resolved inside tempDir.
		File partFile = new File(tempDir, (String) jsonPartDic.get("partFile"));
		// The trial flag is true only for DownloadMode.Trial; every other mode registers as
		// non-trial.
		DmLibrarySheetTemplateMetaData documentTemplateMeta = manager.createLibraryDownloadSheetTemplateMetaData(jsonPartDic, productDic, (mode==LbConstants.DownloadMode.Trial)?true:false, clientLocale);
		// On success the entity is marked for a contents sync and a new part dictionary is
		// returned; on failure null is returned after a debug log.
		if (manager.registerLibrarySheetTemplateFromFile(partFile, documentTemplateMeta, entityId, isExist)){
			//ContentsSyncDataをセット
			DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
			return manager.createPartDic(documentTemplateMeta);
		} else {
			CmLog.debug("[NtLibraryNoteViewDialog] documentTemplate regist FAILED! entityId="+entityId);
			return null;
		}
	}
	
	@Override
	protected String completedAlertMessageFormat(boolean isPurchased) {
		Resources res = getResources();
		// Purchased products get the purchase message; plain downloads get the download-with-count
		// message.
		return res.getString((isPurchased)?R.string.Library_Store_Msg_Purchased_Style_Product:R.string.Library_Store_Msg_Download_Style_WithNum);
	}
	
	protected void updateAllPagePartViewTitle(String entityId, String title)
	{
		// Scans every page's parts and retitles the first part on each page whose entityId
		// matches, then refreshes that page's view by page type and part index.
		int pageDataArrayIndex = 0;
		for (Object ob : m_libraryPageDataArray) {
			Map<String, Object> pageDic = (Map<String, Object>) ob;
			List<Object> partsArray = (List<Object>) pageDic.get("partsArray");
			if(partsArray != null){
				for(int partIndex=0; partIndex<partsArray.size(); partIndex++){
					Map<String, Object> partDic = (Map<String, Object>) partsArray.get(partIndex);
					String id = (String) partDic.get("entityId");
					// Parts without an entityId are skipped, so a null id never reaches equals.
					if(id == null || entityId.equals(id) == false) continue;
					// The title is set on the shared part dictionary, so later views built from
					// this page data show the new name.
					partDic.remove("title");
					partDic.put("title", title);

					// The data index is turned into a page index, so a match in data entry 3
					// refreshes the merged page 2.
					int pageIndex = pageIndexFromPageDataArrayIndex(pageDataArrayIndex);
					LibraryPageView pageView = pageViewOfIndex(pageIndex);
					if(pageView != null){
						pageView.updatePartViewTitle((LbConstants.LbPageType) pageDic.get("type"), partIndex);
					}
					break;
				}
				pageDataArrayIndex++;
			}
		}
	}
	
	protected void alertErrorMessage() {
		//ダイアログの重複表示チェック
		FragmentManager fm = getFragmentManager();
		// The fixed tag allows at most one of these error dialogs to be shown at a time.
		String tag = LibraryNoteViewDialog.class.getSimpleName() + "#alertErrorMessage";
		if(fm.findFragmentByTag(tag) == null){
			//エラーダイアログ表示
			Resources res = getResources();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
			alertDialogBuilder.setTitle(res.getString(R.string.Library_Note_Title));
			alertDialogBuilder.setMessage(res.getString(R.string.Library_Note_Msg_Delete_Error));
			alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK),null);
			UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
			alertDialog.show(fm, tag);
		}
	}
	
	//マルチライブラリ対応。まとまりのあるビューを作る
	@Override
	protected LibraryPageViewEx createViewExClass(Context context, List<Object>pageDicArray) {
		//contentsエリアの生成
		LibraryPageViewEx pageViewEx = new LibraryNotePageViewEx(context);
		// The merged view gets its page list from pageDataArrayArrayForPageViewEx and is sized
		// like the single-page views.
		pageViewEx.createContents(context, this, pageDicArray, m_scrollView.getWidth(), m_scrollView.getHeight());
		return pageViewEx;
	}
	
	@Override
	protected List<Object> pageDataArrayArrayForPageViewEx() {
		List<Object> list = new ArrayList<Object>();
		
		// Without downloads only the extension entry (index 2) is shown; with downloads, entries 2
		// and 3 are combined into one view.
		if (!hasDownload()){
			//set Extension page
			list.add( m_libraryPageDataArray.get(2) );//extension
		} else {
			//set Store-Extension page
			list.add( m_libraryPageDataArray.get(2) );//extension
			list.add( m_libraryPageDataArray.get(3) );//store-extension
		}
		return list;
	}
	
	@Override
	protected int getPageCount() {
		// Entries 2 and 3 share one page, so there is one fewer page than data entries; for
		// example, 5 entries give 4 pages.
		return m_libraryPageDataArray.size() - 1;
	}
	
	@Override
	protected int pageDataArrayIndexFromPageIndex(int pageIndex){
		// Pages 0 to 2 keep their index and later pages shift up by one; for example, page 2 maps
		// to entry 2 and page 3 maps to entry 4.
		return (pageIndex>2)?pageIndex+1:pageIndex+0;//maarge extension and store-extension
	}
	
	@Override
	protected int pageIndexFromPageDataArrayIndex(int pageDataArrayIndex) {
		//extension と store-extension とを合体する
		int index;
		// For example, entry 1 gives page 1, entries 2 and 3 both give page 2, and entry 4 gives
		// page 3.
		if (pageDataArrayIndex >= 2 && pageDataArrayIndex < 4 ){
			index = 2;
		} else if(pageDataArrayIndex >= 4) {
			index = pageDataArrayIndex - 1;
		} else {
			index = pageDataArrayIndex;
		}
		return index;
	}
	
}
