/*
 * Copies the SKU, price and title out of a store Product once, at construction, so the getters
 * return those copied values and never read the Product again.
 */
package com.zenvitec.lb.iab;

import com.amazon.device.iap.model.Product;

/**
 * ストアの商品情報(SKU、価格、タイトル).
 */
public class LbProductInfo
{
    String mSku;
    String mPrice;
    String mTitle;

    /**
     * Kindle(Amazon) の商品情報から作成する。価格は表示用に整形済みの文字列。
     */
    public LbProductInfo(final Product product)
    {
        mSku = product.getSku();
        mPrice = product.getPrice();
        mTitle = product.getTitle();
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getTitle()
    {
        return mTitle;
    }

}
