/*
 * Lists locally stored background images for either a sheet or a cover, previews the current
 * background and applies the image the user picks. A working copy of the paper-background settings
 * lives in m_param. Callers fill it through setParam, setBgImageParams or setBackground, and it is
 * saved to and restored from the instance-state Bundle. On a pick, selectPart builds both m_param
 * and a BGImageParams from the item's map. For a sheet it then runs the background-setting
 * command; for a cover it goes through addCover to applySheetTemplate, which loads a CmContext and
 * executes the cover-insert command. The store, download, bookmark and paging hooks of the base
 * dialog return fixed or empty results, so everything appears on one locally loaded page.
 */
package com.zenvitec.ui.library.bgimage;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LibraryBgImageを表示するクラス.
 */
public class LibraryBgImageViewDialog extends LibraryViewDialog{

	/**
	 * Besides naming the dialog, this is the Bundle key under which m_param is saved and restored.
	 */
	public static String TAG = "LibraryBgImageViewDialog";
	/**
	 * Rebuilt on every selectPart call; only the cover path reads it, by passing it to addCover.
	 */
	private NtPageController.BGImageParams m_bgImageParams;
	private PaperBackground m_dlgPaperBackground;
	private UiButton m_selectFromAlbumButton;
	/**
	 * Nothing in this class sets this to false, so loadPageData always reaches the manager here;
	 * when it is false, an empty list is returned instead.
	 */
	private boolean m_isInitializeSettingFinished = true;
	/**
	 * Picks the dialog title and which data set loads. It also decides whether a selection changes
	 * the sheet background or inserts a cover.
	 */
	private boolean m_isSheet = true;											// true = sheet, false = cover
	private ImageView m_preview;
	/**
	 * This object is handed to the PaperBackground dialog from the footer button and placed in the
	 * command context by selectPart.
	 */
	private UiPaperSettingsParam m_param = new UiPaperSettingsParam(); // 表示しているリソースの現在セットされている背景の情報

	// コンストラクタ
	public LibraryBgImageViewDialog(){
		// The store is turned off because the items come from local data rather than a server.
		setUseStore(false);
	}
	// setさせる系
	public void setIsSheet(boolean is){
		m_isSheet = is;
	}
	/**
	 * The bitmap is duplicated so the caller can change or recycle its own copy without touching
	 * ours. When the incoming bitmap is null, the old m_param.bgImage is kept rather than cleared.
	 * The preview is not refreshed here.
	 */
	public void setParam(UiPaperSettingsParam param){
		// bitmapはコピーしておく
		if(param.bgImage != null){
		m_param.bgImage = Bitmap.createBitmap(param.bgImage);
		}
		m_param.bgImageLayout = param.bgImageLayout;
		m_param.bgImageJpeg = param.bgImageJpeg;
		m_param.bgImageUsed = param.bgImageUsed;
		m_param.bgImageResHigh = param.bgImageResHigh;
		m_param.bgImageUri = param.bgImageUri;
		m_param.bgImagePresetNo = param.bgImagePresetNo;
	}
	/**
	 * A null argument leaves m_param unchanged. Only a PNG MIME type forces bgImageJpeg to false;
	 * any other type keeps the previous flag. The preset number and URI are reset, so the bitmap
	 * decoded from the blob becomes the only image source.
	 */
	public void setBgImageParams(NtPageController.BGImageParams param){
		if(param != null){
			m_param.bgImageLayout = param.Style_2;
			if("image/png".equals(param.ImageBlob.getMimeType())) {
				m_param.bgImageJpeg = false;
			}
			m_param.bgImageUsed = true;
			m_param.bgImage = ImageUtils.createBitmapFromBlob(param.ImageBlob, 64, 64, ImageUtils.getBitmapSizeFromBlob(param.ImageBlob));
			m_param.bgImagePresetNo = -1;
			m_param.bgImageUri = null;
		}
	}
	/**
	 * Unlike setParam, this clears the bitmap when bgImageUsed is false, even if a bitmap was
	 * passed. The preview is updated only once onCreateDialog has created it.
	 */
	public void setBackground(UiPaperSettingsParam param){

		// コピー
		m_param.bgImageUsed	 = param.bgImageUsed;
		m_param.bgImageResHigh = param.bgImageResHigh;
		m_param.bgImageJpeg	 = param.bgImageJpeg;
		m_param.bgImageLayout = param.bgImageLayout;
		m_param.bgImageUri = param.bgImageUri;
		m_param.bgImagePresetNo = param.bgImagePresetNo;
		if((param.bgImageUsed == true) && param.bgImage != null) {
			m_param.bgImage = Bitmap.createBitmap(param.bgImage);
		}
		else
			m_param.bgImage = null;

		if(m_preview != null) {
			if(m_param.bgImage != null)
				m_preview.setImageBitmap(m_param.bgImage);
			else
				m_preview.setImageBitmap(null);
		}
	}

