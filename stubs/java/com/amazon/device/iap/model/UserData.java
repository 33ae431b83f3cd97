/*
 * Stand-in for the Amazon Appstore SDK's user data (com.amazon.device.iap.model.UserData).
 */
package com.amazon.device.iap.model;

public final class UserData {
    private final String m_userId;

    public UserData(String userId) {
        m_userId = userId;
    }

    public String getUserId() {
        return m_userId;
    }
}
