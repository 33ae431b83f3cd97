/*
 * Holds the outcome of a compatibility pass in public fields; the no-argument constructor starts
 * at Compatible, which ModelCompatibility uses to mean that no problem has been found yet.
 */
package com.zenvitec.df.controller;

public class ModelCompatibilityResultWrapper {
	
	public ModelCompatibility.Result result;
	public boolean isSaveOnEnd;
	
	public boolean isInvalidCompanyId;
	
	public ModelCompatibilityResultWrapper() {
		result = ModelCompatibility.Result.Compatible;
		isSaveOnEnd = false;
		isInvalidCompanyId = false;
	}
	public ModelCompatibilityResultWrapper(ModelCompatibility.Result _result) {
		result = _result;
		isSaveOnEnd = false;
		isInvalidCompanyId = false;
	}
	public ModelCompatibilityResultWrapper(ModelCompatibility.Result _result, boolean saveOnEnd) {
		result = _result;
		isSaveOnEnd = saveOnEnd;
		isInvalidCompanyId = false;
	}
	
}
