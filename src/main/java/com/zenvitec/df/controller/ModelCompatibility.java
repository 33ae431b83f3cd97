/*
 * Checks and converts a model tree against checkers registered per model type. Each public method
 * builds a ModelCompatibilityContext, passes it to a ModelTraverser, and returns the single result
 * wrapper that the context's visitor overwrites as it meets problems. A CantRead result cancels
 * the walk, while NeedConvert is stored and the walk goes on. The version check and the conversion
 * also collect the versions seen for each type, and store them on the IModelManager only when the
 * final result is Compatible.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * スプライトモデルやコントローラーの互換性チェックとコンバートをする。
 * 各スプライトのコントローラーは IModelCompatibilityChecker を実装し、このクラスへ登録することで呼び出される。
 * 
 * 
 */
public class ModelCompatibility {

	/**
	 * 各タイプのコントローラークラスの実装メソッドの返り値
	 */
	public enum Result {
		/** 互換性あり */
		Compatible,
		/** コンバート必要 */
		NeedConvert,
		/** 解釈できない */
		CantRead,
	};

	/**
	 * Maps a type string to its checker; installing a second checker for the same type replaces
	 * the first.
	 */
	private Map<String, IModelCompatibilityChecker> _checkers = new HashMap<String, IModelCompatibilityChecker>();

	/**
	 * 各コントローラークラスのインスタンスから、このクラスの各メソッドを呼び出すための登録処理。
	 *
	 * @param handler  ハンドラ
	 * @param type タイプ識別文字列
	 */
	public void installHandler(IModelCompatibilityChecker handler, String type) {
		_checkers.put(type, handler);
	}
	
	
	/**
	 * モデルを互換性チェックする
	 * @param modelManager
	 * @param traverser
	 * @return
	 */
	public ModelCompatibilityResultWrapper checkCompatibility(IModelManager modelManager, ModelTraverser traverser) {
		ModelCompatibilityContext ctx = newCheckContext();
		// Supplying this map is what makes the visitor record versions, because
		// addToUsedVersionInfo ignores a null map.
		ctx.setOutUsedVersionInfo(new HashMap<String, Set<Integer>>());
		// The wrapper starts as Compatible and only the visitor replaces it, so a tree without
		// problems returns this same Compatible wrapper.
		ctx.setResult(new ModelCompatibilityResultWrapper());
		
		traverser.traverse(modelManager.getRootModel(), ctx);
		// --- ここでまずは各モデルの、ファイル保存時のバージョン互換性をチェックした結果が出る。
		
		// 互換性に問題の無い場合のみ、使用バージョン情報を記録する
		if (ctx.getResult().result == Result.Compatible) {
			modelManager.setUsedVersionInfo(ctx.getOutUsedVersionInfo());
		}
		
		return ctx.getResult();
	}
	
	/**
	 * モデルを詳細互換性チェックする
	 * checkCompatibility でオーケーの場合のみ検査する
	 * @param modelManager
	 */
	public ModelCompatibilityResultWrapper checkCompatibilityDetail(IModelManager modelManager, ModelTraverser traverser) {
		
		// The detail pass runs only when the version pass is Compatible, and its wrapper then
		// becomes the return value, so flags such as isSaveOnEnd from the first pass are not
		// carried into it.
		ModelCompatibilityResultWrapper result = checkCompatibility(modelManager, traverser);
		if (result.result == Result.Compatible) {
			ModelCompatibilityContext ctx = newDetailCheckContext();
			// No version map is set, because the detail visitor does not record versions.
			ctx.setResult(new ModelCompatibilityResultWrapper());
			
			traverser.traverse(modelManager.getRootModel(), ctx);
			result = ctx.getResult();
		}
		return result;
	}

