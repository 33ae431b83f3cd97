/*
 * Gathers the undo records of one edit into a single undo model, wrapping them in a compound undo
 * once there is more than one. It tracks whether any record was significant, and detachUndo gives
 * the undo to the caller only then, destroying it otherwise.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.CompoundUndo;
import com.zenvitec.df.model.IModel;

public class EditContext
{
	private IModel undoModel = null;
	private boolean significantUndoExist = false;	// undoが有効フラグ
	private Object extraInfo = null;

	/**
	 * コンストラクタ
	 */
	public EditContext()
	{
	}

	/**
	 * undoModel getter
	 * @return undoModel
	 */
	public IModel getUndoModel() {
		return undoModel;
	}

	/**
	 * undoModel setter
	 * @param undoModel undoModel
	 */
	public void setUndoModel(IModel undoModel) {
		this.undoModel = undoModel;
	}

	/**
	 * significantUndoExist getter
	 * @return significantUndoExist undoが有効フラグ
	 */
	public boolean isSignificantUndoExist() {
		return significantUndoExist;
	}

	/**
	 * significantUndoExist setter
	 * @param significantUndoExist undoが有効フラグ
	 */
	public void setSignificantUndoExist(boolean significantUndoExist) {
		this.significantUndoExist = significantUndoExist;
	}

	/**
	 * extraInfo getter
	 * @return extraInfo
	 */
	public Object getExtraInfo() {
		return extraInfo;
	}

	/**
	 * extraInfo setter
	 * @param extraInfo extraInfo
	 */
	public void setExtraInfo(Object extraInfo) {
		this.extraInfo = extraInfo;
	}

	/** Destroy held undo model. */
	public void destroy()
	{
		if (undoModel != null)
		{
			undoModel.destroy();
			undoModel = null;
		}
	}
	
	public void addUndo(IModel undoData, boolean isSignificant)
	{
		// The first record is held as is; a compound undo takes later records directly. Any other
		// single record is wrapped with the new one in a new compound from the same model manager,
		// so adding A, B and then C gives compound [A, B, C].
		if(undoModel == null){
			undoModel = undoData;
		}else if(undoModel.getModelType().equals("compoundundo")){
			//複合Undoに対して追加
			undoModel.add(undoData);
		}else{
			//前のundoをCompoundUndoとして作り直す
			IModel prevUndo = undoModel;
			
			undoModel = CompoundUndo.newUndoModel(prevUndo.getModelManager());
			undoModel.add(prevUndo);
			undoModel.add(undoData);
		}
		
		//有効なundoがあることを記録する。
		if(isSignificant){
			// Once set, the flag stays set until detachUndo; destroy() does not clear it.
			significantUndoExist = true;
		}
	}
	
	public IModel detachUndo()
	{
		IModel undoForInspect = null;
		// On a significant undo the caller takes ownership; otherwise it is destroyed and null is
		// returned. Both paths leave this context empty.
		if(significantUndoExist){
			undoForInspect = undoModel;
		}else{
			if(undoModel != null ){
				undoModel.destroy();
			}
		}
		undoModel = null;
		significantUndoExist = false;

		return undoForInspect;
	}

}
