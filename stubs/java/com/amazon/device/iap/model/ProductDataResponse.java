/*
 * Stand-in for the Amazon Appstore SDK's answer to a catalogue request
 * (com.amazon.device.iap.model.ProductDataResponse).
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED,
    }

    private final RequestId m_requestId;
    private final RequestStatus m_requestStatus;
    private final Map<String, Product> m_productData;
    private final Set<String> m_unavailableSkus;

    /**
     * Takes the four fields directly and keeps them as given, whereas the SDK's public constructor
     * takes a builder object instead.
     */
    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        m_requestId = requestId;
        m_requestStatus = requestStatus;
        m_productData = productData;
        m_unavailableSkus = unavailableSkus;
    }

    public RequestId getRequestId() {
        return m_requestId;
    }

    public RequestStatus getRequestStatus() {
        return m_requestStatus;
    }

    public Map<String, Product> getProductData() {
        return m_productData;
    }

    public Set<String> getUnavailableSkus() {
        return m_unavailableSkus;
    }
}
