/*
 * Makes CtObjectReference instances through one shared instance. Every create overload and update
 * lead into the seven-argument create, the only place that calls the constructor. The
 * taggable-object overload reads type, id and owner from the object and, when a page controller is
 * given, the page id and page-relative bounds. update keeps the identity fields and replaces only
 * the bounds and the thumbnail.
 */
package com.zenvitec.ct.object;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.nt.NtPageController;

/**
 * CtObjectReference を生成する。
 */
public class CtObjectReferenceFactory {
	private static final CtObjectReferenceFactory SINGLETON = new CtObjectReferenceFactory();

	public static CtObjectReferenceFactory instance() {
		return SINGLETON;
	}

	private CtObjectReferenceFactory() {
	}

	/**
	 * Reference without bounds or thumbnail.
	 */
	public CtObjectReference create(CtObjectType objectType, String objectId, String ownerId, String pageId, String documentId) {
		return create(objectType, objectId, ownerId, pageId, null, null, documentId);
	}

	public CtObjectReference create(CtObjectType objectType, String objectId, String ownerId, String pageId,
			RectEx objectBounds, Blob thumbnail, String documentId) {
		return new CtObjectReference(objectType, objectId, ownerId, pageId, objectBounds, thumbnail, documentId);
	}

	/**
	 * Reference to a taggable object on the page; its bounds are given in the page's coordinates.
	 */
	public CtObjectReference create(CtTaggableObject taggableObject, NtPageController pageController, String documentId) {
		String pageId = null;
		RectEx bounds;
		// Without a page controller the page id stays null and the object's own bounds are used
		// untransformed.
		if (pageController != null) {
			pageId = pageController.getPageId();
			bounds = CtTagUtil.getTransformRect(pageController.getObjectSprite(), taggableObject);
		} else {
			bounds = taggableObject.getObjectBounds();
		}
		// The thumbnail is always null here; update can add one later.
		return create(taggableObject.getObjectType(), taggableObject.getObjectId(), CtTagUtil.getOwnerId(taggableObject),
				pageId, bounds, null, documentId);
	}

	/**
	 * The same reference with new bounds and thumbnail.
	 */
	public CtObjectReference update(CtObjectReference objectReference, RectEx objectBounds, Blob thumbnail) {
		return create(objectReference.getObjectType(), objectReference.getObjectId(), objectReference.getOwnerId(),
				objectReference.getPageId(), objectBounds, thumbnail, objectReference.getDocumentId());
	}
}
