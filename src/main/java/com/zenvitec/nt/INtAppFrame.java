package com.zenvitec.nt;

import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.NsDirectionManager;

import java.util.Collection;
import java.util.List;

/**
 * Application frame services used by units: undo/redo listeners, focus requests, direction manager
 * and collabo attachment sharing.
 */
public interface INtAppFrame {
	
	public void addUndoOrRedoListener(IUndoOrRedoEventHandler listener);
	public void removeUndoOrRedoListener(IUndoOrRedoEventHandler listener);
	public NtInteractiveEventManager getInteractiveEventManager();
	public NsDirectionManager getDirectionManager();
	public void requestKillFocus();
	/**
	 * Focus requests go through the frame so the focused unit can be looked up with getFocusUnit,
	 * which returns null when nothing has focus.
	 */
	public void requestKillFocus(NtFocusOption option);
	public void requestSetFocus(NtUnitController uc);
	public void requestSetFocus(NtUnitController uc, NtFocusOption option);

	/**
	 * get focusing unit controller.
	 * 
	 * @return	focusing unit controller.(if no focus, return null)
	 */
	public NtUnitController getFocusUnit();
	
	
	/**
	 * 画像データをコラボルームの注釈用添付ファイル群に追加する
	 * 
	 * @param images	アップロードする画像データを含むモデルのリスト
	 */
	public void shareAttachmentsOnCollabo(List<IModel> images);
	
	
	/**
	 * 許諾IDに対応するファイルを
	 * コラボルームの注釈用添付ファイルに追加する
	 * 
	 * @param licIds 許諾IDリスト
	 */
	public void shareAttachmentsOnCollaboByTickets(Collection<String> licIds);

}
