/*
 * Chooses where a traversal goes after a model is visited, calling back into the given
 * ModelTraverser.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * モデルクラスのトラバース経路を制御するためのインターフェイス。
 * デフォルト実装は ModelTreeTraverseRouter （子モデルを順にトラバースする）。
 * 
 */
public interface IModelTraverseRouter {
	
	public void route(IModel model, ModelTraverser traverser, ModelVisitContext context);

}
