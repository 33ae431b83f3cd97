/*
 * Edit engine for shared (collabo) documents, built on the Freenote engine. It answers two extra
 * metadata keys, collaboCompanyId and collaboRoomId, from the document settings stored under
 * MMJNsShareSettings. Every other key goes on through the Freenote lookup and then the base
 * lookup. Creating a new document of this kind is refused.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.NsCollaboSettings;

public class NtDocumentEditEngineForCollabo extends NtDocumentEditEngineForFreenote {

    //-----------------------------------------------------------------------------------------
    // initializer
    //-----------------------------------------------------------------------------------------

    public NtDocumentEditEngineForCollabo(IModelManager modelManager, String type) {
        super(modelManager, type);

        return;
    }

    //-----------------------------------------------------------------------------------------
    // create new empty document
    //-----------------------------------------------------------------------------------------

    @Override
    public void makeNewDocument() {
        throw new CmException("AP0071", "cannot create new collabo document.");
    }

    public Object metaDataForKey(String key) {
        if ("collaboCompanyId".equals(key)) {
            return getMetaCompanyId();
        } else if ("collaboRoomId".equals(key)) {
            return getMetaRoomId();
        } else {
            return super.metaDataForKey(key);
        }
    }

    public String getMetaCompanyId() {
        NsCollaboSettings settings = collaboSettings();
        // Null settings give null rather than an exception; the room ID getter below behaves the
        // same way.
        return settings != null ? settings.getCompanyId() : null;
    }

    public String getMetaRoomId() {
        NsCollaboSettings settings = collaboSettings();
        return settings != null ? settings.getRoomId() : null;
    }

    public NsCollaboSettings collaboSettings() {
        SettingsManager settingsManager = getDocSettingsManager();
        // The settings manager is created on first use. The stored settings are cast to
        // NsCollaboSettings, so a null entry gives null and an entry of another type throws
        // ClassCastException.
        return settingsManager != null ? (NsCollaboSettings) settingsManager.getSettings("MMJNsShareSettings") : null;
    }
}
