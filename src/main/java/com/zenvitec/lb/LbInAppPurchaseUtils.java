/*
 * Static helpers for in-app purchases. They match product ids against the LbInAppPurchaseConstants
 * lists, keep purchase state as entries in NtUserDefaults, build store server URLs and the
 * device-info post string, and show purchase result dialogs on the UI thread. The class holds no
 * mutable fields, so every call reads the current settings. purchasedProduct sets the flag that
 * isPurchaseProduct and isContentsUnlimited read. savePurchaseInfo keeps a pending record that
 * needsToBeRestored reports until clearPurchaseInfo or clearAllPurchaseInfo removes it.
 */
package com.zenvitec.lb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * アプリ内課金の共通処理.
 *
 * 購入状態は NtUserDefaults に保持する。
 *   "PurchaseProduct:"+製品ID     : 購入済み(true)
 *   "SyncPurchaseProduct:"+製品ID : アカウント同期で得た購入(true)
 *   "SubsPurchaseDate:"+製品ID    : 定期購読の購入日(ISO文字列)
 *   "RestoreProduct:"+製品ID      : サーバー登録(復元)待ちの購入情報(JSON)
 * ストアの接続先は設定 DevStoreServer(空なら DevDigitalCabinetServer)で変えられる。
 */
public class LbInAppPurchaseUtils {

	// ストアサーバーの既定の接続先
	private static final String STORE_SERVER = "https://server.example/";

	/**
	 * Every pending-purchase key is this prefix plus the product id; clearAllPurchaseInfo finds
	 * those keys by scanning storage for the prefix.
	 */
	private static final String PURCHASE_INFO_PREFIX = NtUserDefaultsConstants.Keys.KINDLE_RESTORE_PRODUCTS_PREFIX;

	//---------------------------------------------------------------------------
	// 製品IDの種別

