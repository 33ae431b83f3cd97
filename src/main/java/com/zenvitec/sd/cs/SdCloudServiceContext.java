/*
 * Holds the drive id, fixed at construction, plus a home directory and maintenance text that may
 * be set later; SdCloudService reads the drive id from it for every drive command path.
 */
package com.zenvitec.sd.cs;

/**
 * サービスの実行時に必要となるDCセッションの情報の保持クラス。
 *
 */
public class SdCloudServiceContext {
    // 保存時に使用したドライブID
    private String                  m_driveId;
    
    // システムディレクトリ
    private String                  m_homeDir;

    // メンテナンス情報
    private String   m_maintenanceText;

    public SdCloudServiceContext(String driveId) {
        m_driveId = driveId;
    }
    public String getDriveId() {
        return m_driveId;
    }
    public String getHomeDir() {
        return m_homeDir;
    }
    public void setHomeDir(String value) {
        m_homeDir = value;
    }
    public String getMaintenanceText() {
        return m_maintenanceText;
    }
    public void setMaintenanceText(String value) {
        m_maintenanceText = value;
    }
}
