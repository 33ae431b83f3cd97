/*
 * Receives each model at most once per context during a traversal.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * トラバース中のモデルを visit するためのインターフェイス。
 * 
 */
public interface IModelVisitor {

	public void visit(IModel model, ModelVisitContext context);
	
}
