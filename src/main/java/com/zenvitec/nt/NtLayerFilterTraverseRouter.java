/*
 * Routes a model traversal through the children of a "$page" model only. A layer child goes to the
 * traverser only when the FilterProc accepts the page and that layer, and every non-layer child
 * goes unconditionally. For any other model type, none of its children are visited.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.IModelTraverseRouter;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;

/**
 * 条件に合致するレイヤーのみ走査するための走査ルータ。
 * 
 * 走査対象のレイヤーを絞り込むことで、走査を必要最小限にする。
 */
public class NtLayerFilterTraverseRouter implements IModelTraverseRouter {
	
	// フィルタ関数。
	private FilterProc _filterProc;

	/**
	 * コンストラクタ。
	 * 
	 * @param filterProc	フィルタ関数
	 */
	public NtLayerFilterTraverseRouter(FilterProc filterProc) {
		_filterProc = filterProc;
	}

	// インターフェイス <<IModelTraverseRouter>> を実装
	public void route(IModel model, ModelTraverser traverser, ModelVisitContext context) {

		if("$page".equals(model.getModelType()) == false) return;
		
		for(IModel child=model.getFirstChild(); child!=null; child=child.getNextSibling()) {
			if(NtLayerController.MODELTYPE.equals(child.getModelType())) {
				// 指定条件に合致するレイヤーのみ走査

				if(_filterProc.perform(model, child))
					traverser.traverse(child, context);
			}
			else {
				// レイヤー以外の要素は走査
				traverser.traverse(child, context);
			}
			if(context.isCancelled()) return; // キャンセルされたら走査終了
		}
	}

	/**
	 * フィルタ関数。
	 */
	public interface FilterProc {
		/**
		 * Receives the page and one of its layer models; returning true lets the traverser descend
		 * into that layer.
		 */
		public boolean perform(IModel page, IModel layer);
	}
}
