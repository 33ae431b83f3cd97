/*
 * A library browser dialog that shows library parts as horizontally paged views, lets the user
 * insert, bookmark, rename, rearrange and delete parts, and downloads store products into the
 * library. Page data is a list of maps, each with a "type" and a "partsArray". Page views and
 * store, info and note-template dialogs report back through the handler interfaces this class
 * implements. Those callbacks change the shared lists in place, update whichever page view is
 * showing, and persist through LbLibraryItemManager. An inner HorizontalScrollView tiles the pages
 * once the window first gains focus and snaps to whole pages after each scroll, calling back so
 * the tabs, pager and buttons stay in step.
 */
package com.zenvitec.ui.library.item;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSheetInfoView;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.cabinet.CabinetNodeViewFragment;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiImageButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.library.LibraryConstants;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LibraryViewDialog extends UiDialog implements LibraryPageView.ILibraryPageViewHandler, LibraryStorePageView.ILibraryStorePageViewHandler, LbDownloadUtil.ILbDownloadUtilProgress {
	public static final int PAGE_BUTTON_WIDTH = 25;
	static final int PAGE_BUTTON_HEIGHT = 30;
	static final float LABEL_FONT_SIZE = 16.f;
	
	/**
	 * Fallback page index used when the configured start page is out of range or is a store page.
	 */
	protected static final int DEFAULT_CURRENT_INDEX = 2;
	static final int TAB_MARGIN_BOTTOM = 8;
	static final int PHONE_MARGIN_BOTTOM = 8;
	public static final int TABLET_MARGIN_BOTTOM = 16;
	static final int PAGER_MARGIN_TOP = 8;

	/**
	 * Position in the page data list, and in the page order, of the combined extension page. Page
	 * views 0 to 2 map one-to-one onto data entries, and later pages skip the data entries merged
	 * into this page.
	 */
	public static final int EXTENSION_PAGE_INDEX = 2;
	
	// ------------------------------------------------------------------
	// private implements.

	protected CmContext         m_context;
	/**
	 * Looked up from the inflated layout and handed to the base class through getCustomMenuView.
	 */
	CustomMenuView              m_customMenuView;
	UiImageButton				m_prevBtn;
	protected RelativeLayout	_footer;
	UiImageButton				m_nextBtn;
	LinearLayout				m_downloadPanel;
	ProgressBar					m_downloadProgressBar;
	/**
	 * Shown only while arrangement mode is on. Tapping it reaches onDone, which leaves the mode.
	 */
	UiButtonHeader              m_doneBtn;
	protected TextView			m_detailMessage;
	/**
	 * Created only when useArrangementMode() is true. Its visibility is always the inverse of
	 * m_doneBtn's.
	 */
	UiButtonHeader			    _editBtn;
	protected ImageView			m_imgView;
	protected TextView			m_titleLabel;
	protected UiRadioGroup		m_tabGroup;
	/**
	 * Pager that owns the current page index. getCurrentIndex and setCurrentIndex delegate to it.
	 */
	protected LbHorizontalScrollView		m_scrollView;
	protected LibraryPagerButton			m_pagerBtn;
	protected NoteTemplateSelector			_noteTemplateContent;
	
	private UiButton            m_toStoreButton;
	
	/**
	 * Horizontal row of page views inside m_scrollView. It stays invisible until the first rewind
	 * animation finishes.
	 */
	LinearLayout				m_scrollContent;
	/**
	 * Download UI state kept in plain fields so it survives the views being rebuilt.
	 * onCreateDialog copies it back onto the new progress bar when the panel was visible.
	 */
	int							m_downloadPanelVisibility = View.GONE;
	int							m_downloadProgressBarMax;
	int							m_downloadProgressBarProgress;
	boolean						m_downloadProgressBarIsIndeterminate;
	/**
	 * True while pages are in arrangement (edit) mode. It decides which header button is visible
	 * and whether newly tiled pages start in that mode.
	 */
	boolean						m_isArrangementMode;
	LbDownloadUtil.LbDownloadTask m_downloadTask;
	RelativeLayout				m_dlgLayout;
	/**
	 * Every page's data map in order. Page views and the helper dialogs hold references to the
	 * inner partsArray lists, so edits here show up in them without copying.
	 */
	protected List<Object>		m_libraryPageDataArray;
	/**
	 * Page views created so far, each tagged with its page index in m_index. Lookups by index scan
	 * this list.
	 */
	List<LibraryPageView>		m_visiblePages;
	/*** ストアの追加ページ配列*/
	List<Object>	            m_storePageDataArray;
	
	/**
	 * Cached from LibraryConstants in the constructor. It decides whether data entry 4 joins the
	 * extension page.
	 */
	private boolean hasDownload;

    private boolean m_useStore;
	
	// ***************************************************
	// sheetInfoViewがあるターゲットID（空ならない）
	private String _sheetInfoDocId;
	/**
	 * Remembered alongside _sheetInfoDocId so the same kind of sheet info view is rebuilt when the
	 * dialog view is recreated.
	 */
	private boolean _isSheetInfoDocIdNoteTemplate;
	/**
	 * The dialog window's content view. The sheet info overlay is added to it so the overlay
	 * covers the whole dialog.
	 */
	private ViewGroup _rootView;
	
	/*** ノートダイアログからの呼び出しなどでダイアログへタイトルテキストを指定可能*/
	private Integer m_titleId = null;
	
	public void setUseStore(boolean useStore) {
	    this.m_useStore = useStore;
	}
	public boolean useStore() {
	    return m_useStore;
	}
	
	/*** falseの場合「全て」毎ページにダウンロードが表示されない */
	protected boolean hasDownload() {
	    return hasDownload;
	}
	protected void setHasDownload(boolean hasDownload) {
	    this.hasDownload = hasDownload;
	}
	
	public void setTitleId(Integer titleId) {
	    this.m_titleId = titleId;
	}
	
    /**
     * Loads the page data through the overridable loadPageData, then works out download and store
     * availability from that data and the global constants.
     */
    public LibraryViewDialog() {
        super();
        m_libraryPageDataArray = loadPageData();
        this.hasDownload = LibraryConstants.getInstance().hasDownload(m_libraryPageDataArray);
        this.m_useStore = LibraryConstants.getInstance().useStore();
    }
    
    /*** サムネイル描画スレッド定義 */
    private static final int CORE_POOL_SIZE = 10;
    /**
     * The executor is built on an unbounded LinkedBlockingQueue. With such a queue
     * ThreadPoolExecutor only starts threads up to the core size of 10 and queues everything else.
     */
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final long KEEP_ALIVE = 1L;
    private static BlockingQueue<Runnable> s_PoolWorkQueue;
    private static ThreadPoolExecutor s_thread_pool_executor;    
    /**
     * 更新用スレッドの取得
     * @return
     */
    public static Executor getThumbnailThreadPoolExecutor() {
        // Created on first use and reused until clearThumbnailThreadPool drops it. The next call
        // then builds a fresh queue and executor.
        if(s_PoolWorkQueue == null){
            s_PoolWorkQueue = new LinkedBlockingQueue<Runnable>();
        }
        if(s_thread_pool_executor == null){
            s_thread_pool_executor = new ThreadPoolExecutor(
                    CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, s_PoolWorkQueue);
        }
        return s_thread_pool_executor;        
    }
    
    /**
     * サムネイル描画スレッドの終了と破棄
     */
    private static void clearThumbnailThreadPool() {
		// サムネイル描画用スレッドの終了
        if(s_PoolWorkQueue != null){
        	// shutdownNow interrupts running thumbnail tasks. Queued tasks were already dropped by
        	// clear(). Both references are nulled so the getter rebuilds them on next use.
        	try{ s_PoolWorkQueue.clear(); }catch(Exception ignore){}
            s_PoolWorkQueue = null;
        }
        if(s_thread_pool_executor != null){
        	try{ s_thread_pool_executor.shutdownNow(); }catch(Exception ignore){}
        	s_thread_pool_executor = null;
        }        	
    }    
	
	// サブクラスで拡張可能に(ex. zero)
	protected List<Object> loadPageData() {
	    return LbLibraryItemManager.getInstance().loadPageDataArray();
	}
	
	public void setCmContext(CmContext context){
		// A null context is replaced by an empty CmContext. selectPart and onSelectedNoteTemplate
		// write into m_context, so it must be set before either runs.
		m_context = ((context == null) ? new CmContext() : context);
	}
	
    //******************************************************************
    /**
     * カスタムメニューを返します。
     * @return カスタムメニュー
     */
	@Override
	public CustomMenuView getCustomMenuView() {
		return m_customMenuView;
	}
	
	//******************************************************************
	@Override public void showCCLicense(){
		showCCLicense(getFragmentManager(), getResources());
	}
	
	static void showCCLicense(FragmentManager fm, Resources res){
		// The tag check stops a second license preview from opening when the request repeats while
		// one is already showing.
		if(fm.findFragmentByTag("LibraryViewDialog#showCCLicense") == null){
			PreviewView dlg = new PreviewView();
			dlg.setUrl(res.getString(R.string.Library_CCLicense_Url));
			dlg.show(fm, "LibraryViewDialog#showCCLicense");
		}
	}
	
	//******************************************************************
    // protected methods.

	/**
	 * アクティビティ再生成後の処理を利用する派生クラスでオーバライドしてください。
	 * @return 
	 */
	protected boolean needActivityDisposeByActivityRecover(){
		// When this returns true, a dialog recreated from saved state comes back bare: none of the
		// views below are wired.
		return true;
	}
	//******************************************************************
    // protected methods.

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean isTablet = CmUtils.isTabletSize();
		// The layout and title ids are set before super.onCreateDialog so they are in place when
		// the base dialog builds its window. A title set with setTitleId takes priority over
		// dialogTitleId(true).
		mViewId = (isTablet ? R.layout.dialog_libraryview2 : R.layout.dialog_libraryview2_phone);
		
		if (m_titleId != null) {
		    mTitleId = m_titleId;
		} else {
		    mTitleId = dialogTitleId(true);
		}
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		if(savedInstanceState != null && needActivityDisposeByActivityRecover()){
			return dlg;
		}
		
		m_customMenuView = (CustomMenuView)dlg.findViewById(R.id.libraryCustomMenuView);
		
		m_doneBtn = (UiButtonHeader)dlg.findViewById(R.id.dlg_right_button);
		m_doneBtn.setVisibility(m_isArrangementMode ? View.VISIBLE : View.INVISIBLE);
		
		m_downloadPanel = (LinearLayout)dlg.findViewById(R.id.downloadPanel);
		m_downloadProgressBar = (ProgressBar)dlg.findViewById(R.id.progressBar);
		
		_rootView = (ViewGroup)dlg.getWindow().getDecorView().findViewById(android.R.id.content);
		
		// The download panel is restored only when it was visible at save time. The stored max,
		// progress and indeterminate flag then reapply to the new bar.
		if(m_downloadPanelVisibility == View.VISIBLE){
			m_downloadPanel.setVisibility(m_downloadPanelVisibility);
			m_downloadProgressBar.setMax(m_downloadProgressBarMax);
			m_downloadProgressBar.setProgress(m_downloadProgressBarProgress);
			m_downloadProgressBar.setIndeterminate(m_downloadProgressBarIsIndeterminate);
		}
   	    // Drops any thumbnail pool left from an earlier instance before new page views start using
   	    // it.
   	    clearThumbnailThreadPool();		
		
		Context context = getActivity();
		
		if (useArrangementMode()) {
    		_editBtn = new UiButtonHeader(context);
    		_editBtn.setTitle(R.string.Button_Edit);
    		_editBtn.setImageResource(R.drawable.control_button_header_blue);
    		
    		_editBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				onEditBtnTapped();
    			}
    		});
    		
    		_editBtn.setVisibility(m_isArrangementMode ? View.INVISIBLE : View.VISIBLE);
    		addRightButton(_editBtn);
		}

		m_visiblePages = new ArrayList<LibraryPageView>();
		
		m_dlgLayout = (RelativeLayout)dlg.findViewById(R.id.body);
		
		m_toStoreButton = (UiButton)dlg.findViewById(R.id.storeButton);
		if (useStore()) {
    		m_toStoreButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    		        // ストアをモーダル表示させる
    		        FragmentManager fm = getFragmentManager();
    		        // The tag check keeps a second store dialog from stacking. Arrangement mode
    		        // ends first so the edits are saved before the store covers the pages.
    		        if (fm.findFragmentByTag("LibraryStoreViewDialog") == null) {
    		            stopArrangementModeAllPages();
    		            
                        // ストアの配列
                        List<Object> tempArray = new ArrayList<Object>() {{ 
                            // The store dialog gets a one-element list holding the last entry of
                            // the page data list.
                            add(m_libraryPageDataArray.get(m_libraryPageDataArray.size() - 1)); }};
                        
                        LibraryStoreViewDialog dlg = createLibraryStoreViewDialog();
                        dlg.setStorePageViewHandler(LibraryViewDialog.this);
                        dlg.setStorePageDataArray(tempArray);
                        dlg.show(fm, "LibraryStoreViewDialog");                
    		        }
    			}
    		});    		    
		}
		
		FrameLayout tabContainer = (FrameLayout) dlg.findViewById(R.id.tabContainer);
		
		m_scrollView = new LbHorizontalScrollView(context, this);
		// Scrolling by finger starts disabled. Page changes then come only from setCurrentIndex
		// and the snap logic.
		m_scrollView.enableScroll(false);
		m_scrollContent = new LinearLayout(context);
		m_scrollContent.setOrientation(LinearLayout.HORIZONTAL);
		m_scrollContent.setVisibility(View.INVISIBLE);
		// Content width is the pager width times (page count + 1). For example, a 400 px wide
		// pager with 5 pages gives 2400 px.
		m_scrollView.addView(m_scrollContent, new ViewGroup.LayoutParams(contentSizeForPagingScrollView(), ViewGroup.LayoutParams.MATCH_PARENT));
		m_scrollView.setBackgroundResource(R.drawable.group_background_down);
		tabContainer.addView(m_scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
        final UiRadioGroup noteTemplateTabGroup = (UiRadioGroup) dlg.findViewById(R.id.noteTemplateTabGroup);
        
		// The note-template selector shares tabContainer with the pager.
		// onNoteTemplateGroupCheckedChanged swaps which of the two is visible, starting with the
		// sheet tab checked.
		if (useNoteTemplate()) {
		    noteTemplateTabGroup.check(R.id.sheetButton);
            noteTemplateTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    onNoteTemplateGroupCheckedChanged(checkedId);
                }
            });
		
    		// ノートテンプレート選択エリア
    		_noteTemplateContent = new NoteTemplateSelector(context, getActivity());
    		_noteTemplateContent.setBackgroundResource(R.drawable.group_background_down);
    		_noteTemplateContent.setVisibility(View.INVISIBLE);
    		
    		_noteTemplateContent.setOnNoteTemplateSelectorListener(new NoteTemplateSelector.Listener() {
                @Override
                public void onItemClicked(String docId) {
                    onSelectedNoteTemplate(docId);
                }
    		    
                @Override
                public void onItemLongClicked(String docId) {
                    onNoteTemplateItemLongClicked(docId);
                }
            });
    		tabContainer.addView(_noteTemplateContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		noteTemplateTabGroup.setVisibility(useNoteTemplate() ? View.VISIBLE : View.GONE);
		if (m_toStoreButton != null) {
    		m_toStoreButton.setVisibility(useStore() ? View.VISIBLE : View.GONE);
		}

		View header = dlg.findViewById(R.id.header);
		// The header row holds only the template tabs and the store button, so it is hidden when
		// neither is in use.
		header.setVisibility(useNoteTemplate() || useStore() ? View.VISIBLE : View.GONE);
		
       _footer = (RelativeLayout) dlg.findViewById(R.id.footer);
        
        if (useFooter()) {
            setupFooter(context);
            _footer.setVisibility(View.VISIBLE);
        } else {
            _footer.setVisibility(View.GONE);
        }
		
		// A sheet info overlay that was open before the view was recreated is shown again. It is
		// posted so it runs after the new content view exists.
		if (_sheetInfoDocId != null) {
		    _rootView.post(new Runnable() {
                @Override
                public void run() {
		            showSheetInfoView(_sheetInfoDocId, _isSheetInfoDocIdNoteTemplate);
                }
            });
		}
		
		restoreInstanceStateIfAvailable(dlg);
		
		return dlg;
	}
	
	@Override public void onSaveInstanceState(Bundle outState){
		if(m_downloadPanel != null){
			// Records whether a download was in progress so onCreateDialog can reopen the panel
			// with the saved progress values.
			m_downloadPanelVisibility = m_downloadPanel.getVisibility();
		}
		super.onSaveInstanceState(outState);
	}

	@Override public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
		// Stops thumbnail work as soon as the dialog goes away.
		clearThumbnailThreadPool();		
	}

	// ------------------------------------------------------------------
	// protected implements.
	
	int contentSizeForPagingScrollView(){
		// Reads the pager's current width, so the result depends on when it is called. An
		// unmeasured pager has width 0 and gives 0.
		return m_scrollView.getWidth() * (getPageCount() + 1);
	}
	
	@Override
	public void onDone(View view) {
	    stopArrangementModeAllPages();
	}
	
	private void onEditBtnTapped() {
	    startArrangementModeAllPages();
	}
	
	/**
	 * Builds page views for every index in the inclusive range that has none yet. Index 2 gets the
	 * combined extension view; other indices use their own data map, and a STORE-type map gets a
	 * store page view. Each new view is tagged with its index and added to both the scroll row and
	 * m_visiblePages.
	 */
	void tilePages(Context context, int firstNeededPageIndex, int lastNeededPageIndex){
		LibraryPageView pageView = null;
		for(int index = firstNeededPageIndex; index <= lastNeededPageIndex; index++){
			if(!isDisplayingPageForIndex(index)){
				if(index == 2){
				    pageView = createViewExClass(context, pageDataArrayArrayForPageViewEx());
				} else {
					int dicIndex = pageDataArrayIndexFromPageIndex(index);
					@SuppressWarnings("unchecked")
                    Map<String,Object> pageDic = (Map<String,Object>)m_libraryPageDataArray.get(dicIndex);
					pageView = createViewClass(context, pageDic.get("type") == LbPageType.LbPageType_STORE, pageDic);
				}
				pageView.m_index = index;
				m_scrollContent.addView(pageView);
				m_visiblePages.add(pageView);
			}
		}
		// In arrangement mode, pageView holds the last view created in the loop, or null when
		// nothing new was created.
		if(m_isArrangementMode){
			if( pageView != null ){
				pageView.startArrangementMode();
			}
		}
	}
	
	protected LibraryPageView createViewClass(Context context, boolean isStore, Map<String,Object> pageDic){
	    LibraryPageView pageView;
	    if(isStore){
	        pageView = new LibraryStorePageView(context);
	    }
	    else{
	        pageView = new LibraryPageView(context);
	    }
		// Page contents are laid out at the pager's current size, so it should already be measured
		// when pages are tiled.
		pageView.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());
		return pageView;
	}
	
	protected LibraryStoreViewDialog createLibraryStoreViewDialog() {
	    return new LibraryStoreViewDialog();
	}
	
	/**
	 * Linear scan by the m_index tag. Returns false before onCreateDialog has created the list.
	 */
	protected boolean isDisplayingPageForIndex(int index){
		boolean ret = false;
		if(m_visiblePages != null){
			for(LibraryPageView page : m_visiblePages){
				if(page.m_index == index){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	protected int dialogTitleId(boolean main){
		return main ? R.string.Library_Tab_Item : R.string.Library_ContextMenu_PartInfo;
	}

    protected int getTabButtonStringId() {
        return R.string.Library_Tab_Item;
    }
	
	void hiddenPageBtn(){
		// Only fades alpha to 0. Visibility stays VISIBLE, so displayPageBtn just fades the
		// buttons back in.
		if(m_prevBtn != null)	m_prevBtn.animate().setDuration(200).alpha(0.f);
		if(m_nextBtn != null)	m_nextBtn.animate().setDuration(200).alpha(0.f);
	}
	void displayPageBtn(){
		updateTextLabel();

		int currentIndex = getCurrentIndex();
		// The previous button appears only past the first page, and the next button only before
		// the last. With 5 pages at index 4, only the previous button comes back.
		if(m_prevBtn != null && currentIndex > 0){
			m_prevBtn.setVisibility(View.VISIBLE);
			m_prevBtn.animate().setDuration(200).alpha(1.f);
		}
		if(m_nextBtn != null && currentIndex < getPageCount() - 1){
			m_nextBtn.setVisibility(View.VISIBLE);
			m_nextBtn.animate().setDuration(200).alpha(1.f);
		}
	}
	
	protected void updateTextLabel(){
		// Works only when both the title label and icon views exist. Page types without a case,
		// including UNKNOWN, leave the label unchanged.
		if(m_titleLabel != null && m_imgView != null){
			int imgId;
			int strId;
			switch(pageTypeOfIndex(getCurrentIndex())){
			case LbPageType_BOOKMARK:
				imgId = R.drawable.library_icon_bookmark;
				strId = R.string.Library_Title_Bookmark;
				break;
			case LbPageType_EXTENSION:
				imgId = R.drawable.library_icon_system;
				strId = tabButtonStringId();
				break;
			case LbPageType_HISTORY:
				imgId = R.drawable.library_icon_history;
				strId = R.string.Library_Title_History;
				break;
			case LbPageType_STORE:
				imgId = R.drawable.library_icon_store;
				strId = R.string.Library_Title_Store;
				break;
			default:
				return;
			}
			
			Resources res = getResources();
			m_titleLabel.setText(res.getString(strId));
			m_imgView.setImageResource(imgId);
		}
	}
	
	protected int tabButtonStringId(){
		return R.string.Library_Tab_Item;
	}
	
	protected String systemOptionKeyCurrentPage(){
		return "LibraryItemCurrentPage";
	}
	protected int systemOptionKeyCurrentPageDefault(){
	    return DEFAULT_CURRENT_INDEX;
	}
	protected String systemOptionKeyLastAccessId(){
		return "LibraryItemLastaccessId";
	}
	
	@Override public Activity getDlgActivity(){
		return getActivity();
	}
	@Override public boolean isPortrait(){
    	return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	protected int maxDisplayCount(){
		// Used by findAddPage as the per-page part limit. With MAX_VALUE, any page of the
		// requested type is never full.
		return Integer.MAX_VALUE;	// 事実上の無制限とする
	}
	
	/**
	 * Returns null when that page has not been tiled yet. Callers skip the view update in that
	 * case and change only the data.
	 */
	protected LibraryPageView pageViewOfIndex(int index){
		for(LibraryPageView page : m_visiblePages){
			if(page.m_index == index){
				return page;
			}
		}
		return null;
	}
	
	public LbPageType pageTypeOfIndex(int index){
		LbPageType type = LbPageType.LbPageType_UNKNOWN;
		// Indices outside 0 to count-1 give UNKNOWN. The extension page reports EXTENSION whatever
		// "type" its first merged data entry holds.
		if(index >= 0 && index < getPageCount()){
		    int dicIndex = pageDataArrayIndexFromPageIndex(index);
		    if(dicIndex == EXTENSION_PAGE_INDEX)	type = LbPageType.LbPageType_EXTENSION;
		    else{
		    	@SuppressWarnings("unchecked")
                Map<String,Object> dic = (Map<String,Object>)m_libraryPageDataArray.get(dicIndex);
		    	type = (LbPageType)dic.get("type");
		    }
		}
		return type;
	}
	
	/**
	 * Scans only BOOKMARK-type pages. The labelled break leaves both loops at the first part whose
	 * entityId matches.
	 */
	boolean checkBookmarked(String entityId){
		boolean find = false;
		page_loop:
		for(Object pageObject : m_libraryPageDataArray){
			@SuppressWarnings("unchecked")
            Map<String,Object> checkPageDic = (Map<String,Object>)pageObject;
			if(LbPageType.LbPageType_BOOKMARK != (LbPageType)checkPageDic.get("type"))	continue;
			@SuppressWarnings("unchecked")
            List<Object> partsArray = (List<Object>)checkPageDic.get("partsArray");
			parts_loop:
			for(Object partsObject : partsArray){
				@SuppressWarnings("unchecked")
                Map<String,Object> checkPartDic = (Map<String,Object>)partsObject;
				if(!entityId.equals(checkPartDic.get("entityId"))) continue parts_loop;
				find = true;
				break page_loop;
			}
		}

		return find;
	}
	
	/**
	 * Walks pages of the given type in data order. It returns either the first existing part with
	 * this entityId (isExist true, plus existPageIndex, existPartsArray and existPartIndex) or,
	 * when none exists, the first page of that type with room (isExist false, plus appendPageIndex
	 * and appendPartsArray). A null entityId skips the search and yields only the append target.
	 * With no matching page, appendPageIndex stays -1 and appendPartsArray stays null.
	 */
	protected Map<String,Object> findAddPage(LbPageType pageType, String entityId){
		int appendPageIndex = -1;
		List<Object> appendPartsArray = null;
		int maxDisplayCount = maxDisplayCount();
		Map<String, Object> retDic = new HashMap<String, Object>();
		page_loop:
		for(int index = 0; index < m_libraryPageDataArray.size(); index++){
			@SuppressWarnings("unchecked")
			Map<String,Object> checkPageDic = (Map<String,Object>)m_libraryPageDataArray.get(index);
			if(pageType != (LbPageType)checkPageDic.get("type")) continue page_loop;
			@SuppressWarnings("unchecked")
			List<Object> partsArray = (List<Object>)checkPageDic.get("partsArray");
			// Only the first page with free room is chosen. The search for an existing entity
			// keeps going through every page of that type.
			if(appendPageIndex < 0 && partsArray.size() < maxDisplayCount){
				appendPageIndex = index;
				appendPartsArray = partsArray;
			}
			if(entityId != null){
				int partIndex = 0;
    			for(Object partObject : partsArray){
    				@SuppressWarnings("unchecked")
    				Map<String,Object> checkPartDic = (Map<String,Object>)partObject;
    				if(entityId.equals(checkPartDic.get("entityId"))){
    					retDic.put("isExist", true);
    					// Page indices in the result are converted from data positions with
    					// pageIndexFromPageDataArrayIndex. Data positions 2 to 4 all become page
    					// 2.
    					retDic.put("existPageIndex", pageIndexFromPageDataArrayIndex(index));
    					retDic.put("existPartsArray", partsArray);
    					retDic.put("existPartIndex", partIndex);
    					return retDic;
    				}
    				partIndex++;
    			}
			}
		}
		retDic.put("isExist", false);
		retDic.put("appendPageIndex", pageIndexFromPageDataArrayIndex(appendPageIndex));
		retDic.put("appendPartsArray", appendPartsArray);
		return retDic;
	}
	
	protected int getCurrentIndex(){
		return m_scrollView.getCurrentPage();
	}
	
	public void onChangeCurrentIndex() {
		// Called by the pager after a scroll or jump. The arrow buttons fade out here, and
		// displayPageBtn inside afterCurrentChanged fades the relevant ones back in.
		hiddenPageBtn();
		afterCurrentChanged();
	}
	
	public void setCurrentIndex(int index){
		// setPage already calls onChangeCurrentIndex when the page changes, so afterCurrentChanged
		// can run twice for one call.
		m_scrollView.setPage(index);
		afterCurrentChanged();
	}
	
	void afterCurrentChanged(){
		int currentIndex = getCurrentIndex();
		if(m_tabGroup != null){
			m_tabGroup.setCurrentButtonIndex(currentIndex);
		}
		
		if(m_pagerBtn != null){
			m_pagerBtn.setCurrentIndex(currentIndex);
		}
		
		displayPageBtn();
		
		// History and store pages cannot be rearranged, so arriving on one ends arrangement mode
		// and saves.
		switch(pageTypeOfIndex(currentIndex)){
		case LbPageType_HISTORY:
		case LbPageType_STORE:
			stopArrangementModeAllPages();
			break;
		default:
			break;
		}
	}

	@Override public void startArrangementModeAllPages(){
		m_isArrangementMode = true;
		// Applies only to pages tiled so far. tilePages starts the mode on views it adds while the
		// flag is set.
		for(LibraryPageView page : m_visiblePages){
			page.startArrangementMode();
		}
		m_doneBtn.setVisibility(View.VISIBLE);
		_editBtn.setVisibility(View.INVISIBLE);
		// The dialog goes modal until stopArrangementModeAllPages clears it.
		setModal(true);
		
	}
	@Override public void stopArrangementModeAllPages(){
		// Does nothing unless arrangement mode is on, so it can be called freely. Only a real exit
		// saves the page data list and restores the buttons.
		if(m_isArrangementMode){
			m_isArrangementMode = false;
			for(LibraryPageView page : m_visiblePages){
				page.stopArrangementMode();
			}
			savePageDataArray();
            _editBtn.setVisibility(View.VISIBLE);
			m_doneBtn.setVisibility(View.INVISIBLE);
			setModal(false);
		}

	}

	protected void savePageDataArray(){
	    LbLibraryItemManager.getInstance().savePageDataArray(m_libraryPageDataArray);
	}
	
	// ------------------------------------------------------------------
	// interface implements.
	
	// LibraryPageView.ILibraryPageViewHandler interface imple - notice.
	
	@Override public void selectPart(Map<String,Object> partDic){
	    // selectPartInner dismisses the dialog first. The rest of this method works only with
	    // singletons and m_context, not with the dialog's views.
	    String entityId = selectPartInner(partDic);
	    
	    // 最終利用日更新
	    LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
	    manager.updateItemUseDate(entityId);

		{
		    File partFile = manager.getLibraryItemFile(entityId);
		    // The part file is passed to the insert command through m_context under "storageFile".
		    // CMD_INSERT_PARTS below reads that shared context.
		    m_context.setExtData("storageFile", partFile);
		}

        final NtEditorWindowController window = NtEditorWindowController.getInstance();
        if (window != null) {
            // When an editor window exists, the note mode is switched to pen before the part is
            // inserted. Both commands are queued together on the UI thread.
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    CmContext options = new CmContext();
                    options.setExtData("index", NtNoteController.NoteMode.PEN);
                    window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);
                    window.getCommandManager().execCommand(NtCommand.CMD_INSERT_PARTS, m_context);
                }
            });                
        }
	}
	
	/** パーツ選択処理. */
	protected String selectPartInner(Map<String, Object> partDic){
		String entityId = (String)partDic.get("entityId");
		CmLog.debug(entityId + " tapped!!");
		
		// A missing NOT_REGIST flag counts as false. Only parts without the flag update the stored
		// current page and last-accessed entity that the pager uses at next open.
		Boolean notRegist = (Boolean)partDic.get("NOT_REGIST");
		if(notRegist == null || !notRegist){
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			defaults.setValue(systemOptionKeyCurrentPage(), getCurrentIndex());
			defaults.setValue(systemOptionKeyLastAccessId(), entityId);
		}
		
		dismiss();
		return entityId;
	}
	
	// LibraryPageView.ILibraryPageViewHandler interface imple - selector.
	
	@Override 
	public boolean longPressPart(Map<String, Object> partDic) {
	    boolean suppressMenu = false;
	    
        // Only the note dialog on tablets shows the sheet info overlay. Returning true then tells
        // the page view to skip its context menu.
        if ((this instanceof LibraryNoteViewDialog) && CmUtils.isTabletSize()) {
            String docId = (String) partDic.get("entityId");
            if (docId != null) {
                showSheetInfoView(docId, false);
            }
            
            suppressMenu = true;
        }
        
        return suppressMenu;
	}
	   private void onNoteTemplateItemLongClicked(final String docId) {
	        // Opening the document and checking the password run on a background thread. Only the
	        // overlay is posted back to the UI thread.
	        if (CmUtils.isTabletSize()) {
	            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        DmDocumentManager docMgr = DmDocumentManager.getInstance();
                        IDmDocumentEditor editor = docMgr.openEditorForQuickEdit(docId);
                            
                        // パスワードを取得
                        String passwordHash = NtDocument.getPasswordHash(editor.getModelManager());
                            
                        // The editor is opened just to read the password hash, then closed with
                        // Discard so nothing is written.
                        editor.closeInMode(DmDocumentManagerCloseMode.Discard);
                        
                        if (passwordHash != null) {
                            // パスワードダイアログを表示
                            PBE pbe = null;
                            try {
                                // A failing or unanswered password check leaves pbe null, and then
                                // no overlay is shown.
                                pbe = UiPasswordDialog.checkPassword(passwordHash);
                            } catch (Exception e) {
                            }
                            
                            if (pbe == null) {
                                // パスワードがわからないので表示しない
                                return;
                            }
                        }
                        
                        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                showSheetInfoView(docId, true);
                            }
                        });
                    }
                });
	        }
	    }
	    private void showSheetInfoView(final String docId, final boolean isNoteTemplate) {
	        // A full-size transparent frame sits over the dialog content. A tap outside the sheet
	        // view, or a confirmed single tap on it, removes the frame and clears the remembered
	        // docId.
	        FrameLayout transparentWholeView = new FrameLayout(getActivity());
	        transparentWholeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _rootView.removeView(transparentWholeView);
                    _sheetInfoDocId = null;
                }
	        });
	        
	        
	        NtSheetInfoView sheetInfoView = new NtSheetInfoView(getActivity(), docId, isNoteTemplate);
	        
            sheetInfoView.setGestureDetector(new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    _rootView.removeView(transparentWholeView);
                    _sheetInfoDocId = null;
                    return true;
                }
	        }));
            
            // The square side is 505 dp, capped at the shorter side of the visible window minus 20
            // dp. For example, at 2 px per dp with a 1200×800 px frame: min(1010, 800 − 40) = 760
            // px.
            int size = (int)CmUtils.dipToPx(505);
            Rect rect = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int displaySize = Math.min(rect.width(), rect.height());            
            size = Math.min(size, displaySize - (int)CmUtils.dipToPx(20));
            
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(size, size);
            lParams.gravity = Gravity.CENTER;
            transparentWholeView.addView(sheetInfoView, lParams);
            _rootView.addView(transparentWholeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Remembered so onCreateDialog can show the same overlay again after the view is
            // rebuilt.
            _sheetInfoDocId = docId;
            _isSheetInfoDocIdNoteTemplate = isNoteTemplate;
	    }
	    private void onSelectedNoteTemplate(String docId) {
	        // ノートテンプレートからシートを生成して開く
	        dismiss();

	        // 最終利用テンプレートを記録
	        NtUserDefaults defaults = NtUserDefaults.getInstance();
            // The template becomes the most recently used item, and the recent-sheet entry is
            // cleared.
            defaults.setValue("MostRecentUsedNoteTemplateId", docId);
            defaults.removeValue("MostRecentUsedSheetId");

	        m_context.setExtData("noteTemplateDocId", docId);
	        
	        NtEditorWindowController window = NtEditorWindowController.getInstance();
	        // The document is created through the open editor's command manager when a document is
	        // loaded. Otherwise the cabinet fragment's command manager is used, if both exist.
	        if (window != null && window.getDocument() != null) {
	            window.getCommandManager().execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
	        } else {
	            CabinetNodeViewFragment nodeViewFragment = (CabinetNodeViewFragment) getFragmentManager().findFragmentById(R.id.cabinet_node_view);
	            if (nodeViewFragment != null) {
                    NtCommandManager cmdMgr = nodeViewFragment.getCommandManager();
                    if (cmdMgr != null) {
                        cmdMgr.execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
                    }
	            }
	        }
	    }
    // LibraryPageView.ILibraryPageViewHandler interface imple - context menu.

	@Override public void addBookmark(Map<String, Object> partDic){
		String entityId = (String)partDic.get("entityId");
		
		Map<String,Object> retDic = findAddPage(LbPageType.LbPageType_BOOKMARK, entityId);
		Boolean isExist = (Boolean)retDic.get("isExist");
		// Already-bookmarked entities are left as they are. isExist is always present in
		// findAddPage's result, so the unboxing has a value.
		if(!isExist){
			int appendPageIndex = (Integer)retDic.get("appendPageIndex");
			@SuppressWarnings("unchecked")
            List<Object> appendPartsArray = (List<Object>)retDic.get("appendPartsArray");
			// Appends into the list held inside m_libraryPageDataArray, so the model changes
			// before the view and the save.
			appendPartsArray.add(partDic);
			
			LibraryPageView pageView = pageViewOfIndex(appendPageIndex);
			if(pageView != null){
                pageView.appendPartViewWithDic(getActivity(), partDic, true);
			}
			addBookmarkAfterExec(entityId, true, true);
		}
	}
	
	/**
	 * Updates the item's bookmark flag in the library store. When save is true, the pages of
	 * BOOKMARK type are persisted as well.
	 */
	protected void addBookmarkAfterExec(String entityId, boolean bookmark, boolean save){
	    LbLibraryItemManager.getInstance().updateItemBookmarked(entityId, bookmark);
	    if(save){
	        LbLibraryItemManager.getInstance().savePageDataArray(m_libraryPageDataArray, LbPageType.LbPageType_BOOKMARK);
	    }
	}

	void removeBookmark(String entityId, Boolean save){
		int targetPageIndex = -1;
		int startBookmarkPageIndex = -1;
		List<Object> targetPartsArray = null;
		Map<String,Object> targetPartDic = null;
		page_loop:
		for(int index = 0; index < m_libraryPageDataArray.size(); index++){
			@SuppressWarnings("unchecked")
			Map<String,Object> checkPageDic = (Map<String,Object>)m_libraryPageDataArray.get(index);
			LbPageType type = (LbPageType)checkPageDic.get("type");
			if(LbPageType.LbPageType_BOOKMARK != type)	continue;
			if(startBookmarkPageIndex == -1) startBookmarkPageIndex = index;
			// After the first match, later bookmark pages are still visited but skipped here. Only
			// the first occurrence is removed.
			if(targetPageIndex != -1) continue;
			@SuppressWarnings("unchecked")
            List<Object> partsArray = (List<Object>)checkPageDic.get("partsArray");
			parts_loop:
			for(Object partObject : partsArray){
				@SuppressWarnings("unchecked")
                Map<String,Object> checkPartDic = (Map<String,Object>)partObject;
				if(!entityId.equals(checkPartDic.get("entityId"))) continue parts_loop;
				targetPageIndex = index;
				targetPartsArray = partsArray;
				targetPartDic = checkPartDic;
				continue page_loop;
			}
		}
		
		// When the entity is in no bookmark list, no data changes, the view lookup misses, and
		// only the item's bookmark flag is cleared.
		if(targetPartDic != null)	targetPartsArray.remove(targetPartDic);
		
		LibraryPageView pageView = pageViewOfIndex(targetPageIndex);
		if(pageView != null){
		    pageView.removePartViewWithEntityId(entityId);
		}
		addBookmarkAfterExec(entityId, false, save);
	}	

	@Override 
	public void deletePart(LbPageType pageType, String entityId) {
		// Bookmark pages only clear the flag, because the item itself stays. User and download
		// items are deleted and then dropped from history and bookmark lists, without saving the
		// bookmark pages.
		switch (pageType) {
		case LbPageType_BOOKMARK:
            addBookmarkAfterExec(entityId, false, false);
			break;
		case LbPageType_USER:
		case LbPageType_DOWNLOAD:
			deleteItem(entityId);
			removeHistory(entityId);
			removeBookmark(entityId, false);
			break;
		default:
			break;
		}
	}
	
	protected void deleteItem(String entityId) {
		LbLibraryItemManager.getInstance().deleteItem(entityId, false);
	}
	
	/**
	 * Removes the first occurrence of the entity from the history pages. The outer loop stops
	 * after the first page that contains it.
	 */
	void removeHistory(String entityId){
		int targetPageIndex = -1;
		List<Object> targetPartsArray = null;
		Map<String,Object> targetPartDic = null;
		page_loop:
		for(int index = 0; index < m_libraryPageDataArray.size(); index++){
			@SuppressWarnings("unchecked")
			Map<String,Object> checkPageDic = (Map<String,Object>)m_libraryPageDataArray.get(index);
			LbPageType type = (LbPageType)checkPageDic.get("type");
			if(LbPageType.LbPageType_HISTORY != type)	continue page_loop;
			if(targetPageIndex != -1) continue;
			@SuppressWarnings("unchecked")
			List<Object> partsArray = (List<Object>)checkPageDic.get("partsArray");
			parts_loop:
			for(Object partObject : partsArray){
				@SuppressWarnings("unchecked")
				Map<String,Object> checkPartDic = (Map<String,Object>)partObject;
				if(!entityId.equals(checkPartDic.get("entityId"))) continue parts_loop;
				targetPageIndex = index;
				targetPartsArray = partsArray;
				targetPartDic = checkPartDic;
				break parts_loop;
			}
			if(targetPageIndex > -1) break;
		}
			
		if(targetPartDic != null)	targetPartsArray.remove(targetPartDic);
		
		LibraryPageView pageView = pageViewOfIndex(targetPageIndex);
		if(pageView != null){
		    pageView.removePartViewWithEntityId(entityId);
		}		
	}
	
	@Override 
	public void partInfo(Map<String, Object> partDic){
		String entityId = (String)partDic.get("entityId");
		
		DmLibraryItemMetaData metaData = LbLibraryItemManager.getInstance().itemMetaData(entityId);
		// Items without metadata show no info dialog.
		if(metaData != null){
			partInfoInner(entityId, partDic, metaData.getName());
		}
	}
	
	protected void partInfoInner(String entityId, Map<String,Object> infoDic, String title){
		FragmentManager fm = getFragmentManager();
		if(fm.findFragmentByTag("LibraryViewDialog#partInfoInner") == null){
			// Modal mode is released in partInfoDlgDone. The tag check stops a second info dialog
			// while one is open.
			setModal(true);
			
			String thumbnailPath = (String) infoDic.get("imagePath");
						
			LibraryInfoDialog infoDlg = new LibraryInfoDialog();
			infoDlg.init(this, dialogTitleId(false), entityId, infoDic, thumbnailPath, title, checkBookmarked(entityId));
			infoDlg.show(fm, "LibraryViewDialog#partInfoInner");
		}
	}
	
	// LibraryInfoDialog handler.
	
	public void partInfoDlgDone(boolean success, LibraryInfoDialog infoDlg, boolean isChangeBookmark, boolean isChangeTitle){
		// Bookmark and title changes apply only on success. Modal mode is released in every case,
		// matching partInfoInner.
		if(success){
			if(isChangeBookmark){
				if(infoDlg.isBookmarked()){
					addBookmark(infoDlg.getPartDic());
				}
				else{
					removeBookmark(infoDlg.getEntityId(), true);
				}
			}
			if(isChangeTitle) {
				updateItemName(infoDlg.getEntityId(), infoDlg.getTitle());
			}
		}
		
		setModal(false);
	}
	
	protected void updateItemName(String entityId, String name) {
		LbLibraryItemManager.getInstance().updateItemName(entityId, name);
	}
	
	// LibraryStorePageView.ILibraryStorePageViewHandler
	
	@Override
	public void appendStorePage(List<Object> pageDicArray){
		// Keeps a copy of the list, so later changes to the caller's list do not affect the stored
		// one.
		m_storePageDataArray = new ArrayList<Object>();
		m_storePageDataArray.addAll(pageDicArray);
	}
	
	@Override
	public List<Object> getStorePageDataArray(){
		return m_storePageDataArray;
	}
	
	@Override
	public void navigationStorePage(int index){
		
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			if(fm.findFragmentByTag("LibraryStoreViewDialog_Sub") == null){
				@SuppressWarnings("unchecked")
                Map<String,Object> pageDic = (Map<String,Object>)m_storePageDataArray.get(index);
				if(pageDic != null){
					// ストアの配列
					List<Object> array = new ArrayList<Object>() {{ 
						add(pageDic); }};
					
                    LibraryStoreViewDialog dlg = createLibraryStoreViewDialog();
                    dlg.setStorePageViewHandler(this);
                    dlg.setStorePageDataArray(array);
                    dlg.show(fm, "LibraryStoreViewDialog_Sub");
				}
			}
		}
	}
	
	@Override
	public void downloadProduct(final Map<String,Object> productDic, final LbConstants.DownloadMode mode, final LibraryStorePageView storePageView, final String entityId) {
		downloadProductExec(productDic, mode, storePageView, entityId);
	}
	
	@Override
	public void selectStorePart(String entityId) {
		// パーツ選択の実行
		Map<String,Object> tempDic = new HashMap<String, Object>() {{
			// NOT_REGIST keeps store selections from overwriting the remembered current page and
			// last-accessed item.
			put("entityId", entityId);
			put("NOT_REGIST", true);
		}};	
		selectPart(tempDic);		
	}
	
	@Override
	public void lockScroll(boolean lock) {
		m_scrollView.enableScroll(false);
	}
	
	@Override
	public ViewGroup getTopLayer() {
		return m_dlgLayout;
	}
	
	// LbDownloadUtil.ILbDownloadUtilProgress
	
	@Override
	public void setCancelableTask(LbDownloadUtil.LbDownloadTask task) {
		m_downloadTask = task;
		if(m_downloadProgressBar != null){
			// A new task restarts the bar at 0 in determinate mode. The stored max and progress
			// fields are left as they were until setProgress and hideDownloadView change them.
			m_downloadProgressBar.setIndeterminate(false);
			m_downloadProgressBar.setProgress(0);
		}
	}
	
	@Override
	public void setProgress(int maxSize, int downloadSizeDiff) {
		// Progress arrives as increments. With max 1000 and diffs of 200 then 300, the field and
		// the bar both reach 500. Max is reapplied only when it changes.
		if(m_downloadProgressBarMax != maxSize){
			m_downloadProgressBarMax = maxSize;
			if(m_downloadProgressBar != null){
				m_downloadProgressBar.setMax(m_downloadProgressBarMax);
			}
		}
		m_downloadProgressBarProgress += downloadSizeDiff;
		if(m_downloadProgressBar != null){
			m_downloadProgressBar.incrementProgressBy(downloadSizeDiff);
		}
	}
	
	@Override
	public void setProgressBarIndeterminate(boolean indeterminate) {
		m_downloadProgressBarIsIndeterminate = indeterminate;
		if(m_downloadProgressBar != null){
			m_downloadProgressBar.setIndeterminate(m_downloadProgressBarIsIndeterminate);
		}
	}
	
	protected void downloadProductExec(final Map<String,Object> productDic, final LbConstants.DownloadMode mode, final LibraryStorePageView storePageView, final String entityId){
		// The download UI opens before the task starts, and every path below ends in
		// hideDownloadView.
		displayDownloadView();
		// ダウンロード実際の実行
		try{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// doDownload runs on AsyncTask's thread pool. Only the result handling is moved
				// back to the UI thread.
				final boolean isSuccess = doDownload(productDic, mode);

				CmTaskManager manager = CmTaskManager.getInstance();
				manager.safeRunOnUIThread(new Runnable(){
					@Override public void run() {
						try {
							// Trialの場合は失敗時に利用済みキャンセルを実施
							if(mode == LbConstants.DownloadMode.Trial && !isSuccess) {
								String itemId = (String) productDic.get("p_itemId");
								NtTrialManager.getInstance().removeTryingProduct(itemId);
							}

							if (isSuccess) {
								if(entityId != null) {
									// After a successful download with a target entity, that
									// entity is inserted as if tapped, which also dismisses the
									// dialog.
									selectStorePart(entityId);
								}
							}
						} finally	{
							hideDownloadView();
						}
					}
				});
				return null;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// When the task cannot be started, the download UI is closed again.
			hideDownloadView();
		}
	} 
		
	void displayDownloadView() {
		// While downloading, the dialog is modal, cannot be cancelled, and the global wait screen
		// is suppressed in favour of the panel's progress bar.
		setModal(true);
		setCancelable(false);
		m_downloadPanel.setVisibility(View.VISIBLE);
		CmTaskManager.getInstance().suppressWaitScreen(true);
	}
	
	void hideDownloadView() {
		// Clears the task and the stored progress so a later restore does not bring back stale
		// values.
		m_downloadTask = null;
		m_downloadProgressBarMax = 0;
		m_downloadProgressBarProgress = 0;
		CmTaskManager.getInstance().suppressWaitScreen(false);
		m_downloadPanel.setVisibility(View.GONE);
		setCancelable(true);
		setModal(false);			
	}
	
	/**
	 * Runs on a background thread. It fetches the product, then registers each part in "p_parts"
	 * into the first download page with room, replacing parts that already exist and need an
	 * update. Page switches and view updates are posted to the UI thread. It returns false only
	 * when the fetch fails; skipped or failed parts still return true.
	 */
	protected boolean doDownload(Map<String, Object> productDic, LbConstants.DownloadMode mode) {
		// == ダウンロード本体 ===========================================================
		String productId = (String)productDic.get("p_id");
		String productURL = (String)productDic.get("productURL");
		Map<String, Object> retProductDic = downloadProductDic(productId, productURL);
		File tempDir = null;
		if (retProductDic != null && retProductDic.containsKey("tempDir")) {
			tempDir = (File)retProductDic.get("tempDir");
		}
		// The finally block deletes the temporary directory on every exit, including the early
		// failure return.
		try {
			if (retProductDic == null || !retProductDic.containsKey("jsonDic") || retProductDic.containsKey("errorMessage")) {
				// A missing result or missing jsonDic reports an empty error text, which gives
				// only the generic failure message. Otherwise the server's errorMessage is
				// appended.
				showCompletedMessage(mode, 0, (retProductDic == null || !retProductDic.containsKey("jsonDic")) ? "" : (String)retProductDic.get("errorMessage"));
				return false;
			}

			// == ページ挿入位置を確定 =================================
			Map<String,Object> retDic = findAddPage(LbPageType.LbPageType_DOWNLOAD, null);
			@SuppressWarnings("unchecked")
            Integer appendPageIndex = (Integer)retDic.get("appendPageIndex");
			@SuppressWarnings("unchecked")
            List<Object> appendPartsArray = (List<Object>)retDic.get("appendPartsArray");
			int prevCurrentIndex = appendPageIndex;
			CmTaskManager manager = CmTaskManager.getInstance();
			final int fAppendPageIndex = appendPageIndex;		// スレッドで動かすための一時変数
			manager.safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
					setCurrentIndex(fAppendPageIndex);
				}
			});

			// == パーツ単位でループ =====================================================
			int appendCount = 0;
			@SuppressWarnings("unchecked")
            Map<String, Object> jsonDic = (Map<String, Object>)retProductDic.get("jsonDic");
			String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
			
			@SuppressWarnings("unchecked")
            List<Object> partsArray = (List<Object>)jsonDic.get("p_parts");
			// The label lets parts that need no update skip to the next part.
			part_for_loop:						// ループ全体にラベル（continue/breakで使う）
			for(Object partObject : partsArray){
				@SuppressWarnings("unchecked")
                Map<String,Object> jsonPartDic = (Map<String,Object>)partObject;
				// Waits delayMillSec (200 ms by default) before each part, so the page view can
				// show parts appearing one at a time.
				try{ Thread.sleep(delayMillSec()); }
				catch(InterruptedException ignore){}

				// -- 配置するページ情報の取得 ------------------------------------------------
				String entityId = (String)jsonPartDic.get("entityId");
				retDic = findAddPage(LbPageType.LbPageType_DOWNLOAD, entityId);
				Boolean isExist = (Boolean)retDic.get("isExist");
				Integer pageIndex;
				@SuppressWarnings("unchecked")
                List<Object> partsArray2;
				int idx = 0;
				// For an existing part, idx is its slot so the entry can be replaced in place. New
				// parts are appended and keep idx at 0.
				if(isExist){
					// パーツアップデート処理
					// -- アップデートの必要があるか check --
					if( !isNeedUpdate(entityId, jsonPartDic, mode == LbConstants.DownloadMode.Trial ) ){
						CmLog.debug("[NtLibraryViewDialog] already exist item! entityId=" + entityId);
						continue part_for_loop;
					}
					
					pageIndex = (Integer)retDic.get("existPageIndex");
					@SuppressWarnings("unchecked")
                    List<Object> partsArray3 = (List<Object>)retDic.get("existPartsArray");
					partsArray2 = partsArray3;
					idx = (Integer)retDic.get("existPartIndex");
					
					CmLog.debug("[NtLibraryViewDialog] update exist item! entityId=" + entityId);
				}
				else{
					pageIndex = (Integer)retDic.get("appendPageIndex");
					@SuppressWarnings("unchecked")
                    List<Object> partsArray4 = (List<Object>)retDic.get("appendPartsArray");
					partsArray2 = partsArray4;
				}

				// The pager moves only when a part's target page differs from the last page shown.
				if(prevCurrentIndex != pageIndex){
					final int fPageIndex = pageIndex;		// スレッドで動かすための一時変数
					manager.safeRunOnUIThread(new Runnable(){
						@Override public void run() { setCurrentIndex(fPageIndex); }
					});
					prevCurrentIndex = pageIndex;
				}
				
				Map<String, Object> partDic = registerDounloadContent(tempDir, jsonPartDic, productDic, entityId, isExist, mode, clientLocale);
				// Parts that fail to register return null. They are not counted and do not change
				// the list or the view.
				if(partDic != null){
					if (isExist) {
					    partsArray2.set(idx, partDic);
					} else {
					    partsArray2.add(partDic);
					}
					
					appendCount++;
					
					// -- ui update --
					final int fUpdatePartIndex = idx;
					manager.safeRunOnUIThread(new Runnable(){
						@Override public void run() {
						    LibraryPageView pageView = pageViewOfIndex(fAppendPageIndex);
							if(pageView != null){
							    if (isExist) {
	                                pageView.updatePartViewWithDic(fUpdatePartIndex, partDic);
							    } else {
    								pageView.appendPartViewWithDic(getActivity(), partDic, true);
							    }
							}
						}
					});
				}
			} // loop_end: part_for_loop

			showCompletedMessage(mode, appendCount);
		}
		finally{
			// 一時ディレクトリを最後に削除
			CmUtils.deleteDirOrFile(tempDir);
		}
		return true;
	}

    protected Map<String,Object> downloadProductDic(String productId, String productURL) {
		return LbLibraryItemManager.getInstance().downloadProduct(productId, productURL, this);
	}
	
	protected long delayMillSec() { return 200; }
	
	/**
	 * For example, a trial download compares against the stored item with isTrial set.
	 */
	protected boolean isNeedUpdate(String entityId, Map<String, Object> partDic, boolean isTrial) {
		return LbLibraryItemManager.getInstance().needUpdate(entityId, partDic, isTrial);
	}
	
    /**
     * The part file name in "partFile" is resolved inside the temporary directory. The item is
     * registered with trial-aware metadata. On success, the entity is queued for contents sync and
     * a part map built from the metadata is returned; on failure, null.
     */
    protected Map<String,Object> registerDounloadContent(File tempDir, Map<String,Object> jsonPartDic, Map<String,Object> productDic, String entityId, boolean isExist, LbConstants.DownloadMode mode, String clientLocale) {
		LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
		
		// -- tempDir内の該当パーツ実体へのファイルパス --
		File partFile = new File(tempDir, (String)jsonPartDic.get("partFile"));
		
		DmLibraryItemMetaData itemMeta = manager.createLibraryDownloadItemMetaData(jsonPartDic, productDic, mode == LbConstants.DownloadMode.Trial, clientLocale);
		
		Map<String, Object> partDic = null;
		
		if (manager.registerLibraryItemFromFile(partFile, itemMeta, entityId, isExist)) {
		    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
		    partDic = manager.createPartDic(itemMeta);
		} else {
		    CmLog.debug("[NtLibraryViewDialog] item regist FAILED! entityId=" + entityId);
		}
		
		return partDic;
    }
	
	protected void showCompletedMessage(LbConstants.DownloadMode mode, int appendCount) {
	    showCompletedMessage(mode, appendCount, null);
	}
	
	protected void showCompletedMessage(LbConstants.DownloadMode mode, int appendCount, String errorMessage) {
		// Nothing is shown when LibraryConstants.IS_OVER_PIGEON is true.
		if( !LibraryConstants.IS_OVER_PIGEON ){
			Resources res = getResources();
            String title = null;
            String message = null;
			switch(mode){
			case AlreadyPurchased:
			case Download:
                title = res.getString(R.string.Library_Store_Download_Title);
                if (errorMessage == null) {
                    // With 3 new parts, the count-format string is filled with 3. With none, the
                    // plain completion message is shown.
                    message = (appendCount > 0) ? String.format(completedAlertMessageFormat(false), appendCount) : res.getString(R.string.Library_Store_Msg_Download);
                }
				break;
			case Purchase:
			    title = res.getString(R.string.InAppPurchase_Title_Purchase);
			    if (errorMessage == null) {
    			    message = (appendCount > 0) ? String.format(completedAlertMessageFormat(true), appendCount) : res.getString(R.string.InAppPurchase_Msg_Purchased_Product);
			    }
			    break;
			case Trial:
                title = res.getString(R.string.Library_Store_Trial_Title);
                if (errorMessage == null) {
                    message = (appendCount > 0) ? String.format(completedAlertMessageFormat(false), appendCount) : res.getString(R.string.Library_Store_Msg_Download);
                }
				break;
	        default:
	            break;
			}
			
            // A non-null error replaces any success text. An empty error gives only the generic
            // failure line; otherwise the error follows after a blank line.
            if (errorMessage != null) {
                message = res.getString(R.string.Library_Store_Msg_Download_Failed);
                if (errorMessage.length() > 0) {
                    message += "\n\n" + errorMessage;
                }
            }
                            
            final String fMessage = message;
            final String fTitle = title;
			// Posted to the UI thread because doDownload calls this from a background thread.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
				@Override public void run() { CmUtils.confirmDialog(fMessage, fTitle, null); }
			});
		}
	}
	
	protected String completedAlertMessageFormat(boolean isPurchased){
		Resources res = getResources();
		return res.getString(isPurchased ? R.string.Library_Store_Msg_Purchased_Item_Product : R.string.Library_Store_Msg_Download_Item_WithNum);
	}
	
	// ------------------------------------------------------------------
	// special overrided methods.
	
	protected LibraryPageViewEx createViewExClass(Context context, List<Object> pageDicArray){
		LibraryPageViewEx pageViewEx = new LibraryPageViewEx(context);
		pageViewEx.createContents(context, this, pageDicArray, m_scrollView.getWidth(), m_scrollView.getHeight());
		return pageViewEx;
	}
	
	protected List<Object> pageDataArrayArrayForPageViewEx(){
		// The extension page combines data entries 2 and 3, plus entry 4 when downloads are
		// enabled.
		if(!hasDownload()){
			return new ArrayList<Object>() {{ 
				add(m_libraryPageDataArray.get(2)); 
				add(m_libraryPageDataArray.get(3)); }};
		} else {
			return new ArrayList<Object>() {{ 
				add(m_libraryPageDataArray.get(2)); 
				add(m_libraryPageDataArray.get(3)); 
				add(m_libraryPageDataArray.get(4)); }}; 
		}
	}
	
	protected int getPageCount(){
		// Three data entries share one page and two entries are subtracted. For example, 7 data
		// entries give 5 pages.
		return m_libraryPageDataArray.size() - 2;
	}
	
	protected int pageDataArrayIndexFromPageIndex(int index){
		// Pages up to 2 map directly. Later pages skip the two extra merged entries, so page 3
		// reads data entry 5.
		return index + (index <= EXTENSION_PAGE_INDEX ? 0 : 2);
	}

	protected int pageIndexFromPageDataArrayIndex(int index){
		// Data entries 2 to 4 all map to page 2. Entries below 2 pass through unchanged, so -1
		// stays -1.
		return ((index >= EXTENSION_PAGE_INDEX) ? ((index < 5) ? 2 : (index + 2)) : index);
	}
	
	protected boolean useFooter() {
		return false;
	}
	
	protected void setupFooter(Context context) {
		Resources res = getResources();
		m_detailMessage = new TextView(context);
		m_detailMessage.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		m_detailMessage.setTextSize(LABEL_FONT_SIZE);
		m_detailMessage.setText(res.getString(R.string.LIBRARY_LABEL_NOTICE_DETAIL));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		_footer.addView(m_detailMessage, lp);
	}
	
	protected boolean useNoteTemplate() {
		return false;
	}
	
	private void onNoteTemplateGroupCheckedChanged(int checkedId) {
		// The sheet tab shows the pager, the store button and the edit button. The template tab
		// hides them and ends arrangement mode first, so unsaved rearrangement is written before
		// the pages are hidden.
		if (R.id.sheetButton == checkedId) {
			m_scrollView.setVisibility(View.VISIBLE);
			_noteTemplateContent.setVisibility(View.INVISIBLE);
			if (m_toStoreButton != null) {
				m_toStoreButton.setVisibility(useStore() ? View.VISIBLE : View.GONE);
			}
			if (_editBtn != null) {
				_editBtn.setVisibility(View.VISIBLE);
			}
		} else {
			_noteTemplateContent.setVisibility(View.VISIBLE);
			m_scrollView.setVisibility(View.INVISIBLE);
			if (m_toStoreButton != null) {
				m_toStoreButton.setVisibility(useStore() ? View.INVISIBLE : View.GONE);
			}
			stopArrangementModeAllPages();
			if (_editBtn != null) {
				_editBtn.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected boolean useArrangementMode() {
		return true;
	}
	 
	 // ------------------------------------------------------------------
	 // LbHorizontalScrollView class.
	 
	 public static class LbHorizontalScrollView extends HorizontalScrollView {

	     /**
	      * Index of the page the view is aligned to. It stays -1 until the first focus change
	      * picks a start page.
	      */
	     int mCurrentPage;
	     LibraryViewDialog m_dlg;
	     Scroller mRewindScroller;
	     /**
	      * Animates the scroll frame by frame, reposting itself until the scroller finishes.
	      */
	     Runnable mRewindTask;
	     /**
	      * Repeating snap timer created on the first scroll change and cancelled after it snaps.
	      * The null check keeps only one running at a time.
	      */
	     Timer mTimer;
	     private boolean mEnableScroll;
	     boolean mTouching;
	     boolean m_initialized;
	     /**
	      * Time of the last scroll change, so the snap waits until scrolling has been still for
	      * 150 ms.
	      */
	     long	mScrollTick;
	     /**
	      * Set while the view scrolls itself, so those scroll changes do not schedule another
	      * snap.
	      */
	     boolean mDisableRewinder;

	     public LbHorizontalScrollView(Context context, LibraryViewDialog dlg) {
	         super(context);
	         mCurrentPage = -1;
	         mEnableScroll = false;
	         mTouching = false;
	         m_dlg = dlg;
	         mScrollTick = 0;
	         m_initialized = false;
	         mDisableRewinder = false;
	          
	         mRewindScroller = new Scroller(context, new OvershootInterpolator());
	         mRewindTask = new Runnable() {
	             @Override public void run() {
	                 // Held true during the rewind so each setScrollX does not start the snap
	                 // timer.
	                 mDisableRewinder = true;
	                 mRewindScroller.computeScrollOffset();
	                 setScrollX(mRewindScroller.getCurrX());
	                 if( !mRewindScroller.isFinished() ){
	                     post(this);
	                 }
	                 else{
	                     mDisableRewinder = false;
	                     
	                     // The content first appears when the opening rewind finishes, so pages
	                     // are not seen before they are in place.
	                     m_dlg.m_scrollContent.setVisibility(View.VISIBLE);
	                 }
	             }
	         };
	         
	         mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
	             final float VSCROLL_THRESHOLD = 5;

	             @Override
	             public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
	                 float dx = Math.abs(distanceX), dy = Math.abs(distanceY);
	                 // The detector reports a scroll only for mostly horizontal moves whose
	                 // vertical step is under 5 dp. onInterceptTouchEvent uses that to steal only
	                 // horizontal drags.
	                 return dy < dx && dy < CmUtils.dipToPx(VSCROLL_THRESHOLD);
	             } 
	             
	         });
	     }
	     
	     @Override public void onWindowFocusChanged(boolean hasWindowFocus){
	    	 super.onWindowFocusChanged(hasWindowFocus);
	    	 // Pages are tiled only on the first focus change, when the view and the activity are
	    	 // available. Later focus changes do nothing.
	    	 if(!m_initialized){
	    		 Context context = m_dlg.getActivity();
	    		 
	    		 // Tiles from page 0 to the page count minus 2, not below 0. For example, 5 pages
	    		 // tile indices 0 through 3.
	    		 int pageCount = Math.max(0, m_dlg.getPageCount() - 2);
	    		 m_dlg.tilePages(context, 0, pageCount);
	    		 
                 m_initialized = true;
                 
                 int index;
                 {
                     NtUserDefaults defaults = NtUserDefaults.getInstance();
                     index = m_dlg.systemOptionKeyCurrentPageDefault();
                     // The start page falls back to DEFAULT_CURRENT_INDEX when it is past the last
                     // page or is a store page.
                     if(index >= m_dlg.getPageCount() || m_dlg.pageTypeOfIndex(index) == LbConstants.LbPageType.LbPageType_STORE){
                         index = LibraryViewDialog.DEFAULT_CURRENT_INDEX;
                     }
                     mCurrentPage = index;
                     
                     String lastAccessId = defaults.getStringValue(m_dlg.systemOptionKeyLastAccessId());
                     // When an item was used before, the start page scrolls its own content to
                     // show that item.
                     if(lastAccessId != null && lastAccessId.length() > 0){
                         final LibraryPageView pageView = m_dlg.pageViewOfIndex(mCurrentPage);
                         if(pageView != null){
                             pageView.updateContentOffsetByEntityId(lastAccessId);
                         }
                     }
                 }
                 
                 // Rewinds from 0 to the start page. With a width of 400 and page 2, that animates
                 // to 800 and reveals the content at the end.
                 int newPos = getWidth() * mCurrentPage;
                 mRewindScroller.startScroll(0, 0, newPos, 0);
                 post(mRewindTask);
                 m_dlg.onChangeCurrentIndex();
	    	 }
	     }

	     public int getCurrentPage() {
	         return mCurrentPage;
	     }
	     
	     public void setPage(int page){
	          // Same, negative or out-of-range pages are ignored. A valid page is jumped to
	          // without animation, and the dialog is notified.
	          if(page != mCurrentPage && page >= 0 && m_dlg.getPageCount() > page){
	              mCurrentPage = page;

	              int width = getWidth();
	              mDisableRewinder = true;
	              setScrollX(width * page);
	              mDisableRewinder = false;
	              m_dlg.onChangeCurrentIndex();
	          }
	      }

	     @Override protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
	         super.onScrollChanged(l, t, oldl, oldt);
	         mScrollTick = System.currentTimeMillis();

	         
	         // Each scroll change records a timestamp. The first change, unless the view is
	         // scrolling itself, starts a timer that first checks after 150 ms and then every 100
	         // ms. It snaps, on the UI thread, once the finger is up and scrolling has been still
	         // for more than 150 ms.
	         if (mTimer == null) {
	             if( !mDisableRewinder ){
	             mTimer = new Timer();
	             mTimer.schedule(new TimerTask() {
	                 @Override public void run() {
	             		 if(!mTouching && !mDisableRewinder && (System.currentTimeMillis() - mScrollTick) > 150){
	             			 CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
	             			 @Override public void run() {
	             				 fitPageAfterScrolled();
	             				 if (mTimer != null) {
	             					 mTimer.cancel();
	             					 mTimer = null;
	             				 }
	             			 }
	             			 });
	             		 }
	                 }
	             }, 150, 100);
	             }
	         }
	     }

	     void fitPageAfterScrolled(){
	         int pos = getScrollX();
	         int width = getWidth();
	         // Rounds to the nearest page. With width 400 and scrollX 1010, page 2 leaves 210 >
	         // 200, so the page becomes 3 and the scroller moves 190 px to 1200. Exactly half a
	         // page rounds down.
	         int page = pos / width;
	         if(pos % width > width / 2){
	        	 page++;
	         }
	         mRewindScroller.startScroll(pos, 0, page * width - pos, 0);
	         post(mRewindTask);
	         // The dialog is notified only when the snap lands on another page.
	         if (page != mCurrentPage) {
	             mCurrentPage = page;
	             m_dlg.onChangeCurrentIndex();
	         }
	    }

	     
	     void touchChanged(MotionEvent ev){
	         int action = ev.getAction();
	         // Up, cancel and pointer-up mark the finger as lifted. Every other action, including
	         // move, marks it as touching, which holds off the snap timer.
	         switch(action){
	         case (MotionEvent.ACTION_UP) :
	  	        case (MotionEvent.ACTION_CANCEL): 
	  	        case(MotionEvent.ACTION_POINTER_UP):
	  	        	mTouching = false;
	  	            break;
	  	        default:
	  	        	mTouching = true;
	  	            break;
	         }		 
	     }	
	     private GestureDetector mGestureDetector;

	     @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
	         touchChanged(ev);
	         boolean intercepted = super.onInterceptTouchEvent(ev);
	         boolean gestureHandled = mGestureDetector.onTouchEvent(ev);
	         // Touches are taken from child pages only when scrolling is enabled, the scroll view
	         // itself would intercept, and the gesture is a mostly horizontal scroll. touchChanged
	         // runs first so the touching flag is updated even when nothing is intercepted.
	         return mEnableScroll && intercepted && gestureHandled;
	     }

	     @Override public boolean onTouchEvent(MotionEvent ev) {
	         touchChanged(ev);
	         return super.onTouchEvent(ev);
	     }
	     
	     public void enableScroll(boolean enable) { mEnableScroll = enable; }
	 }
}
