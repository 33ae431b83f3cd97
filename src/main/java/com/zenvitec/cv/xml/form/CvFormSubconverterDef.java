/*
 * Holds the constants that identify form conversion: the model type and element name used as
 * subconverter keys and passed to the directory context, and the file type for output. It also
 * holds form file naming, namespace and form property names.
 */
package com.zenvitec.cv.xml.form;

public class CvFormSubconverterDef {

	// ------------------------------------------------------------------------
	//! @name XML settings
	// ------------------------------------------------------------------------
	//@{
	public static final String XML_TYPE = "xml";						//!< XML file type
	public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";	//!< XML processing instruction
	public static final String NAMESPACE_PREFIX = "";									//!< namespace prefix
	/**
	 * The serializers write and look up elements under CvFormSerializerDef.NAMESPACE_URI, not this
	 * one.
	 */
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/form/1.0";	//!< namespace uri
	/**
	 * Key of the incoming form subconverter and the element name given to the context by the
	 * outgoing one.
	 */
	public static final String ELEMENT_FORM = "form";
	public static final String FILE_PREFIX = "form";
	public static final String FILE_EXTENSION = "xml";
	//@}
	// ------------------------------------------------------------------------
	//! @name Form Properties
	// ------------------------------------------------------------------------
	//@{
	public static final String MODEL_FORM = "$bgform";		//!< form model type
	public static final String PROPERTY_WIDTH = "width";
	public static final String PROPERTY_HEIGHT = "height";
	public static final String PROPERTY_UNIT_ID = "unitId";
	//@}
	// ------------------------------------------------------------------------
	//! @name Attribute Names
	// ------------------------------------------------------------------------
	//@{
	public static final String ATTR_UNIT_ID = "unit-id";
	//@}

}
