/*
 * Immutable event carrying the collaborating user whose property changed, plus its key and new
 * value; the fields are set once in the constructor and exposed only through getters.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.ns.NsCollaboUserInfo;

/**
 * 他のユーザーのプロパティ (ChangeProperty) が変更されたときのイベント。
 */
public class NsUserPropertyChangedEvent {
    private final NsCollaboUserInfo m_userInfo;
    private final String m_key;
    private final String m_value;

    public NsUserPropertyChangedEvent(NsCollaboUserInfo userInfo, String key, String value) {
        m_userInfo = userInfo;
        m_key = key;
        m_value = value;
    }

    public NsCollaboUserInfo getUserInfo() {
        return m_userInfo;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }
}
