/*
 * Continues the walk depth-first through a model's children in sibling order, stopping at the
 * first child whose traversal cancels the context.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * IModelTraverseRouter のデフォルト実装。
 * visitedModel の子モデルを順にトラバースし、キャンセルされたら中断する。
 * 
 */
public class ModelTreeTraverseRouter implements IModelTraverseRouter {

	@Override
	public void route(IModel visitedModel, ModelTraverser traverser,
			ModelVisitContext context) {

        for (IModel child = visitedModel.getFirstChild(); child != null; child = child.getNextSibling()) {
        	traverser.traverse(child, context);
        	if (context.isCancelled())
        		break;
        }
		
	}

	
}
