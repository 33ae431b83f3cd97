/*
 * Immutable holder that pairs a received direction object with its receive information and the ID
 * of the handler it is addressed to; all three are fixed in the constructor and are only read
 * afterwards.
 */
package com.zenvitec.ns.direction;

/**
 * 受信したディレクション (ディレクション本体、受信情報、宛先ハンドラ ID)。
 */
public class NsReceivedDirection {
    private final Object m_direction;
    private final NsDirectionReceiveInfo m_receiveInfo;
    private final String m_targetHandlerID;

    public NsReceivedDirection(Object direction, NsDirectionReceiveInfo receiveInfo, String targetHandlerID) {
        m_direction = direction;
        m_receiveInfo = receiveInfo;
        m_targetHandlerID = targetHandlerID;
    }

    public Object direction() {
        return m_direction;
    }

    public NsDirectionReceiveInfo receiveInfo() {
        return m_receiveInfo;
    }

    public String targetHandlerID() {
        return m_targetHandlerID;
    }
}
