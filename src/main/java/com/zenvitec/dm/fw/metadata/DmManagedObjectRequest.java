/*
 * Holds the fetch settings for one entity type, which a caller fills through setters before
 * handing the request on; nothing here validates them. The only logic is in predicate(), which
 * builds a predicate lazily from the driver. The driver must therefore be set before predicate()
 * is first read, or that call returns null. Limit and offset both start at 0.
 */
package com.zenvitec.dm.fw.metadata;

import java.util.ArrayList;

/**
 * Fetch request for one entity type: its driver, where-predicate, sort order and paging.
 */
public class DmManagedObjectRequest {
	private DmSqlDriver m_sqlDriver = null;
	private DmPredicate m_predicate = null;
	/**
	 * Stored by reference, so later changes the caller makes to the list show through
	 * sortDescriptors().
	 */
	private ArrayList<DmSortDescriptor> m_sortDescriptors = null;
	private long m_fetchLimit = 0;
	private long m_fetchOffset = 0;

	public DmManagedObjectRequest() {
		super();
	}

	public void setSqlDriver(DmSqlDriver sqlDriver) {
		m_sqlDriver = sqlDriver;
	}

	public DmSqlDriver sqlDriver() {
		return m_sqlDriver;
	}

	public void setPredicate(DmPredicate predicate) {
		m_predicate = predicate;
	}

	/**
	 * Without a predicate set, an empty one of the driver's entity is made, so callers can add
	 * clauses to it right away.
	 */
	public DmPredicate predicate() {
		// The created predicate is cached, so clauses added by separate callers build up on the
		// same object. Calling setPredicate(null) makes the next call ask the driver for a fresh
		// one.
		if (m_predicate == null && m_sqlDriver != null) {
			m_predicate = m_sqlDriver.getPredicate();
		}
		return m_predicate;
	}

	public void setSortDescriptors(ArrayList<DmSortDescriptor> sortDescriptors) {
		m_sortDescriptors = sortDescriptors;
	}

	public ArrayList<DmSortDescriptor> sortDescriptors() {
		return m_sortDescriptors;
	}

	/**
	 * 0 = no limit
	 */
	public void setFetchLimit(long fetchLimit) {
		m_fetchLimit = fetchLimit;
	}

	public long fetchLimit() {
		return m_fetchLimit;
	}

	public void setFetchOffset(long fetchOffset) {
		m_fetchOffset = fetchOffset;
	}

	public long fetchOffset() {
		return m_fetchOffset;
	}
}
