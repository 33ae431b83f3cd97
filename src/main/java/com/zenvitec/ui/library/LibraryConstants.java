/*
 * A lazily created single instance that answers fixed library settings; three of its four checks
 * return a constant true.
 */
package com.zenvitec.ui.library;

import com.zenvitec.lb.LbConstants;

import java.util.List;
import java.util.Map;

public class LibraryConstants {

	private static LibraryConstants s_instance;
	
	public static boolean IS_OVER_PIGEON = true;

	public static LibraryConstants getInstance() {
		if (null==s_instance) {
			s_instance = new LibraryConstants();
		}
		return s_instance;
	}
	
	public boolean useStore() {
		return true;
	}

	public boolean showDownloadStyle() {
		return true;
	}
	
	/**
	 * Returns true only when the page's "type" entry is LbPageType_DOWNLOAD; a missing key or a
	 * value of another type gives false.
	 */
	public boolean hasDownload(Map<String, Object> _pageDic) {
		Object value = _pageDic.get("type");
		if (value instanceof LbConstants.LbPageType) {
			LbConstants.LbPageType type = (LbConstants.LbPageType)value;
			if (type == LbConstants.LbPageType.LbPageType_DOWNLOAD) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true for any list, including an empty one.
	 */
	public boolean hasDownload(List<Object> libraryPageDataArray) {
		return true;
	}
}
