/*
 * Routes traversal of an "attachments" container into each child attachment model, skipping
 * preload properties and non-model values, and stops early once the context reports cancellation.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelProperty;

import java.util.List;

public class AttachmentsTraverseRouter implements IModelTraverseRouter {
	//##################################################
	// IModelTraverseRouter Implementation
	//##################################################
	@Override
	public void route(final IModel model, final ModelTraverser traverser, final ModelVisitContext context) {
		assert("attachments".compareTo(model.getModelType()) == 0);
		List<String> propNames = model.getAllPropertyNames();
		for (String name: propNames) {
			if (ModelProperty.isPreloadProperty(name))
				continue;
			Object o = model.getPropertyAsObject(name);
			if (!(o instanceof IModel))
				continue;
			IModel img = (IModel) o;
			traverser.traverse(img, context);
			// Checked after each child, so a cancellation during one child's traversal prevents
			// visiting the remaining children.
			if (context.isCancelled())
				break;
		}
	}

}
