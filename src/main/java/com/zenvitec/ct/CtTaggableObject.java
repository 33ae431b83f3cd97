package com.zenvitec.ct;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;

/**
 * タグ付け可能なオブジェクト。
 * \sa CtObjectType
  */
public interface CtTaggableObject {

	/**
	 * CtTaggableObjectの種類。
	 */
	CtObjectType getObjectType();

	/**
	 * オブジェクトIDを返却します。
	 */
	String getObjectId();
	
	/**
	 * 所属するUnitを取得します。
	 * 所属するUnitが無い場合は null。
	 * それ以外の場合は 所属するUnitのCtTaggableObjectを返却します。
	 */
	CtTaggableObject getOwnerUnit();

	/**
	 * 親オブジェクトを取得します。
	 * 親オブジェクトが無い場合は null。
	 * それ以外の場合は 親オブジェクトのCtTaggableObjectを返却します。
	 */
	CtTaggableObject getParentObject();

	/**
	 * 所属するSpriteを取得します。
	 * Spriteが無い場合はnullが返されます。
	 * \sa Sprite
	 */
	Sprite getObjectSprite();

	/**
	 * 指定のObjectの矩形座標を返します。
	 * \sa RectEx
	 */
	RectEx getObjectBounds();

}
