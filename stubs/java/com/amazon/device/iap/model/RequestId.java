/*
 * Stand-in for the Amazon Appstore SDK's request id (com.amazon.device.iap.model.RequestId):
 * a unique id per request, shown in logs.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String m_id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return m_id;
    }
}
