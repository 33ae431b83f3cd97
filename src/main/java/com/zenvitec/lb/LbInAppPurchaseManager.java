/*
 * Wraps in-app billing for the app: it sets up an LbIabHelper, loads the store inventory into
 * m_licenseInfo, launches purchase flows, posts receipts to a server and then consumes or fulfils
 * each purchase, and restores earlier purchases. init queues overlapping calls while helper setup
 * reports status 1, then runs one queued call after each successful inventory query. Gold-service
 * and share-extension products go through a blocking cloud-service call that a background thread
 * makes, waiting on a CountDownLatch for a loader started on the UI thread. Other products are
 * sent with a plain HTTP form POST in PostServletTask. Local ownership is kept in NtUserDefaults
 * under "PurchaseProduct:" keys, and those ids are sent back to the server as a comma-separated
 * productIds list.
 */
package com.zenvitec.lb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsPurchaseParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsPurchaseResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.iab.LbIabHelper;
import com.zenvitec.lb.iab.LbIabHelper.OnConsumeFinishedListener;
import com.zenvitec.lb.iab.LbIabHelper.OnConsumeMultiFinishedListener;
import com.zenvitec.lb.iab.LbIabHelper.OnIabPurchaseFinishedListener;
import com.zenvitec.lb.iab.LbIabHelper.QueryInventoryFinishedListener;
import com.zenvitec.lb.iab.LbIabHelperKindle;
import com.zenvitec.lb.iab.LbIabResult;
import com.zenvitec.lb.iab.LbInventory;
import com.zenvitec.lb.iab.LbProductInfo;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.AddonStoreView;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

//アプリ内課金のラッパクラス
public class LbInAppPurchaseManager {
	/**
	 * Progress markers ordered undone (0) < started (1) < finished (2); this class itself compares
	 * the helper's setup status only against the literal 1.
	 */
	public static final int INVENTORY_FINISHED = 2;
	public static final int INVENTORY_STARTED = 1;
	public static final int INVENTORY_UNDONE = 0;

	/**
	 * Created on first getInstance call; disposeIfExists disposes its helper but keeps the
	 * instance, so later calls reuse it and set up a new helper.
	 */
	protected static LbInAppPurchaseManager s_sharedInstance = null;
	
	/**
	 * The check and the creation happen without a lock, so every caller after the first creation
	 * gets the same object.
	 */
	public static LbInAppPurchaseManager getInstance(){
		if( null == s_sharedInstance ){
			s_sharedInstance = new LbInAppPurchaseManager();
		}
		
		return s_sharedInstance;
	}
	
	/**
	 * Used only when m_Helper is null after a license post, and after a successful servlet post.
	 * This class never assigns it.
	 */
	public LbIabHelperKindle m_Kindle;
	/**
	 * Created by setUp and set to null by a failed construction or by dispose. Every use below
	 * checks for null first, because a purchase callback can arrive after dispose.
	 */
	private LbIabHelper m_Helper;

    /**
     * Empty monitor object. s_Lock guards the setup-status check in init and the reads of
     * m_licenseInfo in the getters.
     */
    static class Lock {
    }
	public static Lock s_Lock = new Lock();
	
	/**
	 * Inventory from the last successful query; it stays null until one succeeds, and the getters
	 * then return null or false.
	 */
	LbInventory m_licenseInfo;

	boolean mSetupDone = false;
    
	/**
	 * Called only when the query succeeded with a non-null inventory, so implementations may use
	 * inv without a null check.
	 */
	public interface QueryInventorySucceededListener {
		void onQueryInventorySucceeded(LbIabResult result, LbInventory inv);
	}
	
	/**
	 * Passes an empty list. initForRestore passes null instead, and both end up as the same empty
	 * inapp list because the copy loop skips null.
	 */
	public void init(	QueryInventorySucceededListener queryInventorySucceededListener ) {
		ArrayList<String> productList = new ArrayList<String>();
		init( queryInventorySucceededListener, productList );
	}
	
	/**
	 * Leaves showInitFailedMessage false, so a failed setup or query is only logged.
	 */
	public void init(	QueryInventorySucceededListener queryInventorySucceededListener,
						ArrayList<String> productList	) {
		init(queryInventorySucceededListener, productList, false);
	}


	/**
	 * m_init_waiting_list and m_listener_waiting_list are parallel FIFO queues, where index i of
	 * both belongs to one deferred init. They must be added to and removed from together. A
	 * deferred call loses its showInitFailedMessage flag, because it is replayed through the
	 * two-argument overload.
	 */
	protected ArrayList<ArrayList<String>> m_init_waiting_list = new ArrayList<ArrayList<String>>();
	protected ArrayList<QueryInventorySucceededListener> m_listener_waiting_list = new ArrayList<QueryInventorySucceededListener>();
	
	/**
	 * Milliseconds; 3000 is three seconds.
	 */
	public long AFTER_CANCEL_DELAY = 3000L;

	/**
	 * Sets up the helper if needed, queries inventory for the given ids, stores the result in
	 * m_licenseInfo and calls the listener. If a setup is already running, the request is parked
	 * in the waiting lists and replayed later.
	 */
	public void init(	QueryInventorySucceededListener queryInventorySucceededListener,
						ArrayList<String> productList,
            boolean showInitFailedMessage) {
		//前回のinit()が処理中であれば、終わるまで待ちリストに入れる

		synchronized (s_Lock) {
			// Status 1 is read as setup still in progress; the request is queued and the method
			// returns without touching the helper.
			if( m_Helper != null && m_Helper.getSetupStatus() == 1){
				m_init_waiting_list.add(productList);
				m_listener_waiting_list.add(queryInventorySucceededListener);
				return;
			}
		}		
		ArrayList<String> inapp_product_list = new ArrayList<String>();
		ArrayList<String> subs_product_list = new ArrayList<String>();

		// Every requested id goes into the inapp list. The subs list is always passed empty.
		if( productList != null ){
			for( String prod : productList ){
				//すべてinappとして渡す
				inapp_product_list.add( prod );
			}
		}
		QueryInventoryFinishedListener gotInventoryListener = new QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(LbIabResult result, LbInventory inv) {
                CmLog.debug("[LbInAppPurchaseManager] Query inventory finished.");
                // On this path the waiting queue is not drained, so queued requests stay queued
                // until a later init reaches the success path.
                if (result.isFailure() || inv == null) {
                    // handle error here
                    CmLog.debug("[LbInAppPurchaseManager] Failed to query inventory: %d", result.getResponse());
        			
        			if (showInitFailedMessage) {
        				LbInAppPurchaseUtils.showInvalidAccountMessageForRestore();
        			}
        			return;
                }
				
				// The inventory is stored before the listener runs, so the listener and the price,
				// title and ownership getters already see it.
				m_licenseInfo = inv;	
				if( queryInventorySucceededListener != null ){
					queryInventorySucceededListener.onQueryInventorySucceeded(result, m_licenseInfo);
				}	
				
				//実行待ちがあれば、processが完了する時点でこれを呼ぶ
				if( m_init_waiting_list.size() > 0 ){
					init( m_listener_waiting_list.get(0), m_init_waiting_list.get(0));
					m_init_waiting_list.remove(0);
					m_listener_waiting_list.remove(0);
				}
			}
		};

		LbIabHelper.OnIabSetupFinishedListener setupFinishedListener = 
            new LbIabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(LbIabResult result) {
				CmLog.debug("[LbInAppPurchaseManager] Setup finished.");

                // A null result comes from setUp when the helper was already set up and it called
                // back at once; that case is treated as success.
                if (result == null || result.isSuccess()) {
                    // Have we been disposed of in the meantime? If so, quit.
                	if( m_Helper != null ){
                		m_Helper.queryInventoryAsync(gotInventoryListener, inapp_product_list, subs_product_list);
                	}
                } else {
                	// error
                    CmLog.debug("[LbInAppPurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
                    
        			if (showInitFailedMessage) {
        				LbInAppPurchaseUtils.showInvalidAccountMessageForRestore();
        			}
        			
                    return;
                }
            }};
        
