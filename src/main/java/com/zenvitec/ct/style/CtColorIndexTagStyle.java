/*
 * Tag style that adds a single integer color index to the base type. The index is written to and
 * read from the TagStyle model under "colorIndex", and it takes part in equality and hashing.
 */
package com.zenvitec.ct.style;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtUtils;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

class CtColorIndexTagStyle extends CtAbstractTagStyle
{
	private int colorIndex;

	CtColorIndexTagStyle(int colorIndex) {
		super(CtTagStyleType.CT_STYLE_COLORINDEX);
		this.colorIndex = colorIndex;
	}

	CtColorIndexTagStyle(IModel model)
	{
		super(model);
		// A model without "colorIndex" yields index 0.
		this.colorIndex = model.getPropertyAsInt("colorIndex", 0);
	}

	@Override
	public IModel getModel(IModelManager modelManager) {
		// The base model already holds type and version; only the index is added here, matching
		// what the model constructor reads back.
		IModel model = super.getModel(modelManager);
		model.setProperty("colorIndex", this.colorIndex);
		return model;
	}

	@Override
	public void drawForDialog(Canvas c, RectEx r, String name) {
	}

	@Override
	public void drawForThumbnail(Canvas c, RectEx r, String name, CtTagInstance inst) {
	}

	@Override
	public void drawForSprite(Sprite spr, RectEx r, String name, CtTagInstance inst) {
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null && (obj instanceof CtColorIndexTagStyle)) ? this.equalsCtColorIndexTagStyle((CtColorIndexTagStyle) obj) : false;
    }
	
	public boolean equalsCtColorIndexTagStyle(CtColorIndexTagStyle other) {
        return (super.equalsCtAbstractTagStyle(other))
			&& CtUtils.objectEquals(this.colorIndex, other.colorIndex);
	}

	@Override
	public int hashCode() {
		// Sum of the base hash and the index hash, so two styles equal under
		// equalsCtColorIndexTagStyle get the same hash.
		return super.hashCode() + CtUtils.objectHashCode(colorIndex);
	}
}
