/*
 * Holds the shared names for the background-image XML: its namespace, element and attribute names,
 * the text values for each background style, the file prefix and the model name. The incoming and
 * outgoing bgimage subconverters both use these constants to map model properties to and from XML.
 */
package com.zenvitec.cv.xml.bgimage;

public class CvBGImageDef
{
	// ===============================================
	//
	//	XMLスキーマで使用するための情報
	//
	// ===============================================

	// XMLのスキーマ情報
	public static final String XML_PROCINSTRUCTION	= "version=\"1.0\" encoding=\"utf-8\"";
	
	// XMLのネームスペース情報
	public static final String NAMESPACE_URI		= "http://xmlns.zenvitec.com/noteanytime/bgimage/1.0";
	public static final String NAMESPACE_PREFIX		= "";

	// 要素
	public static final String ELEMENT_IMAGE = "bgimage";
	/**
	 * The attachment-ticket attribute on this element holds the model's imageTicket, which names
	 * an attachment ticket and not the image bytes.
	 */
	public static final String ELEMENT_IMAGE_DATA = "image-data";
	public static final String ELEMENT_BGSTYLE = "bgstyle";
	public static final String ELEMENT_BGCOLOR = "bgcolor";
	public static final String ELEMENT_OPACITY = "opacity";
	public static final String ELEMENT_COLOR_OPACITY = "color-opacity";

	// 属性
	public static final String ATTR_ATTACHMENT_TICKET = "attachment-ticket";
	public static final String ATTR_STYLE = "style";
	public static final String ATTR_COLOR = "color";
	/**
	 * The single attribute used by both <opacity> and <color-opacity> to hold their numeric value.
	 */
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_UNIT_ID = "unit-id";

	// 値
	public static final String VALUE_FIT_TO_PAPER = "fit-to-paper";
	/**
	 * Each style value maps one-to-one to a UnBGImageUnit.Style constant; the comparison on
	 * reading is exact and case-sensitive.
	 */
	public static final String VALUE_TILED = "tiled";
	public static final String VALUE_CENTER = "center";
	public static final String VALUE_FIT_TO_WHOLE_PAPER = "fit-to-whole-paper";

	// ===============================================
	//
	//	ファイルネーミング
	//
	// ===============================================

	public static final String FILE_PREFIX		= "bgimage";
	public static final String FILE_EXTENSION	= "xml";

	/**
	 * Type passed to fillOutgoingItem when the bgimage XML file is created.
	 */
	public static final String XML_TYPE			= "xml";

	// ===============================================
	//
	//	モデルネーミング
	//
	// ===============================================
	
	public static final String MODEL_IMAGE = "$bgimage";


}