	// データをサーバからとるのではなく、ローカルからとってくる
	public void configurePage() {
		// Loads synchronously from the local manager, so the result is ready as soon as this
		// returns.
		m_libraryPageDataArray = loadPageData();
	}
	@Override
	protected List<Object> loadPageData() {
		if(!m_isInitializeSettingFinished)	return new ArrayList<Object>();
		else{
			// The manager returns the sheet list or the cover list depending on m_isSheet.
			return LbLibraryBgImageManager.getInstance().loadPageDataArray(m_isSheet);
		}
	}
	@Override
	protected boolean needActivityDisposeByActivityRecover(){return false;}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Context _context = getActivity();
		// On recreation, m_param and m_isSheet are read back and the page data is reloaded before
		// super.onCreateDialog runs. This replaces whatever setParam put in m_param.
		if(savedInstanceState != null){
			m_param = savedInstanceState.getParcelable(TAG);
			m_isSheet = savedInstanceState.getBoolean("isSheet");
			configurePage();
		}
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The preview view is created once and kept. Later setBackground calls then update it
		// directly.
		if(m_preview == null)
			m_preview = new ImageView(_context);
		if(m_preview != null && m_param.bgImage != null) {
			m_preview.setImageBitmap(m_param.bgImage);
		}
		else
			m_preview.setImageBitmap(null);

