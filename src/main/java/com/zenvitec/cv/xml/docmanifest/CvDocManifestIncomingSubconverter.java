/*
 * Reads a note's manifest XML and builds the top-level note model from it. accept chooses the
 * model type (collaboration or plain note), has the context fill the item and records the model on
 * the context. convert then picks the manifest namespace from the context type, loads the file and
 * walks its children in a fixed order. Title, dates and the template flag go into a new docmeta
 * model, while settings, attachments, sqldbs, the sheet and recordings are each imported from
 * separate referenced files through the context's converter. The namespace and the collaboration
 * flag live in fields that convert sets and clears, so the parse methods work only inside a
 * convert call.
 */
package com.zenvitec.cv.xml.docmanifest;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvDocManifestIncomingSubconverter implements ICvSubconverter {

    /**
     * Namespace used for the child element lookups; null outside convert.
     */
    protected String m_namespaceURI = null;
    /**
     * True while converting under a collaboration context; it makes the sheet element optional and
     * lets MMJNsShareSettings be imported.
     */
    protected boolean m_isForCollabo = false;

    @Override
    public boolean accept(CvConvertItem item) {

        // Any other context type is refused here, and convert relies on this by casting without a
        // check.
        CvHayabusadocConvertContext context = CmUtils.as(item.context, CvHayabusadocConvertContext.class);
        if (context == null) {
            return false;
        }

        boolean isCollaboNote = false;

        if (context instanceof CvAtCollaboConvertContext) {
            isCollaboNote = true;
        } else {
            // For a non-collaboration context, the generateCollaboNote option can still select the
            // shared-note model type; a missing option leaves it false.
            Map<String, Object> ctxOptions = context.options;
            if (ctxOptions != null) {
                Object obj = ctxOptions.get(CvDocManifestDef.OPTION_GENERATE_COLLABO_NOTE);
                if (obj != null) {
                    isCollaboNote = CmUtils.toBool(obj);
                }
            }
        }

        String modelType;
        if (isCollaboNote) {
            modelType = CvCollaboManifestDef.MODELTYPE;
        } else {
            modelType = CvDocManifestDef.MODELTYPE;
        }

        context.fillIncomingItem(item, modelType);

        // accept thus changes the context even before convert runs.
        context.freenoteModel = item.model;

        return true;
    }

    @Override
    public void convert(CvConvertItem item) {

        CvHayabusadocConvertContext context = (CvHayabusadocConvertContext) item.context;

        // The namespace choice depends only on the context class, not on the generateCollaboNote
        // option, so a shared note selected by that option is still read with the plain-note
        // namespace.
        if (context instanceof CvAtCollaboConvertContext) {
            m_namespaceURI = CvCollaboManifestDef.NAMESPACE_URI_COLLABO;
            m_isForCollabo = true;
        } else {
            m_namespaceURI = CvDocManifestDef.NAMESPACE_URI_FREENOTE;
            m_isForCollabo = false;
        }

        try {
            // load manifest sheet
            File file = context.makeExternalFilePath(item.externalRef, false);
            // The root must be a manifest element in the chosen namespace; a manifest written in
            // the other namespace is rejected with CV0005.
            Document doc = XmlUtils.loadXMLFile(file);
            Element elem = XmlUtils.Incoming.getChildElementByName(doc, CvDocManifestDef.ELEMENT_MANIFEST,
                    m_namespaceURI);
            if (elem == null) {
                String msg = "not a manifest sheet file.";
                msg += " (no root element)";
                throw new CmException("CV0005", msg);
            }

            // parse manifest sheet xml.
            parseManifestElement(elem, item.model, context);

        } finally {
            // Cleared even when parsing throws, so a failed conversion does not leave
            // collaboration mode on for the next use of this instance.
            m_namespaceURI = null;
            m_isForCollabo = false;
        }
    }

    @Override
    public String getKey() {
        return CvDocManifestDef.FILE_PREFIX;
    }

    /**
     * Missing optional elements are skipped silently. An element that is present but lacks a
     * required attribute throws a CmException and stops the remaining steps.
     */
    void parseManifestElement(Element manifestElem, IModel freenoteModel, CvHayabusadocConvertContext context) {

        IModelManager modelManager = freenoteModel.getModelManager();

        freenoteModel.setVersion(CvDocManifestDef.MANIFEST_VERSION);

        // The docmeta model is attached even when title, dates and template are all absent, so the
        // note always carries a docmeta model.
        IModel docMetaModel = modelManager.newModel(CvDocManifestDef.MODEL_DOCMETA);
        freenoteModel.setProperty(CvDocManifestDef.PROPERTY_DOCMETADATA, docMetaModel);

        // title
        Element elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_TITLE,
                m_namespaceURI);
        if (elem != null) {
            parseTitleElement(elem, docMetaModel, context);
        }

        // create date
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_CREATE_DATE,
                m_namespaceURI);
        if (elem != null) {
            parseCreateDateElement(elem, docMetaModel, context);
        }

        // update date
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_UPDATE_DATE,
                m_namespaceURI);
        if (elem != null) {
            parseUpdateDateElement(elem, docMetaModel, context);
        }

        // template
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_TEMPLATE, m_namespaceURI);
        if (elem != null) {
            parseTemplateElement(elem, docMetaModel, context);
        }
        // settings
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_SETTINGS, m_namespaceURI);
        if (elem != null) {
            parseSettingsElement(elem, freenoteModel, context);
        }
        // attachments
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_ATTACHMENTS,
                m_namespaceURI);
        if (elem != null) {
            parseAttachmentsElement(elem, freenoteModel, context);
        }
        // sqldbs
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_SQLDBS, m_namespaceURI);
        if (elem != null) {
            parseSqldbsElement(elem, freenoteModel, context);
        }

        // sheet
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_SHEET, m_namespaceURI);
        // The sheet is mandatory for plain notes only; a collaboration manifest without it goes on
        // to recordings.
        if (elem != null) {
            parseSheetElement(elem, context);
        } else if (!m_isForCollabo) {
            throw new CmException("CV0007", "sheet element is not found.");
        }

        // recordings
        elem = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_RECORDINGS, m_namespaceURI);
        if (elem != null) {
            parseRecordingsElement(elem, freenoteModel, context);
        }
    }

    /**
     * When XmlUtils.isEmpty reports the text empty, no title property is set.
     */
    void parseTitleElement(Element titleElem, IModel docMetaModel, CvHayabusadocConvertContext context) {

        String str = titleElem.getTextContent();
        if (!XmlUtils.isEmpty(str)) {
            docMetaModel.setProperty(CvDocManifestDef.PROPERTY_TITLE, str);
        }
    }

    /**
     * Converts an ISO date string to a Unix timestamp stored as a double; a parse failure is
     * logged as an error and leaves create unset.
     */
    void parseCreateDateElement(Element createDateElem, IModel docMetaModel, CvHayabusadocConvertContext context) {

        String str = createDateElem.getTextContent();
        if (!XmlUtils.isEmpty(str)) {
            try {
                double val = TimeUtils.isoStringToUnixTimestamp(str);
                docMetaModel.setProperty(CvDocManifestDef.PROPERTY_CREATE, val);
            } catch (Exception e) {
                CmLog.error(e, "time String error. ");
            }
        }
    }

    /**
     * Same conversion as the create date, but a failure is only logged as a warning.
     */
    void parseUpdateDateElement(Element updateDateElem, IModel docMetaModel, CvHayabusadocConvertContext context) {

        String str = updateDateElem.getTextContent();
        if (!XmlUtils.isEmpty(str)) {
            try {
                double val = TimeUtils.isoStringToUnixTimestamp(str);
                docMetaModel.setProperty(CvDocManifestDef.PROPERTY_UPDATE, val);
            } catch (Exception e) {
                CmLog.warn("time String error. " + e.toString());
            }
        }
    }

    /**
     * Only the literal strings true and false set the template flag; any other value, such as yes,
     * leaves it unset.
     */
    void parseTemplateElement(Element templateElem, IModel docMetaModel, CvHayabusadocConvertContext context) {

        String str = templateElem.getAttribute(CvDocManifestDef.ATTR_VALUE);
        if (!XmlUtils.isEmpty(str)) {
            if (CvDocManifestDef.VALUE_TRUE.equals(str)) {
                docMetaModel.setProperty(CvDocManifestDef.PROPERTY_TEMPLATE, true);
            } else if (CvDocManifestDef.VALUE_FALSE.equals(str)) {
                docMetaModel.setProperty(CvDocManifestDef.PROPERTY_TEMPLATE, false);
            }
        }
    }

    /**
     * A versioned settings model is attached even if there are no setting children; each setting
     * child then adds one named property.
     */
    void parseSettingsElement(Element settingsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {

        IModelManager modelManager = freenoteModel.getModelManager();
        IModel settingsModel = modelManager.newModel(CvDocManifestDef.MODEL_SETTINGS);
        settingsModel.setVersion(CvDocManifestDef.SETTINGS_VERSION);
        freenoteModel.setProperty(CvDocManifestDef.PROPERTY_SETTINGS, settingsModel);

        NodeList children = XmlUtils.Incoming.listChildElementsByName(settingsElem, CvDocManifestDef.ELEMENT_SETTING,
                m_namespaceURI);
        if (children != null) {
            int count = children.getLength();
            for (int i = 0; i < count; i++) {
                Node child = children.item(i);
                if (child != null && child instanceof Element) {
                    Element settingElem = (Element) child;
                    parseSettingElement(settingElem, settingsModel, context);
                }
            }
        }
    }

    /**
     * The name attribute becomes the property key, and the ref attribute names the file imported
     * through the context's converter, whose result becomes the property value.
     */
    void parseSettingElement(Element settingElem, IModel settingsModel, CvHayabusadocConvertContext context) {

        String docsettingName = settingElem.getAttribute(CvDocManifestDef.ATTR_NAME);
        if (XmlUtils.isEmpty(docsettingName)) {
            throw new CmException("CV0008", "name attribute is not found in setting element.");
        }

        // In a plain-note conversion the share-settings entry is skipped before its ref is
        // checked, so a missing ref there does not throw.
        if (!m_isForCollabo && docsettingName.equals("MMJNsShareSettings")) {
            // MMJNsShareSettings is not converted in FreeNote.
            return;
        }

        String modelRefPath = settingElem.getAttribute(CvDocManifestDef.ATTR_REF);
        if (XmlUtils.isEmpty(modelRefPath)) {
            throw new CmException("CV0009", "ref attribute is not found in setting element.");
        }

        IModel modelLoaded = context.converter.importModels(modelRefPath, context);

        settingsModel.setProperty(docsettingName, modelLoaded);
    }

    /**
     * Imports the referenced attachments file and stores the returned model under attachments; a
     * missing ref throws CV0010.
     */
    void parseAttachmentsElement(Element attachmentsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {

        String modelRefPath = attachmentsElem.getAttribute(CvDocManifestDef.ATTR_REF);
        if (XmlUtils.isEmpty(modelRefPath)) {
            throw new CmException("CV0010", "ref attribute is not found in attachments element.");
        }

        IModel attachModels = context.converter.importModels(modelRefPath, context);

        freenoteModel.setProperty(CvDocManifestDef.PROPERTY_ATTACHMENTS, attachModels);
    }

    /**
     * The imported sheet model is not stored here; only the effect of the import is used.
     */
    void parseSheetElement(Element sheetElem, CvHayabusadocConvertContext context) {

        String sheetRefPath = sheetElem.getAttribute(CvDocManifestDef.ATTR_REF);
        if (XmlUtils.isEmpty(sheetRefPath)) {
            throw new CmException("CV0011", "ref attribute is not found in sheet element.");
        }
        context.converter.importModels(sheetRefPath, context);
    }

    /**
     * The ref is imported before version and datakind are validated, so a missing version or
     * datakind throws after the import has already run. A non-numeric version, for example 1a,
     * throws NumberFormatException from Integer.parseInt.
     */
    void parseSqldbsElement(Element sqldbsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {

        String sqldbRefPath = sqldbsElem.getAttribute(CvDocManifestDef.ATTR_REF);
        if (XmlUtils.isEmpty(sqldbRefPath)) {
            throw new CmException("CV0012", "ref attribute is not found in sqldbs element.");
        }

        IModel ctagsModel = context.converter.importModels(sqldbRefPath, context);

        String version = sqldbsElem.getAttribute(CvDocManifestDef.ATTR_VERSION);
        if (XmlUtils.isEmpty(version)) {
            throw new CmException("CV0013", "version attribute is not found in sqldbs element.");
        }
        ctagsModel.setVersion(Integer.parseInt(version));

        String datakind = sqldbsElem.getAttribute("datakind");
        if (XmlUtils.isEmpty(datakind)) {
            throw new CmException("CV0014", "datakind attribute is not found in sqldbs element.");
        }
        ctagsModel.setProperty("datakind", datakind);

        freenoteModel.setProperty(CvDocManifestDef.PROPERTY_CTSQLDB, ctagsModel);
    }

    /**
     * Recordings share the CV0010 code with the attachments check and are stored under the literal
     * property recordings.
     */
    void parseRecordingsElement(Element recordingsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {

        String modelRefPath = recordingsElem.getAttribute(CvDocManifestDef.ATTR_REF);
        if (XmlUtils.isEmpty(modelRefPath)) {
            throw new CmException("CV0010", "ref attribute is not found in recordings element.");
        }

        IModel recModels = context.converter.importModels(modelRefPath, context);

        freenoteModel.setProperty("recordings", recModels);
    }

}
