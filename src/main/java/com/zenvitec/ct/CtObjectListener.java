/*
 * Callbacks for changes to taggable objects: geometry changes and removals, in single and list
 * forms, and one object divided into several, several unified into one, or one transferred to
 * another.
 */
package com.zenvitec.ct;

import java.util.List;

public interface CtObjectListener {
	public void notifyObjectGeometricChanged(CtTaggableObject taggableObject);
	public void notifyObjectsGeometricChanged(List<CtTaggableObject> taggableObjects);
	
	public void notifyObjectRemoving(CtTaggableObject taggableObject);
	public void notifyObjectsRemoving(List<CtTaggableObject> taggableObjects);
	
	public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects);
	public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject);
	public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject);
}
