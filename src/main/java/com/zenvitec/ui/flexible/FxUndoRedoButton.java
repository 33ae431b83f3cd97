/*
 * A combined undo/redo FxButton that tracks whether undo and redo are each available and forwards
 * taps to FxManager. The flags start from the editor's command manager. notifyEnableCommand then
 * keeps them current and enables the button while at least one of the two is available.
 */
package com.zenvitec.ui.flexible;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

public class FxUndoRedoButton extends FxButton implements View.OnClickListener, View.OnLongClickListener {
	
	FxManager _fxmanager;
	
	boolean m_undoEnable = false;
	boolean m_redoEnable = false;
	
	GestureDetector gestureDetector;
	
	public FxUndoRedoButton(Context con, FxManager manager) {
		super(con, FxManagerDef.FxId.FXUIID_UNDO_REDO_COMB);
		
		_fxmanager = manager;
		
		// If the controller or its command manager is missing, both flags stay false and the
		// button starts disabled.
		NtEditorWindowController w = NtEditorWindowController.getInstance();
		if (w != null) {
			NtCommandManager cm = w.getCommandManager();
			if (cm != null) {
				if (cm.isCommandSurelyEnabled(NtCommand.CMD_UNDO)) {
					m_undoEnable = true;
				}
				if (cm.isCommandSurelyEnabled(NtCommand.CMD_REDO)) {
					m_redoEnable = true;
				}
				
			}
		}
		
		//
		// Undo/Redo 両方とも使えない場合は、実行不可の状態にする。
		//
		if(false == m_redoEnable && false == m_undoEnable) {
			this.setEnabled(false);
		}
		
		this.setOnClickListener(this);
		
		
		this.setOnLongClickListener(this);
	}
	
	public void notifyEnableCommand(NtCommand command, boolean isnable) {
		// Commands other than undo and redo return early and leave the enabled state unchanged.
		if (command == NtCommand.CMD_UNDO) {
			m_undoEnable = isnable;
		} else if (command == NtCommand.CMD_REDO) {
			m_redoEnable = isnable;
		}
		else {
			return;
		}
		
		if(false == m_undoEnable && false == m_redoEnable) {
			this.setEnabled(false);
		}
		else {
			this.setEnabled(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Undo takes priority. With undo available, a tap runs FXUIID_UNDO; with only redo
		// available, it runs the combined ID; with neither, nothing happens.
		if(m_undoEnable) {
			_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_UNDO, this, null, FxManager.FxAnchorState.TOP);
		}
		else if(m_redoEnable) {
			_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_UNDO_REDO_COMB, this, null, FxManager.FxAnchorState.TOP);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_UNDO_REDO_COMB, this, null, FxManager.FxAnchorState.TOP);
		
		// Returning true consumes the long press, so no click follows when the finger lifts.
		return true;
	}
}
