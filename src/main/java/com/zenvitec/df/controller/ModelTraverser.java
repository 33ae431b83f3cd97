/*
 * Walks a model graph for one ModelVisitContext: each model is visited at most once, and then a
 * router chosen by the model's type decides where the walk goes next. A type with no installed
 * router uses the default router, which is a ModelTreeTraverseRouter when the constructor gets
 * null.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.Map;

/**
 * モデルクラスのトラバースを制御するクラス。
 * 
 */
public class ModelTraverser {

	// 一致するものが無い場合に使われる
	private IModelTraverseRouter _defaultTraverseRouter = null;
	/**
	 * Created on the first installTraverseRouter call; a later install for the same type replaces
	 * the earlier router.
	 */
	private Map<String, IModelTraverseRouter> _traverseRouters = null;
	
	public ModelTraverser(IModelTraverseRouter defaultTraverseRouter) {
		_defaultTraverseRouter = (defaultTraverseRouter == null) ? new ModelTreeTraverseRouter() : defaultTraverseRouter;
	}
	public void installTraverseRouter(IModelTraverseRouter traverseRouter, String type) {
		if (_traverseRouters == null) {
			_traverseRouters = new HashMap<String, IModelTraverseRouter>();
		}
		_traverseRouters.put(type, traverseRouter);
	}
	private IModelTraverseRouter getRouterForType(String type) {
		IModelTraverseRouter result = null;

		if (_traverseRouters != null) {
			result = _traverseRouters.get(type);
			if (result != null) {
				return result;
			}
		}
		
		result = _defaultTraverseRouter;
		return result;
		
	}
	
	public void traverse(IModel model, ModelVisitContext context) {
		if (context.getVisitedModelSet().contains(model))	{
			return;
		}
		
		context.getVisitor().visit(model, context);
		// Marked as visited even when the visit cancels, so the same context never visits that
		// model again.
		context.getVisitedModelSet().add(model);
		
		if (context.isCancelled())
			return;

		IModelTraverseRouter traverseRouter = getRouterForType(model.getModelType());
		assert(traverseRouter != null);
		
		traverseRouter.route(model, this, context);
	}
}
