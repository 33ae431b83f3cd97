/*
 * Doc tag manager that does nothing with tags: every tag query returns an empty list, null or
 * false, and every change, undo and notification call returns without effect. Its only state is
 * the direction registration and two event handler lists. makeDirectable registers this object
 * with a direction manager and unmakeDirectable removes it again. handleDirections ignores the
 * directions and only runs the completion callback, so a caller waiting on it still goes on. Event
 * handlers can be added and removed, but no method here fires them.
 */
package com.zenvitec.ct;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSearchResult;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtPageController;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CtPreOwlDocTagManagerImpl implements CtDocTagManager {
	
	/**
	 * Package-private, so code outside the package obtains instances through
	 * CtFactory.createDocTagManager.
	 */
	CtPreOwlDocTagManagerImpl() {
	}
	
	
	@Override
	public List<String> getAllUsedTagNames()
	{
		// Collections.emptyList() is immutable, so callers must not add to any list returned by
		// this class.
		return Collections.emptyList();
	}
	
	
	@Override
	public List<CtTagClass> getAllUsedTagClasses()
	{
		return Collections.emptyList();
	}


	@Override
	public List<CtTagInstance> getTagInstances(CtObjectReference objRef) {
		return Collections.emptyList();
	}


	@Override
	public CtSearchResult searchTaggedObjects(CtSearchCondition condition) {
		
		// Returns null rather than an empty result, so callers must handle null.
		return null;
	}
	

	@Override
	public void close() {
	}


	@Override
	public void performUndoOrRedo(boolean undo, IModel undoState) {
	}
	
	
	@Override
	public void attachTags(CtObjectReference objRef, NtPageController pageref, List<CtTagInstance> tagInstances, IModel undoModel) {
	}


	@Override
	public void removeTagInstance(CtTagInstance tagInstance, IModel undoModel) {
	}


	@Override
	public void setSystemTagInstance(CtTagInstance tagInstance, CtObjectReference objRef, NtPageController pageRef, IModel undoModel) {
	}
	
	@Override
	public void resetSystemTagInstance(CtSystemTagId id, CtObjectReference objRef, NtPageController pageRef, IModel undoModel) {
		
	}
	
	
	@Override
	public CtTagInstance getSystemTagInstance(CtSystemTagId systemTagId, CtTaggableObject object) {
		// null stands for "no such system tag instance", whatever the arguments.
		return null;
	}


	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> objs, boolean includeContents) {
		return Collections.emptyList();
	}
	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> objs, boolean limitUnit,boolean limitPage ) {
		return Collections.emptyList();
	}

	
	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId) {
		return Collections.emptyList();
	}
	
	@Override
	public boolean hasSystemTagInstance(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String pageId) {
		// false for any arguments, so no object is ever reported as carrying a system tag.
		return false;
	}
	
	@Override
	public boolean hasSystemTagInstanceInUnit(CtSystemTagId systemTagId, String unitId) {
		return false;
	}
	
	
	@Override
	public void geometricPropsChanged(CtTaggableObject to, NtPageController page, EditContext ectx, IModel undoModel) {
	}


	@Override
	public void removeObjectsInPage(String pageId, IModel undoModel) {
	}


	@Override
	public void removeObjectsInUnit(String unitId, NtPageController page, IModel undoModel) {
	}


	@Override
	public void removeObjects(List<CtTaggableObject> taggableObjects, IModel undoModel) {
	}
	
	
	@Override
	public List<CtTagInstance> getTagInstances(CtTaggableObject object)
	{
		return Collections.emptyList();
	}
	
	
	/**
	 * Non-null only between makeDirectable and unmakeDirectable.
	 */
	private NsDirectionManager directionManager;
	private String directionHandlerId;
	
	/**
	 * Directionに対応する
	 */
	@Override
	public void makeDirectable(NsDirectionManager directionManager, String directionHandlerId) {
		// An earlier registration is removed first, so this object is registered with at most one
		// direction manager at a time.
		if (this.directionManager != null) {
			this.unmakeDirectable();
		}
		this.directionManager = directionManager;
		this.directionHandlerId = directionHandlerId;
		// directionManager must be non-null; otherwise this call throws NullPointerException after
		// the fields are already set.
		this.directionManager.registerHandler(this);
	}
	
	
	/**
	 * Directionへの対応を解除する
	 */
	@Override
	public void unmakeDirectable() {
		if (this.directionManager != null) {
			// When nothing is registered, only the fields are cleared.
			this.directionManager.unregisterHandler(this);
		}
		this.directionManager = null;
		this.directionHandlerId = null;
	}

	
	/**
	 * 指定したtaggable object内のobjectIdを取得する
	 */
	@Override
	public List<String> getObjectIdsInTaggableObject(CtTaggableObject taggableObject) {
		return Collections.emptyList();
	}


	@Override
	public String getDirectionHandlerID() {
		// null before makeDirectable and again after unmakeDirectable.
		return directionHandlerId;
	}


	@Override
	public void handleDirections(List<NsReceivedDirection> directions, INsDirectionObserver observer, Runnable onCompleted) {
		// onCompleted must be non-null; it runs on the calling thread before this method returns.
		onCompleted.run();
	}
	
	
	@Override
	public void notifyObjectGeometricChanged(CtTaggableObject taggableObject){
		
	}
	
	
	@Override
	public void notifyObjectsGeometricChanged(List<CtTaggableObject> taggableObjects){
		
	}
	
	
	@Override
	public void notifyObjectRemoving(CtTaggableObject taggableObject){
		
	}
	
	
	@Override
	public void notifyObjectsRemoving(List<CtTaggableObject> taggableObjects){
		
	}
	
	
	@Override
	public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects){
		
	}
	
	
	@Override
	public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject){
		
	}
	
	
	@Override
	public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject){
		
	}
	
	
	/**
	 * The page-taking forms also ignore their arguments, so a CtCompositeObjectListener that holds
	 * this manager has no effect through it.
	 */
	@Override
	public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects, NtPageController page) {
	}
	
	
	@Override
	public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject, NtPageController page) {
	}
	
	
	@Override
	public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject, NtPageController page) {
		
	}
	
	
	// For CmEventListener
	private CmEventListener<List<CtEventTagChanged>> tagChangedEventListener = new CmEventListener<List<CtEventTagChanged>>();
	/**
	 * Both handler lists are only added to and removed from; no method here sends an event to
	 * them.
	 */
	private CmEventListener<Set<CtTagInstance>> tagRemovedEventListener = new CmEventListener<Set<CtTagInstance>>();
	
	
	@Override
	public void addTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler) {
		this.tagChangedEventListener.add(eventHandler);
	}
	
	
	@Override
	public void removeTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler) {
		this.tagChangedEventListener.remove(eventHandler);
	}
	
	
	@Override
	public void addTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler) {
		this.tagRemovedEventListener.add(eventHandler);
	}
	
	
	@Override
	public void removeTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler) {
		this.tagRemovedEventListener.remove(eventHandler);
	}
}
