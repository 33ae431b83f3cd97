package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

public class DfUnitController extends DfController
{
	
	// [Override DfController]
	/** Creator. */
	public DfUnitController(ControllerContext parentContext, IModel model, String childrenType)
	{
		super(parentContext, model, childrenType);
	}

	/** Do post initialize. Can create children controller of this controller. */
	@Override
	protected void initAfter(ControllerContext context, int childIdx)
	{
		super.initAfter(context, childIdx);
		
		// The unit adds itself to its parent's sprite tree at the same child index it holds in the
		// controller tree.
		_parent.bindToSpriteTree(this, childIdx);
	}
}
