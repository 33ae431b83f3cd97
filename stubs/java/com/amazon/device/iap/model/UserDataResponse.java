/*
 * Stand-in for the Amazon Appstore SDK's answer to a user data request
 * (com.amazon.device.iap.model.UserDataResponse).
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED,
    }

    private final RequestId m_requestId;
    private final RequestStatus m_requestStatus;
    private final UserData m_userData;

    /**
     * Fields come straight in here, whereas the SDK constructs this response from a builder.
     */
    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        m_requestId = requestId;
        m_requestStatus = requestStatus;
        m_userData = userData;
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
}
