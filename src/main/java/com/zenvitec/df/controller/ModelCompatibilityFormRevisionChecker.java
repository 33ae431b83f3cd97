/*
 * Adds to the inherited version-range check a detail check that reads the model's formRev property
 * and rejects values above 1 as CantRead.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

/**
 * Formモデル専用
 */
public class ModelCompatibilityFormRevisionChecker extends ModelCompatibilityRangeChecker {
	
	public ModelCompatibilityFormRevisionChecker(int versionOldest,
			int versionNewest) {
		super(versionOldest, versionNewest);
	}
	
	@Override
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(
			IModel model) {
		int formRev = model.getPropertyAsInt("formRev", 0);
		ModelCompatibility.Result result = ModelCompatibility.Result.Compatible;
		final int SUPPORTED_FORM_REV = 1;
		// A missing formRev counts as 0; for example formRev 2 gives CantRead, while 0 or 1 pass.
		if(SUPPORTED_FORM_REV < formRev) {
			result = ModelCompatibility.Result.CantRead;
		}
		return new ModelCompatibilityResultWrapper(result);
	}
}
