/*
 * Read accessors over one queued outgoing payload model created by
 * `NsCollaboSettings.addSendingData`. The public model reference also lets that class find the
 * next item and remove this one.
 */
package com.zenvitec.ns;

import com.zenvitec.cm.Blob;
import com.zenvitec.df.model.IModel;

/**
 * Wrapper Class for sending data in NsCollaboSettings
 */

public class NsCollaboSettingsSendingDataHandle {

    public IModel dataModel;

    public NsCollaboSettingsSendingDataHandle(IModel dataModel) {
        this.dataModel = dataModel;
    }

    public byte[] getData() {
        Blob blobData = dataModel.getPropertyAsBlob(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_DATA);
        // Returns null when no payload blob is stored.
        return (blobData != null) ? blobData.getData() : null;
    }

    public String getBoothID() {
        return dataModel.getPropertyAsString(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_BOOTHID);
    }

    public boolean isSendBack() {
        // A missing flag reads as true.
        return dataModel.getPropertyAsBool(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_SENDBACK, true);
    }

    public String getRipOffSize() {
        // Null when the payload was queued without a rip-off size.
        return dataModel.getPropertyAsString(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_RIP_OFF_SIZE);
    }
}
