/*
 * Implements CtTaggableObject for saving, with the type, ID, owner and parent fixed at creation
 * through createObject. The owner and parent are other instances of this class, so a chain of them
 * can describe nesting without any sprites. No sprite is ever attached, and the bounds are a
 * default RectEx.
 */
package com.zenvitec.un.util;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;

/*
 * 保存用のCtTaggableObject
 * 種別（オブジェクトタイプ、オブジェクトID、オーナー、親オブジェクト）は生成時に指定する
 */

public class UnTaggableSaveObject implements CtTaggableObject {
	
	private CtObjectType _objectType = CtObjectType.CT_OBJTYPE_UNKNOWN;
	private String _objectID = null;
	private UnTaggableSaveObject _ownerUnit = null;
	private UnTaggableSaveObject _parentObject = null; 
	
	/**
	 * Private, so createObject is the only way to build one; the fields are never reassigned
	 * afterwards.
	 */
	private UnTaggableSaveObject(CtObjectType objectType, String objectID, UnTaggableSaveObject ownerUnit, UnTaggableSaveObject parentObject) {
		_objectType = objectType;
		_objectID = objectID;
		_ownerUnit = ownerUnit;
		_parentObject = parentObject;
	}
	
	// 生成（オブジェクトタイプ、オブジェクトID、オーナー、親オブジェクトを指定）
	public static UnTaggableSaveObject createObject(CtObjectType objectType, String objectID, UnTaggableSaveObject ownerUnit, UnTaggableSaveObject parentObject) {
		
		return new UnTaggableSaveObject(objectType, objectID, ownerUnit, parentObject);
	}

	@Override
	public CtObjectType getObjectType() {
		return _objectType;
	}

	@Override
	public String getObjectId() {
		return _objectID;
	}

	@Override
	public CtTaggableObject getOwnerUnit() {
		return _ownerUnit;
	}

	@Override
	public CtTaggableObject getParentObject() {
		return _parentObject;
	}

	@Override
	public Sprite getObjectSprite() {
		// Always null, since save objects have no on-screen sprite.
		return null;
	}

	@Override
	public RectEx getObjectBounds() {
		// A new default RectEx is made on each call, so callers never share an instance.
		return new RectEx();
	}
}
