/*
 * Holds one purchase, built either from a purchase JSON string with its signature or from a
 * Receipt and its UserData. For a Receipt, the receipt ID becomes the token and the user ID is
 * stored as the signature. getKindleJsonString and parse write and read only the SKU, token,
 * original JSON and signature, so the other fields do not survive that round trip. toReceiptString
 * wraps the original data and the signature for the server.
 */
package com.zenvitec.lb.iab;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.zenvitec.cm.CmLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class LbPurchaseInfo
{
	String mItemType;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	// for Google Play
	String mOrderId;
	String mPackageName;
	long   mPurchaseTime;
	int    mPurchaseState;
	String mDeveloperPayload;
	JSONObject mOrgJsonObj;

    /**
     * Only malformed JSON throws; missing keys give "" for strings and 0 for numbers, because the
     * opt methods are used. The token comes from "token", falls back to "purchaseToken", and is ""
     * if neither key exists.
     */
    public LbPurchaseInfo(final String jsonPurchaseInfo, final String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mOrgJsonObj = new JSONObject(mOriginalJson);
        mOrderId = mOrgJsonObj.optString("orderId");
        mPackageName = mOrgJsonObj.optString("packageName");
        mSku = mOrgJsonObj.optString("productId");
        mPurchaseTime = mOrgJsonObj.optLong("purchaseTime");
        mPurchaseState = mOrgJsonObj.optInt("purchaseState");
        mDeveloperPayload = mOrgJsonObj.optString("developerPayload");
        mToken = mOrgJsonObj.optString("token", mOrgJsonObj.optString("purchaseToken"));
        mSignature = signature;
    }

    /**
     * Order ID, package name, time, state, payload and the parsed JSON object keep their defaults
     * (null or 0) for receipt-based purchases.
     */
    public LbPurchaseInfo(final Receipt kindleReceipt, final UserData user)
    {
        mSku = kindleReceipt.getSku();
        mToken = kindleReceipt.getReceiptId(); // Amazon では UserId とペアで指定。本当は UserId もここで持つべき。
        // The original data is the Receipt's toString text, so getOriginalJson and toString return
        // that text, which may not be JSON.
        mOriginalJson = kindleReceipt.toString(); // 本当は JSON で持つべき。
        mSignature = user.getUserId();
    }

    private LbPurchaseInfo()
    {
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public String getSku()
    {
        return mSku;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    @Override
    public String toString()
    {
    	return mOriginalJson;
    }

    /**
     * Keys that are missing give null fields instead of "", and malformed input is logged and
     * returns null instead of throwing.
     */
    static public LbPurchaseInfo parse(final String jsonstr)
    {
    	LbPurchaseInfo info = null;
    	try
    	{
    		final JSONObject jsonObj = new JSONObject(jsonstr);
    		info = new LbPurchaseInfo();
    		info.mSku = jsonObj.optString("Sku",null);
    		info.mToken = jsonObj.optString("Token",null);
    		info.mOriginalJson = jsonObj.optString("OriginalJson",null);
    		info.mSignature = jsonObj.optString("Signature",null);

    	}
    	catch (final JSONException e)
    	{
    		CmLog.error(e);
    		info = null;
    	}

    	return info;
    }

    /**
     * Writes the same four keys that parse reads, so a string from this method can be fed back to
     * parse.
     */
    public String getKindleJsonString()
    {
    	final Map<String, String> map = new HashMap<String, String>();
    	map.put("Sku", getSku());
    	map.put("Token", getToken());
    	map.put("OriginalJson", getOriginalJson());
    	map.put("Signature", getSignature());
    	final JSONObject jsonObj = new JSONObject(map);

    	return jsonObj.toString();
    }

    /// サーバ側へのReceipt(証明)用文字列を作成
    public String toReceiptString()
    {
    	final JSONObject paramDic = new JSONObject();

    	try {
			// The signature slot holds the user ID for receipt-based purchases, because the
			// Receipt constructor stores it there.
			paramDic.put("INAPP_PURCHASE_DATA", mOriginalJson);
			paramDic.put("INAPP_DATA_SIGNATURE", mSignature);
		} catch (final JSONException e) {
		}

    	return paramDic.toString();
    }
}