	static boolean contains(String[] productIds, String productId) {
		// A null id never matches, even against a null entry. Calling equals on productId also
		// means null entries in productIds are simply skipped.
		if (productId == null) {
			return false;
		}
		for (String id : productIds) {
			if (productId.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isGoldServiceProductId(String productId) {
		return contains(LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS, productId);
	}

	public static boolean isShareServiceExtentionProductId(String productId) {
		return contains(LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS, productId);
	}

	public static boolean isMazecProduct(String productId) {
		return contains(LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS, productId);
	}

	public static boolean isSubscriptionProduct(String productId) {
		return contains(LbInAppPurchaseConstants.SUBSCRIPTION_PRODUCT_IDS, productId);
	}

	/**
	 * 残り月数から、今購入できる共有ストレージ延長の製品IDを返す.
	 * 0 なら今月分(TYPE1_THISMONTH)、1～12 ならその月数分(TYPE2_nMONTH)、それ以外は null。
	 */
	public static String canPurchaseShareExtentionTermProductId(int remainingMonths) {
		String[] ids = LbInAppPurchaseConstants.NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS;
		// The array index is the month count, so the mapping relies on the constant array being
		// ordered by months. For example, remainingMonths 3 gives ids[3], while -1 or a value
		// equal to ids.length gives null.
		if (remainingMonths < 0 || ids.length <= remainingMonths) {
			return null;
		}
		return ids[remainingMonths];
	}

	//---------------------------------------------------------------------------
	// 購入状態

	/**
	 * 購入済みの製品か(この端末での購入、またはアカウント同期で得た購入).
	 */
	public static boolean isPurchaseProduct(String productId) {
		// Short-circuits: the local purchase flag is read first, and the sync flag only when the
		// local flag is false. Both default to false when the key is absent.
		return isPurchaseProductActually(productId)
				|| NtUserDefaults.getInstance().getBoolValue(NtUserDefaultsConstants.Keys.SYNC_PURCHASE_PRODUCT_PREFIX + productId, false);
	}

	/**
	 * この端末で実際に購入した製品か(同期分は含まない).
	 */
	public static boolean isPurchaseProductActually(String productId) {
		return NtUserDefaults.getInstance().getBoolValue(NtUserDefaultsConstants.Keys.PURCHASE_PRODUCT_PREFIX + productId, false);
	}

	/**
	 * 購入済みでサーバー登録(復元)待ちの購入情報が残っている製品か.
	 */
	public static boolean needsToBeRestored(String productId) {
		// Only presence matters: any stored string, even an empty one, counts as a pending
		// restore.
		return NtUserDefaults.getInstance().getStringValue(PURCHASE_INFO_PREFIX + productId, null) != null;
	}

	/**
	 * 定期購読(使いホーダイ)を購入済みで、コンテンツを無制限に使えるか.
	 */
	public static boolean isContentsUnlimited() {
		// Returns true at the first subscription id that is purchased, locally or through sync; an
		// empty id list gives false. Only the stored flags are read here, never the saved
		// subscription purchase date.
		for (String productId : LbInAppPurchaseConstants.SUBSCRIPTION_PRODUCT_IDS) {
			if (isPurchaseProduct(productId)) {
				return true;
			}
		}
		return false;
	}

	public static void purchasedProduct(String productId) {
		CmLog.debug("[LbInAppPurchaseUtils] purchasedProduct : %s", productId);
		// Stores a Boolean true, which is the form setupIsPurchasedNA1NoteSheetItem accepts when
		// it scans storage with Boolean.TRUE.equals.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.PURCHASE_PRODUCT_PREFIX + productId, true);
	}

	/** 購入時刻(ミリ秒)を保存用の文字列にする. */
	public static String getPurchaseTimeForSave(long purchaseTime) {
		// Epoch milliseconds become an ISO date string through TimeUtils; savePurchaseDate stores
		// the value in this form.
		return TimeUtils.dateToISOString(new Date(purchaseTime));
	}

	public static void savePurchaseDate(String productId, long purchaseTime) {
		// One date per product: a later purchase of the same id overwrites the earlier date.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.SUBSCRIPTION_PURCHASE_DATE + productId, getPurchaseTimeForSave(purchaseTime));
	}

	/**
	 * サーバー登録前の購入情報を保存する(登録に失敗しても次回の復元で送れるように).
	 */
	public static void savePurchaseInfo(String productId, LbPurchaseInfo purchase) {
		// Overwrites any earlier pending record for the same product; purchase must not be null.
		NtUserDefaults.getInstance().setValue(PURCHASE_INFO_PREFIX + productId, purchase.getKindleJsonString());
	}

	public static void clearPurchaseInfo(String productId) {
		NtUserDefaults.getInstance().removeValue(PURCHASE_INFO_PREFIX + productId);
	}

	public static void clearAllPurchaseInfo() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		SharedPreferences storage = defaults.getStorage();
		// Matches on the prefix, so one pass removes the pending record of every product, whatever
		// ids were saved.
		for (String key : storage.getAll().keySet()) {
			if (key.startsWith(PURCHASE_INFO_PREFIX)) {
				defaults.removeValue(key);
			}
		}
	}

	/**
	 * キャンセル(返金)された購入をリストから除く(purchaseState 0 が購入済み).
	 */
	public static void removeCanceledProducts(List<LbPurchaseInfo> purchases) {
		// Removal goes through the iterator so the list can shrink while it is being walked. The
		// list must therefore be mutable. Every state other than 0 is dropped.
		Iterator<LbPurchaseInfo> it = purchases.iterator();
		while (it.hasNext()) {
			LbPurchaseInfo purchase = it.next();
			if (purchase.getPurchaseState() != 0) {
				CmLog.debug("[LbInAppPurchaseUtils] canceled product : %s", purchase.getSku());
				it.remove();
			}
		}
	}

	/**
	 * 旧版(NA1)で購入したノート・シート・アイテムがあるかを調べ、コンテンツのダウンロード可否として記録する.
	 * 購入済みの製品のうち、サービス・機能・定期購読・無償の製品以外をコンテンツとみなす。
	 * @param defaults 記録先(null なら共有インスタンス)
	 */
	public static void setupIsPurchasedNA1NoteSheetItem(NtUserDefaults defaults) {
		// A null argument falls back to the shared instance, so callers can pass either a specific
		// store or none.
		if (defaults == null) {
			defaults = NtUserDefaults.getInstance();
		}
		String prefix = NtUserDefaultsConstants.Keys.PURCHASE_PRODUCT_PREFIX;
		boolean purchased = false;
		Map<String, ?> map = defaults.getStorage().getAll();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = entry.getKey();
			// Skips keys of other kinds, and purchase flags that are false or not stored as a
			// Boolean.
			if (!key.startsWith(prefix) || !Boolean.TRUE.equals(entry.getValue())) {
				continue;
			}
			// Strips the prefix, so a key of prefix plus X yields product id X.
			String productId = key.substring(prefix.length());
			// The first purchased id outside all the excluded groups counts as content. One such
			// id is enough, so the loop stops there.
			if (!isGoldServiceProductId(productId) && !isShareServiceExtentionProductId(productId)
					&& !isMazecProduct(productId) && !isSubscriptionProduct(productId)
					&& !contains(LbInAppPurchaseConstants.FREE_PRODUCT_IDS, productId)
					&& !productId.equals(LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX)) {
				purchased = true;
				break;
			}
		}
		CmLog.debug("[LbInAppPurchaseUtils] setupIsPurchasedNA1NoteSheetItem : %b", Boolean.valueOf(purchased));
		// A result is always written, so false replaces an earlier true once no content product
		// remains.
		defaults.setValue(NtUserDefaultsConstants.Keys.KEY_CONTENTS_DOWNLOAD_ALLOWED_BY_NA1_PURCHASED_INFO, purchased);
	}

	//---------------------------------------------------------------------------
	// 通信

	public static boolean isNetworkAvailable() {
		Context context = CmUtils.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the connectivity service or the active network is missing, and also
		// when a network exists but is not connected.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static String systemTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * ストアサーバーのベースURL(末尾は/).
	 */
	static String storeServer() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// Resolution order is DEV_STORE_SERVER, then DEV_DC_SERVER, then the built-in
		// STORE_SERVER; null and empty both count as unset.
		String server = defaults.getStringValue(NtUserDefaultsConstants.Keys.DEV_STORE_SERVER, "");
		if (server == null || server.length() == 0) {
			// 空の場合は［接続先DCサーバー選択］の設定を使う
			server = defaults.getStringValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, "");
		}
		if (server == null || server.length() == 0) {
			server = STORE_SERVER;
		}
		// The result always ends with a slash: a value already ending in / is kept, and otherwise
		// one is appended, so "abc" becomes "abc/".
		return server.endsWith("/") ? server : server + "/";
	}

