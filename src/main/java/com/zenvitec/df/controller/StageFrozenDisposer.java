/*
 * Freezes the owner of the stage's root sprite while this object lives. It undoes only a freeze it
 * applied itself, so an already frozen stage stays frozen after dispose.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.SpriteOwner;
import com.zenvitec.df.sprite.Stage;

/** 生成時にステージが凍結されていなければオーナーを凍結し、
 *  dispose時に凍結を解除する。
 */
public class StageFrozenDisposer {
	boolean _frozen = false;
	SpriteOwner _owner = null;
	
	public StageFrozenDisposer(Stage stage) {
		if (stage != null) {
			Sprite sprite = stage.getSprite();
			if (sprite != null) {
				_owner = sprite.getRoot().getOwner();
				_frozen = stage.isFrozen();
				if (_frozen == false && _owner != null) {
					_owner.setFrozen(true);
				}
			}
		}
	}
	
	public void dispose() {
		if (_frozen == false && _owner != null) {
			_owner.setFrozen(false);
		}
		// Clearing the owner makes a second dispose call do nothing.
		_owner = null;
	}
}
