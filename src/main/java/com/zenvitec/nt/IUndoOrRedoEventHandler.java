/*
 * Called before and after an undo or redo, with the flag set true for undo and false for redo.
 */
package com.zenvitec.nt;

public interface IUndoOrRedoEventHandler {
	public void willUndoOrRedo(boolean undo);
	public void didUndoOrRedo(boolean undo);
}
