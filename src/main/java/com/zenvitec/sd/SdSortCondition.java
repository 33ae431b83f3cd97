/*
 * Holds a sort key and a direction for document searches. The class constants give the key strings
 * title, create and update, and an ascending value of false means descending order.
 */
package com.zenvitec.sd;

public class SdSortCondition {
	
	public static String DOCUMENT_SEARCH_SORT_TITLE = "title";
	public static String DOCUMENT_SEARCH_SORT_CREATE = "create";
	public static String DOCUMENT_SEARCH_SORT_UPDATE = "update";

	private String m_sortKey;
	private boolean m_ascending;
	
	public SdSortCondition(String sortKey, boolean ascending) {
		m_sortKey = sortKey;
		m_ascending = ascending;
	}
	
	public String getSortKey() {
		return m_sortKey;
	}
	
	public void setSortKey(String value) {
		m_sortKey = value;
	}
	
	public boolean getAscending() {
		return m_ascending;
	}
	
	public void setAscending(boolean value) {
		m_ascending = value;
	}
	
}
