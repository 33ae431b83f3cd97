/*
 * Identifies a taggable object by type, id and owner, and carries its page, document, bounds and
 * thumbnail along with it. The object key is computed once in the constructor from type, id and
 * owner, and equals and hashCode use only that key. So two references that differ only in page,
 * bounds or thumbnail are equal, which lets CtObjectReferenceFactory.update make a reference that
 * replaces the old one in hash-based collections.
 */
package com.zenvitec.ct.object;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTagUtil;

/**
 * タグ付け対象オブジェクトへの参照。
 * Immutable; two references are equal when their object keys (type, id, owner) are equal.
 * Made by CtObjectReferenceFactory.
 */
public class CtObjectReference {
	private final CtObjectType objectType;
	private final String objectId;
	private final String ownerId;
	private final String pageId;
	private final String documentId;
	private final RectEx objectBounds;
	private final Blob thumbnail;
	private final String objectKey;

	/**
	 * Package-private, so code outside this package makes references through
	 * CtObjectReferenceFactory.
	 */
	CtObjectReference(CtObjectType objectType, String objectId, String ownerId, String pageId,
			RectEx objectBounds, Blob thumbnail, String documentId) {
		this.objectType = objectType;
		this.objectId = objectId;
		this.ownerId = ownerId;
		this.pageId = pageId;
		this.objectBounds = objectBounds;
		this.thumbnail = thumbnail;
		this.documentId = documentId;
		this.objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
	}

	public CtObjectType getObjectType() {
		return objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getPageId() {
		return pageId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public RectEx getObjectBounds() {
		return objectBounds;
	}

	public Blob getThumbnail() {
		return thumbnail;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CtObjectReference)) {
			return false;
		}
		String otherKey = ((CtObjectReference) obj).objectKey;
		// A null key is handled here: two null keys are equal, and hashCode gives 0 for it, which
		// keeps the two methods consistent.
		return (objectKey == null) ? otherKey == null : objectKey.equals(otherKey);
	}

	@Override
	public int hashCode() {
		return (objectKey == null) ? 0 : objectKey.hashCode();
	}
}
