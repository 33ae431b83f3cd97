/*
 * Turns the asynchronous PurchasingService callbacks into the app's inventory and purchase-manager
 * calls. A successful user-data response stores the user, marks setup done and asks for purchase
 * updates. Each purchase-updates page for that user turns its live receipts into LbPurchaseInfo
 * objects and passes them to LbInAppPurchaseManagerKindle.handleReceipt. It asks for further pages
 * while more remain, and after the last page it replaces the inventory's purchases and requests
 * catalog data for m_productList. The product-data callback fills in SKU details and hands the
 * inventory to the registered listener, while purchase responses are mapped to LbIabResult codes
 * and passed to purchaseFinish.
 */
package com.zenvitec.lb.iab;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseManagerKindle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class LbIabHelperKindle implements PurchasingListener
{

	/**
	 * Setup states: UNDONE at construction, STARTED only when a caller uses setSetupStarted, and
	 * DONE once user data succeeds or a product entry arrives.
	 */
	public static final int STATUS_UNDONE  = 0x0000;
	public static final int STATUS_STARTED = 0x0001;
	public static final int STATUS_DONE    = 0x0002;

	int mSetupStatus = STATUS_UNDONE;
	Context mContext = null;
	/**
	 * Owner of the receipts being tracked; it is set by onUserDataResponse or handlePurchase and
	 * must be set before onPurchaseUpdatesResponse runs, because that method reads its user ID.
	 */
	private UserData mUserId = null;
	/**
	 * Only decremented, under the object lock, by a SUCCESSFUL purchase in handlePurchase;
	 * hasIncompletePurchases reports whether it is above zero.
	 */
	int mIncompletePurchase = 0;

	/**
	 * Created lazily by whichever of the product-data or purchase-updates callbacks runs first, so
	 * both callbacks fill the same object.
	 */
	LbInventory m_inv = null;
	/**
	 * Must be set before the last purchase-updates page arrives, because its SKUs are copied into
	 * the catalog request there.
	 */
	ArrayList<String> m_productList;
	/**
	 * Receives the inventory at the end of every product-data response, whatever the request
	 * status.
	 */
	LbIabHelper.QueryInventoryFinishedListener m_callback = null;

	//constructer
	/**
	 * コンストラクタ
	 * @param context
	 */
    public LbIabHelperKindle(final Context context)
    {
    	mContext = context;
    }

    public void setProductList(final ArrayList<String> productList)
    {
    	m_productList = productList;
    }

    public void setQIFListener(
    		final LbIabHelper.QueryInventoryFinishedListener callback)
    {
    	m_callback = callback;
    }

    /**
     * ステータスの取得.
     * @return int ステータス
     */
    public int getSetupStatus()
    {
        return mSetupStatus;
    }
    /**
     * ステータス確認.
     * @return true(DONE) false(未DONE)
     */
    public boolean isSetupDone()
    {
        return mSetupStatus == STATUS_DONE;
    }
    /**
     * ステータスをSTARTEDに変更.
     */
    public void setSetupStarted()
    {
        mSetupStatus = STATUS_STARTED;
    }

    public boolean hasIncompletePurchases()
    {
    	return (mIncompletePurchase > 0 );
    }

    public void clearIncompletePurchases()
    {
    	mIncompletePurchase = 0;
    }


    /**
     *  (Callback)UserId取得要求後のコールバック
     */
	@Override
	public void onUserDataResponse(final UserDataResponse getUserIdResponse)
	{
		CmLog.debug( "[LbIabHelperKindle]onGetUserIdResponse %s, RequestId=%s, IdRequestStatus=%s",
				getUserIdResponse,
				getUserIdResponse.getRequestId(),
				getUserIdResponse.getRequestStatus());
		// Any other status leaves setup in its current state and sends no purchase-updates
		// request, so the receipt and catalog chain does not start.
		if (getUserIdResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
		{
			// The setup status must be DONE and the user stored before purchase updates are
			// requested, because the updates callback compares receipt owners with this user.
			final UserData user = getUserIdResponse.getUserData();
			setCurrentUser(user);
			// UserID取得完了
			mSetupStatus = STATUS_DONE;
			// UserID取得完了で、未消費のレシート情報を取得しにいく
			PurchasingService.getPurchaseUpdates(true);
		}
		else
		{
			CmLog.debug("[LbIabHelperKindle]onGetUserIdResponse: "
					+ "Unable to get user ID.");
		}
	}

	/**
	 *  (Callback)購入結果通知受信時のコールバック
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
	{
		CmLog.debug( "[LbIabHelperKindle]onPurchaseResponse");
		final String requestId = purchaseResponse.getRequestId().toString();
		final String userId = purchaseResponse.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = purchaseResponse
				.getRequestStatus();
		CmLog.debug( "[LbIabHelperKindle]onPurchaseResponse: "
						+ "requestId (" + requestId + ") userId (" + userId
						+ ") purchaseRequestStatus (" + status + ")");
		// The request ID and status are only logged here; all mapping to results happens in
		// handlePurchase.
		handlePurchase(purchaseResponse);

	}
	/**
	 *  (Callback)商品情報取得要求後のコールバック
	 */
	@Override
	public void onProductDataResponse(
			final ProductDataResponse itemDataResponse)
	{
		CmLog.debug( "[LbIabHelperKindle]ItemDataRequestStatus : %s",
						itemDataResponse.getRequestStatus());
        CmLog.debug( "[LbIabHelperKindle]ItemDataRequestId : %s",
						itemDataResponse.getRequestId());
        switch (itemDataResponse.getRequestStatus())
        {
            // Unavailable SKUs are only logged; the case then falls through so the products that
            // were returned are still added.
            case NOT_SUPPORTED:
                for (final String sku : itemDataResponse.getUnavailableSkus())
                {
                	CmLog.debug( "[LbIabHelperKindle]Unavailable SKU: %s",
                			sku);
                }
                // falls through to collect the product data
            case SUCCESSFUL:
            	// The inventory may already hold purchases from onPurchaseUpdatesResponse, so it
            	// is reused rather than replaced.
            	if (m_inv == null) {
            		m_inv = new LbInventory();
            	}

                final Map<String, Product> items = itemDataResponse.getProductData();
                for (final String key : items.keySet())
                {
                    final Product product = items.get(key);
                    final LbProductInfo info = new LbProductInfo(product);
                    // The product is stored under its SKU, so a product returned again replaces
                    // the earlier details instead of adding a duplicate.
                    m_inv.addSkuDetails(info);
                	CmLog.debug( "[LbIabHelperKindle]Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                            		product.getTitle(),
                            		product.getProductType(),
                            		product.getSku(),
                            		product.getPrice(),
                            		product.getDescription());

        			// DONE is set only inside the loop, so an empty product map leaves the status
        			// unchanged.
        			mSetupStatus = STATUS_DONE;
                }

                break;
			default:
				break;
            }

            // The listener always gets result code 0. If FAILED arrives before any inventory
            // exists, it gets a null inventory.
            if (m_callback != null) {
            	CmLog.debug( "[LbIabHelperKindle]GetItemData OK.");
            	final LbIabResult s = new LbIabResult(0, "GetItemData OK.");
				m_callback.onQueryInventoryFinished(s, m_inv);
			}
	}

	/**
	 *  (Callback)購入状況要求後のコールバック
	 */
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		CmLog.debug( "[LbIabHelperKindle]onPurchaseUpdatesResponse");

		final UserData user = getCurrentUser();
		// Receipts for another user are ignored without changing the inventory or asking for the
		// catalog.
		if (!response.getUserData().getUserId().equals(user.getUserId()))
		{
        	CmLog.debug( "[LbIabHelperKindle]PurchaseUpdatesResponse#not current user.");
		}
		else
		{
	        switch (response.getRequestStatus())
	        {
	            case SUCCESSFUL:
	        		if (m_inv == null) {
	        			m_inv = new LbInventory();
	        		}

	        		boolean isLogin = true;
	        		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
	        		final CsDCUserInfo userInfo = settings.getUserInfo();
	        		// isLogin is true only when stored user info exists and its userType equals 4;
	        		// it is passed unchanged to handleReceipt.
	        		if (userInfo == null || userInfo.userType != 4) {
	        			isLogin = false;
	        		}

					// This set is new for each response, so it holds only this page's receipts.
					final HashSet<LbPurchaseInfo> ownItems =
							new HashSet<LbPurchaseInfo>();
	                for (final Receipt receipt : response.getReceipts())
	                {

	                	final String sku = receipt.getSku();

	                		// Receipts with a null SKU or a cancelled flag are skipped: they reach
	                		// neither the manager nor the inventory.
	                		if (sku != null && ! receipt.isCanceled()) {
		                		// productID is available;
		                		CmLog.debug("[LbIabHelperKindle]Owned Sku: %s", sku);

		                		final LbPurchaseInfo purchase = new LbPurchaseInfo(receipt, getCurrentUser());
		                		ownItems.add(purchase);

		                		final LbInAppPurchaseManagerKindle iapm =
										(LbInAppPurchaseManagerKindle)
											LbInAppPurchaseManagerKindle.
												getInstance();

		                		// Each receipt goes to the manager as soon as its page is read,
		                		// before the inventory is updated after the final page.
		                		iapm.handleReceipt(purchase, isLogin);

		                	}
	                }

	                // false continues from where the previous page ended; the catalog request
	                // waits until no pages remain.
	                if (response.hasMore()) {
	                	// Retrieve next page of purchase data.
	                	PurchasingService.getPurchaseUpdates(false);
	                } else {
	                	// Update receipt pool.
	                	m_inv.clearPurchases();
	                	for (final LbPurchaseInfo purchase : ownItems) {
	                		m_inv.addPurchase(purchase);
	                	}

	                	// Retrieve catalog.
	                	final HashSet<String> productSet = new HashSet<String>();
	                	// Copying into a HashSet removes duplicate SKUs; m_productList must be
	                	// non-null here, or addAll throws.
	                	productSet.addAll(m_productList);

	                	PurchasingService.getProductData(productSet);

	                }
	                break;

	            case FAILED:
	                CmLog.debug("[LbIabHelperKindle]PurchaseUpdatesResponse#status=failed");
	                break;

	            case NOT_SUPPORTED:
                    CmLog.debug("[LbIabHelperKindle]PurchaseUpdatesResponse#status=not_supported");
	                break;

	            default:
	                break;
	        }
		}
	}

	/**
	 * ユーザIDの設定.
	 * @param user
	 */
	public void setCurrentUser(final UserData user)
	{
		mUserId = user;
	}

	/**
	 * ユーザIDの取得.
	 * @return
	 */
	public UserData getCurrentUser()
	{
		return mUserId;
	}

	/**
	 * 購入(正常)処理.
	 * @param purchaseResponse
	 */
	public void handlePurchase(final PurchaseResponse purchaseResponse)
	{
		final UserData userData = purchaseResponse.getUserData();

        LbIabResult result = null;
        LbPurchaseInfo purchase = null;

        try
        {
			if (!purchaseResponse.getUserData().getUserId()
					.equals(userData.getUserId()))
			{
				// Start an inventory update.
				CmLog.debug("[LbIabHelperKindle]handlePurchase current user="
						+ userData.getUserId() + ", purchase user="
						+ purchaseResponse.getUserData().getUserId());
				setCurrentUser(purchaseResponse.getUserData());
				PurchasingService.getPurchaseUpdates(true);
				return;
			}

			// A null or cancelled receipt leaves purchase null, so purchaseFinish gets no purchase
			// object.
			final Receipt receipt = purchaseResponse.getReceipt();
			if (receipt != null && ! receipt.isCanceled() )
			{
				purchase = new LbPurchaseInfo(receipt,
						purchaseResponse.getUserData());
			}

			CmLog.debug("[LbIabHelperKindle]handlePurchase requestStatus="
					+ purchaseResponse.getRequestStatus());

			// Status to result: SUCCESSFUL gives 0 "Success", ALREADY_PURCHASED gives 7,
			// INVALID_SKU gives 4 and drops the purchase, and any other status gives -1005 "User
			// canceled.".
			switch (purchaseResponse.getRequestStatus()) {
			case SUCCESSFUL:
				// Synchronized because mIncompletePurchase is a shared counter.
				synchronized (this) {
					mIncompletePurchase--;
				}
				result = new LbIabResult(0, "Success");
				break;

			case ALREADY_PURCHASED:
				result = new LbIabResult(7, "Already Owned");
				break;

			case INVALID_SKU:
				result = new LbIabResult(4, "Invalid Item.");
				purchase = null;
				break;

			default:
				result = new LbIabResult(-1005, "User canceled.");
				break;
			}

        }
        catch (Throwable e)
        {
        	// Any Throwable is only printed, and result keeps whatever value it had, null if
        	// nothing was set, before purchaseFinish runs.
        	e.printStackTrace();
        }

		// purchaseFinish runs on every path except the early return after a user change.
		final LbInAppPurchaseManagerKindle iapm = (LbInAppPurchaseManagerKindle) LbInAppPurchaseManagerKindle.getInstance();
		iapm.purchaseFinish(result,  purchase);
    }

	/**
	 * ITEMの消費
	 * @param  purchase
	 */
	public void consumeAsync(final LbPurchaseInfo purchase)
	{
	     // Notify Kindle service of order fulfillment
		CmLog.debug("notifyFulFillment : %s", purchase.getSku());
	    // The token is the receipt ID set by the Receipt constructor of LbPurchaseInfo; FULFILLED
	    // reports to the service that the item was delivered.
	    PurchasingService.notifyFulfillment(purchase.getToken(), FulfillmentResult.FULFILLED);
    }

	/**
	 * ITEMが使用不可のメッセージ
	 * @param  purchase
	 */
	public void notifyUnavailable(final LbPurchaseInfo purchase)
	{
		CmLog.debug("notifyFulFillment UNAVAILABLE: %s",purchase.getSku());
	    // Same call as consumeAsync but reports UNAVAILABLE, so the purchase is reported as not
	    // delivered.
	    PurchasingService.notifyFulfillment(purchase.getToken(), FulfillmentResult.UNAVAILABLE);
	}
}
