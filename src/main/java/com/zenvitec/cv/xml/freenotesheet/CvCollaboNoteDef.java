/*
 * Constants for the shared-note variant of the free note sheet: its model type, the file prefix
 * used as a subconverter key, and the chat and canonical page element and attribute names that the
 * free note parser reads only under a CvAtCollaboConvertContext. The parser looks these elements
 * up with CvFreeNoteDef.NAMESPACE_URI, so they share the free note namespace.
 */
package com.zenvitec.cv.xml.freenotesheet;

public class CvCollaboNoteDef {

	// ########################################################################
	// $sharenote
	// ########################################################################
	final static public String				MODELTYPE				= "$sharenote";

	// ########################################################################
	// XML File related
	// ########################################################################
	final static public String				FILE_PREFIX				= "freenotesheet";	// foo.sharenote の中身のファイル名

	// ########################################################################
	// Elements
	// ########################################################################
	final static public String				ELEMENT_CHAT_LIST				= "chat-list";
	/**
	 * Each chat child of chat-list has its ref imported as a model and added to the freenote
	 * model's chatdata list.
	 */
	final static public String				ELEMENT_CHAT					= "chat";
	/**
	 * Holds canonical-page children whose page-id values become the canonicalPageList property, in
	 * document order.
	 */
	final static public String				ELEMENT_CANONICAL_PAGE_LIST		= "canonical-page-list";
	final static public String				ELEMENT_CANONICAL_PAGE			= "canonical-page";

	// ########################################################################
	// Element attributes
	// ########################################################################
	final static public String				ATTR_REF                    	= "ref";					// attribute of "chat"
	/**
	 * Copied as a plain string onto the imported chat model as [chat]timestamp, with no parsing or
	 * format check.
	 */
	final static public String				ATTR_TIMESTAMP 					= "timestamp"; 				// attribute of "chat"
	final static public String              ATTR_NICKNAME               	= "nickname"; 				// attribute of "chat"
	final static public String				ATTR_PAGE_ID					= "page-id";				// attribute of "canonical-page"

	// ########################################################################
	// readonly data set
	// ########################################################################
	static public final String				OPTION_DROP_PRIVATE_LAYER 		= "dropPrivateLayer";
}
