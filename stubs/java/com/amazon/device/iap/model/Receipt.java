/*
 * Stand-in for the Amazon Appstore SDK's receipt (com.amazon.device.iap.model.Receipt). The
 * stand-in PurchasingService issues none; the type is here for the app's code that reads them.
 */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String m_receiptId;
    private final String m_sku;
    private final boolean m_canceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        m_receiptId = receiptId;
        m_sku = sku;
        m_canceled = canceled;
    }

    public String getReceiptId() {
        return m_receiptId;
    }

    public String getSku() {
        return m_sku;
    }

    public boolean isCanceled() {
        return m_canceled;
    }

    @Override
    public String toString() {
        return "Receipt(" + m_receiptId + ", " + m_sku + (m_canceled ? ", canceled)" : ")");
    }
}
