/*
 * Passes each object event to a fixed array of listeners, in array order, skipping null entries.
 * The single-object geometric and removing calls wrap their object in a one-element list and go
 * through the list form, so members only ever receive the list calls for those two events. For
 * divided, unified and transferred events, a member that implements CtObjectListenerWithPage gets
 * the overload that takes a page, using the page given at construction. Other members get the
 * plain overload.
 */
package com.zenvitec.ct;

import com.zenvitec.nt.NtPageController;

import java.util.Collections;
import java.util.List;

public class CtCompositeObjectListener implements CtObjectListener {
	
	/**
	 * Handed unchanged to page-aware listeners for divide, unify and transfer events; nothing here
	 * checks it.
	 */
	private NtPageController page;
	/**
	 * The varargs array is kept as passed, so it may contain null entries; every dispatch loop
	 * skips them.
	 */
	private CtObjectListener[] objectListeners;
	
	public CtCompositeObjectListener(NtPageController page, CtObjectListener... objectListeners) {
		this.page = page;
		this.objectListeners = objectListeners;
	}
	
	@Override
	public void notifyObjectGeometricChanged(CtTaggableObject taggableObject) {
		// Collections.singletonList is immutable, so a member listener must not modify the list it
		// receives.
		notifyObjectsGeometricChanged(Collections.singletonList(taggableObject));
	}

	@Override
	public void notifyObjectsGeometricChanged(List<CtTaggableObject> taggableObjects) {
		for (CtObjectListener objectListener : objectListeners) {
			if (null == objectListener) continue;
			objectListener.notifyObjectsGeometricChanged(taggableObjects);
		}
	}

	@Override
	public void notifyObjectRemoving(CtTaggableObject taggableObject) {
		notifyObjectsRemoving(Collections.singletonList(taggableObject));
	}

	@Override
	public void notifyObjectsRemoving(List<CtTaggableObject> taggableObjects) {
		for (CtObjectListener objectListener : objectListeners) {
			if (null == objectListener) continue;
			objectListener.notifyObjectsRemoving(taggableObjects);
		}
	}
	
	@Override
	public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects) {
		for (CtObjectListener objectListener : objectListeners) {
			// instanceof is false for null, so a null entry falls through to the else-if check and
			// is skipped.
			if (objectListener instanceof CtObjectListenerWithPage) {
				((CtObjectListenerWithPage)objectListener).notifyObjectDivided(fromTaggableObject, toTaggableObjects, page);
			} else if (null != objectListener) {
				objectListener.notifyObjectDivided(fromTaggableObject, toTaggableObjects);
			}
		}
	}

	@Override
	public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject) {
		for (CtObjectListener objectListener : objectListeners) {
			if (objectListener instanceof CtObjectListenerWithPage) {
				((CtObjectListenerWithPage)objectListener).notifyObjectUnificated(fromTaggableObjects, toTaggableObject, page);
			} else if (null != objectListener) {
				objectListener.notifyObjectUnificated(fromTaggableObjects, toTaggableObject);
			}
		}
	}

	@Override
	public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject) {
		for (CtObjectListener objectListener : objectListeners) {
			if (objectListener instanceof CtObjectListenerWithPage) {
				((CtObjectListenerWithPage)objectListener).notifyObjectTransferred(fromTaggableObject, toTaggableObject, page);
			} else if (null != objectListener) {
				objectListener.notifyObjectTransferred(fromTaggableObject, toTaggableObject);
			}
		}
	}
}
