/*
 * Keeps an in-memory record of in-app billing data in two maps keyed by SKU: product details and
 * owned purchases. Adding an entry with an existing SKU replaces the old one, so each map holds at
 * most one entry per SKU. The list getters return new lists, so callers can change them without
 * touching the maps.
 */
package com.zenvitec.lb.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LbInventory
{
	Map<String, LbProductInfo> mSkuMap = new HashMap<String, LbProductInfo>();
	Map<String, LbPurchaseInfo> mPurchaseMap = new HashMap<String, LbPurchaseInfo>();

	LbInventory() {
	}

	public LbProductInfo getProductInfo(final String sku) {
		return mSkuMap.get(sku);
	}

	public LbPurchaseInfo getPurchase(final String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(final String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasDetails(final String sku) {
		return mSkuMap.containsKey(sku);
	}

	public void erasePurchase(final String sku)
	{
		// The containsKey check only guards the remove; removing a SKU that is not present would
		// leave the map unchanged anyway.
		if (mPurchaseMap.containsKey(sku) != false)
		{
			mPurchaseMap.remove(sku);
		}
	}

	/**
	 * A copy of the keys, so later changes to the purchase map do not show in the returned list.
	 */
	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public List<LbPurchaseInfo> getAllPurchases() {
		return new ArrayList<LbPurchaseInfo>(mPurchaseMap.values());
	}

	void addSkuDetails(final LbProductInfo details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(final LbPurchaseInfo purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public List<LbProductInfo> getAllProducts() {
		return new ArrayList<LbProductInfo>(mSkuMap.values());
	}

	public void clearPurchases() {
		mPurchaseMap.clear();
	}

	public static LbInventory getDummyPurchaseInventory(final ArrayList<LbPurchaseInfo> list) {
		final LbInventory inv = new LbInventory();
		getDummyPurchaseInventory(inv, list);
		return inv;
	}

	/**
	 * Fills the given inventory rather than a copy; a later purchase with the same SKU replaces an
	 * earlier one, and the same object is returned.
	 */
	public static LbInventory getDummyPurchaseInventory(final LbInventory inv, final ArrayList<LbPurchaseInfo> list) {

		for (final LbPurchaseInfo purchase : list)
		{
			inv.addPurchase(purchase);
		}

		return inv;
	}

}
