/*
 * Adapts the in-app purchase manager to the Amazon purchasing service through an LbIabHelperKindle
 * helper held in m_Kindle. The init overloads build a product ID list and call setUp, which
 * creates and registers the helper or reuses a finished one; inventory results come back through a
 * listener that stores the inventory, notifies the caller and replays queued init requests.
 * purchaseProduct starts a store purchase, and purchaseFinish and handleReceipt post receipts,
 * whose consume callbacks unlock the product. Account sync and debug helpers read and rewrite
 * "PurchaseProduct:" and "SyncPurchaseProduct:" keys in NtUserDefaults storage.
 */
package com.zenvitec.lb;

import android.app.Activity;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingService;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.iab.LbIabHelper;
import com.zenvitec.lb.iab.LbIabHelperKindle;
import com.zenvitec.lb.iab.LbIabResult;
import com.zenvitec.lb.iab.LbInventory;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LbInAppPurchaseManagerKindle extends LbInAppPurchaseManager {

    //==========================================================================
    // [Property: Public]
    
    ///< 購入成功コールバック
    OnPurchaseSucceededListener m_purchaseSucceededListener = null;

    ///< consume 完了コールバック
    final LbIabHelper.OnConsumeFinishedListener m_consumedListener = new LbIabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult consumeResult) {
            // Null arguments are ignored. On success the order is unlock, notify the caller with a
            // result code of 0, and only then clear the saved purchase info, so a failed consume
            // leaves that saved info in place.
            if (consumeResult == null || purchase == null) {
                return;
            }
            if (consumeResult.isSuccess()) {
                CmLog.debug("[LbInAppPurchaseManager] consume success. productId=%s", purchase.getSku());
                LbInAppPurchaseManager.afterPurchaseProductExec(purchase.getSku());
                if (m_purchaseSucceededListener != null) {
                    LbIabResult result = new LbIabResult(0, "purchase success.");
                    m_purchaseSucceededListener.onPurchaseSucceeded(result, purchase);
                }
                LbInAppPurchaseUtils.clearPurchaseInfo(purchase.getSku());
            } else {
                CmLog.debug("[LbInAppPurchaseManager] consume failed. productId=%s, response=%d, message=%s",
                        purchase.getSku(), consumeResult.getResponse(), consumeResult.getMessage());
            }
        }
    };

    //==========================================================================
    // Kindle 用オーバーライド
    
    @Override
    public void init(QueryInventorySucceededListener queryInventorySucceededListener) {

        /* 販売登録の商品IDリストを取得 */
        ArrayList<String> productList = new ArrayList<String>();
        int i;

        // The list is built in three passes: mazec2 function IDs, then Gold service IDs, then
        // share-storage extension IDs. Duplicates across the arrays are kept.
        for (i=0; i<LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length; i++) {
            String productId = LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i];
            productList.add(productId);
        }
        // Gold 会員サービス(NRS)
        for (i=0; i<LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS.length; i++) {
            String productId = LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS[i];
            productList.add(productId);
        }
        // 共有ストレージ増量サービス(NRS)
        for (i=0; i<LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS.length; i++) {
            String productId = LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS[i];
            productList.add(productId);
        }
        
        // Reaches the three-argument init with showInitFailedMessage false.
        init(queryInventorySucceededListener, productList);
    }
    
    @Override
    public void init(QueryInventorySucceededListener queryInventorySucceededListener, ArrayList<String> productList) {
        init(queryInventorySucceededListener, productList, false);
    }

    @Override
    public void initForRestore(final QueryInventorySucceededListener queryInventorySucceededListener, boolean showInitFailedMessage) {
        // Passes a null product list, so the helper is given no explicit product IDs for a restore
        // query.
        init(queryInventorySucceededListener, null, showInitFailedMessage);
    }

    @Override
    public void init(final QueryInventorySucceededListener queryInventorySucceededListener, ArrayList<String> productList, boolean showInitFailedMessage) {
        /*
         * セットアップ中の場合は商品IDリストとリスナーを退避し、
         * 課金情報取得完了後に退避したリストから再度初期化を行う。
         */
        synchronized(s_Lock) {
            // Status 1 is treated as setup in progress, as the comment above states. The request
            // is parked instead of starting a second setup, and the lock covers only this check
            // and the enqueue.
            if ( ( m_Kindle != null ) && ( m_Kindle.getSetupStatus() == 1 ) ) {
                // The two waiting lists are parallel: index n of each belongs to the same request,
                // so they must be added to and removed from together.
                m_init_waiting_list.add(productList);
                m_listener_waiting_list.add(queryInventorySucceededListener);
                return;
            }
        }
        setUp(queryInventorySucceededListener, productList, showInitFailedMessage);
    }

    /**
     * The inventory listener built here is handed to the helper, so results arrive through the
     * helper later rather than through this method.
     */
    private synchronized void setUp(final QueryInventorySucceededListener queryInventorySucceededListener, ArrayList<String> productList, final boolean showInitFailedMessage) {

        CmLog.debug("[LbInAppPurchaseManager] #setUp start.");

        /* プライスリストを取得 */
        LbIabHelper.QueryInventoryFinishedListener gotInventoryListener =
                new LbIabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(LbIabResult result, LbInventory inv)
            {
                CmLog.debug("[LbInAppPurchaseManager] Query inventory finished.");

                // 課金情報取得失敗の場合
                if (result == null || result.isFailure() || inv == null) {
                    // A failed query returns before the waiting queue is drained, so queued init
                    // requests stay parked until a later query succeeds.
                    CmLog.debug("[LbInAppPurchaseManager] Failed to query inventory: %d", (result != null) ? result.getResponse() : 0);
                    if (showInitFailedMessage) {
                        LbInAppPurchaseUtils.showInvalidAccountMessageForRestore();
                    }
                    return;
                }

                // 取得した課金情報を保持
                m_licenseInfo = inv;
                // m_licenseInfo is replaced before the caller is notified, so the callback and
                // later readers see the same inventory.
                if (queryInventorySucceededListener != null) {
                    queryInventorySucceededListener.onQueryInventorySucceeded(result, m_licenseInfo);
                }

                //課金の再初期化待ち
                if (0<m_init_waiting_list.size()) {
                	// Only the head entry is replayed, and it goes through the two-argument init,
                	// so its showInitFailedMessage is false. Its own successful query then pops
                	// the next entry, which drains the queue one request per completed query.
                	init(m_listener_waiting_list.get(0), m_init_waiting_list.get(0));
                    m_init_waiting_list.remove(0);
                    m_listener_waiting_list.remove(0);
                }
            }
        };

        // m_Kindle の初期化
        if ( m_Kindle != null && m_Kindle.isSetupDone() ) {
            // A helper that is already set up is reused. Only the listener and product list
            // change, and getPurchaseUpdates(true) asks the store for purchase updates from the
            // start rather than only new ones.
            CmLog.debug("[LbInAppPurchaseManagerKindle] set up is done.");
            m_Kindle.setQIFListener(gotInventoryListener);
            m_Kindle.setProductList(productList);
            PurchasingService.getPurchaseUpdates(true);
        }
        else {
            try {
                // With no helper, or one whose setup is not done, a fresh helper is built on the
                // application context.
                m_Kindle = new LbIabHelperKindle(CmUtils.getApplicationContext());
                m_Kindle.setQIFListener(gotInventoryListener);
                m_Kindle.setProductList(productList);
                // Marking setup as started is what makes concurrent init calls queue instead of
                // calling setUp again.
                m_Kindle.setSetupStarted();
                // m_Kindle を通知を受けるリスナーとして登録する。
                CmLog.debug("[LbInAppPurchaseManager] call PurchasingService.registerListener.");
                // The helper must be registered before getUserData, because the store delivers
                // user data and purchase responses to the registered listener.
                PurchasingService.registerListener(CmUtils.getApplicationContext(), m_Kindle);
                PurchasingService.getUserData();
            } catch( IllegalStateException e ) {     // 課金処理実行中
                // The helper created above stays in m_Kindle here, unlike the general failure
                // branch.
                CmLog.debug("[LbInAppPurchaseManager] purchase process is working.", e);
                return;
            } catch( Exception e ) {                // その他 Exception
                CmLog.debug("[LbInAppPurchaseManager] initialize FAILED!!", e);
                // Clearing m_Kindle makes the next init build a new helper instead of reusing a
                // half-initialized one.
                m_Kindle = null;
                return;
            }
        }

    }

    
    /**
     * 進行中のfinish処理があるかチェックします.
     * @return true=進行中, false=なし
     */
    @Override
    public boolean hasIncompletePurchases() {
        // With no helper there is nothing pending, so this reports false.
        if(m_Kindle == null) return false;
        return m_Kindle.hasIncompletePurchases();
    }
    
    
    //==========================================================================
    // In-app purchasing
    // End result of the purchase
    
    public void purchaseFinish(LbIabResult result, final LbPurchaseInfo purchase)
    {
        // A null result is ignored without any message to the user.
        if (result == null) {
            return;
        }

        // 購入失敗処理
        if (result.isFailure() || purchase == null) {
            CmLog.debug("[LbInAppPurchaseManager] purchase failed. response=%s", LbIabHelper.getResponseDesc(result.getResponse()));
            // As the comment below states, -1005 is a user cancel and shows nothing. Response 7
            // shows the already-purchased message. Any other failure shows the invalid-account
            // message when no helper exists and the generic failure message otherwise.
            if (result.getResponse() == -1005) {
                // ユーザキャンセル時（エラーにならない）
                CmLog.debug("[LbInAppPurchaseManager] purchase canceled.");
            }
            else if (result.getResponse() == 7) {
                LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
            }
            else {
                CmLog.debug("[LbInAppPurchaseManager] purchase failed.");
                if ( null == m_Kindle ) {
                    CmLog.debug("[LbInAppPurchaseManager] User account is not valid.");
                    // 購入時のユーザが無効な場合メッセージ表示
                    LbInAppPurchaseUtils.showInvalidAccountMessage();
                } else {
                    LbInAppPurchaseUtils.showPurchaseFailedMessage();
                }
            }
            return;
        }
        
        // 購入終了
        String productId = purchase.getSku();
        // From here purchase is non-null and the result is a success.
        CmLog.debug("[LbInAppPurchaseManager] #onIabPurchaseFinished Purchase successful.");

        // 非アプリ内課金の処理
        if (LbInAppPurchaseUtils.isGoldServiceProductId(productId) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId)) {
            
            // 非アプリ内課金の保存
            LbInAppPurchaseUtils.savePurchaseInfo(productId, purchase);
            
            // 購入サーバにレシートを Post する
            CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense");
            // Gold and share-extension purchases are saved locally before the post, then sent to
            // the license endpoint with a failure callback that shows a message.
            postReceitForPurchaseLicense(purchase, m_consumedListener, new PostPurchaseFailedListener() {
                public void onPostPurchaseFailed() {
                    LbInAppPurchaseUtils.showPostPurchaseFailedMessage();
                }
            }, false);

        } else {
            // アプリ内課金の処理
            postReceiptToZenviTecServer(purchase, m_consumedListener, true);
        }
        // Logged on both branches right after the post call, without looking at the post's
        // outcome.
        CmLog.info("[LbInAppPurchaseManager] committed to zenvitec server.");
    }
    
    /* 購入レシートを処理します. */
    public void handleReceipt(final LbPurchaseInfo purchase, boolean isLogin) {
        // Restore path: it mirrors purchaseFinish but uses m_restoredConsumeListener and shows no
        // messages.
        if (purchase == null) {
            return;
        }
        String productId = purchase.getSku();

        if ( LbInAppPurchaseUtils.isGoldServiceProductId(productId) || LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId) ) {
            
            // The post here passes no failure listener and true as its last argument, where
            // purchaseFinish passes false.
            LbInAppPurchaseUtils.savePurchaseInfo(productId, purchase);

            CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense consumable");
            postReceitForPurchaseLicense(purchase, m_restoredConsumeListener, null, true);
        }
        else {
            // 実際に購入済みでない場合のみレシートを送信する
            if (!LbInAppPurchaseUtils.isPurchaseProductActually(productId)) {
                // Other products are posted only when the local record does not already mark them
                // purchased, which avoids unlocking them a second time.
                CmLog.debug("[LbInAppPurchaseManager] postReceiptForPurchaseLicense unconsumable");
                postReceiptToZenviTecServer(purchase, m_restoredConsumeListener, true);
            }
        }
    }

    @Override
    public int purchaseProduct(String productId, OnPurchaseSucceededListener purchaseSucceededListener) {

        // Return codes: 0 means the store purchase request was sent, 2 means an error was shown or
        // logged, and 1 means nothing was bought. The store's answer arrives later, so 0 does not
        // mean the purchase finished.
        int result = 1;
        // This single field is replaced on every call, including calls that start no purchase, so
        // only the latest caller gets the success callback.
        m_purchaseSucceededListener = purchaseSucceededListener;

        // 購入済み商品か判定する
        if (!LbInAppPurchaseUtils.isGoldServiceProductId(productId) && !LbInAppPurchaseUtils.isShareServiceExtentionProductId(productId) &&
                isActiveProduct(productId) == true) {
            // A non-service product that is already active is unlocked again and returns 1 without
            // contacting the store.
            CmLog.debug("[LbInAppPurchaseManager] Already Purchased!! : productId = %s", productId);

            // 購入済み処理の実行
            afterPurchaseProductExec(productId);
        }
        else{
            // Gold and share products also reach this point. An active one, or any product needing
            // restore, falls to the final else, logs, and returns 1.
            if ((isActiveProduct(productId) == false) && (LbInAppPurchaseUtils.needsToBeRestored(productId) == false)) {
                if (LbInAppPurchaseUtils.isNetworkAvailable()) {
                    if (productId == null) {
                        CmLog.debug("[LbInAppPurchaseManager] inivalid productId : productId = %s", productId);
                        LbInAppPurchaseUtils.showPurchaseFailedMessage();
                        result = 2;
                    } else {
                        CmLog.debug("[LbInAppPurchaseManager] purchase release version.");
                        // Amazon Kindle 決済処理
                        // setupStatus および user id を確認する。
                        if (m_Kindle != null && m_Kindle.getSetupStatus() == 2 && m_Kindle.getCurrentUser() != null) {
                            // This line is reached only when the helper's status is 2 and a
                            // current user exists; otherwise the invalid-account message is shown
                            // and 2 is returned.
                            PurchasingService.purchase(productId);
                            result = 0;
                        } else {
                            LbInAppPurchaseUtils.showInvalidAccountMessage();
                            result = 2;
                        }
                    }
                }
                else {
                    CmLog.debug("[LbInAppPurchaseManager] offline : productId = %s", productId);
                    NtAnytimeNotifyButton.showOfflineMsg(CmUtils.getApplicationContext(), R.string.InAppPurchase_Title_Purchase);
                    result = 2;
                }
            }
            else {
                CmLog.debug("[LbInAppPurchaseManager] Active Product!! : productId = %s", productId);
            }
        }
        // Worked case: an inactive product while offline shows the offline message and returns 2.
        // The same product online with the helper at status 2 and a user returns 0.
        return result;
    }


    /*
     * 復元処理を非同期で行う
     *
     * @param restoredListener リストア済み Listener
     */
    @Override
    public void restoreProductsAsync(final OnRestoredListener restoredListener, boolean showInitFailedMessage) {
        CmLog.debug("[LbInAppPurchaseManager] #restoreProductsAsync");
        // Always false, so listeners always receive isInitialized=false from this path.
        final boolean isInitialized = false;
        initForRestore(new QueryInventorySucceededListener() {
            public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
                
                // inv is non-null here because the inventory listener returns early on a null
                // inventory before calling this.
                if (restoredListener != null) {
                    restoredListener.onRestoreFinished(inv.getAllPurchases(), isInitialized);
                }
            }
        }, showInitFailedMessage);
    }    
    
    @Override
    public void clearIncompletePurchases() {
    	// 課金途中処理の強制クリア
    	if ( m_Kindle != null ) m_Kindle.clearIncompletePurchases();
    }

    @Override
    public synchronized void dispose() {
        if (m_Kindle != null) {
            // Dropping the reference makes the next init construct and register a new helper.
            m_Kindle = null;
        }
    }
    
    /**
     * 共有インスタンスが存在すれば dispose() メソッドを呼び出します。
     */
    public static void disposeIfExists() {
        
        // Does nothing when no shared instance has been created.
        if (s_sharedInstance != null) {
            s_sharedInstance.dispose();
        }
    }

    //==========================================================================
    // for Debugging
    
    /**
     * ダミーで購入処理を行います。(offline purchase)
     */
    public static void handleDummyPurchaseProduct(String productId, int strKey) {

        // currentActivity の取得
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        
        // Marks the product purchased locally without any store call. strKey is a string resource
        // ID shown as the dialog message.
        LbInAppPurchaseUtils.purchasedProduct(productId);
        
        // dialog表示
        String title = "買ったことにしました！";
        CmUtils.confirmDialog(act.getResources().getString(strKey), title, null);
    }
    
    /**
     * ダミーで未購入処理を行います.
     */
    public static void handleDummyNotPurchaseProduct() {
        
        // Removes every "PurchaseProduct:" key. "SyncPurchaseProduct:" keys do not start with that
        // prefix and are left in place.
        NtUserDefaults staticObject = NtUserDefaults.getInstance();
        SharedPreferences storage = staticObject.getStorage();
        Map<String, Object> map = (Map<String, Object>)storage.getAll();
        Set<Entry<String, Object>> set = map.entrySet();
        Iterator<Entry<String, Object>> it = set.iterator();
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            if (key.startsWith("PurchaseProduct:")) {
                staticObject.removeValue(key);
            }
        }
        
        // The dialog text tells the user a restart is needed for the reset to take effect.
        String title = "買っていないことにしました！";
        CmUtils.confirmDialog("すべてを未購入の状態に戻しました。\r\n再起動が必要です！", title, null);
    }

    //==========================================================================
    // for Sync-Accounts

    @Override
    public void syncProducts(List<Object> productIdSuffixArray) {
        // The first pass takes a snapshot of already-purchased product IDs before the sync flags
        // are cleared, so the second pass can tell owned products from ones needing restore.
        List<String> purchasedSet = new ArrayList<String>();
        // アカウント内における既存の購入情報チェック
        Iterator<Object> iterator = productIdSuffixArray.iterator();

        while (iterator.hasNext()) {
            Object obj = iterator.next();
            String productIdSuffix = (String)obj;
            // The product ID is the fixed bundle prefix plus the suffix, e.g.
            // "com.zenvitec.noteanytime" + ".x" gives "com.zenvitec.noteanytime.x". A non-String
            // element throws ClassCastException.
            String productId = "com.zenvitec.noteanytime" + productIdSuffix;
            // すでに購入している場合は復元しない
            boolean isPurchaseProduct = LbInAppPurchaseUtils.isPurchaseProduct(productId);
            if (isPurchaseProduct) {
                purchasedSet.add(productId);
            }
        }

        // 同期対象の既存商品をクリアする
        clearSyncProductsWithRefreshAddon(false);
        
        // Second pass: each product is flagged "SyncPurchaseProduct:<id>" = true. unlockFunction
        // runs only when the product was not in the snapshot. purchasedSet is not updated inside
        // the loop, so a repeated suffix unlocks the same product again.
        iterator = productIdSuffixArray.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            String productIdSuffix = (String)obj;
            String productId = "com.zenvitec.noteanytime" + productIdSuffix;
            CmLog.debug("[MMJLbInAppPurchaseManager] syncProduct : productId=" + productId);

            NtUserDefaults staticObject = NtUserDefaults.getInstance();
            staticObject.setValue("SyncPurchaseProduct:" + productId, true);

            // アカウントの既存の購入情報に含まれない場合は復元処理
            if (!purchasedSet.contains(productId)) {
                unlockFunction(productId);
            }
        }        
        // 強制アップデートチェックのフラグをクリアする
        NtMazecImsManager.clearUpdateCheckFlag(CmUtils.getApplicationContext());
    }

    @Override
    public List<String> syncTargetProductIdSuffixArray() {
        // This is the inverse of the prefix concatenation in syncProducts: it returns the suffixes
        // of locally purchased products that are sync targets.
        List<String> ret = new ArrayList<String>();

        String prefix = "PurchaseProduct:";
        int purchasePrefixLength = prefix.length();
        // Lengths are 16 for "PurchaseProduct:" and 24 for the bundle ID. For example, the key
        // "PurchaseProduct:com.zenvitec.noteanytime.x" becomes the product ID
        // "com.zenvitec.noteanytime.x" and then the suffix ".x".
        int bundleIdLength = "com.zenvitec.noteanytime".length();
        
        NtUserDefaults staticObject = NtUserDefaults.getInstance();
        SharedPreferences storage = staticObject.getStorage();
        Map<String, String> map = (Map<String, String>)storage.getAll();
        Set<Entry<String, String>> set = map.entrySet();
        Iterator<Entry<String, String>> it = set.iterator();
        // Only keys are read, so the unchecked String value type is never exercised.
        // "SyncPurchaseProduct:" keys do not match the prefix and are skipped.
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                String prodctId = key.substring(purchasePrefixLength);
                if (isSyncTargetProduct(prodctId)) {
                    String productIdSuffix = prodctId.substring(bundleIdLength);
                    ret.add(productIdSuffix);
                }
            }
        }
        
        return ret;
    }

    /**
     * Linear exact-match search over SYNC_TARGET_PRODUCT_IDS. A null productId throws
     * NullPointerException on the first element.
     */
    public static boolean isSyncTargetProduct(String productId) {
        boolean ret = false;
        String[] list = LbInAppPurchaseConstants.SYNC_TARGET_PRODUCT_IDS;
        for (String targetId : list) {
            if (productId.equals(targetId)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public void clearSyncProducts() {
        // The public variant also clears the update-check flag. syncProducts passes false and
        // clears that flag itself after re-adding its sync flags.
        clearSyncProductsWithRefreshAddon(true);
    }

    public void clearSyncProductsWithRefreshAddon(boolean refreshAddon) {
        NtUserDefaults staticObject = NtUserDefaults.getInstance();
        SharedPreferences storage = staticObject.getStorage();
        Map<String, Object> map = (Map<String, Object>)storage.getAll();
        Set<Entry<String, Object>> set = map.entrySet();
        Iterator<Entry<String, Object>> it = set.iterator();
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            // Only the sync markers are removed; the "PurchaseProduct:" purchase records are left
            // in place.
            if (key.startsWith("SyncPurchaseProduct:")) {
                staticObject.removeValue(key);
            }
        }
        if (refreshAddon) {
            NtMazecImsManager.clearUpdateCheckFlag(CmUtils.getApplicationContext());
        }
        
    }
}
