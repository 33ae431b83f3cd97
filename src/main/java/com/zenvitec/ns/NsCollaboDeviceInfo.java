/*
 * Keeps one shared record of this device's collaboration identity: ID, code, nickname and accepted
 * licence version. It reads these from `NtUserDefaults` once, when the class is loaded. Each
 * setter updates the field and writes the value straight back under its own key. `valid()` first
 * fetches the latest licence version from `NtSysInfoManager`. It then decides whether the identity
 * is complete and the accepted version is current.
 */
package com.zenvitec.ns;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;

public class NsCollaboDeviceInfo {
    /**
     * Created eagerly, so the stored values are loaded the first time the class is used.
     */
    private static NsCollaboDeviceInfo s_sharedInstance = new NsCollaboDeviceInfo();
    String m_deviceId;        // デバイス ID
    String m_deviceCode;        // デバイスコード
    String m_nickName;        // ニックネーム
    int m_confirmEULAVersion;    // 同意済みの使用許諾書バージョン
    int m_latestEULAVersion;    // 最新の使用許諾書バージョン

    private NsCollaboDeviceInfo() {
        // Stays 0 until `valid()` reads a version, so `isConformLatestEULA` passes for any
        // non-negative confirmed version until then.
        m_latestEULAVersion = 0;
        loadDeviceInfo();
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public void setDeviceId(String deviceId) {
        m_deviceId = deviceId;
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        userDefaults.setValue("CollaboDeviceId", m_deviceId);
    }

    public String getDeviceCode() {
        return m_deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        m_deviceCode = deviceCode;
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        userDefaults.setValue("CollaboDeviceCode", m_deviceCode);
    }

    public String getNickName() {
        return m_nickName;
    }

    public void setNickName(String nickName) {
        m_nickName = nickName;
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        userDefaults.setValue("CollaboNickName", m_nickName);
    }

    public int getConfirmEULAVersion() {
        return m_confirmEULAVersion;
    }

    public void setConfirmEULAVersion(int confirmEULAVersion) {
        m_confirmEULAVersion = confirmEULAVersion;
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        userDefaults.setValue("CollaboConfirmEULAVersion", m_confirmEULAVersion);
    }

    public int getLatestEULAVersion() {
        return m_latestEULAVersion;
    }

    public static NsCollaboDeviceInfo getInstance() {
        return s_sharedInstance;
    }

    void loadDeviceInfo() {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        m_deviceId = userDefaults.getStringValue("CollaboDeviceId");
        m_deviceCode = userDefaults.getStringValue("CollaboDeviceCode");
        m_nickName = userDefaults.getStringValue("CollaboNickName");
        // A missing entry reads as 0, meaning no version has been accepted.
        m_confirmEULAVersion = userDefaults.getIntValue("CollaboConfirmEULAVersion", 0);
    }

    public boolean valid() {
        // Starts an asynchronous refresh, then polls every 500 ms until the state is no longer
        // pending; this call blocks the calling thread while it waits.
        NtSysInfoManager.updateStateAsync();
        // システム情報の取得が終わるまで待つ
        while (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_PENDING) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        String latestEULAVersionS = NtSysInfoManager.GetStringData("share_EULA_version");
        // If no version string is returned, the previously read latest version is kept.
        if (latestEULAVersionS != null) {
            m_latestEULAVersion = Integer.parseInt(latestEULAVersionS);
        }

        // Any null field fails the check; an empty string makes the length product zero, so the
        // result is false.
        return (isConformLatestEULA() && m_deviceId != null && m_deviceCode != null && m_nickName != null
                && (m_deviceId.length() * m_deviceCode.length() * m_nickName.length() > 0));
    }

    public boolean isConformLatestEULA() {
        // For example, confirmed 2 against latest 3 fails, 3 against 3 passes, and a negative
        // confirmed value always passes.
        return m_confirmEULAVersion < 0 || m_confirmEULAVersion >= m_latestEULAVersion;
    }
}
