/*
 * Lists commands for a child unit controller and performs one of them with a CmContext against
 * that child, returning a boolean.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;

import java.util.List;

public interface INtUnitContainerExtender {
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUc);
	public boolean performCommand(NtCommand cmd, CmContext cmctx, NtUnitController childUc);
}
