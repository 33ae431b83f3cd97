package com.zenvitec.un.text.model.undo;

import java.util.Map;

/**
 * The interface receives undo records built by TextUndoDataCreator; records are added between
 * startEditTextTask and endEditTextTask so they group into one task.
 */
public interface ITextUndoManager {
	
	/**
	 * Lock start for undo is called when start editing text task.
	 * @param name
	 */
	void startEditTextTask(String name);
	
	/**
	 * Lock end for undo is called when end editing text task.
	 */
	void endEditTextTask();
	
	/**
	 * Add undo data
	 * @param dataDic
	 */
	void addUndoData(Map<String, Object> dataDic);
}