        // setUp either reuses a ready helper, calling back at once, or builds a new one and calls
        // back when store setup finishes.
        setUp( setupFinishedListener );
	}

	/**
	 * Queries with no extra product ids and relies on the purchases the inventory already holds;
	 * the restore and reset paths use it.
	 */
	public void initForRestore(	QueryInventorySucceededListener queryInventorySucceededListener,
			boolean showInitFailedMessage) {

		init(queryInventorySucceededListener, null, showInitFailedMessage);
	}
	/**
	 * Synchronized on this instance, which is a different monitor from s_Lock. Neither exception
	 * path calls setupFinishedListener, so init's query and purchaseProduct's launch simply never
	 * start. An IllegalStateException keeps whatever m_Helper was last assigned, while any other
	 * exception sets it to null.
	 */
	private synchronized void setUp(LbIabHelper.OnIabSetupFinishedListener setupFinishedListener){
		if( null != m_Helper && m_Helper.isSetupDone() ){
			CmLog.debug("[LbInAppPurchaseManager] set up is done.");
			if( setupFinishedListener != null ){
				setupFinishedListener.onIabSetupFinished(null);
			}
		}else{
			try {
				// constructor with public key
				m_Helper = new LbIabHelper(CmUtils.getApplicationContext(), getPublicKey());

				m_Helper.startSetup(setupFinishedListener);
			}catch (IllegalStateException t){
				CmLog.debug("[LbInAppPurchaseManager] purchase process is working.", t);
			}catch (Exception e) {
				CmLog.debug("[LbInAppPurchaseManager] initialize FAILED!!", e);
				m_Helper = null;
			}
		}
	}
	
	/**
	 * With no helper, it reports no incomplete purchases.
	 */
	public boolean hasIncompletePurchases() {
		return (m_Helper == null) ? false : m_Helper.hasIncompletePurchases();
	}
	/**
	 * Forwards the activity result to the helper; it is ignored when no helper exists.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if( m_Helper != null ){
			m_Helper.handleActivityResult(requestCode, resultCode, data);
		}
	}
    /**
     * purchaseProduct returns the same literal values 0, 1 and 2, but does not refer to these
     * constants.
     */
    public class Result {
    	public static final int PURCHASED = 0;
    	public static final int ALREADY_PURCHASED = 1;
    	public static final int CANCEL = 2;
    }
    // with full receipt
	public void postReceiptToZenviTecServer(LbPurchaseInfo purchase, OnConsumeFinishedListener consumedListener, boolean showFailedMessage){
		if( purchase != null ){
			String productId = purchase.getSku();
            String receipt = purchase.toReceiptString();
            
            String url = LbInAppPurchaseUtils.storeURL("/PostReceipt");
            
            ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();
            // The shared parameters from postParameter come first, and the fixed storeId, receipt,
            // productId and productIds entries follow them.
            addParams(paramDic, LbInAppPurchaseUtils.postParameter());
            paramDic.add( new BasicNameValuePair( "storeId", "GooglePlay" ) );				
            paramDic.add( new BasicNameValuePair( "receipt", receipt ) );
            paramDic.add( new BasicNameValuePair( "productId", productId ) );
			paramDic.add( new BasicNameValuePair( "productIds", purchasedProductIdsString() ) );
            
            CmLog.debug("[LbInAppPurchaseManager] URL=%s",url);
            CmLog.debug("[LbInAppPurchaseManager] %s",paramDic.toString());
            
            PostServletTask postReceiptTask = new PostServletTask(paramDic, purchase, consumedListener, showFailedMessage);
            try{
            	CmLog.debug("[LbInAppPurchaseManager] PostReceiptToZenviTecServer executeOnExecutor. productId=" + productId + ", receipt=" + receipt);
            	postReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }catch(RejectedExecutionException e){
            	CmLog.debug("[LbInAppPurchaseManager] PostReceiptToZenviTecServer executeOnExecutor FAILED!!\r\n%s",e.toString());
            }
		}
	}
		
	/**
	 * Splits a query-style string into name/value pairs without URL decoding. A piece needs at
	 * least two '=' columns and only the first two are kept. For example, "a=1&b&c=x=y&k=" yields
	 * a=1 and c=x. "b" has no '=', and "k=" splits to a single column because split drops the
	 * trailing empty string.
	 */
	public static void addParams(ArrayList<NameValuePair> paramDic, String postParameter) {
        if (postParameter != null && postParameter.length() != 0) {
            String[] params = postParameter.split("&");
            for (int i = 0; i < params.length; ++i) {
                if (params[i] != null && params[i].length() != 0) {
                    String[] cols = params[i].split("=");
                    if (cols.length >= 2) {
                        paramDic.add(new BasicNameValuePair(cols[0], cols[1]));
                    }
                }
            }
        }
    }
	
	/**
	 * Called on the background thread that made the license post, when the post did not succeed.
	 */
	public interface PostPurchaseFailedListener {
		public void onPostPurchaseFailed();
	}
	
	/**
	 * Makes the blocking license post on a background thread and then finishes the purchase. On
	 * success it consumes through m_Helper, or, when there is no helper, fulfils through m_Kindle.
	 * On failure it calls postPurchaseFailedListener. bRestore lets an already-in-service reply
	 * count as success.
	 */
	protected void postReceitForPurchaseLicense(final LbPurchaseInfo purchase, final OnConsumeFinishedListener consumedListener, final PostPurchaseFailedListener postPurchaseFailedListener, final boolean bRestore) {
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
	            boolean bSuccess = true;
	            boolean bUnavailable = false;
	            try {
	            	// SKIP and BAD_RECEIPT both count as failure. UNAVAILABLE keeps bSuccess true
	            	// and only changes which m_Kindle call is made.
	            	switch (postReceiptForPurchaseLicenseInner(purchase, bRestore)) {
	            	case SUCCCESS:
	            		break;
	            	case SKIP:
	            		bSuccess = false;
	            		break;
	            	case BAD_RECEIPT:
	                    bSuccess = false;
	                    break;
	            	case UNAVAILABLE:
	            		bUnavailable = true;
	            		break;
	            	}
	            } catch (Exception e) {
	            	// Any exception from the blocking post, including a cast or parse error, is
	            	// reported the same way as a failed post.
	            	bSuccess = false;
	            	CmLog.error("[LbInAppPurchaseManager] ERROR in postReceiptForPurchaseLicense: %s", e.getMessage());
	            }
	            
	            if (bSuccess) {
	                // With a helper, the consume result reaches consumedListener from the helper.
	                // Without one, the listener below is called directly on this background thread
	                // with response 0.
	                if (m_Helper != null) {
	                	CmLog.debug("[LbInAppPurchaseManager] consume async : %s", purchase.getSku());
	                	m_Helper.consumeAsync(purchase, consumedListener);
	                } else {
						//Kindle: 購入完了を通知する
	                	if (bUnavailable) {
	                		CmLog.debug("[LbInAppPurchaseManager] Kindle old receipt: call notifyFulFillment UNAVAILABLE.");
	            			m_Kindle.notifyUnavailable(purchase);
	                	} else {
	                		CmLog.debug("[LbInAppPurchaseManager] Kindle: call notifyFulFillment.");
	                		m_Kindle.consumeAsync(purchase);
	                	}

	                	if(m_licenseInfo == null){
	                		CmLog.debug("[LbInAppPurchaseManager] licenseInfo = null");
	                	}
	                	if(purchase == null){
	                		CmLog.debug("[LbInAppPurchaseManager] purchase = null");
	                	}
	                	// Removes the SKU from the cached inventory that isActiveProduct reads, so
	                	// later checks stop seeing it as held.
	                	if(m_licenseInfo != null){
	                		m_licenseInfo.erasePurchase(purchase.getSku());
	                	}
	                	CmLog.debug("[LbInAppPurchaseManager] Kindle: purchase success.");
	                	if (consumedListener != null) {
	                		consumedListener.onConsumeFinished(purchase, new LbIabResult(0, "consume success."));
	                	}
	                }
	            } else {
					// This runs on the background thread, so a listener that touches the UI must
					// switch threads itself.
					if (postPurchaseFailedListener != null) {
						CmLog.debug("[LbInAppPurchaseManager] postPurchase failed: %s", purchase.getSku());
						postPurchaseFailedListener.onPostPurchaseFailed();
					}
	            }
			}
		}, null, null);
	}

	/**
	 * Outcome of a blocking license post. SKIP is the starting value and remains when no activity
	 * or user key is found, the response has an error, or the server code is not one that gets
	 * mapped.
	 */
	enum PostReceiptForPurchaseLicenseResult {
		SUCCCESS,
		SKIP,
		BAD_RECEIPT,
		UNAVAILABLE,
	}
	
	/**
	 * Blocks the calling thread until the cloud-service callback counts down the latch, so callers
	 * run it through ensureRunOnBackground. It first fetches user info synchronously to get the
	 * user key.
	 */
	PostReceiptForPurchaseLicenseResult postReceiptForPurchaseLicenseInner(final LbPurchaseInfo purchase, final boolean bRestore) {
		CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicenseInner start");
		if (purchase == null) {
			return PostReceiptForPurchaseLicenseResult.BAD_RECEIPT;
		}
		final String productId = purchase.getSku();
        final String receipt = purchase.toReceiptString();
		CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicenseInner productId=" + productId);
		
		// A one-entry map works as a mutable holder, because the anonymous callback can only
		// capture effectively final locals; "result" is its only key.
		final Map<String, PostReceiptForPurchaseLicenseResult> resultMap = new HashMap<String, PostReceiptForPurchaseLicenseResult>();
		resultMap.put("result", PostReceiptForPurchaseLicenseResult.SKIP);
		
		// The loader below needs an activity, so without one the post is skipped and SKIP is
		// returned.
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (activity == null) {
			CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicenseInner activity=null");
			return resultMap.get("result");
		}
		
        CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
        // A synchronous user-info refresh. This call may interact with the user when registered,
        // while the purchase loader below runs without user interaction.
        CsResponseBaseAbstract getUserInfoResults = mgr.updateUserInfoCacheSync(AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD);
        Number key = null;
	    // The response is cast only when errorCode is 0; otherwise key stays null and the post is
	    // skipped.
	    if (getUserInfoResults != null && getUserInfoResults.errorCode == 0) {
	    	CsGetUserInfoResponse resp = (CsGetUserInfoResponse) getUserInfoResults;
			key = resp.key;
	    }
        if (key == null) {
        	CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicenseInner key=null");
        	return resultMap.get("result");
        }
        
        final ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();
        addParams(paramDic, LbInAppPurchaseUtils.postParameter());
        // The user key goes first among the fixed fields, and the productIds list of locally owned
        // products goes last.
        paramDic.add(new BasicNameValuePair("key", key.toString()));
        paramDic.add(new BasicNameValuePair("storeId", "GooglePlay" ) );                
        paramDic.add(new BasicNameValuePair("packageName", "com.zenvitec.noteanytime"));
        paramDic.add(new BasicNameValuePair("productId", productId ) );
        paramDic.add(new BasicNameValuePair("receipt", receipt ) );
		paramDic.add(new BasicNameValuePair( "productIds", purchasedProductIdsString() ) );
		
		CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense PARAM=%s", paramDic.toString());
        // The count of 1 is released exactly once by the callback, whatever the outcome, which
        // unblocks the await below.
        final CountDownLatch are = new CountDownLatch(1);
        ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack() {
			@Override
			public void callBack(CsResponseBaseAbstract resultBase) {
				if (resultBase != null && resultBase.errorCode == 0) {
					CsPurchaseResponse purchaseResult = (CsPurchaseResponse) resultBase;
					CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense result=%d", Integer.parseInt(purchaseResult.result));
					// The server code is parsed from a string. 0 gives SUCCCESS and 16 gives
					// BAD_RECEIPT. 64 gives SUCCCESS only when bRestore is true and otherwise
					// leaves SKIP, and any other code also leaves SKIP.
					switch (Integer.parseInt(purchaseResult.result)) {
					case 0:
						resultMap.put("result", PostReceiptForPurchaseLicenseResult.SUCCCESS);
						break;
					case 16:
						// 不正なレシート
						resultMap.put("result", PostReceiptForPurchaseLicenseResult.BAD_RECEIPT);
						break;
					case 64:
						// 既にサービス利用中エラー
						if (bRestore) {
							//復旧の場合はこれでも購入処理を続行する
							resultMap.put("result", PostReceiptForPurchaseLicenseResult.SUCCCESS);
						}
						break;
					}
				}
				
				are.countDown();
			}
        };

        // The loader is started on the UI thread while this background thread waits on the latch.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CsPurchaseParam param = new CsPurchaseParam(paramDic);

				AutoLoginBehavior userInteractionMode = AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executePurchaseLicenseWithParams", param, userInteractionMode, callback);
				
				loader.forceLoad();
			}
        });

        // On interrupt the wait ends early and whatever the map holds is returned, which is still
        // SKIP if the callback has not run.
        try {
			are.await();
		} catch (InterruptedException e) {
		}
        return resultMap.get("result");
	}

	/**
	 * Makes the substitute post on a background thread and runs onSuccess on that same thread,
	 * only when the result is SUCCCESS; failure is only logged.
	 */
	protected void postReceitForSubstitute(final LbPurchaseInfo purchase, final String subsProductId, final Runnable onSuccess) {
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
	            boolean bSuccess = true;
	            try {
	            	switch (postReceiptForSubstituteInner(purchase, subsProductId)) {
	            	case SUCCCESS:
	            		break;
	            	case SKIP:
	            		bSuccess = false;
	            		break;
	            	case BAD_RECEIPT:
	                    bSuccess = false;
	                    break;
	            	}
	            } catch (Exception e) {
	            	bSuccess = false;
	            	CmLog.error("[LbInAppPurchaseManager] ERROR in postReceitForSubstitute: %s", e.getMessage());
	            }
	            
	            if (bSuccess) {
	        		onSuccess.run();
	        		CmLog.debug("[LbInAppPurchaseManager] substitute success : %s -> %s", purchase.getSku(), subsProductId);
	            } else {
	        		CmLog.debug("[LbInAppPurchaseManager] substitute failed : %s -> %s", purchase.getSku(), subsProductId);
	            }
			}
		}, null, null);
	}
	
	/**
	 * Same blocking pattern as postReceiptForPurchaseLicenseInner, but with extra doubleCheck and
	 * subsProductId fields. There is no early return for a missing activity, and code 64 always
	 * leaves SKIP.
	 */
	PostReceiptForPurchaseLicenseResult postReceiptForSubstituteInner(final LbPurchaseInfo purchase, final String subsProductId) {
		CmLog.debug("[LbInAppPurchaseManager] postReceiptForSubstituteInner start");
		if (purchase == null) {
			return PostReceiptForPurchaseLicenseResult.BAD_RECEIPT;
		}
		final String productId = purchase.getSku();
        final String receipt = purchase.toReceiptString();
		
		final Map<String, PostReceiptForPurchaseLicenseResult> resultMap = new HashMap<String, PostReceiptForPurchaseLicenseResult>();
		resultMap.put("result", PostReceiptForPurchaseLicenseResult.SKIP);
		
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
        CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
        // The user key comes from a synchronous refresh, and without a key the post is skipped
        // with SKIP.
        CsResponseBaseAbstract getUserInfoResults = mgr.updateUserInfoCacheSync(AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD);
        Number key = null;
	    if (getUserInfoResults != null && getUserInfoResults.errorCode == 0) {
	    	CsGetUserInfoResponse resp = (CsGetUserInfoResponse) getUserInfoResults;
			key = resp.key;
	    }
        if (key == null) {
        	return resultMap.get("result");
        }
        
        final ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();
        addParams(paramDic, LbInAppPurchaseUtils.postParameter());
		paramDic.add( new BasicNameValuePair( "key", key.toString() ) );
		paramDic.add( new BasicNameValuePair( "storeId", "GooglePlay" ) );
		paramDic.add( new BasicNameValuePair( "packageName", "com.zenvitec.noteanytime" ) );
		paramDic.add( new BasicNameValuePair( "doubleCheck", "0" ) );				
		paramDic.add( new BasicNameValuePair( "productId", productId ) );				
		paramDic.add( new BasicNameValuePair( "subsProductId", subsProductId ) );				
		paramDic.add( new BasicNameValuePair( "receipt", receipt ) );
		paramDic.add(new BasicNameValuePair( "productIds", purchasedProductIdsString() ) );
		
		CmLog.debug("[LbInAppPurchaseManager] postReceiptForSubstituteInner PARAM=%s", paramDic.toString());
        final CountDownLatch are = new CountDownLatch(1);
        ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack() {
			@Override
			public void callBack(CsResponseBaseAbstract resultBase) {
				if (resultBase != null && resultBase.errorCode == 0) {
					CsPurchaseResponse purchaseResult = (CsPurchaseResponse) resultBase;
					CmLog.debug("[LbInAppPurchaseManager] postReceiptForSubstituteInner result=%d", Integer.parseInt(purchaseResult.result));
					// 0 gives SUCCCESS and 16 gives BAD_RECEIPT. 64 and any other code keep SKIP,
					// so postReitForSubstitute reports failure for them.
					switch (Integer.parseInt(purchaseResult.result)) {
					case 0:
						resultMap.put("result", PostReceiptForPurchaseLicenseResult.SUCCCESS);
						break;
					case 16:
						//不正なレシート
						resultMap.put("result", PostReceiptForPurchaseLicenseResult.BAD_RECEIPT);
						break;
					case 64:
						break;
					}
				}
				
				are.countDown();
			}
        };

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CsPurchaseParam param = new CsPurchaseParam(paramDic);

				AutoLoginBehavior userInteractionMode = AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executePurchaseLicenseWithParams", param, userInteractionMode, callback);
				
				loader.forceLoad();
			}
        });

        // On interrupt, the value recorded so far is returned.
        try {
			are.await();
		} catch (InterruptedException e) {
		}
        return resultMap.get("result");
	}

	/**
	 * Blocking dummy license post through executeDummyPurchaseLicenseWithParams. It returns true
	 * only when the server code maps to SUCCCESS, and false for a null product id or a missing
	 * user key.
	 */
	boolean postDummyReceiptForPurchaseLicense(String productId) {
		if (productId == null) {
			return false;
		}
		
		final Map<String, PostReceiptForPurchaseLicenseResult> resultMap = new HashMap<String, PostReceiptForPurchaseLicenseResult>();
		resultMap.put("result", PostReceiptForPurchaseLicenseResult.SKIP);
		
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
        CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
        CsResponseBaseAbstract getUserInfoResults = mgr.updateUserInfoCacheSync(AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD);
        Number key = null;
	    if (getUserInfoResults != null && getUserInfoResults.errorCode == 0) {
	    	CsGetUserInfoResponse resp = (CsGetUserInfoResponse) getUserInfoResults;
			key = resp.key;
	    }
        if (key == null) {
        	return false;
        }
        
        final String receipt = "";
        final ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();
        addParams(paramDic, LbInAppPurchaseUtils.postParameter());
		paramDic.add( new BasicNameValuePair( "key", key.toString() ) );
		paramDic.add( new BasicNameValuePair( "storeId", "GooglePlay" ) );
		paramDic.add( new BasicNameValuePair( "packageName", "com.zenvitec.noteanytime" ) );		
		paramDic.add( new BasicNameValuePair( "productId", productId ) );
		paramDic.add(new BasicNameValuePair( "receipt", receipt ) );
		paramDic.add(new BasicNameValuePair( "productIds", purchasedProductIdsString() ) );
		
		CmLog.debug("[LbInAppPurchaseManager] postDummyReceiptForPurchaseLicense PARAM=%s", paramDic.toString());
        final CountDownLatch are = new CountDownLatch(1);
        ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack() {
			@Override
			public void callBack(CsResponseBaseAbstract resultBase) {
				if (resultBase != null && resultBase.errorCode == 0) {
					CsPurchaseResponse purchaseResult = (CsPurchaseResponse) resultBase;
					
					// Unlike the real purchase post, both 0 and 64 count as success here.
					switch (Integer.parseInt(purchaseResult.result)) {
					case 0:
					case 64:
						//既にサービス利用中エラー
						resultMap.put("result", PostReceiptForPurchaseLicenseResult.SUCCCESS);
						break;
					case 16:
						//不正なレシート
						resultMap.put("result", PostReceiptForPurchaseLicenseResult.BAD_RECEIPT);
						break;
					}
				}
				
				are.countDown();
			}
        };

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CsPurchaseParam param = new CsPurchaseParam(paramDic);

				AutoLoginBehavior userInteractionMode = AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeDummyPurchaseLicenseWithParams", param, userInteractionMode, callback);
				
				loader.forceLoad();
			}
        });

        try {
			are.await();
		} catch (InterruptedException e) {
		}
        // The map is seeded with SKIP, so get always returns a value and equals never sees null.
        return resultMap.get("result").equals(PostReceiptForPurchaseLicenseResult.SUCCCESS);
	}

	/**
	 * Posts to the "/Purchase" URL with purchase.toString() as the receipt and a fixed key "-10".
	 * The reply goes through the same PostServletTask handling as postReceiptToZenviTecServer.
	 */
	public void postPurchaseToZenviTecServer(LbPurchaseInfo purchase, OnConsumeFinishedListener consumedListener, boolean showFailedMessage){
		if( purchase != null ){
			String productId = purchase.getSku();
            String receipt = purchase.toString();
            CmLog.debug("[LbInAppPurchaseManager] receiptStr=%s", receipt);
            
            String url = LbInAppPurchaseUtils.purchaseURL("/Purchase");
            
            ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();
            addParams(paramDic, LbInAppPurchaseUtils.postParameter());
            paramDic.add( new BasicNameValuePair( "storeId", "GooglePlay" ) );
            paramDic.add( new BasicNameValuePair( "receipt", receipt ) );
            paramDic.add( new BasicNameValuePair( "productId", productId ) );
			paramDic.add( new BasicNameValuePair( "productIds", purchasedProductIdsString() ) );
			paramDic.add( new BasicNameValuePair( "key", "-10" ) );
            
            CmLog.debug("[LbInAppPurchaseManager] URL=%s",url);
            CmLog.debug("[LbInAppPurchaseManager] %s",paramDic.toString());
            
            PostServletTask purchaseTask = new PostServletTask(paramDic, purchase, consumedListener, showFailedMessage);
            try{
            	purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }catch(RejectedExecutionException e){
            	CmLog.debug("[LbInAppPurchaseManager] PostPurchaseToZenviTecServer executeOnExecutor FAILED!!\r\n%s",e.toString());
            }
		}
	}

	/**
	 * A non-static inner task, so onPostExecute can reach m_Kindle. doInBackground returns the raw
	 * reply body or null, and onPostExecute, on the UI thread, decides between the failure message
	 * and completing the purchase.
	 */
	class PostServletTask extends AsyncTask<String, Void, String> {
		ArrayList<NameValuePair> m_paramDic = null;
		LbPurchaseInfo m_purchase = null;
		OnConsumeFinishedListener m_consumedListener = null;
		boolean m_showFailedMessage = true;
		
		public PostServletTask(ArrayList<NameValuePair> paramDic, LbPurchaseInfo purchase, OnConsumeFinishedListener consumedListener, boolean showFailedMessage) {
			m_paramDic = paramDic;
			m_consumedListener = consumedListener;
			m_purchase = purchase;
			m_showFailedMessage = showFailedMessage;
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient http = new DefaultHttpClient();
				
				HttpParams httpparams = http.getParams();
				// Connect and read timeouts are both 60 × 1000 = 60000 ms.
				HttpConnectionParams.setConnectionTimeout(httpparams, 60 * 1000);
				HttpConnectionParams.setSoTimeout(httpparams, 60 * 1000);
				HttpPost method = new HttpPost(params[0]);
				// The parameters are sent as a UTF-8 form-encoded body, in the order they were
				// added.
				method.setEntity(new UrlEncodedFormEntity(m_paramDic, HTTP.UTF_8));
				
				HttpResponse response = http.execute(method);
				HttpEntity entity = response.getEntity();
				
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
				
				StringBuilder sb = new StringBuilder();
	            // Lines are concatenated without separators, so a body of "{" , "\"result\":\"0\""
	            // , "}" becomes {"result":"0"}, which JSON parsing still accepts.
	            while (true) {
	                String ret = reader.readLine();
	                if (null == ret) {
	                    break;
	                }
	                sb.append(ret);
	            }
	            
	            is.close();
	            reader.close();
				
				return (sb.toString());
			} catch(Exception e) {
				CmLog.debug("[LbInAppPurchaseManager] PostServlet FAILED!!%s",e.toString());
				return (null);
			}
		}
		
		@Override
		protected void onPostExecute(String resultJson) {
			CmLog.debug("[LbInAppPurchaseManager] PostReceiptToZenviTecServer onPostExecute.");
			CmLog.debug("[LbInAppPurchaseManager] result=%s",resultJson);
			// With no purchase, nothing is done at all, not even the failure message.
			if( m_purchase != null ){
				Map<String,Object> map = null;
				if(resultJson != null){
					try{
						JSONObject json = new JSONObject(resultJson);
						map = CmJson.createMapFromJson(json);
					}catch(JSONException e){
						CmLog.debug("[LbInAppPurchaseManager] PostReceiptServlet FAILED!!\r\n%s",e);
					}
				}
				// The String "2" marks failure. A null body, unparsable JSON or that code returns
				// early, and any other result value counts as success.
				if(map == null || map.get("result").equals("2")){
					//error
					if (m_showFailedMessage) {
						//サーバーへの送信に失敗した
						LbInAppPurchaseUtils.showPostPurchaseFailedMessage();
					}
					return;
				}
				String productId = m_purchase.getSku();
		        CmLog.debug("[LbInAppPurchaseManager] no consumable item : %s", productId);
		        // The listener gets response 0. m_Kindle is told to fulfil only when both the
		        // listener and m_Kindle are non-null.
		        if (m_consumedListener != null) {
		        	LbIabResult result = new LbIabResult(0, "PostReceipt success.");
		        	m_consumedListener.onConsumeFinished(m_purchase, result);
                
		            if (m_Kindle != null) {
		            	CmLog.debug("[LbInAppPurchaseManager] Kindle: call notifyFulFillment.");
		            	m_Kindle.consumeAsync(m_purchase);
		            }
		        }
			}
		}
	}
	/**
	 * Joins the stored "PurchaseProduct:" keys, with the prefix stripped, using commas. For
	 * example, keys "PurchaseProduct:a", "PurchaseProduct:b" and "Other" give "a,b" in whatever
	 * order getAll returns them. prefixLength doubles as a first-entry flag. Only keys are read,
	 * so the boolean values restoreProducts stores never meet the String cast. On an exception,
	 * the ids gathered so far are returned.
	 */
	protected static String purchasedProductIdsString() {
		StringBuilder buf = new StringBuilder();
		try {
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			SharedPreferences storage = defaults.getStorage();
			
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) storage.getAll();
			int prefixLength = 0;
			for (Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith("PurchaseProduct:")) {
					//2番目以降は","を追加
					if (prefixLength > 0) {
						buf.append(",");
					} else {
						prefixLength = ("PurchaseProduct:").length();
					}
					buf.append(key.substring(prefixLength));
				}
			}
			
			CmLog.debug("[LbInAppPurchaseManager] purchasedProductIdsString = %s", buf.toString());
		} catch (Exception e) {
			CmLog.debug("LbInAppPurchaseManager#purchasedProductIdsString : %s", e.toString());
		}
		
		return buf.toString();
	}
	
	/**
	 * Reads the cached inventory under s_Lock. It returns null before the first successful query
	 * or for an id the inventory has no product info for.
	 */
	public String getProductFormattedPrice(String productId) {
		synchronized (s_Lock) {
			if (productId == null || m_licenseInfo == null) {
				return null;
			}
			
			LbProductInfo detail = m_licenseInfo.getProductInfo(productId);
			if (detail != null) {
				return detail.getPrice();
			}
			
			return null;
		}
	}
	public String getProductTitle(String productId) {
		synchronized (s_Lock) {
			if (productId == null || m_licenseInfo == null) {
				return null;
			}
			
			LbProductInfo detail = m_licenseInfo.getProductInfo(productId);
			if (detail != null) {
				return detail.getTitle();
			}
			
			return null;
		}
	}
	
	
	
	/**
	 * Reflects only the cached store inventory, not the local "PurchaseProduct:" flags, so it is
	 * false until init has loaded inventory.
	 */
	public boolean isActiveProduct(String productId) {
		synchronized (s_Lock) {
			if (productId == null || m_licenseInfo == null) {
				return false;
			}
			else {
				return m_licenseInfo.hasPurchase(productId);
			}
		}
	}
	
    public interface OnPurchaseSucceededListener {
    	void onPurchaseSucceeded(LbIabResult result, LbPurchaseInfo purchase);
    }
	
	/**
	 * Returns 0 once the purchase flow has been scheduled, 2 when offline or productId is null,
	 * and 1 otherwise. Gold or share products that are already held return 1 without further
	 * action. Other held products return 1 after being recorded again through
	 * afterPurchaseProductExec.
	 */
	public int purchaseProduct(final String productId, final OnPurchaseSucceededListener purchaseSucceededListener){
		// On a successful consume, the product is recorded and unlocked before the caller's
		// listener gets a fresh result. A failed consume is only logged.
		OnConsumeFinishedListener consumedListener = new OnConsumeFinishedListener() {
			public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result) {
				if (purchase != null && result != null) {
					if (result.isSuccess()) {
						CmLog.debug("[LbInAppPurchaseManager] consume success. productId=%s", purchase.getSku());
						afterPurchaseProductExec(purchase.getSku());
						if (purchaseSucceededListener != null) {
							result = new LbIabResult(0, "purchase success.");
							purchaseSucceededListener.onPurchaseSucceeded(result, purchase);
						}
					} else {
						CmLog.debug("[LbInAppPurchaseManager] consume failed. productId=%s, response=%d, message=%s", purchase.getSku(), result.getResponse(), result.getMessage());
					}
				}
			}
		};
		
		// Maps the store outcome to a message. -1005 is logged as a cancel, 7 shows the
		// already-purchased message, and -1009 shows the purchase-failed message. Any other
		// failure shows the invalid-account message when no helper exists, and the purchase-failed
		// message otherwise.
		LbIabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new OnIabPurchaseFinishedListener() {
	        public void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo purchase) {
				if (result != null) {
					if (result.isFailure()) {
			            CmLog.debug("[LbInAppPurchaseManager] purchase failed. response=%s", LbIabHelper.getResponseDesc(result.getResponse()));
						if (result.getResponse() == -1005) {
							//purchase canceled
							CmLog.debug("[LbInAppPurchaseManager] purchase canceled.");
						} else if (result.getResponse() == 7) {
							LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
						} else if (result.getResponse() == -1009) {
				            LbInAppPurchaseUtils.showPurchaseFailedMessage();
						}else{
							//helperが未接続か、別アカウントの可能性
							CmLog.debug("[LbInAppPurchaseManager] purchase failed.");
							if( m_Helper == null ){
								CmLog.debug("[LbInAppPurchaseManager] User account is not valid.");
								LbInAppPurchaseUtils.showInvalidAccountMessage();
							}else{
					            LbInAppPurchaseUtils.showPurchaseFailedMessage();
							}
						}
					} else {
						String productId = purchase.getSku();
						String signature = purchase.getSignature();
				        // A purchase without a signature is treated as failed and is not posted.
				        if (signature == null || signature.length() == 0) {
				        	CmLog.debug("[LbInAppPurchaseManager] signature is null. : productId = %s", productId);
				            LbInAppPurchaseUtils.showPurchaseFailedMessage();
				        } else {

				        	CmLog.debug("[LbInAppPurchaseManager] #onIabPurchaseFinished Purchase successful.");
				        	// Gold and share products take the blocking license post, with a
				        	// failure message on error. Everything else takes the HTTP receipt
				        	// post with showFailedMessage true. Both only start work, so the log
				        	// after them runs before the server answers.
				        	if (LbInAppPurchaseUtils.isGoldServiceProductId(productId) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId)) {
					        	//GOLD SERVICE
						        CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense");
						        postReceitForPurchaseLicense(purchase, consumedListener, new PostPurchaseFailedListener() {
									@Override
									public void onPostPurchaseFailed() {
										LbInAppPurchaseUtils.showPostPurchaseFailedMessage();
									}
						        }, false);
				        	} else {
					        	// ITEM ALL
					            postReceiptToZenviTecServer(purchase, consumedListener, true); // レシートをサーバーに送信
				        	}				        			            
				            
				        	CmLog.info("[LbInAppPurchaseManager] committed to zenvitec server.");
				        }
					}
				}
	        }
	    };

    	// Gold or share products enter even when held, but the inner check then skips them. Only
    	// held non-gold products reach the else branch.
    	if( LbInAppPurchaseUtils.isGoldServiceProductId(productId) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId) || (!isActiveProduct(productId)) ){
            //所有状態のチェック
	    	if( !isActiveProduct(productId) ){
	    		if(!LbInAppPurchaseUtils.isNetworkAvailable()){
	    			CmLog.debug("[LbInAppPurchaseManager] offline : productId = %s", productId);
					NtAnytimeNotifyButton.showOfflineMsg(CmUtils.getApplicationContext(), R.string.InAppPurchase_Title_Purchase);
					return 2;
	    		}else{
	    			// productIdがnullの場合はエラー
	    			if (productId==null){
	    	            CmLog.debug("[LbInAppPurchaseManager] inivalid productId : productId = %s", productId);
	    	            LbInAppPurchaseUtils.showPurchaseFailedMessage();
	    	            return 2;
	    	        }
	    			CmLog.debug("[LbInAppPurchaseManager] purchase release version.");
	            	final String prodId = productId;
		        	LbIabHelper.OnIabSetupFinishedListener setupFinishedListener = 
		                new LbIabHelper.OnIabSetupFinishedListener() {

		    			@Override
		    			public void onIabSetupFinished(LbIabResult result) {
		    				CmLog.debug("[LbInAppPurchaseManager] Setup finished.");

		                    // Continues when the result is null (helper was already set up) or
		                    // successful, and only if a helper still exists.
		                    if ( (result != null && !result.isSuccess()) || m_Helper == null) {
		                    	// error
		                        CmLog.debug("[LbInAppPurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
								LbInAppPurchaseUtils.showInvalidAccountMessage();
		                        return;
		                    }else{
		                    	try{
		                    		// With no current activity, nothing is launched and nothing is
		                    		// shown, yet the caller has already received 0.
		                    		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		                    		if( act != null ){
		                				// The request code is what lets the activity's result
		                				// reach handleActivityResult and then this listener.
		                				m_Helper.launchPurchaseFlow(act,
		                						prodId,
		                						"inapp",
		                						EditorActivity.RequestCode.InAppPurchase,
		                						purchaseFinishedListener);
		                    		}
							    } catch(IllegalStateException t){
							    	//購入処理が実行中
				                	LbInAppPurchaseUtils.showPurchaseFailedMessage();
								}
		                    }
		            }};
	
		        	CmLog.debug("[LbInAppPurchaseManager] purchase start. : productId = %s", productId);
		            // Setup completes asynchronously, so 0 means the flow was scheduled, not that
		            // a purchase happened.
		            setUp(setupFinishedListener);
		            return 0;
	    		}
	    	}
    	}else{
    		CmLog.debug("[LbInAppPurchaseManager] Already Purchased!! : productId = %s", productId);
			afterPurchaseProductExec(productId);
    	}
    	return 1;
	}
        
	/**
	 * Builds a purchase-shaped JSON string whose keys keep insertion order through LinkedHashMap.
	 * purchaseToken is the purchase time as text, so a time of 12345 gives "purchaseTime":12345
	 * and "purchaseToken":"12345".
	 */
	private String getDebugResponseJsonStr(String purchase_product_id) throws JSONException {
		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put("orderId", "0");
		dataMap.put("packageName", "com.zenvitec.noteanytime");
		dataMap.put("productId", purchase_product_id);
		long time = (new Date()).getTime();
		dataMap.put("purchaseTime", time);
		dataMap.put("purchaseToken", Long.toString(time));
		JSONObject json = new JSONObject(dataMap);
		return (json.toString());
	}
    
    // 購入後に実行
    public static void afterPurchaseProductExec(String productId) {
    	// Passes true for bPurchasedMessage.
    	afterPurchaseProductExec(productId, true);
    }
    
    /**
     * Records the product as purchased locally first, then runs the feature unlock for it.
     */
    public static void afterPurchaseProductExec(String productId, boolean bPurchasedMessage) {
    	CmLog.debug("[LbInAppPurchaseManager] #afterPurchaseProductExec unconsumable: productId = %s", productId);
    	LbInAppPurchaseUtils.purchasedProduct(productId);
    	unlockFunction(productId, bPurchasedMessage); // 機能アンロック処理
    }
    
    // 機能アンロック処理
    public static void unlockFunction(String productId) {
    	unlockFunction(productId, true);
    }
    
    /**
     * Only mazec products trigger further work here; other ids change nothing in this method.
     */
    public static void unlockFunction(String productId, boolean bPurchasedMessage) {
    	if (LbInAppPurchaseUtils.isMazecProduct(productId)) {
        	NtMazecImsManager.onPurchasedMazec();
    	}
    }
    
    /**
     * Posts the given purchase as a substitute for the one-month base gold product. On server
     * success, that subscription id is recorded locally on the background thread.
     */
    public static void setGoldServiceWithoutPayment(final LbPurchaseInfo purchase) {
    	final String subsProductId = LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH;
    	CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				LbInAppPurchaseManager.getInstance().postReceitForSubstitute(
						purchase, subsProductId, new Runnable() {
							@Override
							public void run() {
								CmLog.info("[LbInAppPurchaseManager] #setGoldServiceWithoutPay");
								LbInAppPurchaseUtils.purchasedProduct(subsProductId);
							}
						});
			}
    	}, null, null);
    }
    
    /**
     * 古いサービス・アイテムのダミー購入処理
     */
    public static void handleDummyPurchaseOldServiceProduct(final String productId, final String productName) {
    	dummyPurchaseServiceProduct(productId, productName);
    }
    
    /**
     * Goldサービス・アイテムのダミー購入処理
     * @param strKey 表示するProductNameのR.string.～キー
     */
    public static void handleDummyPurchaseGoldServiceProduct(final String productId, int strKey) {
    	
    	// Precondition: a current activity must exist, because its resources resolve strKey into
    	// the dialog title.
    	Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
    	final String productName = act.getResources().getString(strKey);
    	
    	dummyPurchaseServiceProduct(productId, productName);
    }
    
    /**
     * The blocking dummy post runs on a background thread. The product is recorded locally only on
     * success, and the result dialog is shown on the UI thread either way.
     */
    public static void dummyPurchaseServiceProduct(final String productId, final String productName) {
    	//呼び出し元をブロックしないようにバックグラウンドで実行する
    	CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				final boolean bRet = LbInAppPurchaseManager.getInstance().postDummyReceiptForPurchaseLicense(productId);
				if (bRet) {
					CmLog.debug("[LbInAppPurchaseManager] #dummyPurchaseServiceProduct : productId = %s", productId);
					LbInAppPurchaseUtils.purchasedProduct(productId);
				}
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
				    	//ダイアログ表示
				    	String title = productName;
				    	String message = bRet ? "買ったことにしました！" : "買ったことにできませんでした。";
				    	CmUtils.confirmDialog(title, message, null);
					}
				});
			}
    	}, null, null);
    }
    
    /**
     * レシート・チェックを省略し購入済み状態をローカルに設定するダミー購入処理
     * 
     * @param productId
     * @param strKey 表示するProductNameのR.string.～キー
     */
    public static void handleDummyPurchaseProduct(String productId, int strKey) {
    	// Local only, with no server call. It records and unlocks with bPurchasedMessage false,
    	// then shows the confirmation dialog, which needs a current activity.
    	Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
    	afterPurchaseProductExec(productId, false);
    	String title = "買ったことにしました！";
    	CmUtils.confirmDialog(act.getResources().getString(strKey), title, null);
    }
    
    /**
     * 定期購入のプロダクトをすべて購入したことにし、購入日も記録するダミー購入処理
     */
    public static void handleDummyPurchaseMonthlySubscription(){
    	// Each subscription id is recorded and unlocked, and the current time in milliseconds is
    	// saved as its purchase date.
    	for(int i = 0; i < LbInAppPurchaseConstants.SUBSCRIPTION_PRODUCT_IDS.length; i++){
    		String productId = LbInAppPurchaseConstants.SUBSCRIPTION_PRODUCT_IDS[i];
        	afterPurchaseProductExec(productId, false);
    		//日付も記録しておく
			LbInAppPurchaseUtils.savePurchaseDate(productId, System.currentTimeMillis());
    	}
    	String title = "買ったことにしました！";
    	CmUtils.confirmDialog("使いホーダイ月額を買ったことにしました。", title, null);
    	
    }
    
    /**
     * 購入関連の記録をローカルから削除し、未購入の状態に戻す
     */
    public static void handleDummyNotPurchaseProduct() {
		// Removes every stored key starting with the purchase, restore or subscription-date
		// prefixes; keys with other prefixes are kept.
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		
		SharedPreferences storage = defaults.getStorage();
		
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) storage.getAll();
		for (Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			if( key.startsWith("PurchaseProduct:") || key.startsWith("DevRestoreProducts:") || key.startsWith("SubsPurchaseDate:") ){
				defaults.removeValue(key);
			}
		}
    	CmUtils.confirmDialog("インク以外のすべてを未購入の状態に戻しました。\r\nアプリケーションを再起動してください！", "買っていないことにしました！", null);
    }
    
    public static void handleDummyChangeAutoRestoreSetting() {
    	NtUserDefaults defaults = NtUserDefaults.getInstance();
    	// Defaults to true when the flag was never stored, so the first toggle turns auto-restore
    	// off.
    	boolean cur = defaults.getBoolValue("DevAutoRestore", true);
    	defaults.setValue("DevAutoRestore", !cur);
    	String title = "購入情報のリストア";
    	CmUtils.confirmDialog(String.format("アプリ起動時の購入自動リストアを%s", (cur ? "止めます" : "行います")), title, null);
    }
    
    public static boolean getAutoRestoreSetting() {
    	return NtUserDefaults.getInstance().getBoolValue("DevAutoRestore", true);
    }
    
    public interface OnRestoredListener {
    	public void onRestoreFailed();
    	public void onRestoreFinished(List<LbPurchaseInfo> purchases, boolean noConsumablePurchases);
    }
    
    /**
     * Chains initForRestore to restoreProducts. If setup or the inventory query fails,
     * restoredListener gets neither onRestoreFailed nor onRestoreFinished.
     */
    public void restoreProductsAsync(final OnRestoredListener restoredListener, boolean showInitFailedMessage) {
    	CmLog.debug("[LbInAppPurchaseManager] #restoreProductsAsync");
    	this.initForRestore( new QueryInventorySucceededListener() {
    		@Override
    		public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
    			LbInAppPurchaseManager.this.restoreProducts(inv, restoredListener);
    		}
    	}, showInitFailedMessage );
    }
    
    /**
     * Does nothing, and calls no listener, when there is no helper or no inventory. Otherwise it
     * drops canceled purchases, writes local flags, posts gold receipts when logged in and reports
     * to restoredListener.
     */
    public void restoreProducts(LbInventory inv, OnRestoredListener restoredListener){
		if( m_Helper != null && inv != null ){
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			
			List<LbPurchaseInfo> purchases = inv.getAllPurchases();
			//キャンセルされたプロダクトを除く
			LbInAppPurchaseUtils.removeCanceledProducts(purchases);
		
			boolean isLogin = false;
			CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			CsDCUserInfo userInfo = settings.getUserInfo();
			// userType 4 is treated as logged in. Gold receipts are posted, and the substitute
			// check is made, only in that case.
			if ((userInfo != null) && (userInfo.userType == 4)) {
				isLogin = true;
			}
			List<LbPurchaseInfo> consumable_purchases = new ArrayList<LbPurchaseInfo>();
			List<LbPurchaseInfo> unconsumable_purchases = new ArrayList<LbPurchaseInfo>();
			LbPurchaseInfo itemAllPurchaseInfo = null;

		  	//1.まず、アイテムorゴールドか消費・非消費に分ける
			for(LbPurchaseInfo p : purchases){			
				String productId = p.getSku();
				//Gold (消費型)
				if (LbInAppPurchaseUtils.isGoldServiceProductId(productId) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId)) {
					consumable_purchases.add(p);
				} else {
					// Only products not yet flagged locally go into unconsumable_purchases. A
					// second restore of an already-flagged item therefore reports an empty list
					// for it.
					if (!defaults.getBoolValue("PurchaseProduct:"+productId, false)) {
						defaults.setValue("PurchaseProduct:"+productId, true);
		            	unconsumable_purchases.add(p);
					}
					// Subscription purchase dates are rewritten on every restore, and the last
					// subscription seen becomes itemAllPurchaseInfo.
					if (LbInAppPurchaseUtils.isSubscriptionProduct(productId)) {
						//購入日を記録してとっとく
						defaults.setValue("SubsPurchaseDate:" + productId, LbInAppPurchaseUtils.getPurchaseTimeForSave(p.getPurchaseTime()));
						itemAllPurchaseInfo = p;
					}
				}
				CmLog.debug(productId);
			}			
			CmLog.debug("[LbInAppPurchaseManager] #restoreProductsAsync : consumable_purchases.size=%d", consumable_purchases.size());
			
			//未完了の購入があれば全て完了する
			LbInAppPurchaseManager.this.clearIncompletePurchases();

			if (itemAllPurchaseInfo != null && isLogin) {
				CmLog.debug("[LbInAppPurchaseManager] #restoreProductsAsync : remainingMonth : " + userInfo.remainingMonths);
				// With remainingMonths 1 or less the substitute post is started; with 2 or more it
				// is only logged.
				if (1 >= userInfo.remainingMonths) {
					//残り期間が1ヶ月以下
					CmLog.debug("[LbInAppPurchaseManager] #restoreProductsAsync : This user has itemall and no gold service. userid = " + userInfo.userId);
					LbInAppPurchaseManager.setGoldServiceWithoutPayment(itemAllPurchaseInfo);
				} else {
					//一応記録
					CmLog.info("[LbInAppPurchaseManager] #restoreProductsAsync : This user has itemall and gold service. userid = " + userInfo.userId);
				}
			}
			
			List<LbIabResult> results = new ArrayList<LbIabResult>();
				
			
			if (unconsumable_purchases.size() > 0) {
				for(LbPurchaseInfo p : unconsumable_purchases){
					results.add(new LbIabResult(0, "Unconsumable item : " + p.getSku()));
				}
			}
			
			//消費型ItemかGoldService[ログイン時]
			if (isLogin && consumable_purchases.size() > 0) {
				for(LbPurchaseInfo p : consumable_purchases){
					String productId = p.getSku();

					if (LbInAppPurchaseUtils.isGoldServiceProductId(productId) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId)) {
						CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense productId="+productId);
						// With a restoredListener, each consume also reports through
						// RestoreConsumeListener. One gold purchase therefore gives
						// onRestoreFinished(unconsumables, false) now and onRestoreFinished([p],
						// true) later.
						postReceitForPurchaseLicense(p, (restoredListener != null ? new RestoreConsumeListener(restoredListener) : m_restoredConsumeListener), new PostPurchaseFailedListener() {
							@Override
							public void onPostPurchaseFailed() {
								if (restoredListener != null) {
									restoredListener.onRestoreFailed();
								}
							}
				        }, true);
					} else {
						CmLog.debug("[LbInAppPurchaseManager] postReceiptToZenviTecServer productId="+productId);
						postReceiptToZenviTecServer(p, m_restoredConsumeListener, false);
					}
				}
			}
			
			if (restoredListener != null) {
				// noConsumablePurchases is true only when no gold or share purchase was found.
				restoredListener.onRestoreFinished(unconsumable_purchases, (consumable_purchases.size() > 0 ? false : true));
			}
		}
    }
    
    /**
     * Used when no restore listener is given. On success it records the product, refreshes the
     * open store dialog on the UI thread and shows the restored message, then clears the stored
     * purchase info and any incomplete purchases.
     */
    protected final LbIabHelper.OnConsumeFinishedListener m_restoredConsumeListener = new LbIabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result) {
			if (result != null && purchase != null) {
				if (result.isSuccess()) {
					CmLog.debug("[LbInAppPurchaseManager] restore consumable success. productId=%s", purchase.getSku());
					afterPurchaseProductExec(purchase.getSku());
					UiDialog curDlg = UiDialog.getCurrentDialog();
					// The refresh and message happen only when the current dialog is an
					// AddonStoreView.
					if( curDlg != null && curDlg instanceof AddonStoreView ){
						final AddonStoreView addonStoreDlg = (AddonStoreView) curDlg;
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override
									public void run() {
					    				CmLog.debug("[LbInAppPurchaseManager] showSuspendedPurchaseRestoredMessage:updateStoreView");
										addonStoreDlg.updateStoreView();
									}
								});
						LbInAppPurchaseUtils.showSuspendedPurchaseRestoredMessage(null);
					}
					
					LbInAppPurchaseUtils.clearPurchaseInfo(purchase.getSku());
					clearIncompletePurchases();
				} else {
					CmLog.debug("[LbInAppPurchaseManager] restore consumable failed. productId=%s, response=%d, message=%s", purchase.getSku(), result.getResponse(), result.getMessage());
				}
			}
		}
	};
	
    /**
     * Reports each consumed purchase by itself, as a one-item list on success or an empty list on
     * failure, always with noConsumablePurchases true. It records the product without the
     * purchased-message flag.
     */
    protected class RestoreConsumeListener implements LbIabHelper.OnConsumeFinishedListener {
    	OnRestoredListener m_restoredListener = null;
    	
    	public RestoreConsumeListener(OnRestoredListener restoredListener) {
    		m_restoredListener = restoredListener;
    	}
    	
		@Override
		public void onConsumeFinished(LbPurchaseInfo p, LbIabResult result) {
			List<LbPurchaseInfo> restored_purchases = new ArrayList<LbPurchaseInfo>();
			if (result.isSuccess()) {
				restored_purchases.add(p);
				afterPurchaseProductExec(p.getSku(), false);
			}
			if (m_restoredListener != null) {
				m_restoredListener.onRestoreFinished(restored_purchases, true);
			}
		}
    }
    
