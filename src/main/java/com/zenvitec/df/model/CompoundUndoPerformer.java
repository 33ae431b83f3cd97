/*
 * Runs the child undo models of a compound undo model through the model manager. Undo walks the
 * children from last to first and redo from first to last, so the steps reverse in mirrored order.
 * The version check rejects the compound when its own version is missing or newer, or when the
 * manager rejects any child.
 */
package com.zenvitec.df.model;

/** 複数のundoモデルを実行する 内部用クラス
 */
class CompoundUndoPerformer implements IUndoPerformer {
	@Override
	public void performUndoOrRedo(IModel model, boolean isUndo) {
		IModelManager modelManager = model.getModelManager();

		IModel	childUndoModel;
		if (isUndo) {
			childUndoModel = model.getLastChild();
		} else {
			childUndoModel = model.getFirstChild();
		}
		while (childUndoModel != null) {
			modelManager.callUndoPerformer(childUndoModel, isUndo);

			if (isUndo) {
				childUndoModel = childUndoModel.getPrevSibling();
			} else {
				childUndoModel = childUndoModel.getNextSibling();
			}
		}
	}
	
	@Override
	public boolean checkUndoModelVersion(IModel model) {

		// A missing version defaults to MAX_VALUE, so it fails the check below.
		int	versionValue = model.getPropertyAsInt("!version", Integer.MAX_VALUE);
		
		if (versionValue > CompoundUndo.MMJMD_COMPOUND_UNDO_VERSION_1) {
			return false;
		}
		
		IModelManager modelManager = model.getModelManager();
		
		IModel	childUndoModel;
		for (childUndoModel = model.getFirstChild(); childUndoModel != null; childUndoModel = childUndoModel.getNextSibling()) {
			
			if (modelManager.callUndoPerformerForCheckVersion(childUndoModel) == false) {
				return false;
			}
		}
		
		return true;
	}
}
