/*
 * Carries the inputs and results of one cleanup pass: property names to drop, model types to skip,
 * the models found referenced during Model.cleanupModel, and per-index flags for models that must
 * not be destroyed. Because it extends the save context, it is also passed where models save their
 * state.
 */
package com.zenvitec.df.model;

import java.util.ArrayList;
import java.util.List;

public class ModelManagerCleanupContext extends ModelManagerSaveContext {
	private boolean[] undestroyableModelFlags = null; // undestroyableModelsのサイズの初期化を、context作成後に必要とするので、二段階階構成のallocを採用。
	/**
	 * Filled by Model.cleanupModel with each model reference found in properties; it may hold
	 * duplicates.
	 */
	private List<IModel> refModels = new ArrayList<IModel>();
	/**
	 * Empty by default, so nothing is dropped unless names are set; Model.cleanupModel also
	 * accepts null here.
	 */
	private List<String> dropPropertyNames = new ArrayList<String>();
	/**
	 * Null means no model type is skipped.
	 */
	private List<String> skippableModelTypes = null;
	
	/**
	 * Must run before the flag methods. The count sets the valid index range from 0 to count minus
	 * 1, and every flag starts false.
	 */
	void readyWithModelCount(int count) {
		this.undestroyableModelFlags = new boolean[count];
	}
	
	void setModelUndestroyable(int index) {
		undestroyableModelFlags[index] = true;
	}

	boolean isModelUndestroyable(int index) {
		// this.undestroyableModelFlags の初期化は、destroyUnusedModels内でModelのマーキング前にされることを想定
		return (this.undestroyableModelFlags[index]==true);
	}
	
	List<IModel> getRefModels() { return this.refModels; }
	void setRefModels(List<IModel> refModels)  {  this.refModels = refModels; }
	
	public List<String> getDropPropertyNames() { return this.dropPropertyNames; }
	public void setDropPropertyNames(List<String> dropPropertyNames) { this.dropPropertyNames = dropPropertyNames; }
	public List<String> getSkippableModelTypes() { return this.skippableModelTypes; }
	public void setSkippableModelTypes(List<String> skippableModelTypes) { this.skippableModelTypes = skippableModelTypes; }
}
