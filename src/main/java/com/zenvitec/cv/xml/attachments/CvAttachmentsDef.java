/*
 * Holds the shared names for the attachments index XML: its namespace, element and attribute
 * names, the file-name prefixes, and the option key that limits which attachments are written.
 * Both the incoming and outgoing attachments subconverters read these constants, so a rename here
 * changes both the files that are written and the files that can be read back.
 */
package com.zenvitec.cv.xml.attachments;

public class CvAttachmentsDef
{
	// ===============================================
	//
	//	XMLスキーマで使用するための情報
	//
	// ===============================================

	// XMLのスキーマ情報
	public static final String XML_PROCINSTRUCTION	= "version=\"1.0\" encoding=\"utf-8\"";

	// XMLのネームスペース情報
	public static final String NAMESPACE_URI		= "http://xmlns.zenvitec.com/noteanytime/attachments/1.0";
	public static final String NAMESPACE_PREFIX		= "";

	// 要素
	public static final String ELEMENT_ATTACHMENTS = "attachments";
	public static final String ELEMENT_ATTACHMENT = "attachment";

	// 属性
	public static final String ATTR_TICKET = "ticket";
	public static final String ATTR_REF = "ref";
	/**
	 * On reading, a non-empty value of this attribute replaces the MIME type that was detected
	 * from the data file.
	 */
	public static final String ATTR_MIME_TYPE = "mime-type";
	public static final String ATTR_FILENAME = "filename";

	// ===============================================
	//
	//	ファイルネーミング
	//
	// ===============================================

	public static final String FILE_PREFIX		= "attachments";
	public static final String FILE_EXTENSION	= "xml";

	/**
	 * Prefix for the separate file that holds each attachment's bytes; the outgoing side adds an
	 * extension taken from the file name or the MIME type, or "dat".
	 */
	public static final String DATA_FILE_PREFIX = "data";

	/**
	 * Type passed to fillOutgoingItem for the index file itself, as opposed to the per-attachment
	 * data files.
	 */
	public static final String XML_TYPE			= "xml";

	// ===============================================
	//
	//	オプション値
	//
	// ===============================================

	// ticket 指定
	public static final String OPTION_ATTACHMENT_TICKETS = "attachmentTickets";
}
