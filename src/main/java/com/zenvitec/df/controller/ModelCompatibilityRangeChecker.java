/*
 * Accepts a model only when its version lies in an inclusive range fixed at construction; anything
 * outside is CantRead, never NeedConvert, conversion repeats that same check, and the detail check
 * always passes.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.Set;

/**
 * モデルをバージョン範囲でチェックする機能を持つ基底クラス
 */
public class ModelCompatibilityRangeChecker implements IModelCompatibilityChecker {

	private int _versionOldest;
	private int _versionNewest;
	
	
	public ModelCompatibilityRangeChecker(int versionOldest, int versionNewest) {
		_versionOldest = versionOldest;
		_versionNewest = versionNewest;
	}
	
	
	
	/**
	 * Returns true only when every version in the set is in range, so an empty set gives true;
	 * version 0 is not mapped to 1 here, so with range 1 to 3 the set {0, 2} gives false.
	 */
	@Override
	public boolean preCheckCompatibilityOfType(String type, Set<Integer> versionSet) {
		
		boolean result = true;
		
		for (int v : versionSet ) {
			if (v < _versionOldest || v > _versionNewest) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * モデルのバージョンが対応範囲内かチェックする。
	 * バージョン 0 はバージョン 1 として扱う。
	 *
	 * @param model モデル
	 * @return チェック結果
	 */
	@Override
	public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model) {
		int version = model.getVersion();
		
		if (version == 0) {
			version = 1;
		}
		
		ModelCompatibilityResultWrapper result;
		// With range 2 to 4, version 0 (read as 1) and version 5 both give CantRead, while 4 gives
		// Compatible.
		if ((version >= _versionOldest && version <= _versionNewest)) {
			result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
		}
		else {
			CmLog.debug("checkCompatibility ... CANTREAD : " + model.getModelType());
			result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}
		
		return result;
	}
	
	
	/**
	 * @see com.zenvitec.df.controller.IModelCompatibilityChecker#checkDetailCompatibilityOfModel(IModel)
	 */
	@Override
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model) {
		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
	}



	/**
	 * モデルをコンバートする。
	 * この基底クラスでは checkCompatibilityOfModel() の結果を返すだけ。
	 *
	 * @param model モデル
	 * @return チェック結果
	 */
	@Override
	public ModelCompatibilityResultWrapper convertModel(IModel model) {
		return checkCompatibilityOfModel(model);
	}	
}