		restoreInstanceStateIfAvailable(dialog);
		return dialog;
	}
	@Override
	protected boolean useFooter(){ return true;}
	@Override
	protected void setupFooter(Context context) {
		Resources res = getResources();
		// アルバムから選択ボタンを作成
		m_selectFromAlbumButton = new UiButton(1, context);
		m_selectFromAlbumButton.setMainTitle(res.getText(R.string.SheetBackGround_Image_Album));
		m_selectFromAlbumButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A fresh PaperBackground dialog is made on each click and given the same
						// sheet flag and m_param.
						m_dlgPaperBackground = new PaperBackground();
						m_dlgPaperBackground.setIsSheet(m_isSheet);
						m_dlgPaperBackground.set_param(m_param);
						m_dlgPaperBackground.show(getFragmentManager(),"PaperBackground");
					}
				}
			);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		_footer.addView(m_selectFromAlbumButton, lp);
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(outState != null){
			// The base-class reconstruct flag is stored together with the two values that
			// onCreateDialog reads back.
			outState.putBoolean(Key_ReconstructDialogFlag, true);
			outState.putBoolean("isSheet",m_isSheet);
			outState.putParcelable(TAG,m_param);
		}
	}
	@Override
	protected LibraryPageView createViewClass(Context context, boolean isStore, Map<String, Object> pageDic){
		// Every page uses LibraryBgImagePageView, sized to the scroll view's current width and
		// height.
		LibraryPageView pageView = new LibraryBgImagePageView(context);
		pageView.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());
		return pageView;
	}
	@Override
	protected LibraryStoreViewDialog createLibraryStoreViewDialog() {
		return super.createLibraryStoreViewDialog();
	}
	@Override
	protected int dialogTitleId(boolean mainFlag){
		// Sheets get the background-property title; covers get the cover select-and-insert title.
		if(m_isSheet){
			return R.string.Menu_Background_Prop;
		}else{
			return R.string.SelectCoverAndInsertMenu;
		}
	}
	@Override
	protected void updateTextLabel(){}
	@Override
	protected int getTabButtonStringId(){return 0;}

	@Override
	protected String systemOptionKeyCurrentPage(){return "LibraryBgImageCurrentPage";}
	@Override
	protected int systemOptionKeyCurrentPageDefault(){ return 2;}
	@Override
	protected String systemOptionKeyLastAccessId(){ return "LibraryBgImageLastaccessId"; }

	/**
	 * The extended page view is not used: there is no data for it, and createViewExClass returns
	 * null.
	 */
	@Override
	protected List<Object> pageDataArrayArrayForPageViewEx(){
		return new ArrayList<Object>();
	}
	@Override
	protected int maxDisplayCount(){
		return Integer.MAX_VALUE;
	}
	@Override
	protected int tabButtonStringId(){
		return 0;
	}
	@Override
	protected LibraryPageViewEx createViewExClass(Context context, List<Object> pageDicArray){
		return null;
	}
	@Override
	protected void savePageDataArray(){}
	/**
	 * One page only, so both index mappings always return 0.
	 */
	@Override
	protected int getPageCount(){return 1;}
	@Override
	protected int pageDataArrayIndexFromPageIndex(int pageIndex){return 0;}
	@Override
	protected int pageIndexFromPageDataArrayIndex(int pageDataArrayIndex){return 0;}
	@Override
	protected boolean useArrangementMode(){ return false; }
	/**
	 * Deleting, renaming and bookmarking do nothing, because local background images are not
	 * editable here.
	 */
	@Override
	protected void deleteItem(String resourceId) {}
	@Override
	protected void updateItemName(String bookmarkId,String newName) {}
	@Override
	protected void addBookmarkAfterExec(String resourceId,boolean setBookmark, boolean isRemoteBookmarks){}
	@Override
	public void partInfo(Map<String, Object> partDic) {}
	/**
	 * There are no server updates or downloads. These return false and empty maps so the
	 * base-class flow finds nothing to do.
	 */
	@Override
	protected boolean isNeedUpdate(String entityId, Map<String, Object> serverDic, boolean downloadStoreLibrary){
		return false;
	}
	@Override
	protected Map<String, Object> registerDounloadContent(File tmpFile, Map<String, Object> serverDic, Map<String, Object> partDic,
			String billingResultsHash, boolean pickupFree, LbConstants.DownloadMode downloadMode, String certAuthString){
		return new HashMap<String, Object>();
	}
	@Override
	protected Map<String, Object> downloadProductDic(String productsArrayString, String partsArrayString){
		return new HashMap<String, Object>();
	}

	@Override
	public void selectPart(Map<String, Object> partDic) {
		// selectPartInner returns the selected entity id, which is stored in m_context under
		// "entityId".
		String entityId = super.selectPartInner(partDic);
		// 現在の選択したアイテムの情報を取り出す
		String path = null;
		if(partDic.containsKey("imagePath")){			// 選択したアイテムのpath
			Object obj = partDic.get("imagePath");
			// Only a String path counts; a missing key or any other type is treated as "no
			// background image".
			if(obj instanceof String) path = (String)obj;
		}
		// Falls back to TILED only when the key is absent.
		UnBGImageUnit.Style style = UnBGImageUnit.Style.TILED; // 指定がなければタイルド
		if(partDic.containsKey("imageStyle")){
			style = (UnBGImageUnit.Style)partDic.get("imageStyle");
		}
		m_context.setExtData("entityId", entityId);
		// No path means the background is switched off: no blob, CENTER style, and both opacities
		// set to 1.0.
		if(path == null) {
			// 背景画像なし
			m_param.bgImageUsed	 = false;
			m_param.bgImage		 = null;
			m_bgImageParams	     = new NtPageController.BGImageParams();
			m_bgImageParams.ImageBlob = null;
			m_bgImageParams.Opacity   = 1.0f;
			m_bgImageParams.Style_2      = UnBGImageUnit.Style.CENTER;
			m_bgImageParams.Color     = null;
			m_bgImageParams.ColorOpacity = 1.0f;
		}
		else {
			// 新しくBitmapを作るとき用
			m_param.bgImage		 = ImageUtils.createBitmapFromFile(path, 0, 0, null);
			m_param.bgImageUsed	 = true;
			m_param.bgImageResHigh = true;
			m_param.bgImageJpeg	 = false;
			m_param.bgImageLayout = style;
			m_bgImageParams			= new NtPageController.BGImageParams();
			m_bgImageParams.ImageBlob	 = ImageUtils.createBlobFromBitmap(m_param.bgImage);
			m_bgImageParams.Opacity		 = 1.0f;
			m_bgImageParams.Style_2			 = style;
			m_bgImageParams.Color		 = null;
			m_bgImageParams.ColorOpacity = 1.0f;
		}
		// sheetのときは背景設定コマンド、coverのときは表紙追加
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		// A fresh CmContext carries m_param under "UiPaperSettingsParam" for the sheet command.
		// The cover path adds its own keys to it in addCover.
		CmContext cmContext = new CmContext();
		cmContext.setExtData("UiPaperSettingsParam", m_param);
		if(m_isSheet){
			editorWindowController.performCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, cmContext);
		}else{
			LibraryBgImageViewDialog.addCover(partDic, m_bgImageParams, cmContext);
		}
	}
	/**
	 * Returns 0 when the key is missing or the value is not a Double. For example, {paperWidth:
	 * 210.0} gives 210.0, while an Integer 210 gives 0.
	 */
	private static double getDoubleValue( Map<String, Object> partDic, String key){
		double val = 0;
		if( partDic.containsKey(key) ){
			Object objVal = partDic.get( key );
			if( objVal instanceof Double ){
				val = (Double)objVal;
			}
		}
		return val;
	}
	/**
	 * The cover uses a fixed system sheet template. Its paper and print sizes start from the
	 * current page and are replaced by the part's values unless the style is TILED. For example,
	 * with CENTER and a part paperWidth of 100.0, PaperWidth becomes 100.0; with TILED it keeps
	 * the page's width.
	 */
	public static void addCover( Map<String, Object> partDic, NtPageController.BGImageParams bgImageParams, CmContext cmContext) {
		String sheetEntityId = "com.zenvitec.noteanytime.sheet.system001.002";
		
		File templateFile = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(sheetEntityId);
		
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		NtNoteController mainSheet = editorWindowController.getMainSheet();
		NtPageController pageController = mainSheet.getCurrentPage();

		Object objStyle = partDic.get("imageStyle");
		UnBGImageUnit.Style style = partDic.containsKey("imageStyle") ? (UnBGImageUnit.Style)objStyle : UnBGImageUnit.Style.TILED; // 指定がなければタイルド
		double paperWidth = pageController.getPaperWidth();
		double paperHeight = pageController.getPaperHeight();
		double printWidth = pageController.getPrintWidth();
		double printHeight = pageController.getPrintHeight();

		// タイルド以外は部品側の用紙サイズを使う
		if(partDic != null){
			if(style != UnBGImageUnit.Style.TILED){
				// A missing or non-Double size key in the part map yields 0 for that dimension.
				paperWidth = getDoubleValue(partDic, "paperWidth");
				paperHeight = getDoubleValue(partDic, "paperHeight");
				printWidth = getDoubleValue(partDic, "printWidth");
				printHeight = getDoubleValue(partDic, "printHeight");
			}
		}
		NtPageController.CreateModelParams coverParam = new NtPageController.CreateModelParams();
		coverParam.AutoPaper = 0;
		coverParam.PaperWidth = paperWidth;
		coverParam.PaperHeight = paperHeight;
		coverParam.PrintWidth = printWidth;
		coverParam.PrintHeight = printHeight;
		coverParam.TextSetting = null;
		coverParam.BgImageParams = bgImageParams;
		LibrarySheetViewDialog.SheetChangeType sheetChangeType = LibrarySheetViewDialog.SheetChangeType.AddCover;
		// applySheetTemplate stores the same sheetChangeType again under the same key, so the
		// value ends up unchanged.
		cmContext.setExtData("sheetChangeType", sheetChangeType);
		cmContext.setExtData("coverParam", coverParam);
		LibraryBgImageViewDialog.applySheetTemplate(templateFile, sheetChangeType, cmContext);
	}
	/**
	 * 現在のページの用紙サイズで、指定の背景画像を使った表紙追加コマンドを発行する
	 * @param cmContext
	 * @param bgImageParams
	 */
	public static void addCoverFromLibrary(CmContext cmContext,
			NtPageController.BGImageParams bgImageParams) {
		// Same as addCover, but with no part map: the current page's sizes are always used,
		// whatever the image style. Being static, it can be called without a dialog instance.
		String sheetEntityId = "com.zenvitec.noteanytime.sheet.system001.002";
		
		File templateFile = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(sheetEntityId);
		
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		NtNoteController mainSheet = editorWindowController.getMainSheet();
		NtPageController pageController = mainSheet.getCurrentPage();

		double paperWidth = pageController.getPaperWidth();
		double paperHeight = pageController.getPaperHeight();
		double printWidth = pageController.getPrintWidth();
		double printHeight = pageController.getPrintHeight();

		NtPageController.CreateModelParams coverParam = new NtPageController.CreateModelParams();
		coverParam.AutoPaper = 0;
		coverParam.PaperWidth = paperWidth;
		coverParam.PaperHeight = paperHeight;
		coverParam.PrintWidth = printWidth;
		coverParam.PrintHeight = printHeight;
		coverParam.TextSetting = null;
		coverParam.BgImageParams = bgImageParams;
		LibrarySheetViewDialog.SheetChangeType sheetChangeType = LibrarySheetViewDialog.SheetChangeType.AddCover;
		cmContext.setExtData("sheetChangeType", sheetChangeType);
		cmContext.setExtData("coverParam", coverParam);
		LibraryBgImageViewDialog.applySheetTemplate(templateFile, sheetChangeType, cmContext);
	}

	/**
	 * @param storageFile ローカルファイル
	 * @param sheetChangeType
	 * @param context
	 */
	private static void applySheetTemplate(File storageFile, LibrarySheetViewDialog.SheetChangeType sheetChangeType, CmContext context){
		// The template file and change type are put into the context first, so the cover-insert
		// command can read them. If the editor controller is null, the context is filled but no
		// command runs.
		context.setExtData("storageFile", storageFile);
		context.setExtData("sheetChangeType", sheetChangeType);
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if(editorWindowController != null){
			NtCommand command = NtCommand.CMD_COVER_SELECT_AND_INSERT_DONE;
			editorWindowController.getCommandManager().execCommand(command, context);
		}
	}
}
