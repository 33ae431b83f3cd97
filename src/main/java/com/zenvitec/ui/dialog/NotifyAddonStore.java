/*
 * Builds a modal add-on store dialog with three sections: gold-service subscription items, a mazec
 * promotion that links to an external store, and a restore-purchases button. Purchases, price
 * queries and restores go through LbInAppPurchaseManager. onCreateDialog wires the views. It then
 * calls updateUserAndSystemInfoView(true), which clears the account display and refetches it
 * asynchronously, and getProductPriceAsync, which fills in prices once the inventory query
 * succeeds. Two fields hold the shared state: m_syncUserInfo records whether the latest account
 * fetch succeeded, and m_productIdAfterSyncUserInfo holds a purchase that is deferred until the
 * next successful fetch. A gold purchase click runs onLicensePurchaseBtnClick, then
 * purchaseLicenseProductExec, which may first show a simulation dialog, then purchaseProduct, and
 * finally another account refresh.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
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
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.List;

//================================================================
//NotifyAddonStore.java
//
//  アドオンストアダイアログボックス
//  (補助的な機能提供のための、アドオン機能販売ダイアログ)　
//
//=============================================================
public class NotifyAddonStore extends UiDialog 
		implements AddonStoreView
{
	/**
	 * Values for m_jumpTo. onCreateDialog reads them to pick the section to scroll to, and the
	 * scroll resets m_jumpTo to JUMPTO_NONE.
	 */
	public static final int JUMPTO_NONE = 0;
	public static final int JUMPTO_MAZEC = 1;
	public static final int JUMPTO_GOLDSERVICE = 2;
	
	/**
	 * Loop bounds in getProductName. They match the lengths of the two title-key arrays below (2
	 * and 13) and index LbInAppPurchaseConstants' product-id arrays in parallel, so those arrays
	 * need at least this many entries.
	 */
	static final int GOLDSERVICE_MAX = 2;
	static final int SHARESERVICE_MAX = 13;
	
	/**
	 * ゴールドサービスの購入アイテム一覧
	 */
	protected ArrayList<NotifyAddonStorePurchaseItemViewForGoldService> m_goldServiceProductList = null;
	
	/**
	 * Entry i is the title for LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS[i]. The order
	 * must stay aligned with that array.
	 */
	static final int[] GOLDSERVICE_TITLE_KEYS = {
		R.string.InAppPurchase_GoldService_Base1_1Month,
		R.string.InAppPurchase_GoldService_Base1_12Month };
	
	/**
	 * Entry i is the term title for NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS[i], paired by index in
	 * getProductName.
	 */
	static final int[] SHARESERVICE_TITLE_KEYS = {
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
		R.string.InAppPurchase_ShareService_Extention_Type2_12Month };
	
	/**
	 * These labels are assigned only for a cabinet user. For other users they stay null, and
	 * updateUserAndSystemInfoView does nothing because it tests m_courseLabel first.
	 */
	TextView m_courseLabel;
	TextView m_termLabel;
	TextView m_capacityLabel;
	TextView m_licenseText;
	/**
	 * Product ids handed to mgr.init for the price query. The list is recreated on each
	 * onCreateDialog and filled only for a cabinet user, so for other users it is empty.
	 */
	protected ArrayList<String> m_productList;
	
	/**
	 * Product id of a gold purchase clicked before the account info was synced. The sync callback
	 * runs it after a successful fetch and clears it whatever the outcome.
	 */
	String m_productIdAfterSyncUserInfo;
	NsCollaboLicenseMessageMagic m_messageMagic;
	/**
	 * Reset to false at the start of every refresh and set true only when updateUserInfo
	 * completes. onLicensePurchaseBtnClick uses it to choose between buying now and deferring.
	 */
	boolean m_syncUserInfo = false;
	int m_jumpTo = JUMPTO_NONE;
	
	/**
	 * onCreateDialog reads m_jumpTo, so this must be called before the dialog is created to take
	 * effect.
	 */
	public void setJumpTo(int to)
	{
		m_jumpTo = to;
	}
	
	/************************************************************
	 * ダイアログボックス作成
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The layout, title and button flags are assigned before super.onCreateDialog creates the
		// dialog.
		mViewId = R.layout.dialog_addon_store;
		mTitleId = R.string.Menu_AddonStore;
		mDone = false;
		mCancel = false;
		mBack = false;
		mClose = true;
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		setModal(true);
		// A new list on every creation keeps the price query limited to the items bound in this
		// build.
		m_productList = new ArrayList<String>();
		
	    View jumpToView = null;
	    
	    //===========================================================
		//ゴールドサービス
	    //===========================================================
		final View view = dlg.findViewById(R.id.product_gold_service);
		view.setVisibility(View.VISIBLE);
		
		// The gold section becomes the scroll target. The mazec check further down can override
		// it.
		if(m_jumpTo == JUMPTO_GOLDSERVICE)
			jumpToView = view;

		//======================================================================================
		FrameLayout goldService = (FrameLayout)dlg.findViewById(R.id.layout_goldservice);
		// The ProductTitleView is built on the gold frame only for its effect on that layout. The
		// reference is not kept.
		new ProductTitleView(goldService);
		
		
		{//ノートをドライブにコピーできる
			
			ImageView image = (ImageView)dlg.findViewById(R.id.goldservice_drive_image);
			if(image != null)
				image.setImageResource(R.drawable.service_drive_note);
			// Each feature string holds a caption and a comment separated by a newline;
			// getCaptionAndComment splits it into the two text views.
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Drive_Comment, 
					R.id.goldservice_drive_caption,
					R.id.goldservice_drive_comment);
		}

		{//データ増加
			ImageView image = (ImageView)dlg.findViewById(R.id.goldservice_cloud_increase_image);
			if(image != null)
				image.setImageResource(R.drawable.service_cloud_increase_note);
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Cloud_Increase_Comment, 
					R.id.goldservice_cloud_increase_caption,
					R.id.goldservice_cloud_increase_comment);
		}
		{//デジタル書類書き出し
			ImageView image = (ImageView)dlg.findViewById(R.id.goldservice_share_image);
			if(image != null)
				image.setImageResource(R.drawable.service_share_note);
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Share_Comment, 
					R.id.goldservice_share_caption,
					R.id.goldservice_share_comment);
		}
		{//バックグランドでの自動同期
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Autosync_Comment, 
					R.id.goldservice_autosync_caption,
					R.id.goldservice_autosync_comment);
		}
		{//ショップ・プレミアムコンテンツダウンロード
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Contents_Comment, 
					R.id.goldservice_contents_caption,
					R.id.goldservice_contents_comment);
		}
		{//カスタマイズ ※オプション
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Customize_Comment, 
					R.id.goldservice_customize_caption,
					R.id.goldservice_customize_comment);
		
		}
		{//機能制限解除
			getCaptionAndComment(dlg,
					R.string.InAppPurchase_GoldService_Functions_Comment, 
					R.id.goldservice_functions_caption,
					R.id.goldservice_functions_comment);
		
		}
		
		//**************************************************************************
		//デジタルキャビネット
		//**************************************************************************
		
		boolean isCabinetUser = false;
		{//ユーザー種別がデジタルキャビネットかどうか
			// A user counts as a cabinet user only when stored user info exists and its userType
			// equals 4. This one flag decides every branch that follows.
			final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			final CsDCUserInfo userInfo = settings.getUserInfo();
			isCabinetUser = (userInfo != null) && (userInfo.userType == 4);
		}
		//登録済みかどうかで表示を変更
		dlg.findViewById(isCabinetUser ? R.id.dc_regist : R.id.dc_not_regist).setVisibility(View.VISIBLE);
		//==========================================================
		//購入ボタンのレイアウト
		List<Integer> layoutIdArray = new ArrayList<Integer>(); 
		// The two gold purchase layouts (1-month and 12-month), bound in this order by the loop
		// below.
		layoutIdArray.add(R.id.layout_goldservice_base1_1month);
		layoutIdArray.add(R.id.layout_goldservice_base1_12month);

		// A non-cabinet user gets a register button. It closes this store before opening the
		// cabinet user dialog, so the two dialogs are not shown together.
		if(!isCabinetUser)
		{
			LinearLayout btnRegistDC = (LinearLayout)dlg.findViewById(R.id.registDCFreeButton);
			btnRegistDC.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(final View v)
					{
						//本ダイアログを閉じる
						dismiss();
						CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
						mgr.openCabinetUserDialog(
								CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
								v.getContext(), 
								null);
					}
				});
		}
		else
		{
			// For a cabinet user the account labels and the product list are created here. Their
			// non-null values are what later enable the account refresh and the price display.
			m_courseLabel = (TextView)dlg.findViewById(R.id.account_cource);
			m_termLabel = (TextView)dlg.findViewById(R.id.account_term);
			m_capacityLabel = (TextView)dlg.findViewById(R.id.account_capacity);
			m_goldServiceProductList = new ArrayList<NotifyAddonStorePurchaseItemViewForGoldService>();
		}
		
		
		for (final Integer layoutId : layoutIdArray)
		{
			final NotifyAddonStorePurchaseItemViewForGoldService item=
						new NotifyAddonStorePurchaseItemViewForGoldService((LinearLayout)dlg.findViewById(layoutId));

			// A non-cabinet user sees "cannot buy" text with the purchase button hidden. The item
			// is left out of both lists, so it gets no price and no click handler.
			if(!isCabinetUser)
			{
				item.getPriceView().setText(R.string.InAppPurchase_Msg_Cannot_Buy);
				item.getButtonPurchase().setVisibility(View.GONE);
				continue;
			}
			// Registering the item lets getProductPriceAsync fill its price and lets
			// updateUserInfo enable its button.
			m_goldServiceProductList.add(item);
			
			final String productId = item.getProductId();
			m_productList.add(productId);
			
			//購入ボタンを押した時の挙動
			item.getButtonPurchase().setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						
						// The click handler captures its own item, so each button buys the product
						// id of its own layout.
						onLicensePurchaseBtnClick(item);
					}
				});
		}
		
		//==============================================================
		// mazec
		//==============================================================
		final View productMazec = dlg.findViewById(R.id.product_mazec);
		
		//-------------------------------------------------
		final ImageView imgJa = (ImageView)dlg.findViewById(R.id.image_mazec2);
		final ImageView imgEn = (ImageView)dlg.findViewById(R.id.image_mazec2en);
		// Any locale other than Japanese shows the English image. Both images must be found; if
		// either is missing, their visibility is left as the layout defines it.
		if(!NtLocaleUtils.getCurrentLocale().equals(NtLocale.ja))
		{
			if(imgJa != null && imgEn != null)
			{
				imgJa.setVisibility(View.GONE);
				imgEn.setVisibility(View.VISIBLE);
			}
		}
		else if(imgJa != null && imgEn != null)
		{
			imgJa.setVisibility(View.VISIBLE);
			imgEn.setVisibility(View.GONE);
		}
		
		productMazec.setVisibility(View.VISIBLE);
		
		// Set after the gold check, so JUMPTO_MAZEC makes this section the scroll target instead.
		if(m_jumpTo == JUMPTO_MAZEC)
			jumpToView = productMazec;

		{
			final FrameLayout mazec = (FrameLayout)dlg.findViewById(R.id.layout_mazec);
			
			//アイテム生成
			final ProductTitleView view2 = new ProductTitleView(mazec);
			// The cart icon and purchase button are hidden, so only the store-link button is
			// reachable here, although setMazecButtonListeners still wires both.
			view2.getCartIcon().setVisibility(View.GONE);
			view2.getButtonPurchase().setVisibility(View.GONE);
			
			//Mazec2ダウンロードストアへ移動
			setMazecButtonListeners(view2);
		}
		
		{//リストア

			// Restore asks the purchase manager to recover earlier purchases. The listener chooses
			// which message to show from the result.
			final UiButton button_restore=(UiButton)dlg.findViewById(R.id.button_restore);
			button_restore.setVisibility(View.VISIBLE);
			button_restore.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						//リストア処理
						final LbInAppPurchaseManager mgr = LbInAppPurchaseManager.getInstance();
						mgr.restoreProductsAsync(new LbInAppPurchaseManager.OnRestoredListener()
							{
								@Override
								public void onRestoreFinished(List<LbPurchaseInfo> info, boolean showNoTargetMessage)
								{
									// Something was restored. The view refresh and the messages
									// run on the UI thread, and a pending incomplete purchase gets
									// its own message and is then cleared.
									if(info != null && info.size() > 0)
									{
										//復活できるものがある
										CmLog.debug("[LbInAppPurchaseManager] #onRestoreFinished : success.");
										CmTaskManager.getInstance().safeRunOnUIThread(
												new Runnable()
												{
													@Override
													public void run()
													{
														//表示更新
														CmLog.debug("[LbInAppPurchaseManager] purchaseLicenseProductExec#onPurchaseSucceded");
														
														updateUserAndSystemInfoView();
														
														//中断された購入があるかどうか
														if(mgr.hasIncompletePurchases())
														{
															// The suspended-purchase message is shown instead of
															// the plain restored message, and the incomplete
															// list is cleared so it is not reported again.
															LbInAppPurchaseUtils.showSuspendedPurchaseRestoredMessage(null);
															mgr.clearIncompletePurchases();
														}
														else
															LbInAppPurchaseUtils.showRestoredMessage(null);
													}
												});
									}
									else if(showNoTargetMessage)
									{
										//復活品無し
										CmLog.debug("[LbInAppPurchaseManager] #onRestoreFinished : no target.");
										// The no-target message is shown only when the manager
										// asks for it. With an empty result and
										// showNoTargetMessage false, nothing is displayed.
										LbInAppPurchaseUtils.showNoRestoreProductsMessage(null);
									}
									// アプリ内課金でNA1Noteが復活する可能性があるのでチェックを行う
									LbInAppPurchaseUtils.setupIsPurchasedNA1NoteSheetItem(null);
								}
								//onRestoreFinished
								
								@Override
								public void onRestoreFailed()
								{
									//復活のコード実行に失敗した場合
									LbInAppPurchaseUtils.showPostPurchaseRestoreFailedMessage();
								}
								//onRestoreFailed
							},
							true);
					}
				});
		}
		//リストアボタン
		
	    //************************************
	    //ここから上が商品一覧
	    //*************************************
		//アカウント情報
		updateUserAndSystemInfoView(true);
		//価格表示
		getProductPriceAsync();
	    //**********************************************************************
	    // 目的位置
	    //====================================================================
		final View targetView = jumpToView;
		//===========================================================================================
		// スクロールを最後に実施
		//===========================================================================================
		final View scrollView = dlg.findViewById(R.id.dialog_scrollview);
		// Scrolling needs both a scroll view and a target. It is queued through a background task
		// and back to the UI thread, so it runs after onCreateDialog has returned and the view's
		// position is read at that later point.
		if(scrollView != null && targetView != null)
		{
			final CmTaskManager cm = CmTaskManager.getInstance(); 
			cm.requestRunOnBackground(new Runnable()
			{
				public void run()
				{
					cm.safeRunOnUIThreadAsync(new Runnable()
					{
						@Override
						public void run()
						{
			  				// getTop is the target's offset within its parent. Scrolling to it
			  				// brings the chosen section to the top, and m_jumpTo is reset so a
			  				// later creation does not jump again.
			  				int y = targetView.getTop();
							scrollView.scrollTo(0, y);
							m_jumpTo = JUMPTO_NONE;
						}
					});
				}
			});
		}
		// The dialog is returned while the account fetch, the price query and any scroll are still
		// pending.
		return dlg;
	}

	//===============================================================================
	//getCaptionAndComment
	//===============================================================================
	private void getCaptionAndComment(Dialog dlg,
									  int idSrc, 
									  int idCaption,
									  int idComment)
	{
		// The text is split at its first newline. The caption drops the first character and the
		// character just before the newline; the comment is everything after it. For example,
		// "[Drive]\nCopy notes" has its newline at 7, giving caption "Drive" (substring 1..6) and
		// comment "Copy notes". A text with no newline, or a newline at position 0 or 1, sets
		// neither view.
		String src=getResources().getString(idSrc);
		if(src!=null)
		{
			int posReturn=src.indexOf('\n');
			if(posReturn>=2 && src.length()>=(posReturn+1))
			{
				TextView caption;
				caption=(TextView)dlg.findViewById(idCaption);
				if(caption!=null)
					caption.setText(src.substring(1,posReturn-1));
				TextView comment;
				comment=(TextView)dlg.findViewById(idComment);
				if(comment!=null)
					comment.setText(src.substring(posReturn+1,src.length()));
			}
		}
	}
	
	/************************************************************************
	* 課金アイテム情報の取得 (非同期)
	*/
	protected void getProductPriceAsync()
	{
		//ライセンス購入製品群
		final LbInAppPurchaseManager mgr = LbInAppPurchaseManager.getInstance();
		// init receives m_productList and a success listener. Only items registered for a cabinet
		// user get prices; m_goldServiceProductList is null otherwise, so nothing is shown.
		mgr.init(
				new LbInAppPurchaseManager.QueryInventorySucceededListener()
				{
					@Override
					public void onQueryInventorySucceeded(LbIabResult result, final LbInventory licenseinfo)
					{
						//価格の表示
						if(m_goldServiceProductList!=null)
						{
							for(final NotifyAddonStorePurchaseItemViewForGoldService item : m_goldServiceProductList)
							{
								// A product with no formatted price keeps its current text and its
								// cart icon state. purchaseLicenseProductExec later relies on that
								// text being non-empty before it shows the simulation dialog.
								final String price = mgr.getProductFormattedPrice(item.getProductId());
								if(price == null)
									continue;
								item.getPriceView().setText(price);
								item.getCartIcon().setVisibility(View.VISIBLE);
							}
						}
					}
				},m_productList);
	}
	// getProductPriceAsync

	
	/************************************************************
	* ユーザーアカウント情報が更新された
	*/
	private void updateUserInfo()
	{
		// Reached only from the sync callback, which exists only when m_courseLabel is non-null,
		// so the three labels are bound here.
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		if(settings != null)
		{
			final CsDCUserInfo userInfo = settings.getUserInfo();
			
			//コースを表示
			m_courseLabel.setText(userInfo.dcPlanName);
			//ユーザーの有効期限
			m_termLabel.setText(userInfo.expireDateStr);
			//ユーザーが使用済みの容量
			m_capacityLabel.setText(userInfo.userUsageDiskSpace); 

			//=====================================================================
			//デジタルキャビネットの情報をもとにする
			//ゴールドサービスの購入ボタン
			//=====================================================================
			if (m_goldServiceProductList!=null)
			{
				//
				//1. その時の残り有効月
				//
				String dispShareExtTermPoductId =
						LbInAppPurchaseUtils.canPurchaseShareExtentionTermProductId(userInfo.remainingMonths);
				
				for (final NotifyAddonStorePurchaseItemViewForGoldService productItem : m_goldServiceProductList)
				{
					final String productId = productItem.getProductId();

					// Gold items are re-enabled only when remainingMonths < 1: with 0 months the
					// button turns on, with 3 it stays disabled from the clearing pass.
					// Share-extension items are enabled for any remainingMonths >= 0 and are made
					// visible only when their id matches the selected one.
					if(LbInAppPurchaseUtils.isGoldServiceProductId(productId))
					{
						if(userInfo.remainingMonths < 1)
							productItem.getButtonPurchase().setEnabled(true);
					}
					else if(LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId))
					{
						//延長可能な場合
						if(userInfo.remainingMonths >= 0)
						{
							productItem.getButtonPurchase().setEnabled(true);
							//現在の残り月からプロダクトIDを切り分ける(そこに該当項目だけを出す)
							if(dispShareExtTermPoductId != null)
							{
								if(dispShareExtTermPoductId.equals(productId))
									productItem.getLayout().setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
			
			//ユーザー情報が取れた
			m_syncUserInfo = true;
		}
	}
	
	/**
	 * Entry point for the AddonStoreView interface; it triggers the same full refresh as the
	 * store's own buttons.
	 */
	@Override
	public void updateStoreView()
	{
		updateUserAndSystemInfoView();
	}

	public void updateUserAndSystemInfoView()
	{
		updateUserAndSystemInfoView(true);
	}
	
	//==================================================================================
	//*****************************************************
	//ユーザー情報を更新させ UIに反映させる
	//*****************************************************
	//==================================================================================
	void updateUserAndSystemInfoView(final boolean indispensable)
	{
		// Cleared first, so any purchase click during the fetch is deferred instead of acting on
		// stale account data.
		m_syncUserInfo = false;
		
		// For a non-cabinet user the labels are null and the whole refresh is skipped, leaving
		// m_syncUserInfo false.
		if(m_courseLabel != null)
		{
			//表示を一旦クリアする
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						//一時削除
						m_courseLabel.setText("");
						m_termLabel.setText("");
						m_capacityLabel.setText("");
						
						if(m_licenseText != null)
							m_licenseText.setText("");
						
						if(m_goldServiceProductList!=null)
						{
							for(final NotifyAddonStorePurchaseItemViewForGoldService productItem : m_goldServiceProductList)
							{
								final String productId = productItem.getProductId();
								if(LbInAppPurchaseUtils.isGoldServiceProductId(productId))
								{
									productItem.getButtonPurchase().setEnabled(false);
								}
								else if(LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId))
								{
									productItem.getButtonPurchase().setEnabled(false);
									//今月延長以外は一旦表示しない
									if(!productId.equals(LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH))
										productItem.getLayout().setVisibility(View.GONE);
								}
							}
						}
					}
				});
		
			//==============================================================================
			final ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack(){
				//==============================================================================
				public void callBack(final CsResponseBaseAbstract resultBase)
				{
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								// An errorCode of 0 applies the new info and runs any deferred
								// purchase. The server message step and the clearing of the
								// deferred id happen in every case, so a failed sync drops the
								// pending purchase.
								if(resultBase.errorCode == 0)
								{
									//結果の反映
									updateUserInfo();
									//購入機能の実行
									if(m_productIdAfterSyncUserInfo != null)
										purchaseLicenseProductExec(m_productIdAfterSyncUserInfo);
								}
								//サーバーメッセージの取得
								if(m_messageMagic != null)
									m_messageMagic.getServerMessageWithShowLoginDlg(false);
								m_productIdAfterSyncUserInfo = null;
							}
						});
				}
			};//==============================================================================
			
			//通信にての同期処理
			final CabinetUserManager manager = new CabinetUserManager();
			// indispensable selects the auto-login behaviour: true allows user interaction on
			// warnings when registered, false forbids it. Every call in this class passes true.
			manager.UpdateUserInfoCacheAsync(
					//コールバックの設定
					callback,
					//自動ログイン時の動作
					indispensable ? 
							CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD :
							CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING, getActivity());
		}
	}
	
	
	//=======================================================================================================
	//*********************
	//Gold Service Base1の1month/12monthのいずれかのボタンが押された時の挙動
	//****************************
	//=======================================================================================================
	private void onLicensePurchaseBtnClick(NotifyAddonStorePurchaseItemViewForGoldService item)
	{
		// The network check comes first, so offline clicks neither start a sync nor record a
		// deferred purchase.
		if(!LbInAppPurchaseUtils.isNetworkAvailable())
		{
			LbInAppPurchaseUtils.showOfflineMessage();
			return;
		}
		// オンライン
		final String productId = item.getProductId();
		
		// If the account is synced, the purchase runs now. Otherwise the id is stored and a
		// refresh started, and the sync callback runs the purchase only if that fetch succeeds.
		if(m_syncUserInfo)
		{
			//ユーザー情報の更新が出来ている場合は実行
			purchaseLicenseProductExec(productId);
		}
		else
		{
			//ユーザー情報の更新が出来ていない場合は更新が成功した時点で実行
			m_productIdAfterSyncUserInfo = productId;
			updateUserAndSystemInfoView();
		}
	}
	
	//=======================================================================================================
	//purchaseLicenseProductExec
	//=======================================================================================================
	private void purchaseLicenseProductExec(final String productId)
	{
		
		//======================================================================
		//購入処理
		final INsCollaboAction afterAction = 
				new INsCollaboAction(){
					//====================================================================
					public void action(boolean isCancelled){
						// A cancelled simulation dialog skips the purchase. A purchaseProduct
						// return of 1 shows the already-purchased message instead of starting a
						// new purchase.
						if(!isCancelled)
						{

							
							final LbInAppPurchaseManager mgr = LbInAppPurchaseManager.getInstance();
							if(mgr.purchaseProduct(productId,
									
								//成功時
								new LbInAppPurchaseManager.OnPurchaseSucceededListener()
								{
									@Override
									public void onPurchaseSucceeded(final LbIabResult result, final LbPurchaseInfo purchase)
									{
										//画面更新
										CmTaskManager.getInstance().safeRunOnUIThread(
												new Runnable()
												{
													@Override
													public void run()
													{
														// After a successful purchase the account is
														// refetched, so button states reflect the new
														// subscription before the purchased message appears.
														updateUserAndSystemInfoView();
														
														LbInAppPurchaseUtils.showPurchasedMessage();
													}
												});
										
									}
								}) == 1)
							{
								//すでに購入済み
								LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
							}
						}
					}
				};
		//==========================================================================
		//1. 価格がない場合はシミュレーションダイアログを出さない
		TextView cartLabel = null;
		// Finds the price label for this product. A missing label or empty price text means no
		// product name is looked up and the purchase runs directly.
		for(final NotifyAddonStorePurchaseItemViewForGoldService item : m_goldServiceProductList)
		{
			if(productId.equals(item.getProductId()))
				cartLabel = item.getPriceView();
		}
			
		final String productName = 
				(cartLabel != null && cartLabel.getText().length() > 0) ?
						this.getProductName(productId) : null;
		//商品名が無い場合は問答無用
		if(productName != null)
		{
			// The simulation dialog runs afterAction when it finishes. setHideParentDialog(false)
			// leaves the store visible beneath it.
			NsCollaboServiceSimulationDialog dlg = new NsCollaboServiceSimulationDialog();
			dlg.m_productId = productId;
			dlg.m_productName = productName;
			dlg.m_action = afterAction;
			dlg.setHideParentDialog(false);
			dlg.setCentering(true);
			dlg.show(this.getFragmentManager(), "NsCollaboServiceSimulationDialog");
		}
		else
			afterAction.action(false);
	}
	// purchaseLicenseProductExec
	
	//=======================================================================================================
	//getProductName
	//=======================================================================================================
	String getProductName(final String productId)
	{
		// The two product-id arrays are searched by index, and a match pairs a group title with
		// its term title. For example, the id at NRS_GOLDSERVICE_PRODUCT_IDS[1] yields the
		// gold-service title, a space, then the 12-month title.
		for(int index = 0; index < GOLDSERVICE_MAX; index++)
		{
			if(productId.equals(LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS[index]))
				return String.format("%s %s", 
						this.getResources().getString(R.string.InAppPurchase_GoldService),
						this.getResources().getString(GOLDSERVICE_TITLE_KEYS[index]));
		}

		for(int index = 0; index < SHARESERVICE_MAX; index++)
		{
			if(productId.equals(LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS[index]))
				return String.format("%s %s", 
						this.getResources().getString(R.string.InAppPurchase_ShareService_Extention),
						this.getResources().getString(SHARESERVICE_TITLE_KEYS[index]));
		}
		
		// Null for an unknown id, which makes purchaseLicenseProductExec skip the simulation
		// dialog.
		return null;
	}
	
	/*****************************************************************************************
	* １、Mazecボタンのアクションを設定
	*/
	private void setMazecButtonListeners(final ProductTitleView view)
	{
		//ボタンへイベントを設定
		if(view.getButtonToGooglePlay() != null)
			view.getButtonToGooglePlay().setOnClickListener(new 
					View.OnClickListener()
					{
						// The store-link button opens the download page in onJumpMazecStoreClick.
						@Override
						public void onClick(View v)
						{	
							onJumpMazecStoreClick(view);
						}
					});
		// The purchase button starts an in-app purchase of the view's product id.
		if(view.getButtonPurchase() != null)
			view.getButtonPurchase().setOnClickListener(new 
					View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onPurchaseBtnClick(view);
						}
					});
	}
	
	/*****************************************************************************************
	* Mazec購入ボタンが押されたときの動作
	*  	ボタンが押された -> 購入処理（GooglePlay）-> 結果
	*/
	private void onPurchaseBtnClick(ProductTitleView view)
	{
		// A return of 1 shows the already-purchased message. On success the sku and purchase time
		// are recorded, the purchased message is shown and prices are requeried.
		final String productId = view.getProductId();
		final LbInAppPurchaseManager mgr = LbInAppPurchaseManager.getInstance();

		if(mgr.purchaseProduct(productId,
				//成功時
				new LbInAppPurchaseManager.OnPurchaseSucceededListener()
				{
					@Override
					public void onPurchaseSucceeded(final LbIabResult result, final LbPurchaseInfo purchase)
					{
						final String productId = purchase.getSku();
						LbInAppPurchaseUtils.purchasedProduct(productId);
						LbInAppPurchaseUtils.savePurchaseDate(productId,purchase.getPurchaseTime());
						LbInAppPurchaseUtils.showPurchasedMessage();
						//価格表示
						getProductPriceAsync();
					}
				}) == 1)
		{
			//すでに購入済み
			LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
		}
	}
	/*****************************************************************************************
	* Mazec2 GooglePlay移動ボタンのアクション
	*/
	private void onJumpMazecStoreClick(ProductTitleView view)
	{
		//サーバーから飛ぶURLの指定
		String url = NtSysInfoManager.GetStringData("googleplay_mazec2");
		// A URL from the system info manager takes priority, and an empty or missing value falls
		// back to the resource default.
		if(url == null || url.length() == 0)
			//デフォルトのダウンロードURL
			url = this.getResources().getString(R.string.AddOnStore_DefaultUrl_Mazec2);
		
		//GooglePlayへ飛ぶ
		try
		{
			// ACTION_VIEW hands the URL to whatever app handles it. A failure such as having no
			// handler is only logged, so the store stays open.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
		catch(Exception e)
		{
			CmLog.error(e,"[NotifyAddonStore] StartActivity Failed.");
		}
	}
}
// end of NotifyAddonStore class
