/*
 * Receives the sprite tree's global dirty rectangles and repaint controls from its root Sprite,
 * and can supply a Stage.
 */
package com.zenvitec.df.sprite;

import android.graphics.RectF;

public interface SpriteOwner {
	
	// ------------------------------------------------------------------------
	// 表示制御
	// ------------------------------------------------------------------------

	public void invalidateSpriteRect(RectF r);
	public void setQueueing(boolean enable);
	public void setFrozen(boolean enable);
	
	public Stage toStage();

}
