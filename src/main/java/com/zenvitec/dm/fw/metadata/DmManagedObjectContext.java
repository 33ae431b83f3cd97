/*
 * Keeps a list of the objects written during a transaction and the id of the open transaction. The
 * list has its own lock, while DmCoreDataManager reads and changes the id under a lock on the
 * context itself. Counts and single-object reads go straight to the request's driver.
 */
package com.zenvitec.dm.fw.metadata;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A working set of managed objects. Reads and writes go through the request's driver; objects
 * written inside a transaction are kept until the transaction ends or the context is reset.
 */
public class DmManagedObjectContext {
	private final ArrayList<DmManagedObjectBase> m_transactionObjects = new ArrayList<DmManagedObjectBase>();
	private UUID m_transactionId = null;

	public void addTransactionObject(DmManagedObjectBase object) {
		// Null is ignored, and the same object can be added more than once.
		if (object != null) {
			synchronized (m_transactionObjects) {
				m_transactionObjects.add(object);
			}
		}
	}

	/**
	 * After a rollback the objects written in the transaction have no stored row any more, so they
	 * leave the context (a later put stores them as new).
	 */
	void discardTransactionObjects() {
		synchronized (m_transactionObjects) {
			for (DmManagedObjectBase object : m_transactionObjects) {
				object.setManagedObjectContext(null);
			}
			m_transactionObjects.clear();
		}
	}

	public int countForFetchRequest(DmManagedObjectRequest request) {
		// Counts with whatever predicate is currently set on the request.
		return request.sqlDriver().countForFetchRequest(request);
	}

	public DmManagedObjectBase objectWithID(DmManagedObjectRequest request, DmManagedObjectId objectId) {
		DmManagedObjectBase object = request.sqlDriver().objectWithId(request, objectId);
		if (object != null) {
			// The object is attached to this context, replacing any context it had before.
			object.setManagedObjectContext(this);
		}
		return object;
	}

	public void reset(DmManagedObjectRequest request) {
		synchronized (m_transactionObjects) {
			// Unlike discardTransactionObjects, this drops the objects from the list without
			// detaching them, so they keep this context.
			m_transactionObjects.clear();
		}
		// The driver is reset outside the list lock, after the list has been cleared.
		request.sqlDriver().reset();
	}

	UUID transactionId() {
		return m_transactionId;
	}

	void setTransactionId(UUID transactionId) {
		m_transactionId = transactionId;
	}
}
