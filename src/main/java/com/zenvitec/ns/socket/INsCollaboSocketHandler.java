/*
 * Callbacks a collaboration socket fires: send and receive activity toggles, each parsed incoming
 * packet, and connection close.
 */
package com.zenvitec.ns.socket;

import java.util.Map;

public interface INsCollaboSocketHandler {
    void collaboSocketReceivingData(boolean isReceiving);
    void collaboSocketSendingData(boolean isSending);
    void collaboSocketReceivedData(Map<String,Object> packetParam,String senderDeviceId,String packetNo);
    void collaboSocketClose();
}
