/*
 * Holds the string constants that the incoming and outgoing document-settings subconverters share:
 * the XML namespace, the file prefixes and extension, the model names, and the element, attribute
 * and value names. Both sides read these same values. Changing one therefore changes what is
 * written and what is accepted on reading, and files written before the change may no longer be
 * read.
 */
package com.zenvitec.cv.xml.docsettings;

public class CvDocSettingsDef {

	public static final String NAMESPACE_PREFIX = "";
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/documentsettings/1.0";

	public static final String FILE_PREFIX = "documentsettings";
	public static final String FILE_EXTENSION = "xml";

	public static final String THUMBNAIL_FILE_PREFIX = "docthumbnail";

	public static final String MODEL_DOCSETTINGS = "MMJNtDocumentSettings";
	/**
	 * Used as the model type name of the thumbnail sub-model and as the property name on both
	 * models. The outgoing converter also uses it as the thumbnail element name, so it must stay
	 * equal to ELEMENT_THUMBNAIL for written files to be read back.
	 */
	public static final String MODEL_THUMBNAIL = "thumbnail";

	public static final String ELEMENT_DOCSETTINGS = "document-settings";
	public static final String ELEMENT_PAGE_HEADER = "page-header";
	public static final String ELEMENT_PAGE_FOOTER = "page-footer";
	public static final String ELEMENT_THUMBNAIL = "thumbnail";
	public static final String ELEMENT_FRONT_COVER = "front-cover";

	public static final String ATTR_FORMAT = "format";
	public static final String ATTR_DATA = "data";
	public static final String ATTR_PRINT = "print";

	public static final String ATTR_VALUE = "value";
	public static final String ATTR_ALPHA = "alpha";
	/**
	 * Compared with equals on reading, so only these exact lower-case spellings are recognised;
	 * any other value leaves the boolean property unset.
	 */
	public static final String VALUE_FALSE = "false";
	public static final String VALUE_TRUE = "true";

	public static final String ELEMENT_TITLERULE = "titlerule";

	/* text unit style */

	public static final String PROPERTY_TEXT_UNIT_BORDER_STYLE = "textUnitBorderStyle";

	public static final String ELEMENT_DEFAULT_TEXT_UNIT_STYLE = "default-text-unit-style";

	public static final String ELEMENT_FONT_FAMILY = "font-family";
	public static final String ELEMENT_FONT_SIZE = "font-size";
	public static final String ELEMENT_CHAR_COLOR = "char-color";
	public static final String ELEMENT_LINE_HEIGHT = "line-height";
	public static final String ELEMENT_RULED_LINE = "ruled-line";

	public static final String ELEMENT_UNIT_BACKGROUND_COLOR = "unit-background-color";
	public static final String ELEMENT_UNIT_BORDER_STYLE = "unit-border-style";

}
