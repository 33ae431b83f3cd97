/*
 * Column name and direction for one ordering step; the one-argument constructor defaults to
 * ascending. DmSqlAccessManager applies descriptors in list order.
 */
package com.zenvitec.dm.fw.metadata;

@SuppressWarnings("unused")
public class DmSortDescriptor {
	String m_itemForComparing;
	boolean m_ascending;

	public DmSortDescriptor(String itemForComparing) {
		super();
		this.m_itemForComparing = itemForComparing;
		this.m_ascending = true;
	}

	public DmSortDescriptor(String itemForComparing, boolean ascending) {
		this(itemForComparing);
		this.m_ascending = ascending;
	}

	public String itemForComparing() {
		return m_itemForComparing;
	}

	public boolean isAscending() {
		return m_ascending;
	}

}
