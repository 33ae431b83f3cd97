/*
 * Names shared by the value-list readers and writers: the element name for each kind of value, the
 * key and value attributes, and the literal text that booleans are written as.
 */
package com.zenvitec.cv.xml.valuelist;

public class CvValueListDef
{
    public static final String XML_TYPE = "xml";
    public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";

    public static final String ELEMENT_VALUE_LIST = "value-list";
    public static final String ELEMENT_ARRAY_VALUE = "array-value";
    public static final String ELEMENT_BOOLEAN_VALUE = "boolean-value";
    public static final String ELEMENT_MAP_VALUE = "map-value";
    public static final String ELEMENT_NULL_VALUE = "null-value";
    public static final String ELEMENT_NUMBER_VALUE = "number-value";
    public static final String ELEMENT_STRING_VALUE = "string-value";
    
    public static final String ATTR_VALUE = "value";
    
    public static final  String ATTR_KEY = "key";

    /**
     * The outgoing writer emits exactly one of these two strings for a Boolean, and the reader
     * passes the attribute text to CmUtils.toBool.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
}
