/*
 * Holds the columns every entity shares and the link to the context that owns the object.
 * dictionary and setValues copy entityId between objects, and objectID wraps it as the lookup key.
 * DmCoreDataManager and DmManagedObjectContext set the context as objects are fetched, stored or
 * deleted.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.field.DatabaseField;
import com.zenvitec.cm.CmLog;

import java.util.HashMap;

/**
 * Base of every managed entity; the table annotation sits on each subclass.
 * Rows are found by entityId; the generated id is the row's own key and is never copied.
 */
public abstract class DmManagedObjectBase {

	/**
	 * Row key assigned by the database on insert.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer m_id;

	/**
	 * エンティティID
	 */
	@DatabaseField(columnName = "entityId", index = true)
	private String m_entityId;

	/**
	 * The context this object was fetched or stored in; null for an object made outside any context.
	 */
	private DmManagedObjectContext m_managedObjectContext = null;

	public String getEntityId() {
		return m_entityId;
	}

	public void setEntityId(String entityId) {
		m_entityId = entityId;
	}

	/**
	 * Values of the stored fields by column name. The generated id is left out, so the values can be
	 * set on another row without overwriting its key.
	 */
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dic = new HashMap<String, Object>();
		// In this class entityId is the only entry.
		dic.put("entityId", m_entityId);
		return dic;
	}

	public void setValues(HashMap<String, Object> dic) {
		// A map without the key sets entityId to null.
		m_entityId = (String) dic.get("entityId");
	}

	public DmManagedObjectContext managedObjectContext() {
		return m_managedObjectContext;
	}

	void setManagedObjectContext(DmManagedObjectContext context) {
		m_managedObjectContext = context;
	}

	public DmManagedObjectId objectID() {
		// Made anew on each call from entityId alone; the generated row id plays no part.
		return new DmManagedObjectId(m_entityId);
	}

	public void printManagedObjectData() {
		// m_id prints as null until the object has been inserted.
		CmLog.debug("%s(id=%s) %s", getClass().getSimpleName(), m_id, dictionary());
	}
}
