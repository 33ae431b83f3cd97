/*
 * Base for tag styles: keeps the style type and does the shared part of persistence and equality.
 * Subclasses call super.getModel first and then add their own properties, and chain
 * equalsCtAbstractTagStyle into their own comparison.
 */
package com.zenvitec.ct.style;

import com.zenvitec.ct.CtUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

abstract class CtAbstractTagStyle implements CtTagStyle {

	private CtTagStyleType tagStyleType;

	protected CtAbstractTagStyle(CtTagStyleType type) {
		this.tagStyleType = type;
	}

	protected CtAbstractTagStyle(IModel model) {
		// A missing "type" falls back to CT_STYLE_UNKNOWN; an unmapped value such as 2 makes
		// enumOf throw IllegalArgumentException.
		this.tagStyleType = CtTagStyleType.enumOf(model.getPropertyAsInt("type", CtTagStyleType.CT_STYLE_UNKNOWN.getValue()));
	}

	@Override
	public IModel getModel(IModelManager modelManager) {
		IModel model = modelManager.newModel("TagStyle");
		model.setVersion(1);
		model.setProperty("type", getType().getValue());
		return model;
	}

	@Override
	public CtTagStyleType getType() {
		return this.tagStyleType;
	}
	
	@Override
    public boolean equals(Object obj) {
		return (obj != null && (obj instanceof CtAbstractTagStyle)) ? this.equalsCtAbstractTagStyle((CtAbstractTagStyle) obj) : false;
	}
	
	public boolean equalsCtAbstractTagStyle(CtAbstractTagStyle other) {
		return CtUtils.objectEquals(this.tagStyleType, other.tagStyleType);
	}

	@Override
	public int hashCode() {
		return CtUtils.objectHashCode(tagStyleType);
	}
}
