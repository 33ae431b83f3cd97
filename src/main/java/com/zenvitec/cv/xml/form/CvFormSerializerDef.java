/*
 * Names the namespace, element names and attribute names that the incoming and outgoing form
 * serializers use, so both sides read and write the same vocabulary.
 */
package com.zenvitec.cv.xml.form;

/**
 シリアライザの定義用クラス
 */
public class CvFormSerializerDef {

	/** namespace */
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/serializer/1.0";

	public static final String ELEM_MODEL = "model";
	public static final String ELEM_PROPERTY = "property";
	public static final String ELEM_PROPERTIES = "properties";
	public static final String ELEM_CHILDREN = "children";
	/**
	 * Used both as an element name and as the value of a property's or item's type attribute.
	 */
	public static final String ELEM_MODELREF = "model-reference";
	public static final String ATTR_VERSION = "version";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_ID = "id";
}
