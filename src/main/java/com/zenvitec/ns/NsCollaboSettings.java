/*
 * Reads and writes collaboration settings as properties of one model owned by the `Settings` base
 * class. Room credentials and owner fields are plain properties. Nicknames are a dictionary keyed
 * by user and room. Per-booth received sequence numbers live in a child map model. Outgoing
 * payloads form a queue of child models under a node, walked through handles. A list of updated
 * booth IDs is kept free of duplicates and can be pruned against a current ID list. List and map
 * getters may return fresh containers, so each mutator writes the container back to the model.
 */
package com.zenvitec.ns;

import com.zenvitec.cm.Blob;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NsCollaboSettings extends Settings {
    public static final String MMJNS_COLLABO_SETTINGS_NICKNAME_KEY_SEPARATOR = "@";

    public String getRoomId() {
        return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID);
    }

    public void setRoomId(String roomId) {
        getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID, roomId);
    }

    public String getRoomPassword() {
        return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_PASSWORD);
    }

    public void setRoomPassword(String roomPassword) {
        getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_PASSWORD, roomPassword);
    }

    public String getCompanyId() {
        return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID);
    }

    public void setCompanyId(String companyId) {
        getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID, companyId);
    }

    public String getOwnerDcUserId() {
        return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_DCUSERID);
    }

    public void setOwnerDcUserId(String roomOwnerUserId) {
        getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_DCUSERID, roomOwnerUserId);
    }

    public String getOwnerNickName() {
        return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_NICKNAME);
    }

    public void setOwnerNickName(String ownerNickName) {
        getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_NICKNAME, ownerNickName);
    }

    public int getSeedRevision() {
        return getModel().getPropertyAsInt(MMJNS_MODELPROP_COLLABOSETTINGS_SEED_REVISION, 0);
    }

    public void setSeedRevision(int seedRevision) {
        getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SEED_REVISION, seedRevision);
    }

    public NsCollaboSettings(SettingsManager settingsManager, String settingsType, IModel model) {
        super(settingsManager, settingsType, model);
    }

    public static void buildInitModel(IModel model) {
        // Stamps only the version; every other property is added later, when its setter is first
        // called.
        model.setVersion(MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_LATEST);
    }

    public void overwriteBasicSettingsFrom(NsCollaboBasicSettings settings) {
        // Copies all four fields, so null values in the source overwrite stored ones.
        setRoomId(settings.roomId);
        setRoomPassword(settings.roomPassword);
        setCompanyId(settings.companyId);
        setOwnerDcUserId(settings.ownerDcUserId);
    }

    public static String makeNickNamesMapKeyForUserID(String userID, String roomID) {
        // Joins the IDs with the separator; for example, user "u1" in room "r9" gives "u1@r9".
        return String.format("%s%s%s", userID, MMJNS_COLLABO_SETTINGS_NICKNAME_KEY_SEPARATOR, roomID);
    }

    public Map getNickNamesMap() {
        Map map = _model.getPropertyAsDictionary(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES);

        if (map == null) {
            // A missing dictionary yields a new empty map that is not stored; callers must write
            // it back to keep changes.
            map = new HashMap();
        }

        return map;
    }

    public void addNickName(String nickName, String userID, String roomID) {
        String key = makeNickNamesMapKeyForUserID(userID, roomID);
        Map map = getNickNamesMap();
        map.put(key, nickName);
        // Written back explicitly, because the map may be the detached empty map created above.
        _model.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES, map);
    }

    public void removeNickNameForUserID(String userID, String roomID) {
        String key = makeNickNamesMapKeyForUserID(userID, roomID);
        Map map = _model.getPropertyAsDictionary(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES);

        // If no dictionary is stored there is nothing to remove, so nothing is written.
        if (map != null) {
            map.remove(key);
            _model.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES, map);
        }
    }

    public void setLastReceivedSequenceNo(long sequenceNo, String boothID) {
        IModelManager modelManager = getModel().getModelManager();
        IModel model = getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED);

        // The map model is created lazily on the first write and attached before the value is set.
        if (model == null) {
            model = modelManager.newModel("map");
            getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED, model);
        }

        model.setProperty(boothID, sequenceNo);
    }

    public long lastReceivedSequenceNoForBooth(String boothID) {
        // -1 means nothing has been received for the booth; the same value is returned if the map
        // model or the booth entry is missing.
        long sequenceNo = -1;
        IModel model = getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED);

        if (model != null) {
            sequenceNo = model.getPropertyAsInt(boothID, -1);
        }

        return sequenceNo;
    }

    /**
     * Appends the payload as the last child of the sending node. A null ripOffSize leaves that
     * property absent. The returned handle wraps the new child.
     */
    public NsCollaboSettingsSendingDataHandle addSendingData(byte[] data, String boothID, boolean sendBack, String ripOffSize) {
        IModelManager modelManager = getModel().getModelManager();
        IModel sendingModel = getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING);

        if (sendingModel == null) {
            // The sending node is created on first use and attached to the settings model.
            sendingModel = modelManager.newModel("node");
            getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING, sendingModel);
        }

        IModel dataModel = modelManager.newModel(MMJNS_MODELTYPE_COLLABOSETTINGS_SENDING_DATA);
        dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_DATA, new Blob(data, "application/octet-stream"));
        dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_BOOTHID, boothID);
        dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_SENDBACK, sendBack);

        if (ripOffSize != null) {
            dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_RIP_OFF_SIZE, ripOffSize);
        }

        sendingModel.add(dataModel);
        return new NsCollaboSettingsSendingDataHandle(dataModel);
    }

    public void removeSendingData(NsCollaboSettingsSendingDataHandle dataHandle) {
        IModel dataModel = dataHandle.dataModel;
        IModel sendingModel = getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING);
        if (sendingModel != null) {
            // Detaches and then destroys the model. When iterating, call `nextSendingData` before
            // removing the current handle.
            sendingModel.remove(dataModel);
            dataModel.destroy();
        }
    }

    public NsCollaboSettingsSendingDataHandle nextSendingData(NsCollaboSettingsSendingDataHandle handle) {
        IModel dataModel = null;
        // A null handle, or a handle with no model, restarts from the first queued item.
        IModel prevDataModel = handle != null ? handle.dataModel : null;

        if (prevDataModel != null) {
            dataModel = prevDataModel.getNextSibling();
        } else {
            IModel sendingModel = getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING);

            if (sendingModel != null) {
                dataModel = sendingModel.getFirstChild();
            }
        }

        // Returns null when the queue is empty or the end has been passed.
        return dataModel != null ? new NsCollaboSettingsSendingDataHandle(dataModel) : null;
    }

    public void addUpdatedBoothId(String boothID) {
        List<Object> array = getUpdatedBoothIdArray();
        // Duplicates are ignored, and the list is written back only when it actually changes.
        if (!array.contains(boothID)) {
            array.add(boothID);
            getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS, array);
        }
    }

    public boolean removeUpdatedBoothId(String boothID) {
        boolean result = false;
        List<Object> array = getUpdatedBoothIdArray();
        if (array.contains(boothID)) {
            // Removes the ID by object equality. It returns true only if the ID was present.
            array.remove(boothID);
            getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS, array);
            result = true;
        }
        return result;
    }

    public boolean containsUpdatedBoothIdArray(String boothID) {
        List<Object> array = getUpdatedBoothIdArray();
        return array.contains(boothID);
    }

    public boolean existUpdatedBooth() {
        List<Object> array = getUpdatedBoothIdArray();
        return (array.size() > 0);
    }

    List<Object> getUpdatedBoothIdArray() {
        // A missing property yields a new empty list that is not stored; the mutators above write
        // it back.
        List<Object> list = getModel().getPropertyAsList(MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS);

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    public boolean validateUpdatedBoothIdArray(List<Object> pageIdArray) {
        boolean bRet = false;

        // Iterates over a copy, because `removeUpdatedBoothId` rewrites the stored list during the
        // loop.
        ArrayList<Object> array = new ArrayList<>(getUpdatedBoothIdArray());
        Iterator<Object> itr = array.iterator();

        while (itr.hasNext()) {
            String pageId = (String) itr.next();

            // Drops each stored ID that is absent from the given list; for example, stored [a, b,
            // c] checked against [a, c] removes b and returns true.
            if (pageIdArray.contains(pageId) == false) {
                if (removeUpdatedBoothId(pageId)) {
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    // User Data Key
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID = "roomId";
    /**
     * Same key as `MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID`, so both name one property.
     */
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_CONSUMER = "roomId";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_BIZ = "roomIdForBiz";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_PASSWORD = "roomPassword";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID = "companyId";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_DCUSERID = "ownerDcUserId";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_NICKNAME = "ownerNickName";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_SEED_REVISION = "seedRevision";

    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES = "nicknames";

    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED = "received";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_SENDING = "sending";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS = "updatedBoothIds";

    static public final String MMJNS_MODELTYPE_COLLABOSETTINGS_SENDING_DATA = "shareSendingData";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_DATA = "data";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_BOOTHID = "boothID";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_SENDBACK = "sendBack";
    static public final String MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_RIP_OFF_SIZE = "ripOffSize";

    // Parameters
    static public final int MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_LATEST = 1;
    static public final String MMJNS_COLLABO_SETTINGS_TYPE = "MMJNsShareSettings";
}
