/*
 * Stand-in for the Amazon Appstore SDK's answer to a purchase
 * (com.amazon.device.iap.model.PurchaseResponse).
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED,
    }

    private final RequestId m_requestId;
    private final RequestStatus m_requestStatus;
    private final UserData m_userData;
    private final Receipt m_receipt;

    /**
     * Takes its fields directly here, whereas the SDK builds a PurchaseResponse from a builder
     * object instead.
     */
    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        m_requestId = requestId;
        m_requestStatus = requestStatus;
        m_userData = userData;
        m_receipt = receipt;
    }

    public RequestId getRequestId() {
        return m_requestId;
    }

    public RequestStatus getRequestStatus() {
        return m_requestStatus;
    }

    public UserData getUserData() {
        return m_userData;
    }

    public Receipt getReceipt() {
        return m_receipt;
    }
}