	/**
	 * Walks the tree calling each checker's convertModel; as in the version pass, CantRead stops
	 * the walk and NeedConvert is stored while the walk continues.
	 */
	public ModelCompatibilityResultWrapper convert(IModelManager modelManager, ModelTraverser traverser) {
		ModelCompatibilityContext ctx = newConvertContext();
		ctx.setResult(new ModelCompatibilityResultWrapper());
		ctx.setOutUsedVersionInfo(new HashMap<String, Set<Integer>>());
		
		traverser.traverse(modelManager.getRootModel(), ctx);
		
		// コンバートに成功した場合のみ、使用バージョン情報を記録し、終了時に保存させる
		if (ctx.getResult().result == Result.Compatible) {
			modelManager.setUsedVersionInfo(ctx.getOutUsedVersionInfo());
			ctx.getResult().isSaveOnEnd = true;
		}
		
		return ctx.getResult();
	}
	
	
	/*
	 * モデルのリストの互換性チェックをする
	 */
	public ModelCompatibilityResultWrapper checkCompatibility(List<IModel> modelList, ModelTraverser traverser) {
		
		// A null or empty list counts as Compatible and nothing is traversed.
		if (modelList == null || modelList.size() == 0)
			return new ModelCompatibilityResultWrapper(Result.Compatible);
		
		// This context has no version map, so nothing is recorded; one context serves the whole
		// list, so a model reachable from several entries is visited once, and the loop stops at
		// the first cancel.
		ModelCompatibilityContext context = newCheckContext();
		context.setResult(new ModelCompatibilityResultWrapper());
		
		for (int i=0, count = modelList.size(); i<count; i++) {
			IModel model = modelList.get(i);
			if (model != null) {
				traverser.traverse(model, context);
				if (context.isCancelled())
					break;
			}
		}
		
		return context.getResult();
	}
	
	
	/**
	 * 各モデルのバージョン互換性をチェックするコンテキストを生成する。
	 * 
	 * @return 互換性チェック用コンテキスト
	 */
	private ModelCompatibilityContext newCheckContext() {
		IModelVisitor visitor = new IModelVisitor() {
			@Override
			public void visit(IModel model, ModelVisitContext ctx) {
				ModelCompatibilityContext ctxCompatibility = (ModelCompatibilityContext)ctx;

				try {
					String type = model.getModelType();
					IModelCompatibilityChecker checker = _checkers.get(type);

					if (checker != null) {
						ModelCompatibilityResultWrapper result = checker.checkCompatibilityOfModel(model);

						if (result.result != Result.Compatible) {
							// 非互換
							CmLog.warn("[checkCompatibility] not compatible. (handler returns %s on type '%s')", 
									result.toString(), type);

							// A later non-Compatible result overwrites this one; only CantRead
							// cancels, so after NeedConvert the remaining models are still
							// checked.
							ctxCompatibility.setResult(result);
							if (result.result == Result.CantRead) {
								ctx.setCancelled(true);
							} else {
								ctx.setCancelled(false);
							}
						}

						// A result asking for save is kept even when Compatible, so the caller
						// sees the save request, unless an earlier result was not Compatible.
						if (result.isSaveOnEnd && ctxCompatibility.getResult().result == Result.Compatible) {
							ctxCompatibility.setResult(result);
						}

					} else {
						// checker 無し
						if (type.charAt(0) == '$') {
							CmLog.warn("[checkCompatibility] not compatible.(handler not installed for type '%s')", type);
							ctxCompatibility.setResult(new ModelCompatibilityResultWrapper(Result.CantRead));
							ctx.setCancelled(true);
						}
					}
				}
				finally {
					// Runs in finally, so the model's version is recorded even when the checker
					// throws or the visit cancels the walk.
					addToUsedVersionInfo(ctxCompatibility.getOutUsedVersionInfo(), model);
				}
			}
		};

		return new ModelCompatibilityContext(visitor);
	}

	
	
