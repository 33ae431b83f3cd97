/*
 * Builds one store page inside the library dialog as a small state machine driven by the
 * StorePageStatus stored under "g_pageStatus" in the page dictionary. Every configurePage call
 * first removes all child views, then builds the layout for the current status. The checking and
 * requesting states also start a background maintenance check or a network request. That request's
 * response callback writes the next status, and any product list, back into the same dictionary
 * and calls configurePage again. An error code of 1 in a response first runs a login request and
 * then repeats the interrupted request through loginResponce. The finished product page shows
 * titles, purchase or download buttons and a thumbnail grid per product, and taps are handed to
 * the ILibraryStorePageViewHandler with the product dictionary looked up by index.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.lb.LbConstants.DownloadMode;
import com.zenvitec.lb.LbConstants.StorePageStatus;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.iab.LbIabResult;
import com.zenvitec.lb.iab.LbInventory;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiAsyncImageView;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//--------------------------------------------------------------------------------------------
// class LibraryStorePageView
//--------------------------------------------------------------------------------------------
public class LibraryStorePageView extends LibraryPageView {

    /**
     * Layout constants for the product page. The margin values go to setPadding as raw pixels, not
     * converted from dip, so their on-screen size depends on screen density.
     */
    static final int TITLE_MARGIN_TOP				= 10;
    static final int COMMENT_MARGIN_TOP				= 10;
    static final int PRODUCT_MARGIN					= 15;
    static final int THUMBNAIL_MARGIN_TOP			= 15;
    /**
     * Public base thumbnail size, returned by getBasicThumbnailSize.
     */
    public static final int THUMBNAIL_WIDTH         = 100;
    public static final int THUMBNAIL_HEIGHT		= 100;

    /**
     * Font sizes go to TextView.setTextSize(float), which treats them as scaled pixels, so they
     * follow the user's font scale unlike the pixel margins above.
     */
    static final float FONT_SIZE_TITLE				= 16.f;
    static final float FONT_SIZE_COMMENT			= 14.f;
    static final float FONT_SIZE_CART				= 14.f;
    static final float FONT_SIZE_PAGETITLE			= 18.f;

    static final int TEXT_THICKNESS					= 5;

    /**
     * Column counts for each product's thumbnail grid; getHorizontalMaxCount picks one of the two.
     */
    static final int THUMBNAIL_HORIZONTAL_MAX_PORTRAIT	= 3;
    static final int THUMBNAIL_HORIZONTAL_MAX			= 5;

    /**
     * Connection for each request kind. Each is set when its request starts and reset to null as
     * the first step of its own response callback. It is non-null while a request is pending,
     * which is what onWindowVisibilityChanged checks before stopping it.
     */
    LibraryURLConnectionForLogin m_connLogin;
    LibraryURLConnectionForGetAllPages m_connGetAllPages;
    LibraryURLConnectionForGetPage m_connGetPage;

    /**
     * Maps each key, used as a product ID for the purchase manager, to a dictionary of that
     * product's price controls ("label", "cartIcon", "purchaseBtn"). It is replaced with an empty
     * map on every product page build and set to null after getProductPrice fills in the prices.
     */
    HashMap<String, Map<String, Object>> m_priceCtrlDic;

    //-------------------------------------------------------------------------
    // コンストラクタ
    //-------------------------------------------------------------------------
    public LibraryStorePageView(Context context) {
        // Only passes the context on; nothing is shown until createContents runs.
        super(context);
    }
    //-------------------------------------------------------------------------
    // 表示内容をセットする
    //-------------------------------------------------------------------------
    @Override
    public void createContents(Context context,
                               ILibraryPageViewHandler handler,
                               Map<String, Object>pageDic, int width, int minHeight) {

        // Width is fixed to the caller's value while height wraps the content with minHeight as a
        // floor, so a short status panel still covers the page area.
        setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
        setMinimumHeight(minHeight);

        // Drops references to connections from an earlier build, so a later visibility change only
        // stops requests started by this build.
        m_connLogin = null;
        m_connGetAllPages = null;
        m_connGetPage = null;

        // The dictionary is kept by reference; every later status change is written into this same
        // map, so the caller who supplied it sees the new status and data as well.
        m_pageDic = pageDic;
        m_partViewArray = new ArrayList<>();

        // Hands the handler and sizes to the base class before configurePage builds anything that
        // reads m_handler or the thumbnail size.
        init(handler, width, minHeight);

        // Light gray background (245,245,245) shared by every status layout, since configurePage
        // only replaces children.
        this.setBackgroundColor(Color.argb(255,245,245,245));

        // Builds the layout for whatever status the dictionary currently holds, which may also
        // start the first request.
        configurePage(context);
    }
    //-------------------------------------------------------------------------
    // 非表示になったら通信を中断する
    //-------------------------------------------------------------------------
    @Override
    protected void onWindowVisibilityChanged(int visibility){
        // When the window becomes invisible or gone, each pending connection is told to stop
        // through destory. The fields are left set, and nothing restarts a request when the window
        // becomes visible again.
        super.onWindowVisibilityChanged(visibility);
        if(visibility != View.VISIBLE){
            if(m_connLogin!=null){
                m_connLogin.destory();
            }
            if(m_connGetAllPages!=null){
                m_connGetAllPages.destory();
            }
            if(m_connGetPage!=null){
                m_connGetPage.destory();
            }
        }
    }
    //-------------------------------------------------------------------------
    // 横に並べるサムネイル数
    //-------------------------------------------------------------------------
    @Override
    protected int getHorizontalMaxCount() {
        // Example: a phone in landscape gets 5 columns; a phone in portrait or any tablet in
        // either orientation gets 3.
        return !CmUtils.isTabletSize() && !isPortrait() ? THUMBNAIL_HORIZONTAL_MAX : THUMBNAIL_HORIZONTAL_MAX_PORTRAIT;
    }
    //-------------------------------------------------------------------------
    // サムネイルの基本サイズ
    //-------------------------------------------------------------------------
    @Override
    protected Size getBasicThumbnailSize() {
        // New Size each call, so the caller may change it without touching the constants.
        return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }
    //-------------------------------------------------------------------------
    // ページ設定
    //-------------------------------------------------------------------------
    @Override
    void configurePage(Context context) {
        // The context argument is not used; the layout is built from m_handler.getDlgActivity()
        // instead.
        configurePage();
    }
    /**
     * Rebuild with no error message, for every status that is not a failure.
     */
    void configurePage(){configurePage((String) null);}
    /**
     * errorMsg is shown only by the failed and maintenance layouts; the other statuses ignore it.
     */
    void configurePage(String errorMsg/*optional*/){
        // Views are removed before the activity check, so without a dialog activity the page is
        // left empty rather than showing the old layout.
        this.removeAllViews();

        if (m_handler.getDlgActivity() == null) return;

        // The dictionary must hold a StorePageStatus under "g_pageStatus"; a null value makes the
        // enum switch throw NullPointerException.
        StorePageStatus pageStatus = (StorePageStatus)m_pageDic.get("g_pageStatus");

        switch (pageStatus) {
            case SERVER_MAINTENANCE_CHECKING:
                configureServerMaintenanceCheckingPage();
                break;
            case INDEX_DATA_REQUESTING:
                configureIndexDataRequestingPage();
                break;
            case INDEX_DATA_COMPLETED:
                configureIndexDataCompletedPage();
                break;
            case PAGE_DATA_REQUESTING:
                configurePageDataRequestingPage();
                break;
            case PAGE_DATA_COMPLETED:
                configurePageDataCompletedPage();
                break;
            case PAGE_DATA_NOTHING:
                configurePageDataNothingPage();
                break;
            // Maintenance uses the failed layout with its retry button turned off.
            case SERVER_MAINTENANCE:
                configureRequestFailedPage(errorMsg, true);
                break;
            // INDEX_REQUEST_FAILED, PAGE_REQUEST_FAILED and any other status land here and get a
            // retry button.
            default:
                configureRequestFailedPage(errorMsg, false);
                break;
        }
    }

    //-------------------------------------------------------------------------
    // 画面中央にメッセージとProgressbarを配置
    //-------------------------------------------------------------------------
    void createMessagePanel(int msgId){
        // Builds the centered "busy" layout: a spinning ProgressBar above a gray bold message,
        // used by the three waiting states while their request runs.
        Context context = m_handler.getDlgActivity();
        Resources res = this.getResources();

        // 8dip padding converted to whole pixels by rounding.
        int padingHoriz = Math.round(CmUtils.dipToPx(8));
        int padingVirt  = Math.round(CmUtils.dipToPx(8));

        {
            // Outer layout fills the page so the inner panel can be centered in it.
            LinearLayout base = new LinearLayout(context);
            FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            this.addView(base, lp);

            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(padingHoriz, padingVirt, padingHoriz, padingVirt);
            base.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            {
                LinearLayout btnPanel = new LinearLayout(context);
                btnPanel.setOrientation(LinearLayout.HORIZONTAL);
                panel.addView(btnPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

                // Zero-width spacers with weight 1 on both sides split the free width evenly,
                // which centers the ring horizontally.
                View spaceLeft = new View(context);
                btnPanel.addView(spaceLeft, new LinearLayout.LayoutParams(0,
                        1, 1));

                ProgressBar ring = new ProgressBar(context);
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Margin is in raw pixels, not dip.
                lp1.topMargin = 5;
                btnPanel.addView(ring, lp1);

                View spaceRight = new View(context);
                btnPanel.addView(spaceRight, new LinearLayout.LayoutParams(0,
                        1, 1));
            }

            {
                TextView textView = new TextView(context);
                // msgId must be a string resource ID; getString throws if it is not found.
                textView.setText(res.getString(msgId));
                textView.setTextColor(Color.GRAY);
                // Gray semi-transparent drop shadow offset 5px right and down with a 6px blur.
                textView.setShadowLayer(6, 5, 5, 0x80808080);
                textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                textView.setTextSize(FONT_SIZE_COMMENT);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp2.topMargin = 5;
                panel.addView(textView, lp2);
            }
        }
    }
    //-------------------------------------------------------------------------
    // サーバーメンテナンス確認中ページ
    //-------------------------------------------------------------------------
    void configureServerMaintenanceCheckingPage(){
        // Shows the connecting message while the maintenance check runs in the background.
        createMessagePanel(R.string.Library_Store_Connecting);

        // メンテナンス情報取得中はWaitScreenを抑制する
        CmTaskManager.getInstance().suppressWaitScreen(true);

        // メンテナンスチェック
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Runs on a pool thread, so the network call does not block the UI thread. Its result
            // is posted back to the UI thread, because views and the page dictionary are only
            // changed there.
            @Override
            protected Void doInBackground(Void... params) {
                // The request is built with a false flag; the shown code does not use the flag
                // otherwise.
                final CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
                final CsGetMaintenanceInfoResponse mcheckResult = CsCloudService.executeGetMaitenanceInfoWitParams(mcheckParam);
                // safeRunOnUIThread moves the status change and rebuild to the UI thread;
                // onPostExecute is not used.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The finally block releases the wait-screen suppression even when
                        // configurePage throws.
                        try {
                            // A null response is treated the same as "not under maintenance", so a
                            // failed check still goes on to the index request.
                            m_pageDic.remove("g_pageStatus");
                            if (mcheckResult != null && mcheckResult.isUnderMaintenance) {
                                // サーバーメンテナンス中
                                m_pageDic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE);
                                // The server's maintenance message is passed on as the text shown
                                // under the failure title.
                                configurePage(mcheckResult.maintMessage);
                            } else {
                                // 通信OK
                                m_pageDic.put("g_pageStatus", StorePageStatus.INDEX_DATA_REQUESTING);
                                // INDEX_DATA_REQUESTING makes configurePage start the index
                                // request right away.
                                configurePage();
                            }
                        } finally {
                            // WaitScreenの抑制を解除
                            CmTaskManager.getInstance().suppressWaitScreen(false);
                        }
                    }
                });
                // Nothing is returned, because all work on the result happens in the posted
                // Runnable.
                return null;
            }
        };
        try{
            // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception ex){
            // If the task cannot be started, the page is marked as under maintenance. It shows no
            // message and no retry button, and the suppression is released here because the
            // Runnable will never run.
            m_pageDic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE);
            configurePage();

            // WaitScreenの抑制を解除
            CmTaskManager.getInstance().suppressWaitScreen(false);
        }
    }
    //-------------------------------------------------------------------------
    // インデックス取得中ページ
    //-------------------------------------------------------------------------
    void configureIndexDataRequestingPage(){
        // Shows the index loading message and starts the request for all store page definitions;
        // its result arrives in getAllPagesResponce.
        createMessagePanel(R.string.Library_Store_Index_Loading);

        // Kept in the field so a visibility change can stop it while it is pending.
        m_connGetAllPages = getAllPagesClass();
        m_connGetAllPages.requestAsync();
    }
    /**
     * Protected factory, so a subclass can supply a different connection. Both the first index
     * request and the retry after login go through it.
     */
    protected LibraryURLConnectionForGetAllPages getAllPagesClass(){
        return new LibraryURLConnectionForGetAllPages(LibraryStorePageView.this);
    }
    //-------------------------------------------------------------------------
    // ログイン後の次要求
    //-------------------------------------------------------------------------
    public enum NextRequest{
        /**
         * Records which request got error code 1 and started a login, so loginResponce knows which
         * request to repeat.
         */
        GetAllPages,
        GetPage,
    }
    // ログイン要求の応答
    public void loginResponce(boolean result, NextRequest nextRequest, int errorCode, String errorMessage) {
        // Login is finished, so there is no longer a connection to stop.
        m_connLogin = null;
        if (result) {
            // On success the interrupted request is sent again from the start. Its response can
            // again carry error code 1, which would start another login.
            switch (nextRequest) {
                case GetAllPages:
                    m_connGetAllPages = getAllPagesClass();
                    m_connGetAllPages.requestAsync();
                    break;
                case GetPage:
                    m_connGetPage = new LibraryURLConnectionForGetPage(this);
                    m_connGetPage.requestAsync();
                    break;
                default:
                    break;
            }
        } else {
            // On failure the status becomes the failed state of the interrupted request, so the
            // retry button later re-requests that same kind of data.
            switch (nextRequest) {
                case GetAllPages:
                    m_pageDic.remove("g_pageStatus");
                    m_pageDic.put("g_pageStatus", StorePageStatus.INDEX_REQUEST_FAILED);
                    configurePage(errorMessage);
                    break;
                case GetPage:
                    m_pageDic.remove("g_pageStatus");
                    m_pageDic.put("g_pageStatus", StorePageStatus.PAGE_REQUEST_FAILED);
                    configurePage(errorMessage);
                    break;
                default:
                    break;
            }
        }
    }
    //-------------------------------------------------------------------------
    //  ページ定義の応答
    //-------------------------------------------------------------------------
    public void getAllPagesResponce(List<Object> pageDicArray, int errorCode, String errorMessage) {

        // Cleared first, so a visibility change after this point does not stop a request that has
        // already answered.
        m_connGetAllPages = null;
        // Error code 1 starts a login; when it succeeds, loginResponce issues GetAllPages again.
        if (errorCode == 1) {
            // ログイン要求
            m_connLogin = new LibraryURLConnectionForLogin(this, NextRequest.GetAllPages);
            m_connLogin.requestAsync();

        } else if (m_handler != null) {
            if (pageDicArray != null) {

                // A non-null list must hold at least one page dictionary. The first one replaces
                // this page's contents in place, by clearing and copying keys, so the map shared
                // with the caller changes and its new "g_pageStatus" decides the layout at
                // configurePage.
                Map<String, Object> pageDic = (Map<String, Object>) pageDicArray.get(0);
                m_pageDic.clear();
                Set<String> keys = pageDic.keySet();
                for (String key : keys) {
                    m_pageDic.put(key, pageDic.get(key));
                }
                // 先頭要素を削除して残りの要素を通知する
                pageDicArray.remove(0);
                // Example: a list of 3 page dictionaries gives the first to this page and the
                // other 2 to the handler as new store pages; a list of 1 gives the handler
                // nothing.
                if (pageDicArray.size() > 0) {
                    ((ILibraryStorePageViewHandler) m_handler).appendStorePage(pageDicArray);
                }
                configurePage();
            } else {
                // A null list means the index request failed; the error message is shown with a
                // retry button.
                m_pageDic.remove("g_pageStatus");
                m_pageDic.put("g_pageStatus", StorePageStatus.INDEX_REQUEST_FAILED);
                configurePage(errorMessage);
            }
        }
    }
    //-------------------------------------------------------------------------
    // ページ一覧表示
    //-------------------------------------------------------------------------
    void configureIndexDataCompletedPage(){
        // Builds the index page: one full-width button per store page in the handler's list,
        // stacked vertically with 8dip padding.
        int paddingHoriz = Math.round(CmUtils.dipToPx(8));
        int paddingVirt  = Math.round(CmUtils.dipToPx(8));
        Context context = m_handler.getDlgActivity();

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(paddingHoriz,paddingVirt,paddingHoriz,paddingVirt);
        this.addView(scrollContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        {
            // ページ毎のボタン（先頭・中間・末尾で種類を変える）
            int btnType = 1;

            // The page list comes from the handler, not from m_pageDic.
            List<Object> pageDicArray = ((ILibraryStorePageViewHandler) m_handler).getStorePageDataArray();
            int count = pageDicArray.size();

            // With one page the only button keeps style 1; with more pages the first button uses
            // 13.
            if (count > 1) {
                btnType = 13;
            }

            for (int index = 0; index < count; index++) {

                Map<String, Object> pageDic = (Map<String, Object>) pageDicArray.get(index);

                // Each button is built with the style chosen for its position in the loop.
                UiButton pageButton = new UiButton(btnType, context);
                // The listener reads the tag at click time and passes it to navigationStorePage as
                // the index into the handler's page list.
                pageButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ILibraryStorePageViewHandler) m_handler).navigationStorePage((Integer) pageButton.getTag());
                    }
                });

                pageButton.setMainTitle((String) pageDic.get("g_pageTitle"));
                // Tag is the page's index in getStorePageDataArray.
                pageButton.setTag(index);

                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                scrollContent.addView(pageButton, layoutParam);

                // Picks the style for the next button: 15 when the next one is the last, otherwise
                // 14. Example: count 3 gives 13, 14, 15; count 2 gives 13, 15.
                if (index == count - 2) {
                    btnType = 15;
                } else {
                    btnType = 14;
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    // ページデータ取得中ページ
    //-------------------------------------------------------------------------
    void configurePageDataRequestingPage(){

        // Shows the page loading message and starts the request for this page's products; the
        // result arrives in getPageResponce.
        createMessagePanel(R.string.Library_Store_Page_Loading);

        // Built directly, with no factory method as the index request has.
        m_connGetPage = new LibraryURLConnectionForGetPage(this);
        m_connGetPage.requestAsync();
    }
    //-------------------------------------------------------------------------
    // ページ内容の応答
    //-------------------------------------------------------------------------
    public void getPageResponce(List<Object> productDicArray, int errorCode, String errorMessage) {
        // Cleared first, so a later visibility change does not stop a request that has already
        // answered.
        m_connGetPage = null;
        // Error code 1 starts a login; when it succeeds, loginResponce issues GetPage again.
        if (errorCode == 1) {
            // ログイン要求
            m_connLogin = new LibraryURLConnectionForLogin(this, NextRequest.GetPage);
            m_connLogin.requestAsync();

        } else if (productDicArray != null) {

            // The product list is stored before the status changes, because the product layout
            // built by configurePage reads it from "g_productsArray".
            m_pageDic.remove("g_productsArray");
            m_pageDic.put("g_productsArray", productDicArray);

            m_pageDic.remove("g_pageStatus");
            m_pageDic.put("g_pageStatus", StorePageStatus.PAGE_DATA_COMPLETED);
            configurePage();
        } else {
            // A null list marks the page request as failed; the retry button then leads back to
            // PAGE_DATA_REQUESTING.
            m_pageDic.remove("g_pageStatus");
            m_pageDic.put("g_pageStatus", StorePageStatus.PAGE_REQUEST_FAILED);
            configurePage(errorMessage);
        }
    }
    //-------------------------------------------------------------------------
    // 商品一覧ページ
    //-------------------------------------------------------------------------
    void configurePageDataCompletedPage() {

        // Builds the product page: optional page title and divider, then for each product a
        // divider (except before the first), title, action button, comment and a grid of part
        // thumbnails.
        Context context = m_handler.getDlgActivity();

        int paddingHoriz = Math.round(CmUtils.dipToPx(8));
        int paddingVirt  = Math.round(CmUtils.dipToPx(8));
        // Read once, so every product grid on the page uses the same column count.
        int horizotalMax = getHorizontalMaxCount();
        // Example: a thumbnail width of 100 gives a side margin of 10 (integer division).
        int leftMargin = m_thumbnailSize.width / 10;

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(paddingHoriz, paddingVirt, paddingHoriz, paddingVirt);
        this.addView(scrollContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        {
            String pageTitle = (String)m_pageDic.get("g_pageTitle");
            // Title and its divider appear only when the page has a non-empty title.
            if(pageTitle!=null && pageTitle.length()>0){
                // ページタイトルラベル
                TextView label = new TextView(context);
                label.setText(pageTitle);
                label.setTextColor(Color.argb(255,50,58,69));
                label.setTextSize(FONT_SIZE_PAGETITLE);
                label.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setPadding(0, 0, 0, PRODUCT_MARGIN);
                scrollContent.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // ライン
                View lineView = new View(context);
                lineView.setBackgroundColor(Color.argb(255, 210, 210, 210));
                lineView.setPadding(0, 0, 0, PRODUCT_MARGIN);
                // Divider is a 2-pixel-high view filled with light gray across the full width.
                scrollContent.addView(lineView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2));
            }
        }

        // Fresh map for this build; it must be filled during the loop for getProductPrice to run
        // at the end.
        m_priceCtrlDic = new HashMap<>();

        List<Object> productsArray = (List<Object>)m_pageDic.get("g_productsArray");
        if(productsArray!=null){
            // Position of the product in "g_productsArray"; used as the button tag and captured by
            // thumbnail taps.
            int productCount=0;
            for(Object productObject : productsArray){
                Map<String,Object> productDic = (Map<String,Object>)productObject;

                // Puts a divider between products, never before the first one.
                if(productCount>0){
                    // ライン
                    View lineView = new View(context);
                    lineView.setBackgroundColor(Color.argb(255, 210, 210, 210));
                    lineView.setPadding(0, PRODUCT_MARGIN, 0, PRODUCT_MARGIN);
                    scrollContent.addView(lineView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2));
                }

                {   //タイトル
                    String title =(String)productDic.get("p_title");
                    // A product with a null or empty title gets no title row.
                    if(title!=null && title.length()>0){
                        TextView label = new TextView(context);
                        label.setText(title);
                        label.setTextColor(Color.argb(255,50,58,69));
                        label.setTextSize(FONT_SIZE_TITLE);
                        label.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                        label.setGravity(Gravity.LEFT);
                        label.setPadding(0, TITLE_MARGIN_TOP, 0, TITLE_MARGIN_TOP);
                        scrollContent.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                // Read for each product, but isContentsUnlimited takes no product argument, so
                // every product on the page gets the same kind of button.
                boolean free;
                {   //購入・ダウンロード
                    free = LbInAppPurchaseUtils.isContentsUnlimited();
                    // Per-product control dictionary passed to createBtn, which stores the
                    // purchase button in it.
                    Map<String, Object> ctrlDic = new HashMap<>();

                    LinearLayout pricePane = new LinearLayout(context);
                    pricePane.setOrientation(LinearLayout.HORIZONTAL);
                    scrollContent.addView(pricePane, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    {
                        View spaceLeft = new View(context);
                        // Weighted spacer takes all free width and pushes the button to the right
                        // edge.
                        pricePane.addView(spaceLeft, new LinearLayout.LayoutParams(0,
                                1, 1));
                    }
                    // When contents are unlimited every product shows a Download button with no
                    // control dictionary; otherwise a Purchase button whose instance goes into
                    // ctrlDic.
                    if (free) {    // コンテンツ無制限の時はフリー（ダウンロードボタン）扱いとする
                        // ダウンロードボタン
                        pricePane.addView(createBtn(context, btnType.Download, productCount));
                    } else {
                        // 購入ボタン
                        pricePane.addView(createBtn(context, btnType.Purchase, productCount, ctrlDic));
                    }
                }
                {   //解説
                    String comment =(String)productDic.get("p_comment");
                    // The comment row is added only when the text is non-empty; its bottom padding
                    // spaces it from the thumbnails.
                    if(comment!=null && comment.length()>0) {
                        TextView label = new TextView(context);
                        label.setText(comment);
                        label.setTextColor(Color.argb(0xCC,0,0,0));
                        label.setTextSize(FONT_SIZE_COMMENT);
                        label.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                        label.setGravity(Gravity.LEFT);
                        label.setPadding(0, 0, 0, THUMBNAIL_MARGIN_TOP);
                        scrollContent.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                {   //parts

                    // Parts flow into rows of horizotalMax cells. Example: 7 parts with 3 columns
                    // give rows of 3, 3 and 1.
                    GridLayout partViewGrid = new GridLayout(context);
                    partViewGrid.setColumnCount(horizotalMax); //widthCount
                    partViewGrid.setPadding(0,paddingVirt,0,paddingVirt);
                    scrollContent.addView(partViewGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    // The product must have a non-null "p_partsArray"; the for-each loop throws
                    // NullPointerException on null.
                    List<Object> partsArray = (List<Object>) productDic.get("p_partsArray");

                    int partsCount = 0;
                    for(Object partObject : partsArray) {

                        Map<String,Object> partDic = (Map<String,Object>)partObject;

                        // Example: width 100 with margin 10 gives an 80-pixel icon and an 80-pixel
                        // title width.
                        int scaledThumbnailWidth = m_thumbnailSize.width;
                        int iconSize = scaledThumbnailWidth - leftMargin * 2;
                        int labelWidth = iconSize;

                        LinearLayout iconRect = new LinearLayout(context);
                        iconRect.setOrientation(LinearLayout.VERTICAL);
                        GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
                        glp.width = GridLayout.LayoutParams.WRAP_CONTENT;
                        glp.height = GridLayout.LayoutParams.WRAP_CONTENT;
                        iconRect.setLayoutParams(glp);
                        // Each grid cell is a vertical column of icon and optional title, sized to
                        // its content.
                        partViewGrid.addView(iconRect, glp);

                        {   //アイコンイメージ
                            String imagePath = (String) partDic.get("imagePath");
                            View iconView = createImageView(context, iconSize, imagePath);

                            // Final copies hold the indices at build time, so each listener looks
                            // up its own product and part even after the counters have moved on.
                            final int productIndex = productCount;
                            final int itemIndex = partsCount;
                            // Every thumbnail on the page uses the same mode: Download when
                            // contents are unlimited, otherwise Purchase.
                            final DownloadMode downloadMode = free ? DownloadMode.Download : DownloadMode.Purchase;
                            iconView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onThumbnailTap(view, productIndex, itemIndex, downloadMode);
                                }
                            });

                            // The width and height given here are overwritten right away, so the
                            // icon container gets the full thumbnail width (e.g. 100) while the
                            // image inside is iconSize (e.g. 80).
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconSize, iconSize);
                            llp.width = m_thumbnailSize.width;
                            llp.height = m_thumbnailSize.width;
                            iconRect.addView(iconView, llp);
                        }
                        {   //アイコンタイトル
                            String title =(String)partDic.get("title");
                            // Title label only for a non-empty title; it is held to the icon width
                            // and centered under it.
                            if(title != null && title.length()>0){
                                TextView label = new TextView(context);
                                label.setText(title);
                                label.setTextColor(Color.DKGRAY);
                                label.setTextSize(FONT_SIZE_COMMENT);
                                label.setGravity(Gravity.TOP | Gravity.CENTER);
                                LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(labelWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                                flp.gravity = Gravity.CENTER_HORIZONTAL;
                                iconRect.addView(label, flp);
                            }
                        }
                        // Advanced after the icon and label are built, so itemIndex matches the
                        // part's position in "p_partsArray".
                        partsCount++;
                    }
                }
                // Advanced after each product, so the indices match positions in
                // "g_productsArray".
                productCount++;
            }
        }

        // Prices are queried only when some product registered controls in m_priceCtrlDic.
        if(m_priceCtrlDic.size()>0) {
            getProductPrice();
        }
    }
    //-------------------------------------------------------------------------
    // 価格取得
    //-------------------------------------------------------------------------
    void getProductPrice(){
        // Copies the keys into a list because the purchase manager is queried with a list of
        // product IDs.
        final ArrayList<String> priceList = new ArrayList<>();
        {
            Set<String> targetKeys = m_priceCtrlDic.keySet();
            for (String key : targetKeys) {
                priceList.add(key);
            }
        }

        final LbInAppPurchaseManager manager = LbInAppPurchaseManager.getInstance();
        // Prices are read only after the inventory query succeeds; the listener receives no
        // separate price data and asks the manager for each key.
        manager.init(new LbInAppPurchaseManager.QueryInventorySucceededListener() {
            @Override
            public void onQueryInventorySucceeded(LbIabResult result, LbInventory licenseinfo) {
                // 商品毎の価格を表示する
                Set<String> targetKeys = m_priceCtrlDic.keySet();

                for (String key : targetKeys) {
                    String formattedPrice = manager.getProductFormattedPrice(key);
                    HashMap<String, Object> ctrlDic = (HashMap<String, Object>) m_priceCtrlDic.get(key);
                    // A product with no formatted price keeps its label text and cart icon as they
                    // were.
                    if (formattedPrice != null) {
                        // Each control dictionary must hold a TextView under "label" and an
                        // ImageView under "cartIcon"; the casts throw otherwise.
                        TextView label = (TextView) ctrlDic.get("label");
                        ImageView cartIcon = (ImageView) ctrlDic.get("cartIcon");
                        label.setText(formattedPrice);
                        cartIcon.setVisibility(VISIBLE);
                    }
                }
                // Released after one pass; the next product page build creates a new map.
                m_priceCtrlDic = null;
            }
        },priceList);
    }
    //-------------------------------------------------------------------------
    // 購入・ダウンロードボタン
    //-------------------------------------------------------------------------
    enum btnType{
        /**
         * Kinds of action button. createBtn builds buttons only for Download and Purchase; Trial
         * has a click handler but no button.
         */
        Download,
        Trial,
        Purchase,
    };
    View createBtn(Context context, btnType type, int index){
        // Convenience overload for buttons that do not register any price controls.
        return createBtn(context, type, index, null);
    }
    View createBtn(Context context, btnType type, int index, Map<String,Object> ctrlDic){
        // UiButton style code: 0 for Download, 7 for Purchase.
        int uiBtnType = 0 ;
        int btnLabelId = 0;
        switch (type){
            case Download:
                btnLabelId = R.string.Library_Store_DownloadBtn;
                break;
            case Trial:
                // Trial and unknown types return null, so callers must check before adding the
                // result to a layout.
                return null;
            case Purchase:
                uiBtnType = 7;
                btnLabelId = R.string.Library_Store_PurchaseBtn;
                break;
            default:
                return null;
        }

        Resources res = this.getResources();

        final UiButton btn = new UiButton(uiBtnType, context);
        btn.setMainTitle(res.getString(btnLabelId));
        // Tag is the product index, which the click handlers use to look up the product in
        // "g_productsArray".
        btn.setTag(index);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches on the type captured when the button was built, not on anything
                // stored in the view.
                switch (type){
                    case Download:
                        onDownloadBtnClick((UiButton) view);
                        break;
                    case Trial:
                        onTrialBtnClick((UiButton) view);
                        break;
                    case Purchase:
                        onPurchaseBtnClick((UiButton) view);
                        break;
                    default:
                        break;
                }
            }
        });
        // Only a Purchase button with a control dictionary is recorded under "purchaseBtn";
        // Download buttons are never recorded.
        if(type == btnType.Purchase && ctrlDic != null) {
            ctrlDic.put("purchaseBtn", btn);
        }
        return btn;
    }
    //-------------------------------------------------------------------------
    // サムネイル表示用View
    //-------------------------------------------------------------------------
    protected View createImageView(Context context, int iconSize, String imagePath) {
        // Example: a thumbnail width of 100 gives 2 pixels of padding around the image.
        final int thumbnailPadding = m_thumbnailSize.width / 50;

        // Outer layout holds the shadow layer, which in turn holds the image, so the shadow
        // background shows around the image's edges.
        RelativeLayout base = new RelativeLayout(context);
        RelativeLayout shadowRect = new RelativeLayout(context);
        {

            // ライブラリーアイコン画像に影ドロップベース画像を敷く
            shadowRect.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);

            // Shadow layer wraps the image and is centered in the outer layout.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            base.addView(shadowRect, lp);
        }

        {   // サムネイル画像はUiAsyncImageView.loadImageURLで非同期にロードする
            UiAsyncImageView img = new UiAsyncImageView(context);

            // The image is loaded no larger than its padded inner area. Example: iconSize 80 and
            // padding 2 give a 76 by 76 limit.
            Size maxSize = new Size(iconSize - thumbnailPadding * 2, (iconSize - thumbnailPadding * 2));

            // Loading runs on the shared thumbnail executor from LibraryViewDialog and does not
            // block building the layout.
            img.loadImageURL(imagePath, maxSize, LibraryViewDialog.getThumbnailThreadPoolExecutor());

            // White background plus equal padding gives the fitted image a white border.
            img.setBackgroundColor(Color.WHITE);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);
            // Fixed iconSize square inside the shadow layer.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);

            shadowRect.addView(img, lp);
        }
        return base;
    }
    //-------------------------------------------------------------------------
    // PageData無しページ
    //-------------------------------------------------------------------------
    void configurePageDataNothingPage(){
        // Builds the layout for a page with no data: a single centered bold message with no retry
        // button.
        Context context = m_handler.getDlgActivity();
        Resources res = this.getResources();
        {
            {
                LinearLayout base = new LinearLayout(context);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                this.addView(base, lp);

                LinearLayout panel = new LinearLayout(context);
                panel.setOrientation(LinearLayout.VERTICAL);
                // 5-pixel padding, in raw pixels.
                panel.setPadding(5, 5, 5, 5);
                base.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                {
                    // タイトルラベル
                    TextView titleLabel = new TextView(context);
                    titleLabel.setText(res.getString(R.string.Library_Store_Page_Nothing));
                    titleLabel.setTextColor(Color.argb(255, 50, 58, 69));
                    titleLabel.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                    titleLabel.setTextSize(FONT_SIZE_TITLE);
                    titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                    panel.addView(titleLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    // 処理失敗ページ
    //-------------------------------------------------------------------------
    void configureRequestFailedPage(String errorMsg, boolean isMaintenance){
        // Builds the failure layout: a centered "access failed" title, an optional message, and a
        // retry button unless isMaintenance is true.
        Context context = m_handler.getDlgActivity();
        Resources res = this.getResources();
        {
            {
                LinearLayout base = new LinearLayout(context);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                this.addView(base, lp);

                LinearLayout panel = new LinearLayout(context);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(5, 5, 5, 5);
                base.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                {
                    // タイトルラベル
                    TextView titleLabel = new TextView(context);
                    titleLabel.setText(res.getString(R.string.Library_Store_Access_Failed));
                    titleLabel.setTextColor(Color.argb(255, 50, 58, 69));
                    titleLabel.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                    titleLabel.setTextSize(FONT_SIZE_TITLE);
                    titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                    panel.addView(titleLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
                // Message row appears only for a non-null, non-empty message; a failed task start
                // at the maintenance check passes none.
                if(errorMsg!=null && errorMsg.length()>0) {
                    // エラーメッセージ
                    TextView errlabel = new TextView(context);
                    errlabel.setText(errorMsg);
                    errlabel.setTextColor(Color.GRAY);
                    errlabel.setTextSize(FONT_SIZE_COMMENT);
                    errlabel.setGravity(Gravity.CENTER_HORIZONTAL);
                    FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp1.topMargin = 5;
                    panel.addView(errlabel, lp1);
                }
                // The maintenance page offers no retry, so the user cannot re-request while the
                // server reports maintenance.
                if(!isMaintenance) {    //メンテナンス有無でレイアウト分岐
                    {
                        LinearLayout btnPanel = new LinearLayout(context);
                        btnPanel.setOrientation(LinearLayout.HORIZONTAL);
                        panel.addView(btnPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                        {
                            // Spacers with weight 1 on both sides center the retry button.
                            View spaceLeft = new View(context);
                            btnPanel.addView(spaceLeft, new LinearLayout.LayoutParams(0,
                                    1, 1));
                        }
                        {
                            // リトライ
                            Button btnRetry = new Button(context);
                            btnRetry.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry picks the next request from the status stored when the
                                    // failure was shown.
                                    onRetryButtonClicked();
                                }
                            });
                            btnRetry.setText(res.getString(R.string.Library_Store_Access_RetryBtn));
                            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            lp1.topMargin = 5;
                            btnPanel.addView(btnRetry, lp1);
                        }
                        {
                            View spaceRight = new View(context);
                            btnPanel.addView(spaceRight, new LinearLayout.LayoutParams(0,
                                    1, 1));
                        }
                    }
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    // お試し可否
    //-------------------------------------------------------------------------
    protected boolean canTrial(){
        // Always allows trial here; subclasses can override this hook.
        return true;
    }
    //-------------------------------------------------------------------------
    // 製品IDのアイテムがライブラリにあるか
    //-------------------------------------------------------------------------
    protected boolean containProduct(String productId) {
        // A null product ID returns false without a library lookup; otherwise the product counts
        // as present only when the search result is above zero.
        return productId != null && LbLibraryItemManager.getInstance().searchItemByProductId(productId) > 0;
    }
    //-------------------------------------------------------------------------
    // ダウンロード済みか
    //-------------------------------------------------------------------------
    protected boolean isDownloadedContents(String entityId) {
        // Checks whether the library item manager already holds an item for this entity ID; the
        // thumbnail tap uses this to choose between opening and downloading.
        LbLibraryItemManager libraryItemManager = LbLibraryItemManager.getInstance();
        return libraryItemManager.existsItem(entityId);
    }
    //-------------------------------------------------------------------------
    // ページ取得失敗時のリトライ
    //-------------------------------------------------------------------------
    void onRetryButtonClicked(){

        // Maps a failed index request to a new index request; every other status, including
        // PAGE_REQUEST_FAILED, maps to a new page request.
        StorePageStatus pageStatus = (StorePageStatus)m_pageDic.get("g_pageStatus");
        StorePageStatus nextStatus = (pageStatus == StorePageStatus.INDEX_REQUEST_FAILED) ?
                StorePageStatus.INDEX_DATA_REQUESTING : StorePageStatus.PAGE_DATA_REQUESTING;

        m_pageDic.remove("g_pageStatus");
        m_pageDic.put("g_pageStatus", nextStatus);

        // Rebuilding with the new status shows the loading panel and starts the request.
        configurePage();
    }

    //-------------------------------------------------------------------------
    // Download button tapped
    //-------------------------------------------------------------------------
    private void onDownloadBtnClick(UiButton btn) {

        // The tag is the product index set by createBtn; it is unboxed from the Integer stored
        // there.
        int index = (int)btn.getTag();
        // Looked up at click time from the dictionary, so it reflects the product list of the
        // latest page response.
        List<Object> productsArray = (List<Object>)m_pageDic.get("g_productsArray");
        Map<String, Object> productDic = (Map<String,Object>)productsArray.get(index);

        boolean isFree = true;
        // "p_isFree" must be present. The string "0" selects AlreadyPurchased; any other value
        // selects Download.
        if ( productDic.get("p_isFree").equals("0") ){
            isFree = false;
        }
        ((ILibraryStorePageViewHandler) m_handler).downloadProduct(productDic,
                isFree ? DownloadMode.Download : DownloadMode.AlreadyPurchased,
                this,
                null);
    }
    //-------------------------------------------------------------------------
    // Trial button tapped
    //-------------------------------------------------------------------------
    private void onTrialBtnClick(UiButton btn) {
        // Trial download for the product at the button's index; the same tag contract as the
        // download button applies.
        int index = (int)btn.getTag();
        List<Object> productsArray = (List<Object>)m_pageDic.get("g_productsArray");
        Map<String, Object> productDic = (Map<String,Object>)productsArray.get(index);

        ((ILibraryStorePageViewHandler) m_handler).downloadProduct(productDic,
                DownloadMode.Trial,
                this,
                null);
    }
    //-------------------------------------------------------------------------
    // Purchase button tapped
    //-------------------------------------------------------------------------
    private void onPurchaseBtnClick(UiButton btn) {

        // With no tag, productDic stays null and is passed to the handler as null.
        Map<String, Object> productDic = null;
        Integer tag = (Integer)btn.getTag();
        if(tag!=null)
        {
            int index = tag;
            List<Object> productsArray = (List<Object>)m_pageDic.get("g_productsArray");
            productDic = (Map<String,Object>)productsArray.get(index);
        }
        ((ILibraryStorePageViewHandler) m_handler).downloadProduct(productDic,
                DownloadMode.Purchase,
                this,
                null);
    }
    //-------------------------------------------------------------------------
    // Thumbnail tap
    //-------------------------------------------------------------------------
    void onThumbnailTap(View view, int productIndex, int itemIndex, DownloadMode downloadMode){

        // Indices were captured when the thumbnail was built and must still match
        // "g_productsArray" and the product's "p_partsArray".
        List<Object> productsArray = (List<Object>)m_pageDic.get("g_productsArray");
        Map<String, Object> productDic = (Map<String,Object>)productsArray.get(productIndex);

        List<Object> partsArray = (List<Object>)productDic.get("p_partsArray");
        Map<String, Object> partDic = (Map<String,Object>)partsArray.get(itemIndex);
        // entityId identifies the single part that was tapped, as opposed to the whole product.
        String entityId = (String) partDic.get("entityId");

        // A part without "entityId" ignores the tap.
        if (entityId != null) {
            CmLog.debug("ThumbnailTap! entityId=" + entityId);
            // A part already in the library is opened through selectStorePart; otherwise the whole
            // product is downloaded in the page's mode, passing the tapped entityId along.
            if (isDownloadedContents(entityId)) {
                ((ILibraryStorePageViewHandler) m_handler).selectStorePart(entityId);

            } else {
                CmLog.debug("Download! productId=" + productDic.get("p_id"));
                ((ILibraryStorePageViewHandler) m_handler).downloadProduct(productDic,
                        downloadMode,
                        this,
                        entityId);
            }
        }
    }
    //-------------------------------------------------------------------------
    // インターフェース
    //-------------------------------------------------------------------------
    public interface ILibraryStorePageViewHandler{
        /**
         * Opens the store page at this index in getStorePageDataArray, called from the index page
         * buttons.
         */
        void navigationStorePage(int index);
        /**
         * Receives the page dictionaries after the first one from an index response, to add as
         * further store pages.
         */
        void appendStorePage(List<Object> pageDicArray);
        /**
         * Supplies the list of page dictionaries shown as buttons on the index page.
         */
        List<Object> getStorePageDataArray();
        /**
         * Starts a download or purchase of a product. entityId is null for button taps and holds
         * the tapped part for thumbnail taps, and productDic may be null for a purchase button
         * without a tag.
         */
        void downloadProduct(Map<String, Object> productDic,
                             DownloadMode downloadMode,
                             LibraryStorePageView libraryStorePageView,
                             String entityId);
        /**
         * Opens a part that is already in the library, identified by its entity ID.
         */
        void selectStorePart(String entityId);
    }
    //-------------------------------------------------------------------------
}
