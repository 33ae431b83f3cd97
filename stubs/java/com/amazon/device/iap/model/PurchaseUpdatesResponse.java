/*
 * Stand-in for the Amazon Appstore SDK's answer to a purchase updates request
 * (com.amazon.device.iap.model.PurchaseUpdatesResponse).
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED,
    }

    private final RequestId m_requestId;
    private final RequestStatus m_requestStatus;
    private final UserData m_userData;
    private final List<Receipt> m_receipts;
    private final boolean m_hasMore;

    /**
     * Takes its five fields directly, while the SDK constructs this response from a builder object
     * rather than from separate arguments.
     */
    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts, boolean hasMore) {
        m_requestId = requestId;
        m_requestStatus = requestStatus;
        m_userData = userData;
        m_receipts = receipts;
        m_hasMore = hasMore;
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

    public List<Receipt> getReceipts() {
        return m_receipts;
    }

    public boolean hasMore() {
        return m_hasMore;
    }
}