	/** ストアのサーブレットのURL(例: storeURL("/GetAllPages")). */
	public static String storeURL(String path) {
		// Joins server, URL_STORE and path as they are, so URL_STORE and path decide their own
		// slashes.
		return storeServer() + LbConstants.URL_STORE + path;
	}

	/** 購入サーブレットのURL(例: purchaseURL("/Purchase")). */
	public static String purchaseURL(String path) {
		String server = storeServer();
		// Drops the trailing slash that storeServer guarantees before appending URL_MMJEDITOR2, so
		// a server of "abc/" gives "abc" + URL_MMJEDITOR2 + path. storeServer falls back to the
		// non-empty STORE_SERVER, so length - 1 never goes below zero.
		return server.substring(0, server.length() - 1) + LbConstants.URL_MMJEDITOR2 + path;
	}

	public static String loginURL() {
		// Appends the login parameter constants directly after the login servlet URL, with no
		// encoding.
		return storeURL(LbConstants.SERVLET_LOGIN) + LbConstants.PARAM_LOGIN + LbConstants.PARAM_LOGIN_PASSWORD;
	}

	/**
	 * ストアへ送る端末情報(LbConstants.PARAM_POST の形式).
	 */
	public static String postParameter() {
		Context context = CmUtils.getApplicationContext();
		Locale locale = Locale.getDefault();
		// clientLocale comes from the app's current NtLocaleUtils locale, while the language and
		// locale strings below come from the JVM default locale, so the two can differ.
		String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

		// network stays "none" unless the active network is connected; then it becomes the type
		// name that NetworkInfo reports.
		String network = "none";
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		if (info != null && info.isConnected()) {
			network = info.getTypeName();
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixel size as width x height, so 1080 by 1920 gives "1080x1920".
		String resolution = metrics.widthPixels + "x" + metrics.heightPixels;

		// Arguments are positional and their order must match the placeholders in PARAM_POST. If
		// PARAM_POST has more specifiers than these eleven values, String.format throws.
		return String.format(LbConstants.PARAM_POST,
				ModelInfo.BuildOptions.BUILD_PRODUCT_NAME,
				ModelInfo.getProductVersion(),
				clientLocale,
				locale.getLanguage(),
				locale.toString(),
				systemTimeZone(),
				"Android",
				Build.VERSION.RELEASE,
				Build.MODEL,
				network,
				resolution);
	}

	/**
	 * JavaScript の encodeURIComponent と同じ規則でエンコードする.
	 */
	public static String encodeURIComponent(String s) {
		try {
			// URLEncoder does form encoding: it turns spaces into + and escapes !'()~, which
			// encodeURIComponent leaves as they are, so those are put back. For example, "a b(c)"
			// encodes to "a+b%28c%29" and ends as "a%20b(c)". A literal + in the input has already
			// become %2B, so replacing + only affects spaces.
			return URLEncoder.encode(s, "UTF-8")
					.replace("+", "%20")
					.replace("%21", "!")
					.replace("%27", "'")
					.replace("%28", "(")
					.replace("%29", ")")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run; if it
			// does, the input is returned unencoded.
			CmLog.error(e, "[LbInAppPurchaseUtils] encodeURIComponent");
			return s;
		}
	}

	/**
	 * 分割して隠された鍵の断片を受け取る.
	 * この版は復号しない: 断片をそのまま返す(課金の代替ヘルパーは鍵を使わない)。
	 */
	public static String decodeKey(String encoded, int index) {
		return encoded;
	}

	//---------------------------------------------------------------------------
	// メッセージ

	static void showMessage(final int messageId, final int titleId, final OnClickListener listener) {
		// Dialogs must be built on the UI thread, so the call is posted through CmTaskManager and
		// callers need not be on that thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CmUtils.confirmDialog(messageId, titleId, listener);
			}
		});
	}

	public static void showPurchaseFailedMessage() {
		// Failure and status dialogs pass no listener. Only the purchased, suspended-restored,
		// restored and no-restore variants let the caller react to a button click.
		showMessage(R.string.InAppPurchase_Msg_Purchase_Failed, R.string.InAppPurchase_Title_Purchase, null);
	}

	public static void showAlreadyPurchasedMessage() {
		showMessage(R.string.InAppPurchase_Msg_Already_Purchased, R.string.InAppPurchase_Title_Purchase, null);
	}

	public static void showInvalidAccountMessage() {
		showMessage(R.string.InAppPurchase_Msg_Invalid_Account, R.string.InAppPurchase_Title_Purchase, null);
	}

	public static void showInvalidAccountMessageForRestore() {
		showMessage(R.string.InAppPurchase_Msg_Invalid_Account_Restore, R.string.InAppPurchase_Title_Restore, null);
	}

	public static void showPostPurchaseFailedMessage() {
		showMessage(R.string.InAppPurchase_Msg_Post_Purchase_Failed, R.string.InAppPurchase_Title_Purchase, null);
	}

	public static void showPostPurchaseRestoreFailedMessage() {
		showMessage(R.string.InAppPurchase_Msg_Post_Purchase_Restore_Failed, R.string.InAppPurchase_Title_Restore, null);
	}

	public static void showOfflineMessage() {
		// Uses the offline message from the notification strings, shown under the purchase title.
		showMessage(R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.InAppPurchase_Title_Purchase, null);
	}

	public static void showPurchasedMessage() {
		// Delegates with a null listener, the same as the failure dialogs.
		showPurchasedMessage(null);
	}

	public static void showPurchasedMessage(DialogInterface.OnClickListener listener) {
		showMessage(R.string.InAppPurchase_Msg_Purchased_Product, R.string.InAppPurchase_Title_Purchase, listener);
	}

	public static void showSuspendedPurchaseRestoredMessage(DialogInterface.OnClickListener listener) {
		showMessage(R.string.InAppPurchase_Msg_Suspended_Purchase_Restored, R.string.InAppPurchase_Title_Restore, listener);
	}

	public static void showRestoredMessage(DialogInterface.OnClickListener listener) {
		showMessage(R.string.InAppPurchase_Msg_Restored, R.string.InAppPurchase_Title_Restore, listener);
	}

	public static void showNoRestoreProductsMessage(DialogInterface.OnClickListener listener) {
		showMessage(R.string.InAppPurchase_Msg_No_Restore_Products, R.string.InAppPurchase_Title_Restore, listener);
	}
}
