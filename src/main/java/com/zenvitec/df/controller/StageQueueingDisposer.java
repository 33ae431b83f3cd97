/*
 * Puts the owner of the stage's root sprite into queueing state while this object lives. It clears
 * only a queueing state it set itself, so a stage that was already queueing stays queueing.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.SpriteOwner;
import com.zenvitec.df.sprite.Stage;

/** 生成時にステージがキューイング中でなければオーナーをキューイング状態にし、
 *  dispose時に解除する。
 */
public class StageQueueingDisposer {
	boolean _queueing = false;
	SpriteOwner _owner = null;
	
	public StageQueueingDisposer(Sprite sprite) {
		// The sprite must not be null, but its stage may be, which gives a guard that changes
		// nothing.
		init(sprite.getStage());
	}
	
	public StageQueueingDisposer(Stage stage) {
		init(stage);
	}

	private void init(Stage stage) {
		if (stage != null) {
			Sprite sprite = stage.getSprite();
			if (sprite != null) {
				_owner = sprite.getRoot().getOwner();
				_queueing = stage.isQueueing();
				if (_queueing == false && _owner != null) {
					_owner.setQueueing(true);
				}
			}
		}
	}
	
	public void dispose() {
		if (_queueing == false && _owner != null) {
			_owner.setQueueing(false);
		}
		// Clearing the owner makes a second dispose call do nothing.
		_owner = null;
	}
}
