/*
 * Routes a model traversal into the nested unit model of unit elements. Only "E" models are
 * accepted; any other model type is logged as an error. For an element of type UNIT, the unit
 * model is traversed with the same context when one is found, and other elements are not descended
 * into.
 */
package com.zenvitec.un.draw2.unit.converter;

import com.zenvitec.df.controller.IModelTraverseRouter;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;

public class DrUnModelTraverseRouter implements IModelTraverseRouter {
	public static final String TARGET_MODEL_TYPE = "E";
	
	@Override
	public void route(IModel node, ModelTraverser controller, ModelVisitContext context) {
		if (!TARGET_MODEL_TYPE.equals(node.getModelType())) {
			DrUtLogger.error(0, node.getModelType());
		}
		else {
			if (DrElement.getTypeFromModel(node).intValue() == DrElementType.UNIT.intValue()) {
				IModel UnitModel = DrUnitElement.getUnitModelFromModel(node);
				if (UnitModel != null) {
					controller.traverse(UnitModel, context);
				}
			}
		}
	}
}
