/*
 * Declares the per-type hooks that ModelCompatibility calls while visiting a model of that type: a
 * version check, a detail check that runs only after the version pass is Compatible, and a
 * conversion step.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.Set;

/**
 * 各タイプのコントローラークラスが実装する、モデルの互換性に関する処理のインターフェイス。
 * ModelCompatibility.installHandler() でタイプ識別文字列ごとに登録され、
 * モデルツリーのトラバース中に該当タイプのモデルに対して呼び出される。
 */
public interface IModelCompatibilityChecker {
	
	boolean preCheckCompatibilityOfType(String type, Set<Integer> versionSet);
	ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model);
	ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model);
	ModelCompatibilityResultWrapper convertModel(IModel model);	

}
