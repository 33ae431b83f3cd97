/*
 * Names the elements, attributes, options, properties and model types used when reading or writing
 * a note's document manifest XML, plus its version numbers. The incoming reader looks up child
 * elements by these names in the manifest namespace and stores parsed values on the model
 * properties named here.
 */
package com.zenvitec.cv.xml.docmanifest;

public class CvDocManifestDef {
    public static final String NAMESPACE_URI_FREENOTE = "http://xmlns.zenvitec.com/noteanytime/docmanifest/1.0";
    public static final String NAMESPACE_PREFIX = "";
    /**
     * Model type given to the top-level note model when the conversion is not a collaboration
     * note; collaboration notes use the shared-note type instead.
     */
    public static final String MODELTYPE = "$freenote";

    public static final String ELEMENT_MANIFEST = "manifest";
    public static final String ELEMENT_GENERATOR = "generator";
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_PRODUCT = "product";

    public static final String ELEMENT_TITLE = "title";
    public static final String ELEMENT_CREATE_DATE = "create-date";
    public static final String ELEMENT_UPDATE_DATE = "update-date";
    public static final String ELEMENT_TEMPLATE = "template";
    public static final String ELEMENT_SETTINGS = "settings";
    public static final String ELEMENT_SETTING = "setting";
    public static final String ELEMENT_ATTACHMENTS = "attachments";
    public static final String ELEMENT_SQLDBS = "sqldbs";
    public static final String ELEMENT_RECORDINGS = "recordings";

    public static final String ELEMENT_SHEET = "sheet";
    public static final String ELEMENT_THUMBNAIL = "thumbnail";
    public static final String ATTR_REF = "ref";
    public static final String ATTR_VALUE = "value";

    public static final String FILE_PREFIX = "manifest";
    public static final String FILE_EXTENSION = "xml";

    /**
     * Both versions are stamped on models as they are read: the manifest version on the top-level
     * note model, and the settings version on the settings model.
     */
    public static final int MANIFEST_VERSION = 1;
    public static final int SETTINGS_VERSION = 1;

    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    public static final String MODEL_DOCMETA = "docmeta";

    /**
     * Context option key; a true value makes the reader treat a non-collaboration context as a
     * collaboration note when choosing the model type.
     */
    public static final String OPTION_GENERATE_COLLABO_NOTE = "generateCollaboNote";
    public static final String OPTION_OVERWRITE_UPDATE_DATE = "overwriteUpdateDate";
    public static final String OPTION_GENERATOR = "generator";
    public static final String OPTION_GENERATOR_NAME = "name";
    public static final String OPTION_GENERATOR_PRODUCT = "product";
    public static final String OPTION_GENERATOR_VERSION = "version";

    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_CREATE = "create";
    public static final String PROPERTY_UPDATE = "update";
    public static final String PROPERTY_TEMPLATE = "template";
    public static final String PROPERTY_DOCMETADATA = "docMetaData";
    public static final String PROPERTY_SETTINGS = "settings";
    public static final String PROPERTY_ATTACHMENTS = "attachments";
    /**
     * Property on the top-level note model that receives the imported sqldbs model.
     */
    public static final String PROPERTY_CTSQLDB = "CT_SQLDB";
    public static final String PROPERTY_MMJNTDOCUMENTSETTINGS = "MMJNtDocumentSettings";

    public static final String MODEL_SETTINGS = "settings";
    public static final String MODEL_ATTACHMENTS = "attachments";
}
