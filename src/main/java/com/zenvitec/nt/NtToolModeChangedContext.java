/*
 * Broadcast payload that pairs a document edit mode with a tool mode; the constructor sets both
 * and there is no setter.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

public class NtToolModeChangedContext extends BroadcastContext
{
	private NtDocument.EditMode editMode;
	public NtDocument.EditMode getEditMode()
	{
		return editMode;
	}
	
	private NtDocument.ToolMode toolMode;
	public NtDocument.ToolMode getToolMode()
	{
		return toolMode;
	}
	

	public NtToolModeChangedContext(NtDocument.EditMode editMode, NtDocument.ToolMode toolMode)
	{
		this.editMode = editMode;
		this.toolMode = toolMode;
	}
}
