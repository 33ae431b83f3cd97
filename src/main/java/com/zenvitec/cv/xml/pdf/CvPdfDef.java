/*
 * Holds the string constants shared by the incoming and outgoing PDF subconverters: the external
 * file prefix and extension, the model key, the element and attribute names of the XML layout, and
 * the namespace and XML declaration settings.
 */
package com.zenvitec.cv.xml.pdf;

public class CvPdfDef {
	static public final String FILE_PREFIX = "pdf";
	static public final String FILE_EXTENSION = "xml";
	
	/**
	 * Model key given to fillIncomingItem on the way in and returned by the outgoing
	 * subconverter's getKey.
	 */
	static public final String MODEL_PDF = "$pdf";
	
	static public final String ELEMENT_PDF = "pdf";
	static public final String ELEMENT_PDF_DATA = "pdf-data";
	static public final String ELEMENT_POSITION = "position";
	static public final String ELEMENT_DIMENSION = "dimension";
	
	static public final String ATTR_ATTACHMENT_TICKET = "attachment-ticket";
	static public final String ATTR_PAGE = "page";
	static public final String ATTR_OFFSET_X = "offset-x";
	static public final String ATTR_OFFSET_Y = "offset-y";
	static public final String ATTR_SCALE = "scale";
	static public final String ATTR_ORIENTATION = "orientation";
	static public final String ATTR_UNIT_ID = "unit-id";
	
	static public final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/pdf/1.0";
	static public final String NAMESPACE_PREFIX = "";
	/**
	 * XML_TYPE reuses the file extension, so changing FILE_EXTENSION changes both.
	 */
	static public final String XML_TYPE = FILE_EXTENSION;
	static public final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";
}