	/**
	 * 各モデルの詳細互換性をチェックするコンテキストを生成する。
	 * 
	 * @return 詳細互換性チェック用コンテキスト
	 */
	private ModelCompatibilityContext newDetailCheckContext() {
		IModelVisitor visitor = new IModelVisitor() {
			@Override
			public void visit(IModel model, ModelVisitContext ctx) {
				ModelCompatibilityContext ctxCompatibility = (ModelCompatibilityContext)ctx;

				String type = model.getModelType();
				IModelCompatibilityChecker checker = _checkers.get(type);
				// Unlike the version pass, a type with no checker is ignored here even if it
				// starts with '$'; the version pass that runs first already turns those into
				// CantRead.
				if (checker != null) {
					ModelCompatibilityResultWrapper result = checker.checkDetailCompatibilityOfModel(model);
					if (result.result != Result.Compatible) {
						// 非互換
						CmLog.warn("[checkDetailCompatibility] not compatible. (handler returns %s on type '%s')", 
								result.toString(), type);
						ctxCompatibility.setResult(result);
						if (result.result == Result.CantRead) {
							ctx.setCancelled(true);
						} else {
							ctx.setCancelled(false);
						}
					}
				}
			}
		};

		return new ModelCompatibilityContext(visitor);
	}



	
	/**
	 * 各モデルをコンバートするコンテキストを生成する。
	 * 
	 * @return コンバート用コンテキスト
	 */
	private ModelCompatibilityContext newConvertContext() {
		IModelVisitor visitor = new IModelVisitor() {
			@Override
			public void visit(IModel visitedModel, ModelVisitContext ctx) {
				ModelCompatibilityContext ctxCompatibility = (ModelCompatibilityContext)ctx;

				try {
					String type = visitedModel.getModelType();
					IModelCompatibilityChecker checker = _checkers.get(type);
					if (checker != null) {
						ModelCompatibilityResultWrapper result = checker.convertModel(visitedModel);
						if (result.result != Result.Compatible) {
							// コンバート失敗
							ctxCompatibility.setResult(result);
							if (result.result == Result.CantRead) {
								ctx.setCancelled(true);
							} else {
								ctx.setCancelled(false);
							}
						}
					}
					else if (type.charAt(0) == '$') {
						ctxCompatibility.setResult(new ModelCompatibilityResultWrapper(Result.CantRead));
						ctx.setCancelled(true);
					}
					
				}
				finally {
					addToUsedVersionInfo(ctxCompatibility.getOutUsedVersionInfo(), visitedModel);
				}
			}
		};

		return new ModelCompatibilityContext(visitor);
	}

	
	/**
	 * Adds the model's version to the set for its type, creating the set on first use; negative
	 * versions are skipped and 0 is kept as 0. Example: visiting type "a" at versions 2, 3 and 2
	 * gives {"a"=[2, 3]}.
	 */
	void addToUsedVersionInfo(Map<String, Set<Integer>> usedVersionInfo, IModel model) {
		// A null map means the caller wants no version info, as in the list check and the detail
		// pass.
		if (usedVersionInfo != null) {
			String type = model.getModelType();
			int modelVersion = model.getVersion();
			if(modelVersion >= 0) {
				Set<Integer> set = usedVersionInfo.get(type);
				if(set == null) {
					set = new HashSet<Integer>();
					usedVersionInfo.put(type, set);
				}
				set.add(modelVersion);
			}
		}
	}
	
	
	
	//---------------------------------------------------//
	// 
	//  Type definitioins
	//  
	//---------------------------------------------------//
	// スプライトモデルツリー上をトラバースする visit() のコンテキスト
	private class ModelCompatibilityContext extends ModelVisitContext {
		/**
		 * Ends as the last non-Compatible result seen, or, if none, the last Compatible wrapper
		 * that asked for a save, or else the initial wrapper.
		 */
		ModelCompatibilityResultWrapper result;
		/**
		 * Stays null unless the caller sets it, and then no versions are collected.
		 */
		Map<String, Set<Integer>> outUsedVersionInfo;
		public ModelCompatibilityResultWrapper getResult() {
			return result;
		}
		public void setResult(ModelCompatibilityResultWrapper result) {
			this.result = result;
		}
		public Map<String, Set<Integer>> getOutUsedVersionInfo() {
			return outUsedVersionInfo;
		}
		public void setOutUsedVersionInfo(
				Map<String, Set<Integer>> outUsedVersionInfo) {
			this.outUsedVersionInfo = outUsedVersionInfo;
		}
		public ModelCompatibilityContext(IModelVisitor visitor) {
			super(visitor);
		}
	}

}
