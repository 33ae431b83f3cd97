/*
 * Wraps one entity id string: the constructor stores it as given, null included, and id() returns
 * it unchanged.
 */
package com.zenvitec.dm.fw.metadata;

/**
 * Identifies a managed object by its entityId.
 */
public class DmManagedObjectId {
	private String m_entityId;

	public DmManagedObjectId(String entityId) {
		m_entityId = entityId;
	}

	public String id() {
		return m_entityId;
	}
}
