/*
 * Stand-in for the Amazon Appstore SDK's catalogue entry (com.amazon.device.iap.model.Product).
 * The stand-in PurchasingService's catalogue is empty; the type is here for the app's code that
 * reads products.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String m_sku;
    private final ProductType m_productType;
    private final String m_title;
    private final String m_description;
    private final String m_price;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        m_sku = sku;
        m_productType = productType;
        m_title = title;
        m_description = description;
        m_price = price;
    }

    public String getSku() {
        return m_sku;
    }

    public ProductType getProductType() {
        return m_productType;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return m_description;
    }

    public String getPrice() {
        return m_price;
    }
}
