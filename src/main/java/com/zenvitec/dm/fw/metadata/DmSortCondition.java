/*
 * Mutable sort key and direction; the direction is false (descending) until setAscending is
 * called.
 */
package com.zenvitec.dm.fw.metadata;

public class DmSortCondition {
	private String _sortKey;
	private boolean _ascending;

	public String getSortKey() {
		return _sortKey;
	}

	public void setSortKey(String sortKey) {
		this._sortKey = sortKey;
	}

	public boolean isAscending() {
		return _ascending;
	}

	public void setAscending(boolean ascending) {
		this._ascending = ascending;
	}

}
