/*
 * Tag definition that pairs the base tag data with a CtTagStyle and sends every draw request to
 * that style, passing the tag's display name. The style is saved as a nested "style" model and
 * rebuilt through CtTagStyleFactory when loading, and it takes part in equality.
 */
package com.zenvitec.ct.tag;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtUtils;
import com.zenvitec.ct.style.CtTagStyle;
import com.zenvitec.ct.style.CtTagStyleFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

/**
 * CtTagの基本的なクラス。
 */
public class CtTagClass extends CtTagBase {
	/**
	 * タグのスタイル。
	 */
	private CtTagStyle tagStyle;

	public CtTagClass(String id, CtTagStyle style) {
		super(id);
		tagStyle = style;
	}

	public CtTagClass(CtSystemTagId id, CtTagStyle style) {
		super(id);
		tagStyle = style;
	}

	public CtTagClass(IModel model) {
		super(model);
		IModel tagStyleModel = model.getPropertyAsModel("style");
		// createStyle returns null when the saved style type is CT_STYLE_UNKNOWN or missing.
		tagStyle = CtTagStyleFactory.instance().createStyle(tagStyleModel);
	}

	public CtTagStyle getTagStyle() {
		return tagStyle;
	}

	@Override
	public IModel getModel(IModelManager modelManager) {
		IModel model = super.getModel(modelManager);
		// Nested under "style", the key the model constructor reads.
		IModel styleModel = tagStyle.getModel(modelManager);
		model.setProperty("style", styleModel);
		return model;
	}

	/**
	 * サムネイルへの描画。対応するstyle の drawForThumbnail にルーティングする。
	 */
	public void drawForThumbnail(Canvas c, RectEx r, CtTagInstance inst) {
		// Used by CtTagInstance, which passes itself as inst.
		tagStyle.drawForThumbnail(c, r, getDisplayName(), inst);
	}

	/**
	 * Sprite への描画。対応するstyle の  drawForSprite にルーティングする。
	 */
	public void drawForSprite(Sprite spr, RectEx r, CtTagInstance inst) {
		tagStyle.drawForSprite(spr, r, getDisplayName(), inst);
	}

	@Override
	public void drawForDialog(Canvas c, RectEx r) {
		tagStyle.drawForDialog(c, r, getDisplayName());
	}

	@Override
	public void drawForThumbnail(Canvas c, RectEx r) {
		// Without an instance, the style receives null for inst.
		tagStyle.drawForThumbnail(c, r, getDisplayName(), null);
	}

	@Override
	public void drawForSprite(Sprite spr, RectEx r) {
		tagStyle.drawForSprite(spr, r, getDisplayName(), null);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null && (obj instanceof CtTagClass)) ? this.equalsCtTagClass((CtTagClass) obj) : false;
	}

	public boolean equalsCtTagClass(CtTagClass other) {
		return super.equalsCtTagBase(other)
				&& CtUtils.objectEquals(this.tagStyle, other.tagStyle);
	}

	@Override
	public int hashCode() {
		// Sum of base and style hashes, consistent with equalsCtTagClass comparing base fields and
		// style.
		return super.hashCode() + CtUtils.objectHashCode(tagStyle);
	}
}
