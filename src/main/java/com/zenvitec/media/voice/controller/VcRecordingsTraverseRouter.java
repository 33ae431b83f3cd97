/*
 * Routes model traversal through a recordings list. For a model whose type is "recordings", it
 * passes each property that is not a preload property and that resolves to a model to
 * traverser.traverse, and it stops once the context reports cancellation. Models of any other type
 * are left without traversal.
 */
package com.zenvitec.media.voice.controller;

import com.zenvitec.df.controller.IModelTraverseRouter;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelProperty;

/**
 * ボイスデータのレコードの走査ルータの定義クラス
 *
 *
 */
public class VcRecordingsTraverseRouter implements IModelTraverseRouter {
	/**
	 * コンストラクタ
	 */
	public VcRecordingsTraverseRouter() {
	}

	/**
	 * 走査ルーターです。
	 */
	@Override
	public void route(IModel feed, ModelTraverser traverser, ModelVisitContext context) {
		// 録音リストモデルか？
		if (VcRecordingsDef.MODELTYPE_RECORDINGS.equals(feed.getModelType())) {
			// 全プロパティ名を取得する
			for (String propName : feed.getAllPropertyNames()) {
				// プリロードプロパティのときは飛ばす
				if (ModelProperty.isPreloadProperty(propName)) {
					// Preload properties are skipped before any lookup of a model is tried.
					continue;
				}
				// モデルを取得する
				IModel rec = feed.getPropertyAsModel(propName);
				// A null result is skipped, so only properties that resolve to a model are
				// traversed.
				if (rec != null) {
					// 下位へ
					traverser.traverse(rec, context);
					// 走査を中止するか？
					if (context.isCancelled()) {
						// Cancellation is checked only after a child's traversal returns, so the
						// child in progress finishes before the loop ends.
						break;
					}
				}
			}

		}
	}
}
