/*
 * Adds page-taking forms of the divide, unify and transfer callbacks; CtCompositeObjectListener
 * calls these instead of the plain forms for listeners of this type.
 */
package com.zenvitec.ct;

import com.zenvitec.nt.NtPageController;

import java.util.List;

public interface CtObjectListenerWithPage extends CtObjectListener{
	public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects, NtPageController page);
	public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject, NtPageController page);
	public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject, NtPageController page);
}
