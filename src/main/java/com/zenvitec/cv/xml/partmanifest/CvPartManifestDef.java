/*
 * Holds the names shared by the part manifest reader and writer. These are the one namespace, file
 * and model-type keys, the option key, model property names, and XML attribute and element names.
 */
package com.zenvitec.cv.xml.partmanifest;

/**
 * マニフェストXML関連の共通定数を定義します.
 */
public class CvPartManifestDef {
	//////////////////////////////////
	// DEFINES
	/** マニフェストXMLのネームスペース */
	public static final String NAMESPACE_URI         = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
	/** マニフェストXMLのネームスペースプレフィックス */
	public static final String NAMESPACE_PREFIX      = "";
	/** マニフェストXMLのファイル拡張子 */
	public static final String FILE_EXTENSION        = "xml";
	/** XML宣言 */
	public static final String XML_PROCINSTRUCTION   = "version=\"1.0\" encoding=\"utf-8\"";
	/** ContextType */
	public static final String XML_TYPE              = "xml";

	/** マニフェストXMLのモデルタイプ */
	public static final String MODEL_PART			 = "part";
	/** マニフェストXMLのモデルタイプ */
	public static final String MODEL_PARTMETA        = "partmeta";
	/** マニフェストXMLのモデルタイプ */
	public static final String MODEL_ATTACHMENTS     = "attachments";

	/** サムネイルのオプションキー */
	public static final String OPTION_THUMBNAIL      = "thumbnail";

	/** マニフェストXMLのコンバーターキー */
	public static final String FILE_PREFIX           = "manifest";
	/** サムネイルファイル名 */
	public static final String FILE_THUMBNAIL        = "thumbnail.jpg";

	// MetaModel
	public static final String PROPERTY_PARTMETA     = "partMetaData";
	/**
	 * Title and create date live on the partmeta model. The thumbnail and attachments properties
	 * are set on the part model itself, as is partMetaData.
	 */
	public static final String PROPERTY_TITLE        = "title";
	public static final String PROPERTY_CREATE_DATE  = "createDate";
	public static final String PROPERTY_THUMBNAIL    = "thumbnail";
	public static final String PROPERTY_ATTACHMENTS  = "attachments";

	// attribute
	public static final String ATTR_VERSION          = "version";
	/**
	 * ref holds a file name resolved through the context, on the attachments, part and thumbnail
	 * elements. type is written only on part.
	 */
	public static final String ATTR_REF              = "ref";
	public static final String ATTR_TYPE             = "type";

	// element
	public static final String ELEMENT_MANIFEST      = "manifest";

	/**
	 * These are children of the manifest root. On reading, only part is required; the others are
	 * optional.
	 */
	public static final String ELEMENT_TITLE         = "title";
	public static final String ELEMENT_CREATE_DATE   = "create-date";
	public static final String ELEMENT_THUMBNAIL     = "thumbnail";
	public static final String ELEMENT_ATTACHMENTS   = "attachments";
	public static final String ELEMENT_PART          = "part";

}
