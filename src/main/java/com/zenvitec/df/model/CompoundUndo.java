/*
 * Defines the compound undo model type, which groups child undo models, and registers one shared
 * CompoundUndoPerformer for that type with a model manager. newUndoModel creates an empty compound
 * model stamped with the current version in "!version". Callers then add child undo models to it
 * as children.
 */
package com.zenvitec.df.model;

/** Undoモデルに複数のUndoモデルを格納できるようにし
 *  それぞれのUndoを順序よく実行できるようにするためのUndoモデルタイプ
 */
public class CompoundUndo {
	public static final String	MMJMD_COMPOUND_UNDO_MODEL_TYPE				= "compoundundo";
	public static final int		MMJMD_COMPOUND_UNDO_VERSION_1				= 1;
	public static final int		MMJMD_COMPOUND_UNDO_VERSION_CURRENT			= MMJMD_COMPOUND_UNDO_VERSION_1;
	
	
	private static CompoundUndoPerformer _sharedUndoPerformer = null;
	private static CompoundUndoPerformer getSharedUndoPerformer() {
		if (_sharedUndoPerformer == null) {
			_sharedUndoPerformer = new CompoundUndoPerformer();
		}
		return _sharedUndoPerformer;
	}
	
	public static void registerPerformer(IModelManager targetModelManager) {
		targetModelManager.registerUndoPerformer(MMJMD_COMPOUND_UNDO_MODEL_TYPE, getSharedUndoPerformer());
	}
	
	public static void unregisterPerformer(IModelManager targetModelManager) {
		// Unregisters by passing null as the performer for this type.
		targetModelManager.registerUndoPerformer(MMJMD_COMPOUND_UNDO_MODEL_TYPE, null);
	}
	
	public static IModel newUndoModel(IModelManager targetModelManager) {
		IModel undoModel = targetModelManager.newModel(MMJMD_COMPOUND_UNDO_MODEL_TYPE);
		undoModel.setProperty("!version", MMJMD_COMPOUND_UNDO_VERSION_CURRENT);
		return undoModel;
	}
}
