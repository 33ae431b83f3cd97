/*
 * Base fragment for one node of the cabinet tree: update records the tree item to show, and
 * getCabinetTreeItem hands back that same item to subclasses and callers.
 */
package com.zenvitec.ui.cabinet;

import android.app.Fragment;

import com.zenvitec.nt.NtCommandManager;

abstract public class CabinetNodeViewFragment extends Fragment{
	private CabinetTreeItem	_treeItem;
	
	/*-----------------------------------------------------------------------------------------------------------------
	 * アップデート
	 * @param  treeItem - ツリーアイテム
	 * 		   force    - 強制更新
	 *-----------------------------------------------------------------------------------------------------------------*/
	public void update(CabinetTreeItem treeItem, boolean force)
	{
		// Only stores the item; force is not read here. Overrides should call super.update, or
		// getCabinetTreeItem keeps returning the old item, or null before the first update.
		_treeItem = treeItem;
	}

	/*************************************************************************************************************************
	 ***********************************************************ゲター********************************************************
	 */
	/*-----------------------------------------------------------------------------------------------------------------
	 * 指定ノードのツリーアイテム
	 *-----------------------------------------------------------------------------------------------------------------*/
	public CabinetTreeItem getCabinetTreeItem()
	{
		return _treeItem;
	}
	public abstract void reloadAllView();

	public NtCommandManager getCommandManager() {
		// Null unless a subclass overrides it, so callers of the base method need a null check.
		return null;
	}
	}
