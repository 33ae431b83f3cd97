package com.zenvitec.cv.xml.drawelements;

/**
 * String constants shared by the incoming and outgoing draw-elements converters, so both sides
 * read and write the same names.
 */
public class CvDrawElementDef {
    // XML file type
    public static final String XML_TYPE = "xml";
    // XML processing instruction
    public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";
    
    // current file prefix
    public static final String FILE_PREFIX = "drawelements3";
    // old and intermediate file prefixes
    public static final String FILE_PREFIX_OLD = "drawelements";
    /**
     * Written instead of FILE_PREFIX when the model version is 4, so older readers still find
     * their file.
     */
    public static final String FILE_PREFIX_NEW = "drawelements2";
    // XML file extension
    public static final String FILE_EXTENSION = XML_TYPE;
    
    /**
     * Prefix paired with NAMESPACE_URI; the URI, not the prefix, is what lookups match on.
     */
    public static final String NAMESPACE_PREFIX = "de";
    public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/drawelements/1.0";
    // root element
    public static final String ELEMENT_DRAWELEMENTS = "drawelements";
    
    // attributes
    public static final String ATTR_VERSION = "version";
    /**
     * Attribute names are the short forms; the model property names below differ, e.g. "w" maps to
     * "width".
     */
    public static final String ATTR_X = "x";
    public static final String ATTR_Y = "y";
    public static final String ATTR_WIDTH = "w";
    public static final String ATTR_HEIGHT = "h";
    
    // model type
    public static final String MODEL_DRAWELEMENTS = "drawelements";
    // Model type (styles)
    public static final String MODEL_DRAWSTYLES = "S";
    // properties
    public static final String PROP_MODELVERSION = "modelVersion";   // Draw module version
    public static final String PROP_VERSION = "version";
    public static final String PROP_X = "x";
    public static final String PROP_Y = "y";
    public static final String PROP_WIDTH = "width";
    public static final String PROP_HEIGHT = "height";
    // property name of the child model list
    public static final String MMJNT_MODELPROP_PDUTIL_OWNER_MODELS = "models";
}
