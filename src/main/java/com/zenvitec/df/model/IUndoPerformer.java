/*
 * Per-type handler that applies an undo model in either direction and reports whether it can
 * handle the model's version.
 */
package com.zenvitec.df.model;

public interface IUndoPerformer {
	public void performUndoOrRedo(IModel undoModel, boolean isUndo);
	public boolean checkUndoModelVersion(IModel undoModel);
}
