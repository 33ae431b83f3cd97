/*
 * Carries the per-traversal state that ModelTraverser reads: the visitor to call, a cancel flag
 * that stops further routing, and the set of models already visited.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashSet;
import java.util.Set;

/**
 * モデルクラスのトラバースで使われるコンテキスト。
 * visitor、キャンセル状態、訪問済みモデルの集合を保持する。
 * 
 */
public class ModelVisitContext {
	private boolean _cancelled = false;
	private IModelVisitor _visitor;
	private Set<IModel> _visitedModelSet; // 循環しているときに落ちる対策
	
	public boolean isCancelled() {
		return _cancelled;
	}
	public void setCancelled(boolean cancel) {
		_cancelled = cancel;
	}
	public IModelVisitor getVisitor() {
		return _visitor;
	}
	public Set<IModel> getVisitedModelSet() {
		return _visitedModelSet;
	}


	public ModelVisitContext(IModelVisitor visitor) {
		_visitor = visitor;
		// Each context gets its own empty set, so a new context visits every model again.
		_visitedModelSet = new HashSet<IModel>();
	}
	
}
