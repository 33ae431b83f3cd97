/*
 * Builds and runs the add-on store dialog, which sells gold service plans and share-extension
 * terms to registered cabinet users and language-pack add-ons to every user. onCreateDialog fills
 * the views and records each sellable product id in m_productList, gold ids first and then
 * language-pack ids. It then starts two async flows. One is a user-info sync that controls the
 * gold purchase buttons; the other is an inventory query that fills in prices and purchased
 * states. A gold purchase waits for a successful sync, held in m_productIdAfterSyncUserInfo until
 * the sync callback runs it; language-pack purchases go straight to the billing manager, and the
 * restore button replays past purchases into the same views.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.iab.LbIabResult;
import com.zenvitec.lb.iab.LbInventory;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.ui.NsCollaboLicenseMessageMagic;
import com.zenvitec.ns.ui.NsCollaboServiceSimulationDialog;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotifyAddonStoreKindle extends UiDialog implements AddonStoreView {
	public static final int JUMPTO_NONE = 0;
	public static final int JUMPTO_MAZEC = 1;
	public static final int JUMPTO_GOLDSERVICE = 2;
	/**
	 * Number of language-pack rows placed in the upper list when the layout has a second list.
	 * With 13 rows, cnt 0–6 go up and cnt 7–12 go down.
	 */
	private static final int UPPER_LIST_SIZE = 7;
	TextView m_licenseText;
	/**
	 * Row order used for a Japanese locale: Japanese first, and the all-languages bundle always
	 * last.
	 */
	private static final int[] LANGPACK_LAYOUT_NAMES_EN_JA = new int[] {
		R.id.na_layout_mazec_ja, R.id.na_layout_mazec_en, R.id.na_layout_mazec_fr,
		R.id.na_layout_mazec_de, R.id.na_layout_mazec_it, R.id.na_layout_mazec_es,
		R.id.na_layout_mazec_ru, R.id.na_layout_mazec_pt, R.id.na_layout_mazec_nl,
		R.id.na_layout_mazec_pl, R.id.na_layout_mazec_zh, R.id.na_layout_mazec_ko,
		R.id.na_layout_mazec_all };

	/**
	 * Same rows as the Japanese order, with Japanese moved after Polish and the bundle still last.
	 */
	private static final int[] LANGPACK_LAYOUT_NAMES_EN = new int[] {
		R.id.na_layout_mazec_en, R.id.na_layout_mazec_fr, R.id.na_layout_mazec_de,
		R.id.na_layout_mazec_it, R.id.na_layout_mazec_es, R.id.na_layout_mazec_ru,
		R.id.na_layout_mazec_pt, R.id.na_layout_mazec_nl, R.id.na_layout_mazec_pl,
		R.id.na_layout_mazec_ja, R.id.na_layout_mazec_zh, R.id.na_layout_mazec_ko,
		R.id.na_layout_mazec_all };

	/**
	 * Indexed in step with LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS by getProductName,
	 * so entry i titles product i. GOLDSERVICE_MAX must match this length.
	 */
	static final int[] GOLDSERVICE_TITLE_KEYS = new int[] {
		R.string.InAppPurchase_GoldService_Base1_1Month,
		R.string.InAppPurchase_GoldService_Base1_12Month,
	};
	static final int GOLDSERVICE_MAX = 2;
	/**
	 * Paired by index with NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS in the same way.
	 * SHARESERVICE_MAX (13) covers the this-month entry plus the 1–12 month entries.
	 */
	static final int[] SHARESERVICE_TITLE_KEYS = new int[] {
		R.string.InAppPurchase_ShareService_Extention_Type1_ThisMonth,
		R.string.InAppPurchase_ShareService_Extention_Type2_1Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_2Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_3Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_4Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_5Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_6Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_7Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_8Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_9Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_10Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_11Month,
		R.string.InAppPurchase_ShareService_Extention_Type2_12Month,
	};
	static final int SHARESERVICE_MAX = 13;
	NsCollaboLicenseMessageMagic m_messageMagic;
	/**
	 * True when the all-languages bundle is owned; checkPurchaseMazec then shows every language
	 * pack as purchased. It is recomputed before each refresh pass.
	 */
	protected boolean m_purchased_allLanguages = false;
	/**
	 * Product ids in view order: gold items first (added only for cabinet users), then one id per
	 * language-pack row. Row i is found at position i plus the gold item count, so the two lists
	 * must stay in this order.
	 */
	protected ArrayList<String> m_productList = null;
	protected ArrayList<NotifyAddonStorePurchaseItemViewForMazec> m_mazecProductList = null;
	protected ArrayList<NotifyAddonStorePurchaseItemViewForGoldService> m_goldServiceProductList = null;
	/**
	 * Set only by updateUserInfo after a successful sync, and cleared at the start of every
	 * resync. Gold purchases run at once only while it is true.
	 */
	boolean m_syncUserInfo = false;
	/**
	 * Section to scroll to once the dialog is built. It is reset to JUMPTO_NONE after the scroll,
	 * so it applies once.
	 */
	int m_jumpTo = JUMPTO_NONE;
	TextView m_courseLabel;
	TextView m_termLabel;
	TextView m_capacityLabel;
	/**
	 * Gold product chosen while user info was not yet synced. The sync callback buys it on success
	 * and clears it either way.
	 */
	String m_productIdAfterSyncUserInfo;
	/**
	 * Formatted prices keyed by language-pack product id, filled by getProductPriceAsync. A null
	 * value means the store gave no price, and checkPurchaseMazec then hides the price for that
	 * row.
	 */
	protected Map<String, String> m_priceDic;
	
	/**
	 * Only has an effect if called before onCreateDialog, which is where m_jumpTo is read.
	 */
	public void setJumpTo(int jumpTo) {
		m_jumpTo = jumpTo;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// ダイアログを生成
		mViewId = R.layout.dialog_addon_store;
		mTitleId = R.string.Menu_AddonStore;
		mDone = false;
		mCancel = false;
		mBack = false;
		mClose = true;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		setModal(true);

		// Both collections are created fresh on each dialog creation, so a recreated dialog starts
		// with no ids or prices.
		m_priceDic = new LinkedHashMap<String, String>();
		m_productList = new ArrayList<String>();
		final View goldService = dlg.findViewById(R.id.product_gold_service);
		View targetView = null;
		goldService.setVisibility(View.VISIBLE);
		if(m_jumpTo == JUMPTO_GOLDSERVICE){
			targetView = goldService;
		}
		FrameLayout goldServiceTitle = (FrameLayout)dlg.findViewById(R.id.layout_goldservice);
		new ProductTitleView(goldServiceTitle);

		// 以下がgoldservice
		ImageView image = (ImageView)dlg.findViewById(R.id.goldservice_drive_image);
		if(image != null)
		{
			image.setImageResource(R.drawable.service_drive_note);
		}

		// Each call splits one feature string into its caption and comment views.
		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Drive_Comment,
				R.id.goldservice_drive_caption, R.id.goldservice_drive_comment);
		ImageView image1 = (ImageView)dlg.findViewById(R.id.goldservice_cloud_increase_image);
		if(image1 != null)
		{
			image1.setImageResource(R.drawable.service_cloud_increase_note);
		}

		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Cloud_Increase_Comment,
				R.id.goldservice_cloud_increase_caption, R.id.goldservice_cloud_increase_comment);

		ImageView image2 = (ImageView)dlg.findViewById(R.id.goldservice_share_image);
		if(image2 != null)
		{
			image2.setImageResource(R.drawable.service_share_note);
		}
		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Share_Comment,
				R.id.goldservice_share_caption, R.id.goldservice_share_comment);
		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Autosync_Comment,
				R.id.goldservice_autosync_caption, R.id.goldservice_autosync_comment);
		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Contents_Comment,
				R.id.goldservice_contents_caption, R.id.goldservice_contents_comment);
		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Customize_Comment,
				R.id.goldservice_customize_caption, R.id.goldservice_customize_comment);
		getCaptionAndComment(dlg, R.string.InAppPurchase_GoldService_Functions_Comment,
				R.id.goldservice_functions_caption, R.id.goldservice_functions_comment);

		// CabinetUserか否か
		boolean isCabinetUser;
		CsDCUserInfo userinfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// The code treats user type 4 as a registered cabinet user. Only such users get the
		// account labels, the gold product list and working gold purchase buttons.
		if (userinfo != null && userinfo.userType == 4) {
			isCabinetUser = true;
		} else {
			isCabinetUser = false;
		}
		// Shows either the account panel or the registration prompt, never both.
		dlg.findViewById(isCabinetUser ? R.id.dc_regist : R.id.dc_not_regist).setVisibility(View.VISIBLE);

		List<Integer> layoutIdArray = new ArrayList<Integer>();
		layoutIdArray.add(R.id.layout_goldservice_base1_1month);
		layoutIdArray.add(R.id.layout_goldservice_base1_12month);

		// For non-cabinet users the label fields and m_goldServiceProductList stay null. Later
		// code checks m_courseLabel or the list for null to skip all gold handling.
		if(! isCabinetUser) {
			LinearLayout btnRegistDC = (LinearLayout) dlg.findViewById(R.id.registDCFreeButton);
			btnRegistDC.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// ダイアログを閉じる
					dismiss();
					// DigitalCabinetの登録ダイアログを開く
					CsDigitalCabinetUserManager digitalCabinetUserManager = new CsDigitalCabinetUserManager();
					// The store is dismissed before the cabinet registration flow opens, and it is
					// not reopened here.
					digitalCabinetUserManager.openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, v.getContext(), null);
				}
			});

		} else {
			m_courseLabel = (TextView)dlg.findViewById(R.id.account_cource);
			m_termLabel = (TextView)dlg.findViewById(R.id.account_term);
			m_capacityLabel = (TextView)dlg.findViewById(R.id.account_capacity);

			m_goldServiceProductList = new ArrayList<NotifyAddonStorePurchaseItemViewForGoldService>();
		}

		for (final int layoutId : layoutIdArray) {
			LinearLayout layout = (LinearLayout)dlg.findViewById(layoutId);
			
			final NotifyAddonStorePurchaseItemViewForGoldService item = new NotifyAddonStorePurchaseItemViewForGoldService(layout);
			if( !isCabinetUser){
					// Without registration, gold rows show a cannot-buy message with no button and
					// are not added to m_productList, so language-pack ids start at position 0.
					item.getPriceView().setText(R.string.InAppPurchase_Msg_Cannot_Buy);
					item.getButtonPurchase().setVisibility(View.GONE);
			}else{
				m_goldServiceProductList.add(item);
				
				String productId = item.getProductId();
				// Gold ids enter m_productList before any language-pack id; the offset arithmetic
				// in restore and in the price refresh relies on this.
				m_productList.add(productId);
				item.getButtonPurchase().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onLicensePurchaseBtnClick(item);
					}
				});
			}
		}

		// 以下はmazec
		final View mazec = dlg.findViewById(R.id.product_mazec);
		
		LinearLayout langpack_list_1 = (LinearLayout)dlg.findViewById(R.id.langpack_list_1);
		LinearLayout langpack_list_2 = (LinearLayout)dlg.findViewById(R.id.langpack_list_2);
		mazec.setVisibility(View.VISIBLE);
		if(m_jumpTo == JUMPTO_MAZEC){
			targetView = mazec;
		}
		FrameLayout mazecTitle = (FrameLayout)dlg.findViewById(R.id.layout_mazecaddon);
		new ProductTitleView(mazecTitle);

		final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Rows are inflated with the current activity's inflater, so without a current activity no
		// language-pack rows are created.
		if( act != null ) {
			final LayoutInflater inf = act.getLayoutInflater();
			// List of language
			int[] layoutIds = isLangJapanese() ? LANGPACK_LAYOUT_NAMES_EN_JA : LANGPACK_LAYOUT_NAMES_EN;
			int cnt = 0;
			m_mazecProductList = new ArrayList<NotifyAddonStorePurchaseItemViewForMazec>();

			// Layout params for separator rows that are 1 pixel high and span the full width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			for (final int layoutId : layoutIds) {
				LinearLayout layout = (LinearLayout)inf.inflate(R.layout.addon_store_goldservice_item, null);
				if( layout != null ){
					layout.setId(layoutId);
					m_mazecProductList.add(new NotifyAddonStorePurchaseItemViewForMazec(layout));

					// With no second list in the layout, every row goes into one column.
					if (langpack_list_2 == null ){
						// 一列のリストにすべて並べる
						langpack_list_1.addView(layout);
						// Each row gets a separator except the last two; the second-to-last row is
						// followed by a 32-pixel spacer, which sets the all-languages row apart.
						// With 13 ids, cnt 0–10 get separators, cnt 11 gets the spacer and cnt 12
						// gets nothing.
						if(cnt < layoutIds.length - 2){
							TextView tv = (TextView)inf.inflate(R.layout.addon_store_item_separator, null);
							langpack_list_1.addView(tv, params);
						}else
							if(cnt == layoutIds.length - 2){
						        LinearLayout.LayoutParams paramsSpacer = new LinearLayout.LayoutParams(
						                LinearLayout.LayoutParams.MATCH_PARENT, 32);
						        TextView spacer = new TextView(CmUtils.getApplicationContext());
						        langpack_list_1.addView(spacer, paramsSpacer);
						}
					} else {
						// 先頭UPPER_LIST_SIZE件を上のリスト、残りを下のリストに並べる
						if(cnt < UPPER_LIST_SIZE){
							langpack_list_1.addView(layout);
							// The seventh row (cnt 6) closes the upper list, so no separator
							// follows it.
							if(cnt != UPPER_LIST_SIZE-1){
								TextView tv = (TextView)inf.inflate(R.layout.addon_store_item_separator, null);
								langpack_list_1.addView(tv, params);
							}
						}else{
							langpack_list_2.addView(layout);
							// Same tail rule as the single list. With 13 rows the lower list gets
							// separators after cnt 7–10 and the spacer after cnt 11.
							if(cnt < layoutIds.length - 2){
								TextView tv = (TextView)inf.inflate(R.layout.addon_store_item_separator, null);
								langpack_list_2.addView(tv, params);
							}else
								if(cnt == layoutIds.length - 2){
							        LinearLayout.LayoutParams paramsSpacer = new LinearLayout.LayoutParams(
							                LinearLayout.LayoutParams.MATCH_PARENT, 32);
							        TextView spacer = new TextView(CmUtils.getApplicationContext());
							        langpack_list_2.addView(spacer, paramsSpacer);
							}
						}
					}
					cnt++;
				}
			}
		}
		
		// Appends language-pack ids after the gold ids in row order and wires each row's button to
		// a direct purchase.
		for(final NotifyAddonStorePurchaseItemViewForMazec item : m_mazecProductList){
			final String productId = item.getProductId();
			m_productList.add(productId);
			item.getButtonPurchase().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPurchaseBtnClick(item);
				}
			});
		}
		UiButton button_restore = (UiButton)dlg.findViewById(R.id.button_restore);
		button_restore.setVisibility(View.VISIBLE);
		button_restore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				LbInAppPurchaseManager.getInstance().restoreProductsAsync(
						new LbInAppPurchaseManager.OnRestoredListener() {
							@Override
							public void onRestoreFinished(final List<LbPurchaseInfo> purchases, boolean isNoTarget) {
								// A null or empty result falls through to the isNoTarget check. If
								// isNoTarget is false as well, no message is shown.
								if (purchases != null && purchases.size() > 0) {
									CmLog.debug("[LbInAppPurchaseManager] #onRestoreFinished : success.");
									CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
										@Override
										public void run() {
											CmLog.debug("[LbInAppPurchaseManager] purchaseLicenseProductExec#onPurchaseSucceded");
											updateUserAndSystemInfoView();

											// Incomplete purchases take priority for the message
											// and are cleared once they have been reported.
											if (LbInAppPurchaseManager.getInstance().hasIncompletePurchases()) {
												LbInAppPurchaseUtils.showSuspendedPurchaseRestoredMessage(null);
												LbInAppPurchaseManager.getInstance().clearIncompletePurchases();
											} else {
												LbInAppPurchaseUtils.showRestoredMessage(null);
											}

											LbInAppPurchaseUtils.clearAllPurchaseInfo();
											m_purchased_allLanguages = LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);

											// m_productListの先頭にはゴールドサービスの商品が入っている
											int goldProductCount = (m_goldServiceProductList != null) ? m_goldServiceProductList.size() : 0;
											for (LbPurchaseInfo p : purchases) {
												String productID = p.getSku();
												// ゴールドサービス系の特殊ケースは、ここを通らない
												if (LbInAppPurchaseUtils.isMazecProduct(productID)) {
													// Converts a position in m_productList to a row
													// index. For example, with 2 gold ids an id at
													// position 5 is row 3. An id not in the list gives
													// -1 minus the gold count, which the index check
													// skips.
													int index = m_productList.indexOf(productID) - goldProductCount;
													if( index >= 0 ) {
														checkPurchaseMazec(productID, m_mazecProductList.get(index));
													}
												}
											}
										}
									});
								} else if (isNoTarget) {
									CmLog.debug("[LbInAppPurchaseManager] #onRestoreFinished : no target.");
									LbInAppPurchaseUtils.showNoRestoreProductsMessage(null);
								}
							}
							@Override
							public void onRestoreFailed() {
								CmLog.debug("[LbInAppPurchaseManager] #onRestoreFailed");
								LbInAppPurchaseUtils.showPostPurchaseRestoreFailedMessage();
							}}, true);
				
			}});
		// The first sync allows user interaction on warning. The price query starts independently,
		// and the two callbacks can arrive in either order.
		updateUserAndSystemInfoView(true);
		getProductPriceAsync();
		
		final View alias = targetView;
		final View scrollView = dlg.findViewById(R.id.dialog_scrollview);
		if(scrollView != null && alias != null){
			final CmTaskManager cm = CmTaskManager.getInstance();
			// The scroll is posted from a background task back to the UI thread asynchronously, so
			// it runs after onCreateDialog has returned and getTop can reflect the laid-out
			// dialog.
			cm.requestRunOnBackground(new Runnable() {
				@Override
				public void run() {
					cm.safeRunOnUIThreadAsync(new Runnable(){
						@Override
						public void run() {
							int y = alias.getTop();
							scrollView.scrollTo(0, y);
							m_jumpTo = JUMPTO_NONE;
						}
						
					});
				}
			});
		}

		// ダイアログを返却
		return dlg;
	}


	/**
	 * Caption is the text between the first character and the character before the first line
	 * feed, with both of those dropped; comment is everything after the line feed. For example,
	 * "[Drive]\nSave notes" gives posReturn 7, caption "Drive" and comment "Save notes". With no
	 * line feed, or one at index 0 or 1, both views are left as they are.
	 */
	private void getCaptionAndComment(Dialog dlg, int idSrc, int idCaption, int idComment){

		String src = getResources().getString(idSrc);
		if(src != null){
			int posReturn = src.indexOf(0xa);
			if(posReturn >=2 && src.length() >= posReturn +1){
				TextView caption = (TextView)dlg.findViewById(idCaption);
				if(caption != null){
					caption.setText(src.substring(1, posReturn-1));
				}
				TextView comment = (TextView)dlg.findViewById(idComment);
				if(comment != null){
					comment.setText(src.substring(posReturn+1, src.length()));
				}
			}
		}
	}

	/**
	 * Initialises the billing manager; once the inventory query succeeds, it fills gold prices
	 * (showing the cart icon only for a non-null price) and then language-pack prices and states.
	 * Called on creation and again after each language-pack purchase.
	 */
	protected void getProductPriceAsync() {
		final LbInAppPurchaseManager manager = LbInAppPurchaseManager.getInstance();
		manager.init(new LbInAppPurchaseManager.QueryInventorySucceededListener(){
			@Override
			public void onQueryInventorySucceeded(LbIabResult result,
					LbInventory licenseinfo) {

				int goldProductCount = 0;

				if(m_goldServiceProductList != null)
				{
					for (NotifyAddonStorePurchaseItemViewForGoldService item : m_goldServiceProductList) {
						String price = manager.getProductFormattedPrice(item.getProductId());
						if( price != null ) {
							item.getPriceView().setText(price);
							item.getCartIcon().setVisibility(View.VISIBLE);
						}
					}

					goldProductCount = m_goldServiceProductList.size();
				}

				m_purchased_allLanguages = LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);

				for (int i = 0; i < m_mazecProductList.size(); i++) {
					// Row i's id is read past the gold ids. For a non-cabinet user the gold count
					// is 0, so the positions match directly.
					String productID = m_productList.get(i + goldProductCount);
					NotifyAddonStorePurchaseItemViewForMazec view = m_mazecProductList.get(i);
					String price = manager.getProductFormattedPrice(productID);
					// Null prices are stored too, so checkPurchaseMazec can hide the price for
					// that row.
					m_priceDic.put(productID, price);
					if(LbInAppPurchaseUtils.isMazecProduct(productID)){
						checkPurchaseMazec(productID, view);
					}

				}
			}
		});
	}

	/**
	 * Only reached from the sync callback, which runs only after m_courseLabel was found non-null,
	 * so the labels exist here. It re-enables the buttons that the reset disabled.
	 */
	private void updateUserInfo(){
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		if (settings != null){
			CsDCUserInfo userInfo = settings.getUserInfo();
			m_courseLabel.setText(userInfo.dcPlanName);
			m_termLabel.setText(userInfo.expireDateStr);
			m_capacityLabel.setText(userInfo.userUsageDiskSpace);

			if(m_goldServiceProductList != null)
			{
				// The one share-extension term allowed for the remaining months. Every share row
				// is enabled, but apart from the this-month row, which the reset never hides, only
				// this row is made visible again.
				String dispShareExtTermPoductId = LbInAppPurchaseUtils.canPurchaseShareExtentionTermProductId(userInfo.remainingMonths);
				for( NotifyAddonStorePurchaseItemViewForGoldService productItem : m_goldServiceProductList) {

					String productId = productItem.getProductId();
					if(LbInAppPurchaseUtils.isGoldServiceProductId(productId)){
						
						// 残り月数がなければ、gold 本体を購入できるようにする
						if( userInfo.remainingMonths < 1)
						{
							productItem.getButtonPurchase().setEnabled(true);
						}
					}else	if(LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId)){

						// 既にgoldserviceの拡張ができるようになったので、
						// 購入できるようにする。
						if( userInfo.remainingMonths >=0)
						{
							productItem.getButtonPurchase().setEnabled(true);

							// 今月に購入できるものは、今月のものだけ表示
							if( dispShareExtTermPoductId != null && 
									dispShareExtTermPoductId.equals(productId))
							{
								productItem.getLayout().setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
			// Marks the sync as done, so the next gold click buys directly instead of queuing.
			m_syncUserInfo = true;
		}

	}

	@Override
	public void  updateStoreView() {
		//Gold系の更新
		updateUserAndSystemInfoView();

		//Mazecの更新
		this.checkPurchaseMazec();

	}
	/**
	 * Public entry point that always allows user interaction during auto-login.
	 */
	public void updateUserAndSystemInfoView(){
		updateUserAndSystemInfoView(true);
	}


	/**
	 * Resets the gold state and then requests fresh user info; indispensable chooses whether
	 * auto-login may interact with the user. Does nothing for non-cabinet users, since
	 * m_courseLabel is null for them.
	 */
	void updateUserAndSystemInfoView( boolean indispensable ) {

		// Cleared first, so gold clicks made during the request queue up instead of buying on
		// stale account data.
		m_syncUserInfo = false;

		CmLog.debug("[LbInAppPurchaseManager] updateUserAndSystemInfoView");

		if(m_courseLabel != null)
		{
			// Blanks the labels and disables every gold and share button until a successful
			// callback re-enables them. Share rows other than this month's are hidden.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					CmLog.debug("[LbInAppPurchaseManager] updateUserAndSystemInfoView#safeRunOnUIThread");
					m_courseLabel.setText("");
					m_termLabel.setText("");
					m_capacityLabel.setText("");
					if(m_licenseText != null)
					{
						m_licenseText.setText("");
					}
					if(m_goldServiceProductList != null)
					{
						for (NotifyAddonStorePurchaseItemViewForGoldService productItem : m_goldServiceProductList) {

							String productId = productItem.getProductId();
							if(LbInAppPurchaseUtils.isGoldServiceProductId(productId)){

								productItem.getButtonPurchase().setEnabled(false);
							}else	if(LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId)){

								// ユーザー情報を取得するまで購入できないようにする。
								productItem.getButtonPurchase().setEnabled(false);

								// 今月分以外は隠す
								if( !productId.equals(LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH))
								{
									productItem.getLayout().setVisibility(View.GONE);
								}
							}
						}
					}
				}
			});
			ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack(){
				@Override
				public void callBack(final CsResponseBaseAbstract resultBase) {

					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							// Only error code 0 counts as success. On failure the buttons stay
							// disabled and any queued product is dropped.
							if(resultBase.errorCode == 0 )
							{
								updateUserInfo();
								if(m_productIdAfterSyncUserInfo != null){
									purchaseLicenseProductExec(m_productIdAfterSyncUserInfo);
								}
							}

							if(m_messageMagic != null){
								m_messageMagic.getServerMessageWithShowLoginDlg(false);
							}
							// The pending id is cleared whether or not it was bought, so one click
							// triggers at most one purchase.
							m_productIdAfterSyncUserInfo = null;
						}
					});
				}
			};

			CabinetUserManager cabinetUserManager = new CabinetUserManager();
			cabinetUserManager.UpdateUserInfoCacheAsync(
					callback,
					(indispensable) ? CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD :
									  CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,
					getActivity());
		}
	}

	// GoldService
	private void onLicensePurchaseBtnClick(NotifyAddonStorePurchaseItemViewForGoldService item) {
		// オフラインだったらエラーメッセージ表示
		if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
			LbInAppPurchaseUtils.showOfflineMessage();
			return;
		}

		String productId = item.getProductId();
		// ユーザー情報が同期済みでなければ、同期してから購入する
		if(m_syncUserInfo == true)
		{
			purchaseLicenseProductExec(productId);
		}else{
			// The sync callback will buy this product once user info arrives successfully.
			m_productIdAfterSyncUserInfo = productId;
			updateUserAndSystemInfoView(true);
		}
	}


	/**
	 * Buys a gold or share-extension product. When the row has price text and a known name, a
	 * simulation dialog runs the purchase through afterAction; otherwise the purchase starts
	 * immediately.
	 */
	private void purchaseLicenseProductExec(final String productId) {
		INsCollaboAction afterAction = new INsCollaboAction(){

			@Override
			public void action(boolean isCancel) {
				// A cancel from the simulation dialog means nothing is bought.
				if (! isCancel ) {
					int state = LbInAppPurchaseManager.getInstance().purchaseProduct(productId, new LbInAppPurchaseManager.OnPurchaseSucceededListener() {
						@Override
						public void onPurchaseSucceeded(LbIabResult result, LbPurchaseInfo info) {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									CmLog.debug("[LbInAppPurchaseManager] purchaseLicenseProductExec#onPurchaseSucceded");
									updateUserAndSystemInfoView();

									LbInAppPurchaseUtils.showPurchasedMessage();
								}
							});
						}});

					// 1: 購入済み
					if (state == 1) {
						LbInAppPurchaseUtils.showAlreadyPurchasedMessage();

					}

				}
			}};
		TextView cartLabel = null;
		// Finds the matching row's price label. Its text stays empty until the inventory query
		// sets a price.
		for (NotifyAddonStorePurchaseItemViewForGoldService item : m_goldServiceProductList) {
			if(productId.equals(item.getProductId()))
			{
				cartLabel = item.getPriceView();
			}
		}
		String productName = null;
		if(cartLabel != null)
		{
			// Empty price text skips the confirmation dialog. getProductName can also return null,
			// with the same effect.
			if(cartLabel.getText().length() > 0)
			{
				productName = getProductName(productId);

			}else
			{
				productName = null;
			}
		}

		
		if(productName != null) {
			NsCollaboServiceSimulationDialog dlg = new NsCollaboServiceSimulationDialog();
			dlg.m_productId = productId;
			dlg.m_productName = productName;
			dlg.m_action = afterAction;
			dlg.setHideParentDialog(false);
			dlg.setCentering(true);
			dlg.show(getFragmentManager(), "NsCollaboServiceSimulationDialog");
		} else {
			afterAction.action(false);
		}
	}

	/**
	 * Builds a "category term" display name by matching the id against the constant id arrays. For
	 * example, the id at NRS_GOLDSERVICE_PRODUCT_IDS[1] yields the gold service title followed by
	 * the 12-month title. Unknown ids return null.
	 */
	String getProductName(String productId) {
		//Goldサービス
		for (int i = 0; i < GOLDSERVICE_MAX; i++) {
			if(productId.equals(LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS[i]))
			{
				return String.format("%s %s",
						getResources().getString(R.string.InAppPurchase_GoldService),
						getResources().getString(GOLDSERVICE_TITLE_KEYS[i]));
			}
		}
		//ShareServisceExt
		for (int i = 0; i < SHARESERVICE_MAX; i++) {
			if(productId.equals(LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS[i]))
			{
				return String.format("%s %s",
						getResources().getString(R.string.InAppPurchase_ShareService_Extention),
						getResources().getString(SHARESERVICE_TITLE_KEYS[i]));
			}
		}
		return null;
	}

	/**
	 * Recomputes the bundle flag, then redraws every language-pack row from the stored purchase
	 * state and m_priceDic.
	 */
	void checkPurchaseMazec() {
		m_purchased_allLanguages = LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);

		for (NotifyAddonStorePurchaseItemViewForMazec view : m_mazecProductList) {
			String productId = view.getProductId();
			if(LbInAppPurchaseUtils.isMazecProduct(productId)){
				checkPurchaseMazec(productId, view);
			}
		}
	}
	/**
	 * Owned individually or through the bundle: shown as purchased with no button. Otherwise, a
	 * known price is shown with the button enabled; with no price, both price and cart are hidden,
	 * while the button stays visible with its enabled state unchanged.
	 */
	void checkPurchaseMazec(String productId, NotifyAddonStorePurchaseItemViewForMazec view) {
		if(productId != null && view != null) {
			if (LbInAppPurchaseUtils.isPurchaseProduct(productId) ||
				m_purchased_allLanguages) {
				view.getCartIcon().setVisibility(View.GONE);
				view.getPriceView().setText(R.string.InAppPurchase_Purchased);
				view.getButtonPurchase().setVisibility(View.GONE);
			}else {
				view.getButtonPurchase().setVisibility(View.VISIBLE);
				String price = m_priceDic.get(productId);
				if(price != null)
				{
					// Update the text
					view.getPriceView().setText(price);
					view.getPriceView().setVisibility(View.VISIBLE);
					view.getCartIcon().setVisibility(View.VISIBLE);
					view.getButtonPurchase().setEnabled(true);
				}else{
					view.getCartIcon().setVisibility(View.GONE);
					// Cannot update, hide the text
					view.getPriceView().setVisibility(View.GONE);
				}
			}
			view.getLayout().invalidate();
		}
	}

	/**
	 * Language-pack purchases start directly, with no user-info sync and no confirmation dialog.
	 */
	private void onPurchaseBtnClick(final NotifyAddonStorePurchaseItemViewForMazec view) {

		// perform purchase
		String productId = view.getProductId();
		int state = LbInAppPurchaseManager.getInstance().purchaseProduct(productId, new LbInAppPurchaseManager.OnPurchaseSucceededListener() {
			@Override
			public void onPurchaseSucceeded(LbIabResult result, LbPurchaseInfo info) {
				String productId = info.getSku();

				// まず 試用ID削除
				NtTrialManager.getInstance().removeTryingProduct(productId);

				// 購入したことを記録しておく
				LbInAppPurchaseUtils.purchasedProduct(productId);

				LbInAppPurchaseUtils.showPurchasedMessage( new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NtMazecImsManager.dictionaryUpdateCheckOnPurchaseOperation();
					}
				});

				// Re-querying the inventory refreshes prices and redraws this row's purchased
				// state through checkPurchaseMazec.
				getProductPriceAsync();
			}
		});

		// 1: 購入済み
		if (state == 1) {
			LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
		}
	}

	/**
	 * Decides which row order is used, so only a Japanese locale puts Japanese first.
	 */
	private boolean isLangJapanese() {
		return NtLocaleUtils.getCurrentLocale().equals(NtLocale.ja);
	}

}
