/*
 * Holds four room connection values. `NsCollaboSettings.overwriteBasicSettingsFrom` copies them
 * into stored settings.
 */
package com.zenvitec.ns;

public class NsCollaboBasicSettings {
    /**
     * companyId	会社ID
     */
    public String companyId;
    /**
     * 	roomId	ルームID
     */
    public String roomId;
    /**
     * 	roomPassword ルームパスワード
     */
    public String roomPassword;
    /**
     * 	オーナーのユーザーID
     */
    public String ownerDcUserId;

    public NsCollaboBasicSettings(String roomId, String roomPassword, String ownerDcUserId) {
        // The three-argument form leaves companyId null, so copying these settings clears any
        // stored company ID.
        this(roomId, roomPassword, ownerDcUserId, null);
    }

    public NsCollaboBasicSettings(String roomId, String roomPassword, String ownerDcUserId, String companyId) {
        this.roomId = roomId;
        this.roomPassword = roomPassword;
        this.companyId = companyId;
        this.ownerDcUserId = ownerDcUserId;
    }
}
