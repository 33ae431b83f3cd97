/*
 * Walks a settings map model one settings type at a time. It hands each property to the traverser
 * when the property is not a preload entry and its value is a model, and it stops as soon as the
 * visit context reports cancellation.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelProperty;

import java.util.List;

public class SettingsTraverseRouter implements IModelTraverseRouter {

	@Override
	public void route(IModel model, ModelTraverser traverser, ModelVisitContext context) {
		assert SettingsManager.MODELTYPE.equals(model.getModelType());
		List<String> propNames = model.getAllPropertyNames();
		for (String name : propNames) {
			if (ModelProperty.isPreloadProperty(name)) {
				continue;
			}
			Object o = model.getPropertyAsObject(name);
			if (!(o instanceof IModel)) {
				continue;
			}

			IModel settingModel = (IModel)o;
			
			traverser.traverse(settingModel, context);
			
			if (context.isCancelled()) {
				break;
			}
		}
	}

}
