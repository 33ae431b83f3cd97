/*
 * Shows the store as a dialog whose body holds a license button at the top right and, beneath it,
 * one store page view built from the first entry of the page data list. That page is built the
 * first time the content layout gains window focus, so it receives the laid-out width and height.
 * As page-view handler the dialog answers library part callbacks with no-ops and forwards store
 * paging and part selection to the handler set by setStorePageViewHandler. It also gates product
 * downloads. A download needs a cloud user that passes the userType check and unlimited contents;
 * then this dialog and its parent are closed before the handler starts the download.
 */
package com.zenvitec.ui.library.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.LibraryConstants;

import java.util.List;
import java.util.Map;

public class LibraryStoreViewDialog extends UiDialog
        implements LibraryPageView.ILibraryPageViewHandler, LibraryStorePageView.ILibraryStorePageViewHandler {

    /**
     * Body layout found by R.id.body; padded on tablets and parent of both the license button and
     * the main content.
     */
    RelativeLayout m_dlgLayout;
    protected LinearLayout m_mainContent;
    /**
     * Receives every store callback this dialog forwards, including downloads; it is used without
     * a null check, so it must be set before any of them fires.
     */
    LibraryStorePageView.ILibraryStorePageViewHandler m_handler;
    /**
     * tilePages reads only index 0, so this list must be set and non-empty before the content
     * first gains focus.
     */
    List<Object> m_storePageDataArray;
    /**
     * Id given to the license button so the main content can be placed BELOW it.
     */
    static final int HEADER_ID = 100;

    public void setStorePageViewHandler(LibraryStorePageView.ILibraryStorePageViewHandler handler) {
        m_handler = handler;
    }

    public void setStorePageDataArray(List<Object> storePageDataArray) {
        m_storePageDataArray = storePageDataArray;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Configures the base dialog's layout, title and done/cancel/back flags before
        // super.onCreateDialog returns the dialog.
        mViewId = R.layout.dialog_libraryview;
        mTitleId = R.string.LibraryLabelToShowcase;
        mDone = false;
        mCancel = false;
        mBack = true;
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // The body content below is added only on a fresh creation; when the dialog is recreated
        // from saved state, this block is skipped.
        if (savedInstanceState == null) {
            Context context = getActivity();

            // body の RelativeLayout
            m_dlgLayout = (RelativeLayout)dlg.findViewById(R.id.body);

            boolean isTablet = CmUtils.isTabletSize();
            if (isTablet) {
                // Tablets get 25dp side padding and 16dp bottom padding; other sizes keep the
                // layout's own padding.
                int padding = (int) CmUtils.dipToPx(25);
                m_dlgLayout.setPadding(padding, 0, padding, (int) CmUtils.dipToPx(16));
            }

            // ライセンス表示のボタンを右上に配置
            ImageButton licenseIcon = new ImageButton(context);
            // The id is what the BELOW rule on the main content refers to.
            licenseIcon.setId(HEADER_ID);
            licenseIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showCCLicense();
                }
            });
            licenseIcon.setAdjustViewBounds(true);
            licenseIcon.setImageResource(R.drawable.library_cclicense);
            licenseIcon.setBackgroundColor(Color.TRANSPARENT);
            licenseIcon.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            m_dlgLayout.addView(licenseIcon, layoutParams);

            // メインコンテンツを背景の左下に配置
            m_mainContent = new LinearLayout(context)
            {
                // Guards tilePages so later focus changes do not add more page views.
                boolean m_initialized = false;
                @Override
                public void onWindowFocusChanged(boolean hasFocus)
                {
                    super.onWindowFocusChanged(hasFocus);
                    if (m_initialized == false) {
                        // By the time the window gains focus the layout has run, so m_mainContent
                        // has a real size when tilePages passes it on.
                        tilePages();
                        m_initialized = true;
                    }
                }
            };

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Top margin from the shared body padding dimension, read through the application
            // context.
            relativeParams.topMargin = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.bodyPaddingTop);

            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeParams.addRule(RelativeLayout.BELOW, HEADER_ID);
            // With both BELOW the header and ALIGN_PARENT_BOTTOM, RelativeLayout stretches the
            // content over the remaining height despite WRAP_CONTENT.
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            m_dlgLayout.addView(m_mainContent, relativeParams);
            m_mainContent.setBackgroundResource(R.drawable.group_background_down);

            restoreInstanceStateIfAvailable(dlg);
        }
        return dlg;
    }

    void tilePages() {
        Context context = getActivity();

        // Only the first page dictionary is shown; the unchecked cast expects that entry to be a
        // Map<String, Object>.
        LibraryPageView pageView = createStoreViewClass(context, (Map<String, Object>) m_storePageDataArray.get(0));
        pageView.m_index = 0;
        ViewGroup.LayoutParams rowViewLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        m_mainContent.addView(pageView, rowViewLayoutParams);
    }

    protected LibraryPageView createStoreViewClass(Context context, Map<String, Object> pageDic)
    {
        LibraryPageView retPageView = new LibraryStorePageView(context);
        // Sized from m_mainContent's current width and height, which are zero if this runs before
        // layout.
        retPageView.createContents(context, this, pageDic, m_mainContent.getWidth(), m_mainContent.getHeight());
        return retPageView;
    }

    // ILibraryPageViewHandler
    @Override
    public Activity getDlgActivity() {
        return this.getActivity();
    }

    /**
     * The store dialog offers no custom menu view.
     */
    @Override
    public CustomMenuView getCustomMenuView() { return null; }

    @Override
    public void showCCLicense()
    {
        LibraryViewDialog.showCCLicense(getFragmentManager(), getResources());
    }

    /**
     * Equal sides, including both zero before layout, count as not portrait.
     */
    @Override
    public boolean isPortrait() {
        // 高さが横幅より大きい時 true にします。
        return (m_mainContent.getHeight() > m_mainContent.getWidth());
    }

    // Arrangement Mode 用メソッド群
    @Override
    public void startArrangementModeAllPages() {}

    /**
     * The arrangement, selection, long press, bookmark, info and delete callbacks are empty here,
     * so those library actions have no effect in this dialog; longPressPart reports false.
     */
    @Override
    public void stopArrangementModeAllPages() {}

    @Override
    public void selectPart(Map<String, Object> partDic) {}

    @Override
    public boolean longPressPart(Map<String,Object> partDic) {
        return false;
    }

    @Override
    public void addBookmark(Map<String, Object> partDic) {}

    @Override
    public void partInfo(Map<String, Object> partDic) {}

    @Override
    public void deletePart(LbConstants.LbPageType pageType, String fileName) {}

    // ILibraryStorePageViewHandler
    @Override
    public void appendStorePage(List<Object> pageDicArray) {
        // Store paging calls pass straight through to m_handler.
        m_handler.appendStorePage(pageDicArray);
    }
    @Override
    public List<Object> getStorePageDataArray() { return m_handler.getStorePageDataArray(); }
    @Override
    public void navigationStorePage(int fromPageIndex) {
        m_handler.navigationStorePage(fromPageIndex);
    }

    protected NtTrialManager.ProductType productType() {
        NtTrialManager.ProductType type = NtTrialManager.ProductType.ITEM;
        return type;
    }

    @Override
    public void downloadProduct(final Map<String, Object> productDic, final LbConstants.DownloadMode mode, LibraryStorePageView pageView, final String entityId) {
        // Only Download, AlreadyPurchased and Purchase are handled; every other mode does nothing.
        switch (mode) {
        case Download:
        case AlreadyPurchased:
        case Purchase:
        {
            CsDCUserInfoSettings csDCUserInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            // Only a non-null user info whose userType is 4 goes on toward a download; any other
            // case gets a sign-in prompt instead.
            CsDCUserInfo csDCUserInfo = csDCUserInfoSettings.getUserInfo();
            // クラウドサービスユーザーでない場合はサインインを促す
            if (!(csDCUserInfo != null && csDCUserInfo.userType == 4)) {
                FragmentManager fragmentManager = getFragmentManager();
                // All three prompts in this method share one fragment tag, so while any of them is
                // showing, a repeated request shows nothing new.
                String tag = LibraryStoreViewDialog.class.getSimpleName() + "#downloadProduct";
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) {
                    Resources resources = getResources();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
                    alertDialogBuilder.setTitle(R.string.LibraryLabelToShowcase);
                    alertDialogBuilder.setMessage(R.string.MMJID_LIBRARY_CABINETUSER_MSG);

                    alertDialogBuilder.setPositiveButton(resources.getString(R.string.MMJID_SIGNIN_LABEL),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // [Signin] クラウドサービスユーザー有効化処理開始
                                    CsDigitalCabinetUserManager csDigitalCabinetUserManager = new CsDigitalCabinetUserManager();
                                    // All dialogs are hidden while the cabinet user dialog runs;
                                    // its callback re-shows the top dialog on the UI thread,
                                    // whatever the response.
                                    hideAllDialogs();
                                    csDigitalCabinetUserManager.openCabinetUserDialog(
                                            CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
                                            // 親 Activity を指定する
                                            getActivity(),
                                            new ICsCloudServiceExecutorCallBack() {
                                                @Override
                                                public void callBack(CsResponseBaseAbstract csResponse) {
                                                    CmTaskManager.getInstance().safeRunOnUIThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    showTopDialog();
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                    );
                                }
                            }
                    );

                    // A null listener makes Cancel simply close the prompt without further action.
                    alertDialogBuilder.setNegativeButton(resources.getString(R.string.Msg_CANCEL), null);

                    // Shown as a fragment under the shared tag, which is what findFragmentByTag
                    // checks on the next request.
                    UiAlertDialog uiAlertDialog = new UiAlertDialog(alertDialogBuilder, true);
                    uiAlertDialog.show(fragmentManager, tag);
                }
            }
            else {
                // The pageView argument is passed on only through this branch, to the add-on store
                // call.
                if (!LbInAppPurchaseUtils.isContentsUnlimited()) {
                    // 無制限でない場合はアドオンストアへ案内する
                    final LibraryStorePageView temppageView = pageView;

                    FragmentManager fragmentManager = getFragmentManager();
                    String tag = LibraryStoreViewDialog.class.getSimpleName() + "#downloadProduct";
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment == null) {
                        Resources resources = getResources();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
                        alertDialogBuilder.setTitle(R.string.Library_Store_Download_Title);
                        alertDialogBuilder.setMessage(R.string.MMJID_LIBRARY_ANYTIME_LICENSE_MSG);

                        alertDialogBuilder.setPositiveButton(resources.getString(R.string.LibraryAnytimeLicenseMsgOK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // アドオンストア呼び出し
                                        showAddonStoreDialog(temppageView);
                                    }
                                }
                        );

                        alertDialogBuilder.setNegativeButton(resources.getString(R.string.Msg_CANCEL), null);

                        UiAlertDialog uiAlertDialog = new UiAlertDialog(alertDialogBuilder, true);
                        uiAlertDialog.show(fragmentManager, tag);
                    }
                } else {
                    // When IS_OVER_PIGEON is true the download starts with no confirmation;
                    // otherwise an OK/cancel alert with downloadAlertMessageId's text comes first.
                    if (LibraryConstants.IS_OVER_PIGEON) {
                        // The dialogs are closed before the handler is called, and the handler
                        // receives a null page view.
                        backMainViewController();

                        m_handler.downloadProduct(productDic, mode, null, entityId);
                    }
                    else {
                        FragmentManager fragmentManager = getFragmentManager();
                        String tag = LibraryStoreViewDialog.class.getSimpleName() + "#downloadProduct";
                        Fragment fragment = fragmentManager.findFragmentByTag(tag);
                        if (fragment == null) {
                            Resources resources = getResources();
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
                            alertDialogBuilder.setTitle(R.string.LibraryLabelToShowcase);
                            alertDialogBuilder.setMessage(downloadAlertMessageId());

                            alertDialogBuilder.setPositiveButton(resources.getString(R.string.Msg_OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            backMainViewController();

                                            m_handler.downloadProduct(productDic, mode, null, entityId);
                                        }
                                    }
                            );

                            alertDialogBuilder.setNegativeButton(resources.getString(R.string.Msg_CANCEL), null);

                            UiAlertDialog uiAlertDialog = new UiAlertDialog(alertDialogBuilder, true);
                            uiAlertDialog.show(fragmentManager, tag);
                        }
                    }
                }
            }
        }
        break;
        default:
        {
            // NOP
        }
        break;
        }

    }

    /**
     * Opens the add-on store for this dialog's activity.
     */
    protected void showAddonStoreDialog(final LibraryStorePageView pageView) {
        NtAnytimeNotifyButton.handleAddonStore(this.getActivity());
    }

    // 購入または購入済みの後の処理
    protected void processingAfterPurchase(final LbConstants.DownloadMode downloadMode, final Map<String, Object> productDic, final String productId, final String entityId) {
        // The product is no longer tracked as trying, whichever path follows.
        NtTrialManager.getInstance().removeTryingProduct(productId);

        // An already purchased product asks for confirmation and downloads only on the positive
        // button; any other mode downloads straight away.
        if (downloadMode == LbConstants.DownloadMode.AlreadyPurchased) {
            CmUtils.yesNoDialog(
                    downloadAlertMessageId(),   // message
                    R.string.Library_Store_Download_Title,  // title
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                backMainViewController();

                                m_handler.downloadProduct(productDic, downloadMode, null, entityId);
                            }
                        }
                    },
                    true
            );
        }
        else {
            backMainViewController();

            m_handler.downloadProduct(productDic, downloadMode, null, entityId);
        }
    }

    @Override
    public void selectStorePart(String fileName) {
        // ハンドラに委譲する
        m_handler.selectStorePart(fileName);
    }

    // アナウンスの説明パート(DimmingLayer と矢印と説明文)が表示されている場合 true になります。
    @Override
    public void lockScroll(boolean isLock) {}

    // アナウンスの説明パート(DimmingLayer と矢印と説明文)の親ビュー
    @Override
    public ViewGroup getTopLayer() {
        // Announcement overlays are added over the whole dialog body, not just the page view.
        return m_dlgLayout;
    }

    protected int downloadAlertMessageId() {
        // アイテムページの場合のメッセージ
        return R.string.Library_Store_Download_Item_Msg;
    }

    // ダウンロード前にメインのビューに戻るメソッドです。
    protected void backMainViewController() {
        // Dialogを閉じて最上位までバック
        this.dismiss();
        // The parent dialog is closed right after this one, so both layers are gone before the
        // handler's download starts; mParentDialog must be set.
        mParentDialog.dismiss();
    }
}
