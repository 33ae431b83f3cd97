/*
 * Contract for the owner of a model tree. It creates models, looks them up by ID, holds the root,
 * dispatches undo models to per-type performers, saves state and imports models. CompoundUndo code
 * uses registerUndoPerformer and the two callUndoPerformer methods, and SystemSettings uses
 * getRootModel, ensureSavedToStateData, cleanupModels and close.
 */
package com.zenvitec.df.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IModelManager {
	// create
	public IModel newModel(String modelType);
	
	// ModelID management
	public IModel getModelByID(int modelID);
	
	// Root model management
	public IModel getRootModel();
	
	// model manager configuration
	public void registerUndoPerformer(String aModelType, IUndoPerformer aPerformer);
	public IModel replaceRootModel(IModel newRootModel);

	// undo
	public boolean canUndo();
	public boolean canRedo();
	public void undo();
	public void redo();
	public void addUndo(IModel undoModel);
	public void clearAllUndo();
	public void callUndoPerformer(IModel undoModel, boolean isUndo);
	public boolean callUndoPerformerForCheckVersion(IModel undoModel);
	public boolean checkUndoVersion();
	
	// locking
	public void lock();
	public void unlock();
	
	// low level operation
	public void addChildModel(int parentModelID, int childModelID);
	
	// read/write model to memory/stream
	public void ensureSavedToStateData(ModelManagerSaveContext option);
	public byte[] getOnMemoryModelAsByteArray();
	
	// used version info
	public Map<String, Set<Integer>>  getUsedVersionInfo();
	public void setUsedVersionInfo(Map<String, Set<Integer>> usedVersionInfo);
	
	// import
	public List<IModel> importModels(List<IModel> srcModels, boolean purgeAll, ModelManagerImportContext context);
	public IModel importModel(IModel srcModel, boolean purgeAll, ModelManagerImportContext context);
	
	// cleanup
	public void cleanupModels(ModelManagerCleanupContext ctx);
	
	// close
	public void close();
}
