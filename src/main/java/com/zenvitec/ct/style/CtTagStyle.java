/*
 * Contract for how a tag is drawn in three places (dialog, thumbnail canvas, sprite) and how its
 * style is saved to a model.
 */
package com.zenvitec.ct.style;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

public interface CtTagStyle {
	public void drawForDialog(Canvas c, RectEx r, String name);
	public void drawForThumbnail(Canvas c, RectEx r, String name, CtTagInstance inst);
	public void drawForSprite(Sprite spr, RectEx r, String name, CtTagInstance inst);
	/**
	 * The returned model's "type" property is what CtTagStyleFactory.createStyle switches on.
	 */
	public IModel getModel(IModelManager modelManager);
	public CtTagStyleType getType();
}
