/*
 * Maps Office file extensions to MIME types and back, scanning one shared table in either
 * direction and matching without regard to case.
 */
package com.zenvitec.cm;

/**
 * Office 文書 (MS-Office, OpenDocument) の拡張子と MIME タイプの対応.
 */
public class OfficeFileUtils {
	
	/**
	 * Each row is {extension with leading dot, MIME type}; both lookups return the first matching
	 * row, so a row added here is found in both directions.
	 */
	private static final String[][] sTable = {
		{ ".doc",  CmMimeType.MIMETYPE_APPLICATION_DOC },
		{ ".docx", CmMimeType.MIMETYPE_APPLICATION_DOCX },
		{ ".xls",  CmMimeType.MIMETYPE_APPLICATION_XLS },
		{ ".xlsx", CmMimeType.MIMETYPE_APPLICATION_XLSX },
		{ ".ppt",  CmMimeType.MIMETYPE_APPLICATION_PPT },
		{ ".pptx", CmMimeType.MIMETYPE_APPLICATION_PPTX },
		{ ".odt",  CmMimeType.MIMETYPE_APPLICATION_ODT },
		{ ".ods",  CmMimeType.MIMETYPE_APPLICATION_ODS },
		{ ".odp",  CmMimeType.MIMETYPE_APPLICATION_ODP },
	};
	
	/**
	 * @param extension "." 付きの拡張子
	 * @return MIME タイプ。該当しない場合は null
	 */
	public static String getMimeTypeByExtension(String extension) {
		for (String[] entry : sTable) {
			// equalsIgnoreCase returns false for a null argument, so a null extension, or one
			// without its dot such as "docx", gets null.
			if (entry[0].equalsIgnoreCase(extension)) {
				return entry[1];
			}
		}
		return null;
	}
	
	/**
	 * @return "." 付きの拡張子。該当しない場合は null
	 */
	public static String getExtensionByMimeType(String mimeType) {
		for (String[] entry : sTable) {
			if (entry[1].equalsIgnoreCase(mimeType)) {
				return entry[0];
			}
		}
		return null;
	}
}
