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

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DmManagedObjectId)) {
			return false;
		}
		String other = ((DmManagedObjectId) o).m_entityId;
		return m_entityId == null ? other == null : m_entityId.equals(other);
	}

	@Override
	public int hashCode() {
		return m_entityId == null ? 0 : m_entityId.hashCode();
	}
}
