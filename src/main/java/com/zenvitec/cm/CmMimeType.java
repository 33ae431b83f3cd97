/*
 * Holds string constants for MIME types and file name extensions: standard image, text, archive,
 * audio and office document types, vendor-specific types under the vnd tree, and matching
 * extensions. There is no logic here, and changing a value changes every place that uses the
 * constant.
 */
package com.zenvitec.cm;

public class CmMimeType {
	
//---------------------------------------------------------------------------
	
	public static final String MIMETYPE_PNG						= "image/png";
	public static final String MIMETYPE_JPEG					= "image/jpeg";
	public static final String MIMETYPE_GIF						= "image/gif";
	public static final String MIMETYPE_BMP						= "image/bmp";
	public static final String MIMETYPE_TEXT_PLAIN				= "text/plain";
	public static final String MIMETYPE_APPLICATION_JSON		= "application/json";
	public static final String MIMETYPE_APPLICATION_ZIP			= "application/zip";
	public static final String MIMETYPE_APPLICATION_PDF			= "application/pdf";
	/**
	 * These state and page types, and the atdoc, atshare and model types below, all sit in the
	 * vendor tree in the form application/vnd.<vendor>.<name>.
	 */
	public static final String MIMETYPE_APPLICATION_ATSTATE		= "application/vnd.zenvitec.atstate";
	public static final String MIMETYPE_APPLICATION_ATDOCPAGE	= "application/vnd.zenvitec.atdoc.page";
	/**
	 * The generic binary type, for content that no more specific constant describes.
	 */
	public static final String MIMETYPE_APPLICATION_BIN			= "application/octet-stream";
	/**
	 * Word processing, spreadsheet and presentation types, each in an older binary form and an
	 * XML-based form, followed by the three OpenDocument types. The same formats appear as
	 * extensions at the end of the class.
	 */
	public static final String MIMETYPE_APPLICATION_DOC     = "application/msword";
	public static final String MIMETYPE_APPLICATION_DOCX    = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String MIMETYPE_APPLICATION_XLS     = "application/vnd.ms-excel";
	public static final String MIMETYPE_APPLICATION_XLSX    = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String MIMETYPE_APPLICATION_PPT     = "application/vnd.ms-powerpoint";
	public static final String MIMETYPE_APPLICATION_PPTX    = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	public static final String MIMETYPE_APPLICATION_ODT     = "application/vnd.oasis.opendocument.text";
	public static final String MIMETYPE_APPLICATION_ODS     = "application/vnd.oasis.opendocument.spreadsheet";
	public static final String MIMETYPE_APPLICATION_ODP     = "application/vnd.oasis.opendocument.presentation";
    
	public static final String MIMETYPE_APPLICATION_ATCOLLABO = "application/vnd.zenvitec.atshare";
	/**
	 * Each _COMPAT constant holds a shorter subtype, outside the vnd tree, for the same kind of
	 * document as the constant just above it.
	 */
	public static final String MIMETYPE_APPLICATION_ATCOLLABO_COMPAT = "application/atshare";
    
	public static final String MIMETYPE_APPLICATION_HAYABUSADOC = "application/vnd.zenvitec.atdoc";
	public static final String MIMETYPE_APPLICATION_HAYABUSADOC_COMPAT = "application/atdoc";

	public static final String MIMETYPE_MODEL_ATDOC        = "application/vnd.zenvitec.model.atdoc";
	public static final String MIMETYPE_MODEL_ATCOLLABO    = "application/vnd.zenvitec.model.atshare";
	public static final String MIMETYPE_MODEL_BINDER       = "application/vnd.zenvitec.model.binder";
	public static final String MIMETYPE_MODEL_UNKNOWN      = "application/vnd.zenvitec.model.unknown";

	public static final String MIMETYPE_AUDIO_AAC			= "audio/aac";
	/**
	 * The AAC audio type is paired with the .m4a extension rather than an extension named after
	 * the type.
	 */
	public static final String EXT_M4A						= ".m4a";

	/**
	 * Each extension includes its leading dot, so appending one to a base name gives a complete
	 * file name.
	 */
	public static final String EXT_ATDOC 					= ".atdoc";
	public static final String EXT_ATSHARE					= ".atshare";
	public static final String EXT_STATE					= ".state";

	public static final String EXT_DOC                      = ".doc";
	public static final String EXT_DOCX                     = ".docx";
	public static final String EXT_XLS                      = ".xls";
	public static final String EXT_XLSX                     = ".xlsx";
	public static final String EXT_PPT                      = ".ppt";
	public static final String EXT_PPTX                     = ".pptx";
	public static final String EXT_ODT                      = ".odt";
	public static final String EXT_ODS                      = ".ods";
	public static final String EXT_ODP                      = ".odp";
	
//---------------------------------------------------------------------------
	
}