/*	
 * 購入していないことにする
 * inappの購入をすべて消費してリセットする
 */	
	public void resetPurchasesAsync(final OnConsumeMultiFinishedListener consumeListener,
			boolean showInitFailedMessage ) {
    	CmLog.debug("[LbInAppPurchaseManager] #restoreProductsAsync");
    	
    	this.initForRestore(new QueryInventorySucceededListener() {
			@Override
			public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
				// The query listener is only called with a non-null inventory, so inv can be read
				// directly here.
				if( m_Helper != null ){
					// Only non-subscription purchases are consumed, so subscriptions survive the
					// reset.
					List<LbPurchaseInfo> purchases = getPurchases(inv.getAllPurchases(), "inapp");
					m_Helper.consumeAsync( purchases, consumeListener);
				}
			}
    	}, showInitFailedMessage);
    }
    
    /**
     * "subs" keeps subscription products and "inapp" keeps the rest. Any other itemType yields an
     * empty list.
     */
    private static List<LbPurchaseInfo> getPurchases( List<LbPurchaseInfo> purchases, String itemType ){
    	List<LbPurchaseInfo> list = new ArrayList<LbPurchaseInfo>();
    	for( LbPurchaseInfo purchase : purchases ){
    		if( itemType.equals("subs") && LbInAppPurchaseUtils.isSubscriptionProduct(purchase.getSku()) ){
    			list.add( purchase );
    		}else if( itemType.equals("inapp") && !LbInAppPurchaseUtils.isSubscriptionProduct(purchase.getSku()) ){
    			list.add( purchase );
    		}
    	}
		return list;
    }
   
	/**
	 * Joins three decodeKey results made with indices 1, 2 and 3, in that order. The result is
	 * passed to the helper constructor in setUp.
	 */
	public String getPublicKey(){
		String dec_str = "";
		// 分割された鍵を復号して連結する
		dec_str += LbInAppPurchaseUtils.decodeKey("NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBp7T6w3UOeUyLGlD07zj2tO1wEb,cFmlEt7:[4Z27WG:4QV910K6tiOpB5{jgDRY8tIeXBdoDb90fSdZklljYo54", 1); 
		dec_str += LbInAppPurchaseUtils.decodeKey("zjovi:Ngp-w-Zxyxo6-tPPw7HdM;HIo\uffe58ii8myIfHeGoW3qV4SrMl26QheOTUkjzR\uffe5n1iyQ{9FmjvK;N2mOH34G2EnS8;\uffe5f3YvHouUJG{oJXCM[-IWOuq7sTglSDZ93ZskW", 2); 
		dec_str += LbInAppPurchaseUtils.decodeKey("X<:S;jxywfymqHlHY<<EWjQ2mjgOuZddOpI6zV3847HEyFYyh:SYsJWhtKjozUxFPywe:x[Q4yv4EVLT[Ofgdge]9}RU3TLf}eM{gyiziUqfXHz\uffe5FfksYRd<4sQTLGDTDE", 3); 

		return dec_str;
	}
	
	/**
	 * Shares the instance monitor with setUp, so it cannot run in the middle of a setUp on this
	 * instance. The next setUp builds a new helper.
	 */
	public synchronized void dispose() {
		if( m_Helper != null ){
			m_Helper.dispose();
			m_Helper = null;
		}
	}
	
	/**
	 * Never creates the singleton just to dispose it.
	 */
	public static void disposeIfExists() {
		if (s_sharedInstance != null) {
		    s_sharedInstance.dispose();
		}
	}

	public void syncProducts(List<Object> productIdSuffixArray) {}
	/**
	 * Always returns null, so callers must handle null rather than an empty list.
	 */
	public List<String> syncTargetProductIdSuffixArray() {
		return null;
	}
	public void clearSyncProducts() {}
	
	/**
	 * Without a helper this does nothing.
	 */
	public void clearIncompletePurchases() {
		if(m_Helper != null) {
			m_Helper.clearIncompletePurchases();
		}
	}
	
	/**
	 * Reports false when no helper has been set up.
	 */
	public boolean isSubscriptionsSupported() {
		return (m_Helper == null) ? false : m_Helper.subscriptionsSupported();
	}
}
